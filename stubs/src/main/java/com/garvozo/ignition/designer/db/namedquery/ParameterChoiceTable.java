// Stand-in for the host platform's com.garvozo.ignition.designer.db.namedquery.ParameterChoiceTable (not in the repository).
package com.garvozo.ignition.designer.db.namedquery;

public class ParameterChoiceTable {
    public static class ParameterData {
    }
}

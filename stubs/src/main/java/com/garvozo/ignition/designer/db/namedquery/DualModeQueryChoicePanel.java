// Stand-in for the host platform's com.garvozo.ignition.designer.db.namedquery.DualModeQueryChoicePanel (not in the repository).
package com.garvozo.ignition.designer.db.namedquery;

public class DualModeQueryChoicePanel {
}

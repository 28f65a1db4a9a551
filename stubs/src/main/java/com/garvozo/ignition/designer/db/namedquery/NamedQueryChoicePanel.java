// Stand-in for the host platform's com.garvozo.ignition.designer.db.namedquery.NamedQueryChoicePanel (not in the repository).
package com.garvozo.ignition.designer.db.namedquery;

public class NamedQueryChoicePanel {
}

// Stand-in for the host platform's com.garvozo.ignition.common.db.namedquery.NamedQueryManager (not in the repository).
package com.garvozo.ignition.common.db.namedquery;

public class NamedQueryManager {
}

// Stand-in for the host platform's com.garvozo.ignition.common.model.values.QualifiedValue (not in the repository).
package com.garvozo.ignition.common.model.values;

public interface QualifiedValue {
}

// Stand-in for the host platform's com.garvozo.ignition.common.model.values.QualityCode (not in the repository).
package com.garvozo.ignition.common.model.values;

public enum QualityCode {
}

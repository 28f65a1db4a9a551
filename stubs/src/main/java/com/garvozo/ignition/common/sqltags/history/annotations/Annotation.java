// Stand-in for the host platform's com.garvozo.ignition.common.sqltags.history.annotations.Annotation (not in the repository).
package com.garvozo.ignition.common.sqltags.history.annotations;

public class Annotation {
}

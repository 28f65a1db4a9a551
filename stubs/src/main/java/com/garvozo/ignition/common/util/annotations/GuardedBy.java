// Stand-in for the host platform's com.garvozo.ignition.common.util.annotations.GuardedBy (not in the repository).
package com.garvozo.ignition.common.util.annotations;

public @interface GuardedBy {
}

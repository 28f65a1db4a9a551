// Stand-in for the host platform's com.garvozo.ignition.common.lifecycle.AbstractLifecycle (not in the repository).
package com.garvozo.ignition.common.lifecycle;

public class AbstractLifecycle {
}

// Stand-in for the host platform's com.garvozo.ignition.common.model.CommonContext (not in the repository).
package com.garvozo.ignition.common.model;

public class CommonContext {
}

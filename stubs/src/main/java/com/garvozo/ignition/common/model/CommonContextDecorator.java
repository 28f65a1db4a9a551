// Stand-in for the host platform's com.garvozo.ignition.common.model.CommonContextDecorator (not in the repository).
package com.garvozo.ignition.common.model;

public class CommonContextDecorator {
}

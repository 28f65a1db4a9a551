// Stand-in for the host platform's com.garvozo.ignition.designer.mvvm.Debouncer (not in the repository).
package com.garvozo.ignition.designer.mvvm;

public class Debouncer {
}

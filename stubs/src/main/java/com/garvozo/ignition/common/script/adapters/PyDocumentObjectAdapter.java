// Stand-in for the host platform's com.garvozo.ignition.common.script.adapters.PyDocumentObjectAdapter (not in the repository).
package com.garvozo.ignition.common.script.adapters;

public class PyDocumentObjectAdapter {
}

// Stand-in for the host platform's com.garvozo.ignition.designer.model.AbstractEditActionHandler (not in the repository).
package com.garvozo.ignition.designer.model;

public class AbstractEditActionHandler {
}

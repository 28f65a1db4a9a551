// Stand-in for the host platform's com.garvozo.ignition.client.util.action.StateChangeAction (not in the repository).
package com.garvozo.ignition.client.util.action;

public class StateChangeAction {
}

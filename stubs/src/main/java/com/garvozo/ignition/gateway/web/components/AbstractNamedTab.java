// Stand-in for the host platform's com.garvozo.ignition.gateway.web.components.AbstractNamedTab (not in the repository).
package com.garvozo.ignition.gateway.web.components;

public class AbstractNamedTab {
}

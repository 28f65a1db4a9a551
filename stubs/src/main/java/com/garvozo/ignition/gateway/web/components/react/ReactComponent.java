// Stand-in for the host platform's com.garvozo.ignition.gateway.web.components.react.ReactComponent (not in the repository).
package com.garvozo.ignition.gateway.web.components.react;

public class ReactComponent {
}

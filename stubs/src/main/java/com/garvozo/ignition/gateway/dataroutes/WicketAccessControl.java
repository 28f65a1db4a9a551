// Stand-in for the host platform's com.garvozo.ignition.gateway.dataroutes.WicketAccessControl (not in the repository).
package com.garvozo.ignition.gateway.dataroutes;

public class WicketAccessControl {
}

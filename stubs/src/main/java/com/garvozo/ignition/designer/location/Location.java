// Stand-in for the host platform's com.garvozo.ignition.designer.location.Location (not in the repository).
package com.garvozo.ignition.designer.location;

public class Location {
}

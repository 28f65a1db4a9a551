// Stand-in for the host platform's com.garvozo.ignition.common.resourcecollection.Resource (not in the repository).
package com.garvozo.ignition.common.resourcecollection;

public class Resource {
}

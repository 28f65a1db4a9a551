// Stand-in for the host platform's com.garvozo.ignition.gateway.project.ResourceFilter (not in the repository).
package com.garvozo.ignition.gateway.project;

public class ResourceFilter {
}

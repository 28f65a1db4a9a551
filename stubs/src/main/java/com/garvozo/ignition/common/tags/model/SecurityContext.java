// Stand-in for the host platform's com.garvozo.ignition.common.tags.model.SecurityContext (not in the repository).
package com.garvozo.ignition.common.tags.model;

public class SecurityContext {
}

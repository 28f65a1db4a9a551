// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.token.ProjectAuthTokenRecord (not in the repository).
package com.garvozo.ignition.gateway.auth.token;

public class ProjectAuthTokenRecord {
}

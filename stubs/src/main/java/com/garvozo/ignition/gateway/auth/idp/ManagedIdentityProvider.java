// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.idp.ManagedIdentityProvider (not in the repository).
package com.garvozo.ignition.gateway.auth.idp;

public class ManagedIdentityProvider {
}

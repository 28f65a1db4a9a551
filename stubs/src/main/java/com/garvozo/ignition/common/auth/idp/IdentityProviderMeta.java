// Stand-in for the host platform's com.garvozo.ignition.common.auth.idp.IdentityProviderMeta (not in the repository).
package com.garvozo.ignition.common.auth.idp;

public class IdentityProviderMeta {
}

// Stand-in for the host platform's com.garvozo.ignition.common.auth.idp.IdpAdapterMeta (not in the repository).
package com.garvozo.ignition.common.auth.idp;

public class IdpAdapterMeta {
}

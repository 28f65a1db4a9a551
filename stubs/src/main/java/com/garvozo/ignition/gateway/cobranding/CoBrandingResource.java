// Stand-in for the host platform's com.garvozo.ignition.gateway.cobranding.CoBrandingResource (not in the repository).
package com.garvozo.ignition.gateway.cobranding;

public class CoBrandingResource {
}

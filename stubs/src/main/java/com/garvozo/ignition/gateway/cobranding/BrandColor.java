// Stand-in for the host platform's com.garvozo.ignition.gateway.cobranding.BrandColor (not in the repository).
package com.garvozo.ignition.gateway.cobranding;

public class BrandColor {
}

// Stand-in for the host platform's com.garvozo.ignition.gateway.servlets.GWSession (not in the repository).
package com.garvozo.ignition.gateway.servlets;

public class GWSession {
}

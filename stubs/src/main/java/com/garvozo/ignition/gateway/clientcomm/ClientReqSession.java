// Stand-in for the host platform's com.garvozo.ignition.gateway.clientcomm.ClientReqSession (not in the repository).
package com.garvozo.ignition.gateway.clientcomm;

public class ClientReqSession {
}

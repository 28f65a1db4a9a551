// Stand-in for the host platform's com.garvozo.ignition.client.gateway_interface.GatewayException (not in the repository).
package com.garvozo.ignition.client.gateway_interface;

/** A request the gateway refused or could not answer; the response message says why. */
public class GatewayException extends Exception {
    private final String responseMessage;

    public GatewayException(String responseMessage) {
        super(responseMessage);
        this.responseMessage = responseMessage;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}

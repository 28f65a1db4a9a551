/*
 * Has no fields, so only its type carries meaning when posted.
 */
package com.garvozo.perspective.gateway.event;

public class GatewayInactiveChangeEvent {
}

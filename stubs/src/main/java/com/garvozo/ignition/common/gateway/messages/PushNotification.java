// Stand-in for the host platform's com.garvozo.ignition.common.gateway.messages.PushNotification (not in the repository).
package com.garvozo.ignition.common.gateway.messages;

public class PushNotification {
}

// Stand-in for the host platform's com.garvozo.ignition.common.script.message.MessageHandlerKey (not in the repository).
package com.garvozo.ignition.common.script.message;

public class MessageHandlerKey {
}

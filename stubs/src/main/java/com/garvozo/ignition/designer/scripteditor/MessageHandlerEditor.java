// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.MessageHandlerEditor (not in the repository).
package com.garvozo.ignition.designer.scripteditor;

public class MessageHandlerEditor {
}

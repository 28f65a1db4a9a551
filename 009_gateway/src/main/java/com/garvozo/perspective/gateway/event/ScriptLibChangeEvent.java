/*
 * Has no fields, so only its type carries meaning to listeners.
 */
package com.garvozo.perspective.gateway.event;

public class ScriptLibChangeEvent {
}

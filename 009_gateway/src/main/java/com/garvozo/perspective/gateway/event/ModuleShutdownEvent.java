/*
 * Has no fields, so its type alone is the event's content.
 */
package com.garvozo.perspective.gateway.event;

public class ModuleShutdownEvent {
}

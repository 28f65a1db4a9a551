/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.garvozo.perspective.gateway.subscriptions;

public class ValueSubscriptionManager {
}

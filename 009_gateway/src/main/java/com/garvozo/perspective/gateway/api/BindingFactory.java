/*
 * Builds a Binding from its context and config; a bad config surfaces as ConfigurationException.
 */
package com.garvozo.perspective.gateway.api;

import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.BindingConfig;

@FunctionalInterface
public interface BindingFactory {

    Binding create(BindingContext context, BindingConfig config) throws ConfigurationException;

}

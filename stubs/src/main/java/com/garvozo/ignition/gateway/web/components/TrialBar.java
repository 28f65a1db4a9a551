// Stand-in for the host platform's com.garvozo.ignition.gateway.web.components.TrialBar (not in the repository).
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.pages.NavLocation;

import org.apache.wicket.markup.html.WebMarkupContainer;

/**
 * The bar that shows the gateway's trial time; the stand-in host has no trial, so it is empty.
 */
public class TrialBar extends WebMarkupContainer {

    public TrialBar(String id, NavLocation location) {
        super(id);
    }
}

// Stand-in for the host platform's com.garvozo.ignition.gateway.web.models.INamedTab (not in the repository).
package com.garvozo.ignition.gateway.web.models;

import org.apache.wicket.markup.html.WebMarkupContainer;

/**
 * A named tab of the gateway web interface whose panel a module provides.
 */
public interface INamedTab {

    String getName();

    /** The category the tab is listed under; the tab opens at {@code <category>.<name>} in its section. */
    String getCategoryName();

    String getTitleKey();

    WebMarkupContainer getPanel(String panelId);

    Iterable<String> getSearchTerms();
}

// Stand-in for the host platform's com.garvozo.ignition.gateway.web.pages.AuthenticatedPage (not in the repository).
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * A page of the gateway web interface that requires sign-in with the permissions the page names.
 */
public abstract class AuthenticatedPage extends WebPage {

    protected AuthenticatedPage() {
    }

    protected AuthenticatedPage(PageParameters parameters) {
        super(parameters);
    }

    protected NavLocation getNavLocation() {
        return null;
    }

    protected PermissionsConfig getRequiredPermissions() {
        return null;
    }
}

// Stand-in for the host platform's com.garvozo.ignition.gateway.web.pages.AuthenticatedPage (not in the repository).
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.request.http.flow.AbortWithHttpErrorCodeException;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * A page of the gateway web interface that requires sign-in with the permissions the page names. The stand-in host's
 * web sign-in (HTTP basic, {@link WicketAccessControl#isSignedIn}) grants its one user every page; a request without
 * it is answered 401, asking the browser to sign in.
 */
public abstract class AuthenticatedPage extends WebPage {

    protected AuthenticatedPage() {
        this(null);
    }

    protected AuthenticatedPage(PageParameters parameters) {
        super(parameters);
        if (!WicketAccessControl.isSignedIn((HttpServletRequest) getRequest().getContainerRequest())) {
            ((HttpServletResponse) getResponse().getContainerResponse()).setHeader("WWW-Authenticate", "Basic realm=\"gateway\"");
            throw new AbortWithHttpErrorCodeException(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    protected NavLocation getNavLocation() {
        return null;
    }

    protected PermissionsConfig getRequiredPermissions() {
        return null;
    }
}

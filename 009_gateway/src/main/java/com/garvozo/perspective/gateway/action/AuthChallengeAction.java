/*
 * Builds an action that, when run, asks the page owning its element to start an auth challenge.
 * The factory reads the action's JSON configuration into AuthChallengeActionConfig, using a Gson
 * instance with adapters for that config and for FramingOption. runAction then resolves the page
 * and checks that it is running and connected. It builds an AuthChallengeRequest from the optional
 * settings and passes it to the page. Failures anywhere in runAction are logged through
 * logOncePerMinute rather than thrown.
 */
package com.garvozo.perspective.gateway.action;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.auth.FramingOption;
import com.garvozo.perspective.common.config.action.AuthChallengeActionConfig;
import com.garvozo.perspective.gateway.api.Action;
import com.garvozo.perspective.gateway.api.ActionContext;
import com.garvozo.perspective.gateway.api.ActionFactory;
import com.garvozo.perspective.gateway.api.AuthChallengeRequest;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.model.PageModel;

import java.util.Optional;

import org.apache.log4j.Level;
import org.python.core.PyObject;

public class AuthChallengeAction implements Action {

    public static final String ID = "auth-challenge";
    private static final LoggerEx LOG = LogUtil.getModuleLogger("perspective", "actions.auth-challenge");
    /**
     * The registered adapters make the config and its framing option parse through their own
     * GsonAdapter classes.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(AuthChallengeActionConfig.class, new AuthChallengeActionConfig.GsonAdapter())
        .registerTypeAdapter(FramingOption.class, new FramingOption.GsonAdapter())
        .create();

    public static final ActionFactory FACTORY = context -> {
        JsonObject config = context.getConfig().config;
        // Parsing happens once, when the action is created. A malformed config throws out of the
        // factory here, and ActionRegistryImpl then substitutes a BrokenAction.
        AuthChallengeActionConfig authChallengeActionConfig = GSON.fromJson(config, AuthChallengeActionConfig.class);
        return new AuthChallengeAction(context, authChallengeActionConfig);

    };

    private final ActionContext context;
    private final AuthChallengeActionConfig config;

    private AuthChallengeAction(ActionContext context, AuthChallengeActionConfig config) {
        this.context = context;
        this.config = config;
    }

    private PageModel getPage() {
        // Each map step yields empty on a null result, so a missing element or page makes
        // orElseThrow throw NoSuchElementException. A page that is not a PageModel makes the cast
        // throw ClassCastException.
        PageModel page = Optional.of(context)
            .map(ActionContext::getComponent)
            .map(PerspectiveElement::getPage)
            .map(PageModel.class::cast)
            .orElseThrow();

        if (!page.isRunning()) {
            throw new IllegalStateException("Page is not running.");
        }
        if (!page.isConnected()) {
            throw new IllegalStateException("Page is not connected.");
        }
        return page;
    }

    private AuthChallengeRequest newAuthChallengeRequest() {
        // Each unset option is passed to the builder as null.
        String idp = config.getIdp().orElse(null);
        Boolean forceAuth = config.getForceAuth().orElse(null);
        Integer timeout = config.getTimeout().orElse(null);
        JsonElement payload = config.getPayload().orElse(null);
        FramingOption framing = config.getFraming().orElse(null);

        return AuthChallengeRequest.builder("")
            .setIdp(idp)
            .setForceAuth(forceAuth)
            .setTimeout(timeout)
            .setPayload(payload)
            .setFramingOption(framing)
            .build();
    }

    @Override
    public void runAction(PyObject event) {
        try {
            PageModel page = getPage();

            AuthChallengeRequest authChallengeRequest = newAuthChallengeRequest();

            page.newAuthChallengeInternal(authChallengeRequest);
        } catch (Exception e) {
            // Exceptions from getPage, from building the request and from the page call all end
            // here. As a result, runAction returns normally even when no challenge was started.
            LogUtil.logOncePerMinute(LOG, Level.ERROR, Level.DEBUG, "Unable to run auth challenge action", e);
        }
    }
}

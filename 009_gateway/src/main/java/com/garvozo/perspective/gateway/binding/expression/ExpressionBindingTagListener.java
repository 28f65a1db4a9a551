/*
 * Tag listener for expression bindings that reads tags through the session's tag manager, using
 * the session's current security levels. Startup also subscribes to the session's web-auth status
 * change events. Whenever an event reports changed security levels, the listener calls
 * reSubscribe. The subscription field doubles as a started flag, so startup and shutdown each act
 * only once per cycle and repeated calls do nothing.
 */
package com.garvozo.perspective.gateway.binding.expression;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.TagListener;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.api.WebAuthStatus;

import javax.annotation.Nonnull;

public class ExpressionBindingTagListener
        extends TagListener
{
    /**
     * Non-null exactly while the listener is started; startup and shutdown use it as their guard.
     */
    private EventManager.Subscription webAuthStatusChangeSubscription;
    private final BindingContext bindingContext;

    public ExpressionBindingTagListener(
            @Nonnull BindingContext bindingContext,
            @Nonnull TagPath tagPath,
            @Nonnull QualifiedValue qv)
    {
        super(tagPath, qv);
        this.bindingContext = bindingContext;
    }

    protected TagManager getTagManager()
    {
        // Looked up through the binding context on every call rather than cached.
        return bindingContext.getSession().getTagManager();
    }

    /**
     * Builds a SecurityContext from the security levels of the underlying session's web auth status.
     *
     * @return basic SecurityContext containing the security levels of the underlying session
     */
    public SecurityContext getSecurityContext()
    {
        Session session = bindingContext.getSession();
        WebAuthStatus webAuthStatus = session.getWebAuthStatus();
        ImmutableSet<SecurityLevelConfig> securityLevels = webAuthStatus.getSecurityLevels();
        // Built anew on each call from the session's current auth status, so it reflects level
        // changes without any cached state.
        return SecurityContext.fromSecurityLevels(securityLevels);
    }

    @Override
    public void startup(CommonContext context, InteractionListener listener)
    {
        if (webAuthStatusChangeSubscription == null)
        {
            // The parent startup runs before the subscription is made, so auth-change events only
            // reach a listener that has already started.
            super.startup(context, listener);
            webAuthStatusChangeSubscription = bindingContext.getSession().getEventManager()
                    .subscribe(Session.WebAuthStatusChangeEvent.class, this::onWebAuthStatusChange);
        }
    }

    @Override
    public void shutdown()
    {
        if (webAuthStatusChangeSubscription != null)
        {
            // Unsubscribing before the parent shutdown keeps auth changes from calling reSubscribe
            // while the listener is being torn down.
            webAuthStatusChangeSubscription.unsubscribe();
            webAuthStatusChangeSubscription = null;
            super.shutdown();
        }
    }

    private void onWebAuthStatusChange(Session.WebAuthStatusChangeEvent event)
    {
        WebAuthStatus.Diff diff = event.getDiff();

        // Other auth-status changes are ignored, since only the security levels feed
        // getSecurityContext.
        if (diff.areSecurityLevelsChanged())
            reSubscribe();
    }
}

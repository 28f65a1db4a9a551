// Stand-in for the host platform's com.garvozo.ignition.common.expressions.TagListener (not in the repository).
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

/** Keeps the latest value of one tag for the expressions that reference it. */
public class TagListener implements TagChangeListener {

    protected final TagPath tagPath;
    private volatile QualifiedValue value;
    private CommonContext context;
    private InteractionListener listener;
    private TagManager subscribedTo;

    public TagListener(TagPath tagPath, QualifiedValue initialValue) {
        this.tagPath = tagPath;
        this.value = initialValue;
    }

    public QualifiedValue getValue() {
        return value;
    }

    protected TagManager getTagManager() {
        return context == null ? null : context.getTagManager();
    }

    public SecurityContext getSecurityContext() {
        return SecurityContext.THREAD_LOCAL.get();
    }

    public void startup(CommonContext context, InteractionListener listener) {
        this.context = context;
        this.listener = listener;
        subscribe();
    }

    public void shutdown() {
        unsubscribe();
        listener = null;
    }

    /** Drops and renews the subscription, e.g. after the security levels changed. */
    public void reSubscribe() {
        unsubscribe();
        subscribe();
    }

    private synchronized void subscribe() {
        TagManager manager = getTagManager();
        if (manager != null && subscribedTo == null) {
            subscribedTo = manager;
            manager.subscribeAsync(tagPath, this);
        }
    }

    private synchronized void unsubscribe() {
        if (subscribedTo != null) {
            subscribedTo.unsubscribeAsync(tagPath, this);
            subscribedTo = null;
        }
    }

    @Override
    public void tagChanged(TagChangeEvent e) {
        if (e != null && e.getValue() != null) {
            value = e.getValue();
            InteractionListener l = listener;
            if (l != null) {
                l.childInteractionUpdated();
            }
        }
    }
}

/*
 * A PropertyReference that re-resolves its target when the structure of its view changes, on top
 * of the base class's re-resolution on component renames. On startup the base class resolves and
 * subscribes first. A view structure listener is then registered on the target's view, if there is
 * one. Shutdown cancels that listener before the base teardown.
 */
package com.garvozo.perspective.gateway.property;

import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.api.View;
import com.garvozo.perspective.gateway.event.ViewStructureChangeEvent;

import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

public class DesignerPropertyReference extends PropertyReference {

    private EventManager.Subscription viewStructureChangeSubscription;

    public DesignerPropertyReference(PerspectiveElement target,
                                     String referencePath,
                                     Consumer<PropertyTreeChangeEvent> subscriber,
                                     Set<Origin> acceptableOrigins) {
        super(target, referencePath, subscriber, acceptableOrigins);
    }

    private void onViewStructureChange(ViewStructureChangeEvent event) {
        // refresh(true) only re-subscribes and notifies the subscriber when the resolved owner or
        // tree differs from the current one, for example when a structure change moves the
        // referenced component.
        refresh(true);
    }

    @Override
    protected void onStartup() {
        super.onStartup();

        View view = target.getView();
        if (view == null) {
            // Without a view, only rename-driven re-resolution from the base class remains active.
            logger.debug("Unable to register view structure change listener: view is null");
        } else {
            viewStructureChangeSubscription = view.getViewEventManager().subscribe(ViewStructureChangeEvent.class, this::onViewStructureChange);
        }
    }

    @Override
    protected void onShutdown() {
        // The subscription is null when startup found no view, so it is only cancelled if present.
        Optional.ofNullable(viewStructureChangeSubscription).ifPresent(EventManager.Subscription::unsubscribe);
        super.onShutdown();
    }
}

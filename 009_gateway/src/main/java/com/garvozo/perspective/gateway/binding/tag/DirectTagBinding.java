/*
 * Binds one property to a single tag. On startup it subscribes to the tag and to web-auth status
 * changes, and each tag change event it receives is published to the binding context. Client edits
 * arrive in onTargetUpdated and are written back to the tag: the edit is published at once as a
 * pending value and written asynchronously under the session's security levels. The edit is
 * reverted to the last value if the write fails, or if a scheduled FallbackTask finds that no tag
 * change arrived in time. The pendingValueRef and fallbackTask references are shared by the write
 * callback, the fallback task and tagChanged, and any of them can clear them.
 */
package com.garvozo.perspective.gateway.binding.tag;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.DocumentIndex;
import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.Page;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.api.WebAuthStatus;
import com.garvozo.perspective.gateway.binding.AbstractBinding;
import com.garvozo.perspective.gateway.messages.ErrorMsg;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The instance is its own TagChangeListener, so the same object is passed to every subscribeAsync
 * and unsubscribeAsync call on the tag manager.
 */
class DirectTagBinding extends AbstractBinding implements TagChangeListener {

    private static final LoggerEx LOG = LogUtil.getModuleLogger("perspective", "binding.DirectTag");

    /**
     * Package-private because DynamicTagBinding compares delegates by this path.
     */
    final TagPath tagPath;
    /**
     * Computed once from the full path string. When true, startup publishes NOT_FOUND and makes no
     * subscriptions, and shutdown unsubscribes nothing.
     */
    private final boolean tagPathEmpty;
    private final boolean bidirectional;
    /**
     * Seconds. It is multiplied by 1000 and truncated to whole milliseconds, so 1.5 gives 1500 ms
     * and 0.0004 gives 0 ms.
     */
    private final double fallbackDelay;
    /**
     * When false, tag events whose quality is Uncertain_InitialValue are dropped instead of
     * published.
     */
    private final boolean publishInitial;

    /**
     * Holds the value published optimistically while a write is outstanding. A tag change, a
     * failed write or a fallback revert clears it, and while it is set an identical edit is not
     * written again.
     */
    private final AtomicReference<QualifiedValue> pendingValueRef = new AtomicReference<>();
    /**
     * Identifies the most recently scheduled FallbackTask. Replacing or nulling it makes any
     * earlier task a no-op when it runs, without unscheduling that task.
     */
    private final AtomicReference<FallbackTask> fallbackTask = new AtomicReference<>();

    /**
     * Assigned only when startup takes the non-empty path branch, so it can still be null at
     * shutdown.
     */
    private EventManager.Subscription webAuthStatusChangeSubscription;

    /**
     *
     * @param bindingContext The context for this tag binding.
     * @param tagPath The {@link TagPath} associated to this {@link DirectTagBinding}.
     * @param bidirectional TRUE if this binding can write to the tag
     * @param fallbackDelay The time out length for the fallback capability.
     * @param publishInitial TRUE if the binding should exactly match the tag state.
     */
    DirectTagBinding(
        @Nonnull BindingContext bindingContext,
        @Nonnull TagPath tagPath,
        boolean bidirectional,
        double fallbackDelay,
        boolean publishInitial
    ) {
        super(bindingContext);

        this.tagPath = tagPath;
        this.tagPathEmpty = tagPath.toStringFull().length() == 0;
        this.bidirectional = bidirectional;
        this.fallbackDelay = fallbackDelay;
        this.publishInitial = publishInitial;
    }

    @Override
    protected void onStartup() {
        // This is to support the user clearing out the tag path after they've set one.
        if (!tagPathEmpty) {
            Session session = bindingContext.getSession();

            // This lets onWebAuthStatusChange resubscribe to the tag after the user's security
            // levels change.
            webAuthStatusChangeSubscription = session.getEventManager()
                .subscribe(Session.WebAuthStatusChangeEvent.class, this::onWebAuthStatusChange);

            // The subscription is asynchronous; values arrive later through tagChanged.
            session.getTagManager().subscribeAsync(
                tagPath,
                this
            );
        } else {
            // With no path there is nothing to subscribe to, so NOT_FOUND is published immediately
            // instead of leaving the property without a value.
            bindingContext.publish(
                QualifiedValue.NOT_FOUND
            );
        }
    }

    @Override
    protected void onShutdown() {
        // This is to support the user clearing out the tag path after they've set one.
        if (!tagPathEmpty) {
            // Skipped when startup never created the subscription.
            Optional.ofNullable(webAuthStatusChangeSubscription)
                .ifPresent(EventManager.Subscription::unsubscribe);

            // The same listener instance that was subscribed must be passed here to remove it.
            bindingContext.getSession().getTagManager().unsubscribeAsync(
                tagPath,
                this
            );
        }
    }

    @Override
    public boolean isBidirectional() {
        return bidirectional;
    }

    /**
     * Called by upstream when the property value changes in the client.
     */
    @Override
    public void onTargetUpdated(PropertyTreeChangeEvent event) {
        if (!isRunning()) {
            LOG.debugf("Ignoring new property value, binding is not running");
            return;
        }

        // The update may be for the bound property itself or for a descendant, when the client
        // edits a nested member.
        JsonPath localPath = JsonPath.parse(bindingContext.getTargetProperty().path);
        JsonPath updatedPath = event.path;

        QualifiedValue newValue = event.readValue();

        final TagPath tagPathToWrite;
        final QualifiedValue qvToWrite;

        // For a descendant, the part of the updated path below the bound property's depth becomes
        // a document index on the tag path, and the causal value is written instead of the whole
        // property value. newValue is still what gets compared, published and marked pending.
        if (localPath.isAncestorOf(updatedPath)) {
            JsonPath subPath = updatedPath.getSubPath(localPath.getDepth());
            tagPathToWrite = TagPathUtils.getSubIndexPath(tagPath, new DocumentIndex(subPath));
            qvToWrite = event.readCausalValue();
        } else {
            tagPathToWrite = tagPath;
            qvToWrite = newValue;
        }

        // Three guards, in order: an echo of the last published value, a duplicate of the pending
        // value, and a Good_Initial value are all dropped before any write.
        if (newValue.equals(bindingContext.getLastValue(), false)) {
            LOG.debugf("Ignoring writeback, same as last published value.");
            return;
        }

        QualifiedValue pendingValue = pendingValueRef.get();
        if (newValue.equals(pendingValue, false)) {
            LOG.debugf("Ignoring writeback, same value already pending.");
            return;
        }

        if (QualityCode.Good_Initial.equals(newValue.getQuality())) {
            LOG.debugf("Ignoring writeback of initial value");
            return;
        }

        // Mark this as pending
        pendingValueRef.set(newValue);
        // Published right away, so the client sees the edit while the write is in flight.
        bindingContext.publish(newValue, true);

        Session session = bindingContext.getSession();

        // Security levels are read at write time from the session's current auth status.
        ImmutableCollection<SecurityLevelConfig> securityLevels =
            session.getWebAuthStatus().getSecurityLevels();

        Object valueToWrite = convertToTagCompatibleObject(qvToWrite.getValue());
        LOG.debugf("Writing %s = %s", tagPathToWrite, valueToWrite);

        // Writes exactly one path/value pair; the completion callback handles auditing and failure
        // rollback.
        session.getTagManager()
            .writeAsync(
                Collections.singletonList(tagPathToWrite),
                Collections.singletonList(valueToWrite),
                SecurityContext.fromSecurityLevels(securityLevels)
            )
            .whenCompleteAsync((quals, ex) -> {
                // Audited on every completion, whether the write succeeded or failed.
                bindingContext.audit(
                    AuditAction.TagWrite.toString(),
                        tagPathToWrite.toStringFull(),
                        TypeUtilities.toString(valueToWrite)
                );

                // Success means no exception and no bad or error quality in the result list.
                if (ex == null && !quals.stream().anyMatch(QualityCode::isBadOrError)) {
                    LOG.debugf("Write of value %s to %s succeeded", valueToWrite, tagPathToWrite);
                } else {
                    LOG.debugf("Write of value %s to %s failed", valueToWrite, tagPathToWrite);

                    // Clear any pending fallback task, roll back to the last value
                    fallbackTask.set(null);
                    // Clearing both references before republishing the last value makes the
                    // still-scheduled FallbackTask do nothing when it runs.
                    pendingValueRef.set(null);

                    // Immediately revert when we get a problem return value from the write operation.
                    bindingContext.publish(bindingContext.getLastValue());

                    // Send a client message to the session that this attempt to write failed.
                    try {
                        // The error message is sent only when the target element is attached to a
                        // page.
                        Page page = bindingContext.getTargetElement().getPage();

                        if (page != null) {
                            // Uses the exception text when no qualities came back. Otherwise it
                            // uses the first quality's name, with the read-only permission quality
                            // reported as Bad_ReadOnly.
                            String qualityName = quals == null ? String.valueOf(ex)
                                : TagPermissionsUtil.READ_ONLY.is(quals.get(0)) ? QualityCode.Bad_ReadOnly.getName() : quals.get(0).getName();
                            ErrorMsg errorMsg = new ErrorMsg(
                                String.format("Error writing to %s: %s", tagPath.getItemName(), qualityName),
                                quals == null ? null : quals.get(0).getDiagnosticMessage()
                            );
                            // Serialized with the session's shared Gson and sent to the page as an
                            // "error-message" event.
                            Gson sharedGson = bindingContext.getSession().getPerspectiveContext().getSharedGson();
                            page.send("error-message", sharedGson.toJson(errorMsg));
                        }
                    } catch (IOException e) {
                        LOG.debugf("Failed to send tag error warning to client.");
                    }
                }
            });

        // Schedule a fallback to revert to the current value, if we don't get a value within the prescribed window
        FallbackTask fallback = new FallbackTask(newValue);
        // Storing this task replaces the previous one, so an older task that is still scheduled
        // becomes a no-op.
        fallbackTask.set(fallback);
        // For example, a fallbackDelay of 2.5 schedules the task 2500 ms later.
        bindingContext.getScheduler().schedule(fallback, (long) (fallbackDelay * 1000.0), TimeUnit.MILLISECONDS);
    }

    /**
     * Null stays null and a String becomes a JsonPrimitive. A qualified-value map or array becomes
     * a JsonObject or JsonArray, and anything else is passed through unchanged. For example, the
     * map {"a": QV(1)} becomes the object {"a":1}.
     */
    private Object convertToTagCompatibleObject(Object object) {
        if (object == null) {
            return null;
        }

        if (object instanceof String) {
            return new JsonPrimitive((String) object);
        }

        if (PropertyTree.isQualifiedValueMap(object)) {
            @SuppressWarnings("unchecked")
            Map<String, QualifiedValue> mapEntries = (Map<String, QualifiedValue>) object;
            return convertToJsonDocument(mapEntries);
        }

        if (PropertyTree.isQualifiedValueArray(object)) {
            QualifiedValue[] forArray = (QualifiedValue[]) object;
            return convertToJsonArray(forArray);
        }

        return object;
    }

    /** Coerce a JSON-compatible object into a JsonElement */
    private JsonElement convertToJsonDeep(Object object) {
        // Null maps to JsonNull.INSTANCE rather than Java null, so JsonObject and JsonArray always
        // receive an element.
        if (object == null) {
            return JsonNull.INSTANCE;
        }
        // A QualifiedValue is unwrapped one level, and its payload then goes through the remaining
        // checks, so nested maps and arrays convert recursively.
        if (object instanceof QualifiedValue) {
            object = ((QualifiedValue) object).getValue();
        }
        if (object instanceof JsonElement) {
            return (JsonElement) object;
        }
        if (PropertyTree.isQualifiedValueMap(object)) {
            @SuppressWarnings("unchecked")
            Map<String, QualifiedValue> vector = (Map<String, QualifiedValue>) object;
            return convertToJsonDocument(vector);
        }
        if (PropertyTree.isQualifiedValueArray(object)) {
            QualifiedValue[] vector = (QualifiedValue[]) object;
            return convertToJsonArray(vector);
        }
        // Any other value is handed to JsonUtilities.primitive.
        return JsonUtilities.primitive(object);
    }

    /**
     * Keeps every key and converts each value's payload recursively, in the map's iteration order.
     */
    private JsonElement convertToJsonDocument(Map<String, QualifiedValue> qvMap) {
        JsonObject object = new JsonObject();
        qvMap.forEach((key, qv) -> object.add(key, convertToJsonDeep(qv.getValue())));
        return object;
    }

    /**
     * Element order is preserved.
     */
    private JsonElement convertToJsonArray(QualifiedValue[] qvArray) {
        JsonArray array = new JsonArray();
        for (QualifiedValue qv : qvArray) {
            array.add(convertToJsonDeep(qv.getValue()));
        }
        return array;
    }

    /**
     * Reverts an optimistic edit that the tag has not confirmed within fallbackDelay.
     */
    private class FallbackTask implements Runnable {
        private final QualifiedValue attemptedWrite;

        private FallbackTask(QualifiedValue attemptedWrite) {
            this.attemptedWrite = attemptedWrite;
        }

        @Override
        public void run() {
            // Acts only if it is still the current task. A later edit, a tag change or a failed
            // write has replaced or cleared it otherwise.
            if (this.equals(fallbackTask.get())) {
                QualifiedValue fallback = bindingContext.getLastValue();
                // Nothing is reverted when the last published value already equals the attempted
                // write.
                if (!attemptedWrite.equals(fallback, false)) {
                    LOG.debugf("Reverting %s to previous state %s - tag did not return a value within fallback delay",
                            bindingContext.getTargetProperty(), fallback);
                    pendingValueRef.set(null); // no value we accept is pending
                    bindingContext.publish(fallback);
                }
            }
        }
    }

    /**
     * Called by upstream when the value changes in the gateway
     */
    @Override
    public void tagChanged(@Nullable TagChangeEvent e) {
        // Events that arrive after shutdown, or before startup finishes, are ignored.
        if (!isRunning()) {
            LOG.debugf("Ignoring tag change event '%s': binding is not running",
                       Objects.toString(e));
            return;
        }

        if (e == null) {
            LOG.debug("Ignoring null tag change event");
        } else if (!publishInitial && QualityCode.Uncertain_InitialValue.equals(e.getValue().getQuality())) {
            LOG.trace("Ignoring null/Uncertain_InitialValue tag change event");
        } else {
            // A real tag value supersedes both the pending optimistic value and any scheduled
            // fallback.
            LOG.tracef("Got tag change event '%s'", Objects.toString(e));

            // Clear any pending fallback task
            fallbackTask.set(null);

            // Clear any pending confirmation
            pendingValueRef.set(null);

            // Publish the correct value from the gateway
            bindingContext.publish(e.getValue());
        }
    }

    /**
     * Builds the security context from the session's current levels, the same way onTargetUpdated
     * does for writes.
     */
    public SecurityContext getSecurityContext() {
        Session session = bindingContext.getSession();
        WebAuthStatus webAuthStatus = session.getWebAuthStatus();
        ImmutableSet<SecurityLevelConfig> securityLevels = webAuthStatus.getSecurityLevels();
        SecurityContext securityContext = SecurityContext.fromSecurityLevels(securityLevels);
        return securityContext;
    }

    @Override
    public void onUserRefresh() {
        // Deliberately a no-op.
        LOG.debugf("Tag binding does not support user refresh.");
    }

    /**
     * Ensure that our role changes are taking effect in this binding. For instance, if the user has greater role
     * permissions and has logged in, we want to retrieve the latest tag value and start listening with higher
     * read/write permissions.
     *
     * @param event The Web Auth Event the session is notifying us of.
     */
    private void onWebAuthStatusChange(Session.WebAuthStatusChangeEvent event) {
        // Only a change to security levels triggers a resubscribe; other auth changes are ignored.
        WebAuthStatus.Diff diff = event.getDiff();
        if (diff.areSecurityLevelsChanged()) {
            // The unsubscribe and subscribe calls are issued in this order, both asynchronously
            // and with the same listener instance.
            TagManager tagManager = bindingContext.getSession().getTagManager();

            // Clean up any outstanding listeners or read operations
            tagManager.unsubscribeAsync(this.tagPath, this);

            // Re-subscribe with our new role security level.
            tagManager.subscribeAsync(this.tagPath, this);
        }
    }
}

/*
 * Binds a Perspective property to one tag. It subscribes to the tag and publishes each change to
 * the property, and for bidirectional bindings it writes property edits back to the tag. A
 * write-back publishes the edited value as pending and writes it asynchronously. It then audits
 * the result, and on failure it restores the last published value and sends an error message to
 * the page. After each accepted edit a FallbackTask is scheduled, which reverts the property if no
 * tag change arrives within the fallback delay; tagChanged and failed writes cancel it by clearing
 * the shared fallbackTask reference. While the session cannot read, tag values are stashed and
 * replayed once reading is allowed again, and a change in security levels resubscribes the tag.
 */
package com.garvozo.perspective.gateway.binding.tag;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.DocumentIndex;
import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.audit.AuditRecord;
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
import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.event.SessionMutabilityChangeEvent;
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.Page;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.api.WebAuthStatus;
import com.garvozo.perspective.gateway.binding.AbstractBinding;
import com.garvozo.perspective.gateway.binding.PerspectiveTagReferenceLocation;
import com.garvozo.perspective.gateway.messages.ErrorMsg;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Acts both as the binding and as the tag change listener passed to subscribeAsync and
 * unsubscribeAsync, so the same instance must be used for both calls.
 */
class DirectTagBinding extends AbstractBinding implements TagChangeListener {

    private static final LoggerEx LOG = LogUtil.getModuleLogger("perspective", "binding.DirectTag");

    final TagPath tagPath;
    /**
     * Computed once from the full path string; an empty path means no subscriptions are made at
     * startup or removed at shutdown.
     */
    private final boolean tagPathEmpty;
    private final boolean bidirectional;
    private final boolean coalesce;
    /**
     * Given in seconds and converted to milliseconds when scheduling, so 1.5 becomes 1500 ms.
     */
    private final double fallbackDelay;
    private final boolean publishInitial;

    /**
     * Holds the value published as pending while a write is unconfirmed, so a repeated edit with
     * the same value is not written twice. A tag change, a failed write or a fallback revert
     * clears it.
     */
    private final AtomicReference<QualifiedValue> pendingValueRef = new AtomicReference<>();
    /**
     * Holds the latest tag value received while the session could not read; only the next tag
     * change that can be published clears it.
     */
    private final AtomicReference<QualifiedValue> stashedValueRef = new AtomicReference<>();
    /**
     * Holds the only fallback task allowed to revert; a scheduled task that no longer matches this
     * reference does nothing when it runs.
     */
    private final AtomicReference<FallbackTask> fallbackTask = new AtomicReference<>();

    /**
     * These stay null when the tag path is empty, which is why onShutdown wraps them in Optional.
     */
    private EventManager.Subscription webAuthStatusChangeSubscription;
    private EventManager.Subscription mutabilitySubscription;

    DirectTagBinding(
        @Nonnull BindingContext bindingContext,
        @Nonnull TagPath tagPath,
        boolean bidirectional,
        double fallbackDelay,
        boolean publishInitial,
        boolean coalesce
    ) {
        super(bindingContext);
        this.tagPath = tagPath;
        this.tagPathEmpty = tagPath.toStringFull().isEmpty();
        this.bidirectional = bidirectional;
        this.fallbackDelay = fallbackDelay;
        this.publishInitial = publishInitial;
        // Coalescing is only reported for bidirectional bindings, so a read-only binding with
        // coalesce requested still returns false.
        this.coalesce = bidirectional && coalesce;
    }

    @Override
    protected void onStartup() {
        if (!tagPathEmpty) {
            Session session = bindingContext.getSession();

            webAuthStatusChangeSubscription = session.getEventManager()
                .subscribe(Session.WebAuthStatusChangeEvent.class, this::onWebAuthStatusChange);

            mutabilitySubscription = bindingContext.getSession().getEventManager()
                .subscribe(SessionMutabilityChangeEvent.class, this::onSessionMutabilityChanged);

            // Tag values arrive later through tagChanged; nothing is published here for a
            // non-empty path.
            session.getTagManager().subscribeAsync(tagPath, this);
        } else {
            // With no path to subscribe to, the property gets a single NOT_FOUND value and never
            // changes.
            bindingContext.publish(QualifiedValue.NOT_FOUND);
        }
    }

    @Override
    protected void onShutdown() {
        if (!tagPathEmpty) {
            Optional.ofNullable(webAuthStatusChangeSubscription).ifPresent(EventManager.Subscription::unsubscribe);
            Optional.ofNullable(mutabilitySubscription).ifPresent(EventManager.Subscription::unsubscribe);

            bindingContext.getSession().getTagManager().unsubscribeAsync(tagPath, this);
        }
    }

    private void onSessionMutabilityChanged(SessionMutabilityChangeEvent event) {
        // Replays the stashed tag value once the new mode allows reading, but only while the
        // binding runs; the stash is kept until a later readable tag change.
        if (isRunning() && event.getMutabilityMode().canRead()) {
            Optional.ofNullable(stashedValueRef.get()).ifPresent(bindingContext::publish);
        }
    }

    @Override
    public boolean isBidirectional() {
        return bidirectional;
    }

    @Override
    public boolean shouldCoalesce() {
        return coalesce;
    }

    @Override
    public void onTargetUpdated(PropertyTreeChangeEvent event) {
        if (!isRunning()) {
            LOG.debugf("Ignoring new property value, binding is not running");
            return;
        }

        // Parses the bound property's own path so it can be compared with the path that actually
        // changed.
        JsonPath localPath = JsonPath.parse(bindingContext.getTargetProperty().path);
        JsonPath updatedPath = event.path;
        QualifiedValue newValue = event.readValue();

        // if the property being written to is a child of the given binding, it's a partial update and
        // the tag path to write to is the sub-path of the bound tag path

        TagPath tagPathToWrite;
        QualifiedValue qvToWrite;

        if (localPath.isAncestorOf(updatedPath)) {
            // take the difference of the updatedPath and localPath: e.g. Properties.SpoolDirectory becomes /SpoolDirectory
            JsonPath subPath = updatedPath.getSubPath(localPath.getDepth());
            // For example, a binding on Properties with an edit at Properties.SpoolDirectory
            // writes to the bound tag path indexed by /SpoolDirectory rather than to the whole
            // tag.
            tagPathToWrite = TagPathUtils.getSubIndexPath(tagPath, new DocumentIndex(subPath));

            // The value written to the sub-path comes from readCausalValue, while the duplicate
            // and initial-value checks below use the full value from readValue.
            qvToWrite = event.readCausalValue();
        } else {
            tagPathToWrite = tagPath;
            qvToWrite = newValue;
        }

        // Skips edits equal to the last published value, so a tag value the binding itself
        // published is not written back to the tag.
        if (newValue.equals(bindingContext.getLastValue(), false)) {
            LOG.debugf("Ignoring writeback, same as last published value.");
            return;
        }

        QualifiedValue pendingValue = pendingValueRef.get();
        if (newValue.equals(pendingValue, false)) {
            LOG.debugf("Ignoring writeback, same value already pending.");
            return;
        }

        // Prevent a client writeback that is simply reporting the initial value of the tag binding
        // from attempting to write to the tag.
        if (QualityCode.Good_Initial.equals(newValue.getQuality())) {
            LOG.debugf("Ignoring writeback of initial value");
            return;
        }

        // When writes are disabled nothing is written or marked pending, but a fallback is still
        // scheduled below, so the edit is reverted after the delay if no tag change arrives.
        if (!bindingContext.getMutabilityMode().canWrite()) {
            LOG.debugf("Not writing to '%s', write mode disabled.", tagPathToWrite);
        } else {
            // Publish the new value as pending before writing it to the tag.
            pendingValueRef.set(newValue);
            bindingContext.publish(newValue, true);

            Session session = bindingContext.getSession();

            // Convert Perspective property types to ones the tag system can use.
            Object valueToWrite = convertToTagCompatibleObject(qvToWrite.getValue());
            LOG.debugf("Writing %s = %s", tagPathToWrite, valueToWrite);
            TagManager tagManager = session.getTagManager();
            // Writes one path with one value, so the returned quality list is read at index 0. The
            // security context is rebuilt from the session's current levels for each write.
            tagManager.writeAsync(Collections.singletonList(tagPathToWrite), Collections.singletonList(valueToWrite), getSecurityContext())
                .whenCompleteAsync((quals, ex) -> {

                    // Audits every completed write, successful or failed; when the future
                    // completes with an exception the result list is null, which auditTagWrite
                    // records as BAD_INTERNAL_ERROR.
                    auditTagWrite(tagPathToWrite, valueToWrite, quals);

                    if (ex != null || quals.stream().anyMatch(QualityCode::isBadOrError)) {
                        LOG.debugf("Write of value %s to %s failed", valueToWrite, tagPathToWrite);

                        // since we failed to write to the underlying tag, forcefully trigger a fallback
                        fallbackTask.set(null);
                        pendingValueRef.set(null);
                        bindingContext.publish(bindingContext.getLastValue());

                        try {
                            Page page = bindingContext.getTargetElement().getPage();
                            if (page != null) {
                                // A read-only result is reported under the Bad_ReadOnly name; any
                                // other failure uses the name of the first returned quality.
                                String qualityName = TagPermissionsUtil.READ_ONLY.is(quals.get(0))
                                        ? QualityCode.Bad_ReadOnly.getName()
                                        : quals.get(0).getName();
                                var errorMsg = new ErrorMsg(
                                        String.format("Error writing to %s: %s", tagPath.getItemName(), qualityName),
                                        quals.get(0).getDiagnosticMessage());
                                Gson sharedGson = bindingContext.getSession().getPerspectiveContext().getSharedGson();
                                // Serialized with the session's shared Gson; any exception while
                                // building or sending the message is only logged, so the revert
                                // above still stands.
                                page.send("error-message", sharedGson.toJson(errorMsg));
                            }
                        } catch (Exception e) {
                            LOG.debug("Failed to send tag error warning to client.", e);
                        }
                    } else {
                        LOG.debugf("Write of value %s to %s succeeded", valueToWrite, tagPathToWrite);
                    }
                });
        }

        // Replacing the reference means only the newest edit can revert the property; tasks
        // scheduled by earlier edits find a different reference and do nothing.
        FallbackTask fallback = new FallbackTask(newValue);
        //noinspection NonAtomicOperationOnVolatileField - the AtomicReference#set would serve to sync memory
        fallbackTask.set(fallback);
        bindingContext.getScheduler().schedule(fallback, (long)(fallbackDelay * 1000), TimeUnit.MILLISECONDS);
    }

    /**
     * Does nothing without an audit profile; otherwise the status comes from the first quality,
     * GOOD or BAD, and a null or empty result list gives BAD_INTERNAL_ERROR.
     */
    private void auditTagWrite(TagPath tagPath, Object value, List<QualityCode> results) {
        Optional<AuditProfile> auditProfileOpt = bindingContext.getAuditProfile();
        if (auditProfileOpt.isEmpty()) {
            return;
        }

        AuditStatus statusCode;
        if (results != null && !results.isEmpty()) {
            statusCode = results.get(0).isGood() ?
                    AuditStatus.GOOD :
                    AuditStatus.BAD;
        } else {
            statusCode = AuditStatus.BAD_INTERNAL_ERROR;
        }

        var contextBuilder = bindingContext.getAuditSnapshot();
        contextBuilder.setScope(1);
        contextBuilder.setTimestamp(new Date());

        AuditContext auditContext = contextBuilder.build();
        AuditRecord auditRecord = auditContext.toRecordBuilder()
                .setAction(AuditAction.TagWrite.toString())
                .setActionTarget(tagPath.toString())
                .setActionValue(TypeUtilities.toString(value))
                .setStatusCode(statusCode.getRawValue())
                .build();
        auditProfileOpt.get().audit(auditRecord);
    }

    /**
     * Strings are wrapped as JsonPrimitive, qualified-value maps and arrays become JSON trees,
     * null stays null, and any other value is passed to the tag system unchanged.
     */
    private Object convertToTagCompatibleObject(Object object) {
        if (object == null) {
            return null;
        } else if (object instanceof String) {
            return new JsonPrimitive((String) object);
        } else if (PropertyTree.isQualifiedValueMap(object)) {
            //noinspection unchecked
            return convertToJsonDocument((Map<String, QualifiedValue>) object);
        } else if (PropertyTree.isQualifiedValueArray(object)) {
            return convertToJsonArray((QualifiedValue[]) object);
        }

        return object;
    }

    /**
     * Unwraps a QualifiedValue, returns JSON elements as they are, recurses into maps and arrays,
     * and sends anything else to JsonUtilities.primitive. Null becomes JsonNull so it keeps its
     * key or slot in the parent.
     */
    private JsonElement convertToJsonDeep(Object object) {
        if (object == null) {
            return JsonNull.INSTANCE;
        }

        if (object instanceof QualifiedValue) {
            //noinspection AssignmentToMethodParameter
            object = ((QualifiedValue) object).getValue();
        }

        if (object instanceof JsonElement) {
            return (JsonElement) object;
        }

        if (PropertyTree.isQualifiedValueMap(object)) {
            //noinspection unchecked
            return convertToJsonDocument((Map<String, QualifiedValue>) object);
        } else if (PropertyTree.isQualifiedValueArray(object)) {
            return convertToJsonArray((QualifiedValue[])object);
        } else {
            return JsonUtilities.primitive(object);
        }
    }

    /**
     * Builds an object with one member per map key, converting each qualified value's inner value
     * recursively.
     */
    private JsonElement convertToJsonDocument(Map<String, QualifiedValue> qvMap) {
        JsonObject object = new JsonObject();

        qvMap.forEach(
            (key, qv) -> object.add(key, convertToJsonDeep(qv.getValue()))
        );

        return object;
    }

    /**
     * Keeps the element order of the input array, converting each element's inner value
     * recursively.
     */
    private JsonElement convertToJsonArray(QualifiedValue[] qvArray) {
        JsonArray array = new JsonArray();

        for (QualifiedValue qv : qvArray) {
            array.add(convertToJsonDeep(qv.getValue()));
        }

        return array;
    }

    /**
     * Checks run in order: not running, then null event, then initial values when publishInitial
     * is off. Only events that pass all three settle pending writes and publish or stash the
     * value.
     */
    @Override
    public void tagChanged(@Nullable TagChangeEvent e) {
        if (!isRunning()) {
            LOG.debugf("Ignoring tag change event '%s': binding is not running", Objects.toString(e));
            return;
        }
        if (e == null) {
            LOG.debug("Ignoring null tag change event");
        } else if (!publishInitial && QualityCode.Uncertain_InitialValue.equals(e.getValue().getQuality())) {
            LOG.trace("Ignoring null/Uncertain_InitialValue tag change event");
        } else {
            LOG.tracef("Got tag change event '%s'", Objects.toString(e));
            // abort fallback task for this change - tag returned *some* value
            //noinspection NonAtomicOperationOnVolatileField - the AtomicReference#set would serve to sync memory
            fallbackTask.set(null);
            pendingValueRef.set(null);

            if (bindingContext.getMutabilityMode().canRead()) {
                bindingContext.publish(e.getValue());
                // The stash is cleared because a fresh value has just been published.
                stashedValueRef.set(null);
            } else {
                // Only when the property still shows the initial placeholder; a property that
                // already shows a real value keeps it while reading is blocked.
                if (QualityCode.Uncertain_InitialValue.equals(bindingContext.getLastValue().getQuality())) {
                    // The session can't read, so don't stay in Uncertain_InitialValue; send a Bad_GatewayCommOff
                    // to indicate that something is wrong.
                    bindingContext.publish(QualityCode.Bad_GatewayCommOff.toValue());
                }

                // Keep only the most recent tag change; it is published once the session can read again.
                stashedValueRef.set(e.getValue());
            }
        }
    }

    /**
     * Built fresh on each call from the session's current security levels, plus a reference
     * location naming this binding and its target property.
     */
    public SecurityContext getSecurityContext() {
        Session session = bindingContext.getSession();
        ImmutableSet<SecurityLevelConfig> securityLevels = session.getWebAuthStatus().getSecurityLevels();
        PerspectiveTagReferenceLocation refLocation = PerspectiveTagReferenceLocation.binding(
                bindingContext,
                "tag-binding",
                bindingContext.getTargetProperty().toString());
        return SecurityContext.fromSecurityLevels(securityLevels)
                .addTagReferencePath(refLocation);
    }

    /**
     * The value comes only from the tag subscription, so there is nothing to fetch on demand.
     */
    @Override
    public void onUserRefresh() {
        LOG.debugf("Tag binding does not support user refresh.");
    }

    /**
     * Scheduled after each accepted edit with the edited value; when it runs it reverts the
     * property to the last published value unless a later event has replaced or cleared it.
     */
    private class FallbackTask implements Runnable {

        private final QualifiedValue attemptedWrite;

        private FallbackTask(QualifiedValue attemptedWrite) {
            this.attemptedWrite = attemptedWrite;
        }

        @Override
        public void run() {
            // FallbackTask does not override equals, so this is an identity check against the task
            // stored by the most recent edit.
            if (FallbackTask.this.equals(fallbackTask.get())) {
                QualifiedValue fallback = bindingContext.getLastValue();
                // If the last published value already equals the attempted edit, there is nothing
                // to revert and pending state is left as it is.
                if (!attemptedWrite.equals(fallback, false)) {
                    LOG.debugf("Reverting %s to previous state %s - tag did not return a value within fallback delay",
                        bindingContext.getTargetProperty(), fallback);
                    pendingValueRef.set(null);
                    bindingContext.publish(fallback);
                }
            }
        }
    }

    private void onWebAuthStatusChange(Session.WebAuthStatusChangeEvent event) {
        WebAuthStatus.Diff diff = event.getDiff();
        // Only changes in security levels matter here. Unsubscribing and subscribing again makes
        // the tag subscription anew under the session's new levels.
        if (diff.areSecurityLevelsChanged()) {
            TagManager tagManager = bindingContext.getSession().getTagManager();
            tagManager.unsubscribeAsync(tagPath, this);
            tagManager.subscribeAsync(tagPath, this);
        }
    }
}

/*
 * Serves a designer tab that edits one view, adding designer-specific message handling to
 * PageModel. DesignerHandlers registers the designer's incoming message types: structure changes
 * are put back in change-id order before they are queued against the editing view, and component
 * config edits go to that view or to the session. View configs are fetched from the designer
 * client, concurrent requests for one path share a single round trip, and replies are cached until
 * an embedded-view update evicts them. BindingPreviewSupport runs preview bindings that the
 * designer starts, reconfigures and stops, and sends each fresh binding or transform value back
 * over the channel instead of writing it into the component. Most work is submitted to the session
 * queue rather than run in the message handler, and init must supply the edited view's config
 * before the loader can serve that view locally.
 */
package com.garvozo.perspective.gateway.model;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.messages.BindingEditConfigUpdated;
import com.garvozo.perspective.common.messages.BindingEditStart;
import com.garvozo.perspective.common.messages.BindingEditStop;
import com.garvozo.perspective.common.messages.BindingEditValueUpdate;
import com.garvozo.perspective.common.messages.DesignerInitMsg;
import com.garvozo.perspective.common.messages.EmbeddedViewUpdated;
import com.garvozo.perspective.common.messages.EventConfigChange;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.common.messages.ScriptConfigChange;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.AuthChallengeRequest;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.api.ViewInstanceId;
import com.garvozo.perspective.gateway.binding.BindingRegistryImpl;
import com.garvozo.perspective.gateway.messages.designer.ChangeType;
import com.garvozo.perspective.gateway.messages.designer.StructureChangeCommandMsg;
import com.garvozo.perspective.gateway.messages.lifecycle.ViewConfigMsg;
import com.garvozo.perspective.gateway.property.DesignerPropertyReference;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;
import com.garvozo.perspective.gateway.session.InternalSession;
import com.garvozo.perspective.gateway.session.PerspectiveDesignSession;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DesignerPageModel extends PageModel {

  /**
   * Sent as the changeId when a structure change fails, and reused as the transform index that
   * marks a binding's own, untransformed preview value.
   */
  private static final int FAILED_CHANGE = -1;

  /**
   * Set by init; while null, even the edited view's path is loaded through a request to the
   * designer.
   */
  private ViewConfig editingViewConfig;
  private final ViewInstanceId editingViewId;

  private final BindingPreviewSupport previewBindings = new BindingPreviewSupport();

  public DesignerPageModel(PerspectiveDesignSession parentContext,
                           Gson gson,
                           LoggerEx log,
                           String tabId) {

    super(parentContext, gson, log, tabId);
    
    editingViewId = new ViewInstanceId(tabId, "D");
  }

  @Override
  protected void onShutdown() {
    super.onShutdown();

    previewBindings.shutdown();
  }

  private Optional<DesignerViewModel> getEditingView() {
    // Empty when the editing view has not been loaded into views yet; callers then silently drop
    // their work.
    return Optional.ofNullable((DesignerViewModel) views.get(editingViewId));
  }

  @Override
  protected Handlers createHandlers(Gson gson, LoggerEx log) {
    return new DesignerHandlers(gson, log);
  }

  @Override
  protected Function<String, CompletableFuture<Optional<ViewConfig>>> createViewConfigLoader() {
    // The edited view's path is answered at once from the config given to init; any other path,
    // such as an embedded view, is fetched through DesignerHandlers.requestConfig and its cache.
    return resourcePath -> {
      if (editingViewId.resourcePath.equals(resourcePath) && editingViewConfig != null) {
        return CompletableFuture.completedFuture(Optional.of(editingViewConfig));
      } else {
        return ((DesignerHandlers) handlers).requestConfig(resourcePath);
      }
    };
  }

  public void init(DesignerInitMsg initMsg) {
    editingViewConfig = initMsg.viewConfig;
  }

  class BindingPreviewSupport {
    private final Map<UUID, PreviewBinding> bindings =
        Collections.synchronizedMap(new HashMap<>());

    /**
     * The path "session" targets the session itself; any other path is looked up by index location
     * in the editing view. If the view or component is missing, nothing is started or stored.
     */
    public void start(final BindingEditStart start) {
      String componentPath = start.componentPath;

      if ("session".equals(componentPath)) {
        start(start, session);
      } else {
        getEditingView()
            .ifPresent(model -> model.findChildByIndexLocation(componentPath)
                .ifPresent(c -> start(start, c)));
      }
    }

    private void start(final BindingEditStart start, final PerspectiveElement element) {
      PreviewBinding preview = new PreviewBinding(
          start.id,
          element,
          start.targetProperty,
          start.initialConfig);

      preview.startup();
      // The id is recorded only after startup, so stop and modify look the binding up by the
      // designer-supplied id.
      bindings.put(start.id, preview);
    }

    /**
     * A binding cannot be reconfigured in place, so the old one is shut down and a new one is
     * built on the same component and property with the new config. An id that is not registered
     * is ignored.
     */
    public void modify(final BindingEditConfigUpdated update) {
      final UUID id = update.id;

      PreviewBinding oldBinding = bindings.remove(id);

      if (oldBinding != null) {
        oldBinding.shutdown();

        PreviewBinding newBinding = new PreviewBinding(
            id,
            oldBinding.targetComponent,
            oldBinding.targetProperty,
            update.newConfig);

        newBinding.startup();
        bindings.put(id, newBinding);
      }
    }

    public void stop(final BindingEditStop stop) {
      PreviewBinding binding = bindings.remove(stop.id);

      if (binding != null) {
        binding.shutdown();
      }
    }

    private void shutdownInternal() {
      // Lock on the synchronized map so that iterating the values and clearing them cannot
      // interleave with put or remove from another thread.
      synchronized (bindings) {
        bindings.values().forEach(AbstractBindingHarness::shutdown);
        bindings.clear();
      }
    }

    public void shutdown() {
      // Runs on the session queue, the same queue to which the binding-edit handlers submit start,
      // stop and modify.
      session.queue().submit(this::shutdownInternal);
    }

    class PreviewBinding extends AbstractBindingHarness {

      private final UUID id;

      /**
       * Highest binding sequence already forwarded. It starts at -1, so any sequence above -1 is
       * accepted first.
       */
      private long bindingSequence = -1L;
      /**
       * One highest-seen sequence per transform, indexed like the inherited transforms array.
       */
      private final long[] transformSequences;

      PreviewBinding(final UUID id,
                     final PerspectiveElement targetComponent,
                     final PropertyKey targetProperty,
                     final BindingConfig initialConfig) {

        super(((BindingRegistryImpl) session.getPerspectiveContext().getBindingRegistry()),
              initialConfig,
              targetComponent,
              targetProperty);

        this.id = id;

        // transforms comes from the superclass and may be null, which gives a binding with no
        // transform slots.
        int transformCount = transforms != null ? transforms.length : 0;

        transformSequences = new long[transformCount];
        for (int i = 0; i < transformCount; i++) {
          transformSequences[i] = -1L;
        }
      }

      @Override
      public String toString() {
        return String.format("preview of %s", typeCode);
      }

      /**
       * Forwards only values newer than the last one forwarded. For example, after seq 5 is sent,
       * a late seq 4 still reaches the superclass but is not sent. The check and update happen
       * under the object lock, together with the shutdown test, while the send happens outside the
       * lock.
       */
      @Override
      protected void onBindingProducedValue(long seq, QualifiedValue value) {
        boolean sequenceValid = false;
        // Ignore if the sequence is the same or older.
        synchronized (this) {
          if (shutdown) {
            return;
          }
          if (seq > bindingSequence) {
            bindingSequence = seq;
            sequenceValid = true;
          }
        }

        super.onBindingProducedValue(seq, value);

        if (sequenceValid) {
          try {
            // FAILED_CHANGE (-1) marks this as the binding's own value rather than the output of a
            // numbered transform.
            BindingEditValueUpdate payload =
                createBindingUpdatePayload(FAILED_CHANGE, value);

            send("binding-edit-value-update", payload.toJson());
          } catch (IOException e) {
            log.debug("Unable to send binding preview value.", e);
          }
        }
      }

      /**
       * Same newer-only rule as onBindingProducedValue, but the sequence is tracked per transform,
       * so transform 0 and transform 1 are filtered independently.
       */
      @Override
      protected void onTransformProducedValue(int transformIndex,
                                              long seq,
                                              QualifiedValue transformedValue) {
        boolean sequenceValid = false;
        // Ignore if the sequence is the same or older.
        synchronized (this) {
          if (shutdown) {
            return;
          }
          if (seq > transformSequences[transformIndex]) {
            transformSequences[transformIndex] = seq;
            sequenceValid = true;
          }
        }

        super.onTransformProducedValue(transformIndex, seq, transformedValue);

        if (sequenceValid) {
          try {
            BindingEditValueUpdate payload =
                createBindingUpdatePayload(transformIndex, transformedValue);

            send("binding-edit-value-update", payload.toJson());
          } catch (IOException e) {
            log.debugf("Unable to send binding transform[%d] preview value.", transformIndex, e);
          }
        }
      }

      /**
       * The session's locale and time zone are passed along with the value so that the designer
       * receives it in the session's regional settings.
       */
      private BindingEditValueUpdate createBindingUpdatePayload(final int transformIndex,
                                                                final QualifiedValue value) {
        final InternalSession session = DesignerPageModel.this.getSession();
        final Locale locale = session.getLocale();
        final TimeZone tz = session.getTimeZone();
        
        return BindingEditValueUpdate.fromQualifiedValue(
            id,
            locale,
            tz,
            transformIndex,
            value);
      }

      @Nullable
      @Override
      protected Runnable subscribeToTarget(Consumer<PropertyTreeChangeEvent> callback) {
        return null;
      }

      /**
       * Preview values only go to the designer; the component's real property is never written.
       */
      @Override
      protected void writeToTarget(QualifiedValue value) {
        // Do nothing
      }
    }
  }

  protected class DesignerHandlers extends Handlers {

    // How far ahead an out-of-order structure change may be before
    // a re-sync is requested from the client.
    private static final long OUT_OF_SYNC_THRESHOLD = 5L;

    /**
     * Next change id expected from the designer. Ids below it are already queued, and ids above it
     * wait in outOfOrderChangeMap.
     */
    private long structureChangeIndex = 1L;
    /**
     * Commands whose change id arrived early, keyed by that id, waiting until every lower id has
     * been submitted.
     */
    private final Map<Long, Runnable> outOfOrderChangeMap =
        Collections.synchronizedMap(new HashMap<>());

    /**
     * Futures still waiting for a view-config reply, grouped by resource path. A key is present
     * only while a request is in flight.
     */
    private final ListMultimap<String, CompletableFuture<Optional<ViewConfig>>> configRequests =
        Multimaps.synchronizedListMultimap(ArrayListMultimap.create());

    /**
     * Configs received from the designer, keyed by resource path. Null configs are never cached,
     * so that path is requested again next time.
     */
    private final Map<String, ViewConfig> cachedConfigs =
        Collections.synchronizedMap(new HashMap<>());

    DesignerHandlers(Gson gson, LoggerEx log) {
      super(gson, log);

      register("view-structure-change",
               this::applyStructureCommand,
               StructureChangeCommandMsg.class);

      register("view-config",
               (channel, msg) -> acceptViewConfig(msg),
               ViewConfigMsg.class);

      register("alter-component-propconfig",
               (channel, msg) -> alterComponentPropConfig(msg),
               PropertyConfigChange.class);

      register("alter-component-events",
               (channel, msg) -> alterComponentEvents(msg),
               EventConfigChange.class);

      register("alter-component-scripts",
               (channel, msg) -> alterComponentScripts(msg),
               ScriptConfigChange.class);

      // The preview handlers only enqueue work, so binding startup and shutdown run on the session
      // queue rather than in the message handler.
      register("binding-edit-start", (channel, message) -> session.queue().submit(
          () -> previewBindings.start(message)), BindingEditStart.class);
      register("binding-edit-stop", (channel, message) -> session.queue().submit(
          () -> previewBindings.stop(message)), BindingEditStop.class);
      register("binding-edit-config-updated", (channel, message) -> session.queue().submit(
          () -> previewBindings.modify(message)), BindingEditConfigUpdated.class);
      register("notify-view-updated", (channel, message) ->
          notifyEmbeddedViewChanged(message.viewPath), EmbeddedViewUpdated.class);
    }

    /**
     * Designer session changed the config of a component.
     * @param change the description of what changed on the component
     */
    void alterComponentPropConfig(final PropertyConfigChange change) {
      // "session" changes go to the design session itself; any other path goes to the editing
      // view, and the change is dropped if that view is not loaded.
      if ("session".equals(change.componentPath)) {
        session.queue().submit(() -> ((PerspectiveDesignSession)session).alter(change));
      } else {
        getEditingView().ifPresent(
            model -> session.queue().submit(() -> model.alterComponentPropConfig(change)));
      }
    }

    void alterComponentEvents(final EventConfigChange change) {
      getEditingView().ifPresent(
          model -> session.queue().submit(() -> model.alterComponentEvents(change)));
    }

    void alterComponentScripts(final ScriptConfigChange change) {
      getEditingView().ifPresent(
          model -> session.queue().submit(() -> model.alterComponentScripts(change)));
    }

    // constructs a runnable which applies a single structure change to the editing view
    // and replies with the change id, or -1 if the change could not be applied.
    private Runnable createStructureCommand(final MessageChannel channel,
                                            final StructureChangeCommandMsg msg) {
      // The editing view is looked up only when the command runs, not when the message arrives. A
      // null update counts as a failure and replies -1. If no view is loaded, the error is logged
      // and no reply is sent.
      return () -> {
        log.tracef("Received structure change msg for view instance '%s'", editingViewId);
        Optional<DesignerViewModel> model = getEditingView();

        if (model.isPresent()) {
          boolean result = (msg.update != null) && model.get().applyStructureChange(msg.update);
          String response = String.format("{\"changeId\":%d}", result ? msg.changeId : FAILED_CHANGE);
          log.debugf("Structure change applied, responding with '%s'", response);

          try {
            channel.send("view-structure-change-applied", response);
          } catch (IOException e) {
            log.warnf("Unable to send view structure update confirmation.");
          }
        } else {
          log.errorf("Attempted to update view \"%s\", but view not loaded. Loaded=[%s]",
                         editingViewId,
                         views.keySet());
        }
      };
    }

    /**
     * Example, expecting 1: change 1 is queued and 2 becomes expected. Change 3 is stashed, since
     * 3-2=1 does not exceed the threshold. When change 2 arrives it is queued, and then the
     * stashed 3 is queued and 4 becomes expected. A change 9 while 2 is expected (gap 7 > 5), or
     * any id below the expected one, is stashed and also triggers a re-sync request.
     */
    void applyStructureCommand(final MessageChannel channel,
                               final StructureChangeCommandMsg msg) {
      log.infof("Change ID: %d", msg.changeId);

      // This enforces ordering between events when multiple updates are in flight
      synchronized (outOfOrderChangeMap) {
        // A re-sync is an update holding exactly one RESYNC entry. It discards every stashed
        // change and restarts numbering after its own id, whatever was expected before.
        if (msg.update != null
            && msg.update.size() == 1
            && ChangeType.RESYNC.equals(msg.update.get(0).changeType)) {
          log.debug("Received a structure re-sync");
          outOfOrderChangeMap.clear();
          structureChangeIndex = msg.changeId + 1;
          session.queue().submit(createStructureCommand(channel, msg));
        } else if (msg.changeId == structureChangeIndex) {
          session.queue().submit(createStructureCommand(channel, msg));
          // Advance before draining, so the loop below checks for the id right after this one.
          structureChangeIndex = msg.changeId + 1;

          // Run any out-of-order changes that have arrived.
          while (outOfOrderChangeMap.containsKey(structureChangeIndex)) {
            log.debugf("Processing out-of-order change %d", structureChangeIndex);
            Runnable delayedCommand = outOfOrderChangeMap.remove(structureChangeIndex);
            session.queue().submit(delayedCommand);
            structureChangeIndex++;
          }
        } else {
          log.debugf("Change ID %d has arrived out-of-order (expected change ID %d). "
                         + "Stashing it aside until all changes which precede it are processed.",
                     msg.changeId,
                     structureChangeIndex);

          // Even an id already passed is stored here. It stays until a re-sync clears the map,
          // because the drain loop only looks forward.
          outOfOrderChangeMap.put(msg.changeId, createStructureCommand(channel, msg));

          if (msg.changeId < structureChangeIndex
              || msg.changeId - structureChangeIndex > OUT_OF_SYNC_THRESHOLD) {
            // The designer and gateway are out of sync and this message is way off.
            // Request a re-sync from the client.
            log.warn("Gateway and client are out-of-sync. Requesting client to re-sync.");
            session.queue().submit(() -> trySend(channel, "view-structure-resync", new JsonObject()));
          }
        }
      }
    }

    /**
     * Serves from cache when possible. Otherwise only the first caller for a path sends a request,
     * and later callers add their future to the same list, so one reply completes them all.
     */
    CompletableFuture<Optional<ViewConfig>> requestConfig(final String viewResourcePath) {
      ViewConfig cachedConfig = cachedConfigs.get(viewResourcePath);
      if (cachedConfig != null) {
        log.tracef("View config \"%s\" found in cache.", viewResourcePath);
        return CompletableFuture.completedFuture(Optional.of(cachedConfig));
      }

      CompletableFuture<Optional<ViewConfig>> future = new CompletableFuture<>();

      // should we actually send a request, or has one been sent for this path already?
      boolean sendRequest;

      // The check and the put happen under the multimap's lock, so two concurrent callers cannot
      // both decide to send.
      synchronized (configRequests) {
        sendRequest = !configRequests.containsKey(viewResourcePath);
        configRequests.put(viewResourcePath, future);
      }

      if (sendRequest) {
        log.tracef("Sending request for view config \"%s\"", viewResourcePath);
        JsonObject ob = new JsonObject();
        ob.addProperty("resourcePath", viewResourcePath);
        trySend(channel.get(), "view-config", ob);
      } else {
        log.tracef("Request for view config \"%s\" pending. Future added.", viewResourcePath);
      }

      return future;
    }

    void acceptViewConfig(final ViewConfigMsg reply) {
      Optional<ViewConfig> config = Optional.ofNullable(reply.viewConfig);
      // A null config still completes the waiting futures, with an empty Optional, but it is not
      // cached.
      if (config.isEmpty()) {
        log.debugf("'view-config' was received with null config for view at path '%s'.", reply.resourcePath);
      } else {
        log.tracef("Received view config \"%s\"", reply.resourcePath);
        cachedConfigs.put(reply.resourcePath, config.get());
      }

      // removeAll both takes the waiting futures and clears the in-flight marker, so the next
      // requestConfig for this path sends a new request.
      for (CompletableFuture<Optional<ViewConfig>> fut : configRequests.removeAll(reply.resourcePath)) {
        fut.complete(config);
      }
    }

    /**
     * Evicting the cached config makes the next load of this embedded view ask the designer for
     * the current version.
     */
    void notifyEmbeddedViewChanged(final String path) {
      log.tracef("Removing view config \"%s\" from cache.", path);
      cachedConfigs.remove(path);
    }
  }

  @Override
  protected boolean isViewAuthorized(@Nonnull ViewInstanceId viewInstanceId, @Nonnull ViewConfig viewConfig) {
    // Every view instance and config is accepted here, with no further check.
    return true;
  }

  @Nonnull
  @Override
  public DesignerPropertyReference createPropertyReference(String referencePath,
                                                           Consumer<PropertyTreeChangeEvent> subscriber, Set<Origin> acceptableOrigins) {
    // Property references in this page are built as DesignerPropertyReference, bound to this
    // model.
    return new DesignerPropertyReference(this, referencePath, subscriber, acceptableOrigins);
  }

  @Override
  public void newAuthChallengeInternal(AuthChallengeRequest authChallengeRequest) throws Exception {
    // Always throws, because a designer page does not handle auth challenges.
    throw new UnsupportedOperationException("Designer sessions do not support auth challenges");
  }
}

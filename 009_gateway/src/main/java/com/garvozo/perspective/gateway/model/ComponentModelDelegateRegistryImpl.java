/*
 * Maps component type ids to the factories that create per-type model delegates. ComponentModel's
 * constructor calls find with its config type and, on a match, passes itself to the factory's
 * create. The constructor pre-registers the built-in delegates through register. A
 * ConcurrentHashMap backs the registry, so register, find and remove can be called from different
 * threads. Registering an id that is already present replaces its factory.
 */
package com.garvozo.perspective.gateway.model;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.gateway.api.ComponentModelDelegateFactory;
import com.garvozo.perspective.gateway.api.ComponentModelDelegateRegistry;
import com.garvozo.perspective.gateway.components.AudioModelDelegate;
import com.garvozo.perspective.gateway.components.FileUploadModelDelegate;
import com.garvozo.perspective.gateway.components.FormModelDelegate;
import com.garvozo.perspective.gateway.components.GoogleMapModelDelegate;
import com.garvozo.perspective.gateway.components.MapModelDelegate;
import com.garvozo.perspective.gateway.components.PdfViewerModelDelegate;
import com.garvozo.perspective.gateway.components.PowerChartModelDelegate;
import com.garvozo.perspective.gateway.components.SignaturePadModelDelegate;
import com.garvozo.perspective.gateway.components.TableModelDelegate;
import com.garvozo.perspective.gateway.components.TagBrowseTreeModelDelegate;
import com.garvozo.perspective.gateway.components.alarmtables.AlarmJournalTableModelDelegate;
import com.garvozo.perspective.gateway.components.alarmtables.AlarmStatusTableModelDelegate;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * See {@link ComponentModelDelegateRegistry} for docs.
 */
public class ComponentModelDelegateRegistryImpl implements ComponentModelDelegateRegistry {

    private static final LoggerEx log = LoggerEx.newBuilder().build(ComponentModelDelegateRegistryImpl.class);

    /**
     * Starts with capacity 8; the map grows as more factories are added. ConcurrentHashMap rejects
     * null keys and values, so the type id and factory must not be null.
     */
    private final Map<String, ComponentModelDelegateFactory> delegateFactoryMap = new ConcurrentHashMap<>(8);

    public ComponentModelDelegateRegistryImpl() {
        // Twelve registrations go through register, so an id repeated among them would log the
        // duplicate warning and the later factory would win.
        register("ia.display.audio", AudioModelDelegate::new);
        register("ia.input.fileupload", FileUploadModelDelegate::new);
        register(FormModelDelegate.ID, FormModelDelegate::new);
        register("ia.display.alarmjournaltable", AlarmJournalTableModelDelegate::new);
        register("ia.display.alarmstatustable", AlarmStatusTableModelDelegate::new);
        register("ia.display.pdf-viewer", PdfViewerModelDelegate::new);
        register("ia.display.map", MapModelDelegate::new);
        register(GoogleMapModelDelegate.ID, GoogleMapModelDelegate::new);
        register("ia.input.signature-pad", SignaturePadModelDelegate::new);
        register("ia.chart.powerchart", PowerChartModelDelegate::new);
        register("ia.display.tag-browse-tree", TagBrowseTreeModelDelegate::new);
        register("ia.display.table", TableModelDelegate::new);
    }

    @Override
    public void register(String type,  ComponentModelDelegateFactory factory) {
        // Uses get rather than containsKey; either works here, because the map cannot hold null
        // values.
        if (null != delegateFactoryMap.get(type)) {
            log.warnf("Delegate with id '%s' already exists.  Registration will proceed, but is likely an error.", type);
            // Removing before the put gives the same result as a plain overwrite: the new factory
            // replaces the old one.
            delegateFactoryMap.remove(type);
        }
        log.tracef("Registering delegate with id '%s'", type);
        delegateFactoryMap.put(type, factory);
    }

    @Override
    public Optional<ComponentModelDelegateFactory> find(@Nonnull String typeId) {
        // Returns empty for an unregistered type; a null typeId throws NullPointerException from
        // the map.
        return Optional.ofNullable(delegateFactoryMap.get(typeId));
    }

    @Override
    public void remove(@Nonnull String componentTypeId) {
        // Removing an id that is not registered only logs at debug and leaves the map unchanged.
        if (delegateFactoryMap.containsKey(componentTypeId)) {
            log.debugf("Removing delegate with id '%s'", componentTypeId);
            delegateFactoryMap.remove(componentTypeId);
        } else {
            log.debugf(" ComponentModelDelegateFactory with id '%s' not present.  Registry unchanged.", componentTypeId);
        }
    }
}

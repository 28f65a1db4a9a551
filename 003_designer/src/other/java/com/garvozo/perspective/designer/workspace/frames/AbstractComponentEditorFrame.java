package com.garvozo.perspective.designer.workspace.frames;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.model.ComponentPath;
import com.garvozo.perspective.designer.ui.AbstractEditorFrame;
import com.garvozo.perspective.designer.workspace.events.EditorShutdownEvent;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base frame for editors bound to one or more components; the first path in the list is the
 * primary one.
 */
public abstract class AbstractComponentEditorFrame extends AbstractEditorFrame {

    protected final DesignAdapter adapter;

    /**
     * The paths of the component(s) being edited.
     */
    protected final List<String> componentPaths;

    // Stays null if the symbolic path of the first component can't be resolved.
    protected ComponentPath primaryComponentPath = null;

    public AbstractComponentEditorFrame(DesignAdapter adapter, Dimension prefSize, List<String> components) {
        super(adapter.getContext().getFrame(), prefSize);
        this.adapter = adapter;
        this.componentPaths = components;

        // Resolve the symbolic path of the first component, waiting at most five seconds
        try {
            // Blocks the constructor for up to five seconds. Any failure, including an empty list
            // or a timeout, is swallowed and leaves primaryComponentPath null.
            primaryComponentPath = new ComponentPath(adapter.getSymbolicPath(components.get(0)).get(5, TimeUnit.SECONDS));
        } catch (Exception e) {
            // Ignore, the primary component path is left unset
        }
    }

    /**
     * Return the symbolic ComponentPath of the first component being edited, if it could be
     * resolved. This object has all the information about the component needed to
     * establish a PropertyPath for the target of the editor.
     *
     * @return a {@link ComponentPath} for the first component we're editing.
     */
    public Optional<ComponentPath> getPrimaryComponentPath() {
        return Optional.ofNullable(primaryComponentPath);
    }

    public DesignAdapter getAdapter() {
        return adapter;
    }

    public List<String> getComponentPaths() {
        return componentPaths;
    }

    protected String getTargetComponentsDescription() {
        // One component shows its last symbolic path part, or "[1 component]" if unresolved; e.g.
        // three components give "[3 components]".
        if (componentPaths.size() == 1) {
            return getPrimaryComponentPath()
                    .map(ComponentPath::getLastPart)
                    .orElseGet(() -> {
                        PerspectiveModule.getLogger("AbstractComponentEditorFrame")
                                .warn("Unable to get the symbolic path of the selected component");
                        return "[1 component]";
                    });
        } else {
            return String.format("[%d components]", componentPaths.size());
        }
    }

    /**
     * Reached only while registered on the editor's event bus, which FrameManager does on open and
     * undoes on close.
     */
    @Subscribe
    public void onEditorShutdown(EditorShutdownEvent evt) {
        doCancel();
    }


    /**
     * Identifies the editor and the components that a frame edits.
     */
    public interface FrameKey {
        DesignAdapter getEditor();

        List<String> getComponents();
    }

    /**
     * Keeps at most one open frame per key, so keys must implement equals and hashCode. The map is
     * not synchronized, so callers are expected to use it from one thread.
     */
    public static abstract class FrameManager<K extends FrameKey, C, E extends AbstractEditorFrame> {
        private static final LoggerEx log = PerspectiveModule.getLogger("FrameManager");

        private final Map<Object, E> openFrames = new HashMap<>();

        public E open(@NonNull K key, @Nullable C existingConfig) throws Exception {
            log.tracef("FrameManager.open requested for key (hash: %d). openFrames size: %d", key.hashCode(), openFrames.size());
            // An equal key reuses the frame: it is restored from minimized, notified, and brought
            // forward instead of creating a duplicate.
            if (openFrames.containsKey(key)) {
                E existingFrame = openFrames.get(key);
                existingFrame.setExtendedState(Frame.NORMAL);
                existingFrame.onWindowReopened();
                existingFrame.toFront();

                return existingFrame;
            }

            E newFrame = newFrame(key, existingConfig);

            // Registration happens before the frame is stored; if newFrame throws, nothing is
            // registered or stored.
            key.getEditor().getEventBus().register(newFrame);
            newFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    try {
                        // Unregistering a frame that is not registered throws
                        // IllegalArgumentException; the finally block still drops the map entry so
                        // the key can be opened again.
                        key.getEditor().getEventBus().unregister(newFrame);
                    } catch (IllegalArgumentException ex) {
                        log.warn("Failed to unregister frame from EventBus", ex);
                    } finally {
                        openFrames.remove(key);
                    }
                }
            });

            openFrames.put(key, newFrame);
            return newFrame;
        }

        protected abstract E newFrame(K key, @Nullable C existingConfig) throws Exception;
    }

}

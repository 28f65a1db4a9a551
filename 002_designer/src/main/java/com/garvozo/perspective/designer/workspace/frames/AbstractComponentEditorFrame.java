/*
 * Base for designer windows that edit one or more components, given as path strings, on behalf of
 * a DesignAdapter. The constructor resolves the first path to a symbolic ComponentPath, which
 * later drives the window's description text. FrameManager keeps one open frame per equal key:
 * open either raises the existing frame or builds one through newFrame, registers it on the
 * editor's event bus, and forgets it when the window closes. That registration is what lets
 * onEditorShutdown cancel the frame when an EditorShutdownEvent is posted.
 */
package com.garvozo.perspective.designer.workspace.frames;

import com.google.common.eventbus.Subscribe;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class AbstractComponentEditorFrame extends AbstractEditorFrame {

    protected final DesignAdapter adapter;
    protected final List<String> componentPaths;
    protected ComponentPath primaryComponentPath = null;

    public AbstractComponentEditorFrame(
        DesignAdapter adapter,
        Dimension prefSize,
        List<String> components
    ) {

        super(adapter.getContext().getFrame(), prefSize);

        this.adapter = adapter;
        this.componentPaths = components;


        try {
            // Waits at most five seconds for the symbolic path of the first component; an empty
            // component list, a timeout or a failed lookup all end in the catch below.
            primaryComponentPath = new ComponentPath(adapter.getSymbolicPath(components.get(0)).get(5L, TimeUnit.SECONDS));
        } catch (Exception ignore) {
            // leave the primary path unset; getPrimaryComponentPath() then returns empty
        }
    }

    public Optional<ComponentPath> getPrimaryComponentPath() {
        return Optional.ofNullable(primaryComponentPath);
    }

    public DesignAdapter getAdapter() {
        return adapter;
    }

    public List<String> getComponentPaths() {
        return componentPaths;
    }

    /**
     * One component gives the last part of its symbolic path, or "[1 component]" with a warning
     * when that path is unknown; three components give "[3 components]", and an empty list gives
     * "[0 components]".
     */
    protected String getTargetComponentsDescription() {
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
     * Runs only while the frame is registered on the editor's event bus, which FrameManager.open
     * sets up and the windowClosed handler undoes.
     */
    @Subscribe
    public void onEditorShutdown(EditorShutdownEvent event) {
        doCancel();
    }


    public interface FrameKey {
        DesignAdapter getEditor();
        List<String> getComponents();
    }

    public abstract static class FrameManager<K extends FrameKey, C, E extends AbstractEditorFrame> {

        /**
         * Static, so one map is shared by every FrameManager subclass, and keys are told apart
         * only by their equals and hashCode.
         */
        private static Map<Object, AbstractEditorFrame> OPEN_FRAMES = new HashMap<>();

        /**
         * Opens a frame for the given key, or brings the already open one to the front.
         *
         * @param key the frame key
         * @return the newly opened or the existing frame
         */
        @SuppressWarnings("unchecked")
        public E open(@Nonnull K key, @Nullable C existingConfig) throws Exception {
            // A reused frame is un-minimized, raised and notified; existingConfig is ignored in
            // this branch and only reaches newFrame.
            if (OPEN_FRAMES.containsKey(key)) {
                E existingFrame = (E) OPEN_FRAMES.get(key);
                existingFrame.setExtendedState(Frame.NORMAL);
                existingFrame.toFront();
                existingFrame.onWindowReopened();

                return existingFrame;
            } else {
                E newFrame = newFrame(key, existingConfig);
                key.getEditor().getEventBus().register(newFrame);
                newFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        // windowClosed fires after the frame is disposed, so a later open with an
                        // equal key builds a fresh frame.
                        key.getEditor().getEventBus().unregister(newFrame);
                        OPEN_FRAMES.remove(key);
                    }
                });

                OPEN_FRAMES.put(key, newFrame);
                return newFrame;
            }
        }

        protected abstract E newFrame(K key, @Nullable C config) throws Exception;
    }
}

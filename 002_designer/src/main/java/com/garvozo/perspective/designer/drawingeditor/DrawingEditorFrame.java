/*
 * Hosts a browser-based drawing editor in a Swing frame and connects it to the designer's
 * component editor through a bridge. The manager's startup builds one frame, and each later
 * open(key) reuses it. open loads the component's details into the browser, registers the frame on
 * that editor's event bus and only then lets it become visible. Events from the page arrive at the
 * @Subscribe methods and become Swing state: enabled actions, tooltips, a popup menu and input
 * prompts. In the other direction, Swing actions call store functions in the page, and apply reads
 * the drawing JSON back and sends it to the editor as an ApplyDrawingChange.
 */
package com.garvozo.perspective.designer.drawingeditor;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.gui.BottomButtonPanel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.menu.JMenuMerge;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.messages.property.ApplyDrawingChange;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.model.ComponentPath;
import com.garvozo.perspective.designer.ui.AbstractEditorFrame;
import com.garvozo.perspective.designer.workspace.bindingeditor.BindingEditorFrame;
import com.garvozo.perspective.designer.workspace.events.DrawingContextMenu;
import com.garvozo.perspective.designer.workspace.events.DrawingEnabledActionsEvent;
import com.garvozo.perspective.designer.workspace.events.DrawingOpenBindingEditorEvent;
import com.garvozo.perspective.designer.workspace.events.DrawingPromptForAlignmentPaddingEvent;
import com.garvozo.perspective.designer.workspace.events.DrawingPromptForViewboxPaddingEvent;
import com.garvozo.perspective.designer.workspace.events.DrawingPropertyConfigChangeEvent;
import com.garvozo.perspective.designer.workspace.events.DrawingUndoDescriptionEvent;
import com.garvozo.perspective.designer.workspace.events.EditorShutdownEvent;
import com.garvozo.perspective.designer.workspace.frames.DrawingEditorFrameKey;
import com.garvozo.perspective.designer.workspace.frames.PropertyFrameKey;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.permission.PermissionType;
import com.teamdev.jxbrowser.permission.callback.RequestPermissionCallback;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The frame for the Browser containing the Drawing Editor
 */
public class DrawingEditorFrame extends AbstractEditorFrame {
    private static final Dimension PREF_SIZE = new Dimension(800, 800);
    private static final Dimension MIN_SIZE = new Dimension(800, 600);

    /**
     * Non-null once a drawing has loaded. Together with undo.isEnabled() it is the "unsaved
     * changes" test in loadDrawing and doCancel. clearDrawing resets it, so later cancels close
     * without prompting.
     */
    @Nullable
    protected transient ComponentPath componentPath = null;
    /**
     * Owns the bridge that every call into the page goes through and that every page event comes
     * from.
     */
    private final EditorBrowserPanel browserPane;
    /**
     * Assigned only when loadDrawing actually proceeds. The manager compares it by identity with
     * the key it passed, to tell whether the user aborted the switch.
     */
    transient DrawingEditorFrameKey key;
    public static final String DRAWING_TYPE = "ia.container.drawing";
    public static final String SVG_TYPE = "ia.shapes.svg";

    /**
     * Enabled only while the page reports undo as available, so Apply is offered only when there
     * is editing history.
     */
    private final BottomButtonPanel buttonPanel;
    private final JMenuBar topMenuBar;

    /**
     * Each action is created once and shared by the menu bar and the context menu, so one
     * setEnabled call updates every place it appears.
     */
    private transient Action apply;
    private transient Action cancel;
    private transient Action undo;
    private transient Action execute;
    private transient Action cut;
    private transient Action copy;
    private transient Action paste;
    private transient Action pasteAtLocation;
    private transient Action duplicate;
    private transient Action delete;
    private transient Action resizeViewboxToContent;
    private transient Action openDevTools;
    private transient Action sendBack;
    private transient Action sendBackward;
    private transient Action sendForward;
    private transient Action sendFront;

    /**
     * Blocks setVisible until the manager has loaded a drawing and called setInitialize.
     */
    private boolean initialize = false;

    public DrawingEditorFrame(@Nonnull DesignerContext context, Engine engine) {
        super(context.getFrame(), PREF_SIZE);
        setMinimumSize(MIN_SIZE);
        setTitle(BundleUtil.i18n("perspective.DrawingEditor.Title"));

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new MatteBorder(1, 0, 0, 0, GRAY4));

        browserPane = new EditorBrowserPanel(context, engine);
        panel.add(browserPane, BorderLayout.CENTER);
        // The callback is set on the engine's permissions, not on this panel. It therefore answers
        // permission requests from pages of that engine.
        engine.permissions()
            .set(
                RequestPermissionCallback.class,
                (params, tell) -> {
                    var type = params.permissionType();

                    // Only clipboard permissions are granted.
                    if (type == PermissionType.CLIPBOARD_READ_WRITE || type == PermissionType.CLIPBOARD_SANITIZED_WRITE) {
                        tell.grant();
                    } else {
                        tell.deny();
                    }
                });

        // Both panel buttons call this frame's handlers. createOkButton returning null leaves no
        // OK button, and the apply button is restyled with the primary colour and white text.
        buttonPanel = new BottomButtonPanel(this::doApplyAndClose, this::doCancel) {
            @Override
            protected JButton createOkButton() {
                return null;
            }

            @Override
            protected JButton createApplyButton() {
                JButton create = new JButton(applyAction);
                create.setBackground(IgnitionLookAndFeel.Colors.Primary);
                create.setForeground(Color.WHITE);
                return create;
            }
        };
        panel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(panel);

        topMenuBar = new JMenuBar();

        initActions();
        initMenuBar();

        // Loading the URL later, on the event thread, lets the constructor finish and the panel be
        // installed before the page starts.
        SwingUtilities.invokeLater(browserPane::loadEditorUrl);

        // The manager's open replaces this with DO_NOTHING_ON_CLOSE, so after the first open the
        // close box only runs the window listener.
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        browserPane.getBridge().getEventBus().register(this);
    }

    /**
     * The first JsAction argument is the store function name that actionPerformed sends to the
     * page. The second is the bundle key for the label.
     */
    void initActions() {
        apply = new ApplyAction();
        cancel = new CancelAction();

        undo = new JsAction("undoAction", "perspective.DrawingEditor.Undo", VectorIcons.get("undo"));
        // Despite its name, execute holds the redo action.
        execute = new JsAction("redoAction", "perspective.DrawingEditor.Redo", VectorIcons.get("redo"));
        cut = new JsAction("cut", "perspective.DrawingEditor.Cut", VectorIcons.get("cut"));
        copy = new JsAction("copy", "perspective.DrawingEditor.Copy", VectorIcons.get("copy"));
        paste = new JsAction("paste", "perspective.DrawingEditor.Paste", VectorIcons.get("paste"));
        // Shares its label with paste but is added only to the context menu, not the menu bar.
        pasteAtLocation = new JsAction("pasteAtLocation", "perspective.DrawingEditor.Paste", VectorIcons.get("paste"));
        duplicate = new JsAction(
            "duplicateSelectedElements",
            "perspective.DrawingEditor.Duplicate",
            VectorIcons.get("duplicate"));
        delete = new JsAction(
            "deleteSelectedElements",
            "perspective.DrawingEditor.Delete",
            VectorIcons.get("delete"));
        resizeViewboxToContent = new JsAction(
            "promptForViewboxPadding",
            "perspective.DrawingEditor.ResizeViewboxToContent",
            VectorIcons.get("resize-viewport-to-shape"));
        openDevTools = new LaunchExternalDebuggerAction();
        sendBack = new JsAction("sendBack", "perspective.DrawingEditor.MoveToBack", VectorIcons.get("send-back"));
        sendBackward = new JsAction(
            "sendBackward",
            "perspective.DrawingEditor.MoveBackward",
            VectorIcons.get("send-backward"));
        sendForward = new JsAction(
            "sendForward",
            "perspective.DrawingEditor.MoveForward",
            VectorIcons.get("send-forward"));
        sendFront = new JsAction("sendFront", "perspective.DrawingEditor.MoveToFront", VectorIcons.get("send-front"));
    }

    /**
     * One local variable is reused for all three menus. The offsets from Integer.MIN_VALUE order
     * them File, Edit, Tools ahead of any merged entries, and the send-to-back/front actions
     * appear only in the context menu.
     */
    void initMenuBar() {
        MenuBarMerge menu = new MenuBarMerge("");
        JMenuMerge fileMenu;

        fileMenu = new JMenuMerge("file", "Menu.File");
        fileMenu.add(apply);
        fileMenu.add(cancel);
        menu.add(Integer.MIN_VALUE, fileMenu);

        fileMenu = new JMenuMerge("edit", "Menu.Edit");
        fileMenu.add(undo);
        fileMenu.add(execute);
        fileMenu.addSeparator();
        fileMenu.add(cut);
        fileMenu.add(copy);
        fileMenu.add(paste);
        fileMenu.add(duplicate);
        fileMenu.addSeparator();
        fileMenu.add(delete);
        menu.add(Integer.MIN_VALUE + 1, fileMenu);

        fileMenu = new JMenuMerge("tools", "Menu.Tools");
        fileMenu.add(resizeViewboxToContent);
        fileMenu.add(openDevTools);
        menu.add(Integer.MIN_VALUE + 2, fileMenu);

        setJMenuBar(topMenuBar);
        menu.install(topMenuBar);
    }

    @Override
    public void setVisible(boolean b) {
        // The frame stays hidden until the manager has opened a drawing in it
        if (initialize) {
            super.setVisible(b);
        }
    }

    protected void setInitialize() {
        initialize = true;
    }

    /**
     * When there are unsaved edits, YES applies them and then loads the new drawing, and NO
     * discards them. Closing the dialog leaves key unchanged, which makes the manager return
     * early.
     */
    private void loadDrawing(DrawingEditorFrameKey key) {
        boolean shouldLoadDrawing = true;

        if (this.componentPath != null && undo.isEnabled()) {
            int response = JOptionPane.showConfirmDialog(
                IgnitionDesigner.getFrame(),
                BundleUtil.i18n("perspective.DrawingEditor.ApplyBeforeLoad.Message"),
                BundleUtil.i18n("perspective.DrawingEditor.ApplyBeforeLoad.Title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

            if (response == JOptionPane.YES_OPTION) {
                doApply();
            } else if (response != JOptionPane.NO_OPTION) {
                shouldLoadDrawing = false;
            }
        }
        if (shouldLoadDrawing) {
            this.key = key;
            // Runs asynchronously after the details arrive. The symbolic path lookup waits at most
            // five seconds, and on failure componentPath keeps its old value while setComponent
            // still runs.
            key.getEditor()
                .getComponentDetails(key.getComponent())
                .thenAcceptAsync(d -> {
                    try {
                        componentPath =
                            new ComponentPath(key.getEditor().getSymbolicPath(d.path).get(
                                5,
                                TimeUnit.SECONDS));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (Exception e) {
                        ErrorUtil.showError("Unable to open the Binding Editor", e);
                    }

                    browserPane.getBridge().setComponent(d);
                });
            // The buttons stay disabled until the page sends an enabled-actions event that
            // includes undo.
            buttonPanel.setEnabled(false);
        }
    }

    /**
     * Disables apply, empties the page and drops the path, so a following doCancel sees no unsaved
     * changes and does not prompt.
     */
    private void clearDrawing() {
        apply.setEnabled(false);
        browserPane.getBridge().setComponent(null);
        componentPath = null;
    }

    /**
     * With unsaved edits, YES applies and closes and NO closes without applying. Closing the
     * dialog falls through both branches and leaves the frame open.
     */
    @Override
    protected void doCancel() {
        if (this.componentPath != null && undo.isEnabled()) {
            int response = JOptionPane.showConfirmDialog(
                browserPane,
                BundleUtil.i18n("perspective.DrawingEditor.ApplyBeforeClose.Message"),
                BundleUtil.i18n("perspective.DrawingEditor.ApplyBeforeClose.Title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

            if (response == JOptionPane.YES_OPTION) {
                doApplyAndClose();
            } else if (response == JOptionPane.NO_OPTION) {
                super.doCancel();
            }
        } else {
            super.doCancel();
        }
    }

    /**
     * The (json, gson) -> json mapper passes the page's raw JSON through unchanged. The frame
     * closes only when the fetch succeeds; on error nothing happens and the frame stays open.
     */
    void doApplyAndClose() {
        browserPane.getBridge()
            .getForApply((json, gson) -> json)
            .whenComplete((change, err) -> {
                if (err == null) {
                    ApplyDrawingChange applyDrawingChange = new ApplyDrawingChange(key.getComponent(), change);
                    key.getEditor().applyDrawing(applyDrawingChange, true);
                    // Calls the superclass version directly so closing after an apply does not
                    // prompt again.
                    super.doCancel();
                }
            });
    }

    @Override
    protected void doApply() {
        // The key is captured before the asynchronous fetch. When loadDrawing calls this and then
        // reassigns this.key, the change is still applied to the drawing it came from.
        final DrawingEditorFrameKey applyKey = key;
        browserPane.getBridge()
            .getForApply((json, gson) -> json)
            .whenComplete((change, err) -> {
                if (err == null) {
                    ApplyDrawingChange applyDrawingChange = new ApplyDrawingChange(applyKey.getComponent(), change);
                    applyKey.getEditor().applyDrawing(applyDrawingChange, true);
                }
            });
    }

    /**
     * Clearing first nulls componentPath, so the doCancel that follows closes without a prompt.
     */
    @Override
    protected void onWindowClosed() {
        clearDrawing();
        doCancel();
    }

    /**
     * Same order as onWindowClosed: clear first, then cancel without a prompt.
     */
    @Subscribe
    public void onEditorShutdown(EditorShutdownEvent event) {
        clearDrawing();
        doCancel();
    }

    /**
     * Each control is on exactly when its token is in the set. For example, a set holding only the
     * copy token enables copy and disables everything else, including apply, the buttons and undo.
     */
    @Subscribe
    public void onDrawingEnabledActions(DrawingEnabledActionsEvent event) {
        buttonPanel.setEnabled(event.enabledActions.contains("ia_drawing_editor__undo"));
        apply.setEnabled(event.enabledActions.contains("ia_drawing_editor__undo"));
        undo.setEnabled(event.enabledActions.contains("ia_drawing_editor__undo"));
        execute.setEnabled(event.enabledActions.contains("ia_drawing_editor__redo"));
        cut.setEnabled(event.enabledActions.contains("ia_drawing_editor__cut"));
        copy.setEnabled(event.enabledActions.contains("ia_drawing_editor__copy"));
        paste.setEnabled(event.enabledActions.contains("ia_drawing_editor__paste"));
        pasteAtLocation.setEnabled(event.enabledActions.contains("ia_drawing_editor__paste"));
        duplicate.setEnabled(event.enabledActions.contains("ia_drawing_editor__duplicate"));
        delete.setEnabled(event.enabledActions.contains("ia_drawing_editor__delete_element"));
        sendBack.setEnabled(event.enabledActions.contains("ia_drawing_editor__send_back"));
        sendBackward.setEnabled(event.enabledActions.contains("ia_drawing_editor__send_backward"));
        sendForward.setEnabled(event.enabledActions.contains("ia_drawing_editor__send_forward"));
        sendFront.setEnabled(event.enabledActions.contains("ia_drawing_editor__send_front"));
    }

    /**
     * Builds a fresh popup on each event and shows it at the event's point relative to this frame.
     */
    @Subscribe
    public void onContextMenu(DrawingContextMenu event) {
        JPopupMenu menu = new JPopupMenu();

        menu.add(cut);
        menu.add(copy);
        menu.add(duplicate);
        menu.add(pasteAtLocation);
        menu.add(delete);
        menu.addSeparator();
        menu.add(sendBack);
        menu.add(sendBackward);
        menu.add(sendForward);
        menu.add(sendFront);

        menu.show(this, event.point.x, event.point.y);
    }

    /**
     * Sets the undo and redo tooltips to the descriptions the page sends.
     */
    @Subscribe
    public void onDrawingUndoDescriptionEvent(final DrawingUndoDescriptionEvent event) {
        undo.putValue(Action.SHORT_DESCRIPTION, event.undoDescription);
        execute.putValue(Action.SHORT_DESCRIPTION, event.executeDescription);
    }

    /**
     * A blank or cancelled input returns without a change. Input "8" calls alignWithPadding(type,
     * 8), and non-integer text such as "8px" shows an error. Negative integers parse and are
     * passed through unchanged.
     */
    @Subscribe
    public void onDrawingPromptForAlignmentPaddingEvent(final DrawingPromptForAlignmentPaddingEvent event) {
        String response = ErrorUtil.showInput(browserPane, "Padding between elements:", "" + event.defaultPadding);
        if (StringUtils.isBlank(response)) {
            return;
        }
        try {
            int padding = Integer.parseInt(response);
            browserPane.getBridge().alignWithPadding(event.type, padding);
        } catch (NumberFormatException exception) {
            ErrorUtil.showError("Bad input for padding.", exception);
        }
    }

    /**
     * Same input handling as the alignment prompt. A valid integer is sent to the page as the
     * viewbox padding around its content.
     */
    @Subscribe
    public void onDrawingdPromptForViewboxPaddingEvent(final DrawingPromptForViewboxPaddingEvent event) {
        String response = ErrorUtil.showInput(browserPane, "Padding around content:", "" + event.defaultPadding);
        if (StringUtils.isBlank(response)) {
            return;
        }
        try {
            int padding = Integer.parseInt(response);
            browserPane.getBridge().resizeViewboxToContentWithPadding(padding);
        } catch (NumberFormatException exception) {
            ErrorUtil.showError("Bad input for padding.", exception);
        }
    }

    /**
     * Opens the binding editor for the current component, with one PropertyKey of type props for
     * each path in the event. The event's config and value are passed as a pair, and any failure
     * is shown as an error dialog.
     */
    @Subscribe
    public void onOpenBindingEditorEvent(final DrawingOpenBindingEditorEvent event) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add(key.getComponent());
            List<PropertyKey> propertyKeys =
                event.paths.stream()
                    .map(path -> new PropertyKey(PropertyType.props, path))
                    .toList();
            BindingEditorFrame.FRAME_MANAGER.open(
                new PropertyFrameKey(key.getBindingsEditor(), paths, propertyKeys),
                Pair.of(event.config, event.value));
        } catch (Exception e) {
            ErrorUtil.showError("Unable to open the Binding Editor", e);
        }
    }

    /**
     * Passes the event to the page unchanged.
     */
    @Subscribe
    public void onAlterPropertyChangeEditorEvent(final DrawingPropertyConfigChangeEvent event) {
        browserPane.getBridge().alterPropertyConfigs(event);
    }

    /**
     * Shares the close-after-apply behaviour with the Apply button.
     */
    private class ApplyAction extends BaseAction {
        ApplyAction() {
            super("perspective.DrawingEditor.Apply", VectorIcons.get("save"));
        }

        public void actionPerformed(ActionEvent e) {
            doApplyAndClose();
        }
    }

    private class CancelAction extends BaseAction {
        CancelAction() {
            super("perspective.DrawingEditor.Cancel", VectorIcons.get("exit"));
        }

        public void actionPerformed(ActionEvent e) {
            doCancel();
        }
    }

    /**
     * The bug icon is loaded through the DesignerHook class loader's resources.
     */
    private class LaunchExternalDebuggerAction extends BaseAction {
        LaunchExternalDebuggerAction() {
            super(
                "perspective.DrawingEditor.Launch.Debugger",
                new ImageIcon(DesignerHook.class.getClassLoader().getResource("images/bug.png")));
        }

        public void actionPerformed(ActionEvent e) {
            browserPane.getBridge().showDevTools();
        }
    }

    /**
     * Every instance calls the same page entry point, "actionPerformed", and passes its own
     * function name as the argument.
     */
    private class JsAction extends BaseAction {
        final String function;

        JsAction(String function, String key, Icon icon) {
            super(key, icon);
            this.function = function;
        }

        public void actionPerformed(ActionEvent e) {
            browserPane.getBridge().invokeStoreFunction("actionPerformed", function);
        }
    }

    /**
     * Keeps one frame for all drawings. currentFrameKey records which key is shown and
     * windowListener holds the listener bound to it. startup must run before open, or editorFrame
     * is null.
     */
    public static class DrawingEditorFrameManager {

        private DrawingEditorFrameKey currentFrameKey = null;
        private DrawingEditorFrame editorFrame = null;
        private WindowListener windowListener = null;

        public void startup(DesignerContext context, Engine engine) {
            editorFrame = new DrawingEditorFrame(context, engine);
        }

        public DrawingEditorFrame open(@NotNull DrawingEditorFrameKey key) {
            // Identity comparison: only the very same key object counts as already open, and then
            // the frame is just restored and raised.
            if (key == currentFrameKey) {
                editorFrame.setExtendedState(Frame.NORMAL);
                editorFrame.onWindowReopened();
                editorFrame.toFront();
            } else {
                // Can prompt to apply unsaved changes; if the user cancels, the frame keeps the
                // previous drawing and nothing below switches to the new key.
                editorFrame.loadDrawing(key);
                // If loadDrawing was aborted from its dialog, key still refers to the previous
                // drawing and nothing is rebound.
                if (editorFrame.key != key) {
                    return editorFrame;
                }

                // Detaches the frame from the previous editor's bus so its events no longer reach
                // this frame.
                if (currentFrameKey != null) {
                    currentFrameKey.getEditor().getEventBus().unregister(editorFrame);
                }

                // Removes the listener created for the previous key, so close handling does not
                // run twice.
                if (windowListener != null) {
                    editorFrame.removeWindowListener(windowListener);
                }

                currentFrameKey = key;

                // Closing runs doCancel, which may prompt or keep the frame open. Only a real
                // close unregisters the frame from the bus, forgets the key and clears the
                // drawing, so the next open of the same key loads again.
                windowListener = new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        editorFrame.doCancel();
                    }

                    @Override
                    public void windowClosed(WindowEvent e) {
                        key.getEditor().getEventBus().unregister(editorFrame);
                        currentFrameKey = null;
                        editorFrame.clearDrawing();
                    }
                };
                // Ensures the close box hides nothing by itself; hiding happens only through
                // doCancel in windowClosing.
                editorFrame.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
                editorFrame.addWindowListener(windowListener);

                key.getEditor().getEventBus().register(editorFrame);

                // Places the frame at the workspace's screen position; this needs the workspace to
                // be showing.
                editorFrame.setLocation(key.getWorkspace().getLocationOnScreen());
                editorFrame.setExtendedState(Frame.NORMAL);
                editorFrame.onWindowReopened();
                // Must come before setVisible(true), because setVisible is ignored until
                // initialize is set.
                editorFrame.setInitialize();
                editorFrame.setVisible(true);
                editorFrame.toFront();
            }
            return editorFrame;
        }
    }

    /**
     * Declares the three accessors that the frame calls on DrawingEditorFrameKey: the binding
     * editor, the owning editor and the component id.
     */
    public interface DrawingFrameKey {
        DesignAdapter getBindingsEditor();

        DesignAdapter getEditor();

        String getComponent();
    }
}

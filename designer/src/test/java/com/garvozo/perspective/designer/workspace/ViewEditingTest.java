/*
 * Runs whole editing scenarios against a real designer: each test copies the example project into
 * a fresh temporary folder, may rewrite Main's view.json or add resources, starts the designer on
 * it, then acts through Swing components, the editor's bridge or its adapter. It checks the result
 * in the committed project resource, in the file written by save, or in what a showing component
 * displays. Much of the work finishes asynchronously, so the helpers find components by walking
 * every window's component tree and poll conditions with await, which flushes the event thread
 * between checks. The designer field is shared by each test and the AfterEach close, which shuts
 * down whatever designer the test started.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.client.util.gui.JRadioButtonChoice;
import com.garvozo.ignition.client.util.gui.SelfDescribingCheckBox;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.tags.tree.TagBrowserTree;
import com.garvozo.ignition.host.StandInDesigner;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.PropertyChangeScriptConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.config.styles.StyleAttribute;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.binding.BrowseTagsButton;
import com.garvozo.perspective.designer.drawingeditor.DrawingEditorFrame;
import com.garvozo.perspective.designer.styles.DeclarationBlockEditor;
import com.garvozo.perspective.designer.workspace.actioneditor.ActionEditorFrame;
import com.garvozo.perspective.designer.workspace.bindingeditor.BindingEditorFrame;
import com.garvozo.perspective.designer.workspace.frames.DrawingEditorFrameKey;
import com.garvozo.perspective.designer.workspace.frames.PropertyFrameKey;
import com.garvozo.perspective.designer.workspace.nav.ComponentNode;
import com.garvozo.perspective.designer.workspace.pageconfig.SessionPropsAdapter;
import com.garvozo.perspective.designer.workspace.propertyeditor.StyleNamePicker;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.tree.TreeUtils;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.callback.BeforeStartTransactionCallback;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.Position;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** Editing a view in the stand-in designer, whose stand-in browser page keeps the edited view (needs a display). */
class ViewEditingTest {
    /**
     * JUnit makes a new empty directory for each test and removes it afterwards, so file edits
     * made by one test never reach another.
     */
    @TempDir
    Path project;
    /**
     * Assigned by each test when it starts the designer; it stays null if a test fails before
     * that, and close then has nothing to shut down.
     */
    private StandInDesigner designer;

    @BeforeAll
    static void needsADisplay() {
        // A failed assumption in a BeforeAll method marks every test in the class as skipped
        // rather than failed, since each test opens real windows.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: .ci/run runs the build under xvfb-run");
    }

    @BeforeEach
    void copyTheExample() throws Exception {
        // The relative source path resolves against the working directory of the test run; the
        // copy is made before each test so that replaceInMainView and the other setup edits change
        // only this test's copy.
        FileUtils.copyDirectory(Paths.get("../stubs/projects/example").toFile(), project.toFile());
    }

    @AfterEach
    void close() throws Exception {
        if (designer != null) {
            designer.close();
            // Shutdown is awaited for up to 30 seconds, and the test fails if it does not finish,
            // so no designer is still running when the next test starts its own.
            assertTrue(designer.awaitClosed(30, TimeUnit.SECONDS));
        }
    }

    @Test
    void selectedComponentsPropAndBindingAreInTheSavedView() throws Exception {
        designer = StandInDesigner.start(project);
        ViewResourceEditor editor = openMain(designer);
        // The root's first child is the example's label, which every "0:0" path below names.
        assertEquals("Label", editor.getStructure().root.children[0].name);

        // The selection arrives through the bridge asynchronously, so the await holds the test
        // until the editor reports exactly the path "0:0" before the write goes to it.
        editor.getBridge().setSelection(List.of("0:0"));
        await(() -> editor.getSelection().getPaths().equals(List.of("0:0")));
        // The value is JSON text, so the escaped quotes make it the JSON string Edited.
        editor.getSelection().write(PropertyType.props, "text", "\"Edited\"");
        editor.getAdapter().alterPropertyConfig(new PropertyConfigChange("0:0", PropertyKey.fromString("props.text"))
            .alterBinding(binding("expr", "{\"expression\": \"now()\"}")), true);
        // Commit runs on the event thread and writes the editor's state into the project resource
        // that committedLabel reads; nothing reaches the disk here.
        SwingUtilities.invokeAndWait(editor::commit);

        // Both the prop value and the binding's expression must be present in the same committed
        // label.
        JsonObject label = committedLabel();
        assertEquals("Edited", label.getAsJsonObject("props").get("text").getAsString());
        assertEquals("now()", label.getAsJsonObject("propConfig").getAsJsonObject("props.text")
            .getAsJsonObject("binding").getAsJsonObject("config").get("expression").getAsString());
    }

    @Test
    void bindingPreviewShowsTheValueAndTheErrorTheGatewayComputes() throws Exception {
        // The expression doubles view.params.n, so setting n to 21 gives 21 * 2 = 42, the value
        // the shared preview helper waits for.
        replaceInMainView("\"params\": {}", "\"params\": {\"n\": 21}");
        designer = StandInDesigner.start(project);
        assertPreviewShows42ThenTheBlankError(new PropertyFrameKey(openMain(designer).getAdapter(), List.of("0:0"),
            PropertyKey.fromString("props.text")), "{view.params.n} * 2");
    }

    @Test
    void anImageFromAnOutsideHostIsRequestedWithoutTheDesignersSessionHeader() throws Exception {
        designer = StandInDesigner.start(project);
        // The callback is the one registered on the editor's browser network; orElseThrow fails
        // the test if none was registered.
        BeforeStartTransactionCallback callback = openMain(designer).getBrowserPane().getBrowser().engine().network()
            .callback(BeforeStartTransactionCallback.class).orElseThrow();
        // A request to an outside host, passed with no headers, must come back with an empty
        // header set, so the designer adds none of its own to it.
        assertTrue(callback.on(new BeforeStartTransactionCallback.Params(new UrlRequest("https://images.example.com/logo.png"),
            List.of())).httpHeaders().isEmpty());
    }

    @Test
    void sessionPropsBindingPreviewShowsTheValueAndTheErrorTheGatewayComputes() throws Exception {
        designer = StandInDesigner.start(project);
        ViewWorkspace workspace = ((DesignerHook) designer.getHook()).getWorkspace();
        // Tab index 0 of the workspace holds the session properties page here, which is why its
        // bridge adapter can be cast to SessionPropsAdapter.
        SwingUtilities.invokeAndWait(() -> workspace.setSelectedIndex(0));
        SessionPropsAdapter session = (SessionPropsAdapter) workspace.getSelectedBridgeAdapter();
        // The preview needs the page's bridge to be ready before the binding editor can show a
        // computed value.
        await(() -> session.bridge.ready);
        // The expression 6 * 7 gives 42, the value the shared helper expects.
        assertPreviewShows42ThenTheBlankError(new PropertyFrameKey(session, List.of("session"), PropertyKey.fromString("props.theme")), "6 * 7");
    }

    @Test
    void theTagPickedInTheBindingEditorsTagBrowserIsInTheSavedView() throws Exception {
        designer = StandInDesigner.start(project);
        // The tag binding starts with an empty tagPath, so any tag path in the saved file can only
        // come from the tag browser.
        BindingEditorFrame frame = openBindingEditor(new PropertyFrameKey(openMain(designer).getAdapter(), List.of("0:0"),
            PropertyKey.fromString("props.text")), "tag", "{\"mode\": \"direct\", \"tagPath\": \"\"}");
        // A synthetic mouse press at (1, 1) on each BrowseTagsButton opens the tag browser;
        // MouseEvent's arguments are source, id, time, modifiers, x, y, click count and popup
        // trigger.
        SwingUtilities.invokeAndWait(() -> components(frame).stream().filter(BrowseTagsButton.class::isInstance)
            .forEach(browse -> browse.dispatchEvent(new MouseEvent(browse, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false))));
        SwingUtilities.invokeAndWait(() -> {
            TagBrowserTree tags = showing(TagBrowserTree.class);
            // getRowCount is read on every pass, and expanding a row adds its children as rows, so
            // the loop also expands rows revealed by earlier expansions.
            for (int row = 0; row < tags.getRowCount(); row++) {
                tags.expandRow(row);
            }
            // getNextMatch searches forward from row 0 for the first visible row whose text starts
            // with "Speed", ignoring case.
            tags.setSelectionPath(tags.getNextMatch("Speed", 0, Position.Bias.Forward));
            // Three getParent steps up from the tree reach the container holding the tag browser's
            // buttons, and every JButton found there is clicked.
            components(tags.getParent().getParent().getParent()).stream().filter(JButton.class::isInstance)
                .forEach(ok -> ((JButton) ok).doClick());
            // The frame's button with the localized OK text then applies the binding.
            components(frame).stream().filter(c -> c instanceof JButton button
                && BundleUtil.i18n("words.ok").equals(button.getText())).forEach(ok -> ((JButton) ok).doClick());
        });
        SwingUtilities.invokeAndWait(designer::save);
        // The file must hold the full path of the picked tag, with its provider in brackets and
        // its folder before the tag name.
        assertEquals("[default]Line1/Speed", label(Files.readString(mainView())).getAsJsonObject("propConfig").getAsJsonObject("props.text")
            .getAsJsonObject("binding").getAsJsonObject("config").get("tagPath").getAsString());
    }

    @Test
    void anAsStoredTagHistoryBindingsAggregateIsTheDefaultAggregationModeShownOnceItsQueryModeUsesAggregates() throws Exception {
        designer = StandInDesigner.start(project);
        // The binding starts with a RAW return size and Maximum as its stored aggregate.
        BindingEditorFrame frame = openBindingEditor(new PropertyFrameKey(openMain(designer).getAdapter(), List.of("0:0"),
            PropertyKey.fromString("props.text")), "tag-history", "{\"dateRange\": {\"mostRecent\": \"1\", \"mostRecentUnits\": \"HOUR\"}, "
            + "\"returnSize\": {\"type\": \"RAW\"}, \"tags\": [], \"aggregate\": \"Maximum\"}");
        SwingUtilities.invokeAndWait(() -> {
            // The combo box whose first item reads "PointCount" is the return size chooser;
            // selecting its first item switches to a query mode that uses aggregates, which is
            // when the aggregate chooser shows.
            components(frame).stream().filter(c -> c instanceof JComboBox<?> box && "PointCount".equals(String.valueOf(box.getItemAt(0))))
                .forEach(box -> ((JComboBox<?>) box).setSelectedIndex(0));
            // The aggregate chooser is the box whose first item is AggregationMode.Average;
            // exactly one such box must show Maximum, the stored value, rather than its first
            // item.
            assertEquals(List.of(AggregationMode.Maximum), components(frame).stream()
                .filter(c -> c instanceof JComboBox<?> box && box.getItemAt(0) == AggregationMode.Average)
                .map(box -> ((JComboBox<?>) box).getSelectedItem()).toList());
        });
    }

    @Test
    void aBindingMadeInTheDrawingEditorIsInTheSavedViewAfterApply() throws Exception {
        Path view = mainView();
        // Retyping the label as a drawing container lets a deep selection of "0:0" open the
        // drawing editor.
        replaceInMainView("ia.display.label", "ia.container.drawing");
        designer = StandInDesigner.start(project);
        ViewResourceEditor editor = openMain(designer);
        // The deep selection is built by hand for the drawing at "0:0" and handed to the editor on
        // the event thread, which opens the drawing editor frame.
        DeepSelection drawing = new DeepSelection();
        drawing.path = "0:0";
        drawing.type = "ia.container.drawing";
        SwingUtilities.invokeAndWait(() -> editor.onDeepSelectionChange(drawing, null));
        // awaitQuiescence returns once the common pool has no running tasks, or after 5 seconds at
        // most.
        ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.SECONDS); // the frame reads the drawing's details
        // the binding editor's Apply, on the adapter that the drawing editor hands it
        new DrawingEditorFrameKey(editor.getAdapter(), editor.getWorkspace(), "0:0").getBindingsEditor().alterPropertyConfig(
            new PropertyConfigChange("0:0", PropertyKey.fromString("props.text")).alterBinding(binding("expr", "{\"expression\": \"now()\"}")), true);
        // The first showing DrawingEditorFrame among all frames is the one just opened;
        // orElseThrow fails the test if none shows.
        Frame frame = Arrays.stream(Frame.getFrames()).filter(f -> f instanceof DrawingEditorFrame && f.isShowing()).findFirst().orElseThrow();
        // Clicking the localized Apply button is what commits the binding to the view; the save
        // afterwards puts it on disk for the check.
        SwingUtilities.invokeAndWait(() -> components(frame).stream().filter(c -> c instanceof JButton button
            && BundleUtil.i18n("words.apply").equals(button.getText())).forEach(apply -> ((JButton) apply).doClick()));
        SwingUtilities.invokeAndWait(designer::save);
        assertTrue(Files.readString(view).contains("now()"), Files.readString(view));

        // Undo and redo each run on the event thread and are followed by a save, so the file shows
        // the state after each step, and a single undo must take back the whole Apply.
        SwingUtilities.invokeAndWait(UndoManager.getInstance()::undo);
        SwingUtilities.invokeAndWait(designer::save);
        assertFalse(Files.readString(view).contains("now()"), "Undo takes the Apply back");
        SwingUtilities.invokeAndWait(UndoManager.getInstance()::redo);
        SwingUtilities.invokeAndWait(designer::save);
        assertTrue(Files.readString(view).contains("now()"), "Redo applies it again");
    }

    @Test
    void aBreakpointThatComesAfterAFirstUpdateWithoutOneShowsInTheBreakpointContainersEditor() throws Exception {
        replaceInMainView("ia.display.label", "ia.container.breakpt");
        designer = StandInDesigner.start(project);
        ViewResourceEditor editor = openMain(designer);
        editor.setDeepSelection("0:0");
        await(() -> editor.getDeepSelection() != null);
        editor.getBridge().onDeepSelectionPropsUpdated("{\"props\": {}, \"designerState\": {}}");
        editor.getBridge().onDeepSelectionPropsUpdated("{\"props\": {\"breakpoint\": 640}, \"designerState\": {}}");
        await(() -> Arrays.stream(Window.getWindows()).flatMap(window -> components(window).stream())
            .anyMatch(c -> c instanceof JTextField field && "640".equals(field.getText()) && c.isShowing()));
    }

    @Test
    void undoAndRedoOfPasteAndReplaceBringTheReplacedLabelBackAndTheCopyAgain() throws Exception {
        designer = StandInDesigner.start(project);
        ViewResourceEditor editor = openMain(designer);
        // The clipboard JSON is an array holding one label named Copied, which replaces the
        // component at "0:0".
        editor.getBridge().replaceComponentFromClipboard("0:0",
            "[{\"type\": \"ia.display.label\", \"meta\": {\"name\": \"Copied\"}, \"props\": {\"text\": \"copy\"}}]");
        // The structure updates asynchronously after each step, so each name check is awaited
        // rather than asserted at once.
        await(() -> "Copied".equals(editor.getStructure().root.children[0].name));
        SwingUtilities.invokeAndWait(UndoManager.getInstance()::undo);
        await(() -> "Label".equals(editor.getStructure().root.children[0].name));
        SwingUtilities.invokeAndWait(UndoManager.getInstance()::redo);
        await(() -> "Copied".equals(editor.getStructure().root.children[0].name));
    }

    @Test
    void deletedComponentsComeBackInTheirOrderOnUndoAfterARedo() throws Exception {
        // Inserting a label named First at the head of the root's children gives Main two
        // children: First at "0:0" and the original Label at "0:1".
        replaceInMainView("\"children\": [", "\"children\": [{\"type\": \"ia.display.label\", \"meta\": {\"name\": \"First\"}}, ");
        designer = StandInDesigner.start(project);
        ViewResourceEditor editor = openMain(designer);
        // Both children are deleted in one call, so one undo step must bring both back.
        editor.getBridge().deleteComponents(new String[] {"0:0", "0:1"}, true);
        await(() -> editor.getStructure().root.children.length == 0);
        SwingUtilities.invokeAndWait(UndoManager.getInstance()::undo);
        await(() -> editor.getStructure().root.children.length == 2);
        SwingUtilities.invokeAndWait(UndoManager.getInstance()::redo);
        await(() -> editor.getStructure().root.children.length == 0);
        // This second undo follows a redo, and must still restore both children with First back in
        // front.
        SwingUtilities.invokeAndWait(UndoManager.getInstance()::undo);
        await(() -> editor.getStructure().root.children.length == 2);
        assertEquals("First", editor.getStructure().root.children[0].name);
    }

    @Test
    void afterEditDuplicateTheProjectTreeSelectsTheCopy() throws Exception {
        designer = StandInDesigner.start(project);
        ViewResourceEditor editor = openMain(designer);
        editor.getBridge().setSelection(List.of("0:0"));
        await(() -> editor.getSelection().getPaths().equals(List.of("0:0")));
        // The duplicate action runs directly on the event thread with a null event, acting on the
        // current selection.
        SwingUtilities.invokeAndWait(() -> ((DesignerHook) designer.getHook()).getWorkspace().viewWorkspaceActions.duplicate.actionPerformed(null));
        // The project tree must end with exactly one selected node, a ComponentNode named
        // "Label_0".
        await(() -> designer.getTree().getSelectionCount() == 1
            && designer.getTree().getSelectionPath().getLastPathComponent() instanceof ComponentNode node && "Label_0".equals(node.getName()));
    }

    @Test
    void anotherViewOpenedWhileAComponentOfMainIsSelectedInTheTreeStaysTheSelectedEditor() throws Exception {
        // Other gets a copy of Main's view file, giving the project a second view to open.
        Path other = project.resolve("com.garvozo.perspective/views/Other/view.json");
        Files.createDirectories(other.getParent());
        Files.copy(mainView(), other);
        designer = StandInDesigner.start(project);
        AbstractNavTreeNode view = designer.findResourceNode(((DesignerHook) designer.getHook()).getNavNode(), "Main");
        ViewWorkspace workspace = openMain(designer).getWorkspace();
        // The Main node's children fill in asynchronously; the wait ends once it has its root node
        // and the root has a child.
        await(() -> view.getChildCount() > 0 && view.getChildAt(0).getChildCount() > 0);
        SwingUtilities.invokeAndWait(() -> designer.getTree().setSelectionPath(view.getChildAt(0).getChildAt(0).getTreePath()));
        // as an embedded view's Go to View does; leaving Main commits it, and the tree reloads on that resource change
        SwingUtilities.invokeAndWait(() -> workspace.open("Other"));
        // An empty invokeAndWait returns only after events already queued on the event thread,
        // such as the tree reload, have run.
        SwingUtilities.invokeAndWait(() -> { });
        // The selected editor must still be Other's, not Main's.
        assertEquals(ViewConfig.RESOURCE_TYPE.subPath("Other"), workspace.getSelectedEditor().getResourcePath());
    }

    @Test
    void theStyleClassPickerWritesTheTickedClassesJoinedBySpaces() throws Exception {
        // Two style classes, a and b, each with an empty base style, give the picker two rows.
        for (String name : List.of("a", "b")) {
            Path style = project.resolve("com.garvozo.perspective/style-classes/" + name + "/style.json");
            Files.createDirectories(style.getParent());
            Files.writeString(style, "{\"base\": {\"style\": {}}, \"variants\": []}");
        }
        // The label gets an empty style.classes string for the picker to fill.
        replaceInMainView("\"props\": {\"text\"", "\"props\": {\"style\": {\"classes\": \"\"}, \"text\"");
        designer = StandInDesigner.start(project);
        ViewResourceEditor editor = openMain(designer);
        editor.getBridge().setSelection(List.of("0:0"));
        // the property editor offers the picker on the label's style.classes, which the schema names a style list
        await(() -> showing(StyleNamePicker.class) != null);
        SwingUtilities.invokeAndWait(() -> showing(StyleNamePicker.class).doClick());
        await(() -> showing(CheckBoxList.class) != null);
        CheckBoxList classes = showing(CheckBoxList.class);
        // Rows 0 and 1 are ticked one at a time, in that order, which the assertion expects as a
        // then b.
        SwingUtilities.invokeAndWait(() -> classes.getCheckBoxListSelectionModel().addSelectionInterval(0, 0));
        SwingUtilities.invokeAndWait(() -> classes.getCheckBoxListSelectionModel().addSelectionInterval(1, 1));
        SwingUtilities.invokeAndWait(() -> { }); // the picker writes the node on the event thread
        SwingUtilities.invokeAndWait(editor::commit);

        // The ticked names are joined by single spaces, so a and b give "a b".
        assertEquals("a b", committedLabel().getAsJsonObject("props").getAsJsonObject("style").get("classes").getAsString());
    }

    @Test
    void aChangeScriptThatFailsInTheDesignSessionShowsItsErrorInTheDesigner() throws Exception {
        // The escaped JSON gives custom.x an expression binding of 1 and an onChange script; the
        // doubled backslash becomes \t in the JSON, which parses to a tab indenting the raise.
        replaceInMainView("\"props\": {\"text\"", "\"custom\": {\"x\": 0}, \"propConfig\": "
            + "{\"custom.x\": {\"binding\": {\"type\": \"expr\", \"config\": {\"expression\": \"1\"}}, "
            + "\"onChange\": {\"script\": \"\\traise ValueError('boom')\"}}}, \"props\": {\"text\"");
        designer = StandInDesigner.start(project);
        openMain(designer);
        // the design session runs the script when the binding sets custom.x; the module's listener shows its error
        assertBoomOnLabelCustomXShown();
    }

    @Test
    void aFailingChangeScriptSetOnTheOpenViewShowsItsErrorWithoutReopeningIt() throws Exception {
        designer = StandInDesigner.start(project);
        ViewResourceEditor editor = openMain(designer);
        PropertyChangeScriptConfig script = new PropertyChangeScriptConfig();
        // The script body is indented by a tab, as in the JSON of the other change script test.
        script.script = "\traise ValueError('boom')";
        // the change script editor's Apply, then a binding that sets the property: the page hands both to the design session
        editor.getAdapter().alterPropertyConfig(new PropertyConfigChange("0:0", PropertyKey.fromString("custom.x")).alterPropertyChangeScript(script), true);
        editor.getAdapter().alterPropertyConfig(new PropertyConfigChange("0:0", PropertyKey.fromString("custom.x"))
            .alterBinding(binding("expr", "{\"expression\": \"6 * 7\"}")), true);
        assertBoomOnLabelCustomXShown();
    }

    @Test
    void wrapInAFlexContainerAndDeleteFromAComponentNodesPopupReachTheSavedView() throws Exception {
        designer = StandInDesigner.start(project);
        // The Main node is looked up before opening so the wait below can watch its children
        // appear.
        AbstractNavTreeNode view = designer.findResourceNode(((DesignerHook) designer.getHook()).getNavNode(), "Main");
        ViewResourceEditor editor = openMain(designer);
        await(() -> view.getChildCount() > 0 && view.getChildAt(0).getChildCount() > 0);
        AbstractNavTreeNode root = view.getChildAt(0);
        // The menu item is matched by identity with the action at index 3 of wrapInActions, so the
        // test relies on that array's order.
        Action flexRow = editor.getWorkspace().viewWorkspaceActions.wrapInActions[3];
        // item returns the first top-level entry whose text matches the localized wrap-in label;
        // the cast holds because that entry is a submenu.
        JMenu wrapIn = (JMenu) item(popup(root.getChildAt(0)), BundleUtil.i18n("perspective.WrapIn.Menu.Name"));
        SwingUtilities.invokeAndWait(() -> Arrays.stream(wrapIn.getMenuComponents())
            .filter(c -> ((JMenuItem) c).getAction() == flexRow).forEach(c -> ((JMenuItem) c).doClick()));
        // After wrapping, the root's first child is the flex container, and the saved file shows
        // the original Label as its first child.
        await(() -> "ia.container.flex".equals(editor.getStructure().root.children[0].type));
        SwingUtilities.invokeAndWait(designer::save);
        JsonObject wrapper = label(Files.readString(mainView()));
        assertEquals("ia.container.flex", wrapper.get("type").getAsString());
        assertEquals("Label", wrapper.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("meta").get("name").getAsString());

        // A new popup is opened on the same tree position, which now holds the wrapper; deleting
        // it also removes the label inside it.
        JMenuItem delete = item(popup(root.getChildAt(0)), BundleUtil.i18n("Actions.Delete"));
        clickAndConfirm(delete); // the view editor asks first
        await(() -> editor.getStructure().root.children.length == 0);
        SwingUtilities.invokeAndWait(designer::save);
        assertFalse(Files.readString(mainView()).contains("ia.display.label"), Files.readString(mainView()));
    }

    @Test
    void aViewDeletedAndANamedStyleRenamedInTheProjectTreeLeaveNoOldFilesAfterSave() throws Exception {
        Path views = project.resolve("com.garvozo.perspective/views");
        // Other is a full copy of Main's folder, a second view to delete from the tree.
        FileUtils.copyDirectory(views.resolve("Main").toFile(), views.resolve("Other").toFile());
        Path styles = Files.createDirectories(project.resolve("com.garvozo.perspective/style-classes/Muted"));
        Files.writeString(styles.resolve("style.json"), "{\"base\": {\"style\": {}}, \"variants\": []}");
        designer = StandInDesigner.start(project);
        AbstractNavTreeNode nav = ((DesignerHook) designer.getHook()).getNavNode();
        // The localized delete item asks first, and clickAndConfirm answers Yes.
        clickAndConfirm(item(popup(designer.findResourceNode(nav, "Other")), BundleUtil.i18n("words.delete")));
        // Deletion reaches the project asynchronously; the wait ends once the project no longer
        // has the Other resource.
        await(() -> designer.getProject().getResource(ViewConfig.RESOURCE_TYPE.subPath("Other")).isEmpty());
        // valueForPathChanged on the tree model renames the Muted node as an in-place edit would,
        // here to Good2.
        SwingUtilities.invokeAndWait(() -> designer.getTree().getModel()
            .valueForPathChanged(designer.findResourceNode(nav, "Muted").getTreePath(), "Good2"));
        SwingUtilities.invokeAndWait(designer::save);
        assertFalse(Files.exists(views.resolve("Other")), "the deleted view's folder is gone");
        assertFalse(Files.exists(styles), "the renamed style's old folder is gone");
        // Save must both remove the old folders and keep the renamed style and Main's view on
        // disk.
        assertTrue(Files.exists(styles.resolveSibling("Good2/style.json")) && Files.exists(mainView()));
    }

    @Test
    void aNamedStyleEditKeptWhenAnimatedIsTickedOnAndOffIsApplied() throws Exception {
        Path styles = Files.createDirectories(project.resolve("com.garvozo.perspective/style-classes/Muted"));
        Files.writeString(styles.resolve("style.json"), "{\"base\": {\"style\": {}}, \"variants\": []}");
        designer = StandInDesigner.start(project);
        AbstractResourceNavTreeNode node = (AbstractResourceNavTreeNode) designer.findResourceNode(
            ((DesignerHook) designer.getHook()).getNavNode(), "Muted");
        // Opening the style node on the event thread shows the style editor, whose
        // DeclarationBlockEditor the wait finds.
        SwingUtilities.invokeAndWait(() -> designer.open(node));
        await(() -> showing(DeclarationBlockEditor.class) != null);
        SwingUtilities.invokeAndWait(() -> {
            // The font size is set, the SelfDescribingCheckBox is clicked twice so it ends as it
            // began, and the node is committed, all in one event-thread task so no other event
            // runs in between.
            showing(DeclarationBlockEditor.class).getModel().setValue(StyleAttribute.fontSize, "20px");
            showing(SelfDescribingCheckBox.class).doClick();
            showing(SelfDescribingCheckBox.class).doClick();
            node.commitIfOpen();
        });
        // The committed data is read from the project resource, not from disk, since nothing is
        // saved here.
        String saved = new String(designer.getProject().getResource(node.getResourcePath()).orElseThrow().getData("style.json"),
            StandardCharsets.UTF_8);
        assertTrue(saved.contains("20px"), saved);
    }

    @Test
    void aCameraChosenAloneInTheBarcodeActionEditorIsKeptWhenAnotherEventIsShownBeforeOk() throws Exception {
        // The label gets a dom onClick event of type native/barcode with an empty config, which
        // the action editor shows.
        replaceInMainView("\"props\": {\"text\"", "\"events\": {\"dom\": {\"onClick\": "
            + "{\"type\": \"native/barcode\", \"scope\": \"C\", \"config\": {}}}}, \"props\": {\"text\"");
        designer = StandInDesigner.start(project);
        ViewResourceEditor editor = openMain(designer);
        editor.getBridge().setSelection(List.of("0:0"));
        await(() -> editor.getSelection().getPaths().equals(List.of("0:0")));
        // The configureEvents action opens the action editor for the selected label.
        SwingUtilities.invokeAndWait(() -> editor.getWorkspace().viewWorkspaceActions.configureEvents.actionPerformed(null));
        await(() -> showing(JRadioButtonChoice.class) != null);
        // The radio button with the text Front is the camera choice made in the editor.
        SwingUtilities.invokeAndWait(() -> components(showing(JRadioButtonChoice.class)).stream()
            .filter(c -> c instanceof JRadioButton front && "Front".equals(front.getText())).forEach(front -> ((JRadioButton) front).doClick()));
        SwingUtilities.invokeAndWait(() -> { }); // the editor's change notice runs later on the event thread
        // The editor frame is found as the window that holds the showing radio choice.
        ActionEditorFrame frame = (ActionEditorFrame) SwingUtilities.getWindowAncestor(showing(JRadioButtonChoice.class));
        SwingUtilities.invokeAndWait(() -> {
            JTree events = (JTree) components(frame).stream().filter(JTree.class::isInstance).findFirst().orElseThrow();
            // Selecting the dom onDoubleClick node shows another event in the editor before OK is
            // pressed.
            events.setSelectionPath(new TreePath(((DefaultMutableTreeNode) TreeUtils.findTreeNode(events, Pair.of("dom", "onDoubleClick"))).getPath()));
        });
        SwingUtilities.invokeAndWait(() -> components(frame).stream().filter(c -> c instanceof JButton button
            && BundleUtil.i18n("words.ok").equals(button.getText())).forEach(ok -> ((JButton) ok).doClick()));
        SwingUtilities.invokeAndWait(() -> { }); // OK applies on the event thread
        SwingUtilities.invokeAndWait(designer::save);
        // The saved file must still contain FRONT, the stored form of the camera picked before the
        // other event was shown.
        assertTrue(Files.readString(mainView()).contains("FRONT"), Files.readString(mainView()));
    }

    /** Waits for the module's error dialog of Label.custom.x's change script raising ValueError('boom'), and closes it. */
    private static void assertBoomOnLabelCustomXShown() throws Exception {
        await(() -> showing(JOptionPane.class) != null);
        // String.valueOf turns a null message into the text "null", so the checks below fail with
        // that text rather than throwing.
        String message = String.valueOf(showing(JOptionPane.class).getMessage());
        assertTrue(message.startsWith("Error running property change script on Label.custom.x") && message.contains("ValueError: boom"), message);
        // The dialog's window is disposed so later showing lookups in the same test do not find it
        // again.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(showing(JOptionPane.class)).dispose());
    }

    /** Clicks the item, which asks first, and answers Yes. */
    private static void clickAndConfirm(JMenuItem item) throws Exception {
        // invokeLater is used because the confirmation is a modal dialog: doClick would not return
        // until it closed, and invokeAndWait would block the test thread that must answer it.
        SwingUtilities.invokeLater(item::doClick);
        await(() -> showing(JOptionPane.class) != null);
        // The Yes button is found by the look and feel's localized yes text.
        SwingUtilities.invokeAndWait(() -> components(showing(JOptionPane.class)).stream().filter(c -> c instanceof JButton yes
            && UIManager.getString("OptionPane.yesButtonText").equals(yes.getText())).forEach(yes -> ((JButton) yes).doClick()));
    }

    /** Right-clicks the node in the project tree and returns the popup menu it shows. */
    private JPopupMenu popup(AbstractNavTreeNode node) throws Exception {
        JTree tree = designer.getTree();
        SwingUtilities.invokeAndWait(() -> {
            // makeVisible expands the node's ancestors so getPathBounds returns the row's bounds
            // rather than null.
            tree.makeVisible(node.getTreePath());
            Rectangle row = tree.getPathBounds(node.getTreePath());
            // The press uses the right button with the popup trigger flag set, 5 pixels inside the
            // row's top left corner.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
                row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3));
        });
        // The popup shows asynchronously, so the test waits for any showing JPopupMenu and returns
        // it.
        await(() -> showing(JPopupMenu.class) != null);
        return showing(JPopupMenu.class);
    }

    private static JMenuItem item(JPopupMenu menu, String text) {
        // Only the menu's direct children are searched, not submenus; orElseThrow fails the test
        // if no item has the text.
        return Arrays.stream(menu.getComponents()).filter(c -> c instanceof JMenuItem item && text.equals(item.getText()))
            .map(JMenuItem.class::cast).findFirst().orElseThrow();
    }

    private Path mainView() {
        return project.resolve("com.garvozo.perspective/views/Main/view.json");
    }

    /** Edits the example's Main view before the designer opens it. */
    private void replaceInMainView(String target, String replacement) throws Exception {
        // String.replace changes every occurrence of target; if target is absent the file is
        // written back unchanged, with no error.
        Files.writeString(mainView(), Files.readString(mainView()).replace(target, replacement));
    }

    /** The label (the root's first child) of the view Main as the designer's project holds it since the last commit. */
    private JsonObject committedLabel() {
        // The data comes from the designer's project resource, so it reflects the last commit even
        // before any save to disk.
        byte[] saved = designer.getProject().getResource(ViewConfig.RESOURCE_TYPE.subPath("Main")).orElseThrow().getData("view.json");
        return label(new String(saved, StandardCharsets.UTF_8));
    }

    /** The label (the root's first child) of a view's JSON. */
    private static JsonObject label(String view) {
        // root.children[0] of the parsed view is returned; the parse fails if the JSON lacks that
        // shape.
        return JsonParser.parseString(view).getAsJsonObject().getAsJsonObject("root").getAsJsonArray("children").get(0).getAsJsonObject();
    }

    private static BindingConfig binding(String type, String config) {
        BindingConfig binding = new BindingConfig();
        binding.type = type;
        // The config text is parsed into a JsonObject, so it must be a JSON object.
        binding.config = JsonParser.parseString(config).getAsJsonObject();
        return binding;
    }

    private static ViewResourceEditor openMain(StandInDesigner designer) throws Exception {
        DesignerHook hook = (DesignerHook) designer.getHook();
        // Opening runs on the event thread; the editor is then looked up in the workspace by
        // Main's resource path, and orElseThrow fails if none is open.
        SwingUtilities.invokeAndWait(() -> designer.open(designer.findResourceNode(hook.getNavNode(), "Main")));
        ViewResourceEditor editor = (ViewResourceEditor) hook.getWorkspace().findEditor(ViewConfig.RESOURCE_TYPE.subPath("Main")).orElseThrow();
        // The structure stays null until the page reports it, so the wait ends once the view has
        // loaded.
        await(() -> editor.getStructure() != null);
        return editor;
    }

    /** Opens the binding editor on an expression binding whose value is 42, then blanks the expression. */
    private static void assertPreviewShows42ThenTheBlankError(PropertyFrameKey key, String expression) throws Exception {
        // The expression is pasted into the JSON text unescaped, so it must not contain double
        // quotes or backslashes.
        BindingEditorFrame frame = openBindingEditor(key, "expr", "{\"expression\": \"" + expression + "\"}");
        // The computed value shows as a JLabel with the text 42 once the preview has run.
        await(() -> components(frame).stream().anyMatch(c -> c instanceof JLabel label && "42".equals(label.getText())));

        // Clearing every CodeEditor in the frame blanks the expression.
        SwingUtilities.invokeAndWait(() -> components(frame).stream().filter(CodeEditor.class::isInstance)
            .forEach(editor -> ((CodeEditor) editor).setText("")));
        // String.valueOf turns a missing tooltip into "null", so the check keeps polling instead
        // of throwing.
        await(() -> components(frame).stream().anyMatch(c -> c instanceof JLabel label
            && String.valueOf(label.getToolTipText()).contains("must not be blank")));
    }

    private static BindingEditorFrame openBindingEditor(PropertyFrameKey key, String type, String config) throws Exception {
        // A list carries the frame out of the lambda, which cannot assign a local variable.
        List<BindingEditorFrame> frame = new ArrayList<>();
        // assertDoesNotThrow fails the test if opening throws on the event thread; the
        // JsonPrimitive is the pair's second element, and the frame manager returns the opened
        // frame.
        SwingUtilities.invokeAndWait(() -> frame.add(assertDoesNotThrow(() -> BindingEditorFrame.FRAME_MANAGER.open(
            key, Pair.of(binding(type, config), new JsonPrimitive(""))))));
        return frame.get(0);
    }

    private static <T extends Component> T showing(Class<T> type) {
        // Windows are searched in Window.getWindows order and each tree depth first; the first
        // showing match is returned, or null if none shows.
        return Arrays.stream(Window.getWindows()).flatMap(window -> components(window).stream())
            .filter(c -> type.isInstance(c) && c.isShowing()).map(type::cast).findFirst().orElse(null);
    }

    private static List<Component> components(Container container) {
        List<Component> components = new ArrayList<>();
        // Children come depth first, each before its own descendants; the container passed in is
        // not part of the list.
        for (Component component : container.getComponents()) {
            components.add(component);
            if (component instanceof Container child) {
                components.addAll(components(child));
            }
        }
        return components;
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // The condition is checked before each pass, so a true condition returns at once;
        // otherwise up to 100 passes each flush the event thread and sleep 50 ms, about 5 seconds
        // in all.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            SwingUtilities.invokeAndWait(() -> { });
            Thread.sleep(50);
        }
        // A condition still false after the last pass fails the test here.
        assertTrue(condition.getAsBoolean());
    }
}

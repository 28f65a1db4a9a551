/*
 * Checks that designer edits reach disk. Each test starts a StandInDesigner over a fresh temporary
 * copy of the example project, drives its Swing components on the event thread, calls
 * designer.save() and then reads the written files. start() adds a second view, Other, and a
 * stylesheet before the designer starts, so a page can be pointed at Other and the styles tests
 * find a stylesheet. close() requires the designer to finish closing within thirty seconds.
 * settle() lets queued UI work run, and find() reaches components by type without depending on the
 * exact layout.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.scripteditor.workspace.EventScriptFolderNode;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceFolderNode;
import com.garvozo.ignition.host.StandInDesigner;
import com.garvozo.perspective.common.config.PagesConfig;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.search.styles.StylesSearchProvider;
import com.garvozo.perspective.designer.styles.StylesheetNode;
import com.garvozo.perspective.designer.ui.ViewSelector;
import com.garvozo.perspective.designer.ui.trees.ViewTreeNode;
import com.garvozo.perspective.designer.workspace.frames.NewViewDialog;
import com.garvozo.perspective.designer.workspace.pageconfig.PagePropertiesEdit;
import com.garvozo.perspective.designer.workspace.pageconfig.PagesConfigPanel;
import com.garvozo.perspective.designer.workspace.scriptseditor.PerspectiveGatewayEventScriptType;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** Edits reach the project folder through the host's File > Save (needs a display, as DesignerHostTest). */
class DesignerSaveTest {
    /**
     * A new directory per test, so each save writes into its own project copy and no test sees
     * another's files.
     */
    @TempDir
    Path temp;
    private Path project;
    private StandInDesigner designer;
    private DesignerHook hook;

    @BeforeEach
    void start() throws Exception {
        // An assumption rather than an assertion, so with no display the test is skipped instead
        // of failing; the designer opens real windows.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: .ci/run runs the build under xvfb-run");
        Path example = Paths.get("../stubs/projects/example");
        project = temp.resolve("example");
        // Files.walk yields each directory before its contents, so copying in walk order creates
        // every folder (Files.copy of a directory makes it empty) before files are copied into it;
        // the first path walked is example itself, which maps to project.
        try (Stream<Path> files = Files.walk(example)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Files.copy(from, project.resolve(example.relativize(from).toString()));
            }
        }
        // Other is a copy of Main's view, giving the page-configuration test a second view to
        // select.
        Path views = project.resolve("com.garvozo.perspective/views");
        Files.createDirectories(views.resolve("Other"));
        Files.copy(views.resolve("Main/view.json"), views.resolve("Other/view.json"));
        // The stylesheet the styles test edits; its 20px is the text that test replaces.
        Files.writeString(Files.createDirectories(project.resolve("com.garvozo.perspective/stylesheet"))
            .resolve("stylesheet.css"), ".big { font-size: 20px; }\n");
        designer = StandInDesigner.start(project);
        hook = (DesignerHook) designer.getHook();
    }

    @AfterEach
    void close() throws Exception {
        // A false result from awaitClosed fails the test, so a designer that hangs on close shows
        // up here instead of lingering into the next test.
        designer.close();
        assertTrue(designer.awaitClosed(30, TimeUnit.SECONDS));
    }

    @Test
    void aViewMadeWithNewViewShowsInTheTreeAndIsOnDiskAfterSave() throws Exception {
        ViewWorkspace workspace = hook.getWorkspace();
        ResourceFolderNode views = (ResourceFolderNode) workspace.getRootNode();
        // invokeLater keeps the test thread free while the action shows its dialog; the loop below
        // then looks for that dialog.
        SwingUtilities.invokeLater(() -> new ViewWorkspace.NewViewAction(workspace, () -> views).actionPerformed(null));
        NewViewDialog dialog = null;
        // Checks up to 100 times at 100 ms intervals, about ten seconds, for a showing
        // NewViewDialog among all open windows.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            dialog = (NewViewDialog) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof NewViewDialog && w.isShowing()).findFirst().orElse(null);
        }
        assertNotNull(dialog, "New View opens its dialog");
        // An effectively final copy so the lambda below can use it.
        NewViewDialog newView = dialog;
        SwingUtilities.invokeAndWait(() -> {
            // The dialog's first text field, in find's depth-first order, is the name; clicking
            // the root pane's default button confirms the dialog.
            find(newView, JTextField.class).get(0).setText("Tank");
            newView.getRootPane().getDefaultButton().doClick();
        });
        SwingUtilities.invokeAndWait(() -> {
            // getRowForPath gives -1 for a path that is not visible, so >= 0 checks the node is
            // actually shown in the tree, not just present in the model.
            assertTrue(designer.getTree().getRowForPath(designer.findResourceNode(views, "Tank").getTreePath()) >= 0,
                "the new view shows in the project tree");
            designer.save();
        });
        // Only the presence of a "root" key in the written view.json is checked.
        assertTrue(new String(Files.readAllBytes(project.resolve("com.garvozo.perspective/views/Tank/view.json")),
            StandardCharsets.UTF_8).contains("\"root\""));
    }

    @Test
    void aPageAddedInThePageConfigurationIsSavedOnceAndTheEditorStaysResponsive() throws Exception {
        // Counts page-configuration changes reported to the project, one per matching change
        // operation, across both steps of the test.
        AtomicInteger writes = new AtomicInteger();
        designer.getProject().addProjectResourceListener(new ProjectResourceListener() {
            @Override
            public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> changes) {
                changes.stream().filter(c -> PagesConfig.RESOURCE_TYPE.equals(c.getResourceId().getResourceType()))
                    .forEach(c -> writes.incrementAndGet());
            }
        });
        ViewWorkspace workspace = hook.getWorkspace();
        SwingUtilities.invokeAndWait(() -> {
            workspace.setSelectedIndex(0);
            PagesConfigPanel pages = find(workspace, PagesConfigPanel.class).get(0);
            ((AbstractButton) find(pages, VerticalToolbar.class).get(0).getComponent(0)).doClick();
        });
        // Lets queued event-thread work run before counting, so a second, delayed write would be
        // included.
        settle();
        // Exactly one: a count of two here would mean adding the page wrote the configuration
        // twice.
        assertEquals(1, writes.get(), "adding the page writes the page configuration once");

        SwingUtilities.invokeAndWait(() -> {
            // The view selector inside the page's property editor, used to choose the page's
            // primary view.
            ViewSelector primaryView = find(find(workspace, PagePropertiesEdit.class).get(0), ViewSelector.class).get(0);
            // Selects the item whose tree path maps to the view path Other; items that map to no
            // view fall back to an empty path and never match.
            for (int i = 0; i < primaryView.getItemCount(); i++) {
                Object item = primaryView.getItemAt(i);
                if (primaryView.treePathToViewNode(item).map(ViewTreeNode::getViewPath).orElse("").equals("Other")) {
                    primaryView.setSelectedItem(item);
                }
            }
        });
        // Two settles, about a second of waiting, give a delayed rewrite triggered by the
        // selection time to appear in the count.
        settle();
        settle();
        assertEquals(2, writes.get(), "choosing its view writes once more, and nothing rewrites it");
        SwingUtilities.invokeAndWait(designer::save);
        String saved = new String(Files.readAllBytes(project.resolve("com.garvozo.perspective/page-config/config.json")),
            StandardCharsets.UTF_8);
        // The saved text is the failure message, so a failing check shows what was written.
        assertTrue(saved.contains("\"/new-page\"") && saved.contains("\"Other\""), saved);
    }

    @Test
    void theStylesheetShowsUnderStylesOpensInItsEditorFromASearchHitAndSaveWritesOnlyItsCss() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The navigation tree must present the stylesheet as a StylesheetNode.
            assertInstanceOf(StylesheetNode.class, designer.findResourceNode(hook.getNavNode(), ""));
            // The first searchable object of the styles search provider, queried with empty scope
            // lists, is the stylesheet that locate then opens.
            SearchObject stylesheet = ((StylesSearchProvider) designer.getSearchProvider(StylesSearchProvider.ID))
                .retrieveSearchableObjects(List.of(), List.of(), new TaskProgressListener()).next();
            // locate must select a StylesheetResourceEditor in the workspace; the edit then goes
            // through the search object, as a find-and-replace would.
            stylesheet.locate();
            assertInstanceOf(StylesheetResourceEditor.class, hook.getWorkspace().getSelectedEditor());
            stylesheet.setText(stylesheet.getText().replace("20px", "30px"));
            designer.save();
        });
        Path folder = project.resolve("com.garvozo.perspective/stylesheet");
        // Listing the folder checks that save wrote stylesheet.css and no other file beside it.
        try (Stream<Path> files = Files.list(folder)) {
            assertEquals(List.of("stylesheet.css"), files.map(f -> f.getFileName().toString()).toList());
        }
        assertEquals(".big { font-size: 30px; }\n", Files.readString(folder.resolve("stylesheet.css")));
    }

    @Test
    void aReplaceInAnOpenFormSubmissionTabSurvivesSave() throws Exception {
        ViewWorkspace workspace = hook.getWorkspace();
        SwingUtilities.invokeAndWait(() -> {
            // Creates a new form-submission script through the workspace's event-script folder
            // node and takes the resource path it returns.
            ResourcePath path = ((EventScriptFolderNode) PerspectiveGatewayEventScriptType.FORM_SUBMISSION
                .createNode(workspace)).createNewScript();
            // A search object over that resource; replacing its whole text stands in for a replace
            // in the open tab, and the saved handleSubmission.py under new-script must then
            // contain the new line.
            SearchObject script = PerspectiveGatewayEventScriptType.FORM_SUBMISSION
                .createSearchObject(workspace, designer.getProject().getResource(path).orElseThrow());
            script.setText("\treturn {'replaced': True}");
            designer.save();
        });
        assertTrue(Files.readString(project.resolve("com.garvozo.perspective/form-submission-handler/new-script/"
            + "handleSubmission.py")).contains("return {'replaced': True}"));
    }

    /** Lets the event thread run what the edits queued. */
    private static void settle() throws Exception {
        // Five rounds of an empty invokeAndWait and a 100 ms sleep: each invokeAndWait returns
        // only after everything queued before it has run, and the sleep lets work queued from that
        // work, or from other threads, arrive before the next round.
        for (int i = 0; i < 5; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            Thread.sleep(100);
        }
    }

    /**
     * Depth-first over the whole subtree, each parent before its children, so get(0) is the first
     * match in that order; a match that is itself a container is searched as well.
     */
    private static <T> List<T> find(Container in, Class<T> type) {
        List<T> found = new java.util.ArrayList<>();
        for (Component c : in.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }
}

/*
 * Each test starts the designer host on the example project and closes it afterwards. In between
 * it checks one thing the hook adds to the host: the form-submission script tab, the symbol-states
 * property panel with the styles search, the project property panels, or the drawing editor that a
 * deep selection opens. Work on Swing components goes through invokeAndWait.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.scripteditor.workspace.EventScriptFolderNode;
import com.garvozo.ignition.host.StandInDesigner;
import com.garvozo.perspective.common.config.OfflineModeConfig;
import com.garvozo.perspective.common.config.PerspectiveProjectProps;
import com.garvozo.perspective.common.config.symbols.SymbolPropConfig;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.drawingeditor.DrawingEditorFrame;
import com.garvozo.perspective.designer.project.properties.OfflineModeConfigPanel;
import com.garvozo.perspective.designer.project.properties.PerspectivePermissionsPropsPanel;
import com.garvozo.perspective.designer.project.properties.PerspectivePropsPanel;
import com.garvozo.perspective.designer.project.properties.PerspectiveSymbolStatePropsPanel;
import com.garvozo.perspective.designer.search.styles.StylesSearchProvider;
import com.garvozo.perspective.designer.workspace.scriptseditor.FormSubmissionScriptTab;
import com.garvozo.perspective.designer.workspace.scriptseditor.PerspectiveGatewayEventScriptType;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** What the designer hook joins in the stand-in designer host (needs a display, as DesignerHostTest). */
class DesignerJoinsTest {
    /**
     * Both fields are set fresh before each test and shut down after it.
     */
    private StandInDesigner designer;
    private DesignerHook hook;

    @BeforeEach
    void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: .ci/run runs the build under xvfb-run");
        designer = StandInDesigner.start(Paths.get("../stubs/projects/example"));
        hook = (DesignerHook) designer.getHook();
    }

    @AfterEach
    void close() throws Exception {
        designer.close();
        assertTrue(designer.awaitClosed(30, TimeUnit.SECONDS));
    }

    @Test
    void theListenerLetsAFormSubmissionScriptTabOpenAndClose() throws Exception {
        ViewWorkspace workspace = hook.getWorkspace();
        SwingUtilities.invokeAndWait(() -> {
            // Creating the form-submission node for the workspace and then a new script opens that
            // script's tab as the selected editor. The test then switches to the first tab and
            // opens the same path again, which must not throw.
            ResourcePath path = ((EventScriptFolderNode) PerspectiveGatewayEventScriptType.FORM_SUBMISSION
                .createNode(workspace)).createNewScript();
            assertInstanceOf(FormSubmissionScriptTab.class, workspace.getSelectedEditor());
            workspace.setSelectedIndex(0);
            workspace.open(path);
        });
        // Closing inside the test lets it check the editors afterwards. The @AfterEach method then
        // calls close a second time.
        close();
        assertTrue(workspace.getEditors().isEmpty(), "shutdown closed the script tab");
    }

    @Test
    void theHookRegistersTheSymbolStatesPanelAndTheStylesSearch() {
        assertTrue(designer.getPropertyEditors().contains(PerspectiveSymbolStatePropsPanel.class));
        assertInstanceOf(StylesSearchProvider.class, designer.getSearchProvider(StylesSearchProvider.ID));
    }

    @Test
    void projectPropertyPagesSaveWhatTheyLoadedBeforeTheGatewayAnswers() throws Exception {
        // These are AllOf permissions over the single level path Authenticated, Roles,
        // Administrator. Both panels that take permissions reuse them.
        PermissionsConfig admins = PermissionsConfig.of(PermissionsConfig.Type.AllOf,
            SecurityLevelConfig.fromPaths(new String[][] {{"Authenticated", "Roles", "Administrator"}}));
        // A failed assertion inside the lambda is thrown on the event thread and surfaces from
        // invokeAndWait on the test thread.
        SwingUtilities.invokeAndWait(() -> assertDoesNotThrow(() -> {
            PerspectiveProjectProps props = new PerspectiveProjectProps();
            props.locale = "de-DE";
            PerspectivePropsPanel general = new PerspectivePropsPanel();
            // Each panel takes its props through initProps, and commit must give the same values
            // back with no gateway reply in between.
            general.initProps(props);
            assertEquals("de-DE", ((PerspectiveProjectProps) general.commit()).locale);

            PerspectivePermissionsPropsPanel permissions = new PerspectivePermissionsPropsPanel();
            permissions.initProps(admins);
            assertEquals(admins.getSecurityLevels(), ((PermissionsConfig) permissions.commit()).getSecurityLevels());

            OfflineModeConfigPanel offline = new OfflineModeConfigPanel(designer);
            offline.initProps(new OfflineModeConfig(true, 7, false, admins, new String[0], new String[0]));
            assertEquals(admins.getSecurityLevels(), ((OfflineModeConfig) offline.commit()).getPermissions().getSecurityLevels());
            // Loading the default config after a custom one must replace it, so commit then
            // reports offline mode as off.
            offline.initProps(OfflineModeConfig.createDefault());
            assertFalse(((OfflineModeConfig) offline.commit()).isEnabled());

            // A stored theme that has no built-in base is kept as it is.
            PerspectiveSymbolStatePropsPanel symbols = new PerspectiveSymbolStatePropsPanel();
            symbols.initProps(symbols.deserialize(designer,
                "{\"symbolStates\": {\"running\": {\"themes\": {\"custom\": {\"primary\": \"ff0000\", \"enableAnimation\": false, \"enableFlashing\": false}}}}}".getBytes(StandardCharsets.UTF_8)));
            // The stored JSON is deserialised, loaded, committed, serialised and read back. The
            // hex primary must come back as Color.RED.
            SymbolPropConfig saved = (SymbolPropConfig) symbols.deserialize(designer, symbols.serialize(designer, symbols.commit()));
            assertEquals(Color.RED, saved.getSymbolState("running").getThemes().get("custom").getPrimaryColor());
        }));
    }

    @Test
    void aDeepSelectedDrawingOpensTheDrawingEditor() throws Exception {
        // The path and type describe the deep-selected component. This test expects the drawing
        // container type to open a DrawingEditorFrame.
        DeepSelection drawing = new DeepSelection();
        drawing.path = "root/Drawing";
        drawing.type = "ia.container.drawing";
        // Main is opened first so that the workspace has a view editor to receive the selection. A
        // separate invokeAndWait makes the selection run only after the open has been handled.
        SwingUtilities.invokeAndWait(() -> designer.open(designer.findResourceNode(hook.getNavNode(), "Main")));
        SwingUtilities.invokeAndWait(() -> hook.getWorkspace().getViewEditor().onDeepSelectionChange(drawing, null));
        // The check searches every frame in the JVM for a drawing editor that is showing.
        assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof DrawingEditorFrame && f.isShowing()));
    }
}

/*
 * Starts the designer host on the example project and checks that the hook's nav node is in the
 * project tree. It then opens the Main view and checks that the hook's workspace becomes active
 * with a view editor for it. Finally it closes the host and checks that the shutdown released the
 * editors, the browser engine and the tree. The tree and workspace checks run on the Swing event
 * thread through invokeAndWait, while the RPC call runs on the test thread.
 */
package com.garvozo.perspective.designer;

import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.host.StandInDesigner;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import java.awt.GraphicsEnvironment;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** The designer hook in the stand-in designer host (needs a display: CI runs the build under xvfb-run). */
class DesignerHostTest {

    /**
     * This runs once before the test. On a headless JVM the assumption aborts the class as skipped
     * rather than failed, because the host opens Swing frames.
     */
    @BeforeAll
    static void needsADisplay() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: .ci/run runs the build under xvfb-run");
    }

    @Test
    void startsInTheHostOpensAViewAndShutsDownWhenTheFrameCloses() throws Exception {
        StandInDesigner designer = StandInDesigner.start(Paths.get("../stubs/projects/example"));
        DesignerHook hook = (DesignerHook) designer.getHook();
        // Close sits in finally so that a failed assertion still shuts the host down. The test
        // fails if the host does not report closed within 30 seconds.
        try {
            SwingUtilities.invokeAndWait(() -> {
                TreeModel tree = designer.getTree().getModel();
                PerspectiveNavNode nav = hook.getNavNode();
                assertTrue(tree.getIndexOfChild(tree.getRoot(), nav) >= 0, "module node in the project tree");
                AbstractNavTreeNode main = designer.findResourceNode(nav, "Main");
                assertNotNull(main, "the example project's view under the module node");

                designer.open(main);
                ViewWorkspace workspace = hook.getWorkspace();
                assertSame(workspace, designer.getActiveWorkspace());
                assertInstanceOf(ViewResourceEditor.class,
                    workspace.findEditor(ViewConfig.RESOURCE_TYPE.subPath("Main")).orElse(null));
            });
            // the module's RPC reaches the gateway hook in the same JVM
            assertNotNull(hook.getRpc().getAllAvailableThemes());
        } finally {
            designer.close();
            assertTrue(designer.awaitClosed(30, TimeUnit.SECONDS), "frame closed and shut down");
        }
        // These checks run after close, so they see the state that the hook's shutdown left
        // behind.
        assertTrue(hook.getWorkspace().getEditors().isEmpty(), "shutdown closed the open views");
        assertTrue(hook.getWorkspace().getEngine().isClosed(), "shutdown closed the browser engine");
        assertFalse(designer.getTree().isShowing());
    }
}

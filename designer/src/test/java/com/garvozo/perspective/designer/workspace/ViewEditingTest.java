package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.host.StandInDesigner;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.designer.DesignerHook;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** Editing a view in the stand-in designer, whose stand-in browser page keeps the edited view (needs a display). */
class ViewEditingTest {

    @BeforeAll
    static void needsADisplay() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: .ci/run runs the build under xvfb-run");
    }

    @Test
    void selectedComponentsPropAndBindingAreInTheSavedView(@TempDir Path project) throws Exception {
        FileUtils.copyDirectory(Paths.get("../stubs/projects/example").toFile(), project.toFile());
        StandInDesigner designer = StandInDesigner.start(project);
        DesignerHook hook = (DesignerHook) designer.getHook();
        try {
            SwingUtilities.invokeAndWait(() -> designer.open(designer.findResourceNode(hook.getNavNode(), "Main")));
            ViewResourceEditor editor = (ViewResourceEditor) hook.getWorkspace().findEditor(ViewConfig.RESOURCE_TYPE.subPath("Main")).orElseThrow();
            await(() -> editor.getStructure() != null);
            assertEquals("Label", editor.getStructure().root.children[0].name);

            editor.getBridge().setSelection(List.of("0:0"));
            await(() -> editor.getSelection().getPaths().equals(List.of("0:0")));
            editor.getSelection().write(PropertyType.props, "text", "\"Edited\"");
            BindingConfig binding = new BindingConfig();
            binding.type = "expr";
            binding.config = JsonParser.parseString("{\"expression\": \"now()\"}").getAsJsonObject();
            editor.getAdapter().alterPropertyConfig(
                new PropertyConfigChange("0:0", PropertyKey.fromString("props.text")).alterBinding(binding), true);
            SwingUtilities.invokeAndWait(editor::commit);

            byte[] saved = designer.getProject().getResource(ViewConfig.RESOURCE_TYPE.subPath("Main")).orElseThrow().getData("view.json");
            JsonObject label = JsonParser.parseString(new String(saved, StandardCharsets.UTF_8)).getAsJsonObject()
                .getAsJsonObject("root").getAsJsonArray("children").get(0).getAsJsonObject();
            assertEquals("Edited", label.getAsJsonObject("props").get("text").getAsString());
            assertEquals("now()", label.getAsJsonObject("propConfig").getAsJsonObject("props.text")
                .getAsJsonObject("binding").getAsJsonObject("config").get("expression").getAsString());
        } finally {
            designer.close();
            assertTrue(designer.awaitClosed(30, TimeUnit.SECONDS));
        }
    }

    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            SwingUtilities.invokeAndWait(() -> { });
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}

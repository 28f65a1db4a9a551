/*
 * Dialog used when an SVG is dropped onto a view. Construction starts parsing the SVG source
 * asynchronously; the completion callback stores the result and shows the warning panel if the
 * importer reported warnings. embedImage sends the parsed component through the view editor's
 * bridge at the drop location, using the SVG's own size when known, and then closes the dialog.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;

import java.util.Collections;

class SvgImageDropDialog extends ImageDropDialog {

    private final String svgSource;
    /**
     * Written by the parse completion callback. It stays null while parsing runs or if it fails,
     * and embedImage then adds nothing.
     */
    private SvgImporterSingleComponent.ParsedSvg parsedSvg;

    SvgImageDropDialog(ViewWorkspace viewWorkspace, JsonObject component, String location, String svgSource) {
        super(viewWorkspace, component, location);
        this.svgSource = svgSource;

        parseSvg();
    }

    private void parseSvg() {
        String name = definition.getName();

        new SvgImporterSingleComponent(name, svgSource).start().whenComplete((parsed, problem) -> {
            if (parsed != null) {
                parsedSvg = parsed;
                if (!parsed.getWarnings().isEmpty()) {
                    setWarning("<html><p style=\"width: 375px\">" + BundleUtil.i18n("perspective.SvgDrop.Warning") + "<p><html>");
                    warningPanel.setVisible(true);
                }
            }
            // A failure is only logged: parsedSvg stays null and no warning is shown.
            if (problem != null) {
                log.error("Unable to parse SVG.", problem);
            }
        });
    }

    @Override
    void embedImage() {
        if (parsedSvg != null) {
            JavaJsBridge bridge = workspace.getViewEditor().getBridge();
            // location is JSON text; it is parsed so that width and height can be added or
            // replaced.
            JsonObject locationJson = new JsonParser().parse(location).getAsJsonObject();

            parsedSvg.getSize().ifPresent(size -> {
                locationJson.addProperty("width", size.width);
                locationJson.addProperty("height", size.height);
            });

            // addComponents receives a one-element list holding the parsed component, plus the
            // location as a JSON string.
            bridge.invokeStoreFunction(
                    "addComponents",
                    gson.toJson(Collections.singletonList(parsedSvg.getComponent())),
                    locationJson.toString());
        }

        // The dialog closes even when parsedSvg is still null, so no component is added in that
        // case.
        close();
    }
}

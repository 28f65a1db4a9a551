/*
 * Drop dialog for an SVG image. The constructor starts an asynchronous parse of the SVG source. On
 * success the result is stored, and the warning panel is shown if the parser reported warnings.
 * embedImage adds the parsed component at the drop location, sized to the SVG when a size is
 * known, and then closes the dialog.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;

import java.util.Collections;

/**
 * {@link ImageDropDialog} subclass that also does some svg-specific stuff.
 */
class SvgImageDropDialog extends ImageDropDialog {
    private final String svgSource;

    /**
     * Stays null until the asynchronous parse succeeds; embedImage checks for that.
     */
    private SvgImporterSingleComponent.ParsedSvg parsedSvg;

    SvgImageDropDialog(ViewWorkspace viewWorkspace, JsonObject imageObject, String dropPoint, String svgSource) {
        super(viewWorkspace, imageObject, dropPoint);
        this.svgSource = svgSource;

        parseSvg();
    }

    private void parseSvg() {
        String name = definition.getName();
        // The component name comes from the definition set up by the parent dialog.
        new SvgImporterSingleComponent(name, svgSource).start().whenComplete((parsed, problem) -> {
            if (parsed != null) {
                parsedSvg = parsed;
                if (!parsed.getWarnings().isEmpty()) {
                    setWarning("<html><p style=\"width: 375px\">" +
                        BundleUtil.i18n("perspective.SvgDrop.Warning") +
                        "<p><html>");

                    warningPanel.setVisible(true);
                }
            }
            // A parse failure is only logged, so parsedSvg stays null and embedding does nothing.
            if (problem != null) {
                log.error("Unable to parse SVG.", problem);
            }
        });
    }

    @Override
    void embedImage() {
        // If parsing has not finished or has failed, the dialog just closes and nothing is added.
        if (parsedSvg != null) {
            JavaJsBridge bridge = workspace.getViewEditor().getBridge();

            // Width and height are added to the drop location when known, so a drop point such as
            // {"x":10,"y":20} gains the SVG's width and height before addComponents is called.
            JsonObject locationJson = JsonParser.parseString(location).getAsJsonObject();
            parsedSvg.getSize().ifPresent(size -> {
                locationJson.addProperty("width", size.width);
                locationJson.addProperty("height", size.height);
            });

            bridge.invokeStoreFunction("addComponents",
                gson.toJson(Collections.singletonList(parsedSvg.getComponent())),
                locationJson.toString());
        }
        close();
    }
}

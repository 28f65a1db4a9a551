/*
 * Lists the gateway event script kinds in the designer's script workspace. Each kind ties a
 * resource type, a title key and an icon to factories for its tree node, its editor tab and its
 * search object. Each constant overrides the three abstract factories in its own body.
 * BY_RESOURCE_TYPE indexes the constants by resource type, so code holding a resource type can
 * find the kind that handles it. FORM_SUBMISSION is the only constant, and it uses the
 * three-argument constructor, so its isSingleton is false.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.scripteditor.workspace.EventScriptFolderNode;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.perspective.common.config.FormSubmissionHandler;
import com.garvozo.perspective.common.config.PerspectiveGatewayEventsConfig;
import com.garvozo.perspective.designer.search.script.FormSubmissionHandlerScriptSearchObject;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Icon;

public enum PerspectiveGatewayEventScriptType {
    FORM_SUBMISSION(PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript.RESOURCE_TYPE, "perspective.GatewayEvents.FormSubmission", VectorIcons.getInteractive("form-submission")) {
        @Override
        public AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace tabgen) {
            return new FormSubmissionScriptFolderNode(tabgen);
        }

        @Override
        public ResourceEditor<?> createEditor(TabbedResourceWorkspace tabgen, ResourcePath resourcePath) {
            return new FormSubmissionScriptTab(tabgen, resourcePath);
        }

        @Override
        public SearchObject createSearchObject(TabbedResourceWorkspace tabgen, Resource resource) {
            // The search object gets both the workspace and the designer context taken from that
            // same workspace.
            return new FormSubmissionHandlerScriptSearchObject(tabgen, tabgen.getContext(), resource);
        }

        public static class FormSubmissionScriptFolderNode extends EventScriptFolderNode {

            public FormSubmissionScriptFolderNode(TabbedResourceWorkspace tabbedResourceWorkspace) {
                // The public constructor passes the form submission resource type and a scope of 1
                // to the private one.
                this(tabbedResourceWorkspace, PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript.RESOURCE_TYPE, 1);
            }

            private FormSubmissionScriptFolderNode(
                TabbedResourceWorkspace tabbedResourceWorkspace,
                ResourceType resourceType,
                int scope) {
                // The supplier yields a serializer for a default FormSubmissionHandler with a
                // script of one tab character, and builds a new one on each call.
                super(
                    tabbedResourceWorkspace,
                    resourceType,
                    PerspectiveGatewayEventScriptType.FORM_SUBMISSION.getTitleKey(),
                    scope,
                    () -> PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript.serialize(new FormSubmissionHandler(), "\t"));
                // The closed and open folder icons load from these SVG paths, and the new-resource
                // icon reuses the constant's own icon.
                this.icon = InteractiveSvgIcon.createIcon("/images/svgicons/folder-form.svg");
                this.expandedIcon = InteractiveSvgIcon.createIcon("/images/svgicons/folder-form-open.svg");
                this.newResourceIcon = PerspectiveGatewayEventScriptType.FORM_SUBMISSION.getIcon();
            }
        }
    };

    public static final Map<ResourceType, PerspectiveGatewayEventScriptType> BY_RESOURCE_TYPE;

    static {
        // This runs after the constants exist. toUnmodifiableMap throws IllegalStateException if
        // two constants share a resource type and NullPointerException for a null one, and either
        // error makes class initialisation fail.
        BY_RESOURCE_TYPE = Arrays.stream(PerspectiveGatewayEventScriptType.values())
            .collect(Collectors.toUnmodifiableMap(PerspectiveGatewayEventScriptType::getResourceType, Function.identity()));
    }

    private final ResourceType resourceType;
    private final boolean isSingleton;
    private final String titleKey;
    private final Icon icon;

    PerspectiveGatewayEventScriptType(
        ResourceType resourceType,
        boolean isSingleton,
        String titleKey,
        Icon icon) {
        this.resourceType = resourceType;
        this.isSingleton = isSingleton;
        this.titleKey = titleKey;
        this.icon = icon;
    }

    PerspectiveGatewayEventScriptType(
        ResourceType resourceType,
        String titleKey,
        Icon icon) {
        // Delegates with isSingleton set to false, so any constant built through this constructor
        // is not a singleton.
        this(resourceType, false, titleKey, icon);
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public boolean isSingleton() {
        return isSingleton;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public Icon getIcon() {
        return icon;
    }

    /**
     * Every constant has to implement these three factories, so a new constant without them does
     * not compile.
     */
    public abstract AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace tabgen);

    public abstract ResourceEditor<?> createEditor(TabbedResourceWorkspace tabgen, ResourcePath resourcePath);

    public abstract SearchObject createSearchObject(TabbedResourceWorkspace tabgen, Resource resource);
}

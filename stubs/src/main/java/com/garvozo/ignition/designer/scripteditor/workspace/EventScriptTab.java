// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.workspace.EventScriptTab (not in the repository).
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The editor tab of one event script resource: an "enabled" box over the script's function editor.
 * The subclass reads and writes its config through the resourcecollection API.
 */
public abstract class EventScriptTab<T> extends ResourceEditor<T> {
    protected final String titleKey;
    protected JCheckBox enabledCheckbox;
    protected ExtensionFunctionPanel scriptEditor;
    protected JPanel editorPanel;

    /** The workspace is the tabbed workspace the tab opens in. */
    protected EventScriptTab(ResourceWorkspace workspace, ResourcePath resourcePath, String titleKey) {
        super((TabbedResourceWorkspace) workspace, resourcePath);
        this.titleKey = titleKey;
    }

    public Icon getTabIcon() {
        return null;
    }

    /** The signature the script is a body of. */
    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return null;
    }

    protected abstract T deserialize(Resource resource) throws Exception;

    protected abstract void serializeResource(ResourceBuilder builder, T config) throws Exception;

    @Override
    protected final T deserialize(ProjectResource resource) throws Exception {
        return deserialize(Resource.fromProjectResource(resource));
    }

    @Override
    protected final void serializeResource(ProjectResourceBuilder builder, T object) throws Exception {
        ResourceBuilder written = Resource.newBuilder().setResourcePath(ResourcePath.of(getResourcePath()));
        serializeResource(written, object);
        Resource resource = written.build();
        builder.clearData();
        resource.getDataKeys().forEach(key -> resource.getData(key).ifPresent(bytes -> builder.putData(key, bytes.getBytes())));
        resource.getAttributes().forEach(builder::putAttribute);
    }

    /** Builds the enabled box, the script editor (typed by getFunctionDescriptor()) and the panel holding both. */
    protected void initEditorPanel() {
        enabledCheckbox = new JCheckBox(BundleUtil.i18n("words.enabled"), true);
        scriptEditor = new ExtensionFunctionPanel();
        scriptEditor.setDescriptor(getFunctionDescriptor());
        editorPanel = new JPanel(new MigLayout("fill, ins 0"));
        editorPanel.add(enabledCheckbox, "wrap");
        editorPanel.add(scriptEditor, "push, grow");
    }
}

// Stand-in for the host platform's com.garvozo.ignition.designer.model.DesignerContext (not in the repository).
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.gui.StatusBar;
import com.garvozo.ignition.designer.navtree.ProjectBrowserRoot;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.google.common.eventbus.EventBus;
import com.jidesoft.docking.DockingManager;

import java.awt.Frame;
import java.util.List;

import javax.swing.Action;

/** What the designer hands its modules: the open project, the main window and shared services. */
public interface DesignerContext {
    DesignableProject getProject();

    Frame getFrame();

    StatusBar getStatusBar();

    DockingManager getDockingManager();

    ProjectBrowserRoot getProjectBrowserRoot();

    EventBus getEventBus();

    Action getCutAction();

    Action getCopyAction();

    Action getPasteAction();

    Action getDeleteAction();

    String getDefaultTagProviderName();

    String getDefaultDatasourceName();

    List<ModuleInfo> getModules();

    SearchProvider getSearchProvider(String id);

    /** The hook of a running module, by module id. */
    Object getModule(String moduleId);

    void addPropertyEditor(Class<?> editorClass);

    void registerResourceWorkspace(ResourceWorkspace workspace);

    void registerSearchProvider(SearchProvider provider);

    com.garvozo.ignition.common.execution.ExecutionManager getExecutionManager();

    /** The parameters the designer was launched with. */
    java.util.Properties getLaunchContext();

    /** The deserializer for stored resources (JSON). */
    com.google.gson.Gson createDeserializer();

    com.garvozo.ignition.common.expressions.FunctionFactory getExpressionFunctionFactory();
}

// Stand-in for the host platform's com.garvozo.ignition.common.script.ModuleLibrary (not in the repository).
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.resourcecollection.Resource;

import java.util.List;
import java.util.Optional;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyModule;
import org.python.core.PyStringMap;

/**
 * A project's script library: each script resource (its code under the "code.py" data key) becomes a Python
 * module named by its folder path with '.' for '/', e.g. "shared/util" is importable as shared.util.
 */
public class ModuleLibrary {

    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "script-python");

    public static final String CODE_KEY = "code.py";

    /** Runs each script resource (a Resource or ProjectResource) into a module and adds it to the manager. */
    public static void install(List<?> scriptResources, ScriptManager manager) {
        for (Object item : scriptResources) {
            Resource resource = item instanceof ProjectResource
                ? Resource.fromProjectResource((ProjectResource) item) : (Resource) item;
            Optional<ImmutableBytes> code = resource.getData(CODE_KEY);
            if (resource.isFolder() || code.isEmpty()) {
                continue;
            }
            String moduleName = resource.getFolderPath().replace('/', '.');
            PyStringMap globals = manager.createGlobalsMap();
            globals.__setitem__("__name__", Py.newString(moduleName));
            PyCode compiled = Py.compile_flags(code.get().getBytesAsString(), "<module:" + moduleName + ">",
                CompileMode.exec, CompilerFlags.getCompilerFlags());
            Py.runCode(compiled, globals, globals);
            manager.addProjectScriptModule(moduleName, new PyModule(moduleName, globals));
        }
    }
}

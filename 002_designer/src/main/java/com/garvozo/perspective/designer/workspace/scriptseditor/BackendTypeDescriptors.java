/*
 * Builds the script-typing descriptors used when editing backend scripts. Most are read from JSON
 * files on the classpath and layered on a parent descriptor. One dictionary type is assembled in
 * code and registered when the class loads. selfType picks the descriptor that describes the
 * component a script belongs to.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.perspective.designer.model.ComponentPath;

import java.io.InputStream;
import java.util.Optional;

public class BackendTypeDescriptors {

    private BackendTypeDescriptors() {
    }

    /**
     * Static fields initialise in declaration order, so ELEMENT must stay above COMPONENT, VIEW,
     * PAGE and SESSION, which pass it as their parent; placed below them, it would still be null
     * when they read it.
     */
    public static final TypeDescriptor ELEMENT = TypeDescriptor.ofJson(
        getResource("element"), TypeDescriptor.Any
    );

    public static final TypeDescriptor COMPONENT = TypeDescriptor.ofJson(
        getResource("component"), ELEMENT
    );

    public static final TypeDescriptor VIEW = TypeDescriptor.ofJson(
        getResource("view"), ELEMENT
    );

    public static final TypeDescriptor PAGE = TypeDescriptor.ofJson(
        getResource("page"), ELEMENT
    );

    public static final TypeDescriptor SESSION = TypeDescriptor.ofJson(
        getResource("session"), ELEMENT
    );

    public static final TypeDescriptor AUTH_CHALLENGE = TypeDescriptor.ofJson(
        getResource("authchallenge"), TypeDescriptor.Any
    );

    public static final TypeDescriptor SUCCESS = TypeDescriptor.ofJson(
        getResource("success"), TypeDescriptor.Any
    );

    public static final TypeDescriptor ERROR = TypeDescriptor.ofJson(
        getResource("error"), TypeDescriptor.Any
    );

    public static final TypeDescriptor WEBAUTHCONTEXT =
        TypeDescriptor.Dictionary.toBuilder()
            .setName("WebAuthContext")
            .addItem("securityLevels", null, () -> TypeDescriptor.List)
            .addItem("securityZones", null, () -> TypeDescriptor.List)
            .addItem("user", null, () -> TypeDescriptor.of(WebAuthUserContext.class))
            .addItem("idp", null, () -> TypeDescriptor.String)
            .build();

    static {
        // This block sits below WEBAUTHCONTEXT, so the dictionary is already built when it is
        // registered.
        TypeDescriptor.register(WEBAUTHCONTEXT);
    }


    /**
     * An absent path yields the generic ELEMENT, the VIEW and PAGE constants are matched by
     * equals, and any other path gets COMPONENT.
     */
    public static TypeDescriptor selfType(Optional<ComponentPath> path) {
        if (path.isEmpty())
            return ELEMENT;
        ComponentPath componentPath = path.get();
        if (componentPath.equals(ComponentPath.VIEW))
            return VIEW;
        if (componentPath.equals(ComponentPath.PAGE))
            return PAGE;
        return COMPONENT;
    }


    /**
     * The leading slash makes the lookup start at the classpath root, so "view" resolves to
     * /descriptors/view.json whatever this class's package is.
     */
    private static InputStream getResource(String path) {
        return BackendTypeDescriptors.class.getResourceAsStream(
            "/descriptors/" + path + ".json"
        );
    }
}

/*
 * Builds the shared script type descriptors once, when the class loads, mostly from JSON resources
 * on the classpath. Session, page, view and component descriptors take ELEMENT as their parent.
 * Because static initializers run in textual order, ELEMENT must stay declared above them. The
 * static block runs after every field initializer, so WEBAUTHCONTEXT is complete before it is
 * registered as a named type.
 */
package com.garvozo.perspective.common.script;

import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;

import java.io.InputStream;

public class TypeDescriptors {
    private TypeDescriptors() {
    }

    /**
     * Maps a short name such as "page" to /descriptors/page.json; getResourceAsStream returns null
     * instead of throwing when the file is absent.
     */
    private static InputStream getResource(String resourceName) {
        return TypeDescriptors.class.getResourceAsStream("/descriptors/" + resourceName + ".json");
    }

    /**
     * Built on the Any descriptor, it is the root for the element-based descriptors below.
     */
    public static final TypeDescriptor ELEMENT = TypeDescriptor.ofJson(
        getResource("element"),
        TypeDescriptor.Any
    );

    public static final TypeDescriptor SESSION = TypeDescriptor.ofJson(
        getResource("session"),
        ELEMENT
    );
    public static final TypeDescriptor PAGE = TypeDescriptor.ofJson(
        getResource("page"),
        ELEMENT
    );

    public static final TypeDescriptor VIEW = TypeDescriptor.ofJson(
        getResource("view"),
        ELEMENT
    );

    public static final TypeDescriptor COMPONENT = TypeDescriptor.ofJson(
        getResource("component"),
        ELEMENT
    );

    // security event types

    public static final TypeDescriptor AUTH_CHALLENGE = TypeDescriptor.ofJson(
        getResource("authchallenge"),
        TypeDescriptor.Any
    );
    public static final TypeDescriptor SUCCESS = TypeDescriptor.ofJson(
        getResource("success"),
        TypeDescriptor.Any
    );
    public static final TypeDescriptor ERROR = TypeDescriptor.ofJson(
        getResource("error"),
        TypeDescriptor.Any
    );

    /**
     * Assembled in code from the Dictionary descriptor instead of a resource, with each item's
     * type passed as a supplier rather than a ready value.
     */
    public static final TypeDescriptor WEBAUTHCONTEXT = TypeDescriptor.Dictionary.toBuilder()
        .setName("WebAuthContext")
        .addItem("securityLevels", null, () -> TypeDescriptor.List)
        .addItem("securityZones", null, () -> TypeDescriptor.List)
        .addItem("user", null, () -> TypeDescriptor.of(WebAuthUserContext.class))
        .addItem("idp", null, () -> TypeDescriptor.String)
        .build();

    // ############## script event types


    public static final TypeDescriptor PAGE_STARTUP = TypeDescriptor.ofSchema(
        JsonSchema.parse(getResource("page_startup")),
        "StartupEvent"
    );

    /**
     * Unlike the ofJson descriptors, this parses the resource as a JSON schema and names the type
     * explicitly.
     */
    public static final TypeDescriptor KEY_EVENT = TypeDescriptor.ofSchema(
        JsonSchema.parse(getResource("key_events")),
        "KeyEvent"
    );

    static {
        // register the auth context as a named type
        TypeDescriptor.register(WEBAUTHCONTEXT);
    }
}

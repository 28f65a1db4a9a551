/*
 * Runs one configured extension-function script against the descriptor's signature and converts
 * its Python result to the caller's Java type. startup subscribes to script-library change events
 * through the session event manager, and shutdown removes that subscription. invoke passes the
 * component as the first Python argument, followed by the caller's arguments. It returns the
 * caller's default when the function is disabled, the script is blank, the script yields no
 * result, the return type is Void, or the cast fails. Warnings are rate-limited to one per
 * throttle window, and the rest drop to trace level.
 */
package com.garvozo.perspective.gateway.model;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.perspective.common.api.ExtensionFunctionDescriptor;
import com.garvozo.perspective.common.config.ExtensionFunctionConfig;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.ExtensionFunction;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.event.ScriptLibChangeEvent;
import com.garvozo.perspective.gateway.script.ScriptFunctionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyObject;

public class ExtensionFunctionImpl extends ScriptFunctionHelper implements ExtensionFunction {

    /**
     * The throttle window is in seconds, read from the system property once at class load, with 10
     * as the default.
     */
    private static final long LOG_THROTTLE_SEC = Long.getLong("perspective.extensionFunctionLogThrottle", 10L);

    @Nonnull
    private final ComponentModel component;

    @Nonnull
    private final ExtensionFunctionConfig config;

    private EventManager.Subscription scriptLibraryChangeSubscription;

    /**
     * Holds the System.nanoTime value of the last warning written at warn level.
     */
    private long lastLog = 0;

    ExtensionFunctionImpl(
        @Nonnull ComponentModel component,
        @Nonnull ExtensionFunctionDescriptor descriptor,
        @Nonnull ExtensionFunctionConfig config
    ) {
        super(descriptor.getSignature(), config.script);
        this.component = component;
        this.config = config;
    }

    @Override
    protected PerspectiveElement getComponent() {
        return component;
    }

    public void startup() {
        scriptLibraryChangeSubscription = component.getSession()
            .getEventManager()
            .subscribe(ScriptLibChangeEvent.class, this::onScriptLibraryChange);
    }

    public void shutdown() {
        // The null check lets shutdown run safely even when startup never subscribed.
        Optional.ofNullable(scriptLibraryChangeSubscription)
            .ifPresent(EventManager.Subscription::unsubscribe);
    }

    @Override
    @Nullable
    public <T> T invoke(Class<T> returnType, T defaultValue, Object... args) {
        if (!config.enabled) {
            return defaultValue;
        }

        if (StringUtils.isBlank(config.script)) {
            return defaultValue;
        }

        List<PyObject> pyArgs = new ArrayList<>();
        // The component is always the first argument, so the script receives it ahead of the
        // caller's arguments.
        pyArgs.add(Py.java2py(component));

        for (Object arg : args) {
            pyArgs.add(Py.java2py(arg));
        }

        Optional<PyObject> returnOptional = super.invoke(pyArgs.toArray(new PyObject[0]));
        if (returnOptional.isEmpty()) {
            return defaultValue;
        }

        PyObject returnValue = returnOptional.get();
        // With a Void return type the script has still run, but its result is discarded and the
        // default is returned.
        if (Void.class.equals(returnType)) {
            return defaultValue;
        }

        // Direct Jython conversion comes first; only when that reports NoConversion is the value
        // coerced from its plain Java form. Only a ClassCastException from that coercion falls
        // back to the default.
        Object ret = returnValue.__tojava__(returnType);
        if (ret == Py.NoConversion) {
            try {
                ret = TypeUtilities.coerceNullSafe(returnValue.__tojava__(Object.class), returnType);
            } catch (ClassCastException ex) {
                logWarn(String.format("Unable to cast return value %s to %s.", returnValue, returnType), ex);
                return defaultValue;
            }
        }

        //noinspection unchecked
        return (T) ret;
    }

    @Override
    protected void logWarn(String message, Throwable error) {
        long now = System.nanoTime();
        // toSeconds truncates, so with the default of 10 a gap of 10.9 seconds counts as 10 and is
        // throttled, while 11 seconds counts as 11 and is logged.
        boolean throttleTimeElapsed = TimeUnit.NANOSECONDS.toSeconds(now - lastLog) > LOG_THROTTLE_SEC;

        if (throttleTimeElapsed) {
            super.logWarn(message, error);
            lastLog = now;
        } else {
            // Throttled messages are still recorded at trace level with their exception.
            getLog().trace(message, error);
        }
    }
}

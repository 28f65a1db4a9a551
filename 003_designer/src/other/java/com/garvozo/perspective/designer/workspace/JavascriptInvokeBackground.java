package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.designer.model.JxValue;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsException;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class JavascriptInvokeBackground implements Supplier<JxValue> {
    private static final LoggerEx log = LoggerEx.newBuilder().build(JavascriptInvokeBackground.class);

    private final Supplier<JsObject> jsObject;
    private final String methodName;
    private final Object[] arguments;

    private JavascriptInvokeBackground(@NonNull Supplier<JsObject> jsObject,
                                       @NonNull String methodName,
                                       @Nullable Object[] args) {
        this.jsObject = jsObject;
        this.methodName = methodName;
        this.arguments = args;
    }

    public static class MissingFrameException extends RuntimeException {
        MissingFrameException(String msg) {
            super(msg);
        }
    }

    /**
     * Evaluates {@code objectPath} in the browser's main frame and calls {@code methodName} on the resulting object.
     *
     * @param browser the browser instance that contains the frame to look for the object.
     * @param objectPath the javascript path of the object holding the function.
     * @param methodName the name of the function to call on that object.
     * @param args the arguments to pass to the function.
     * @return the result of the function call as an instance of the {@link JxValue} class.
     */
    public static CompletableFuture<JxValue> invoke(@NonNull Browser browser, @NonNull String objectPath, @NonNull String methodName, @Nullable Object ... args) {
        // Completed inside the frame's JavaScript callback, or immediately with
        // MissingFrameException when there is no main frame.
        CompletableFuture<JxValue> future = new CompletableFuture<>();

        browser.mainFrame().ifPresentOrElse(
            (f) -> f.executeJavaScript(objectPath, value -> {
                // Anything that is not a JsObject, including null or a primitive, is reported as a
                // missing function.
                if (value instanceof JsObject) {
                    try {
                        JsObject jsObject = (JsObject) value;
                        JxValue result = new JxValue(jsObject.call(methodName, args));
                        future.complete(result);
                    } catch (JsException | ClassCastException e) {
                        log.warnf("Failed calling function '%s.%s()' ", objectPath, methodName, e);
                        future.completeExceptionally(e);
                    }
                } else {
                    future.completeExceptionally(new IllegalArgumentException(
                        String.format("'%s.%s()' could not be called, function was not found at path.", objectPath, methodName)
                    ));
                }
            })
            , ()-> future.completeExceptionally(new MissingFrameException(
                String.format("Unable to call '%s.%s(args)', browser frame not present.", objectPath, methodName)))
        );

        return future;
    }

    public static CompletableFuture<JxValue> invoke(@NonNull JsObject jsObject, String methodName, Object ... args) {
        // Runs the call on the common fork-join pool; a JsException there completes the future
        // exceptionally.
        return CompletableFuture.supplyAsync(new JavascriptInvokeBackground(() -> jsObject, methodName, args));
    }

    @Override
    public JxValue get() {
        JsObject object = jsObject.get();

        // Null arguments call the function with none instead of passing a null array.
        if (null == arguments) {
            return new JxValue(object.call(methodName));
        }
        return new JxValue(object.call(methodName, arguments));
    }
}

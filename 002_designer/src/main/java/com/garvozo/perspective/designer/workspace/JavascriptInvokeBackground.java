/*
 * Calls a named method on a JavaScript object in a JxBrowser page and delivers the result, wrapped
 * in JxValue, through a CompletableFuture. The browser variant evaluates a path expression in the
 * main frame and calls the method inside that script's callback. The JsObject variant runs this
 * class as a Supplier on the common pool through supplyAsync. Script errors, a non-object path and
 * a missing frame complete the future exceptionally instead of being thrown to the caller.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.designer.model.JxValue;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsException;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class JavascriptInvokeBackground implements Supplier<JxValue> {
    private static final LoggerEx log = LoggerEx.newBuilder().build(JavascriptInvokeBackground.class);

    /**
     * Resolved only when get runs, on the worker thread.
     */
    private final Supplier<JsObject> jsObject;
    private final String methodName;
    /**
     * May be null, in which case get calls the method with no arguments.
     */
    private final Object[] arguments;

    private JavascriptInvokeBackground(
        @Nonnull Supplier<JsObject> jsObject,
        @Nonnull String methodName,
        @Nullable Object[] args) {
        this.jsObject = jsObject;
        this.methodName = methodName;
        this.arguments = args;
    }

    /**
     * Thrown into the future, not to the caller, when the browser has no main frame.
     */
    public static class MissingFrameException extends RuntimeException {
        MissingFrameException(String msg) {
            super(msg);
        }
    }


    public static CompletableFuture<JxValue> invoke(
        @Nonnull Browser browser,
        @Nonnull String objectPath,
        @Nonnull String methodName,
        @Nullable Object ... args
    ) {

        // Returned before the script runs; it is completed later from the script callback, or at
        // once when no frame exists.
        CompletableFuture<JxValue> future = new CompletableFuture<>();

        browser
            .mainFrame()
            .ifPresentOrElse(
                (frame) -> {
                    // The path is evaluated as a JavaScript expression, and the callback receives
                    // the value it yields.
                    frame.executeJavaScript(
                        objectPath,
                        (value) -> {
                            // Undefined, null or primitive results mean there is no object to call
                            // the method on.
                            if(!(value instanceof JsObject) ) {
                                future.completeExceptionally(new IllegalArgumentException(String.format("'%s.%s()' could not be called, function was not found at path.", objectPath, methodName)));
                                return;
                            }

                            try {
                                // The method may return an object or a primitive; JxValue wraps either.
                                Object result = ((JsObject)value).call(methodName, args);

                                JxValue wrapped = new JxValue(result);

                                future.complete(wrapped);
                            } catch (JsException e) {
                                log.warnf("Failed calling function '%s.%s()' ", objectPath, methodName, e);

                                future.completeExceptionally(e);
                            }
                        }
                    );
                },
                () -> {
                    future.completeExceptionally(
                        new MissingFrameException(String.format("Unable to call '%s.%s(args)', browser frame not present.", objectPath, methodName))
                    );
                });

        return future;
    }


    public static CompletableFuture<JxValue> invoke(
        @Nonnull JsObject jsObject,
        String methodName,
        Object... args) {

        // supplyAsync without an executor runs on the common ForkJoin pool, and an exception
        // thrown from get completes the future exceptionally.
        return CompletableFuture.supplyAsync(new JavascriptInvokeBackground(() -> jsObject, methodName, args));
    }

    @Override
    public JxValue get() {
        JsObject object = jsObject.get();

        if(null == arguments)
            return new JxValue(
                object.call(methodName)
            );
        else
            return new JxValue(
                object.call(methodName, arguments)
            );
    }
}

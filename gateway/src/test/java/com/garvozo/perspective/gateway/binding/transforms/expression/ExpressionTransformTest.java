/*
 * Checks that an expression transform built by its factory from a JSON config evaluates its
 * expression against each input, and that a malformed or absent expression fails at creation.
 * Creation needs a binding context, so the helpers assemble one from dynamic proxies over the
 * context and session interfaces. The proxies answer the few methods named in their maps and
 * default the rest.
 */
package com.garvozo.perspective.gateway.binding.transforms.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.WebAuthStatus;
import com.garvozo.perspective.gateway.session.InternalSession;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import org.junit.jupiter.api.Test;

class ExpressionTransformTest {

    /** An interface answering the named methods, running its default methods and giving null, false or 0 else. */
    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        // Calls are matched by method name alone, so overloads sharing a name get the same answer.
        // containsKey, not get, picks the branch, so a name mapped to null returns null instead of
        // falling through.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (answers.containsKey(method.getName())) {
                return answers.get(method.getName());
            } else if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            } else if (method.getReturnType() == boolean.class) {
                return false;
            }
            // Object-typed returns get null and primitive ones a zero. Boolean is caught above
            // because a zero can't be returned for it.
            return method.getReturnType().isPrimitive() ? 0 : null;
        });
    }

    /** A binding on a session of its own; the transform runs on the caller's thread, so nothing is started. */
    private static BindingContext binding() {
        Map<String, Object> session = new HashMap<>();
        session.put("getWebAuthStatus", WebAuthStatus.builder().build());
        session.put("getLocale", Locale.US);
        session.put("getGatewayContext", null);
        InternalSession target = answering(InternalSession.class, session);
        // The one session proxy serves as both the target element and the session.
        return answering(BindingContext.class, Map.of(
            "getTargetElement", target, "getSession", target, "getExecutorService", ForkJoinPool.commonPool()));
    }

    private static ExpressionTransform create(String expression) throws ConfigurationException {
        JsonObject config = new JsonObject();
        config.addProperty("expression", expression);
        return new ExpressionTransformFactory().create(binding(), config);
    }

    @Test
    void valueIsTheInputOfEachCall() throws Throwable {
        ExpressionTransform doubled = create("{value} + {value}");

        // For a number the plus adds, so 21 + 21 gives 42. Comparing as a double makes the numeric
        // type the expression yields irrelevant.
        assertEquals(42.0, ((Number) doubled.transform(new BasicQualifiedValue(21)).get().getValue()).doubleValue());
        assertEquals(10.0, ((Number) doubled.transform(new BasicQualifiedValue(5)).get().getValue()).doubleValue());
        // With a string on one side the plus concatenates, so 5 gives 5 units.
        assertEquals("5 units", create("{value} + ' units'").transform(new BasicQualifiedValue(5)).get().getValue());
    }

    @Test
    void badOrMissingExpressionsAreConfigurationErrors() {
        // A trailing operator fails to parse, and the factory reports it as a
        // ConfigurationException whose message starts with Invalid expression.
        ConfigurationException parse = assertThrows(ConfigurationException.class, () -> create("{value} *"));
        assertTrue(parse.getMessage().startsWith("Invalid expression"), parse.getMessage());
        // An empty config with no expression key fails at creation too.
        assertThrows(ConfigurationException.class,
            () -> new ExpressionTransformFactory().create(binding(), (JsonObject) JsonParser.parseString("{}")));
    }
}

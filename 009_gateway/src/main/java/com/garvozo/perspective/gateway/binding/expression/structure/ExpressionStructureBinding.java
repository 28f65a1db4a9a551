package com.garvozo.perspective.gateway.binding.expression.structure;

import com.garvozo.ignition.common.JSType;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.constants.ExpressionStructureBindingConstants;
import com.garvozo.perspective.gateway.api.Binding;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;
import com.garvozo.perspective.gateway.binding.PerspectiveExpressionFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

/**
 * Binding whose value is a JSON structure where string leaves are expressions; publishes the whole
 * structure as one value whenever any expression changes.
 */
public class ExpressionStructureBinding
    implements Binding, ExpressionStructureBindingConstants {

    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "binding.ExpressionStructure");

    private final BindingContext bindingContext;
    private final PerspectiveExpressionFactory exprFactory;
    private final boolean waitOnAll;

    /**
     * Node tree built from the configured structure, holding the expressions and their latest values.
     */
    private final ExpressionStructure exprStruct;

    /**
     * State of the implemented {@link Binding}.
     */
    private State state = State.IDLE;

    public ExpressionStructureBinding(
        @Nonnull BindingContext bindingContext,
        @Nonnull BindingConfig bindingConfig,
        @Nonnull PerspectiveExpressionFactory exprFactory
    ) throws ConfigurationException {

        try {
            this.bindingContext = bindingContext;
            this.exprFactory = exprFactory;
            // waitOnAll defaults to true when absent.
            waitOnAll = !bindingConfig.config.has("waitOnAll") || bindingConfig.config.get("waitOnAll").getAsBoolean();
            // Building the tree also creates every expression, so a bad source fails here as a
            // ConfigurationException.
            exprStruct = new ExpressionStructure(bindingConfig.config.getAsJsonObject("struct"));
        } catch (Exception e) {
            throw new ConfigurationException("Problem constructing new ExpressionStructureBinding", e);
        }
    }

    @Override
    public synchronized void startup() {
        exprStruct.startup();
        scheduleNow();
    }

    @Override
    public synchronized void shutdown() {
        // Expressions are stopped before the state flips, under the same lock, so a callback
        // racing shutdown can't schedule afterward.
        exprStruct.shutdown();
        state = State.SHUTDOWN;
    }

    @Override
    public void onUserRefresh() {
        scheduleNow();
    }

    /**
     * Schedules an update that publishes the structure's current QualifiedValue, if the structure is ready and no
     * update is already running and the binding isn't shut down.
     */
    private synchronized void scheduleNow() {
        // At most one update runs at a time; changes that arrive meanwhile are caught by the dirty
        // check when it finishes.
        if (exprStruct.isReady() && state != State.RUNNING && state != State.SHUTDOWN) {
            state = State.RUNNING;
            // Run the update on the binding's executor.
            bindingContext.getExecutorService().submit(bindingContext.mdcWrap(this::executeUpdate));
        }
    }

    private void executeUpdate() {
        try {
            synchronized (this) {
                // Shutdown may land between submission and execution, so recheck before
                // publishing.
                if (state == State.SHUTDOWN) {
                    return;
                }
            }

            // Read runs outside the state check but takes the lock itself, clearing dirty flags on
            // the nodes it reads.
            bindingContext.publish(exprStruct.read());
        } catch (Exception e) {
            log.error("There was a problem executing the ExpressionStructureBinding", e);
        } finally {
            synchronized (this) {
                if (state != State.SHUTDOWN) {
                    state = State.IDLE;
                    // Catches values emitted while this update ran, whose scheduleNow calls were
                    // skipped because state was RUNNING.
                    if (exprStruct.isDirty()) {
                        scheduleNow();
                    }
                }
            }
        }
    }

    /**
     * Holds the node tree built from the configured structure. Its state is guarded by the enclosing binding's lock.
     */
    private class ExpressionStructure {

        /**
         * Shares the binding's monitor so node state and binding state are guarded by one lock.
         */
        private final Object lock = ExpressionStructureBinding.this;

        //root of the expression structure
        Node root;

        // Flat list of all expression nodes in the tree.
        List<ExpressionNode> exprNodes = new ArrayList<>();


        ExpressionStructure(JsonElement struct) {
            root = toNode(struct);
        }

        /**
         * Returns the cumulative {@link QualifiedValue} of all of the {@code Nodes}.
         */
        private QualifiedValue read() {
            synchronized (lock) {
                return root.toQualifiedValue();
            }
        }

        /**
         * Iterate over nested {@link ExpressionNode}s and initialize them.
         */
        private void startup() {
            exprNodes.forEach(ExpressionNode::startup);
        }

        /**
         * Iterate over nested {@link ExpressionNode}s and shut them down.
         */
        private void shutdown() {
            exprNodes.forEach(ExpressionNode::shutdown);
        }

        /**
         * True when not waiting on all expressions, or when every {@link ExpressionNode} is ready.
         */
        private boolean isReady() {
            // Without waitOnAll, publishing starts at once and unset expressions contribute their
            // initial value.
            synchronized (lock) {
                return !waitOnAll || exprNodes.stream().allMatch(ExpressionNode::isReady);
            }
        }

        /**
         * Indicates if any of the deeply nested {@link ExpressionNode}s values have changed since the last evaluation.
         */
        private boolean isDirty() {
            synchronized (lock) {
                return exprNodes.stream().anyMatch(ExpressionNode::isDirty);
            }
        }


        private Node toNode(JsonElement elem) {
            if (elem.isJsonObject()) {
                return new ObjectNode(elem.getAsJsonObject());
            } else if (elem.isJsonArray()) {
                return new ArrayNode(elem.getAsJsonArray());
            } else if (elem.isJsonNull()) {
                // JSON null becomes a Good-quality null value rather than an error.
                return new StaticValueNode(new BasicQualifiedValue(null, QualityCode.Good_Unspecified));
            } else if (elem.isJsonPrimitive()) {
                JsonPrimitive primitive = elem.getAsJsonPrimitive();
                if (primitive.isNumber()) {
                    return new StaticValueNode(new BasicQualifiedValue(
                        JSType.getAsNumber(primitive),
                        QualityCode.Good_Unspecified
                    ));
                } else if (primitive.isBoolean()) {
                    return new StaticValueNode(new BasicQualifiedValue(
                        primitive.getAsBoolean(),
                        QualityCode.Good_Unspecified
                    ));
                } else {
                    // string values are expression sources
                    ExpressionNode exprNode = new ExpressionNode(elem.getAsString());
                    exprNodes.add(exprNode);
                    return exprNode;
                }
            } else {
                throw new IllegalArgumentException("Unknown json type: " + elem);
            }
        }

        //node of the structure tree, producing a QualifiedValue for its subtree
        private abstract class Node {
            public abstract QualifiedValue toQualifiedValue();
        }

        private class ObjectNode extends Node {

            //child nodes keyed by object member name
            Map<String, Node> children = new HashMap<>();

            ObjectNode(JsonObject object) {
                for (String key : object.keySet()) {
                    // Key order isn't preserved since children go into a HashMap.
                    children.put(key, toNode(object.get(key)));
                }
            }

            @Override
            public QualifiedValue toQualifiedValue() {
                Map<String, QualifiedValue> qvMap = new HashMap<>();

                children.forEach((key, node) -> qvMap.put(key, node.toQualifiedValue()));

                return new BasicQualifiedValue(qvMap);
            }
        }

        private class ArrayNode extends Node {

            List<Node> children;

            ArrayNode(JsonArray array) {
                children = new ArrayList<>(array.size());
                array.forEach(elem -> children.add(toNode(elem)));
            }

            @Override
            public QualifiedValue toQualifiedValue() {
                List<QualifiedValue> qvList =
                    children.stream().map(Node::toQualifiedValue).collect(Collectors.toList());
                return new BasicQualifiedValue(qvList);
            }
        }

        private class StaticValueNode extends Node {
            private final QualifiedValue qualifiedValue;

            private StaticValueNode(QualifiedValue qualifiedValue) {
                this.qualifiedValue = qualifiedValue;
            }

            @Override
            public QualifiedValue toQualifiedValue() {
                return qualifiedValue;
            }
        }

        /**
         * Leaf node backed by a {@link PerspectiveExpression} created from an expression string.
         */
        private class ExpressionNode extends Node {
            private final PerspectiveExpression expression;

            private boolean dirty;

            /**
             * Starts null under waitOnAll, so isReady is false until the expression emits and the
             * first publish is held back; otherwise starts at the initial value.
             */
            private QualifiedValue qv = waitOnAll ? null : QualifiedValue.INITIAL_VALUE.derive();

            ExpressionNode(String source) {
                try {
                    this.expression = exprFactory.apply(bindingContext, source);
                } catch (Exception e) {
                    // Wrapped unchecked so it can escape the tree-building recursion; the binding
                    // constructor turns it into a ConfigurationException.
                    throw new RuntimeException("Unable to create new ExpressionMapping", e);
                }
            }

            /**
             * Initializes the expression instance.
             */
            @GuardedBy("lock")
            private void startup() {
                expression.startup(this::onValueEmitted);
            }

            /**
             * Shuts down the expression.
             */
            private void shutdown() {
                expression.shutdown();
            }

            /**
             * This method acts as a callback from the {@link #expression} to update the value tracking which this
             * sits under.
             *
             * @param newValue the updated qualified value provided by PerspectiveExpression implementation.
             */
            private void onValueEmitted(QualifiedValue newValue) {
                synchronized (lock) {
                    qv = newValue;
                    dirty = true;
                    scheduleNow();
                }
            }

            /**
             * Indicates if a value is present.
             */
            @GuardedBy("lock")
            private boolean isReady() {
                return qv != null;
            }

            /**
             * Indicates if the value has changed since it was last read through toQualifiedValue().
             */
            @GuardedBy("lock")
            private boolean isDirty() {
                return dirty;
            }

            @GuardedBy("lock")
            @Override
            public QualifiedValue toQualifiedValue() {
                // Reading clears the dirty flag; only read calls this, under the lock.
                dirty = false;
                return qv;
            }
        }
    }

    private enum State {
        IDLE,
        RUNNING,
        SHUTDOWN
    }

}

/*
 * Turns a JSON structure into a tree of nodes and reads the whole tree back as one nested
 * qualified value. Objects and arrays become nodes that rebuild maps and lists on each read, while
 * numbers, booleans and null become fixed values. Any other primitive is compiled into an
 * expression through the factory. Each expression node is also kept in a flat list, so startup,
 * shutdown, readiness, dirtiness and reference lookups loop over expressions without walking the
 * tree. Emitted values are stored under the subclass lock and trigger scheduleNow, and a later
 * read clears the dirty flags.
 */
package com.garvozo.perspective.gateway.binding.expression.structure;

import com.garvozo.ignition.common.JSType;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;
import com.garvozo.perspective.gateway.binding.PerspectiveExpressionFactory;
import com.garvozo.perspective.gateway.property.PropertyReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.concurrent.GuardedBy;

public abstract class ExpressionStructure {

    /**
     * Built once by the constructor; read always starts from here.
     */
    private Node root;

    private final BindingContext bindingContext;
    private final boolean waitOnAll;
    private final boolean waitOnInitialValue;
    private final PerspectiveExpressionFactory expressionFactory;

    /**
     * Filled as a side effect of toNode while the constructor recurses, in the order expressions
     * appear in the JSON.
     */
    private final List<ExpressionNode> exprNodes = new ArrayList<>();

    public ExpressionStructure(JsonElement struct,
                               PerspectiveExpressionFactory expressionFactory,
                               BindingContext context,
                               boolean waitOnAll,
                               boolean waitOnInitialValue) {
        this.expressionFactory = expressionFactory;
        this.bindingContext = context;
        this.waitOnAll = waitOnAll;
        this.waitOnInitialValue = waitOnInitialValue;

        // Must come after the field assignments, because building an ExpressionNode uses
        // expressionFactory and bindingContext.
        root = toNode(struct);
    }

    /**
     * This is the target lock.
     */
    public abstract Object getLock();

    /**
     * Called when a child node detects that it has a pending update.
     */
    public abstract void scheduleNow();

    /**
     * Holding the lock keeps the stored values and dirty flags consistent with onValueEmitted.
     * Reading clears every expression's dirty flag, so isDirty returns false afterwards until a
     * new value arrives.
     */
    public QualifiedValue read() {
        synchronized (getLock()) {
            return root.toQualifiedValue();
        }
    }

    /**
     * Takes no lock and concatenates each expression's references into one list.
     */
    public Collection<PropertyReference> resolveReferences() {
        return exprNodes.stream()
                .flatMap(node -> node.resolveReferences().stream())
                .collect(Collectors.toList());
    }

    public void startup() {
        exprNodes.forEach(ExpressionNode::startup);
    }

    public void shutdown() {
        exprNodes.forEach(ExpressionNode::shutdown);
    }

    public boolean isReady() {
        // Called from scheduleNow
        synchronized (getLock()) {
            // With waitOnAll false this is always true. With no expressions at all, allMatch is
            // also true.
            return !waitOnAll || exprNodes.stream().allMatch(ExpressionNode::isReady);
        }
    }

    public boolean isDirty() {
        // Called from processing loop
        synchronized (getLock()) {
            // One changed expression is enough to report the whole structure as changed.
            return exprNodes.stream().anyMatch(ExpressionNode::isDirty);
        }
    }

    private Node toNode(JsonElement elem) {
        if (elem.isJsonObject()) {
            return new ObjectNode(elem.getAsJsonObject());
        } else if (elem.isJsonArray()) {
            return new ArrayNode(elem.getAsJsonArray());
        } else if (elem.isJsonNull()) {
            // A JSON null becomes a fixed null value with Good_Unspecified quality.
            return new StaticValueNode(new BasicQualifiedValue(null, QualityCode.Good_Unspecified));
        } else if (elem.isJsonPrimitive()) {
            JsonPrimitive primitive = elem.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                return new StaticValueNode(new BasicQualifiedValue(JSType.getAsNumber(primitive), QualityCode.Good_Unspecified));
            } else if (primitive.isBoolean()) {
                return new StaticValueNode(new BasicQualifiedValue(primitive.getAsBoolean(), QualityCode.Good_Unspecified));
            } else {
                // Any primitive that is neither a number nor a boolean, such as a JSON string, is
                // passed as text to the factory as expression source.
                ExpressionNode exprNode = new ExpressionNode(elem.getAsString());
                exprNodes.add(exprNode);
                return exprNode;
            }
        } else {
            throw new IllegalArgumentException("Unknown json type: " + elem);
        }
    }

    private abstract class Node {
        public abstract QualifiedValue toQualifiedValue();
    }

    private class ObjectNode extends Node {
        /**
         * A HashMap, so the key order of the JSON object is not kept in the value map.
         */
        Map<String, Node> children = new HashMap<>();

        ObjectNode(JsonObject object) {
            for (String key : object.keySet()) {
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
            // Keeps array order, because each child is mapped in sequence.
            List<QualifiedValue> qvList = children.stream().map(Node::toQualifiedValue).collect(Collectors.toList());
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

    private class ExpressionNode extends Node {
        private final PerspectiveExpression expression;

        private boolean dirty;
        private QualifiedValue qv;

        ExpressionNode(String source) {
            // Until the first emission, the node reports this derived initial value rather than
            // null. Whether that counts as ready depends on isReady.
            this.qv = QualifiedValue.INITIAL_VALUE.derive();

            try {
                expression = expressionFactory.apply(bindingContext, source);
            } catch (Exception e) {
                // Any factory failure becomes unchecked, which aborts construction of the whole
                // structure.
                throw new RuntimeException("Unable to create new ExpressionMapping", e);
            }
        }

        private Collection<PropertyReference> resolveReferences() {
            return this.expression.resolveReferences();
        }

        @GuardedBy("lock")
        private void startup() {
            this.expression.startup(this::onValueEmitted);
        }

        private void shutdown() {
            this.expression.shutdown();
        }

        /**
         * Runs in the expression's callback and takes the outer structure's lock. scheduleNow is
         * called while that lock is still held.
         */
        private void onValueEmitted(QualifiedValue newValue) {
            synchronized (ExpressionStructure.this.getLock()) {
                qv = newValue;
                dirty = true;

                scheduleNow();
            }
        }

        /**
         * For example, with waitOnInitialValue true, a value whose quality is
         * Uncertain_InitialValue yields false. With it false, any non-null value yields true.
         */
        @GuardedBy("lock")
        private boolean isReady() {
            // Consider 'Uncertain.InitialValue' as not-ready if we are configured to wait on initial values
            return qv != null && (!waitOnInitialValue || !qv.getQuality().is(QualityCode.Uncertain_InitialValue));
        }

        @GuardedBy("lock")
        private boolean isDirty() {
            return dirty;
        }

        @Override
        @GuardedBy("lock")
        public QualifiedValue toQualifiedValue() {
            // Reading consumes the change, so only a new emission sets the flag again.
            dirty = false;
            return qv;
        }

    }
}

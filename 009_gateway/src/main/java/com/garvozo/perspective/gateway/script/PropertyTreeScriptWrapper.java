/*
 * Gives scripts a dict-like view of a PropertyTree. Each live access runs on the tree's own queue
 * through runOrSubmit, and the caller blocks on the returned future, so script reads and writes
 * are ordered with the tree's other queued work. Interruption or a failure inside the queued task
 * is caught, and a fallback is used instead: empty, zero, false, None or no write. qualified2py
 * turns nested objects into ObjectWrapper and arrays into ArrayWrapper. Each of these holds its
 * JsonPath plus the snapshot read at that moment, and its writes go back to the tree at that path.
 */
package com.garvozo.perspective.gateway.script;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.functional.FragileRunnable;
import com.garvozo.ignition.common.functional.FragileSupplier;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.script.abc.AbstractMutableJythonMap;
import com.garvozo.ignition.common.script.abc.AbstractMutableJythonSequence;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.property.PropertyTree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ArrayUtils;
import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyInteger;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyTuple;

/**
 * Implements a map-like API for manipulating a {@link PropertyTree} from scripts.
 */
public final class PropertyTreeScriptWrapper extends AbstractMutableJythonMap {

    /**
     * Turns Java values produced by TypeUtilities.pyToJava into JSON elements; created by
     * PerspectiveModule's factory rather than as a plain Gson.
     */
    private final static Gson GSON = PerspectiveModule.createPerspectiveCompatibleGson();

    private final PropertyTree tree;

    PropertyTreeScriptWrapper(PropertyTree tree) {
        this.tree = tree;
    }

    /**
     * Unwrap a python collection of keys/values to a JsonObject for manipulation.
     */
    @Nonnull
    static JsonObject parseSequence(PyObject dictOrSequence) {
        JsonObject update = new JsonObject();
        // A mapping is read by its entries. Anything else must iterate to pairs, so [('a', 1),
        // ('b', 2)] becomes an object with a=1 and b=2.
        if (dictOrSequence.isMappingType()) {
            PyUtilities.streamEntries(dictOrSequence)
                .forEach(p -> update.add(
                    (String) ((PyObject) p.getKey()).__tojava__(String.class),
                    GSON.toJsonTree(TypeUtilities.pyToJava((PyObject) p.getValue()))
                ));
        } else {
            for (PyObject val : dictOrSequence.asIterable()) {
                // Only the first two items of each element are read. An element with fewer than
                // two makes next() throw NoSuchElementException, and any extra items are ignored.
                Iterator<PyObject> tupleIterator = val.asIterable().iterator();
                PyObject key = tupleIterator.next();
                PyObject value = tupleIterator.next();
                update.add(
                    (String) key.__tojava__(String.class),
                    GSON.toJsonTree(TypeUtilities.pyToJava(value))
                );
            }
        }

        return update;
    }

    private static JsonObject parseUpdateArgs(PyObject[] args, String[] keywords) {
        JsonObject update = new JsonObject();
        // Keyword values come last in args; a positional mapping, if any, is args[0] and is
        // applied before the keywords.
        int positional = args.length - keywords.length;
        // Example: update({'a': 1}, b=2) arrives as args=[dict, 2] and keywords=['b']. So
        // positional is 1, args[0] supplies a, and b is read from args[1]. Any positional
        // arguments after args[0] are not read.
        if (positional > 0) {
            update = parseSequence(args[0]);
        }
        for (int i = 0; i < keywords.length; ++i) {
            String keyword = keywords[i];
            PyObject arg = args[positional + i];
            update.add(keyword, GSON.toJsonTree(TypeUtilities.pyToJava(arg)));
        }
        return update;
    }

    private PyObject qualified2py(JsonPath path, QualifiedValue qv) {
        // Null yields None and PyObject values pass through unchanged. A Map is taken as a JSON
        // object of child QualifiedValues and an array as a JSON array, and both are wrapped with
        // the path they came from so their later writes target that spot. Anything else goes
        // through Py.java2py.
        if (qv == null) {
            return Py.None;
        } else {
            Object value = qv.getValue();
            if (value instanceof PyObject) {
                return (PyObject) value;
            } else if (value instanceof Map) {
                //noinspection unchecked
                return new ObjectWrapper(path, (Map<String, QualifiedValue>) value);
            } else if (value != null && value.getClass().isArray()) {
                return new ArrayWrapper(path, (QualifiedValue[]) value);
            } else {
                return Py.java2py(value);
            }
        }
    }

    private Optional<PyObject> blockingRead(String key) {
        // The key goes through JsonPath.parse, so it is read as a path and not as a literal root
        // key name.
        JsonPath path = JsonPath.parse(key);
        return blockingRead(path);
    }

    private Optional<PyObject> blockingRead(JsonPath path) {
        // A failed queued read gives Optional.empty, the same result as an absent value.
        return getOnQueue(tree -> tree.read(path).map(v -> qualified2py(path, v)), Optional::empty);
    }

    private void blockingWrite(JsonPath path, QualifiedValue value) {
        // Writes are tagged with Origin.Script and this wrapper as their source.
        doOnQueue(tree -> tree.write(path, value, Origin.Script, this));
    }

    private void blockingUpdate(JsonObject update) {
        doOnQueue(tree -> tree.merge(update, false, true));
    }

    private void blockingDelete(JsonPath path) {
        doOnQueue(tree -> tree.remove(path, Origin.Script, this));
    }

    /**
     * get() blocks until the action has run. An ExecutionException from a throwing action is
     * discarded, so the script sees no error and the tree may be left unchanged.
     */
    private void doOnQueue(Consumer<PropertyTree> action) {
        try {
            tree.getQueue().runOrSubmit((FragileRunnable) () -> action.accept(tree)).get();
        } catch (InterruptedException | ExecutionException ignored) { }
    }

    /**
     * onError supplies the result when the wait is interrupted or the function throws.
     */
    private <T> T getOnQueue(@Nonnull Function<PropertyTree, T> function, @Nonnull Supplier<T> onError) {
        try {
            return tree.getQueue().runOrSubmit((FragileSupplier<T>) () -> function.apply(tree)).get();
        } catch (InterruptedException | ExecutionException ignored) {}

        return onError.get();
    }

    // START Mapping implementation

    public PyList keys() {
        // Lists root keys only, in getRootKeys order; a failure gives an empty list.
        return getOnQueue(t -> (PyList) t.getRootKeys()
            .stream()
            .map(Py::java2py)
            .collect(PyUtilities.toPyList()), PyList::new);
    }

    public PyList values() {
        List<PyObject> values = new ArrayList<>();
        try {
            // The list is filled inside the queued task and read only after get() returns. A key
            // whose read comes back empty is skipped, so values() can be shorter than keys().
            tree.getQueue().runOrSubmit((FragileRunnable) () ->
                tree.getRootKeys().forEach(key -> tree.read(key).ifPresent(qv -> {
                    PyObject pyValue = qualified2py(JsonPath.parse(key), qv);
                    values.add(pyValue);
                }))
            ).get();
        } catch (InterruptedException | ExecutionException ignored) {}

        return PyList.fromList(values);
    }

    public PyList items() {
        List<PyObject> items = new ArrayList<>();

        try {
            // Keys and values are built in one queued pass, so each tuple pairs a key with the
            // value read in that same pass; empty reads are skipped.
            tree.getQueue().runOrSubmit((FragileRunnable) () -> tree.getRootKeys().forEach(key ->
                tree.read(key).ifPresent(qv -> {
                    PyObject pyKey = Py.java2py(key);
                    PyObject pyValue = qualified2py(JsonPath.parse(key), qv);
                    PyTuple tuple = new PyTuple(pyKey, pyValue);
                    items.add(tuple);
                })
            )).get();
        } catch (InterruptedException | ExecutionException ignored) {}
        return PyList.fromList(items);
    }

    public PyObject get(PyObject pyKey, PyObject def) {
        try {
            // An absent value makes orElseThrow throw. That exception, like any other failure
            // here, returns def.
            return blockingRead(pyKey.toString()).orElseThrow();
        } catch (Exception e) {
            return def;
        }
    }

    public void clear() {
        try {
            // Clearing resets the whole tree to an empty JSON object in one queued step instead of
            // deleting keys one by one.
            tree.getQueue().runOrSubmit((FragileRunnable) () -> tree.reset(new JsonObject())).get();
        } catch (InterruptedException | ExecutionException ignored) {}
    }

    public PyObject pop(PyObject pyKey) throws PyException {
        CompletableFuture<PyObject> future = new CompletableFuture<>();
        // The check, the read and the removal run in one queued task. The key is removed by taking
        // the tree's JSON, dropping that key and resetting the tree with what is left.
        tree.getQueue().submitOrRun(() -> {
            if (tree.getRootKeys().contains(pyKey.toString())) {
                PyObject ret = get(pyKey);
                JsonObject treeState = tree.toJson();
                treeState.remove(pyKey.toString());
                tree.reset(treeState);
                future.complete(ret);
            } else {
                // A missing root key completes the future with a KeyError, which the catch below
                // rethrows to the script.
                future.completeExceptionally(Py.KeyError(pyKey));
            }
        });
        try {
            return future.get();
        } catch (ExecutionException e) {
            // Only PyException causes are rethrown; other failures and interruption fall through
            // to return null.
            if (e.getCause() instanceof PyException) {
                throw (PyException) e.getCause();
            }
        } catch (InterruptedException ignored) {}

        return null;
    }

    public PyObject popitem() {
        CompletableFuture<PyObject> future = new CompletableFuture<>();
        tree.getQueue().submitOrRun(() -> {
            if (tree.getRootKeys().isEmpty()) {
                future.completeExceptionally(Py.KeyError(
                    String.format("popitem(): %s is empty", this.getClass().getSimpleName())));
            } else {
                // Pops the last root key in getRootKeys order, so keys [a, b, c] remove c, and
                // pop's returned value becomes this future's result.
                future.complete(pop(Py.newStringOrUnicode(tree.getRootKeys().get(tree.getRootKeys().size() - 1))));
            }
        });
        try {
            return future.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof PyException) {
                throw (PyException) e.getCause();
            }
        } catch (InterruptedException ignored) {}

        return null;
    }

    public PyObject setdefault(PyObject pyKey, PyObject def) {
        String key = pyKey.toString();
        // The membership check, the write and the read-back are separate queued steps. The value
        // returned is whatever the tree holds afterwards, or def if that read comes back empty.
        if (!__contains__(pyKey)) {
            blockingWrite(JsonPath.parse(key), ScriptFunctionHelper.py2qualified(def));
        }
        return blockingRead(key).orElse(def);
    }

    public void update(PyObject[] args, String[] keywords) {
        // The positional mapping and the keywords are folded into one JSON object and merged in a
        // single queued step.
        blockingUpdate(parseUpdateArgs(args, keywords));
    }

    // END Mapping implementation

    // START Sequence implementation

    public boolean __contains__(PyObject pyKey) {
        // Membership compares the key string with root key names only, while item reads parse the
        // key as a path.
        return getOnQueue(t -> t.getRootKeys().contains(pyKey.toString()), () -> false);
    }

    @Override
    public int __len__() {
        return getOnQueue(t -> t.getRootKeys().size(), () -> 0);
    }

    @Override
    public PyObject __finditem__(String key) {
        try {
            // Any failure, including an absent value, is reported to the script as KeyError for
            // the key.
            return blockingRead(key).orElseThrow();
        } catch (Exception ignored) {
            throw Py.KeyError(key);
        }
    }

    @Override
    public PyObject __findattr_ex__(String name) {
        try {
            // Tree keys shadow the wrapper's own attributes: if the tree has a root key named
            // keys, tree.keys returns that value instead of the method.
            return __finditem__(name);
        } catch (PyException ignored) {
            return super.__findattr_ex__(name);
        }
    }

    @Override
    public void __setattr__(String name, PyObject value) {
        // Every attribute assignment becomes a tree write; nothing is stored as an ordinary
        // instance attribute.
        blockingWrite(JsonPath.parse(name), ScriptFunctionHelper.py2qualified(value));
    }

    @Override
    public void __setitem__(PyObject pyKey, PyObject pyValue) {
        blockingWrite(JsonPath.parse(pyKey.toString()), ScriptFunctionHelper.py2qualified(pyValue));
    }

    @Override
    public void __delitem__(PyObject pyKey) {
        // Item deletion and attribute deletion both call tree.remove at the parsed path.
        blockingDelete(JsonPath.parse(pyKey.toString()));
    }

    @Override
    public void __delattr__(String name) {
        blockingDelete(JsonPath.parse(name));
    }

    // END Sequence implementation

    public final class ObjectWrapper extends AbstractMutableJythonMap {

        /**
         * path locates this object in the tree, and map is the snapshot taken when it was read.
         * Keys, values, items, length, membership, item reads and attribute reads use the
         * snapshot. get, setdefault's read-back and popitem's value read the live tree. Writes
         * through __setattr__ and __setitem__ go to the tree and leave map as it was.
         */
        private final JsonPath path;
        Map<String, QualifiedValue> map;

        ObjectWrapper(JsonPath path, Map<String, QualifiedValue> map) {
            this.path = path;
            this.map = map;
        }

        // START Mapping implementation

        @Override
        public PyObject get(PyObject pyKey, PyObject def) {
            try {
                // Reads the live tree at the child path, not the snapshot; any failure returns
                // def.
                return blockingRead(path.createChildPath(pyKey.toString())).orElseThrow();
            } catch (Exception e) {
                return def;
            }
        }

        public PyList keys() {
            return (PyList) map.keySet().stream()
                .map(Py::java2py)
                .collect(PyUtilities.toPyList());
        }

        public PyList values() {
            return (PyList) map.entrySet().stream()
                .map(e -> qualified2py(path.createChildPath(e.getKey()), e.getValue()))
                .collect(PyUtilities.toPyList());
        }

        public PyList items() {
            return (PyList) map.entrySet().stream()
                .map(e -> new PyTuple(
                    Py.java2py(e.getKey()),
                    qualified2py(path.createChildPath(e.getKey()), e.getValue())))
                .collect(PyUtilities.toPyList());
        }

        public void clear() {
            // Empties the snapshot and then writes an empty JSON object at this object's path.
            map.clear();
            blockingWrite(path, new BasicQualifiedValue(new JsonObject()));
        }

        public PyObject pop(PyObject pyKey) {
            // Membership comes from the snapshot and the value from the live tree. __delitem__
            // then removes the key from both.
            if (__contains__(pyKey)) {
                PyObject ret = get(pyKey);
                __delitem__(pyKey);
                return ret;
            } else {
                throw Py.KeyError(pyKey);
            }
        }

        public PyObject popitem() {
            try {
                // Takes the first key in the snapshot's iteration order. An empty map makes next()
                // throw, which, like a failed read, becomes the KeyError below.
                String key = map.keySet().iterator().next();
                PyObject ret = blockingRead(path.createChildPath(key)).orElseThrow();
                __delitem__(key);
                return ret;
            } catch (Exception e) {
                throw Py.KeyError(String.format("popitem(): %s is empty", this.getClass().getSimpleName()));
            }
        }

        public PyObject setdefault(PyObject pyKey, PyObject def) {
            String key = pyKey.toString();
            JsonPath childPath = path.createChildPath(key);
            QualifiedValue defValue = ScriptFunctionHelper.py2qualified(def);
            // Membership is checked on the snapshot, while the read-back comes from the live tree.
            if (!__contains__(pyKey)) {
                blockingWrite(childPath, defValue);
            }
            return blockingRead(childPath).orElse(def);
        }

        public void update(PyObject[] args, String[] keywords) {
            JsonObject update = parseUpdateArgs(args, keywords);
            JsonObject childPath = new JsonObject();
            // Nests the update under the single key path.toString(). So update(b=2) merges
            // {path.toString(): {"b": 2}} starting at the tree root.
            childPath.add(path.toString(), update);
            blockingUpdate(childPath);
        }

        // END Mapping implementation

        // START PyObject implementation

        @Override
        public boolean __contains__(PyObject pyKey) {
            return map.containsKey(pyKey.toString());
        }

        @Override
        public int __len__() {
            return map.size();
        }

        @Override
        public PyObject __findattr_ex__(String name) {
            if (map.containsKey(name)) {
                return qualified2py(path.createChildPath(name), map.get(name));
            } else {
                return super.__findattr_ex__(name);
            }
        }

        @Override
        public PyObject __finditem__(String key) {
            if (map.containsKey(key)) {
                return qualified2py(path.createChildPath(key), map.get(key));
            }
            throw Py.KeyError(key);
        }

        @Override
        public void __setitem__(PyObject key, PyObject value) {
            // Item assignment is routed through attribute assignment, so both write the child path
            // on the tree.
            __setattr__(key.toString(), value);
        }

        @Override
        public void __delitem__(PyObject pyKey) {
            String key = pyKey.toString();
            // Deletion removes only that child from the tree and drops the key from the snapshot.
            map.remove(key);
            blockingDelete(path.createChildPath(key));
        }

        @Override
        public void __setattr__(String name, PyObject pyValue) {
            blockingWrite(path.createChildPath(name), ScriptFunctionHelper.py2qualified(pyValue));
        }

        // END PyObject implementation
    }

    public final class ArrayWrapper extends AbstractMutableJythonSequence {

        /**
         * array is the snapshot read from path. Each mutation below changes the snapshot first and
         * then writes to the tree: either one element at its child path or the whole array at
         * path.
         */
        private final JsonPath path;
        QualifiedValue[] array;

        ArrayWrapper(JsonPath path, QualifiedValue[] array) {
            super(ArrayWrapper.class);
            this.path = path;
            this.array = array;
        }

        @Override
        protected PyObject pyget(int index) {
            // Nested values keep a path that ends in this element's index.
            return qualified2py(path.createChildPath(index), array[index]);
        }

        @Override
        public int __len__() {
            return array.length;
        }

        public int index(PyObject element) {
            for (int i = 0; i < array.length; i++) {
                QualifiedValue qualifiedValue = array[i];
                Object pyObject = element.__tojava__(Object.class);
                // The script value is converted to Java and compared by value, and the first match
                // wins. For example, index(2) on [1, 2, 2] gives 1, and no match raises
                // ValueError.
                if (TypeUtilities.equals(qualifiedValue.getValue(), pyObject)) {
                    return i;
                }
            }

            throw Py.ValueError(element.toString() + " is not in array");
        }

        public PyInteger count(PyObject element) {
            int count = 0;
            for (QualifiedValue qualifiedValue : array) {
                Object pyObject = element.__tojava__(Object.class);
                // Counts matches with the same value comparison as index, so count(2) on [1, 2, 2]
                // gives 2.
                if (TypeUtilities.equals(qualifiedValue.getValue(), pyObject)) {
                    count++;
                }
            }
            return Py.newInteger(count);
        }

        @Override
        protected PyObject repeat(int count) {
            // Each element is converted once and the same objects are repeated, so the result is a
            // plain PyList not tied to the tree. A count of zero or less gives an empty list.
            ArrayList<PyObject> elements = new ArrayList<>();
            for (int j = 0; j < array.length; j++) {
                elements.add(qualified2py(path.createChildPath(j), array[j]));
            }
            ArrayList<PyObject> repeated = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                repeated.addAll(elements);
            }
            return PyList.fromList(repeated);
        }

        @Override
        public PyObject __add__(PyObject other) {
            // getslice yields a plain list, so a + b builds a new list and changes neither this
            // array nor the tree.
            PyList copy = (PyList) this.getslice(0, array.length, 1);

            copy.extend(other);
            return copy;
        }

        @Override
        protected void pyset(int i, PyObject value) {
            // Bounds are checked before set can grow the array. An existing index writes just that
            // element, while index == length appends and rewrites the whole array. On length 3,
            // i=3 appends; i=5 makes set throw IndexError before anything is written.
            boolean inBounds = ArrayUtils.isArrayIndexValid(array, i);
            set(i, value);
            if (inBounds) {
                blockingWrite(path.createChildPath(i), ScriptFunctionHelper.py2qualified(value));
            } else {
                updateArray();
            }
        }

        @Override
        protected void del(int index) {
            // Removal shifts the later elements, so the whole array is rewritten at path rather
            // than a single child being deleted.
            array = ArrayUtils.remove(array, index);
            updateArray();
        }

        private void set(int i, PyObject value) {
            QualifiedValue qv = ScriptFunctionHelper.py2qualified(value);
            // Only the next free index can grow the array. Any other index outside 0..length-1,
            // including a negative one, raises IndexError.
            if (i == array.length) {
                array = ArrayUtils.add(array, qv);
            } else {
                if (!ArrayUtils.isArrayIndexValid(array, i)) {
                    throw Py.IndexError("Index '" + i + "' out of bounds");
                }
                array[i] = qv;
            }
        }

        private void updateArray() {
            blockingWrite(path, new BasicQualifiedValue(array));
        }

        public void append(PyObject element) {
            pyset(array.length, element);
        }

        public void extend(PyObject sequence) {
            try {
                // Items are added to the snapshot one by one, and the tree gets a single
                // whole-array write after the loop. Any exception during iteration or conversion
                // is reported as TypeError.
                for (PyObject object : sequence.asIterable()) {
                    set(array.length, object);
                }
            } catch (Exception ignored) {
                throw Py.TypeError(sequence.getType().getName() + " is not iterable");
            }
            updateArray();
        }

        public void remove(PyObject element) throws PyException {
            // index raises ValueError when nothing matches, so in that case neither the snapshot
            // nor the tree changes.
            int index = index(element);
            array = ArrayUtils.remove(array, index);
            updateArray();
        }

        public PyObject pop(int index) throws PyException {
            // A negative index counts from the end, so -1 on length 4 becomes 3. An index still
            // out of range fails on the array read before anything is removed and becomes
            // IndexError.
            if (index < 0) {
                index = array.length + index;
            }
            try {
                PyObject ret = qualified2py(path.createChildPath(index), array[index]);
                array = ArrayUtils.remove(array, index);
                updateArray();
                return ret;
            } catch (ArrayIndexOutOfBoundsException e) {
                throw Py.IndexError("pop index out of range");
            }
        }

        public void insert(int index, PyObject element) {
            QualifiedValue qv = ScriptFunctionHelper.py2qualified(element);

            // Clamped like Python's list.insert. On length 3, insert(10, x) goes at 3 and -1
            // becomes 2, while -3 or lower goes to 0.
            if (index >= 0) {
                index = Math.min(index, array.length);
            } else if (index > -array.length) {
                index = array.length + index;
            } else {
                index = 0;
            }

            array = ArrayUtils.insert(index, array, qv);
            updateArray();
        }

        @Override
        protected List<? extends PyObject> sublist(int start, int stop) {
            List<PyObject> out = new ArrayList<>();
            // Elements come through pyget, so nested values keep their tree paths; start and stop
            // are used exactly as given.
            for (int i = start; i < stop; i++) {
                out.add(pyget(i));
            }
            return out;
        }
    }
}

package com.garvozo.perspective.gateway.model;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.config.PropertyConfig;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.property.PropertyReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Builds a directed dependency graph of the bound properties in a {@link ViewModel}.
 * <p>
 * An edge runs from a referenced property to the property whose binding refers to it,
 * so a binding can be started once the bindings it depends on have produced their
 * initial values. If the graph has a cycle, or ordering is disabled through the
 * {@code perspective.binding-dependency-ordering.enabled} system property, the bindings
 * are started in a simple pass over the view and its components instead.
 */
public class ReferenceDependencyGraph {
    private static final LoggerEx LOG = PerspectiveModule.getLogger("ReferenceDependencyGraph");

    private final ViewModel view;
    private final MutableGraph<BoundProperty> graph;
    private final Map<String, PerspectiveElement> elements = new HashMap<>();

    private final AtomicLong sequence = new AtomicLong(0L);

    public ReferenceDependencyGraph(ViewModel view) {
        this.view = view;
        this.graph = GraphBuilder.directed().build();
    }

    /**
     * Traverses the view and its component tree to build the dependency graph.
     */
    public void resolveReferences() {
        long start = System.nanoTime();
        resolve(view);
        view.getRootContainer().visit(this::resolve);

        LOG.tracef(
            "ViewId=%s, Cycle=%s Cost=%sms\n",
            view.getId(),
            Graphs.hasCycle(graph),
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
        );
    }

    /**
     * Ordering needs an acyclic graph, so a cycle anywhere falls back to the simple pass for the
     * whole view, not just the bindings in the cycle.
     */
    public void startupBindings() {
        // any cycle in the dependency graph prevents any ordering,
        // so skip the resolution process and just start things up.
        if (Graphs.hasCycle(graph)) {
            LOG.debug("Starting bindings in simple mode because dependency graph has a cycle");
            startupBindingsSimple();
        } else if (!isEnabled()) {
            LOG.debug("Starting bindings in simple mode because dependency graph is disabled");
            startupBindingsSimple();
        } else {
            LOG.debug("Starting bindings in dependency order");
            startupBindingsSequenced();
        }
    }

    /**
     * Only the exact string "true" enables ordering; an unset property defaults to enabled, and
     * any other value, including "TRUE", disables it.
     */
    private static boolean isEnabled() {
        return "true".equals(
            System.getProperty("perspective.binding-dependency-ordering.enabled", "true")
        );
    }

    /**
     * Starts the view's bindings, followed by the bindings of each component in the
     * view's component tree.
     */
    private void startupBindingsSimple() {
        // The view's bindings start before any component's, and components start in the order the
        // root container visits them.
        bindings(view).ifPresent(BindingCollection::startup);
        view.getRootContainer().visit(component -> bindings(component).ifPresent(BindingCollection::startup));
    }

    private void startupBindingsSequenced() {
        // Must run on the session queue; requireInQueue enforces this before any binding is
        // started.
        final ExecutionQueue queue = view.getSession().queue();
        queue.requireInQueue();

        // capture bindings that do not require a predecessor to resolve
        final List<BoundProperty> initialStartup = new ArrayList<>();

        graph.nodes().forEach(property -> {
            var required = graph.predecessors(property);
            // if a property has no required predecessors, it has no dependencies that
            // must be started before it.
            if (required.isEmpty()) {
                initialStartup.add(property);
            } else {
                // A property with predecessors starts only after every predecessor binding's
                // initial-value future completes, successfully or not, since whenComplete runs on
                // either outcome and ignores the throwable.
                CompletableFuture<Void> allRequired = CompletableFuture.allOf(
                    required.stream()
                        .map(this::lookupBinding)
                        .map(AbstractBindingHarness::getInitialValueFuture)
                        .toArray(CompletableFuture[]::new)
                );
                // The continuation is submitted back onto the session queue so startup runs on the
                // same queue that requireInQueue demands, not on whichever thread completed the
                // last future.
                allRequired.whenCompleteAsync((unused, throwable) -> startup(property), queue::submit);
            }
        });

        // Root bindings start only after every dependent has registered its continuation, so a
        // future that completes during startup still finds its waiter attached.
        initialStartup.forEach(this::startup);
    }

    private AbstractBindingHarness lookupBinding(BoundProperty property) {
        final PerspectiveElement element = elements.get(property.elementPath);
        // Every node comes from an element passed to resolve, so the lookup is expected to
        // succeed.
        assert element != null;

        var binding = bindings(element)
            .map(bindingCollection -> bindingCollection.get(property.property))
            .orElse(null);

        assert binding != null;
        return binding;
    }

    private void startup(BoundProperty property) {
        var binding = lookupBinding(property);

        // only start bindings whose target component is still running
        if (binding.targetComponent.isRunning()) {
            try {
                LOG.tracef("Starting up binding #%d: %s", sequence.getAndIncrement(), property.toString());
                binding.startup();
            } catch (Exception ex) {
                binding.getTargetElement()
                    .getLogger()
                    .warnf(
                        "Error starting binding \"%s\"",
                        binding,
                        ex
                    );
            }
        }
    }

    private void resolve(PerspectiveElement element) {
        // Registered under its address path so lookupBinding can map a BoundProperty back to its
        // element; two elements with the same path keep only the later one.
        elements.put(addressPath(element), element);

        bindings(element).ifPresent(bindingCollection ->
            bindingCollection.forEach((property, binding) -> {
                var target = new BoundProperty(addressPath(element), property);
                graph.addNode(target);

                Collection<PropertyReference> references = binding.resolveReferences();
                // Only references to properties that are themselves bound and transient become
                // edges; anything else has no binding whose initial value could be awaited.
                references.stream()
                    .map(PropertyReference::getRefPair)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .filter(this::hasBinding)
                    .filter(this::isTransient)

                    // map resolved reference to BoundProperty
                    .map(ref ->
                        new BoundProperty(
                            addressPath(ref.getLeft()),
                            ref.getRight()
                        )
                    )

                    // ignore self-references (target < - target)
                    .filter(sourceProp -> !sourceProp.equals(target))

                    // update graph
                    .forEach(sourceProp -> {
                        graph.addNode(sourceProp);
                        // Edges run source to target, so a node's predecessors are the bindings it
                        // waits on. Adding an edge twice leaves a single edge.
                        graph.putEdge(sourceProp, target);
                    });
            })
        );
    }

    boolean hasBinding(Pair<PerspectiveElement, PropertyKey> property) {
        return bindings(property.getLeft())
            .map(b -> b.containsKey(property.getRight()))
            .orElse(false);
    }

    /**
     * A property is transient when it has a property config that is not persistent.
     */
    boolean isTransient(Pair<PerspectiveElement, PropertyKey> property) {
        var pc = propConfig(property.getLeft(), property.getRight());
        return pc.isPresent() && !pc.get().isPersistent();
    }

    /**
     * Path used to identify an element in the graph: "view" for the view itself, the
     * component address path for components.
     */
    String addressPath(PerspectiveElement element) {
        if (element instanceof ViewModel) {
            return "view";
        } else {
            // Any element that is not the view is cast to ComponentModel; other element types
            // would throw here.
            return ((ComponentModel) element).getComponentAddressPath();
        }
    }

    Optional<BindingCollection> bindings(PerspectiveElement element) {
        if (element instanceof ViewModel) {
            return Optional.of(((ViewModel) element).getBindings());
        } else if (element instanceof ComponentModel) {
            return Optional.of(((ComponentModel) element).getBindings());
        } else {
            return Optional.empty();
        }
    }

    Optional<PropertyConfig> propConfig(PerspectiveElement element, PropertyKey key) {
        if (element instanceof ViewModel) {
            return ((ViewModel) element).getPropertyConfig(key);
        } else if (element instanceof ComponentModel) {
            return ((ComponentModel) element).getPropertyConfig(key);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Graph node identifying one bound property by element path and key; equality is by value so
     * references from different bindings meet at the same node.
     */
    static private class BoundProperty {
        final String elementPath;
        final PropertyKey property;

        BoundProperty(String elementPath, PropertyKey property) {
            this.elementPath = elementPath;
            this.property = property;
        }

        @Override
        public String toString() {
            return elementPath + "." + property;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            BoundProperty that = (BoundProperty) o;
            // Both fields are compared with equals, so neither may be null.
            return elementPath.equals(that.elementPath)
                && property.equals(that.property);
        }

        @Override
        public int hashCode() {
            return Objects.hash(elementPath, property);
        }
    }

}

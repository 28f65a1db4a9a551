/*
 * Binds a subscriber to one property found by a textual reference path. The constructor parses the
 * path into a value source key, a scope and a JSON path; a failed parse only leaves the reference
 * unparsed. Each refresh resolves which element owns the property, through a shortcut, a relative
 * component path or an absolute component path, and takes that owner's tree for the scope. If the
 * owner or tree changed, the tree subscription is moved and the subscriber may be notified.
 * Startup resolves once and listens for component renames; shutdown drops both subscriptions.
 * read() and the getters go through the current resolution.
 */
package com.garvozo.perspective.gateway.property;

import com.google.common.collect.Iterators;
import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.api.LegacyPropertyRef;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.api.PropertyRef;
import com.garvozo.perspective.common.api.PropertyShortcut;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.Page;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.api.PropertyTreeOwner;
import com.garvozo.perspective.gateway.api.View;
import com.garvozo.perspective.gateway.event.ComponentNameChangeEvent;

import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PropertyReference extends AbstractLifecycle {
    final static LoggerEx logger = LogUtil.getModuleLogger("perspective", PropertyReference.class.getSimpleName());

    /**
     * The element the reference belongs to; shortcuts, relative paths and absolute paths are all
     * resolved starting from it.
     */
    final PerspectiveElement target;
    private final String rawPath;
    private final Consumer<PropertyTreeChangeEvent> subscriber;
    /**
     * Passed unchanged to the tree subscription, which decides which change origins reach the
     * subscriber.
     */
    private final Set<Origin> acceptableOrigins;
    private EventManager.Subscription componentNameChangeSubscription; // Subscription to component name changes
    /**
     * Stays null when parsing fails in the constructor; every later operation checks isParsed()
     * first.
     */
    private PropertyIdentifier propertyIdentifier;
    private PropertyValueSource valueSource; // Null on bad paths.
    /**
     * Non-null only while subscribed to the current valueSource's tree; unsubscribe() clears it.
     */
    private PropertyTree.Subscription listener;

    public PropertyReference(PerspectiveElement target,
                             String referencePath,
                             Consumer<PropertyTreeChangeEvent> subscriber, Set<Origin> acceptableOrigins) {
        this.target = target;
        this.rawPath = referencePath;
        this.subscriber = subscriber;
        this.acceptableOrigins = acceptableOrigins;

        // Parse errors are logged and swallowed so construction always succeeds. The reference is
        // then simply unparsed, and refresh, read and getRefPair become no-ops or return empty.
        try {
            this.propertyIdentifier = parse();
        } catch (PropertyReferenceParseException e) {
            logger.debugf("Property Reference could not be parsed", e);
        } catch (Exception unexpected) {
            logger.warnf("Unexpected error parsing reference '" + referencePath + "'", unexpected);
        }
    }

    /**
     * Parsing only proceeds when the path fits either the current or the legacy reference format.
     */
    private PropertyIdentifier parse() throws
        PropertyReferenceParseException {

        if (PropertyRef.isParseable(rawPath) || LegacyPropertyRef.isParseable(rawPath)) {
            return parsePropertyIdentifier();
        } else {
            throw new PropertyReferenceParseException(String.format(
                "Invalid format for PropertyReference, verify '%s' follows property reference format guidelines.", rawPath
                )
            );
        }
    }


    /**
     * Parsing happens once in the constructor, so this value never changes afterwards.
     */
    public boolean isParsed() {
        return propertyIdentifier != null;
    }

    /**
     * Parsed form of the trailing "key.scope.path" part of the raw path. valueSourceKey is the
     * first segment: a shortcut name or a component name.
     */
    private static class PropertyIdentifier {
        private final String fullIdentifier;
        private final String valueSourceKey;
        private final PropertyType propertyType;
        private final JsonPath propertyPath;

        private PropertyIdentifier(String fullIdentifier, String valueSourceKey,
                                   PropertyType propertyType, JsonPath propertyPath) {
            this.fullIdentifier = fullIdentifier;
            this.valueSourceKey = valueSourceKey;
            this.propertyType = propertyType;
            this.propertyPath = propertyPath;
        }
    }

    /**
     * The match is exact and case-sensitive, because the text is not normalised before the enum
     * lookup.
     */
    private PropertyType validatedPropertyScope(String propertyScope) throws PropertyReferenceParseException {
        if (EnumUtils.isValidEnum(PropertyType.class, propertyScope)) {
            return PropertyType.valueOf(propertyScope);
        } else {
            throw new PropertyReferenceParseException(String.format(
                "Could not validate property scope of '%s'", propertyScope
                )
            );
        }
    }

    private PropertyShortcut validatedPropertyShortcut(String propertyShortcut) throws
        PropertyReferenceParseException {

        // Shortcuts are upper-cased first, so they match regardless of case, unlike scopes.
        propertyShortcut = StringUtils.upperCase(propertyShortcut);
        if (EnumUtils.isValidEnum(PropertyShortcut.class, propertyShortcut)) {
            return PropertyShortcut.valueOf(propertyShortcut);
        } else {
            throw new PropertyReferenceParseException(String.format(
                "Could not validate property shortcut of '%s'", propertyShortcut
                )
            );
        }
    }

    private PropertyIdentifier parsePropertyIdentifier() throws
        PropertyReferenceParseException {

        // Get identifier from the end of the path
        String fullIdentifier;
        // Only the part after the last '/' holds the identifier, e.g. "../Panel/Label.scope.a.b"
        // gives "Label.scope.a.b".
        if (rawPath.contains("/")) {
            fullIdentifier = rawPath.substring(rawPath.lastIndexOf('/') + 1);
        } else {
            fullIdentifier = rawPath;
        }

        // Split and obtain property reference
        String[] referenceParts = StringUtils.split(fullIdentifier, ".", 3);

        // Verify property value source key, propertyType, and propertyPath
        String valueSourceKey = referenceParts[0];
        // The split above keeps at most three pieces, so "Label.scope.a.b" becomes ["Label",
        // "scope", "a.b"], and dots inside the property path survive.
        PropertyType propertyType;
        String propPath;

        // A bare name with no dot cannot name a scope and is rejected here.
        if (referenceParts.length < 2) {
            throw new PropertyReferenceParseException(String.format(
                "Invalid property identifier '%s', no scope specified", rawPath
                )
            );
        }

        // Reference parts length is at most 3
        if (referenceParts[1].contains("[")) {
            // Scope is followed directly by a bracket; the property path starts at the bracket
            String[] propTypeParts = referenceParts[1].split("\\[");
            // For "Label.scope[0].x" the second piece is "scope[0]", so the scope is the text
            // before the bracket.
            propertyType = validatedPropertyScope(propTypeParts[0]);
            // The offset skips the key, its dot and the scope name. For "Label.scope[0].x" that is
            // 5 + 1 + 5 = 11, leaving "[0].x". This works because valueOf succeeded, so name() has
            // the same length as the parsed scope text.
            propPath = fullIdentifier.substring(referenceParts[0].length() + 1 + propertyType.name().length());
        } else {
            // Without a bracket, the scope must be followed by a dot and a path, which is checked
            // next.
            propertyType = validatedPropertyScope(referenceParts[1]);
            if (referenceParts.length < 3) {
                throw new PropertyReferenceParseException(String.format(
                    "Invalid property identifier '%s', no property specified", rawPath
                    )
                );
            }
            // Holds everything after the second dot, e.g. "a.b".
            propPath = referenceParts[2];
        }

        JsonPath propertyPath;
        try {
            // JsonPath signals a malformed path with IllegalArgumentException, which is rewrapped
            // so callers only deal with the parse exception.
            propertyPath = JsonPath.parse(propPath);
        } catch (IllegalArgumentException e) {
            throw new PropertyReferenceParseException(String.format(
                "Invalid property identifier '%s'", propPath
                )
            );
        }

        // The fields are only stored together after every part has validated, so isParsed()
        // implies a complete identifier.
        return new PropertyIdentifier(
            fullIdentifier,
            valueSourceKey,
            propertyType,
            propertyPath
        );
    }

    /**
     * Contains the object who is the owner of a tree, and the tree itself.
     */
    private static class PropertyValueSource {

        private final PropertyTreeOwner source;
        private final PropertyTree tree;

        private PropertyValueSource(PropertyTreeOwner source, PropertyTree tree) {
            this.source = source;
            this.tree = tree;
        }

        /**
         * Uses identity, not equals. Two nulls count as the same, so a reference that stays
         * unresolved does not churn subscriptions or re-notify on every refresh.
         */
        private static boolean isSame(PropertyValueSource a, PropertyValueSource b) {
            if (a == null && b == null) {
                return true;
            }
            if (a == null || b == null) {
                return false;
            }

            return a.source == b.source && a.tree == b.tree;
        }
    }

    private PropertyTreeOwner resolveShortcut() throws PropertyReferenceParseException {
        logger.debugf(
            "Attempting to resolving PropertyReference shortcut '%s' with PropertyType of '%s', for identifier '%s'",
            propertyIdentifier.valueSourceKey,
            propertyIdentifier.propertyType.name(),
            propertyIdentifier.propertyPath
        );

        // An unknown shortcut name throws here, before the switch.
        PropertyShortcut propertyShortcut = validatedPropertyShortcut(propertyIdentifier.valueSourceKey);

        // THIS, VIEW, PAGE and SESSION resolve from the target directly. PARENT needs the target
        // to be a Component that has a parent.
        switch (propertyShortcut) {
            case THIS -> {
                return target;
            }
            case PARENT -> {
                if (target instanceof Component) {
                    Component parent = ((Component) target).getParent();

                    if (parent != null) {
                        return parent;
                    }
                }
                throw new PropertyReferenceParseException(String.format(".parent not valid for %s", target.getName()));
            }
            case VIEW -> {
                final View view = target.getView();

                if (view == null) {
                    throw new PropertyReferenceParseException(String.format(".view not valid for %s", target.getName()));
                }

                return view;
            }
            case PAGE -> {
                final Page page = target.getPage();

                if (page == null) {
                    throw new PropertyReferenceParseException(String.format(".page not valid for %s", target.getName()));
                }

                return page;
            }
            // Unlike the other cases, this one returns the session without a null check.
            case SESSION -> {
                // The session the target belongs to
                return target.getSession();
            }
            // Reached for any PropertyShortcut constant not handled above.
            default -> {
                throw new PropertyReferenceParseException(String.format(
                    "Unsupported property shortcut '%s'", propertyIdentifier.valueSourceKey
                    )
                );
            }
        }
    }

    /**
     * Empty segments are dropped, so "A//B" yields the same two names as "A/B".
     */
    private static Iterator<String> asPathIter(String path) {
        return Iterators.forArray(StringUtils.split(path, '/'));
    }

    private Component locateRelativeComponent(Component relativeTo, String beforeFirstSlash) throws
        PropertyReferenceParseException {

        // With more than two dots the count is dots minus one, so "..." climbs two levels.
        // Otherwise each "../" in the whole raw path is one level, so "../../X" climbs two.
        Component currentComponent = relativeTo;
        // We need to adjust the number if we're using dots
        int upCount = StringUtils.countMatches(beforeFirstSlash, ".") > 2
            ? StringUtils.countMatches(beforeFirstSlash, ".") - 1
            : StringUtils.countMatches(rawPath, "../");

        // A null check comes before each step, so climbing past the root throws instead of failing
        // at the next getParent call.
        while (upCount > 0) {
            if (currentComponent == null) {
                throw new PropertyReferenceParseException(String.format(
                    "Failed attempt to resolve relative Property Reference '%s' for component '%s', hierarchy not deep enough.",
                    rawPath, target.getName()
                    )
                );
            }
            currentComponent = currentComponent.getParent();

            upCount--;
        }

        // Also covers a final getParent that returned null, e.g. climbing exactly one level above
        // the root component.
        if (currentComponent == null) {
            throw new PropertyReferenceParseException(String.format(
                "Failed attempt to resolve relative Property Reference '%s' for component '%s', hierarchy not deep enough.",
                rawPath, target.getName()
                )
            );
        }
        return currentComponent;
    }

    /**
     * Relative references start at the target component, optionally climb ancestors, then descend
     * by child names. This is why non-component targets are rejected.
     */
    private PropertyTreeOwner resolveRelative() throws PropertyReferenceParseException {
        // Relative pathing (start from nearest ancestor)
        logger.debugf("Begin attempt to resolve relative PropertyReference with reference path '%s'", rawPath);
        // string between start of path and first "/"
        String prefix = rawPath.substring(0, rawPath.indexOf('/'));
        // The identifier after the last '/' must match the current or legacy identifier pattern
        // before any lookup is done.
        if (isLegalPropertyIdentifier(propertyIdentifier.fullIdentifier)) {
            if (target instanceof Component) {
                Component currentComponent = (Component) target;

                // A "./" prefix means the search starts from the target itself, so no climbing is
                // done.
                if (!".".equals(prefix)) { // only jump the component if the current component is not intended
                    currentComponent = locateRelativeComponent(currentComponent, prefix);
                }

                // Find the named child below the located component
                String remainingPath = rawPath.substring(rawPath.lastIndexOf("./") + 2);

                // For "../Panel/Label.scope.x" the text after the last "./" is
                // "Panel/Label.scope.x", and the part before the first dot is "Panel/Label". That
                // part is split into ["Panel", "Label"] for the child search.
                String componentPath = remainingPath.substring(0, remainingPath.indexOf('.'));

                PerspectiveElement component = currentComponent.findChildByName(asPathIter(componentPath)).orElseThrow(
                    () -> new PropertyReferenceParseException());

                // The found child is used as the tree owner through a cast.
                return (PropertyTreeOwner) component;
            } else {
                throw new PropertyReferenceParseException("Cannot use relative reference for non-component target.");
            }
        } else {
            throw new PropertyReferenceParseException(String.format(
                "Attempted to create property reference, but property identifier '%s' was not a valid format.",
                propertyIdentifier.propertyPath
                )
            );
        }
    }

    private PropertyTreeOwner resolveAbsolute() throws PropertyReferenceParseException {
        // Path is not relative, first part of string is a component path
        logger.debugf("Begin attempting to resolve absolute property reference with path '%s'", rawPath);

        // Everything before the first dot is the component path, e.g. "Root/Label.scope.x" gives
        // "Root/Label", which is looked up from the view.
        String componentPath = rawPath;
        if (rawPath.contains(".")) {
            componentPath = rawPath.substring(0, rawPath.indexOf('.'));
        }

        final View view = target.getView();

        if (view == null) {
            throw new PropertyReferenceParseException("Cannot use absolute path reference outside of view.");
        }

        Optional<PerspectiveElement> propertyTreeOwner = view.findChildByPath(componentPath);

        final String errorMessage = String.format(
            "Illegally formatted identifier '%s'.  Identifier should follow the format <name>.<scope>.<property path>." +
            " Name must begin with letter or underscore, contain only letters, numbers and underscores, " +
            "and must specify the property category (props, meta, custom, position) before the property.",
            propertyIdentifier.fullIdentifier
        );

        // A missing component is reported with the identifier format message, since a malformed
        // name is one way to miss.
        return propertyTreeOwner.orElseThrow(() -> new PropertyReferenceParseException(errorMessage));
    }

    /**
     * Runs on every refresh and in getRefPair, so lookups reflect the current component names and
     * hierarchy.
     */
    private PropertyValueSource resolvePropertyValueSource() throws PropertyReferenceParseException {
        // First find the owner of the referenced property tree
        PropertyTreeOwner propertyTreeOwner;

        // The order of the checks matters: shortcut patterns are tried first, then relative ones,
        // then absolute ones. Each kind accepts both the current and the legacy pattern.
        if (PropertyRef.SHORTCUT.matcher(rawPath).matches() ||
            LegacyPropertyRef.SHORTCUT.matcher(rawPath).matches()) {
            propertyTreeOwner = resolveShortcut();
        } else if (PropertyRef.RELATIVE.matcher(rawPath).matches() ||
            LegacyPropertyRef.RELATIVE.matcher(rawPath).matches()) {
            propertyTreeOwner = resolveRelative();
        } else if (PropertyRef.ABSOLUTE.matcher(rawPath).matches() ||
            LegacyPropertyRef.ABSOLUTE.matcher(rawPath).matches()) {
            propertyTreeOwner = resolveAbsolute();
        } else {
            throw new PropertyReferenceParseException(String.format(
                "Property Reference for '%s' with reference '%s' could not be resolved: unable to determine resolution type",
                target.getName(),
                rawPath
                )
            );
        }

        // Now we can get the tree
        PropertyTree tree = propertyTreeOwner.getPropertyTreeOf(propertyIdentifier.propertyType);

        // Both the owner and its tree are kept so isSame can detect a change in either.
        return new PropertyValueSource(propertyTreeOwner, tree);
    }

    /**
     * Meant to be called right after valueSource is replaced, so that the listener always belongs
     * to the current tree.
     */
    private void subscribe() {
        // we'll only subscribe if it's an existing path.
        if (isResolved()) {
            listener = valueSource.tree.subscribe(propertyIdentifier.propertyPath, acceptableOrigins, subscriber, true);
        } else {
            logger.warnf(
                "Unable to subscribe to invalid PropertyReference with path '%s', bound to:\n%s",
                rawPath,
                valueSource != null ? valueSource.toString() : "<null>"
            );
        }
    }

    /**
     * Only refresh assigns valueSource. Resolution is therefore false before startup or
     * resolveReference, and again after a refresh whose lookup failed.
     */
    public boolean isResolved() {
        return valueSource != null;
    }

    /**
     * The element and property this reference points at, when the path parses and its owner is
     * found; the reference need not be started.
     */
    public Optional<Pair<PerspectiveElement, PropertyKey>> getRefPair() {
        // Without a parsed identifier there is no scope or path to build a PropertyKey from.
        if (!isParsed()) {
            return Optional.empty();
        }
        try {
            // When not yet resolved, the owner is looked up on the fly. The result is not stored
            // and nothing is subscribed, so calling this has no side effects on the reference.
            PropertyTreeOwner owner = isResolved() ? valueSource.source : resolvePropertyValueSource().source;
            // Owners that are not PerspectiveElements yield empty, as do lookups that fail.
            if (owner instanceof PerspectiveElement) {
                return Optional.of(Pair.of(
                    (PerspectiveElement) owner,
                    new PropertyKey(propertyIdentifier.propertyType, propertyIdentifier.propertyPath.toString())
                ));
            }
        } catch (PropertyReferenceParseException e) {
            logger.debugf("Property Reference '%s' could not be resolved", rawPath, e);
        }
        return Optional.empty();
    }

    public View getView() {
        return target.getView();
    }

    /**
     * Only valid once isResolved() is true; valueSource is null otherwise.
     */
    public PropertyTree getPropertyTree() {
        return valueSource.tree;
    }
    /**
     * Only valid once isParsed() is true; propertyIdentifier is null otherwise.
     */
    public JsonPath getPropertyPath() {
        return propertyIdentifier.propertyPath;
    }

    /**
     * True when the reference resolves to the target itself, with the same scope and the same path
     * string as the given key, i.e. the target reading one of its own properties.
     */
    public boolean isPropertySelfReference(PropertyKey targetProperty) {
        return isResolved()
            && valueSource.source == target
            && Objects.equals(targetProperty.scope, propertyIdentifier.propertyType)
            && Objects.equals(targetProperty.path, propertyIdentifier.propertyPath.toString());
    }

    /**
     * An empty string fails before either pattern is tried.
     */
    private static boolean isLegalPropertyIdentifier(String path) {
        return StringUtils.isNotEmpty(path) && (PropertyRef.IDENTIFIER.matcher(path).matches()
            || LegacyPropertyRef.IDENTIFIER.matcher(path).matches());
    }

    public String getRawPath() {
        return rawPath;
    }

    private void unsubscribe() {
        if (listener != null) {
            logger.debugf("Unsubscribing old listener for path '%s'.", rawPath);

            listener.unsubscribe();
            // Cleared so a second unsubscribe, e.g. one from refresh and then one from shutdown,
            // does nothing.
            listener = null;
        }
    }

    public Optional<QualifiedValue> read() {
        // Unparsed references can never be resolved, since refresh returns early for them. The
        // null path therefore always ends in the empty branch of read(JsonPath).
        return read(isParsed() ? propertyIdentifier.propertyPath : null);
    }

    /**
     * Reads any path in the resolved tree, not only the referenced one; the change event built in
     * refresh uses this.
     */
    public Optional<QualifiedValue> read(JsonPath path) {
        Optional<QualifiedValue> result;

        if (isResolved()) {
            result = valueSource.tree.read(path);
        } else {
            logger.warnf("PropertyReference failed to read value.");
            logger.debugf(this.toString());
            result = Optional.empty();
        }

        return result;
    }

    /**
     * Resolves the reference path now and hands the subscriber the resolved starting value; startup
     * then finds it already resolved.
     */
    public void resolveReference() {
        refresh(true);
    }

    /**
     * notify is false at startup and true for explicit resolution and rename events. A changed
     * resolution then only reaches the subscriber outside startup.
     */
    void refresh(boolean notify) {
        logger.tracef(
            "Refreshing Property Reference for '%s' with reference '%s'",
            target.getName(),
            rawPath
        );

        // Unparsed references keep valueSource null forever, so they never subscribe.
        if (!isParsed()) {
            logger.debugf(
                "Unable to refresh Property Reference for '%s' with reference '%s': property is not parsed",
                target.getName(),
                rawPath
            );
            return;
        }

        PropertyValueSource newValueSource;
        try {
            newValueSource = resolvePropertyValueSource();
        } catch (PropertyReferenceParseException e) {
            logger.debugf(
                "Unable to refresh Property Reference for '%s' with reference '%s': unable to resolve property",
                target.getName(),
                rawPath, e
            );
            // A failed lookup counts as resolving to nothing. If the reference was resolved
            // before, the next steps drop its subscription and notify, so the subscriber stops
            // seeing the old tree.
            newValueSource = null;
        }

        // Skips re-subscribing when the same owner and tree are found again. For example, startup
        // after resolveReference does nothing.
        if (PropertyValueSource.isSame(valueSource, newValueSource)) {
            logger.debugf(
                "Will not refresh Property Reference for '%s' with reference '%s': property resolution unchanged",
                target.getName(),
                rawPath
            );
        } else {
            logger.debugf(
                "Refreshing Property Reference for '%s' with reference '%s'",
                target.getName(),
                rawPath
            );

            // The old listener is removed before valueSource changes, because afterwards the old
            // tree is no longer reachable from this object.
            unsubscribe();
            valueSource = newValueSource;
            subscribe();

            // The value source changed, so let the subscriber know the value may have changed too.
            if (notify) {
                // The event covers the referenced path. Its value reader uses read(), so values
                // come from the new tree. When nothing resolved, they come back as a value derived
                // from QualifiedValue.NOT_FOUND.
                this.subscriber.accept(new PropertyTreeChangeEvent(
                    this.propertyIdentifier.propertyPath,
                    this.propertyIdentifier.propertyPath,
                    null,
                    Origin.Session,
                    p -> this.read(p).orElseGet(QualifiedValue.NOT_FOUND::derive),
                    this,
                    true
                ));
            }

        }

    }

    /**
     * Renames can change which component a relative or absolute path finds, so the reference is
     * resolved again.
     */
    private void onComponentNameChange(ComponentNameChangeEvent event) {
        refresh(true);

    }

    @Override
    protected void onStartup() {
        // No notification is sent here. If resolveReference already ran, this call finds the same
        // resolution and does nothing.
        refresh(false);

        // Without a view, rename events are not observed, and the reference stays on whatever
        // startup resolved.
        View view = target.getView();
        if (view == null) {
            logger.debug("Unable to register view structure change listener: view is null");
        } else {
            componentNameChangeSubscription = view.getViewEventManager().subscribe(ComponentNameChangeEvent.class, this::onComponentNameChange);
        }
    }

    @Override
    protected void onShutdown() {
        // The rename subscription is cancelled first so no refresh can re-subscribe after the tree
        // listener is removed.
        Optional.ofNullable(componentNameChangeSubscription).ifPresent(EventManager.Subscription::unsubscribe);
        unsubscribe();
    }

    /**
     * An inner class, so every message embeds the enclosing reference's target name and raw path.
     */
    public class PropertyReferenceParseException extends Exception {

        PropertyReferenceParseException() {
            super(String.format(
                "Failed to initialize binding on component '%s', given path of '%s'", target.getName(), rawPath
                )
            );
        }

        PropertyReferenceParseException(String msgDetails) {
            super(String.format(
                "Failed to initialize binding on component '%s', given path of '%s'. %s",
                target.getName(),
                rawPath,
                msgDetails
                )
            );
        }
    }

    /**
     * Field values are printed only when present: valueSource shows null before resolution, and
     * the identifier parts only appear once the path has parsed.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PropertyReference {");
        sb.append("rawPath='").append(rawPath).append('\'');
        sb.append(", target=").append(target.getName());
        sb.append(", valueSource=").append(valueSource == null ? null : valueSource.toString());
        if (propertyIdentifier != null) {
            sb.append(", fullIdentifier='").append(propertyIdentifier.fullIdentifier).append('\'');
            sb.append(", valueSourceKey='").append(propertyIdentifier.valueSourceKey).append('\'');
            sb.append(", propertyType=").append(propertyIdentifier.propertyType != null ? propertyIdentifier.propertyType.name() : "<unknown>");
            sb.append(", propertyPath='").append(propertyIdentifier.propertyPath).append('\'');
        }
        sb.append('}');
        return sb.toString();
    }
}

package com.garvozo.perspective.gateway.api;

import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A component always sits under a view. The defaults below assume this and walk component to view,
 * page, then session.
 */
public interface Component extends PerspectiveElement {

    String MDC_COMPONENT = "component";

    /**
     * Component's parent. If component does not have a parent, {@code null} will be returned.
     */
    @Nullable
    Component getParent();

    /**
     * Retrieves a child component by index or {@code Optional.empty()} if no child at that index.
     */
    Optional<Component> getChild(int index);

    /**
     * Retrieves a collection of child components.
     */
    Collection<Component> getChildren();


    /**
     * Resolves a child element by following the iterator's path segments, consuming them as it
     * goes.
     */
    Optional<PerspectiveElement> findChildByName(@Nonnull Iterator<String> path);

    Optional<ExtensionFunction> findExtensionFunction(String name);

    @Override
    @Nullable
    default Page getPage() {
        View view = getView();
        // These are assertions only. With assertions off, a null view or page becomes a
        // NullPointerException instead.
        assert view != null;
        return view.getPage();
    }

    @Override
    @Nonnull
    default Session getSession() {
        Page page = getPage();
        assert page != null;
        return page.getSession();
    }

    void fireEvent(String eventCategory, String eventName, Object event);

    String getComponentAddressPath();

    /** The component's type id, such as "ia.display.label". */
    String getType();
}

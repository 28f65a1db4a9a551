package com.garvozo.perspective.designer.model;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Represents a path to a component.
 */
public class ComponentPath {

    public static final String SESSION_SHORTCUT = "session";
    public static final String VIEW_SHORTCUT = "view";
    public static final String PAGE_SHORTCUT = "page";
    public static final String THIS_SHORTCUT = "this";
    public static final String PARENT_SHORTCUT = "parent";

    public static final ComponentPath VIEW = new ComponentPath(VIEW_SHORTCUT);
    public static final ComponentPath PAGE = new ComponentPath(PAGE_SHORTCUT);
    public static final ComponentPath THIS = new ComponentPath(THIS_SHORTCUT);
    public static final ComponentPath PARENT = new ComponentPath(PARENT_SHORTCUT);

    private final List<String> parts;

    /**
     * The varargs array is wrapped by Arrays.asList, so the path is fixed-size and writes into the
     * array show through.
     */
    public ComponentPath(String... parts) {
        this(Arrays.asList(parts));
    }

    public ComponentPath(List<String> parts) {
        // The list is stored as given, not copied, so later changes by the caller alter this path.
        this.parts = parts;
        if (parts.isEmpty()) {
            throw new IllegalArgumentException("Empty path not allowed");
        }
    }

    /**
     * Returns the last part of the component path.
     *
     * @return the last part of the component path.
     */
    public String getLastPart() {
        // no need to check for size. There's a check in constructor
        return parts.get(parts.size() - 1);
    }

    /**
     * Returns a list of strings, where each string represents elements of the component path.
     *
     * @return a list of strings, where each string represents an element of the component path.
     */
    public List<String> getParts() {
        return parts;
    }

    /**
     * Returns true if this path consists of exactly the given single part.
     */
    private boolean isShortcut(@NonNull String shortcut) {
        return parts.size() == 1 && shortcut.equals(parts.get(0));
    }

    /**
     * Returns true if this refers to the session.
     *
     * @return true if this refers to the session.
     */
    public boolean isSession() {
        return isShortcut(SESSION_SHORTCUT);
    }

    /**
     * Returns true if this refers to the page.
     *
     * @return true if this refers to the page.
     */
    public boolean isPage() {
        return isShortcut(PAGE_SHORTCUT);
    }

    /**
     * Returns true if this refers to the view.
     *
     * @return true if this refers to the view.
     */
    public boolean isView() {
        return isShortcut(VIEW_SHORTCUT);
    }

    /**
     * Returns true if this refers to the parent.
     *
     * @return true if this refers to the parent.
     */
    public boolean isParent() {
        return isShortcut(PARENT_SHORTCUT);
    }

    /**
     * Returns true if this refers to the component itself.
     *
     * @return true if this refers to the component itself.
     */
    public boolean isThis() {
        return isShortcut(THIS_SHORTCUT);
    }

    /**
     * Returns true if this refers to the session, the page, view, the parent, or this.
     *
     * @return true, if this refers to the session, the page, view, the parent, or this.
     */
    public boolean isAnyShortcut() {
        return isSession() || isPage() || isView() || isParent() || isThis();
    }

    public boolean isRelative(){
        // A path is relative if it is "parent", "this", or its first part starts with a dot, such
        // as "." or "..".
        return isParent() || isThis() || parts.get(0).startsWith(".");
    }

    /**
     * Both paths must be absolute. View and page targets map to their shortcuts, an equal path
     * maps to "this", and the direct parent maps to "parent".
     */
    public ComponentPath relativePathTo(ComponentPath destination) {
        if(isRelative() || destination.isRelative()) {
            throw new IllegalArgumentException("Only absolute paths may be used to create a new relative path.");
        }

        if (destination.isView()) {
            return VIEW;
        }

        if (destination.isPage()) {
            return PAGE;
        }

        if (equals(destination)) {
            return THIS;
        }

        if (isView()) {
            // we know destination is not view from checks above
            return destination; // we cannot know what is above an absolute root view element
        }

        int originSize = this.parts.size();
        int destinationSize = destination.parts.size();

        // For example, from [a, b, c] to [a, b] the destination equals the origin minus its last
        // part, which gives "parent".
        if (destinationSize == originSize - 1) {
            // we may be able to drop the last part
            if (destination.parts.equals(this.parts.subList(0, originSize - 1))) {
                return PARENT;
            }
        }

        // A single-part destination is a root-level path, so it is returned as-is in absolute
        // form.
        if (destination.getParts().size() == 1) {
            return destination;
        }

        // we know destination has at least two elements due to the single element check above
        LinkedList<String> commonAncestor = longestCommonLeadingSubsequence(this.parts, destination.parts);

        if(commonAncestor.isEmpty()) {
            return destination;
        }else if(commonAncestor.equals(destination.parts)){
            // short circuit for ancestor case
            commonAncestor.removeLast();
        }

        int sharedSize = commonAncestor.size();
        LinkedList<String> destinationRelative = new LinkedList<>(destination.parts.subList(sharedSize, destinationSize));
        if(destinationRelative.isEmpty()) {
            return destination;
        } else if(sharedSize == originSize) {
            destinationRelative.addFirst(".");
        } else {
            assert sharedSize < originSize;
            // For example, from [a, b, c] to [a, x] with one shared part, the result is "...",
            // which is 3 - 1 + 1 dots, followed by x.
            destinationRelative.addFirst(StringUtils.repeat('.', originSize - sharedSize + 1)); // + 1 for the extra "." for self reference
        }
        return new ComponentPath(destinationRelative);
    }

    /**
     * This collects the equal leading elements of both lists, stopping at the first mismatch;
     * Objects.equals lets null parts compare.
     */
    private LinkedList<String> longestCommonLeadingSubsequence(List<String> listA, List<String> listB){
        int size = Math.min(listA.size(), listB.size());
        int index = 0;
        LinkedList<String> common = new LinkedList<>();
        while(index < size && Objects.equals(listA.get(index), listB.get(index))) {
            common.add(listA.get(index++));
        }
        return common;
    }

    @Override
    public boolean equals(Object obj) {
        // equals and hashCode both use the parts, so equal paths hash alike in sets or maps.
        return obj instanceof ComponentPath && ((ComponentPath) obj).parts.equals(parts);
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }

    @Override
    public String toString() {
        // Shortcuts and relative paths are joined without a leading slash; absolute paths get one,
        // so [a, b] prints as "/a/b".
        if (isAnyShortcut() || isRelative()) {
            // shortcut or relative path, return as-is
            return StringUtils.join(parts, "/");
        }
        return "/" + StringUtils.join(parts, "/");
    }
}

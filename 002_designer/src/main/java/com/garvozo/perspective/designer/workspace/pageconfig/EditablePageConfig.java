/*
 * Holds a mutable copy of one page, or of the shared docks, while the page configuration list is
 * edited. The constructors copy the URL, view, title, corner priority, handle duration and four
 * side lists out of the given config. createDocksConfig and createPageConfig build new config
 * objects from the current state. Scalar setters go through set, which fires a state change only
 * when the value differs, while setSide fires on every call.
 */
package com.garvozo.perspective.designer.workspace.pageconfig;

import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.perspective.common.config.DockCornerPriority;
import com.garvozo.perspective.common.config.DockedViewConfig;
import com.garvozo.perspective.common.config.DocksConfig;
import com.garvozo.perspective.common.config.PageConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * One row of the page configuration list while it is edited: either the shared docks, or one page
 * (its URL, primary view, title and its own docks). Every edit tells the change listeners, with
 * this object as the event source. createDocksConfig and createPageConfig give the config back.
 */
public class EditablePageConfig extends AbstractChangeable {

    /**
     * True only for the shared docks row, which has an empty URL, view and title and shows as
     * "shared docks".
     */
    private final boolean sharedDocks;
    private String url;
    private String view;
    private String title;
    private DockCornerPriority cornerPriority;
    /**
     * Has no setter, so it passes from the source docks to createDocksConfig unchanged.
     */
    private final int showHandleDuration;

    /**
     * Each side list belongs to this object, made by copy in the constructor and in setSide; being
     * public, a direct edit to it fires no change.
     */
    public List<DockedViewConfig> top;
    public List<DockedViewConfig> bottom;
    public List<DockedViewConfig> left;
    public List<DockedViewConfig> right;

    /**
     * The shared docks row.
     */
    public EditablePageConfig(DocksConfig sharedDocks) {
        this(true, "", "", "", sharedDocks);
    }

    public EditablePageConfig(String url, PageConfig config) {
        this(false, url, config.viewPath, config.title, config.docks);
    }

    private EditablePageConfig(boolean sharedDocks, String url, String view, String title, DocksConfig docks) {
        this.sharedDocks = sharedDocks;
        // A null URL or view becomes "", but the title is kept as given and may stay null.
        this.url = StringUtils.defaultString(url);
        this.view = StringUtils.defaultString(view);
        this.title = title;
        // Without docks, a new DocksConfig supplies the corner priority, handle duration and side
        // lists.
        DocksConfig d = docks != null ? docks : new DocksConfig();
        this.cornerPriority = d.cornerPriority;
        this.showHandleDuration = d.showHandleDuration;
        this.top = copy(d.top);
        this.bottom = copy(d.bottom);
        this.left = copy(d.left);
        this.right = copy(d.right);
    }

    private static List<DockedViewConfig> copy(List<DockedViewConfig> views) {
        // Null gives an empty list; otherwise a shallow copy, so the DockedViewConfig entries
        // themselves are shared.
        return views == null ? new ArrayList<>() : new ArrayList<>(views);
    }

    public boolean isSharedDocks() {
        return sharedDocks;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        set(this.url, url, () -> this.url = url);
    }

    public String getView() {
        return view;
    }

    /**
     * The value is normalized before comparing, so setting null over "" changes nothing and fires
     * nothing.
     */
    public void setView(String view) {
        set(this.view, StringUtils.defaultString(view), () -> this.view = StringUtils.defaultString(view));
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        set(this.title, title, () -> this.title = title);
    }

    public DockCornerPriority getCornerPriority() {
        return cornerPriority;
    }

    public void setCornerPriority(DockCornerPriority cornerPriority) {
        set(this.cornerPriority, cornerPriority, () -> this.cornerPriority = cornerPriority);
    }

    public void setSide(DockSide side, List<DockedViewConfig> views) {
        List<DockedViewConfig> list = copy(views);
        // The list is replaced whole, and the listeners are told even if its contents are
        // unchanged.
        switch (side) {
            case top -> top = list;
            case bottom -> bottom = list;
            case left -> left = list;
            case right -> right = list;
        }
        fireStateChanged();
    }

    /**
     * Only a real change is told to the listeners, so re-setting a value saves nothing.
     */
    private void set(Object oldValue, Object newValue, Runnable assign) {
        // Objects.equals counts two nulls as equal.
        if (!Objects.equals(oldValue, newValue)) {
            assign.run();
            fireStateChanged();
        }
    }

    public DocksConfig createDocksConfig() {
        DocksConfig docks = new DocksConfig();
        docks.cornerPriority = cornerPriority;
        docks.showHandleDuration = showHandleDuration;
        // Fresh lists, so the returned config and this editor never share a side list.
        docks.top = new ArrayList<>(top);
        docks.bottom = new ArrayList<>(bottom);
        docks.left = new ArrayList<>(left);
        docks.right = new ArrayList<>(right);
        return docks;
    }

    public Pair<String, PageConfig> createPageConfig() {
        // The URL is the pair's key; for the shared docks row it is "".
        return Pair.of(url, new PageConfig(view, title, createDocksConfig()));
    }

    @Override
    public String toString() {
        return sharedDocks ? "shared docks" : url;
    }
}

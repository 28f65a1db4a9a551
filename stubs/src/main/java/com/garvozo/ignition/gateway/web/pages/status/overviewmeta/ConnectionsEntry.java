// Stand-in for the host platform's com.garvozo.ignition.gateway.web.pages.status.overviewmeta.ConnectionsEntry (not in the repository).
package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the connections part of the status overview: a title, a link, an icon and lines of text.
 */
public class ConnectionsEntry {

    private final String title;
    private final String link;
    private final String icon;
    private final List<String> lines = new ArrayList<>();

    public ConnectionsEntry(String title, String link, String icon) {
        this.title = title;
        this.link = link;
        this.icon = icon;
    }

    /** Adds a line; with {@code warning} set the line is shown as a warning. */
    public ConnectionsEntry addLine(String text, boolean warning) {
        lines.add(warning ? "!" + text : text);
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getIcon() {
        return icon;
    }

    public List<String> getLines() {
        return lines;
    }
}

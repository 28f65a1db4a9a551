/*
 * Plain holder that pairs a project name with a tab id; both fields are public and mutable.
 */
package com.garvozo.perspective.common;

public class DesignerPageParams {

    public String projectName;
    public String tabId;

    public DesignerPageParams(String projectName, String tabId) {
        this.projectName = projectName;
        this.tabId = tabId;
    }
}

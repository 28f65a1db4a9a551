package com.garvozo.perspective.designer.search;

/**
 * The parts of a view that a find/replace over views can search; ViewSearchProvider offers them as
 * its categories and the view cursors search only the parts picked.
 */
public enum ViewSearchCategories {
    Properties,
    Bindings,
    Scripts,
    Actions
}

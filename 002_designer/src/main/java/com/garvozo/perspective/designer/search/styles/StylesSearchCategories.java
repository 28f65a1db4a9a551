/*
 * Only the Stylesheet category exists for stylesheet searches.
 */
package com.garvozo.perspective.designer.search.styles;

public enum StylesSearchCategories {
    Stylesheet
}

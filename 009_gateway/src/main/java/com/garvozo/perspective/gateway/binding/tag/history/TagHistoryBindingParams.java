/*
 * Carries everything the static execute method needs for one query: the history manager, the query
 * parameters and the output format, or instead only an error message. The two constructors are
 * exclusive. One leaves the message null; the other leaves the other three fields null. execute
 * checks the message first, so it never reads the null query fields.
 */
package com.garvozo.perspective.gateway.binding.tag.history;

import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager;
import com.garvozo.perspective.common.config.binding.TagHistoryBindingConfig;

import java.util.Objects;

/**
 * An immutable parameters object for a Tag History Query
 */
public class TagHistoryBindingParams {

    final TagHistoryManager tagHistoryManager;
    final BasicTagHistoryQueryParams queryParams;
    final TagHistoryBindingConfig.ValueFormat format;
    final String tagsExpressionProblem;

    public TagHistoryBindingParams(
        TagHistoryManager tagHistoryManager,
        BasicTagHistoryQueryParams queryParams,
        TagHistoryBindingConfig.ValueFormat format
    ) {
        this.tagHistoryManager = tagHistoryManager;
        this.queryParams = queryParams;
        this.format = format;
        tagsExpressionProblem = null;
    }

    public TagHistoryBindingParams(
        String tagExpressionProblem
    ) {
        tagHistoryManager = null;
        queryParams = null;
        format = null;
        tagsExpressionProblem = tagExpressionProblem;
    }

    /**
     * equals and hashCode cover all four fields, including the manager, so two params match only
     * when manager, query parameters, format and message are all equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TagHistoryBindingParams that = (TagHistoryBindingParams) o;
        return Objects.equals(tagHistoryManager, that.tagHistoryManager) &&
            Objects.equals(queryParams, that.queryParams) &&
            format == that.format && Objects.equals(tagsExpressionProblem, that.tagsExpressionProblem);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tagHistoryManager, queryParams, format, tagsExpressionProblem);
    }

    /**
     * The manager and the error message are left out, so an error-only instance prints null for
     * both fields.
     */
    @Override
    public String toString() {
        return "TagHistoryBindingParams{" +
            "queryParams=" + queryParams +
            ", format=" + format +
            '}';
    }

}

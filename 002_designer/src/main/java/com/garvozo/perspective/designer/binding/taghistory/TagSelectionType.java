/*
 * Two ways a binding gets its tags: a table or an expression.
 */
package com.garvozo.perspective.designer.binding.taghistory;

enum TagSelectionType {
    Direct,
    Expression
}

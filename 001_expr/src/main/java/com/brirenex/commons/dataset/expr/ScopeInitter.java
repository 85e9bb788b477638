/*
 * Single-method callback that is handed an ExpressionEvaluator to initialise.
 */
package com.brirenex.commons.dataset.expr;

public interface ScopeInitter {
    public void init(ExpressionEvaluator evaluator);
}

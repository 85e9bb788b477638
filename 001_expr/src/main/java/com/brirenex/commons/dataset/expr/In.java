/*
 * Binary membership operator whose only valid name is in and whose result is always BOOLEAN.
 */
package com.brirenex.commons.dataset.expr;

import java.util.Collections;
import java.util.Set;

public class In extends AbstractOperator {
    public final static String IN ="in";

    public boolean isAnyAry() {
        return false;
    }

    public boolean isBinary() {
        return true;
    }

    public boolean isUnary() {
        return false;
    }

    public ExpressionType getExpressionType() {
        return ExpressionType.IN;
    }

    public ObjectType getObjectType() {
        return ObjectType.BOOLEAN;
    }

    public static Set getValidNames() {
        return Collections.singleton(IN);
    }

    protected boolean isValidName(String name) {
        return IN.equals(name);
    }

    /**
     * Renders operand 0, the keyword and operand 1 with no parentheses of its own, so operands a
     * and b give "a in b"; both operands must already be present.
     */
    public String toBaseString() {
        return getOperand(0) + " " + IN + " " + getOperand(1);
    }

    public String toBaseTranslatedString() {
        return getOperand(0).toTranslatedString() + " " + IN + " " + getOperand(1).toTranslatedString();
    }

}

/*
 * Boolean operator for and, or and not, whose name decides its arity: not takes a single operand,
 * while and and or take any number. The static name set backs isValidName. Both string methods
 * join operands with the name in the same way, differing only in whether operands render with
 * toString or toTranslatedString.
 */
package com.brirenex.commons.dataset.expr;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LogicalOperator extends AbstractOperator {
    public static final String AND = "and";
    public static final String OR = "or";
    public static final String NOT = "not";

    private static Set validNames = new HashSet();
    static {
        validNames.add(AND);
        validNames.add(OR);
        validNames.add(NOT);
    }

    public LogicalOperator(String name) {
        setName(name);
    }

    /**
     * isBinary stays false even for a two-operand and or or, which are reported as any-ary
     * instead.
     */
    public boolean isAnyAry() {
        return !getName().equals(NOT);
    }

    public boolean isBinary() {
        return false;
    }

    public boolean isUnary() {
        return getName().equals(NOT);
    }

    public static Set getValidNames() {
        return validNames;
    }

    protected boolean isValidName(String name) {
        return validNames.contains(name);
    }

    public ExpressionType getExpressionType() {
        return ExpressionType.LOGICAL;
    }

    public ObjectType getObjectType() {
        return ObjectType.BOOLEAN;
    }

    /**
     * Puts the operator name between operands, so a, b and c under "and" give "a and b and c", and
     * before the single operand of "not", giving "not a". No parentheses are added here.
     */
    public String toBaseString() {
        StringBuffer s = new StringBuffer();
        Iterator mi = getOperands().iterator();
        boolean first = true;
        while (mi.hasNext()) {
            if (!first) {
                s.append(" " + getName() + " ");
            } else if (isUnary()) {
                s.append(getName() + " ");
            }
            first = false;
            s.append(mi.next().toString());
        }
        return s.toString();
    }

    /**
     * Same layout as toBaseString, but each operand renders with toTranslatedString. With no
     * operands both methods return an empty string; for not with two operands the name goes before
     * the first and between them, giving "not a not b".
     */
    public String toBaseTranslatedString() {
        StringBuffer s = new StringBuffer();
        Iterator mi = getOperands().iterator();
        boolean first = true;
        while (mi.hasNext()) {
            if (!first) {
                s.append(" " + getName() + " ");
            } else if (isUnary()) {
                s.append(getName() + " ");
            }
            first = false;
            Expression expr = (Expression)mi.next();
            s.append(expr.toTranslatedString());
        }
        return s.toString();
    }
}

/*
 * Binary string-matching function limited to startsWith, endsWith and contains; its result type is
 * always BOOLEAN whatever setTypeString stores, and it renders through the inherited string
 * methods.
 */
package com.brirenex.commons.dataset.expr;

import java.util.HashSet;
import java.util.Set;

public class StringMatchOperator extends GenericFunction {

    public final static String STARTS_WITH="startsWith";
    public final static String ENDS_WITH="endsWith";
    public final static String CONTAINS = "contains";

    /**
     * Shared static set that getValidNames returns as is, so callers see, and can change, the same
     * set isValidName checks.
     */
    private static Set<String> validNames = new HashSet<String>();
    static {
        validNames.add(STARTS_WITH);
        validNames.add(ENDS_WITH);
        validNames.add(CONTAINS);
    }

    public StringMatchOperator() {
    }

    /**
     * Unlike GenericFunction, isValidName accepts only the three constants here; the no-argument
     * constructor leaves the name unset.
     */
    public StringMatchOperator(String name) {
        setName(name);
    }

    public boolean isAnyAry() {
        return false;
    }

    public boolean isBinary() {
        return true;
    }

    public boolean isUnary() {
        return false;
    }

    public static Set<String> getValidNames() {
        return validNames;
    }

    protected boolean isValidName(String name) {
        return validNames.contains(name);
    }

    public ExpressionType getExpressionType() {
        return ExpressionType.FUNCTION;
    }

    public ObjectType getObjectType() {
        return ObjectType.BOOLEAN;
    }

    public String toBaseString() {
        return super.toBaseString();
    }

    public String toBaseTranslatedString() {
        return super.toBaseTranslatedString();
    }
}

/*
 * Operator node for a named function that takes any number of operands and accepts any name, typed
 * STRING unless setTypeString changes its result type.
 */
package com.brirenex.commons.dataset.expr;

public class GenericFunction extends AbstractOperator implements Operator {
    private ObjectType objectType = ObjectType.STRING;

    public GenericFunction() {
    }

    public GenericFunction(String op) {
        this();
        setName(op);
    }

    protected boolean isValidName(String name) {
        return true;
    }

    public boolean isAnyAry() {
        return true;
    }

    public boolean isBinary() {
        return false;
    }

    public boolean isUnary() {
        return false;
    }

    public ExpressionType getExpressionType() {
        return ExpressionType.FUNCTION;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public String getTypeString() {
        return objectType.toString();
    }

    /**
     * The string goes through ObjectType.valueOf, so an unknown name yields a newly registered
     * type rather than an error.
     */
    public void setTypeString(String typeString) {
        this.objectType = ObjectType.valueOf(typeString);
    }
}

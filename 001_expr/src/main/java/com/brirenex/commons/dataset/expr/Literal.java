/*
 * Leaf expression holding a constant value with the ObjectType that decides how it prints and
 * compares. String literals print quoted with embedded quotes doubled, other types print their
 * value's toString. compare orders two literals of the same type and reports mismatches as null.
 */
package com.brirenex.commons.dataset.expr;

import java.sql.Timestamp;
import java.util.Date;

public class Literal implements Expression {
    private Object value;
    private ObjectType objectType;

    protected Literal() {
    }

    public Literal(Object value, ObjectType objectType) {
        setValue(value);
        setObjectType(objectType);
    }

    public ExpressionType getExpressionType() {
        return ExpressionType.LITERAL;
    }

    public ObjectType getObjectType() {
        return this.objectType;
    }

    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }


    /**
     * Example: the string it's prints as 'it''s'. The type check uses ObjectType equality, so a
     * type obtained from valueOf with the name String also counts.
     */
    public String toString() {
        if (ObjectType.STRING.equals(objectType)) {
            return "'" + value.toString().replaceAll("'", "''") + "'";
        } else {
            return value.toString();
        }
    }

    public String toTranslatedString() {
        return toString();
    }

    public Expression getProperty(String name) {
        return null;
    }

    /**
     * Returns null, not an exception, when the argument is not a Literal or has a different
     * ObjectType; Range reads that null as not comparable. Numbers are compared as doubles and
     * reduced to -1, 0 or 1, so INTEGER 7 against 10 gives signum(-3.0) = -1. True ranks above
     * false. Types with no branch here, such as SET, throw IllegalArgumentException.
     */
    public Integer compare(Object o) {
        if ((o == null) || (!(o instanceof Literal))) return null;
        Literal l = (Literal)o;
        if (!getObjectType().equals(l.getObjectType())) {
            return null;
        }
        int result;
        if (getObjectType().equals(ObjectType.DATE)) {
            result = ((Date)getValue()).compareTo((Date)l.getValue());
        } else if (getObjectType().equals(ObjectType.TIMESTAMP)) {
            result = ((Timestamp)getValue()).compareTo((Timestamp)l.getValue());
        } else if (getObjectType().equals(ObjectType.STRING)) {
            result = ((String)getValue()).compareTo((String)l.getValue());
        } else if (getObjectType().equals(ObjectType.CHARACTER)) {
            result = ((Character)getValue()).compareTo((Character)l.getValue());
        } else if (getObjectType().equals(ObjectType.INTEGER)
                || getObjectType().equals(ObjectType.DECIMAL)) {
            Number thisNumber = (Number)getValue();
            Number otherNumber = (Number)l.getValue();
            result = (int)Math.signum(thisNumber.doubleValue() - otherNumber.doubleValue());
        } else if (getObjectType().equals(ObjectType.BOOLEAN)) {
            Boolean thisBoolean = (Boolean)getValue();
            Boolean otherBoolean = (Boolean)l.getValue();
            // True > false
            if (thisBoolean.booleanValue() == otherBoolean.booleanValue()) {
                result = 0;
            } else {
                result = thisBoolean.booleanValue() ? 1 : -1;
            }
        } else {
            throw new IllegalArgumentException("Unhandled type for compare: " + getObjectType());
        }
        return new Integer(result);
    }
}

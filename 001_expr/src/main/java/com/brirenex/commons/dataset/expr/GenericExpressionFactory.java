/*
 * Builds expression nodes: each getter returns a new operator, list, range or literal, and the
 * parse methods turn text into date and timestamp values. Functions are looked up in an optional
 * map of prototype operators that are cloned and renamed on each request. GenericFunction is the
 * fallback when no map is set or the name is not in it.
 */
package com.brirenex.commons.dataset.expr;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class GenericExpressionFactory implements ExpressionFactory {
    public final static String STANDARD_DATE_FORMAT = "yyyy-MM-dd";

    private Map<String, Operator> functionMap;

    public Operator getComparisonOperator(String op) {
        return new ComparisonOperator(op);
    }

    public Operator getArithmeticOperator(String op) {
        return new ArithmeticOperator(op);
    }

    public ExpressionList getExpressionList() {
        return new ExpressionList();
    }

    public Operator getInOperator() {
        return new In();
    }

    /**
     * DATE and TIMESTAMP get their own literal classes, so value must then be a Date or a
     * Timestamp or the cast throws ClassCastException; every other type gets a plain Literal.
     */
    public Literal getLiteral(Object value, ObjectType objectType) {
        if (objectType.equals(ObjectType.DATE)) {
            return new DateLiteral((Date)value);
        };
        if (objectType.equals(ObjectType.TIMESTAMP)) {
            return new TimestampLiteral((Timestamp)value);
        }
        return new Literal(value, objectType);
    }

    public Operator getLogicalOperator(String op) {
        return new LogicalOperator(op);
    }

    public Variable createVariable(String name, Expression value) {
        return new Variable(name, value);
    }

    /**
     * A new SimpleDateFormat is made on each call, so no formatter state is shared between calls;
     * text not matching the pattern throws ParseException.
     */
    public Date parseDate(String value) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat(STANDARD_DATE_FORMAT);
        return f.parse(value);
    }

    public Timestamp parseTimestamp(String value) throws ParseException {
        // Timestamp format is "yyyy-MM-dd hh:mm:ss.ffffffff
        return Timestamp.valueOf(value);
    }

    /**
     * The prototype in the map is never handed out: a clone is renamed to the requested name, so
     * one prototype can serve several names and callers can add operands without changing it. Any
     * failure while cloning or renaming becomes IllegalArgumentException.
     */
    public Operator getFunction(String op) {
        Operator opBean = null;
        if (functionMap != null) {
            opBean = functionMap.get(op);
        }
        if (opBean != null) {
            try {
                Operator copy = (Operator)opBean.clone();
                copy.setName(op);
                opBean = copy;
            } catch (Exception e) {
                throw new IllegalArgumentException("problem instantiating op " + op, e);
            }
        } else {
            opBean = new GenericFunction(op);
        }

        return opBean;
    }

    public Map<String, Operator> getFunctionMap() {
        return functionMap;
    }

    public void setFunctionMap(Map<String, Operator> functionMap) {
        this.functionMap = functionMap;
    }

    public Range getRange() {
        return new Range();
    }
}

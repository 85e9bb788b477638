/*
 * Expression for an interval from start to end whose setters keep literal bounds in ascending
 * order. Its own ObjectType is always RANGE. getMemberType reports the type both bounds share, or
 * null when they differ or one is missing.
 */
package com.brirenex.commons.dataset.expr;

public class Range implements Expression {
    private Expression start;
    private Expression end;

    public Range() {
    }

    public Range(Expression start, Expression end) {
        setStart(start);
        setEnd(end);
    }

    public ExpressionType getExpressionType() {
        return ExpressionType.RANGE;
    }

    public ObjectType getObjectType() {
        return ObjectType.RANGE;
    }

    public ObjectType getMemberType() {
        if (getStart() != null && getEnd() != null &&
                getStart().getObjectType().equals(getEnd().getObjectType())) {
            return getStart().getObjectType();
        } else {
            return null;
        }
    }

    public String toString() {
        return "(" + getStart() + ":" + getEnd() + ")";
    }

    public String toTranslatedString() {
System.out.println("toTranslatedString... " + getStart() + " " + getEnd());
System.out.flush();
        return "(" + getStart().toTranslatedString() + ":" + getEnd().toTranslatedString() + ")";
    }

    /**
     * Only the names start and end resolve; any other name gives null.
     */
    public Expression getProperty(String name) {
        if (name.equals("start")) {
            return getStart();
        } else if (name.equals("end")) {
            return getEnd();
        } else {
            return null;
        }
    }

    public Expression getStart() {
        return start;
    }

    public void setStart(Expression start) {
        this.start = start;
        fixOrder();
    }

    public Expression getEnd() {
        return end;
    }

    public void setEnd(Expression end) {
        this.end = end;
        fixOrder();
    }

    /**
     * Runs after each setter, so it takes effect once both bounds are set; non-literal bounds, or
     * literals whose compare returns null, stay as given. Example: setStart(10) then setEnd(3)
     * with INTEGER literals leaves start 3 and end 10. The fields are assigned directly so the
     * setters are not called again.
     */
    private void fixOrder() {
        if (getStart() == null || getEnd() == null ||
                !(getStart() instanceof Literal) ||
                !(getEnd() instanceof Literal)) {
            return;
        }
        Literal startLiteral = (Literal)getStart();
        Integer comparison = startLiteral.compare(getEnd());
        if (comparison == null) {
            return;
        } else if (comparison.intValue() > 0) {
            start = getEnd();
            end = startLiteral;
        }
    }

    public Object getValue() {
        return null;
    }
}

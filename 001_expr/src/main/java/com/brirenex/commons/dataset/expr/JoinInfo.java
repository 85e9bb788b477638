/*
 * Describes one join to another data set: the target data set id, its alias, the join type, a pair
 * of fields and a join condition expression. The join type defaults to inner. toString turns the
 * stored parts into SQL-like text of the form join keyword, target, alias, then the condition in
 * parentheses.
 */
package com.brirenex.commons.dataset.expr;

public class JoinInfo implements Cloneable {
    public static final String INNER = "inner";
    public static final String LEFT_OUTER = "leftOuter";
    public static final String RIGHT_OUTER = "rightOuter";
    public static final String FULL_OUTER = "fullOuter";
    public static final String DEFAULT_JOIN_TYPE = INNER;

    private String alias;
    private String referenceId;
    private String fromField;
    private String toField;
    private String joinType = DEFAULT_JOIN_TYPE;
    private Expression joinExpression;
    private String toDataSetId;

    public JoinInfo() {
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public String getFromField() {
        return fromField;
    }

    public void setFromField(String fromColumn) {
        this.fromField = fromColumn;
    }

    public String getToField() {
        return toField;
    }

    public void setToField(String toColumn) {
        this.toField = toColumn;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /**
     * Builds a new instance field by field rather than calling super.clone; the join expression
     * reference is shared, so changing that expression tree affects both original and copy.
     */
    public Object clone() {
        JoinInfo ji = new JoinInfo();
        ji.alias = alias;
        ji.referenceId = referenceId;
        ji.fromField = fromField;
        ji.joinType = joinType;
        ji.toField = toField;
        ji.joinExpression = joinExpression;
        ji.toDataSetId = toDataSetId;
        return ji;
    }

    public Expression getJoinExpression() {
        return joinExpression;
    }

    public void setJoinExpression(Expression joinExpression) {
        this.joinExpression = joinExpression;
    }

    public void setToDataSetId(String dsid) {
        toDataSetId = dsid;
    }

    public String getToDataSetId() {
        return toDataSetId;
    }

    /**
     * Any join type other than the three outer constants, inner or an unknown string alike, falls
     * back to plain join. Example: leftOuter with target orders, alias o and condition text a = b
     * gives "left outer join orders o on (a = b)", with the condition rendered by
     * toTranslatedString.
     */
    public String toString() {
        String join;
        if (joinType.equals(FULL_OUTER)) {
            join = "full outer join";
        } else if (joinType.equals(LEFT_OUTER)) {
            join = "left outer join";
        } else if (joinType.equals(RIGHT_OUTER)) {
            join = "right outer join";
        } else {
            join = "join";
        }
        return new StringBuffer().append(join).append(' ').append(toDataSetId).append(' ').append(alias).
                append(" on (").append(joinExpression.toTranslatedString()).append(')').toString();
    }
}

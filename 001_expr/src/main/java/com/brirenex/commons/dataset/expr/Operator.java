/*
 * Contract for expression nodes that have a name and an ordered operand list, flags for arity,
 * parentheses and negation, and a clone that the expression factory uses to copy prototype
 * functions.
 */
package com.brirenex.commons.dataset.expr;

import java.util.List;

public interface Operator extends Expression {
    // A simple bean
    public void setName(String name);
    public String getName();
    public List<Expression> getOperands();
    public Expression getOperand(int i);
    public void setOperands(List<Expression> operands);
    public void addOperand(Expression value);
    public boolean isUnary();
    public boolean isBinary();
    public boolean isAnyAry();
    public boolean isParen();
    public void setParen(boolean flag);
    public Object clone();
    public boolean isNot();
    public void setNot(boolean f);
}

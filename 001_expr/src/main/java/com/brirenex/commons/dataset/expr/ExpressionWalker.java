/*
 * Walks an expression tree depth first, sending each node by its expression type to a protected
 * hook that subclasses override. walk raises level before the hook runs and lowers it afterwards,
 * so inside a hook getLevel gives the depth of the node being visited, 1 for the root when a fresh
 * walker starts. The operator hooks, list and range recurse into their children through walk,
 * while variable, substitution and literal are empty leaf hooks. clone is a shallow Object copy,
 * so a copy carries the current level.
 */
package com.brirenex.commons.dataset.expr;

import java.util.Iterator;

public class ExpressionWalker implements Cloneable {
    private int level = 0;

    /**
     * An expression type not named in the switch reaches no hook, but level is still raised and
     * restored. Example: walking and(a, b) sees level 1 in the logical hook and level 2 in each
     * variable hook.
     */
    public void walk(Expression expr) {
        level ++;
        switch (expr.getExpressionType()) {
            case ARITHMETIC:
            case COMPARISON:
            case LOGICAL:
            case IN:
            case FUNCTION:
                operator((Operator)expr);
                break;
            case LIST:
                list((ExpressionList)expr);
                break;
            case RANGE:
                range((Range)expr);
                break;
            case VARIABLE:
                Variable var = (Variable)expr;
                // Substitution variables report the VARIABLE type, so they are told apart from
                // plain variables by their class.
                if (var instanceof SubstitutionVariable) {
                    substitution((SubstitutionVariable)var);
                } else {
                    variable(var);
                }
                break;
            case LITERAL:
                literal((Literal)expr);
                break;
        }
        level --;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Second dispatch on the same type; each cast assumes the type is backed by the matching
     * class, except FUNCTION, which takes any Operator.
     */
    protected void operator(Operator expr) {
        switch (expr.getExpressionType()) {
            case ARITHMETIC:
                arithmetic((ArithmeticOperator)expr);
                break;
            case COMPARISON:
                comparison((ComparisonOperator)expr);
                break;
            case LOGICAL:
                logical((LogicalOperator)expr);
                break;
            case IN:
                in((In)expr);
                break;
            case FUNCTION:
                function(expr);
                break;
        }
    }

    protected void arithmetic(ArithmeticOperator expr) {
        Iterator operands = expr.getOperands().iterator();
        while (operands.hasNext()) {
            Expression op = (Expression)operands.next();
            walk(op);
        }
    }

    protected void function(Operator expr) {
        Iterator operands = expr.getOperands().iterator();
        while (operands.hasNext()) {
            Expression op = (Expression)operands.next();
            walk(op);
        }
    }

    protected void in(In expr) {
        Iterator operands = expr.getOperands().iterator();
        while (operands.hasNext()) {
            Expression op = (Expression)operands.next();
            walk(op);
        }
    }

    protected void logical(LogicalOperator expr) {
        Iterator operands = expr.getOperands().iterator();
        while (operands.hasNext()) {
            Expression op = (Expression)operands.next();
            walk(op);
        }
    }

    protected void comparison(ComparisonOperator expr) {
        Iterator operands = expr.getOperands().iterator();
        while (operands.hasNext()) {
            Expression op = (Expression)operands.next();
            walk(op);
        }
    }

    protected void list(ExpressionList expr) {
        Iterator members = expr.getMembers().iterator();
        while (members.hasNext()) {
            Expression op = (Expression)members.next();
            walk(op);
        }
    }

    /**
     * Start is visited before end; these are the bounds as Range holds them, which its setters may
     * have swapped.
     */
    protected void range(Range expr) {
        walk(expr.getStart());
        walk(expr.getEnd());
    }

    /**
     * Leaf hooks do nothing by default; subclasses override them to inspect or collect leaves.
     */
    protected void variable(Variable expr) {
    }

    protected void substitution(SubstitutionVariable var) {
    }

    protected void literal(Literal expr) {
    }


    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException("unexpected exception", e);
        }
    }
}

/*
 * Holds the shared state of expression operators: a name that each subclass validates, an ordered
 * operand list, and parenthesis and negation flags. toString and toTranslatedString wrap the
 * result of an overridable base form, so a subclass only changes the base form to print infix.
 * Negation is only allowed on boolean-typed operators, and setting it switches parentheses on.
 */
package com.brirenex.commons.dataset.expr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractOperator
	implements Operator, Cloneable {
		
	private String name;
	/**
	 * Operands in order; getOperand indexes straight into this list, so an index past the end
	 * throws IndexOutOfBoundsException.
	 */
	private List<Expression> operands = new ArrayList<Expression>();
	private boolean paren;
	private boolean not;
	public String getName() {
		return name;
	}
	
	public void setName(final String name) {
		if (!isValidName(name))
			throw new IllegalArgumentException("invalid name " + name + " for operator of type " + getClass().getName());
		this.name = name;
	}
	
	public List<Expression> getOperands() {
		return operands;
	}
	
	public Expression getOperand(final int i) {
		return operands.get(i);
	}
	
	/**
	 * A null argument keeps the current list; a non-null list is stored as given, not copied.
	 */
	public void setOperands(final List<Expression> operands) {
		if (operands != null)
			this.operands = operands;
	}
	
	public void addOperand(final Expression expr) {
		operands.add(expr);
	}
	
	protected abstract boolean isValidName(final String name);
	
	/**
	 * Parentheses are applied before negation, so a negated operator prints as not (...) rather
	 * than (not ...).
	 */
	public String toString() {
		String str = toBaseString();
		if (paren)
			str = "(" + str + ")";
		if (isNot())
			str = "not " + str;
		return str;
	}
	
	public String toBaseString() {
		final StringBuffer s = new StringBuffer(name + "(");
		for (int i = 0; i < operands.size(); ++i) 
			s.append((i > 0 ? ", " : "") + getOperand(i).toString());
		s.append(")");
		return s.toString();
	}
	
	public String toTranslatedString() {
		String str = toBaseTranslatedString();
		if (paren)
			str = "(" + str + ")";
		if (isNot())
			str = "not " + str;
		return str;
	}
	
	public String toBaseTranslatedString() {
		final StringBuffer s = new StringBuffer(name + "(");
		for (int i = 0; i < operands.size(); ++i) 
			s.append((i > 0 ? ", " : "") + getOperand(i).toTranslatedString());
		s.append(")");
		return s.toString();
	}
	
	public boolean isParen() {
		return paren;
	}
	
	public void setParen(final boolean paren) {
		this.paren = paren;
	}
	
	public Expression getProperty(final String name) {
		return null;
	}
	
	public Object getValue() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The copy keeps the name and flags but gets a new, empty operand list, so it shares no
	 * operands with the original and its operands must be added again.
	 */
	public Object clone() {
		try {
			final AbstractOperator clone = (AbstractOperator) super.clone();
			clone.setOperands(new ArrayList<Expression>());
			return clone;
		}
		catch (CloneNotSupportedException e) {
			throw new IllegalArgumentException("ack");
		}
	}
	
	public List find(final Comparator comparator) {
		final List result = new ArrayList();
		if (comparator.equals(this))
			result.add(this);
		for (int i = 0; i < operands.size(); ++i) 
			if (comparator.equals(operands.get(i)))
				result.add(operands.get(i));
		return result;
	}	
	
	public boolean isNot() {
		return not;
	}
	
	/**
	 * The type check runs only when negating, so clearing the flag works on any operator; either
	 * way parentheses end up switched on.
	 */
	public void setNot(final boolean not) {
		if (not && !getObjectType().equals(ObjectType.BOOLEAN))
				throw new IllegalArgumentException("trying to put NOT on a non-boolean");
		this.not = not;
		setParen(true);
	}
}

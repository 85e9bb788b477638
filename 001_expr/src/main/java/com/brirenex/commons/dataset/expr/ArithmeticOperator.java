/*
 * Models the four binary arithmetic operators, accepting either the word name or its symbol and
 * printing in infix form. Its result type is integer only when both operands are integer and
 * decimal otherwise, and non-numeric operands are rejected when the type is asked for.
 */
package com.brirenex.commons.dataset.expr;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ArithmeticOperator
	extends AbstractOperator {

	public static final String ADD = "add";
	public static final String SUBTRACT = "subtract";
	public static final String MULTIPLY = "multiply";
	public static final String DIVIDE = "divide";
	
	private static Set<String> validNames = new HashSet<String>();
	/**
	 * Maps a symbol to a name, e.g. + to add; the reverse map, filled from it in the static block,
	 * turns a name back into its symbol for printing.
	 */
	private static Map<String, String> operatorMap; 
	private static Map<String, String> reverseOperatorMap;
	
	static {
		validNames.add(ADD);
		validNames.add(SUBTRACT);
		validNames.add(MULTIPLY);
		validNames.add(DIVIDE);
		operatorMap = new HashMap<String, String>();
		operatorMap.put("+", ADD);
		operatorMap.put("-", SUBTRACT);
		operatorMap.put("*", MULTIPLY);
		operatorMap.put("/", DIVIDE);
		reverseOperatorMap = new HashMap<String, String>();
		for (final Iterator<String> oi = operatorMap.keySet().iterator(); oi.hasNext(); ) {
			final String key = oi.next();
			reverseOperatorMap.put(operatorMap.get(key), key);		
		}	
	}
	
	public ArithmeticOperator() {	
	}
	
	/**
	 * A name outside the valid set is treated as a symbol; an unknown symbol maps to null, which
	 * setName rejects with IllegalArgumentException.
	 */
	public ArithmeticOperator(String name) {
		if (!validNames.contains(name))
			name = operatorMap.get(name);
		setName(name);
	}
	
	public ExpressionType getExpressionType() {
		return ExpressionType.ARITHMETIC;
	}
	
	/**
	 * Needs at least two operands. For integer and decimal the INTEGER test fails, so the result
	 * is DECIMAL; integer divide integer stays INTEGER.
	 */
	public ObjectType getObjectType() {
		final Expression o1 = getOperand(0);
		final Expression o2 = getOperand(1);
		if (!isOperandTypeValid(o1))
			throw new IllegalArgumentException("operand " + o1 + " must be decimal or integer");
		if (!isOperandTypeValid(o2))
			throw new IllegalArgumentException("operand " + o2 + " must be decimal or integer");
		if (o1.getObjectType().equals(ObjectType.INTEGER) &&
			o2.getObjectType().equals(ObjectType.INTEGER))
			return ObjectType.INTEGER;
		else
			return ObjectType.DECIMAL; // simple numeric - any decimal operand results in decimal
	}
	
	private boolean isOperandTypeValid(final Expression operand) {	
		return operand.getObjectType().equals(ObjectType.DECIMAL) || 
		  		operand.getObjectType().equals(ObjectType.INTEGER);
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
	
	protected boolean isValidName(final String name) {
		return validNames.contains(name);
	}
	
	/**
	 * Replaces the name(a, b) form with infix, e.g. operands x and y under subtract give x - y;
	 * operands past the second are not printed.
	 */
	public String toBaseString() {
		return getOperand(0).toString() + " " + reverseOperatorMap.get(getName()) + " "
			+ getOperand(1).toString();
	}
	
	public String toBaseTranslatedString() {
		return getOperand(0).toTranslatedString() + " " + reverseOperatorMap.get(getName()) + " "
			+ getOperand(1).toTranslatedString();
	}	
}

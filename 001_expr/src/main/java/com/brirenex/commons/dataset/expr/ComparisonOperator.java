/*
 * Models the six binary comparison operators, accepting a word name or a symbol such as >= and
 * printing in infix form. Its type is boolean whatever the operands are, so setNot accepts it.
 */
package com.brirenex.commons.dataset.expr;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ComparisonOperator
	extends AbstractOperator {
	
	public static final String EQUALS = "equals";
	public static final String GREATER_OR_EQUAL = "greaterOrEqual";
	public static final String LESS_OR_EQUAL = "lessOrEqual";
	public static final String GREATER = "greater";
	public static final String LESS = "less";
	public static final String NOT_EQUAL = "notEqual";
	
	private static Set<String> validNames = new HashSet<String>();
	/**
	 * Maps a symbol to a name, e.g. != to notEqual; the reverse map built from it gives the symbol
	 * back for printing.
	 */
	private static Map<String, String> operatorMap; 
	private static Map<String, String> reverseOperatorMap;
	
	static {
		validNames.add(EQUALS);
		validNames.add(GREATER_OR_EQUAL);
		validNames.add(LESS_OR_EQUAL);
		validNames.add(NOT_EQUAL);
		validNames.add(GREATER);
		validNames.add(LESS);
		operatorMap = new HashMap<String, String>();
		operatorMap.put(">", GREATER);
		operatorMap.put(">=", GREATER_OR_EQUAL);
		operatorMap.put("<", LESS);
		operatorMap.put("<=", LESS_OR_EQUAL);
		operatorMap.put("==", EQUALS);
		operatorMap.put("!=", NOT_EQUAL);
		reverseOperatorMap = new HashMap<String, String>();
		for (final Iterator<String> oi = operatorMap.keySet().iterator(); oi.hasNext(); ) {
			final String key = oi.next();
			reverseOperatorMap.put(operatorMap.get(key), key);		
		}	
	}
	
	public ComparisonOperator() {	
	}
	
	/**
	 * An unrecognized word is tried as a symbol, and an unknown symbol becomes null, which setName
	 * rejects with IllegalArgumentException.
	 */
	public ComparisonOperator(String name) {
		if (!validNames.contains(name))
			name = operatorMap.get(name);
		setName(name);
	}
	
	public ExpressionType getExpressionType() {
		return ExpressionType.COMPARISON;
	}
	
	public ObjectType getObjectType() {
		return ObjectType.BOOLEAN;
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
	 * Prints the first two operands around the symbol, e.g. greaterOrEqual over a and b gives a >=
	 * b; toTranslatedString then adds any parentheses or not prefix.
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

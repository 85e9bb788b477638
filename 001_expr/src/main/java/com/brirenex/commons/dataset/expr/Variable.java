/*
 * A named node in an expression tree that holds a value expression and optional named child
 * variables. Children point back to their parent, which supplies the dotted display name and, for
 * a node without its own, the evaluator.
 */
package com.brirenex.commons.dataset.expr;

import java.util.LinkedHashMap;
import java.util.Map;

public class Variable implements Expression {
	
	private String name;
	private Expression valueExpression;
	private ExpressionEvaluator evaluator;
	private Variable parent;
	/**
	 * Created on the first setProperty call and keeps insertion order; until then it is null, so
	 * getProperty returns null.
	 */
	private Map<java.lang.String, Variable> propertyMap;
	
	
	public Variable(String name, Expression valueExpression)
	{
		this.name = name;
		this.valueExpression = valueExpression;
	}
	
	public ObjectType getObjectType() {
		if(valueExpression != null)
			return valueExpression.getObjectType();
		return null;
	}

	public ExpressionType getExpressionType() {
		return ExpressionType.VARIABLE;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
		
	public Expression getValueExpression() {
		return valueExpression;
	}

	public void setValueExpression(Expression valueExpression) {
		this.valueExpression = valueExpression;
	}

	public Object getValue() {
		return valueExpression == null? null: valueExpression.getValue();
	}

	@Override
	public String toString()
	{
		// Walks up the parent chain: a child "name" under "customer" under "order" prints as
		// "order.customer.name".
		if(getParent() != null)
			return getParent().toString() + "." + getName();
		return getName();
	}

	public String toTranslatedString() {
		return toString();
	}
	
	public Expression getProperty(String name)
	{
		return propertyMap == null? null: propertyMap.get(name);
	}
	
	public void setProperty(String name, Variable value)
	{
		if(propertyMap == null)
			propertyMap = new LinkedHashMap<java.lang.String, Variable>();
		value.setParent(this);
		propertyMap.put(name, value);
	}
	
	public void setEvaluator(ExpressionEvaluator evaluator)
	{
		this.evaluator = evaluator;
	}
	
	public ExpressionEvaluator getEvaluator()
	{
		// Uses the nearest ancestor's evaluator, so one evaluator set on the root serves the whole
		// tree.
		if(evaluator == null && getParent() != null)
			return getParent().getEvaluator();
		return evaluator;
	}

	public Variable getParent() {
		return parent;
	}

	public void setParent(Variable parent) {
		this.parent = parent;
	}

	/**
	 * Copies this node's fields into the given expression, which must be a Variable or the cast
	 * throws ClassCastException. Child properties are not copied.
	 */
	public void copy(Expression newExp) {
		Variable v = (Variable) newExp;
		v.evaluator = evaluator;
		v.name = name;
		v.parent = parent;
		v.valueExpression = valueExpression;
	}

	public String getFullName() {
		return toString();
	}

}

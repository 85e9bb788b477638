/*
 * Supplies each literal, operator, list, range and variable the evaluator builds, and parses date
 * and timestamp text, so an implementation chooses the concrete classes and parsing rules used
 * along the whole evaluator chain.
 */
package com.brirenex.commons.dataset.expr;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

public interface ExpressionFactory {
	
	
	public Literal getLiteral(Object value, ObjectType objectType);
	
	public Operator getLogicalOperator(String name);

	public Operator getComparisonOperator(String name);

	public Operator getArithmeticOperator(String name);
	
	public Operator getInOperator();

	public ExpressionList getExpressionList();
	
	public Date parseDate(String value) 
		throws ParseException;
	
	public Timestamp parseTimestamp(String value)
		throws ParseException;
	
	public Variable createVariable(String name, Expression value);
	
	public Operator getFunction(final String functionName);
	
	public Range getRange();
}

package com.brirenex.commons.dataset.expr;

/**
 * A node of a dataset expression tree. getObjectType may return null when the type is unknown.
 */
public interface Expression
	extends Cloneable {

	/* 
	 * IMPORTANT!  if you add a new expression type here,
	 * be sure to add support for it everywhere that switches
	 * on expression type
	 */
	public enum ExpressionType {
		LITERAL,
		VARIABLE,
		FIELD,
		DATASET,
		RANGE,
		LIST,
		COMPARISON,
		LOGICAL,
		ARITHMETIC,
		IN,
		FUNCTION
	}
	
	public ExpressionType getExpressionType();
	
	/**
	 * returns the type of the return object when/if evaluated.  type might 
	 * be unknown - watch for NPEs
	 */
	
	public ObjectType getObjectType();
		
	public Expression getProperty(String propertyName);
	
	public Object getValue();
	
	public String toTranslatedString();
}

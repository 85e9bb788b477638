/*
 * Creates and parses expressions and holds the variables they refer to. Literals and operators are
 * built by an ExpressionFactory, and text is parsed by an ANTLR lexer and parser that are given
 * this evaluator and its factory. Evaluators form a chain through base: the factory, type mapper,
 * date and timestamp formats and variable lookups fall back to the base when unset locally. New
 * top-level variables go into the local scope, so a derived evaluator sees its parent's variables
 * and can shadow them without changing the parent's map.
 */
package com.brirenex.commons.dataset.expr;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.CommonTokenStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExpressionEvaluator  {
	
	private static final Log log = LogFactory.getLog(ExpressionEvaluator.class);

	private String dateFormat;
	private String timestampFormat;
		
	private ObjectTypeMapper objectTypeMapper;
	/**
	 * Local variables by name, in insertion order; lookups fall back to base, but getVariables
	 * copies only this map.
	 */
	private Map<String, Variable> scope = new LinkedHashMap<String, Variable>();
	private ExpressionEvaluator base;
	private List<ScopeInitter> scopeInitterList;
	
	private ExpressionFactory expressionFactory;
	
	public ExpressionEvaluator() {		
	}
	
	public ExpressionEvaluator(final ExpressionEvaluator base) {
		this.base = base;
	}
	
	/**
	 * builds an operator tree from a sequence of expressions; non-any-ary
	 * operators are nested on the left as more operands arrive
	 */
	public class LazyBuilder {
		
		private CreateOperator c;
		private Expression first;
		private Operator newOne;
		/**
		 * Set by the first add; the expression given then becomes the left operand of the first
		 * operator created.
		 */
		private boolean started;
		
		public LazyBuilder(final CreateOperator c) {
			this.c = c;
		}
		
		public void add(final Expression e) {
			add(e, null);
		}
		
		/**
		 * The operator name given with the first expression is ignored, since no operator exists
		 * yet. With a binary operator: add(a), add(b, "+") builds a + b, and add(c, "-") wraps
		 * that as (a + b) - c, nesting to the left. If the current operator is any-ary, later
		 * expressions join it as more operands and their names are not used.
		 */
		public void add(final Expression e, final String opName) {			
			if (!started) {
				first = e;
				started = true;
			}
			else { 
				if (newOne == null) { // first time
					newOne = c.create(opName);
					newOne.addOperand(first);
					newOne.addOperand(e);
				}
				else {
					if (!newOne.isAnyAry()) {
						final Operator oldOne = newOne;
						newOne = c.create(opName);
						newOne.addOperand(oldOne);
					}
					newOne.addOperand(e);
				}
			}
		}
		
		/**
		 * After a single add the expression comes back unwrapped, since no operator was created.
		 */
		public Expression result() {
			if (newOne != null)
				return newOne;
			else
				return first;
		}
	}

	/**
	 * Lets the caller choose which operator a name produces; it is called once for each new
	 * operator, with the name passed to add.
	 */
	public interface CreateOperator {
		public Operator create(final String opName);
	}
	
	public LazyBuilder getLazyBuilder(final CreateOperator op) {
		return new LazyBuilder(op);
	}

	public void setObjectTypeMapper(final ObjectTypeMapper objectTypeMapper) {
		this.objectTypeMapper = objectTypeMapper;
	}
	
	public ObjectTypeMapper getObjectTypeMapper() {
		return this.objectTypeMapper;
	}

	public ExpressionEvaluator getBase() {
		return this.base;
	}
	
	/**
	 * maps a java type (a string) to an expression object type,
	 * falling back to the base evaluator
	 */
	public ObjectType getObjectType(final String javaType) {
		// A local mapper answers alone, even when it returns null; the base chain is asked only
		// when no mapper is set, and with neither the result is null.
		if (objectTypeMapper != null) {
			return objectTypeMapper.getObjectType(javaType);
		}
		else if (base != null)
			return base.getObjectType(javaType);
		else
			return null;
	}
	
	/**
	 * new Integer throws NumberFormatException for non-numeric text or values outside int range.
	 */
	public Expression getInteger(final String value) {
		return getInteger(new Integer(value));
	}
	
	public Expression getInteger(final Integer value) {
		return getExpressionFactory().getLiteral(value, ObjectType.INTEGER);
	}

	/**
	 * Builds the Literal directly rather than through the factory, still typed INTEGER, so values
	 * beyond int range are kept exactly.
	 */
	public Expression getBigInteger(final String value) {
		final BigInteger bigIntValue = new BigInteger(value);
		return new Literal(bigIntValue, ObjectType.INTEGER);
	}
	
	/**
	 * The text is read as a Double, so the decimal literal holds a double value.
	 */
	public Expression getDecimal(final String value) {
		return getDecimal(new Double(value));
	}
		
	public Expression getDecimal(final Number value) {
		return getExpressionFactory().getLiteral(value, ObjectType.DECIMAL);
	}	
	
	public Expression getString(final String value) {
		return getExpressionFactory().getLiteral(value, ObjectType.STRING);
	}
	
	/**
	 * Boolean.valueOf gives true only for true in any letter case; any other text, null included,
	 * becomes false.
	 */
	public Expression getBoolean(final String value) {
		return getBoolean(Boolean.valueOf(value));
	}

	public Expression getBoolean(final Boolean value) {
		return getExpressionFactory().getLiteral(value, ObjectType.BOOLEAN);
	}
	
	public Expression getCharacter(final Character value) {
		return getExpressionFactory().getLiteral(value, ObjectType.CHARACTER);
	}
	
	/**
	 * Only the first character is kept; an empty string throws StringIndexOutOfBoundsException.
	 */
	public Expression getCharacter(final String value) {
		return getCharacter(new Character(value.charAt(0)));
	}
	
	public Expression getDate(final String value) 
		throws ParseException {
		final Date d = getExpressionFactory().parseDate(value);
		return getDate(d);
	}
	
	public Expression getDate(final Date value) {
		return getExpressionFactory().getLiteral(value, ObjectType.DATE);
	}

	public Expression getTimestamp(final String value) 
		throws ParseException {
		final Timestamp ts = getExpressionFactory().parseTimestamp(value);
		return getTimestamp(ts);
	}
	
	public Expression getTimestamp(final Timestamp value) {
		return getExpressionFactory().getLiteral(value, ObjectType.TIMESTAMP);
	}

	public ExpressionList getList() {
		return getExpressionFactory().getExpressionList();
	}
	
	/**
	 * wraps a java value in a literal of the matching object type
	 */
	public Expression getLiteral(final Object o) {
		// Order matters: Timestamp is tested before Date because it is a subclass of Date, and
		// Integer before Number so that Long or Double values become decimal literals. A null
		// argument passes no test and reaches o.getClass(), which throws NullPointerException.
		if (o instanceof Timestamp)
			return getTimestamp((Timestamp) o);
		else if (o instanceof Date)
			return getDate((Date) o);
		else if (o instanceof String)
			return getString((String) o);
		else if (o instanceof Character)
			return getCharacter((Character) o);
		else if (o instanceof Integer)
			return getInteger((Integer) o);
		else if (o instanceof Number)
			return getDecimal((Number) o);
		else if (o instanceof Boolean)
			return getBoolean((Boolean) o);
		else 
			throw new IllegalArgumentException("can't turn type " + o.getClass().getName() + " into a literal");		
	}


	/**
	 * Date and timestamp text is parsed by the factory and may throw ParseException; integer and
	 * decimal text may throw NumberFormatException.
	 */
	public Expression getLiteral(final String value, final ObjectType type) 
		throws ParseException {
		if (type.equals(ObjectType.TIMESTAMP))
			return getTimestamp(value);
		else if (type.equals(ObjectType.DATE))
			return getDate(value);
		else if (type.equals(ObjectType.STRING))
			return getString(value);
		else if (type.equals(ObjectType.CHARACTER))
			return getCharacter(value);
		else if (type.equals(ObjectType.INTEGER))
			return getInteger(value);
		else if (type.equals(ObjectType.DECIMAL))
			return getDecimal(value);
		else if (type.equals(ObjectType.BOOLEAN))
			return getBoolean(value);
		else 
			throw new IllegalArgumentException("can't turn type " + type + " into a literal");		
	}

	/**
	 * turns a parameter value into a literal, or a list of literals for
	 * collections; returns null for anything else
	 */
	public Expression getParameterExpression(final Object o) {		
		// Only IllegalArgumentException is caught, so a supported value returns at once; a
		// collection becomes a list built by recursion, so nested collections become nested lists,
		// and any other type yields null.
		Expression result = null;
		try {
			result = getLiteral(o);
		}
		catch (IllegalArgumentException ex) {
			if (o instanceof Collection) {
				final Collection oColl = (Collection) o;
				final ExpressionList exprList = getList();
				for (final Iterator it = oColl.iterator(); it.hasNext(); ) {
					final Object element = it.next();
					exprList.addMember(getParameterExpression(element));
				}
				result = exprList;
			}
		}
		return result;
	}
	
	/**
	 * will set variables as given type in passed map
	 * handles dots as property references
	 * will wipe existing vars if defined
	 */
	
	public void setVariables(final Map varMap) {
		// Keys must be strings and values expressions. A Variable is stored under its own name,
		// not under the map key; any other expression goes through the dotted-name setter.
		for (final Iterator ni = varMap.entrySet().iterator(); ni.hasNext();) {
			final Map.Entry entry = (Map.Entry) ni.next();
			final Object name = entry.getKey();
			if (!(name instanceof String))
				throw new IllegalArgumentException("non-string key " + name + " in setVariables()");
			final Object value = entry.getValue();
			if (!(value instanceof Expression))
				throw new IllegalArgumentException(value.getClass().getName() + " given instead of Expression for name " + name + " in setVariables()");
			else {
				if (value instanceof Variable) {					
					log.debug("setVariables as Variable: " + name + ", " + value.getClass().getName() + ", " + value);
					setVariable((Variable) value);
				}
				else {
					log.debug("setVariables as Expression: " + name + ", " + value.getClass().getName() + ", " + value);
					setVariable((String) name, (Expression) value);
				}
			}
		}		
	}
	
	/**
	 * setVariable for properties.  intermediate levels of a dotted name
	 * that don't exist yet are created as variables with a null value.
	 */	
	
	public void setVariable(final String name, final Expression value) {
		// For a.b: a is looked up here or along the base chain and, if absent, created with a null
		// value in the local scope; b is then read as a property of a and created on it if absent;
		// the value is set on b. A part that exists but is not a Variable stops the walk with
		// IllegalArgumentException.
		final String[] varParts = name.split("\\.");
		Variable currVar = null;
		for (int i = 0; i < varParts.length; ++i) {
			final boolean first = (i == 0);
			final Expression nextExpr = (first ? 
				getVariable(varParts[i]) : 
				currVar.getProperty(varParts[i]));
			if (nextExpr == null) {
				final Variable nextVar = new Variable(varParts[i], null);
				if (first)
					setVariable(nextVar);
				else 
					currVar.setProperty(varParts[i], nextVar);
				currVar = nextVar;					
			}
			else if (nextExpr instanceof Variable)
				currVar = (Variable) nextExpr;
			else
				throw new IllegalArgumentException("can't set var " + varParts[i]);
		}
		currVar.setValueExpression(value);
	}
	
	public void setVariable(final Variable var) {
		// The variable is bound to this evaluator and replaces any local variable of the same
		// name; a base variable of that name is shadowed, not changed.
		var.setEvaluator(this);
		scope.put(var.getName(), var);
	}
	
	/**
	 * Searches the local scope first, then each base in turn.
	 */
	public Variable getVariable(final String name) {
		Variable var = scope.get(name);
		if (var == null && base != null)
			var = base.getVariable(name);
		return var;
	}
	
	public Map<String, Variable> getVariables() {		
		// A copy of the local scope only, so changing it does not affect this evaluator.
		return new LinkedHashMap<String, Variable>(scope);
	}	
	
	public String getDateFormat() {		
		// An unset local format falls back along the base chain.
		if (dateFormat == null && base != null)
			return base.getDateFormat();
		else
			return dateFormat;
	}
		
	public void setDateFormat(final String dateFormat) {		
		this.dateFormat = dateFormat;
	}
	
	public String getTimestampFormat() {		
		if (timestampFormat == null && base != null)
			return base.getTimestampFormat();
		else		
			return timestampFormat;
	}
	
	public void setTimestampFormat(final String timestampFormat) {		
		this.timestampFormat = timestampFormat;
	}
	
	/**
	 * The child starts with an empty scope and no factory, mapper or formats of its own, so it
	 * uses this evaluator's until they are set on the child.
	 */
	public ExpressionEvaluator getDerivedEvaluator() {
		return new ExpressionEvaluator(this);
	}
	
	public void setBase(final ExpressionEvaluator base) {
		this.base = base;
	}

	public Expression parseExpression(final String string) 
		throws Exception {		
		final DataSetExpressionParser parser = getParser(string);
		return parser.booleanExpr();				
	}

	public JoinInfo parseJoinString(final String string) 
		throws Exception {		
		final DataSetExpressionParser parser = getParser(string);
		return parser.join();					

	}
	
	protected DataSetExpressionParser getParser(final String string) 
		throws UnsupportedEncodingException, IOException {		
		// The string is encoded as UTF-8 and read back with the same charset, so non-ASCII
		// characters reach the lexer intact.
		final InputStream is = new ByteArrayInputStream(string.getBytes("UTF-8"));		
		final ANTLRInputStream input = new ANTLRInputStream(is, "UTF-8");	
		final DataSetExpressionLexer lexer = new DataSetExpressionLexer(input);
		final CommonTokenStream tokens = new CommonTokenStream(lexer);
		final DataSetExpressionParser parser = new DataSetExpressionParser(tokens);	
		// Gives the parser this evaluator and its factory, so the expressions it builds come from
		// them.
		parser.setEvaluator(this);
		parser.setFactory(getExpressionFactory());
		return parser;					
	}
	
	public Operator getOperator(final String op) {
		// Names are tried in order: logical, comparison, the In set; anything else goes to the
		// factory as a function name.
		if (LogicalOperator.getValidNames().contains(op))
			return getExpressionFactory().getLogicalOperator(op);
		else if (ComparisonOperator.getValidNames().contains(op))
			return getExpressionFactory().getComparisonOperator(op);	
		else if (In.getValidNames().contains(op))
			return getExpressionFactory().getInOperator();
		else 
			return getExpressionFactory().getFunction(op);
	}

	public List<ScopeInitter> getScopeInitterList() {
		return scopeInitterList;
	}
	
	public void setScopeInitterList(final List<ScopeInitter> scopeInitterList) {
		// Each initter runs once, in list order, as soon as the list is set, against whatever
		// factory, mapper and variables the evaluator has at that moment.
		this.scopeInitterList = scopeInitterList;
	    if (scopeInitterList != null)
        for (final ScopeInitter si : scopeInitterList)
            si.init(this);
	}

	public ExpressionFactory getExpressionFactory() {
		// Uses the local factory first, then the base chain; with none the result is null, and the
		// literal helpers call methods on it, so a factory must be set somewhere on the chain.
		if (expressionFactory != null)
			return expressionFactory;
		else if (base != null)
			return base.getExpressionFactory();
		else
			return null;
	}
	
	public void setExpressionFactory(final ExpressionFactory expressionFactory) {
		this.expressionFactory = expressionFactory;
	}
	
	
}

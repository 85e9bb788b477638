/*
 * Wraps a plain Java object as a named expression variable, so that dotted property paths can be
 * resolved against it at run time. getProperty chooses how to look up a name from the shape of the
 * wrapped value: a key in a map, a bean getter applied to each element of a collection, or a bean
 * getter on the object itself. Each result is wrapped in a new SubstitutionVariable whose parent
 * is this one. The child therefore picks up this variable's evaluator through the parent chain and
 * prints as a dotted path.
 */
package com.brirenex.commons.dataset.expr;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubstitutionVariable extends Variable {
	private static final Log log = LogFactory.getLog(SubstitutionVariable.class); 

	/**
	 * The superclass value expression stays null, and the overrides below take the value, type and
	 * literal from o instead.
	 */
	public SubstitutionVariable(String name, Object o)
	{
		super(name, null);
		this.o = o;
	}

	private Object o;

	public Object getValue() {
		return o;
	}

	/**
	 * A value that is itself an Expression reports its own type, and any other value is typed from
	 * its class name through the evaluator. The result is null when there is no evaluator or no
	 * value.
	 */
	public ObjectType getObjectType() {
		if(getEvaluator() != null && o != null)
		{
			if(o instanceof Expression)
			{
				Expression expr = (Expression) o;
				return expr.getObjectType();
			}
			return getEvaluator().getObjectType(o.getClass().getName());
		}
		return null;
	}

	/**
	 * The evaluator builds a new literal on each call; nothing is stored.
	 */
	public Expression getValueExpression() {
		if(getEvaluator() != null && o != null)
			return getEvaluator().getLiteral(o);
		return null;
	}

	public String toTranslatedString() {
		return String.valueOf(getValue());
	}

	/**
	 * Every caught reflection failure is only logged at debug level and then falls through to the
	 * IllegalArgumentException below, as does a bean with no matching getter. Callers therefore
	 * see one error type for any missing property.
	 */
	public Expression getProperty(String name) {
		try {
			if(o instanceof Map)
				return getPropertiesFromMap(name);
			else if(o instanceof Collection)
				return getPropertiesFromCollection(name);
			else 
			{
				//  Read the property through its bean getter
				Method readMethod = getGetterMethod(o, name);
				if (readMethod != null)
				{
					Object property = readMethod.invoke(o);
					log.debug(getName() + " - Got " + property + " for accessor: " + name);
					Variable v = new SubstitutionVariable(name, property);
					v.setParent(this);
					return v;
				}
			}

		} catch (IntrospectionException e) {
			log.debug("Invalid PropertyDescriptor for " + getName() + ":" + name + " for class " + o.getClass().getName());
		} catch (IllegalArgumentException e) {
			log.debug("readMethod.invoke IllegalArgumentException for " + getName() + ":" + name + " for class " + o.getClass().getName());
		} catch (IllegalAccessException e) {
			log.debug("readMethod.invoke IllegalAccessException for " + getName() + ":" + name + " for class " + o.getClass().getName());
		} catch (InvocationTargetException e) {
			log.debug("readMethod.invoke InvocationTargetException for " + getName() + ":" + name + " for class " + o.getClass().getName());
		} catch (InstantiationException e) {
			log.debug("getPropertiesFromCollection.newInstance InstantiationException for " + getName() + ":" + name + " for class " + o.getClass().getName());
		}
		throw new IllegalArgumentException("Missing property: " + 
				name + (getParent() != null? " for parent: "+ getParent().getName(): ""));
	}

	/**
	 * The result collection is a new instance of the source collection's own class, so that class
	 * needs an accessible no-argument constructor. If it lacks one, the exception reaches
	 * getProperty and becomes a missing-property error. Values are added in iteration order, so a
	 * list of two beans yields a list of their two property values.
	 */
	private Expression getPropertiesFromCollection(String name)
			throws InstantiationException, IllegalAccessException,
			IntrospectionException, IllegalArgumentException,
			InvocationTargetException {
		Object property;
		Collection coll = (Collection) o;
		Collection newColl = (Collection) o.getClass().newInstance();
		Method readMethod = null;
		Object lastMethodObject = null;
		Iterator it = coll.iterator();
		while(it.hasNext())
		{
			Object element = it.next();
			// look the getter up for the first element and whenever the element class changes
			if(readMethod == null || lastMethodObject == null || lastMethodObject.getClass() != element
					.getClass())
			{
				readMethod = getGetterMethod(element, name);
				lastMethodObject = element;
				// A single element without the getter makes the whole collection lookup fail.
				if(readMethod == null) throw new IllegalArgumentException("Missing method: " + 
						name + " for element of class: " + element.getClass().getName());
			}
			property = readMethod.invoke(element);
			log.debug(getName() + " - Collection Got " + property + " for accessor: " + name);
			newColl.add(property);
		}
		Variable v = new SubstitutionVariable(name, newColl);
		v.setParent(this);
		return v;
	}

	/**
	 * A key that maps to null is treated the same as a key that is absent.
	 */
	private Expression getPropertiesFromMap(String name) throws IllegalArgumentException,
			InstantiationException, IllegalAccessException,
			IntrospectionException, InvocationTargetException {
		Object property;
		Map map = (Map) o;
		property = map.get(name);
		if(property == null)
			throw new IllegalArgumentException("Missing element: " + 
					name + (getParent() != null? " for in map for parent: "+ getParent().getName(): ""));
		log.debug(getName() + " - Map Got " + property + " for accessor: " + name);
		Variable v = new SubstitutionVariable(name, property);
		v.setParent(this);
		return v;
	}
	private Method getGetterMethod(Object target, String variableName)
			throws IntrospectionException {
		// For example, "firstName" becomes "getFirstName", or "isFirstName" for a boolean. An empty
		// name throws StringIndexOutOfBoundsException here, which is not caught above.
		String getAccessorName = "get" + variableName.substring(0, 1).toUpperCase() + variableName
				.substring(1);
		String isAccessorName = "is" + getAccessorName.substring(3);
		BeanInfo beanInfo = Introspector.getBeanInfo(target.getClass());
		MethodDescriptor foundGetter = null;
		// The first descriptor matching either form wins, in the order Introspector reports them,
		// so a class with both getX and isX yields whichever comes first.
		for(int i = 0; foundGetter == null && i < beanInfo.getMethodDescriptors().length; i++)
		{
			MethodDescriptor md = beanInfo.getMethodDescriptors()[i];
			if(md.getName().equals(getAccessorName) || md.getName().equals(isAccessorName))
			{
				foundGetter = md;
			}
		}
		// A null return makes getProperty throw its missing-property error and makes
		// getPropertiesFromCollection throw its missing-method error.
		if(foundGetter == null)
		{
			log.error("No getter method " + getAccessorName + " for " + getName() + ":" + variableName + " for class " + o.getClass().getName());
			return null;
		} else
		return foundGetter.getMethod();
	}



}

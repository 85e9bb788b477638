/*
 * Routes a call to a configured bean method that is chosen by interface type.
 * getBeanMethodDefinition loads each interface name that is a key of interfaceToBeanMappings and
 * keeps those the requested class can be assigned to. It orders them most specific first with
 * itfComparator and returns the first one's map of "bean" and "beanMethod".
 * executeMethodForInterface falls back to defaultBean and defaultMethod when no mapping or method
 * name is found, resolves a public method and invokes it reflectively. Reflection failures are
 * logged and rethrown wrapped in JSExceptionWrapper.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSExceptionWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BeanMethodExecutorImpl implements BeanMethodExecutor {
    private final static Log log = LogFactory.getLog(BeanMethodExecutorImpl.class);
    
    /**
     * Keys are fully qualified interface names; values are maps holding a "bean" entry and an
     * optional "beanMethod" entry.
     */
    private Map interfaceToBeanMappings;
    /**
     * Used only when no mapping matches the requested interface.
     */
    private Object defaultBean;
    /**
     * Used whenever the chosen mapping gives no method name, including when the default bean is
     * chosen.
     */
    private String defaultMethod;
    
    /**
     * Executes the method corresponding to the passed interface using the supplied parameters
     */
    public Object executeMethodForInterface(Class intfClass, Object[] parameters) {
        Object bean;
        String serviceMethodName = null;
        Map beanMethodDef = getBeanMethodDefinition(intfClass);
        
        // With no mapping and no default bean, the call fails at once with a JSException.
        if (beanMethodDef == null) {
            if (defaultBean == null) {
                throw new JSException("No bean for interface: " + intfClass.getCanonicalName() + "and no default");
            } else {
                bean = this.defaultBean;
            }
        } else {
            bean = beanMethodDef.get("bean");
            serviceMethodName = (String)beanMethodDef.get("beanMethod");
        }
        
        // Also covers a mapping that has no "beanMethod" entry.
        if (serviceMethodName == null) {
            serviceMethodName = defaultMethod;
        }
            
        try {
            log.debug("running " + bean.getClass().getName() + " with method " + serviceMethodName);
            
            Method serviceMethod = methodForParameters(bean.getClass(), serviceMethodName, parameters);
            // Reached when neither the exact class lookup, nor the interface lookup, nor the
            // assignability scan found a method.
            if (serviceMethod == null) {
                throw new JSException("Bean with name: " + bean.getClass().getName() + 
                        " does not have method: " + serviceMethodName + " with parameters: " + parameters);
            }
            
            // An exception thrown by the target method arrives as InvocationTargetException, so
            // callers see it wrapped in JSExceptionWrapper.
            return serviceMethod.invoke(bean, parameters);
        } catch (SecurityException e) {
            log.error("", e);
            throw new JSExceptionWrapper(e);
        } catch (IllegalArgumentException e) {
            log.error("", e);
            throw new JSExceptionWrapper(e);
        } catch (IllegalAccessException e) {
            log.error("", e);
            throw new JSExceptionWrapper(e);
        } catch (InvocationTargetException e) {
            log.error("", e);
            throw new JSExceptionWrapper(e);
        }
    }
    
    private Method methodForParameters(Class beanClass, String methodName, Object[] parameters) {
        Method result = null;
        // Two candidate signatures are built: the arguments' runtime classes and, for each
        // argument, the first interface its class declares.
        Object[] parameterClassLists = new Object[] { parameterClasses(parameters), parameterInterfaces(parameters) };

        // The loop stops at the first hit; a failed lookup is only logged, so the next signature
        // is still tried.
        for (int i = 0; i < parameterClassLists.length && result == null; i++) {
            try {
                result = beanClass.getMethod(methodName, (Class[])parameterClassLists[i]);
            } catch (SecurityException e) {
                log.debug("SecurityException for " + (i == 0 ? "parameterClasses" : "parameterInterfaces"));
            } catch (NoSuchMethodException e) {
                log.debug("NoSuchMethodException for " + (i == 0 ? "parameterClasses" : "parameterInterfaces"));
            }
        }
        
        if (result != null) {
            log.debug("returning " + result);
            return result;
        }
        
        // If we can't get the method for the parameters as classes or interfaces,
        // now we'll try to match the parameters based on whether they can be assigned to the
        // declared parameter for the method. This also isn't fool-proof, as we may have a bean that
        // implements the same interface in more than one method with only one signature that matches.
        Method[] methods = beanClass.getMethods();
        log.debug("Checking " + methods.length + " methods");
        for (int i = 0; i < methods.length && result == null; i++) {
            Method method = methods[i];
            log.debug("method " + i + " " + method.getName());
            if (!method.getName().equals(methodName)) {
                log.debug("Ignoring parameter " + i + " as method name is " + method.getName());
            } else if (method.getParameterTypes().length != parameters.length) {
                log.debug("Ignoring parameter " + i + " as parameter length is " + method.getParameterTypes().length);
            } else {
                boolean invalidParameter = false;
                for (int j = 0; j < parameters.length && invalidParameter == false; j++) {
                    log.debug("Checking isAssignable between: " + parameters[j].getClass() + " and " + method.getParameterTypes()[j]);
                    // Compares the declared type with the argument's runtime class. A primitive
                    // parameter type is not assignable from a boxed argument class, so such a
                    // method is skipped.
                    invalidParameter = !method.getParameterTypes()[j].isAssignableFrom(parameters[j].getClass());
                }
                if (!invalidParameter) {
                    result = method;
                }
            }
        }
        
        return result;
    }
    
    /**
     * A null argument array yields null, which getMethod treats as an empty parameter list.
     */
    private Class[] parameterClasses(Object[] parameters) {
        if (parameters == null) {
            return null;
        }
        
        Class[] result = new Class[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            if (log.isDebugEnabled()) {
                log.debug("Parameter: " + i + ", class: " + parameters[i].getClass());
            }
            result[i] = parameters[i].getClass();
        }
        
        return result;
    }

    private Class[] parameterInterfaces(Object[] parameters) {
        if (parameters == null) {
            return null;
        }
        
        Class[] result = new Class[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            // getInterfaces returns only the interfaces this class declares directly, not those
            // inherited from superclasses.
            Class[] interfaces = parameters[i].getClass().getInterfaces();
            if (log.isDebugEnabled()) {
                log.debug("Interfaces for Parameter: " + i + ", class: " + parameters[i].getClass());
                for (int j = 0; j < interfaces.length; j++) {
                    Class impledInterface = interfaces[j];
                    log.debug("\t" + impledInterface.getName());
                }                
            }
            // When the class declares no interface, that slot stays null, so no method can match
            // this signature exactly.
            if (interfaces.length > 0) {
                result[i] = interfaces[0];
            }
        }
        
        return result;
    }

    /**
     * Returns null when no mappings are set or no key matches. Each key is loaded and initialized
     * with the thread context class loader, and an unknown class name is rethrown as
     * JSExceptionWrapper. Example: with keys java.util.Collection and java.util.List and the class
     * ArrayList, both keys match; the comparator puts List first, so List's map is returned.
     */
    public Map getBeanMethodDefinition(Class itfClass) {
        if (interfaceToBeanMappings == null) {
            return null;
        }
        
        try {
            SortedSet interfaces = new TreeSet(itfComparator);
            for (Iterator it = interfaceToBeanMappings.keySet().iterator(); it.hasNext();) {
                String itfName = (String) it.next();
                Class itf = Class.forName(itfName, true, Thread.currentThread().getContextClassLoader());
                if (itf.isAssignableFrom(itfClass)) {
                    interfaces.add(itf);
                }
            }
            if (interfaces.isEmpty()) {
                return null;
            }
            Class itf = (Class) interfaces.iterator().next();
            return (Map) interfaceToBeanMappings.get(itf.getName());
        } catch (ClassNotFoundException e) {
            log.error(e, e);
            throw new JSExceptionWrapper(e);
        }
    }

    /**
     * Orders subtypes before their supertypes; unrelated types are ordered by name so the TreeSet
     * keeps both instead of treating them as equal.
     */
    protected final Comparator itfComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            Class itf1 = (Class) o1;
            Class itf2 = (Class) o2;
            if (itf1.equals(itf2)) {
                return 0;
            }
            if (itf2.isAssignableFrom(itf1)) {
                return -1;
            }
            if (itf1.isAssignableFrom(itf2)) {
                return 1;
            }
            return itf1.getName().compareTo(itf2.getName());
        }
    };    
    
    public Object getDefaultBean() {
        return defaultBean;
    }


    public void setDefaultBean(Object defaultBean) {
        this.defaultBean = defaultBean;
    }


    public String getDefaultMethod() {
        return defaultMethod;
    }


    public void setDefaultMethod(String defaultMethod) {
        this.defaultMethod = defaultMethod;
    }

    public Map getInterfaceToBeanMappings() {
        return interfaceToBeanMappings;
    }

    public void setInterfaceToBeanMappings(Map interfaceToBeanMappings) {
        this.interfaceToBeanMappings = interfaceToBeanMappings;
    }
}

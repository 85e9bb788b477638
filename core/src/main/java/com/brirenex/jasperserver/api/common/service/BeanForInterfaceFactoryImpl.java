/*
 * Keeps the bean factory handed over by Spring. For a given class it scans a map of type names to
 * bean names, keeps the most specific mapped type the class is assignable to, and returns the bean
 * named by that entry. getBean throws JSException when no mapped type fits.
 */
package com.brirenex.jasperserver.api.common.service;

import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

import com.brirenex.jasperserver.api.JSException;

/**
 * Looks up, in the bean factory, the bean mapped to the most specific type an object's class is
 * assignable to.
 */
public class BeanForInterfaceFactoryImpl implements BeanForInterfaceFactory, BeanFactoryAware {

    private BeanFactory beanFactory;

    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    public boolean hasMapping(Map mappings, Class type) {
        return findType(mappings, type) != null;
    }

    public Object getBean(Map mappings, Class type) {
        Class mapped = findType(mappings, type);
        if (mapped == null) {
            throw new JSException("No bean mapped for " + type.getName());
        }
        // The map's value for the chosen type name is taken to be a bean name.
        return beanFactory.getBean((String) mappings.get(mapped.getName()));
    }

    /**
     * With the keys "java.util.Collection" and "java.util.List" and the type ArrayList, both keys
     * fit; List replaces Collection because it is more specific. When two matches are unrelated,
     * the first one in key order is kept.
     */
    protected Class findType(Map mappings, Class type) {
        Class found = null;
        for (Iterator it = mappings.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            Class candidate;
            try {
                // Classes loaded by the bootstrap loader report a null loader, so the thread's
                // context class loader is used for them.
                candidate = Class.forName(name, true, type.getClassLoader() == null
                        ? Thread.currentThread().getContextClassLoader() : type.getClassLoader());
            } catch (ClassNotFoundException e) {
                // Names that cannot be loaded are skipped instead of failing the lookup.
                continue;
            }
            if (candidate.isAssignableFrom(type) && (found == null || found.isAssignableFrom(candidate))) {
                found = candidate;
            }
        }
        return found;
    }
}

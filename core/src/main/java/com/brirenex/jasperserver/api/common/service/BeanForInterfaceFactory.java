package com.brirenex.jasperserver.api.common.service;

import java.util.Map;

/**
 * Finds the bean mapped to the most specific type (class or interface) of an object.
 * Mappings map type names to bean names.
 */
public interface BeanForInterfaceFactory {

    /**
     * Lets callers test first, because getBean fails when nothing maps.
     */
    boolean hasMapping(Map mappings, Class type);

    Object getBean(Map mappings, Class type);
}

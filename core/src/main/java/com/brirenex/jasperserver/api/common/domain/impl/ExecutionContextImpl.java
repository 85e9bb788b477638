/*
 * Serves as a mutable execution context that holds a locale and a list of attributes.
 */
package com.brirenex.jasperserver.api.common.domain.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;

public class ExecutionContextImpl implements ExecutionContext {

    private Locale locale;
    /**
     * Starts as an empty mutable list, so callers can add attributes through getAttributes();
     * setAttributes replaces the whole list.
     */
    private List attributes = new ArrayList();

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public List getAttributes() {
        return attributes;
    }

    public void setAttributes(List attributes) {
        this.attributes = attributes;
    }
}

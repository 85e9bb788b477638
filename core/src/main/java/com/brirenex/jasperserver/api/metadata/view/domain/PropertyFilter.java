/*
 * A search condition that compares one named property with a value. It dispatches to
 * Filter.applyPropertyFilter; both fields are fixed at construction, as no setters exist.
 */
package com.brirenex.jasperserver.api.metadata.view.domain;

/**
 * Holds for objects whose property equals a value.
 */
public class PropertyFilter implements FilterElement {

    private String property;
    private Object value;

    public PropertyFilter(String property, Object value) {
        this.property = property;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public void apply(Filter filter) {
        filter.applyPropertyFilter(this);
    }

    public FilterElement cloneFilterElement() {
        // The clone shares the same value object; only the holder is new.
        return new PropertyFilter(property, value);
    }
}

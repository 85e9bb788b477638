/*
 * A search condition that matches objects whose named property refers to the resource at a given
 * URI. It dispatches to Filter.applyReferenceFilter; the property is fixed at construction, while
 * the referred URI can be changed later.
 */
package com.brirenex.jasperserver.api.metadata.view.domain;

/**
 * Holds for objects whose property refers to the resource at a URI.
 */
public class ReferenceFilter implements FilterElement {

    private String property;
    private String referredURI;

    public ReferenceFilter(String property, String referredURI) {
        this.property = property;
        this.referredURI = referredURI;
    }

    public String getProperty() {
        return property;
    }

    public String getReferredURI() {
        return referredURI;
    }

    public void setReferredURI(String referredURI) {
        // The URI can be changed after construction; a clone keeps the value held at cloning time.
        this.referredURI = referredURI;
    }

    public void apply(Filter filter) {
        filter.applyReferenceFilter(this);
    }

    public FilterElement cloneFilterElement() {
        return new ReferenceFilter(property, referredURI);
    }
}

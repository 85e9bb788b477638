/*
 * A search condition for the single object at one URI. It dispatches to Filter.applyURIFilter and
 * clones by copying the URI.
 */
package com.brirenex.jasperserver.api.metadata.view.domain;

/**
 * Holds for the object at a URI.
 */
public class URIFilter implements FilterElement {

    private String uri;

    public URIFilter(String uri) {
        this.uri = uri;
    }

    public String getURI() {
        return uri;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    public void apply(Filter filter) {
        filter.applyURIFilter(this);
    }

    public FilterElement cloneFilterElement() {
        return new URIFilter(uri);
    }
}

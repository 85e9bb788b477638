/*
 * Holds one domain field as the service describes it. Id, label and Java type are fixed at
 * construction, but the properties array can be replaced later. The array is stored and returned
 * by reference without copying, and it may be null, as the tests construct it.
 */
package com.brirenex.jasperserver.ireport.domains.ws;

/**
 * A field of a domain: its id, label, Java type and properties.
 */
public class SimpleMetaItem {

    private String id;
    private String label;
    private String javaType;
    private SimpleProperty[] properties;

    public SimpleMetaItem(String id, String label, String javaType, SimpleProperty[] properties) {
        this.id = id;
        this.label = label;
        this.javaType = javaType;
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getJavaType() {
        return javaType;
    }

    public SimpleProperty[] getProperties() {
        return properties;
    }

    public void setProperties(SimpleProperty[] properties) {
        this.properties = properties;
    }
}

/*
 * Holds one node of the domain tree, which is recursive through its sub-levels. Only properties
 * can be replaced after construction. All arrays are kept by reference and may be null:
 * DomainTreeTest passes null for items and sub-levels.
 */
package com.brirenex.jasperserver.ireport.domains.ws;

/**
 * A level of a domain: its id, label and properties, the items in it and its sub-levels.
 */
public class SimpleMetaLevel {

    private String id;
    private String label;
    private SimpleProperty[] properties;
    private SimpleMetaItem[] items;
    private SimpleMetaLevel[] subLevels;

    public SimpleMetaLevel(String id, String label, SimpleProperty[] properties, SimpleMetaItem[] items, SimpleMetaLevel[] subLevels) {
        this.id = id;
        this.label = label;
        this.properties = properties;
        this.items = items;
        this.subLevels = subLevels;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public SimpleProperty[] getProperties() {
        return properties;
    }

    public void setProperties(SimpleProperty[] properties) {
        this.properties = properties;
    }

    public SimpleMetaItem[] getItems() {
        return items;
    }

    public SimpleMetaLevel[] getSubLevels() {
        return subLevels;
    }
}

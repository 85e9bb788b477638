package com.brirenex.jasperserver.api.metadata.xml.domain.impl;

/**
 * One entry of a list of values: the label shown and the value it stands for.
 */
public class ListItem {

    private String label;
    private Object value;

    /**
     * The label and value are kept as given, and the value may be any object.
     */
    public ListItem(String label, Object value) {
        this.label = label;
        this.value = value;
    }
}

/*
 * A plain holder of what describes one repository resource: its kind, name, label and location,
 * the settings used by input controls, and its child descriptors. The fields are filled through
 * setters. Only kind, name, label and URI have getters here, besides the live child list, which
 * callers fill directly. Nothing is validated: each field keeps whatever was last set.
 */
package com.brirenex.jasperserver.api.metadata.xml.domain.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes a repository resource to be sent to the server: its kind (wsType), name, label and
 * place, the settings of its kind (input control type, data type, query, list of values,
 * reference) and its child resources.
 */
public class ResourceDescriptor {

    private String wsType;
    private String name;
    private String label;
    private String uriString;
    private String parentFolder;
    /**
     * Used together with isReference, which marks the descriptor as pointing at another resource.
     */
    private String referenceUri;
    private boolean isNew;
    private boolean isReference;
    private boolean mandatory;
    private boolean visible;
    /**
     * Type codes kept as given; this class does not check them.
     */
    private byte controlType;
    private byte dataType;
    private String queryValueColumn;
    /**
     * The array is stored as passed, so later changes by the caller show here.
     */
    private String[] queryVisibleColumns;
    private String sql;
    private List listOfValues;
    /**
     * Keyed by property name: setting the same name again replaces the earlier value, and entry
     * order is not kept.
     */
    private final Map<String, String> resourceProperties = new HashMap<String, String>();
    /**
     * Created once and never replaced; getChildren hands out this list, so children are added
     * through it.
     */
    private final List children = new ArrayList();

    public String getWsType() {
        return wsType;
    }

    public void setWsType(String wsType) {
        this.wsType = wsType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUriString() {
        return uriString;
    }

    public void setUriString(String uriString) {
        this.uriString = uriString;
    }

    public void setParentFolder(String parentFolder) {
        this.parentFolder = parentFolder;
    }

    public void setReferenceUri(String referenceUri) {
        this.referenceUri = referenceUri;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setIsReference(boolean isReference) {
        this.isReference = isReference;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setControlType(byte controlType) {
        this.controlType = controlType;
    }

    public void setDataType(byte dataType) {
        this.dataType = dataType;
    }

    public void setQueryValueColumn(String queryValueColumn) {
        this.queryValueColumn = queryValueColumn;
    }

    public void setQueryVisibleColumns(String[] queryVisibleColumns) {
        this.queryVisibleColumns = queryVisibleColumns;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setListOfValues(List listOfValues) {
        this.listOfValues = listOfValues;
    }

    public void setResourceProperty(String name, String value) {
        resourceProperties.put(name, value);
    }

    public List getChildren() {
        // Returns the live list rather than a copy, so adding to it changes this descriptor.
        return children;
    }
}

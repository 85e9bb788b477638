package com.brirenex.jasperserver.ireport.domains.ws;

/**
 * A named property of a domain level or item, as the domain web service sends it.
 */
public class SimpleProperty {

    /**
     * The key names an attribute, such as resourceId. The value is its text and can be replaced
     * through setValue.
     */
    private String key;
    private String value;
    private String typeDesc;

    public SimpleProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTypeDesc() {
        return typeDesc;
    }
}

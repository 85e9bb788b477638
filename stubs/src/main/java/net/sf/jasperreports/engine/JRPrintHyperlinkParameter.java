package net.sf.jasperreports.engine;

import java.io.Serializable;

/**
 * Stand-in for the report library's hyperlink parameter (net.sf.jasperreports, not fetched).
 */
public class JRPrintHyperlinkParameter implements Serializable {

    private String name;
    private String valueClass;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValueClass() {
        return valueClass;
    }

    public void setValueClass(String valueClass) {
        this.valueClass = valueClass;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

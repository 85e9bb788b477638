/*
 * Stand-in for the report library's editable report field (the library is not fetched).
 * Only the members the project calls.
 */
package net.sf.jasperreports.engine.design;

import net.sf.jasperreports.engine.JRField;

public class JRDesignField implements JRField {

    private String name;
    private String valueClassName = "java.lang.String";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValueClassName(String valueClassName) {
        this.valueClassName = valueClassName;
    }

    public Class<?> getValueClass() {
        try {
            return Class.forName(valueClassName);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unknown value class " + valueClassName, e);
        }
    }
}

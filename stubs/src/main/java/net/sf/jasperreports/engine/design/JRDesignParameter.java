/*
 * Stand-in for the report library's editable report parameter (the library is not fetched).
 * Only the members the project calls.
 */
package net.sf.jasperreports.engine.design;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRParameter;

public class JRDesignParameter implements JRParameter {

    private String name;
    private String valueClassName = "java.lang.String";
    private JRExpression defaultValueExpression;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValueClassName() {
        return valueClassName;
    }

    public void setValueClassName(String valueClassName) {
        this.valueClassName = valueClassName;
    }

    public Class<?> getValueClass() {
        try {
            // An unknown class gives an IllegalStateException here, whereas the library's
            // parameter throws its own JRRuntimeException.
            return Class.forName(valueClassName);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unknown value class " + valueClassName, e);
        }
    }

    public JRExpression getDefaultValueExpression() {
        return defaultValueExpression;
    }

    public void setDefaultValueExpression(JRExpression defaultValueExpression) {
        this.defaultValueExpression = defaultValueExpression;
    }
}

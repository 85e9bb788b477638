/*
 * Stand-in for the report library's editable expression (the library is not fetched).
 * Only the members the project calls.
 */
package net.sf.jasperreports.engine.design;

import net.sf.jasperreports.engine.JRExpression;

public class JRDesignExpression implements JRExpression {

    private String text;
    private String valueClassName;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setValueClassName(String valueClassName) {
        this.valueClassName = valueClassName;
    }
}

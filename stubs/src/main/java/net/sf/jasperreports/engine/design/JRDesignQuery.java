/*
 * Stand-in for the report library's report query (the library is not fetched).
 * Only the members the project calls.
 */
package net.sf.jasperreports.engine.design;

public class JRDesignQuery {

    private String language = "sql";
    private String text;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

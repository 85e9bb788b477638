/*
 * Stand-in for the report library's report design (the library is not fetched): the query,
 * the fields and parameters, the report properties and the "fields" change event.
 * Only the members the project calls.
 */
package net.sf.jasperreports.engine.design;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;

public class JasperDesign {

    public static final String PROPERTY_FIELDS = "fields";

    private final PropertyChangeSupport eventSupport = new PropertyChangeSupport(this);
    private final List<JRField> fields = new ArrayList<JRField>();
    private final List<JRParameter> parameters = new ArrayList<JRParameter>();
    private final Map<String, String> properties = new HashMap<String, String>();
    private JRDesignQuery query;

    public PropertyChangeSupport getEventSupport() {
        return eventSupport;
    }

    public JRDesignQuery getQuery() {
        return query;
    }

    public void setQuery(JRDesignQuery query) {
        this.query = query;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public List getFieldsList() {
        return fields;
    }

    public void addField(JRField field) throws JRException {
        for (JRField f : fields) {
            if (f.getName().equals(field.getName())) {
                throw new JRException("Duplicate declaration of field : " + field.getName());
            }
        }
        fields.add(field);
        eventSupport.firePropertyChange(new PropertyChangeEvent(this, PROPERTY_FIELDS, null, field));
    }

    public List getParametersList() {
        return parameters;
    }

    public Map getParametersMap() {
        // This builds a new map on each call, so changes to it never reach the design, unlike the
        // library, which returns its own live name-to-parameter map.
        Map<String, JRParameter> map = new HashMap<String, JRParameter>();
        for (JRParameter p : parameters) {
            map.put(p.getName(), p);
        }
        return map;
    }

    public void addParameter(JRParameter parameter) throws JRException {
        if (getParametersMap().containsKey(parameter.getName())) {
            throw new JRException("Duplicate declaration of parameter : " + parameter.getName());
        }
        // No change event is fired when a parameter is added or removed here, unlike the library's
        // design.
        parameters.add(parameter);
    }

    public JRParameter removeParameter(String name) {
        for (JRParameter p : parameters) {
            if (p.getName().equals(name)) {
                parameters.remove(p);
                return p;
            }
        }
        return null;
    }
}

/*
 * Stand-in for the report designer host (the designer is not fetched): a report view and its
 * model, which holds the report design being edited.
 */
package com.brirenex.ireport.designer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.jasperreports.engine.design.JasperDesign;

public class JrxmlVisualView {

    private final Model model = new Model();
    private final List<ModelChangeListener> listeners = new CopyOnWriteArrayList<ModelChangeListener>();

    public Model getModel() {
        return model;
    }

    public void addModelChangeListener(ModelChangeListener listener) {
        listeners.add(listener);
    }

    public void removeModelChangeListener(ModelChangeListener listener) {
        listeners.remove(listener);
    }

    void fireModelChanged() {
        for (ModelChangeListener listener : listeners) {
            listener.modelChanged(this);
        }
    }

    /** The view's model: the report design, loaded or replaced by the host. */
    public class Model {

        private JasperDesign jasperDesign;

        public JasperDesign getJasperDesign() {
            return jasperDesign;
        }

        public void setJasperDesign(JasperDesign jasperDesign) {
            this.jasperDesign = jasperDesign;
            fireModelChanged();
        }
    }
}

/*
 * Stand-in for the report designer host (the designer is not fetched): keeps the active report
 * view, tells the registered listeners when another view becomes active and passes report changes
 * on to the view's model listeners.
 */
package com.brirenex.ireport.designer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.jasperreports.engine.design.JasperDesign;

public class IReportManager {

    private static IReportManager instance;

    private final List<JrxmlVisualViewActivatedListener> listeners = new CopyOnWriteArrayList<JrxmlVisualViewActivatedListener>();
    private JrxmlVisualView activeVisualView;

    public static synchronized IReportManager getInstance() {
        if (instance == null) {
            instance = new IReportManager();
        }
        return instance;
    }

    public void addJrxmlVisualViewActivatedListener(JrxmlVisualViewActivatedListener listener) {
        listeners.add(listener);
    }

    public JrxmlVisualView getActiveVisualView() {
        return activeVisualView;
    }

    /** Called by the host when a report view gets the focus. */
    public void setActiveVisualView(JrxmlVisualView view) {
        activeVisualView = view;
        for (JrxmlVisualViewActivatedListener listener : listeners) {
            listener.jrxmlVisualViewActivated(view);
        }
    }

    public JasperDesign getActiveReport() {
        return activeVisualView == null ? null : activeVisualView.getModel().getJasperDesign();
    }

    public void notifyReportChange() {
        if (activeVisualView != null) {
            activeVisualView.fireModelChanged();
        }
    }
}

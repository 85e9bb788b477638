/*
 * Keeps a single Domains window whose content is one DomainView. getDefault creates the window on
 * first use. Each time the window opens, the view is pointed at the report view that is active in
 * the application.
 */
package com.brirenex.jasperserver.ireport.domains;

import com.brirenex.ireport.designer.IReportManager;

import java.awt.BorderLayout;

import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * The Domains window: holds the one DomainView. When it opens it shows the domain of the report
 * view that is active at that moment.
 */
public class DomainsTopComponent extends TopComponent {

    private static DomainsTopComponent instance = null;

    private final DomainView domainView = new DomainView();

    private DomainsTopComponent() {
        setName(NbBundle.getMessage(DomainsTopComponent.class, "CTL_DomainsTopComponent"));
        setLayout(new BorderLayout());
        add(domainView, BorderLayout.CENTER);
        domainView.initComponent();
    }

    public static synchronized DomainsTopComponent getDefault() {
        if (instance == null) instance = new DomainsTopComponent();
        return instance;
    }

    public DomainView getDomainView() {
        return domainView;
    }

    public int getPersistenceType() {
        // Asks the window system to always save this window's state between sessions.
        return TopComponent.PERSISTENCE_ALWAYS;
    }

    protected String preferredID() {
        return "DomainsTopComponent";
    }

    protected void componentOpened() {
        // Runs on every open, because the active report may have changed while the window was
        // closed.
        domainView.jrxmlVisualViewActivated(IReportManager.getInstance().getActiveVisualView());
    }
}

package com.brirenex.jasperserver.ireport.domains.example;

import com.brirenex.ireport.designer.IReportManager;
import com.brirenex.ireport.designer.JrxmlVisualView;
import com.brirenex.jasperserver.ireport.domains.DomainsAction;
import com.brirenex.jasperserver.ireport.domains.DomainsManager;
import com.brirenex.jasperserver.ws.domain.DomainServicesServer;

import java.io.File;

import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.openide.windows.WindowManager;

/**
 * Does the host's part: serves a domain file through the stand-in domain server on this machine,
 * creates the "Domains" mode, makes a report with an sl query over that domain the active view
 * and runs DomainsAction. Arguments: [domain file] [server host] (defaults: the sales domain of
 * the tests, 127.0.0.1).
 */
public class DomainsExample {

    public static void main(String[] args) throws Exception {
        File domainFile = args.length > 0 ? new File(args[0]) : new File(DomainsExample.class.getResource("/sales-domain.xml").toURI());
        // Port 0 is passed, as in the test fixture. The view reads the actual address from
        // server.getAddress().
        DomainServicesServer server = new DomainServicesServer(args.length > 1 ? args[1] : "127.0.0.1", 0);
        server.addDomain("/domains/sales", domainFile);
        server.start();

        WindowManager.getDefault().getCurrentWorkspace().createMode("Domains", "Domains", null);

        JasperDesign jd = new JasperDesign();
        jd.setProperty(DomainsManager.PROPERTY_SERVER_URL, server.getAddress());
        jd.setProperty(DomainsManager.PROPERTY_DOMAIN_URI, "/domains/sales");
        JRDesignQuery query = new JRDesignQuery();
        query.setLanguage("sl");
        // The query is XML, so the ">" of the filter is written as &gt;.
        query.setText("<query><queryFields></queryFields>"
                + "<queryFilterString>orders.amount &gt; 100</queryFilterString></query>");
        jd.setQuery(query);
        final JrxmlVisualView view = new JrxmlVisualView();
        view.getModel().setJasperDesign(jd);

        // The view is made active and the action is run on the event thread. invokeAndWait returns
        // only after both, and a failure inside surfaces as InvocationTargetException.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                IReportManager.getInstance().setActiveVisualView(view);
                new DomainsAction().actionPerformed(null);
            }
        });
    }
}

/*
 * Supplies the domain server and report views that the domain tests share. startServer registers
 * the sales domain file from the test resources under DOMAIN_URI and starts the server. view
 * builds a report whose properties point at that server and domain and whose query, in the sl
 * language, is the given text. The server must be started before view is called, because view
 * reads its address, and callers stop it themselves.
 */
package com.brirenex.jasperserver.ireport.domains;

import com.brirenex.ireport.designer.JrxmlVisualView;
import com.brirenex.jasperserver.ws.domain.DomainServicesServer;

import java.io.File;

import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JasperDesign;

/** Test fixture: the stand-in domain server on this machine and a report view over its domain. */
public final class DomainFixture {

    public static final String DOMAIN_URI = "/domains/sales";

    public static DomainServicesServer startServer() throws Exception {
        // Port 0 is passed, so views read the real address back from the server instead of using
        // this value.
        DomainServicesServer server = new DomainServicesServer("127.0.0.1", 0);
        server.addDomain(DOMAIN_URI, new File(DomainFixture.class.getResource("/sales-domain.xml").toURI()));
        server.start();
        return server;
    }

    public static String query(String filterString) {
        // The filter string is inserted verbatim, so callers must XML-escape it themselves, as the
        // &gt; and &apos; in the tests show.
        return "<query>\n<queryFields><queryField id=\"country\"/></queryFields>\n"
                + "<queryFilterString>" + filterString + "</queryFilterString>\n</query>";
    }

    public static JrxmlVisualView view(DomainServicesServer server, String query) {
        JasperDesign jd = new JasperDesign();
        jd.setProperty(DomainsManager.PROPERTY_SERVER_URL, server.getAddress());
        jd.setProperty(DomainsManager.PROPERTY_DOMAIN_URI, DOMAIN_URI);
        JRDesignQuery q = new JRDesignQuery();
        q.setLanguage("sl");
        q.setText(query);
        jd.setQuery(q);
        JrxmlVisualView view = new JrxmlVisualView();
        view.getModel().setJasperDesign(jd);
        return view;
    }
}

package com.brirenex.jasperserver.ireport.domains;

import com.brirenex.jasperserver.ireport.domains.ws.DomainServices_PortType;
import com.brirenex.jasperserver.ireport.domains.ws.DomainServices_ServiceLocator;
import com.brirenex.jasperserver.ireport.domains.ws.ResultSetData;
import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaData;

import java.util.Locale;

/**
 * A domain on a server: loads the domain's metadata once and runs domain queries through the
 * server's domain web service.
 */
public class DomainService {

    private final Server server;
    private final String domainUri;
    private SimpleMetaData data = null;

    public DomainService(Server server, String domainUri) {
        this.server = server;
        this.domainUri = domainUri;
    }

    public Server getServer() {
        return server;
    }

    public String getDomainUri() {
        return domainUri;
    }

    /**
     * The metadata is fetched once, in the default locale of that moment, and kept. Synchronized
     * so concurrent callers make one call. A failed call leaves data null, so the next call tries
     * again.
     */
    public synchronized SimpleMetaData getData() throws Exception {
        if (data == null) {
            data = getPort().getDomainMetaData(getDomainUri(), Locale.getDefault().toString());
        }
        return data;
    }

    public ResultSetData executeQuery(String query) throws Exception {
        // Not cached: every query is a new call, and dates are exchanged as yyyy-MM-dd.
        return getPort().executeDomainQuery(getDomainUri(), query, Locale.getDefault().toString(), "yyyy-MM-dd");
    }

    private DomainServices_PortType getPort() throws Exception {
        // A new locator and port on each call, always for the server's current URL.
        return new DomainServices_ServiceLocator(server.getUrl()).getDomainServices();
    }

    /**
     * A report server: the name shown to the user and the address of its domain web service.
     */
    public static class Server {

        private final String name;
        private final String url;

        public Server(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}

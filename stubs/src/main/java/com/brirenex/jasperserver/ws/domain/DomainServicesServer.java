/*
 * Stand-in for the report server's domain web service (the server can't be had): a small HTTP
 * server on this machine that serves a domain's metadata from a domain file and answers domain
 * queries over the data rows kept in that file.
 *
 * Domain file: <domain label=".."> holding <item id label javaType .../> and nested
 * <level id label ...> elements (any other attribute is a property), then
 * <data><row FIELD="value" .../></data> where FIELD is the item's complete name (level ids and
 * the item id joined by dots, e.g. orders.amount).
 *
 * Calls: POST to /domainServices, form-encoded UTF-8:
 *   op=getDomainMetaData&domainUri=U           -> the <domain> element without its <data>
 *   op=executeDomainQuery&domainUri=U&query=Q  -> <resultSet><row><v>..</v>..</row>..</resultSet>
 *   Q is <query><queryFields><queryField id=".."/>..</queryFields></query>; the values of the
 *   named fields are returned row by row. Filter strings are not evaluated: such a query is refused.
 * A failure answers HTTP 500 with the message as plain text.
 */
package com.brirenex.jasperserver.ws.domain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DomainServicesServer {

    public static final String PATH = "/domainServices";

    private final HttpServer server;
    private final Map<String, File> domains = new ConcurrentHashMap<String, File>();

    public DomainServicesServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext(PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    public void addDomain(String domainUri, File domainFile) {
        domains.put(domainUri, domainFile);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address clients call, e.g. http://127.0.0.1:8080/domainServices. */
    public String getAddress() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getHostString() + ":" + a.getPort() + PATH;
    }

    /** Runs the server: HOST PORT DOMAIN_URI=DOMAIN_FILE ... */
    public static void main(String[] args) throws IOException {
        DomainServicesServer s = new DomainServicesServer(args[0], Integer.parseInt(args[1]));
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            s.addDomain(args[i].substring(0, eq), new File(args[i].substring(eq + 1)));
        }
        s.start();
        System.out.println("Domain services at " + s.getAddress());
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        try {
            Map<String, String> form = readForm(exchange.getRequestBody());
            String op = form.get("op");
            Document domain = loadDomain(form.get("domainUri"));
            if ("getDomainMetaData".equals(op)) {
                for (Element data : children(domain.getDocumentElement(), "data")) {
                    domain.getDocumentElement().removeChild(data);
                }
                body = write(domain);
            } else if ("executeDomainQuery".equals(op)) {
                body = write(executeQuery(domain, form.get("query")));
            } else {
                throw new IllegalArgumentException("Unknown operation " + op);
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e.getMessage()).getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private Document executeQuery(Document domain, String query) throws Exception {
        Element q = parse(new ByteArrayInputStream(query.getBytes("UTF-8"))).getDocumentElement();
        NodeList filter = q.getElementsByTagName("queryFilterString");
        if (filter.getLength() > 0 && filter.item(0).getTextContent().trim().length() > 0) {
            throw new IllegalArgumentException("Filter strings are not supported by this server");
        }
        List<String> ids = new ArrayList<String>();
        NodeList fields = q.getElementsByTagName("queryField");
        for (int i = 0; i < fields.getLength(); i++) {
            String id = ((Element) fields.item(i)).getAttribute("id");
            if (!isField(domain.getDocumentElement(), id)) {
                throw new IllegalArgumentException("Unknown field " + id);
            }
            ids.add(id);
        }
        Document result = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element resultSet = result.createElement("resultSet");
        result.appendChild(resultSet);
        for (Element data : children(domain.getDocumentElement(), "data")) {
            for (Element row : children(data, "row")) {
                Element r = result.createElement("row");
                for (String id : ids) {
                    Element v = result.createElement("v");
                    v.setTextContent(row.getAttribute(id));
                    r.appendChild(v);
                }
                resultSet.appendChild(r);
            }
        }
        return result;
    }

    /** True when the dotted name leads through the levels to an item. */
    private static boolean isField(Element level, String name) {
        String[] parts = name.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Element next = null;
            for (Element sub : children(level, "level")) {
                if (sub.getAttribute("id").equals(parts[i])) {
                    next = sub;
                }
            }
            if (next == null) {
                return false;
            }
            level = next;
        }
        for (Element item : children(level, "item")) {
            if (item.getAttribute("id").equals(parts[parts.length - 1])) {
                return true;
            }
        }
        return false;
    }

    private Document loadDomain(String domainUri) throws Exception {
        File file = domainUri == null ? null : domains.get(domainUri);
        if (file == null) {
            throw new IllegalArgumentException("No domain at " + domainUri);
        }
        InputStream in = new java.io.FileInputStream(file);
        try {
            return parse(in);
        } finally {
            in.close();
        }
    }

    private static Document parse(InputStream in) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static byte[] write(Document doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : buf.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}

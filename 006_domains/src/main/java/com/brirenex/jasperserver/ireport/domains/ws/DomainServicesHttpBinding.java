/*
 * Talks to the domain web service by POSTing form-encoded parameters to one fixed address and
 * parsing the XML reply into the ws value types. Both public operations go through call, which
 * builds the request body, requires HTTP 200 and returns the root element of the parsed reply.
 * getDomainMetaData then walks nested level and item elements recursively, and executeDomainQuery
 * turns each row's v children into a DataRow. Any failure, from I/O to XML parsing, reaches the
 * caller as RemoteException, and each call opens a new connection.
 */
package com.brirenex.jasperserver.ireport.domains.ws;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The domain port over HTTP: each call is a form POST to the service address and the answer is
 * the domain's XML (metadata or result rows). Any failure surfaces as RemoteException.
 */
public class DomainServicesHttpBinding implements DomainServices_PortType {

    private final String address;

    public DomainServicesHttpBinding(String address) {
        this.address = address;
    }

    public SimpleMetaData getDomainMetaData(String domainUri, String locale) throws RemoteException {
        Element domain = call("op", "getDomainMetaData", "domainUri", domainUri, "locale", locale);
        // The reply's root element is read as the root level: its id and label become the level's
        // fields, and its other attributes become its properties.
        return new SimpleMetaData(readLevel(domain));
    }

    public ResultSetData executeDomainQuery(String domainUri, String query, String locale, String dateFormat) throws RemoteException {
        // dateFormat and locale are sent as given and are left out of the request only when null.
        Element resultSet = call("op", "executeDomainQuery", "domainUri", domainUri, "query", query, "locale", locale, "dateFormat", dateFormat);
        List<DataRow> rows = new ArrayList<DataRow>();
        for (Element row : children(resultSet, "row")) {
            List<String> values = new ArrayList<String>();
            // Values stay strings in element order. A row without v children gives an empty array,
            // and a reply without row elements gives zero rows.
            for (Element v : children(row, "v")) {
                values.add(v.getTextContent());
            }
            rows.add(new DataRow(values.toArray(new String[values.size()])));
        }
        return new ResultSetData(rows.toArray(new DataRow[rows.size()]));
    }

    private Element call(String... form) throws RemoteException {
        try {
            StringBuilder body = new StringBuilder();
            // form holds name and value pairs, so its length must be even. A null value drops the
            // whole pair: ("op","x","locale",null) sends only op=x. Values are URL-encoded as
            // UTF-8, but names are written as given.
            for (int i = 0; i < form.length; i += 2) {
                if (form[i + 1] == null) continue;
                if (body.length() > 0) body.append('&');
                body.append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = con.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200, other 2xx codes included, counts as an error. The error
            // body, decoded as UTF-8, becomes the message, and the message is empty when there is
            // no error stream.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new RemoteException("Domain service error: " + new String(readAll(con.getErrorStream()), "UTF-8"));
            }
            InputStream in = con.getInputStream();
            try {
                // The stream is closed in finally even when parsing fails. The factory's default
                // parser is not namespace-aware, so element names are matched as written.
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            } finally {
                in.close();
            }
        } catch (RemoteException e) {
            // The HTTP error is rethrown unchanged so that it is not wrapped twice. Every other
            // exception is wrapped with its cause.
            throw e;
        } catch (Exception e) {
            throw new RemoteException("Domain service call failed", e);
        }
    }

    private static SimpleMetaLevel readLevel(Element level) {
        List<SimpleMetaItem> items = new ArrayList<SimpleMetaItem>();
        // Only direct children are read, and nested levels recurse, so the tree's depth follows
        // the XML. DOM's getAttribute returns an empty string for a missing attribute, never null.
        for (Element item : children(level, "item")) {
            items.add(new SimpleMetaItem(item.getAttribute("id"), item.getAttribute("label"), item.getAttribute("javaType"), properties(item)));
        }
        List<SimpleMetaLevel> levels = new ArrayList<SimpleMetaLevel>();
        for (Element sub : children(level, "level")) {
            levels.add(readLevel(sub));
        }
        return new SimpleMetaLevel(level.getAttribute("id"), level.getAttribute("label"), properties(level),
                items.toArray(new SimpleMetaItem[items.size()]), levels.toArray(new SimpleMetaLevel[levels.size()]));
    }

    /** Every attribute but id, label and javaType is a property. */
    private static SimpleProperty[] properties(Element e) {
        List<SimpleProperty> props = new ArrayList<SimpleProperty>();
        NamedNodeMap attrs = e.getAttributes();
        // Properties come out in NamedNodeMap order, which DOM does not tie to document order.
        for (int i = 0; i < attrs.getLength(); ++i) {
            Attr a = (Attr) attrs.item(i);
            if (!a.getName().equals("id") && !a.getName().equals("label") && !a.getName().equals("javaType")) {
                props.add(new SimpleProperty(a.getName(), a.getValue()));
            }
        }
        return props.toArray(new SimpleProperty[props.size()]);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Text nodes, comments and elements with other names are skipped, and grandchildren
            // are never matched.
            if (n instanceof Element && n.getNodeName().equals(name)) list.add((Element) n);
        }
        return list;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // A null stream, which getErrorStream can return, gives an empty array. Otherwise the
        // stream is read to the end and then closed.
        if (in == null) return buf.toByteArray();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        in.close();
        return buf.toByteArray();
    }
}

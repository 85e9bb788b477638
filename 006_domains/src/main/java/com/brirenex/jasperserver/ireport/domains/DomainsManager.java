package com.brirenex.jasperserver.ireport.domains;

import com.brirenex.ireport.designer.JrxmlVisualView;
import com.brirenex.jasperserver.ireport.domains.el.DomainQueryParser;
import com.brirenex.jasperserver.ireport.domains.filters.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * Finds the domain a report is written against and keeps the filters of each report view.
 * A report names its domain with two report properties: the address of the server's domain
 * web service and the domain's repository URI.
 */
public class DomainsManager {

    public static final String PROPERTY_SERVER_URL = "com.brirenex.jasperserver.ireport.domains.serverUrl";
    public static final String PROPERTY_DOMAIN_URI = "com.brirenex.jasperserver.ireport.domains.domainUri";

    private static DomainsManager defaultInstance = null;

    private final Map<String, DomainService> services = new HashMap<String, DomainService>();
    /**
     * Weak keys: once a view is otherwise unreachable, its filters are dropped with it.
     */
    private final Map<JrxmlVisualView, Collection> filters = new WeakHashMap<JrxmlVisualView, Collection>();

    public static synchronized DomainsManager getDefault() {
        if (defaultInstance == null) defaultInstance = new DomainsManager();
        return defaultInstance;
    }

    public static Preferences getPreferences() {
        return Preferences.userNodeForPackage(DomainsManager.class);
    }

    /**
     * The domain of the view's report, or null when the view has no report or the report names no
     * domain. One service is kept per server and domain.
     */
    public synchronized DomainService getDomainServiceFromView(JrxmlVisualView view) {
        if (view == null || view.getModel() == null || view.getModel().getJasperDesign() == null) return null;
        JasperDesign jd = view.getModel().getJasperDesign();
        String url = jd.getProperty(PROPERTY_SERVER_URL);
        String uri = jd.getProperty(PROPERTY_DOMAIN_URI);
        if (url == null || uri == null) return null;
        String key = url + " " + uri;
        if (!services.containsKey(key)) {
            // The URL doubles as the server's display name.
            services.put(key, new DomainService(new DomainService.Server(url, url), uri));
        }
        return services.get(key);
    }

    /**
     * The filters of the view: read once from the report's query, then the ones last set.
     */
    public synchronized Collection getFiltersFromView(JrxmlVisualView view) {
        if (view == null) return null;
        if (!filters.containsKey(view)) {
            // Parsed only on the first request. Later calls return the stored collection even if
            // the query has changed since.
            filters.put(view, new DomainQueryParser().parseQueryFilters(view));
        }
        return filters.get(view);
    }

    public synchronized void setFiltersFromView(JrxmlVisualView view, Collection viewFilters) {
        // Stores the given collection itself, replacing the parsed or earlier one.
        filters.put(view, viewFilters);
    }

    /**
     * Writes the filters into the report: the parameters the prompted filters need replace the
     * ones these filters own, and the filters' query chunks, joined by "and", become the query's
     * filter string.
     */
    public static void adjustQuery(JasperDesign jd, DomainService domainService, Collection filters) {
        // Chunks "a > 1" and "b = 2" give "a > 1 and b = 2". No filters give "".
        String filterString = "";
        List newParameters = new ArrayList();
        for (Iterator iter = filters.iterator(); iter.hasNext(); ) {
            Filter filter = (Filter) iter.next();
            if (filterString.length() > 0) filterString += " and ";
            filterString += filter.getQueryChunk();
            newParameters.addAll(filter.createParameters());
        }

        // Iterates over a copy, since parameters are removed from the design inside the loop.
        List parameters = new ArrayList(jd.getParametersList());
        for (int i = 0; i < parameters.size(); ++i) {
            String name = ((JRParameter) parameters.get(i)).getName();
            for (Iterator iter = filters.iterator(); iter.hasNext(); ) {
                if (((Filter) iter.next()).isUsing(name)) {
                    // Removed once, however many filters use it.
                    jd.removeParameter(name);
                    break;
                }
            }
        }
        // Added only after the removals, so a filter's own parameters come back in their new form.
        // One that still fails, e.g. a duplicate name, is printed and skipped.
        for (int i = 0; i < newParameters.size(); ++i) {
            try {
                jd.addParameter((JRParameter) newParameters.get(i));
            } catch (JRException ex) {
                ex.printStackTrace();
            }
        }

        String query = jd.getQuery().getText();
        String element = "<queryFilterString>" + filterString + "</queryFilterString>";
        // DOTALL and the reluctant .*? let the element span lines and end at its first closing
        // tag. Only the first element is replaced.
        Matcher m = Pattern.compile("<queryFilterString>.*?</queryFilterString>", Pattern.DOTALL).matcher(query);
        if (m.find()) {
            // quoteReplacement keeps $ and \ in filter chunks literal.
            query = m.replaceFirst(Matcher.quoteReplacement(element));
        } else if (filterString.length() > 0) {
            // With no element and no filters the query is left alone. Otherwise the query must
            // contain "</query>", and the element goes before the last one.
            int end = query.lastIndexOf("</query>");
            query = query.substring(0, end) + element + query.substring(end);
        }
        jd.getQuery().setText(query);
    }
}

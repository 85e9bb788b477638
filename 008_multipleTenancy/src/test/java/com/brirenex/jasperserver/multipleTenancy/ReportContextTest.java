/*
 * Tests of tenancy during report runs. With superuser logged in, setting a report's repository
 * context puts the report's organization on the thread, strips the organization prefix from the
 * report URI and resolves relative paths inside that organization. A repository wrapped by the
 * thread decorator sees another organization's context only for the length of one call. The links
 * helper renders the same relative link to /reports/detail twice and returns both strings: once
 * through the viewer's hyperlink producer and once through the report context factory wrapping an
 * engine context. The link tests then compare both renderings with and without a running report
 * context.
 */
package com.brirenex.jasperserver.multipleTenancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.JRPrintHyperlinkParameter;
import net.sf.jasperreports.engine.JRPrintHyperlinkParameters;
import net.sf.jasperreports.engine.ReportContext;
import net.sf.jasperreports.engine.base.JRBasePrintHyperlink;
import net.sf.jasperreports.engine.util.HyperlinkData;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.multipleTenancy.hyperlink.MTReportContextFactory;
import com.brirenex.jasperserver.war.action.hyperlinks.ReportContextFactory;
import com.brirenex.jasperserver.war.util.SessionObjectSerieAccessor;

/**
 * T5: a report runs in its organization, and its links to other reports are seen from the
 * viewer's organization. The tests play the report engine's calls.
 */
public class ReportContextTest extends MultiTenancyWiringSupport {

    /**
     * Minimal ReportUnit on top of ResourceImpl, so links can put a report unit with a URI into
     * the engine context's parameters under "reportUnit".
     */
    static class Unit extends ResourceImpl implements ReportUnit {
    }

    /**
     * The provider bean is looked up on each call; its getContext gives the MultiTenancyContext
     * current on this thread, or null when none is set.
     */
    private ThreadMultiTenancyContextProvider thread() {
        return bean("threadMultiTenancyContextProvider", ThreadMultiTenancyContextProvider.class);
    }

    /**
     * Builds a print hyperlink whose only parameter is _report with the given URI, so index 0 of
     * its parameters is that value when links reads it back.
     */
    private static JRPrintHyperlink link(String reportUri) {
        JRPrintHyperlinkParameter report = new JRPrintHyperlinkParameter();
        report.setName("_report");
        report.setValue(reportUri);
        JRPrintHyperlinkParameters parameters = new JRPrintHyperlinkParameters();
        parameters.addParameter(report);
        JRPrintHyperlink link = new JRBasePrintHyperlink();
        link.setHyperlinkParameters(parameters);
        return link;
    }

    /** The viewer's link and the report context's link to /reports/detail of the given report. */
    private String[] links(String reportUri) {
        // The accessor stores a ReportUnitResult for reportUri and returns a name, which becomes
        // the request's reportResultName parameter for the producer to work with.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("reportResultName", bean("reportResultAccessor", SessionObjectSerieAccessor.class)
                .putObject(request, new ReportUnitResult(reportUri)));
        String viewerLink = bean("reportExecutionHyperlinkProducerFactory", MTReportExecutionHyperlinkProducerFactory.class)
                .getHyperlinkProducer(request, new MockHttpServletResponse()).getHyperlink(link("/reports/detail"));

        // Backs the engine context below: it holds the report unit and a one-element HyperlinkData
        // list under HYPERLINKS_PARAMETER, and setParameterValue writes into it too.
        final Map<String, Object> values = new HashMap<String, Object>();
        Unit unit = new Unit();
        unit.setURIString(reportUri);
        values.put("reportUnit", unit);
        HyperlinkData data = new HyperlinkData();
        data.setHyperlink(link("/reports/detail"));
        values.put(MTReportContextFactory.HYPERLINKS_PARAMETER, Collections.singletonList(data));
        // Engine-side context with the fixed id "run"; every parameter call goes straight to
        // values.
        ReportContext engineContext = new ReportContext() {
            public String getId() {
                return "run";
            }
            public Object getParameterValue(String name) {
                return values.get(name);
            }
            public boolean containsParameter(String name) {
                return values.containsKey(name);
            }
            public void setParameterValue(String name, Object value) {
                values.put(name, value);
            }
        };
        // The factory wraps the engine context, and the list comes from the wrapper's parameter,
        // not from values directly.
        List<HyperlinkData> copies = (List<HyperlinkData>) bean("reportContextFactory", ReportContextFactory.class)
                .getReportContext(engineContext).getParameterValue(MTReportContextFactory.HYPERLINKS_PARAMETER);
        // First hyperlink's first parameter is _report, so this is the report URI as the context
        // factory rewrote it; the viewer's full link comes first in the array.
        return new String[] {viewerLink, (String) copies.get(0).getHyperlink().getHyperlinkParameters().getParameters().get(0).getValue()};
    }

    @Test
    public void reportRunsInItsOrganization() {
        login("superuser", "superuser");
        MultiTenancyRepositoryContextManager manager = bean("repositoryContextManager", MultiTenancyRepositoryContextManager.class);
        // Given the full path of the sales report, the manager reports the unit URI without the
        // organization prefix and sets organization_1's context on the thread.
        manager.setRepositoryContext(null, "/organizations/organization_1/reports/sales", null);
        assertEquals("/reports/sales", manager.getReportUnitURI());
        MultiTenancyContext reportContext = thread().getContext();
        assertEquals("organization_1", reportContext.getOrganization().getId());
        assertEquals("/organizations/organization_1/reports/detail", manager.getRepositoryPathKey("/reports/detail"));

        // One-element array so the anonymous handler can record the context it sees.
        final MultiTenancyContext[] seen = new MultiTenancyContext[1];
        RepositoryService repository = (RepositoryService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {RepositoryService.class}, new InvocationHandler() {
                    // Records the thread's context on whatever method is called and returns null,
                    // so getResource's result is ignored.
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        seen[0] = thread().getContext();
                        return null;
                    }
                });
        MultiTenancyContext org2 = new TenantContext(bean("tenantServiceTarget", TenantService.class).getTenant(null, "organization_2"));
        // The decorator runs the proxy's call with org2 as the thread context.
        bean("threadMultiTenancyRepositoryDecorator", ThreadMultiTenancyRepositoryDecorator.class)
                .decorateWithThreadContext(thread(), org2, repository).getResource(null, "/reports/x");
        assertSame(org2, seen[0]);
        // After the call the report's own context is back on the thread, as the same instance.
        assertSame(reportContext, thread().getContext());

        // Reset clears both the thread context and the report unit URI.
        manager.resetRepositoryContext();
        assertNull(thread().getContext());
        assertNull(manager.getReportUnitURI());
    }

    @Test
    public void linksSeenFromTheViewersOrganization() {
        login("jasperadmin|organization_1", "jasperadmin");
        // The viewer is in organization_1 and the report in sub1; both renderings resolve
        // /reports/detail inside sub1, the viewer's one as an encoded _report query parameter.
        String[] links = links("/organizations/sub1/reports/main");
        assertTrue(links[0], links[0].endsWith("/flow.html?_flowId=viewReportFlow&_report=%2Forganizations%2Fsub1%2Freports%2Fdetail"));
        assertEquals("/organizations/sub1/reports/detail", links[1]);
        // Rendering links outside a report run leaves no context on the thread.
        assertNull(thread().getContext());
    }

    @Test
    public void linksInsideARunningReportKeepItsOrganization() {
        login("superuser", "superuser");
        MultiTenancyRepositoryContextManager manager = bean("repositoryContextManager", MultiTenancyRepositoryContextManager.class);
        // Inside a running organization_1 report, the context link stays in organization_1, and
        // the report's context is still the current one afterwards.
        manager.setRepositoryContext(null, "/organizations/organization_1/reports/main", null);
        MultiTenancyContext reportContext = thread().getContext();
        String[] links = links("/organizations/organization_1/reports/main");
        assertEquals("/organizations/organization_1/reports/detail", links[1]);
        assertSame(reportContext, thread().getContext());
        manager.resetRepositoryContext();
    }
}

/*
 * Wraps a JasperReports ReportContext so that reading the HTML hyperlinks parameter returns a copy
 * of each hyperlink with any report unit URI parameter rewritten, while every other call goes
 * straight to the wrapped context. getReportContext creates a HyperlinkReportContext. That inner
 * class copies hyperlinks down to their parameters and calls convertReportUnitUri for the matching
 * parameter. convertReportUnitUri resolves the running report's tenant once per wrapper and puts
 * it on the thread while the URI is transformed to internal and back to external form. All setters
 * must run before a wrapper reads hyperlinks, since the fields they fill are used without null
 * checks.
 */
package com.brirenex.jasperserver.multipleTenancy.hyperlink;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyContext;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyPathTransformer;
import com.brirenex.jasperserver.multipleTenancy.TenantContext;
import com.brirenex.jasperserver.multipleTenancy.ThreadMultiTenancyContextProvider;
import com.brirenex.jasperserver.multipleTenancy.TransformationDirection;
import com.brirenex.jasperserver.war.action.hyperlinks.ReportContextFactory;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.JRPrintHyperlinkParameter;
import net.sf.jasperreports.engine.JRPrintHyperlinkParameters;
import net.sf.jasperreports.engine.ReportContext;
import net.sf.jasperreports.engine.base.JRBasePrintHyperlink;
import net.sf.jasperreports.engine.util.HyperlinkData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MTReportContextFactory implements ReportContextFactory {
    protected final static Log log = LogFactory.getLog(MTReportContextFactory.class);

    public static final String HYPERLINKS_PARAMETER = "net.sf.jasperreports.html.hyperlinks";

    private TenantService tenantService;
    private MultiTenancyPathTransformer pathTransformer;
    /**
     * Used only for the TO_INTERNAL step while the report's tenant is on the thread;
     * pathTransformer does the TO_EXTERNAL step and also resolves the report's own URI.
     */
    private MultiTenancyPathTransformer threadPathTransformer;
    private ThreadMultiTenancyContextProvider threadMultiTenancyContextProvider;

    /**
     * Name of the hyperlink parameter holding a report unit URI; it is compared with equals
     * against each parameter name, so it must be set before parameters are copied.
     */
    private String hyperlinkParameterReportUnit;
    /**
     * Key under which the wrapped context stores the running ReportUnit, whose URI decides the
     * tenant used for rewriting.
     */
    private String reportContextReportUnit;


    /**
     * Each call builds a new wrapper, so the cached tenant context belongs to one wrapped context
     * only.
     */
    @Override
    public ReportContext getReportContext(ReportContext reportContext) {
        return new HyperlinkReportContext(reportContext);
    }

    public class HyperlinkReportContext implements ReportContext{
        private ReportContext context;
        /**
         * Tenant context of the running report, filled on the first conversion and reused for
         * later ones.
         */
        private MultiTenancyContext currentReportTenantContext;

        public HyperlinkReportContext(ReportContext context) {
            this.context = context;
        }

        @Override
        public String getId() {
            return context.getId();
        }

        @Override
        public Object getParameterValue(String parameterName) {
            // Only the hyperlinks parameter is intercepted; the rewritten values exist only in the
            // returned copy, and the list stored in the wrapped context keeps the original URIs.
            if(HYPERLINKS_PARAMETER.equals(parameterName)){
                List<HyperlinkData> hyperlinks = (List<HyperlinkData>)context.getParameterValue(parameterName);
                return getHyperlinkData(hyperlinks);
            }

            return context.getParameterValue(parameterName);
        }

        @Override
        public void setParameterValue(String parameterName, Object value) {
            context.setParameterValue(parameterName, value);
        }

        @Override
        public boolean containsParameter(String parameterName) {
            return context.containsParameter(parameterName);
        }

        private List<HyperlinkData> getHyperlinkData(List<HyperlinkData> original){
            // A missing list stays null, and an empty list gives a new empty list.
            if(original == null){
                return null;
            }

            List<HyperlinkData> data = new ArrayList<HyperlinkData>();
            for(HyperlinkData item: original){
                data.add(createHyperlinkData(item));
            }

            return data;
        }

        /**
         * Id, selector and href are carried over unchanged; only the print hyperlink is rebuilt,
         * so parameter rewriting can happen without touching the original.
         */
        private HyperlinkData createHyperlinkData(HyperlinkData original){
            HyperlinkData dataCopy = new HyperlinkData();
            dataCopy.setId(original.getId());
            dataCopy.setSelector(original.getSelector());
            dataCopy.setHref(original.getHref());
            dataCopy.setHyperlink(createJRPrintHyperlink(original.getHyperlink()));
            return dataCopy;
        }

        private JRPrintHyperlink createJRPrintHyperlink(JRPrintHyperlink original){
            JRPrintHyperlink copy = new JRBasePrintHyperlink();
            copy.setHyperlinkAnchor(original.getHyperlinkAnchor());
            copy.setHyperlinkPage(original.getHyperlinkPage());
            copy.setHyperlinkReference(original.getHyperlinkReference());
            copy.setHyperlinkTooltip(original.getHyperlinkTooltip());
            copy.setLinkTarget(original.getLinkTarget());
            copy.setLinkType(original.getLinkType());
            copy.setHyperlinkParameters(createJRPrintHyperlinkParameters(original.getHyperlinkParameters()));
            return copy;
        }

        /**
         * Keeps parameter order; unmatched parameters are added as the same objects, and only the
         * report unit parameter is replaced.
         */
        private JRPrintHyperlinkParameters createJRPrintHyperlinkParameters(JRPrintHyperlinkParameters original){
            if(original == null){
                return null;
            }

            JRPrintHyperlinkParameters copy = new JRPrintHyperlinkParameters();
            List<JRPrintHyperlinkParameter> params = original.getParameters();
            if(params != null){
                for(JRPrintHyperlinkParameter param: params){
                    // A new parameter is built instead of setting the value on the original, which
                    // would change the hyperlink still held by the wrapped context.
                    if(hyperlinkParameterReportUnit.equals(param.getName())){
                        JRPrintHyperlinkParameter paramCopy = new JRPrintHyperlinkParameter();
                        paramCopy.setName(param.getName());
                        paramCopy.setValueClass(param.getValueClass());
                        // The value is cast to String, so this parameter must hold a URI string.
                        paramCopy.setValue(convertReportUnitUri((String)param.getValue()));
                        param = paramCopy;
                    }

                    copy.addParameter(param);
                }
            }

            return copy;
        }

        private String convertReportUnitUri(String reportUnitUri){
            // The wrapped context must hold a ReportUnit under reportContextReportUnit; any other
            // type makes this cast throw.
            String originalReportUri = ((ReportUnit)context.getParameterValue(reportContextReportUnit)).getURIString();

            if(originalReportUri == null){
                // defensive checking
                return reportUnitUri;
            }

            // The first check avoids locking once the tenant is known; the second, inside the
            // lock, keeps two threads from both resolving it.
            if(currentReportTenantContext == null){
                synchronized (this){
                    if(currentReportTenantContext == null){
                        currentReportTenantContext = createReportTenantContext(originalReportUri);
                    }
                }
            }

            // set ThreadMultiTenancyContextProvider to current report's tenant context
            // needed to do transformations with report's tenant during hyperlink generation
            // and restore the previous one at finally
            MultiTenancyContext origContext = threadMultiTenancyContextProvider.getContext();
            threadMultiTenancyContextProvider.setLocalContext(currentReportTenantContext);
            try {
                // The incoming URI is made internal relative to the report's tenant, which is why
                // that tenant must be on the thread here; the result is then made external with
                // pathTransformer.
                String internalURI = threadPathTransformer.getTransformation(TransformationDirection.TO_INTERNAL).transformPath(reportUnitUri);
                return pathTransformer.getTransformation(TransformationDirection.TO_EXTERNAL).transformPath(internalURI);
            } finally {
                // Always restore the context set before (e.g. by the running report), even when a
                // transformation throws, so the report's tenant does not stay on this thread for
                // later work.
                threadMultiTenancyContextProvider.setLocalContext(origContext);
            }
        }
    }

    /**
     * Turns the report's external URI into internal form and asks the tenant service for its
     * owning tenant; a null tenant is logged as "null" and still wrapped in a TenantContext, so
     * callers always get a context object.
     */
    protected MultiTenancyContext createReportTenantContext(String reportURI) {
        String internalReportURI = pathTransformer.getTransformation(TransformationDirection.TO_INTERNAL).transformPath(reportURI);
        Tenant reportTenant = tenantService.getTenantBasedOnRepositoryUri(null, internalReportURI);
        if (log.isDebugEnabled()){
            log.debug(String.format("Found tenant %s for report %s", reportTenant == null ? "null" : reportTenant.getId(), internalReportURI));
        }
        return new TenantContext(reportTenant);
    }

    /**
     * These setters supply the collaborators and parameter names; each field is read during
     * hyperlink conversion without a null check, so all of them need values first.
     */
    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public void setPathTransformer(MultiTenancyPathTransformer pathTransformer) {
        this.pathTransformer = pathTransformer;
    }

    public void setThreadPathTransformer(MultiTenancyPathTransformer threadPathTransformer) {
        this.threadPathTransformer = threadPathTransformer;
    }

    public void setThreadMultiTenancyContextProvider(ThreadMultiTenancyContextProvider threadMultiTenancyContextProvider) {
        this.threadMultiTenancyContextProvider = threadMultiTenancyContextProvider;
    }

    public void setHyperlinkParameterReportUnit(String hyperlinkParameterReportUnit) {
        this.hyperlinkParameterReportUnit = hyperlinkParameterReportUnit;
    }

    public void setReportContextReportUnit(String reportContextReportUnit) {
        this.reportContextReportUnit = reportContextReportUnit;
    }

}

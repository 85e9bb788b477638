/*
 * Builds hyperlink producers that rewrite report URIs in links against the tenant of the report
 * currently being viewed. Each producer finds the current report URI once, in its constructor: it
 * reads a session key from a request attribute or parameter and fetches the stored report result
 * under that key. When a link URI is requested, the producer lazily resolves the report's tenant,
 * installs that tenant's context on the thread context provider, converts the URI to internal form
 * and back to external form, and then restores the previous context. Without a current report,
 * URIs are returned unchanged.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.war.action.hyperlinks.ReportExecutionHyperlinkProducerFactory;
import com.brirenex.jasperserver.war.util.SessionObjectSerieAccessor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.export.JRHyperlinkProducer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MTReportExecutionHyperlinkProducerFactory extends ReportExecutionHyperlinkProducerFactory {

	private static final long serialVersionUID = 1L;
	
	protected static final Log log = LogFactory.getLog(ReportExecutionHyperlinkProducerFactory.class);

	/**
	 * reportResultRequestName and reportResultParameterName name the request attribute and
	 * parameter holding the session key of the current report result; reportResultAccessor fetches
	 * that result from the session.
	 */
	private SessionObjectSerieAccessor reportResultAccessor;
	private String reportResultRequestName;
	private String reportResultParameterName;
	private TenantService tenantService;
	private MultiTenancyPathTransformer pathTransformer;
	/**
	 * Used only while the report's tenant context is installed, whereas pathTransformer also
	 * serves the tenant lookup and the final conversion to external form.
	 */
	private MultiTenancyPathTransformer threadPathTransformer;
	private ThreadMultiTenancyContextProvider threadMultiTenancyContextProvider;

	/**
	 * A new producer is built on every call, so the current report URI is looked up once per
	 * request that asks for a producer.
	 */
	public JRHyperlinkProducer getHyperlinkProducer(HttpServletRequest request, HttpServletResponse response) {
		return new MTHyperlinkProducer(request, response);
	}

	/**
	 * Returns null when no session key is found, when the session holds no result under that key,
	 * or when the result has no report unit URI.
	 */
	protected String getCurrentReportURI(HttpServletRequest request) {
		String sessionName = getReportResultSessionName(request);
		ReportUnitResult result;
		if (sessionName == null) {
			result = null;
		} else {
			result = (ReportUnitResult)reportResultAccessor.getObject(request, sessionName);
			if (result == null && log.isDebugEnabled()) {
				log.debug("Could not find report result on session under name " + sessionName);
			}
		}
		
		String reportURI = result == null ? null : result.getReportUnitURI();
		if (log.isDebugEnabled()) {
			if (reportURI == null) {
				log.debug("Could not determine report unit URI");
			} else {
				log.debug("Found report unit URI " + reportURI);
			}
		}
		
		return reportURI;
	}

	/**
	 * The request attribute takes precedence; the parameter is read only when the attribute is
	 * null.
	 */
	protected String getReportResultSessionName(HttpServletRequest request) {
		String name = (String)request.getAttribute(reportResultRequestName);
		if (name == null) {
			name = request.getParameter(reportResultParameterName);
		}
		if (name == null && log.isDebugEnabled()) {
			log.debug("Cound not find report result session name on request");
		}
		return name;
	}

	/**
	 * The tenant is looked up by the internal form of the URI; a null tenant from the service is
	 * still wrapped in a context rather than rejected.
	 */
	protected MultiTenancyContext createReportTenantContext(String reportURI) {
		String internalReportURI = getPathTransformer().getTransformation(TransformationDirection.TO_INTERNAL).transformPath(reportURI);
		Tenant reportTenant = tenantService.getTenantBasedOnRepositoryUri(null, internalReportURI);
		if (log.isDebugEnabled()) {
			log.debug("Found tenant " + (reportTenant == null ? "null" : reportTenant.getId()) + " for report " + internalReportURI);
		}
		
		return createTenantContext(reportTenant);
	}

	/**
	 * Subclasses can override this factory to supply a different MultiTenancyContext for a tenant.
	 */
	protected MultiTenancyContext createTenantContext(Tenant tenant) {
		return new TenantContext(tenant);
	}

	public class MTHyperlinkProducer extends HyperlinkProducer {
		private final String currentReportURI;
		/**
		 * Built on first use and then reused for every later link produced by this producer.
		 */
		private MultiTenancyContext currentReportTenantContext;
		
		public MTHyperlinkProducer(HttpServletRequest request, HttpServletResponse response) {
			super(request, response);
			currentReportURI = getCurrentReportURI(request);
		}
		
		protected String getParameterReportURI(String reportURI) {
			String paramURI;
			// With no current report there is no tenant to resolve against, so the URI is returned
			// as given.
			if (currentReportURI == null) {
				paramURI = reportURI;
			} else {
				// Locking on the producer keeps concurrent first calls from each building a tenant
				// context.
				synchronized (this) {
					if (currentReportTenantContext == null) {
						currentReportTenantContext = createReportTenantContext(currentReportURI);
					}
				}
				
				// The report's tenant context replaces the provider's current context only around
				// the two transformations below.
				MultiTenancyContext origContext = getThreadMultiTenancyContextProvider().getContext();
				getThreadMultiTenancyContextProvider().setLocalContext(currentReportTenantContext);
				try {
					// The thread-aware transformer resolves the URI to internal form while the
					// report's tenant is installed, then the plain transformer converts it back to
					// external form.
					String internalURI = getThreadPathTransformer().getTransformation(TransformationDirection.TO_INTERNAL).transformPath(reportURI);
					paramURI = getPathTransformer().getTransformation(TransformationDirection.TO_EXTERNAL).transformPath(internalURI);
				} finally {
					// Restore in finally the context set before (e.g. by the running report), so the
					// report's tenant never leaks to later work on this thread, even if a
					// transformation throws.
					getThreadMultiTenancyContextProvider().setLocalContext(origContext);
				}
			}
			return paramURI;
		}
	}

	public MultiTenancyPathTransformer getPathTransformer() {
		return pathTransformer;
	}

	public void setPathTransformer(MultiTenancyPathTransformer pathTransformer) {
		this.pathTransformer = pathTransformer;
	}

	public MultiTenancyPathTransformer getThreadPathTransformer() {
		return threadPathTransformer;
	}

	public void setThreadPathTransformer(MultiTenancyPathTransformer threadPathTransformer) {
		this.threadPathTransformer = threadPathTransformer;
	}

	public TenantService getTenantService() {
		return tenantService;
	}

	public void setTenantService(TenantService tenantService) {
		this.tenantService = tenantService;
	}

	public ThreadMultiTenancyContextProvider getThreadMultiTenancyContextProvider() {
		return threadMultiTenancyContextProvider;
	}

	public void setThreadMultiTenancyContextProvider(ThreadMultiTenancyContextProvider threadMultiTenancyContextProvider) {
		this.threadMultiTenancyContextProvider = threadMultiTenancyContextProvider;
	}

	public SessionObjectSerieAccessor getReportResultAccessor() {
		return reportResultAccessor;
	}

	public void setReportResultAccessor(SessionObjectSerieAccessor reportResultAccessor) {
		this.reportResultAccessor = reportResultAccessor;
	}

	public String getReportResultRequestName() {
		return reportResultRequestName;
	}

	public void setReportResultRequestName(String reportResultRequestName) {
		this.reportResultRequestName = reportResultRequestName;
	}

	public String getReportResultParameterName() {
		return reportResultParameterName;
	}

	public void setReportResultParameterName(String reportResultParameterName) {
		this.reportResultParameterName = reportResultParameterName;
	}
	
}

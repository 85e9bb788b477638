/*
 * Wraps the thumbnail service so that each call runs inside the given user's tenant context. Each
 * public method saves the thread's current multi-tenancy context and installs a tenant context
 * built from the user. It then converts the resource or URI to its internal repository form, calls
 * the parent, and restores the saved context in finally. The path transformer, tenant service and
 * context provider are set through setters before use.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.ReportThumbnailServiceImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class default is a read-only transaction that joins one if present. Each overriding method
 * below declares its own REQUIRED transaction instead.
 */
@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
public class MTReportThumbnailServiceImpl extends ReportThumbnailServiceImpl implements MTReportThumbnailService {

	private RepositoryPathTransformer pathTransformer;
	private TenantService tenantService;
	private ThreadMultiTenancyContextProvider threadMultiTenancyContextProvider;

	

	/**
	 * Writing a thumbnail needs a writable transaction, so readOnly is switched off here.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void saveReportThumbnail(ByteArrayOutputStream baos, User user, Resource resource) {

		MultiTenancyContext originalContext = setMultiTenancyContext(user);
		try {
			// The resource is converted to its internal form while the user's tenant context is
			// active.
			Resource internalResource = pathTransformer.toInternal(resource);
			super.saveReportThumbnail(baos, user, internalResource);
		} finally {
			// Restoring in finally keeps the user's tenant context from leaking into later work on
			// this thread when the save throws.
			recoverMultiTenancyContext(originalContext);
		}

	}


	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ByteArrayInputStream getReportThumbnail(User user, Resource resource) {
		MultiTenancyContext originalContext = setMultiTenancyContext(user);
		try {
			return super.getReportThumbnail(user, pathTransformer.toInternal(resource));
		} finally {
			recoverMultiTenancyContext(originalContext);
		}
	}


	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ByteArrayInputStream getReportThumbnail(User user, String resourceUri) {
		MultiTenancyContext originalContext = setMultiTenancyContext(user);
		try {
			// Same flow as the resource overload, but only the URI string is converted to an
			// internal path.
			return super.getReportThumbnail(user, pathTransformer.toInternalPath(resourceUri));
		} finally {
			recoverMultiTenancyContext(originalContext);
		}
	}

	private void recoverMultiTenancyContext(MultiTenancyContext originalContext) {
		getThreadMultiTenancyContextProvider().setLocalContext(originalContext);
	}

	/**
	 * Returns the context that was active before the switch, so the caller can hand it to
	 * recoverMultiTenancyContext afterwards.
	 */
	private MultiTenancyContext setMultiTenancyContext(User user) {
		MultiTenancyContext originalContext = getThreadMultiTenancyContextProvider().getContext();
		TenantContext tenantContext = createTenantContext(user);
		getThreadMultiTenancyContextProvider().setLocalContext(tenantContext);
		return originalContext;
	}

	/**
	 * @param user user for which context should be created
	 * @return new MT context
	 */
	private TenantContext createTenantContext(User user) {
		// The user must implement TenantQualified; any other User fails this cast with a
		// ClassCastException.
		String tenantId = ((TenantQualified) user).getTenantId();
		Tenant tenant = null;
		// A user with no tenant id gets a context whose tenant is null, and no tenant lookup is
		// made.
		if (tenantId != null) {
			tenant = tenantService.getTenant(null, tenantId);
		}
		return new TenantContext(tenant);
	}

	public RepositoryPathTransformer getPathTransformer() {
		return pathTransformer;
	}

	public void setPathTransformer(RepositoryPathTransformer pathTransformer) {
		this.pathTransformer = pathTransformer;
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

	public void setThreadMultiTenancyContextProvider(
			ThreadMultiTenancyContextProvider threadMultiTenancyContextProvider) {
		this.threadMultiTenancyContextProvider = threadMultiTenancyContextProvider;
	}

}

/*
 * Ties report execution to the tenant that owns a report unit. setRepositoryContext converts the
 * incoming URI to a full repository path with pathTransformer, finds the tenant from the unit's
 * parent folder, installs that tenant's context on the current thread, and converts the path back
 * outward with threadPathTransformer before handing off to the default manager.
 * resetRepositoryContext clears that thread context, so the two calls belong together.
 * getRepositoryPathKey and getRepositoryUriForKey expose the same pair of conversions for cache
 * keys.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.DefaultRepositoryContextManager;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util.RepositoryUtils;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;

public class MultiTenancyRepositoryContextManager extends DefaultRepositoryContextManager {

    /**
     * Only stored and exposed through its accessors here.
     */
    private RepositoryService directRepository;

    private MultiTenancyPathTransformer pathTransformer;
    
    private MultiTenancyPathTransformer threadPathTransformer;

    private TenantService tenantService;
    
    private ThreadMultiTenancyContextProvider threadMultiTenancyContextProvider;

    /*
     * (non-Javadoc)
     * 
     * @see com.brirenex.jasperserver.api.engine.jasperreports.service.impl.DefaultRepositoryContextManager#setRepositoryContext(com.brirenex.jasperserver.api.common.domain.ExecutionContext,
     *      java.lang.String, com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer)
     */
    @Override
    public void setRepositoryContext(ExecutionContext context, String reportUnitURI, ResourceContainer inMemoryReportUnit) {
    	String internalUri = pathTransformer.getTransformation(TransformationDirection.TO_INTERNAL).transformPath(reportUnitURI);
        // If no tenant owns the path, the caller's URI is passed on unchanged and the thread
        // context is left as it was.
        Tenant tenant = getReportUnitTenant(internalUri);
        if (tenant != null) {
        	MultiTenancyContext tenantContext = createTenantContext(tenant);
            // The tenant context is installed first, and only afterwards does the thread
            // transformer turn the internal URI outward.
            threadMultiTenancyContextProvider.setLocalContext(tenantContext);
            reportUnitURI = threadPathTransformer.getTransformation(TransformationDirection.TO_EXTERNAL).transformPath(internalUri);
        }
        super.setRepositoryContext(context, reportUnitURI, inMemoryReportUnit);
    }

    protected Tenant getReportUnitTenant(String internalUri) {
    	// The tenant is resolved from the unit's parent folder rather than from the unit itself,
    	// with a null execution context.
    	return tenantService.getTenantBasedOnRepositoryUri(null, RepositoryUtils.getParentPath(internalUri));
    }
    
    protected MultiTenancyContext createTenantContext(Tenant tenant) {
        return new TenantContext(tenant);
    }
    
    /* (non-Javadoc)
     * @see com.brirenex.jasperserver.api.engine.jasperreports.service.impl.DefaultRepositoryContextManager#resetRepositoryContext()
     */
    @Override
    public void resetRepositoryContext() {
        // The thread's tenant context is cleared before the superclass resets its own state.
        threadMultiTenancyContextProvider.resetLocalContext();
        super.resetRepositoryContext();
    }
    
    public String getRepositoryPathKey(String path) {
        return pathTransformer.getTransformation(TransformationDirection.TO_INTERNAL).transformPath(path);
    }

    /**
     * Reverse of getRepositoryPathKey, rendered through the thread transformer.
     */
    public String getRepositoryUriForKey(String pathKey) {
        return threadPathTransformer.getTransformation(TransformationDirection.TO_EXTERNAL).transformPath(pathKey);
    }
    
    /**
     * @return the tenantService
     */
    public TenantService getTenantService() {
        return tenantService;
    }

    /**
     * @param tenantService the tenantService to set
     */
    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public MultiTenancyPathTransformer getPathTransformer() {
        return pathTransformer;
    }

    public void setPathTransformer(MultiTenancyPathTransformer pathTransformer) {
        this.pathTransformer = pathTransformer;
    }

    public ThreadMultiTenancyContextProvider getThreadMultiTenancyContextProvider() {
        return threadMultiTenancyContextProvider;
    }

    public void setThreadMultiTenancyContextProvider(ThreadMultiTenancyContextProvider threadMultiTenancyContextProvider) {
        this.threadMultiTenancyContextProvider = threadMultiTenancyContextProvider;
    }

    public MultiTenancyPathTransformer getThreadPathTransformer() {
        return threadPathTransformer;
    }

    public void setThreadPathTransformer(MultiTenancyPathTransformer threadPathTransformer) {
        this.threadPathTransformer = threadPathTransformer;
    }

    public RepositoryService getDirectRepository() {
        return directRepository;
    }

    public void setDirectRepository(RepositoryService directRepository) {
        this.directRepository = directRepository;
    }

}

/*
 * Wraps another TenantService so that tenant paths crossing it are rewritten between the external
 * form callers use and the internal form the wrapped service stores. Tenants going in are copied
 * and converted TO_INTERNAL, and tenants coming back are copied and converted TO_EXTERNAL. Folder
 * URIs and tenant URIs each have their own path transformer. Creating and updating a tenant first
 * pass the multitenancy license check, and deleting passes a separate one. Most other calls
 * forward unchanged, and getNumberOfTenants uses the context provider to count only below the
 * current organization when there is one.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.ji.license.LicenseBean;
import com.brirenex.ji.license.LicenseManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PathTransformationTenantService implements TenantService {

    private static final Log log = LogFactory.getLog(PathTransformationTenantService.class);
    /**
     * The wrapped service that every method delegates to; it must be set before any call.
     */
    private TenantService tenantService;
    /**
     * Read only by getNumberOfTenants to find the current organization.
     */
    private MultiTenancyContextProvider contextProvider;
    /**
     * Applied to each tenant's folder URI and to the URI given to getTenantBasedOnRepositoryUri.
     */
    private MultiTenancyPathTransformer folderUriPathTransformer;
    /**
     * Applied to each tenant's tenant URI and to the URI given to getTenantBasedOnTenantUri.
     */
    private MultiTenancyPathTransformer tenantUriPathTransformer;

    public TenantService getTenantService() {
        return tenantService;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public MultiTenancyPathTransformer getFolderUriPathTransformer() {
        return folderUriPathTransformer;
    }

    public void setFolderUriPathTransformer(MultiTenancyPathTransformer folderUriPathTransformer) {
        this.folderUriPathTransformer = folderUriPathTransformer;
    }

    public MultiTenancyPathTransformer getTenantUriPathTransformer() {
        return tenantUriPathTransformer;
    }

    public void setTenantUriPathTransformer(MultiTenancyPathTransformer tenantUriPathTransformer) {
        this.tenantUriPathTransformer = tenantUriPathTransformer;
    }
    
    public MultiTenancyContextProvider getContextProvider() {
        return contextProvider;
    }

    public void setContextProvider(MultiTenancyContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    /**
     * Builds a new TenantImpl from the given tenant instead of changing it, so the caller's object
     * keeps its own paths; null in gives null out.
     */
    private Tenant getTransformedTenant(Tenant aTenant, TransformationDirection direction) {
        if (aTenant == null) {
            return null;
        }

        Tenant tenantCopy = new TenantImpl();
        tenantCopy.setId(aTenant.getId());
        tenantCopy.setAlias(aTenant.getAlias());
        tenantCopy.setParentId(aTenant.getParentId());
        tenantCopy.setAttributes(aTenant.getAttributes());
        tenantCopy.setTenantDesc(aTenant.getTenantDesc());
        tenantCopy.setTenantName(aTenant.getTenantName());
        tenantCopy.setTenantNote(aTenant.getTenantNote());
        tenantCopy.setTheme(aTenant.getTheme());

        // Each URI is rewritten only when its transformer reports that it is transforming;
        // otherwise the copy keeps the value as read. A transformer may throw
        // MTResourceNotVisibleException here, which some callers below catch and others let
        // through.
        String tenantFolderUri = aTenant.getTenantFolderUri();
        if (folderUriPathTransformer.isTransforming()) {
            tenantFolderUri = folderUriPathTransformer.getTransformation(direction).transformPath(tenantFolderUri);
        }

        String tenantUri = aTenant.getTenantUri();
        if (tenantUriPathTransformer.isTransforming()) {
            tenantUri = tenantUriPathTransformer.getTransformation(direction).transformPath(tenantUri);
        }

        tenantCopy.setTenantFolderUri(tenantFolderUri);
        tenantCopy.setTenantUri(tenantUri);

        return tenantCopy;
    }

    /**
     * Converts each element with getTransformedTenant into a new list; a null list returns null,
     * and a null element yields a null entry.
     */
    private List getTransformedTenantList(List tenants, TransformationDirection direction) {
        if (tenants == null) {
            return null;
        }

        List transformedList = new ArrayList(tenants.size());
        for (Iterator iterator = tenants.iterator(); iterator.hasNext();) {
            // A tenant whose conversion throws MTResourceNotVisibleException is left out, so the
            // result can be shorter than the input: three tenants with one not visible give a list
            // of two.
            try {
                Tenant tenant = (Tenant) iterator.next();
                Tenant transformedTenant = getTransformedTenant(tenant, direction);
                transformedList.add(transformedTenant);
            } catch (MTResourceNotVisibleException ex) {
                // tenant is not visible, skip it
            }
        }

        return transformedList;
    }
    
    public void putTenant(ExecutionContext context, Tenant aTenant)
    {
        // The license check runs before any copying or delegation; on failure the two resource
        // strings are joined into one message, which is logged and then thrown as a JSException.
        if (!LicenseManager.isMultitenancyFeatureSupported())
        {
            String message = LicenseBean.getInstance().getResourceString("LIC_014_feature.not.licensed.multitenancy") + LicenseBean.getInstance().getResourceString("LIC_020_licence.contact.support");
            log.error(message);
            throw new JSException(message);
        }
        // Only the copy is converted to internal paths and stored; aTenant keeps the paths the
        // caller passed.
        Tenant transformedTenant = getTransformedTenant(aTenant, TransformationDirection.TO_INTERNAL);
     
        tenantService.putTenant(context, transformedTenant);
    }

    public Tenant getTenant(ExecutionContext context, String tenantId)
    {
        // The stored tenant is returned as an external copy; a missing tenant comes back as null.
        Tenant tenant = tenantService.getTenant(context, tenantId);
        return getTransformedTenant(tenant, TransformationDirection.TO_EXTERNAL);
    }

    public List getSubTenantList(ExecutionContext context, Tenant parentTenant)
    {
        // The parent is converted to internal form so the wrapped service can match it against
        // stored paths, and each child is converted back to external form.
        Tenant transformedTenant = getTransformedTenant(parentTenant, TransformationDirection.TO_INTERNAL);
        List subTenantList = tenantService.getSubTenantList(context, transformedTenant);
        return getTransformedTenantList(subTenantList, TransformationDirection.TO_EXTERNAL);
    }

    public List getSubTenantList(ExecutionContext context, String parentTenantId)
    {
        List subTenantList = tenantService.getSubTenantList(context, parentTenantId);
        return getTransformedTenantList(subTenantList, TransformationDirection.TO_EXTERNAL);
    }

    public void deleteTenant(ExecutionContext context, String tenantId)
    {
        // Deletion uses its own license check, isMTSupportedToDelete, instead of the one for
        // create and update; only the id is passed, so no path conversion happens.
        if (!LicenseManager.isMTSupportedToDelete()) {
            String message = LicenseBean.getInstance().getResourceString("LIC_014_feature.not.licensed.multitenancy") + LicenseBean.getInstance().getResourceString("LIC_020_licence.contact.support");
            log.error(message);
            throw new JSException(message);
        }
        tenantService.deleteTenant(context, tenantId);
    }

    public void updateTenant(ExecutionContext context, Tenant aTenant)
    {
        if (!LicenseManager.isMultitenancyFeatureSupported())
        {
            String message = LicenseBean.getInstance().getResourceString("LIC_014_feature.not.licensed.multitenancy") + LicenseBean.getInstance().getResourceString("LIC_020_licence.contact.support");
            log.error(message);
            throw new JSException(message);
        }
        // As in putTenant, the license check comes first and then only a converted copy is handed
        // on.
        Tenant transformedTenant = getTransformedTenant(aTenant, TransformationDirection.TO_INTERNAL);
        
        tenantService.updateTenant(context, transformedTenant);
    }

    public List getAllSubTenantList(ExecutionContext context, String parentTenantId)
    {
        // Every descendant from the wrapped service is converted to external form, and descendants
        // that are not visible are dropped.
        List subTenantList = tenantService.getAllSubTenantList(context, parentTenantId);
        return getTransformedTenantList(subTenantList, TransformationDirection.TO_EXTERNAL);
    }

    /**
     * Without an organization in the current context, the wrapped service counts all tenants; with
     * one, the count is the size of the list of every sub-tenant under that organization, fetched
     * with a null execution context.
     */
    public int getNumberOfTenants(ExecutionContext context) {
        if (!contextProvider.getContext().hasOrganization()){
            return tenantService.getNumberOfTenants(context);
        }else{
            String currentTenantId = contextProvider.getContext().getOrganization().getId();
            List allTenants = tenantService.getAllSubTenantList(null, currentTenantId);
            return allTenants.size();
        }
    }

    public Tenant getDefaultTenant(ExecutionContext context) {
        Tenant defaultTenant = tenantService.getDefaultTenant(context);
        Tenant transformedTenant = null;
        // Unlike getTenant, a default tenant that is not visible to the current context yields
        // null instead of the exception.
        try {
            transformedTenant = getTransformedTenant(defaultTenant, TransformationDirection.TO_EXTERNAL);
        } catch (MTResourceNotVisibleException ex) {
            // default tenant is not visible, return null
        }
        return transformedTenant;
    }

    public Tenant getTenantBasedOnTenantUri(ExecutionContext context, String tenantUri) {
        // The incoming URI goes through the tenant URI transformer only, and the tenant that is
        // found is converted back to external form.
        String transformedUri = tenantUri;
        if (tenantUriPathTransformer.isTransforming()) {
            transformedUri = tenantUriPathTransformer.getTransformation(TransformationDirection.TO_INTERNAL).transformPath(tenantUri);
        }

        Tenant tenant = tenantService.getTenantBasedOnTenantUri(context, transformedUri);
        return getTransformedTenant(tenant, TransformationDirection.TO_EXTERNAL);
    }

    public Tenant getTenantBasedOnRepositoryUri(ExecutionContext context, String uri) {
        // Same flow as getTenantBasedOnTenantUri, but the repository URI goes through the folder
        // URI transformer.
        String transformedUri = uri;
        if (folderUriPathTransformer.isTransforming()) {
            transformedUri = folderUriPathTransformer.getTransformation(TransformationDirection.TO_INTERNAL).transformPath(uri);
        }

        Tenant tenant = tenantService.getTenantBasedOnRepositoryUri(context, transformedUri);
        return getTransformedTenant(tenant, TransformationDirection.TO_EXTERNAL);
    }

    /**
     * From here on, each method forwards straight to the wrapped service with no license check and
     * no path conversion.
     */
    public String getUserOrgIdDelimiter() {
        return tenantService.getUserOrgIdDelimiter();
    }

    public void setUserOrgIdDelimiter(String userOrgIdDelimiter) {
        tenantService.setUserOrgIdDelimiter(userOrgIdDelimiter);
    }

    public boolean isMultiTenantEnvironment(ExecutionContext context) {
        return tenantService.isMultiTenantEnvironment(context);
    }

    public String getUniqueTenantId(String proposedTenantId) {
        return tenantService.getUniqueTenantId(proposedTenantId);
    }

    public String getUniqueTenantAlias(String proposedTenantAlias) {
        return tenantService.getUniqueTenantAlias(proposedTenantAlias);
    }

    public int getNumberOfUsers(ExecutionContext context, String tenantId) {
        return tenantService.getNumberOfUsers(context, tenantId);
    }

    public int getNumberOfRoles(ExecutionContext context, String tenantId) {
        return tenantService.getNumberOfRoles(context, tenantId);
    }

    public int getSubTenantsCount(ExecutionContext context, String parentTenantId, String searchQuery) {
        return tenantService.getSubTenantsCount(context, parentTenantId, searchQuery);
    }

    /**
     * These tenants are returned as the wrapped service gives them, not converted to external form
     * as getSubTenantList results are.
     */
    public List<Tenant> getSubTenants(ExecutionContext context, String parentTenantId, String searchQuery, int startOffset, int maxNumberOfRecords) {
        return tenantService.getSubTenants(context, parentTenantId, searchQuery, startOffset, maxNumberOfRecords);
    }

    public Map<String, Integer> getSubTenantsCountMap(List<String> tenantIds) {
        return tenantService.getSubTenantsCountMap(tenantIds);
    }
    
    public List<String> getAllSubTenantIdList(ExecutionContext context, String parentTenantId) {
        return tenantService.getAllSubTenantIdList(context, parentTenantId);
    }
    
    public void setTenantActiveTheme(ExecutionContext context, String tenantId,
            String themeName) {
        tenantService.setTenantActiveTheme(context, tenantId, themeName);
    }
}

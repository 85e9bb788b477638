package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.export.BaseExporterImporter;
import com.brirenex.jasperserver.export.ExportTaskImpl;
import com.brirenex.jasperserver.export.ExporterImpl;
import com.brirenex.jasperserver.war.themes.TenantNotFoundException;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * This exporter implementation is responsible for managing user's tenancy information for processing export request:
 * 1. If the "organization" parameter is given, that tenant is used as root tenant
 * 2. Otherwise the tenant of the authenticated user is used (none if there is no authenticated user or tenant)
 * 3. The resolved tenant is set into the task object as rootTenant and as the current exporter tenant
 */
public class ExporterImplPro extends ExporterImpl {

    protected TenantService tenantService;
    protected TenantService tenantServiceSecure;

    @Override
    public void performExport() {
        // The root tenant has to be resolved and stored on the task before the base export runs,
        // so that the modules started by super.performExport() see it.
        prepareRootTenant();

        super.performExport();
    }

    private void prepareRootTenant() {
        Tenant rootTenant = getRootTenant();
        if (rootTenant != null) {
            // Both URIs are reset to "/" on the exported tenant object, so paths under this tenant
            // are written relative to the repository root.
            rootTenant.setTenantFolderUri("/");
            rootTenant.setTenantUri("/");

            // The tenant is fetched again through the non-secure service. The instance just
            // modified above is not the one passed here.
            BaseExporterImporter.setTenant(tenantService.getTenant(null, rootTenant.getId())); // use non-secure tenantService
        }
        ((ExportTaskImpl)task).setRootTenant(rootTenant);
    }

    private Tenant getRootTenant() {
        // An explicit "organization" parameter takes precedence over the caller's own tenant.
        if (task.getParameters().hasParameter("organization")) {
            return getTenantByOrganizationIdParameter();
        } else {
            return getAuthenticatedTenant();
        }
    }

    private Tenant getAuthenticatedTenant() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null) {
            // This assumes the principal is a User. Any other principal type fails here with a
            // ClassCastException.
            String tenantId = ((User) authentication.getPrincipal()).getTenantId();
            if (tenantId != null) {
                // Users with a null tenant id get no root tenant and are exported without tenant
                // scoping.
                return tenantServiceSecure.getTenant(task.getExecutionContext(), tenantId);
            }
        }
        return null;
    }

    private Tenant getTenantByOrganizationIdParameter() {
        String tenantId = task.getParameters().getParameterValue("organization");
        Tenant tenant = tenantServiceSecure.getTenant(task.getExecutionContext(), tenantId);

        // An unknown organization id stops the export instead of falling back to an unscoped
        // export.
        if (tenant == null) {
            throw new TenantNotFoundException("No such tenant: " + tenantId, null);
        }

        return tenant;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public void setTenantServiceSecure(TenantService tenantServiceSecure) {
        this.tenantServiceSecure = tenantServiceSecure;
    }
}

/*
 * Holds the tenant service, serializer and organizations directory shared by TenantExporter and
 * TenantImporter; both must use the same directory and serializer for an import to find and read
 * what an export wrote.
 */
package com.brirenex.jasperserver.export.modules.mt;

import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.export.modules.common.ObjectSerializer;

/**
 * Settings of the organizations export and import.
 */
public class TenantModuleConfiguration {

    private TenantService tenantService;
    private ObjectSerializer serializer;
    /**
     * Defaults to organizations; each organization file in it is named <id>.xml.
     */
    private String tenantsDirectory = "organizations";

    public TenantService getTenantService() {
        return tenantService;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public ObjectSerializer getSerializer() {
        return serializer;
    }

    public void setSerializer(ObjectSerializer serializer) {
        this.serializer = serializer;
    }

    public String getTenantsDirectory() {
        return tenantsDirectory;
    }

    public void setTenantsDirectory(String tenantsDirectory) {
        this.tenantsDirectory = tenantsDirectory;
    }
}

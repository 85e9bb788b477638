/*
 * Runs the inherited import with the destination tenant from TenantImportMergeUtil set as the
 * shared current tenant in BaseExporterImporter, then clears it and propagates default themes.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.export.BaseExporterImporter;
import com.brirenex.jasperserver.export.ImporterImpl;
import com.brirenex.jasperserver.export.modules.Attributes;
import com.brirenex.jasperserver.export.service.ImportFailedException;

/**
 * ImporterImplPro overrides regular ImporterImpl class to prepare current import session based on the
 * destination tenant.
 */
public class ImporterImplPro extends ImporterImpl {
    private TenantImportMergeUtil tenantImportMergeUtil;

    public void setTenantImportMergeUtil(TenantImportMergeUtil tenantImportMergeUtil) {
        this.tenantImportMergeUtil = tenantImportMergeUtil;
    }

    /**
     * Global import method.
     */
    @Override
    protected void process(Attributes contextAttributes) throws ImportFailedException {
        try {
            BaseExporterImporter.setTenant(tenantImportMergeUtil.getDestinationTenant(task, contextAttributes));
            super.process(contextAttributes);
        } finally {
            BaseExporterImporter.setTenant(null);
        }
        tenantImportMergeUtil.propagateDefaultThemes(task, contextAttributes);
    }
}

/*
 * Base for organization exporters: process(Tenant) copies one organization into a TenantImpl bean,
 * writes it as <id>.xml in the configured organizations directory, adds a tenant index element
 * holding the id and queues the id. Subclasses supply the configuration and the process() that
 * chooses which organizations to pass in.
 */
package com.brirenex.jasperserver.export.modules.mt;

import java.util.LinkedList;
import java.util.Queue;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.export.modules.BaseExporterModule;

/**
 * Exports organizations: one file each, an index element each; the ids of the exported
 * organizations are queued so that their sub-organizations follow.
 */
public abstract class TenantExporter extends BaseExporterModule {

    protected final Queue tenantIdQueue = new LinkedList();

    public abstract TenantModuleConfiguration getConfiguration();

    public abstract void process();

    protected TenantService getTenantService() {
        return getConfiguration().getTenantService();
    }

    protected void process(Tenant tenant) {
        // Copying into a new TenantImpl means the written object is always of that class, whatever
        // Tenant implementation the service returned.
        TenantImpl bean = new TenantImpl();
        bean.setId(tenant.getId());
        bean.setParentId(tenant.getParentId());
        bean.setAlias(tenant.getAlias());
        bean.setTenantName(tenant.getTenantName());
        bean.setTenantDesc(tenant.getTenantDesc());
        bean.setTenantNote(tenant.getTenantNote());
        bean.setTenantUri(tenant.getTenantUri());
        bean.setTenantFolderUri(tenant.getTenantFolderUri());
        bean.setTheme(tenant.getTheme());
        serialize(bean, getConfiguration().getTenantsDirectory(), tenant.getId() + ".xml", getConfiguration().getSerializer());
        // The index text is the bare id, which TenantImporter turns back into the same <id>.xml
        // file name.
        indexElement.addElement("tenant").setText(tenant.getId());
        tenantIdQueue.add(tenant.getId());
    }
}

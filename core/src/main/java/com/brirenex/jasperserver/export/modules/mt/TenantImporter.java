/*
 * Creates each organization named by a tenant index element, in index order, by reading its
 * <id>.xml bean from the organizations directory and putting it through the tenant service.
 */
package com.brirenex.jasperserver.export.modules.mt;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.export.modules.BaseImporterModule;

/**
 * Imports the organizations listed in the index, parents first, skipping existing ones.
 */
public class TenantImporter extends BaseImporterModule {

    private TenantModuleConfiguration configuration;

    public void setConfiguration(TenantModuleConfiguration configuration) {
        this.configuration = configuration;
    }

    public List<String> process() {
        for (Iterator it = indexElement.elementIterator("tenant"); it.hasNext();) {
            String id = ((Element) it.next()).getText();
            // An organization the service already returns is left untouched; its file is not even
            // read, and the loop moves to the next id.
            if (configuration.getTenantService().getTenant(executionContext, id) != null) {
                commandOut.warn("Organization " + id + " already exists, skipping.");
                continue;
            }
            // The bean is cast to Tenant directly, so the file must hold an object implementing
            // it, as the TenantImpl files written by TenantExporter do.
            Tenant tenant = (Tenant) deserialize(configuration.getTenantsDirectory(), id + ".xml", configuration.getSerializer());
            configuration.getTenantService().putTenant(executionContext, tenant);
            commandOut.info("Created organization " + id);
        }
        return null;
    }
}

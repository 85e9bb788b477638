/*
 * Handles themes across organizations through the injected TenantService and RepositoryService,
 * both of which must be set before any call. assembleDefaultTheme creates an organization's themes
 * folder when it is missing. propagateActiveThemeChange copies an organization's active theme to
 * every sub-organization the tenant service lists. propagateResource changes nothing; it counts
 * the organizations in the resource's ancestry.
 */
package com.brirenex.jasperserver.multipleTenancy;

import java.util.Iterator;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoResource;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util.RepositoryUtils;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;

/**
 * Gives organizations their themes folder and passes an organization's active theme on to its
 * sub-organizations.
 */
public class MTThemePropagatorImpl implements MTThemePropagator {

    private TenantService tenantService;
    private RepositoryService repositoryService;
    /**
     * Folder created under each organization folder. Defaults to themes and should be changed, if
     * at all, before the first call.
     */
    private String themesFolderName = "themes";

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public void setThemesFolderName(String themesFolderName) {
        this.themesFolderName = themesFolderName;
    }

    /** The number of organizations whose folders hold the resource. */
    public int propagateResource(RepoResource res, boolean applyInFly) {
        // Counts the organization that owns the resource URI plus each ancestor reached through
        // parent ids. A resource in a sub-organization of a top-level organization gives 2, and a
        // null lookup gives 0. applyInFly does not affect the result.
        int count = 0;
        Tenant tenant = tenantService.getTenantBasedOnRepositoryUri(null, res.getResourceURI());
        while (tenant != null) {
            count++;
            tenant = tenant.getParentId() == null ? null : tenantService.getTenant(null, tenant.getParentId());
        }
        return count;
    }

    public void assembleDefaultTheme(ExecutionContext context, String organizationMappingUri) {
        Tenant tenant = tenantService.getTenant(context, organizationMappingUri);
        // The folder path is the organization's folder URI joined with a slash and the folder
        // name.
        String themesUri = RepositoryUtils.concatenatePaths(tenant.getTenantFolderUri(), "/" + themesFolderName);
        // Creating the folder only when it is missing means repeated calls leave a single folder,
        // and an existing folder keeps its label.
        if (!repositoryService.folderExists(context, themesUri)) {
            Folder themes = new FolderImpl();
            themes.setURIString(themesUri);
            themes.setLabel("Themes");
            repositoryService.saveFolder(context, themes);
        }
    }

    public void propagateActiveThemeChange(ExecutionContext context, String organizationMappingUri) {
        Tenant tenant = tenantService.getTenant(context, organizationMappingUri);
        // Each listed sub-organization gets the parent's current theme, which replaces any theme
        // of its own. Whether the list goes deeper than direct children depends on
        // getAllSubTenantList.
        for (Iterator it = tenantService.getAllSubTenantList(context, tenant.getId()).iterator(); it.hasNext();) {
            tenantService.setTenantActiveTheme(context, ((Tenant) it.next()).getId(), tenant.getTheme());
        }
    }
}

/*
 * Decides, for a repository export in a multi-tenant layout, which folders are skipped outright
 * and which folders are written without their contents. excludeFolder checks the
 * skip-suborganizations parameter and the default theme pattern, and hands the organization-path
 * test to isSubtenantFolder, which reads the root tenant, organization template pattern and
 * organizations folder uri given through the setters. Content exclusion uses regular expressions
 * that are recompiled whenever the pattern list is set, so the string and compiled arrays stay in
 * step.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.core.util.PathUtils;
import com.brirenex.jasperserver.export.Parameters;
import com.brirenex.jasperserver.export.modules.repository.RepositoryExportFilterImpl;

import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MultiTenancyRepositoryExportFilter extends RepositoryExportFilterImpl {
    private static final Log log = LogFactory.getLog(RepositoryExportFilterImpl.class);
	private String[] excludeContentsFolderPatterns;
    private Pattern[] excludeContentsFolderCompiledPatterns;
    private Pattern defaultThemePattern;
	private Pattern orgTemplatePattern;
	private String organizationsFolderUri;
	private Tenant rootTenant;

    /**
     * Both checks need parameters, so with null parameters no folder is excluded. The theme test
     * runs only for a root tenant whose id differs from "organizations", so defaultThemePattern
     * must be set in that case.
     */
    public boolean excludeFolder(String uri, Parameters parameters) {
	    if (parameters != null) {
	        if (parameters.hasParameter("skip-suborganizations") && isSubtenantFolder(uri)) return true;
            if (rootTenant != null && !rootTenant.getId().equals("organizations")
                    && defaultThemePattern.matcher(uri).matches()) {
                return true;
            }
        }
        return false;
    }

    public boolean toExportContents(Folder folder) {
        // Null here means the configured list was null or empty, so every folder keeps its
        // contents.
        if (excludeContentsFolderCompiledPatterns == null) return true;

        String folderPath = folder.getURIString();
        for (int i = 0; i < excludeContentsFolderCompiledPatterns.length; i++) {
            Pattern pattern = excludeContentsFolderCompiledPatterns[i];
            // matches() needs the whole path to match, not just a substring of it, and the first
            // matching pattern excludes the contents.
            if (pattern.matcher(folderPath).matches()) {
                if (log.isDebugEnabled()) {
                    log.debug("Folder path " + folderPath + " matched exclude contents pattern " + pattern);
                }
                return false;
            }
        }
        return true;
    }

	private boolean isSubtenantFolder(String uri) {
		// Organization template folders are never treated as subtenant folders, even when they sit
		// under the organizations folder, so orgTemplatePattern must be set before this runs.
		if (orgTemplatePattern.matcher(uri).matches()) return false;

		if (rootTenant != null) {
			// The root tenant's own folder and the repository root are not subtenant folders.
			// Otherwise, with root folder /a and organizations folder /organizations, a uri under
			// /a/organizations/ counts, and the trailing slash keeps the organizations folder
			// itself out.
			if (!rootTenant.getTenantFolderUri().equals(uri) && !uri.equals("/")) {
				if (uri.startsWith(PathUtils.concatPaths(rootTenant.getTenantFolderUri(),
						organizationsFolderUri) + "/")) {
					return true;
				}
			}
		} else if (uri.startsWith(organizationsFolderUri + "/")) {
			return true;
		}

		return false;
	}

    protected void compileExcludeContentsFolderPatterns() {
        // An empty list is stored as null so that toExportContents can return before the loop.
        if (excludeContentsFolderPatterns == null || excludeContentsFolderPatterns.length == 0) {
            excludeContentsFolderCompiledPatterns = null;
        } else {
            excludeContentsFolderCompiledPatterns =
                    new Pattern[excludeContentsFolderPatterns.length];
            for (int i = 0; i < excludeContentsFolderPatterns.length; i++) {
                excludeContentsFolderCompiledPatterns[i] =
                        compilePattern(excludeContentsFolderPatterns[i]);
            }
        }
    }

    public void setExcludeContentsFolderPatterns(String[] excludeContentsFolderPatterns) {
        this.excludeContentsFolderPatterns = excludeContentsFolderPatterns;
        compileExcludeContentsFolderPatterns();
    }

    /**
     * Overridable hook, called once for each exclude-contents expression.
     */
    protected Pattern compilePattern(String pattern) {
        return Pattern.compile(pattern);
    }

    public String[] getExcludeContentsFolderPatterns() {
        return excludeContentsFolderPatterns;
    }

	public void setRootTenant(Tenant rootTenant) {
		this.rootTenant = rootTenant;
	}

    public void setDefaultThemePattern(String defaultThemePattern) {
        this.defaultThemePattern = Pattern.compile(defaultThemePattern);
    }

    public void setOrgTemplatePattern(String orgTemplatePattern) {
        this.orgTemplatePattern = Pattern.compile(orgTemplatePattern);
    }

    public void setOrganizationsFolderUri(String organizationsFolderUri) {
        this.organizationsFolderUri = organizationsFolderUri;
    }

}

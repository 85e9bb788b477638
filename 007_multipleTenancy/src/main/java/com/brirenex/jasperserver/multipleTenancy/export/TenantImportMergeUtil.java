/*
 * Provides helpers shared by tenant import and merge, keeping per-import state in an `Attributes`
 * map under fixed keys: created tenants, tenants with a custom theme, denied tenant folder URIs
 * and IDs, and the cached destination tenant. During import, callers record tenants through the
 * remember methods and ask `skipResource` or the `isAccessDenied` checks whether a resource or
 * tenant may be written. `propagateDefaultThemes` later reads those records to assemble default
 * themes and to push the active theme down from a common parent tenant. `defineNewUniqueTenantIds`
 * compares incoming tenant IDs with existing ones and either maps each clash to a new ID or fails.
 * `findCommonParentTenantId` and the nested `TenantUriHolder` split tenant URIs into segments to
 * find a shared ancestor.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.common.domain.RepositoryConfiguration;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.core.util.PathUtils;
import com.brirenex.jasperserver.export.ImportTask;
import com.brirenex.jasperserver.export.modules.Attributes;
import com.brirenex.jasperserver.export.modules.ImporterModuleContext;
import com.brirenex.jasperserver.export.modules.common.TenantStrHolderPattern;
import com.brirenex.jasperserver.export.modules.mt.TenantModuleConfiguration;
import com.brirenex.jasperserver.export.modules.mt.beans.TenantBean;
import com.brirenex.jasperserver.multipleTenancy.MTThemePropagator;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Common methods for import and merge.
 */
public class TenantImportMergeUtil {
    /**
     * Tenant lookups in this class go through this service, mostly with a null execution context.
     */
    protected TenantService tenantServiceUnsecured;

    protected TenantModuleConfiguration tenantModuleConfiguration;

    private MultiTenancyConfiguration multiTenancyConfiguration;
    private MTThemePropagator themePropagator;
    private RepositoryConfiguration configuration;
    
    /**
     * Matches any URI ending in `/themes/default` or `/themes/default/` or lying below it, for
     * example `/x/themes/default/css`, but not `/x/themes/defaultX`.
     */
    Pattern defaultThemesPattern = Pattern.compile(".*/themes/default((/?)|(/.*))");

    public void setConfiguration(RepositoryConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setTenantServiceUnsecured(TenantService tenantServiceUnsecured) {
        this.tenantServiceUnsecured = tenantServiceUnsecured;
    }

    public void setTenantModuleConfiguration(TenantModuleConfiguration tenantModuleConfiguration) {
        this.tenantModuleConfiguration = tenantModuleConfiguration;
    }

    public MultiTenancyConfiguration getMultiTenancyConfiguration() {
        return multiTenancyConfiguration;
    }

    public void setMultiTenancyConfiguration(MultiTenancyConfiguration multiTenancyConfiguration) {
        this.multiTenancyConfiguration = multiTenancyConfiguration;
    }

    public MTThemePropagator getThemePropagator() {
        return themePropagator;
    }

    public void setThemePropagator(MTThemePropagator themePropagator) {
        this.themePropagator = themePropagator;
    }

    /*
        There are following possible cases:
        1. skip-themes is not set and rootTenantId == organizations
            Active theme for destination tenant and all it's sub tenants must be propagated at the end.
        2. skip-themes is set
            Default themes are assembled for created tenants, then the active theme is propagated.
        3. skip-themes is not set and rootTenantId is something else
            Default themes are assembled for each created tenant, then the active theme is propagated
            from the common parent of tenants with a custom theme or an updated theme folder.
         */
    @Transactional(propagation = Propagation.REQUIRED)
    public void propagateDefaultThemes(ImportTask task, Attributes contextAttributes)
    {
        // Blank or equal to `organizations` means the export was taken from the root; any other
        // value means a sub-organization export.
        String sourceTenantId =task.getInputMetadata().getProperty("rootTenantId");

		String destinationTenantId = task.getParameters().getParameterValue("organization");
		
		// A blank organization parameter falls back to the root ID, which is also the fallback
		// result of `findCommonParentTenantId` below.
		if (StringUtils.isBlank(destinationTenantId)) {
			destinationTenantId = "organizations";
		}

        // Because `&&` binds tighter than `||`, this reads as (a non-blank source other than
        // `organizations`) or skip-themes is set; in either case every tenant created by this
        // import gets a default theme assembled.
        if (StringUtils.isNotBlank(sourceTenantId) && !sourceTenantId.equals("organizations")	|| task.getParameters().hasParameter("skip-themes")){
            List<Tenant> list = new ArrayList<Tenant>(getCreatedTenants(contextAttributes));
            //Start from most general organizations
            Collections.sort(list, new Comparator<Tenant>() {
                @Override
                public int compare(Tenant o1, Tenant o2) {
                    int length1 = 0;
                    int length2 = 0;
                    if (o1 != null && o1.getTenantFolderUri() != null)
                        length1 = o1.getTenantFolderUri().length();
                    if (o2 != null && o2.getTenantFolderUri() != null)
                        length2 = o2.getTenantFolderUri().length();
                    return length1 - length2;
                }
            });
            for (Tenant tenant : list) {
                getThemePropagator().assembleDefaultTheme(null, tenant.getId());
            }
        }
        // This is the live list stored in the attributes, so tenants added below also end up in
        // the stored attribute.
        List<Tenant> tenantsUpdateList = getTenantsWithCustomTheme(contextAttributes);
        Set<String> themeFoldersUpdateList = getUpdatedThemeFolders(contextAttributes);
        if (!themeFoldersUpdateList.isEmpty()) {
            for (String tenantFolderURI : themeFoldersUpdateList) {
                Tenant tenant = this.tenantServiceUnsecured.getTenantBasedOnRepositoryUri(null, tenantFolderURI);
                // A theme folder that maps to no tenant makes the method discard all candidates
                // and propagate from the root tenant alone; the loop stops at the first such
                // folder.
                if (tenant != null)
                    tenantsUpdateList.add(tenant);
                else {
                    tenantsUpdateList.clear();
                    tenantsUpdateList.add(tenantServiceUnsecured.getTenant(null, "organizations"));
                    break;
                }
            }
        }
        if (!tenantsUpdateList.isEmpty()) {
            // The destination tenant ID, or `organizations`, is used when the candidates share no
            // parent.
            String commonParentTenantId = findCommonParentTenantId(tenantsUpdateList, destinationTenantId);
            getThemePropagator().propagateActiveThemeChange(null, commonParentTenantId);
        }

    }

    public void rememberTenantWithCustomTheme(Tenant tenant, Attributes contextAttributes) {
        if (tenant == null)
            return;
        String theme = tenant.getTheme();
        String themeDefaultName = configuration.getThemeDefaultName();
        // Only a non-blank theme that differs from the configured default theme name is recorded;
        // a null tenant is ignored.
        if (StringUtils.isNotBlank(theme) && !theme.equals(themeDefaultName)) {
            List<Tenant> placeToStore = getTenantsWithCustomTheme(contextAttributes);
            placeToStore.add(tenant);
        }
    }

    public List<Tenant> getTenantsWithCustomTheme(Attributes contextAttributes) {
        final String ATTRIBUTE_NAME = "tenantsWithCustomTheme";
        // Created lazily as a `LinkedList` and stored, so every caller in the same import shares
        // one list.
        List<Tenant> list = (List<Tenant>) contextAttributes.getAttribute(ATTRIBUTE_NAME);

        if (list == null) {
            list = new LinkedList<Tenant>();
            contextAttributes.setAttribute(ATTRIBUTE_NAME, list);
        }

        return list;
    }

    public Tenant getDestinationTenant(ImportTask importTask, Attributes contextAttributes) {
        final String ATTRIBUTE_NAME = "destinationTenantReference";
        Tenant destinationTenant = (Tenant) contextAttributes.getAttribute(ATTRIBUTE_NAME);

        // The tenant cached by an earlier call is returned without reading the parameter again.
        if (destinationTenant != null) {
            return destinationTenant;
        }

        String destinationTenantId = importTask.getParameters().getParameterValue("organization");

        // A blank or root organization returns null and caches nothing, so callers treat null as
        // the root.
        if (!StringUtils.isNotBlank(destinationTenantId) || destinationTenantId.equals("organizations")) {
            return null;
        } else {
            destinationTenant = tenantServiceUnsecured.getTenant(importTask.getExecutionContext(), destinationTenantId);
            if (destinationTenant == null) {
                // A named organization that does not exist stops the import with a
                // `RuntimeException`.
                throw new RuntimeException(String.format("Organization with id %s does not exist!", destinationTenantId));
            }

            contextAttributes.setAttribute(ATTRIBUTE_NAME, destinationTenant);

            return destinationTenant;
        }
    }

    /**
     * Method used do not allow imported Tenant override the existing one
     *
     * @param context
     * @param tenants
     */
    public void defineNewUniqueTenantIds(ImporterModuleContext context, Set<TenantBean> tenants, boolean createCopyForNonUniqueTenantIds) {
        ImportTask task = context.getImportTask();
        String destinationTenantId = task.getParameters().getParameterValue("organization");
        String destinationTenantUri = null;
        // default destination tenantId is root tenant
        if (StringUtils.isNotBlank(destinationTenantId) && !destinationTenantId.equals("organizations")) {
            // For the root, `destinationTenantUri` stays null; otherwise it is the prefix under
            // which imported tenant URIs are placed.
            destinationTenantUri = tenantServiceUnsecured.getTenant(null, destinationTenantId).getTenantUri();
        }

        // Every tenant ID under the root, used for membership tests of the incoming IDs.
        Set<String> allTenantIds = new HashSet<String>(tenantServiceUnsecured.getAllSubTenantIdList(null, "organizations"));
        Set<String> duplicateIds = new HashSet<String>();
        for (TenantBean tenantBean : tenants) {
            String subTenantId = tenantBean.getId();
            // An incoming ID clashes if it equals the destination ID, or if the existing tenant
            // with that ID sits at a URI other than the destination URI joined with the incoming
            // URI; the same ID at the same location is not treated as a clash.
            if (allTenantIds.contains(subTenantId)) {
                if (subTenantId.equals(destinationTenantId)) {//attempt to import target tenantId
                    // complain
                    duplicateIds.add(subTenantId);
                } else {
                    String path = PathUtils.concatPaths(destinationTenantUri, tenantBean.getTenantUri());
                    Tenant existingTenant = tenantServiceUnsecured.getTenant(null, subTenantId);
                    if (!path.equals(existingTenant.getTenantUri())) {
                        duplicateIds.add(subTenantId);
                    }
                }
            }
        }
        if (!duplicateIds.isEmpty()) {
            if (createCopyForNonUniqueTenantIds) {
                Set<String> newIdsSet = new HashSet<String>();
                for (String duplicateId : duplicateIds) {
                    String newTenantId = duplicateId;
                    // The ID is regenerated until it differs from every new ID already chosen in
                    // this loop, so two clashing IDs are never given the same replacement.
                    do {
                        newTenantId = tenantServiceUnsecured.getUniqueTenantId(newTenantId);
                    } while (newIdsSet.contains(newTenantId));
                    newIdsSet.add(newTenantId);

                    Assert.notNull(duplicateId);
                    Assert.notNull(newTenantId);

                    // The old-to-new mapping is stored in the module context for the rest of the
                    // import.
                    context.getNewGeneratedTenantIds().put(duplicateId, newTenantId);
                }
            } else {
                // Without the copy option, the import fails with a `JSException` that lists every
                // clashing ID.
                throw new JSException("Organization already exists", duplicateIds.toArray(new String[duplicateIds.size()]));
            }
        }
    }

    public void rememberCreatedTenant(ImporterModuleContext context, Tenant tenant) {
        Assert.notNull(tenant);
        getCreatedTenants(context.getAttributes()).add(tenant);
    }

    public boolean skipResource(ImporterModuleContext context, String uri) {
        String sourceTenantId = context.getImportTask().getInputMetadata().getProperty("rootTenantId");
        // A non-root export skips resources under a default themes folder; otherwise the only
        // reason to skip is a denied tenant folder.
        if (StringUtils.isNotBlank(sourceTenantId) && !sourceTenantId.equals("organizations") &&
            defaultThemesPattern.matcher(uri).matches()) {
                return true;
        }
        return isAccessDeniedResourceUri(uri, context.getAttributes());
    }

    private Set<Tenant> getCreatedTenants(Attributes contextAttributes) {
        final String ATTRIBUTE_NAME = "createdTenantsSet";
        Set<Tenant> set = (Set<Tenant>) contextAttributes.getAttribute(ATTRIBUTE_NAME);

        if (set == null) {
            set = new HashSet<Tenant>();
            contextAttributes.setAttribute(ATTRIBUTE_NAME, set);
        }

        return set;
    }

    private Set<String> getUpdatedThemeFolders(Attributes contextAttributes) {
        final String ATTRIBUTE_NAME = "themeUpdateFolders";
        Set<String> list = (Set<String>) contextAttributes.getAttribute(ATTRIBUTE_NAME);
        // A missing attribute yields a fresh empty set that is not stored, so reading never
        // creates the entry.
        if (list == null) {
            return new HashSet<String>();
        }
        return list;
    }

    /**
     * Splits each tenant URI into segments and picks the shortest holder, keeping the first on a
     * tie. It trims that holder's last segment until every other URI starts with its joined path.
     * It then drops one more segment and returns the new last one. For a single tenant whose
     * holder yields [a, b], the loop matches at once, `b` is dropped and `a` is returned. If
     * nothing is left, `defaultValue` is returned. The chosen holder is mutated in place.
     */
    public static String findCommonParentTenantId(List<Tenant> tenants, String defaultValue) {
        if (tenants.isEmpty()) {
            return defaultValue; //No tenants
        }
        List<TenantUriHolder> uriHolders = new ArrayList<TenantUriHolder>();
        TenantUriHolder shortestUriHolder = null;
        int minSize = Integer.MAX_VALUE;

        for (Tenant tenant : tenants) {
            TenantUriHolder uriHolder = new TenantUriHolder(tenant.getTenantUri());
            uriHolders.add(uriHolder);
            if (uriHolder.size() < minSize) {
                minSize = uriHolder.size();
                shortestUriHolder = uriHolder;
            }
        }

        // paranoid check
        Assert.notNull(shortestUriHolder);
        // The loop ends once all URIs share the trimmed path, or when the holder runs out of
        // segments.
        while (shortestUriHolder.size() > 0) {
            boolean match = true;
            for (TenantUriHolder uriHolder : uriHolders) {
                if (uriHolder != shortestUriHolder && !uriHolder.getTenantUri().startsWith(shortestUriHolder.getTenantUri())) {
                    // match failure
                    match = false;
                    break;
                }
            }
            if (match) {
                // if top match is successful don't do any more checks
                break;
            } else {
                // removing one element from shortest path.
                shortestUriHolder.pollLast();
            }
        }

        // return not great choice if all tenants cannot be linked, but it's better than nothing.
        shortestUriHolder.pollLast(); // last element is the current tenant, we don't need it.
        // `peekLast` is null when no segment remains, for example for a single tenant with one
        // segment.
        if (shortestUriHolder.peekLast() == null) {
            return defaultValue;
        }
        return shortestUriHolder.peekLast();
    }

    /**
     * This class is needed to parse and hold organizations path
     */
    private static class TenantUriHolder {
        /**
         * Segments in the order the pattern finds them in the tenant URI.
         */
        private LinkedList<String> path;

        public TenantUriHolder(String tenantUri) {
            Assert.notNull(tenantUri, "tenantUri is null");
            path = new LinkedList<String>();
            // Each match of the tenant URI pattern becomes one segment; text that the pattern does
            // not match is not kept.
            Pattern pattern = TenantStrHolderPattern.TENANT_URI.getPattern();
            Matcher matcher = pattern.matcher(tenantUri);

            // tenant Id can't contain '/', so we are safe here
            while (matcher.find()) {
                path.add(matcher.group());
            }

        }

        public int size() {
            return path.size();
        }

        public String pollLast() {
            return path.pollLast();
        }

        /*
         * Returns null if there is nothing more.
         */
        public String peekLast() {
            return path.peekLast();
        }

        /**
         * Join and create full path. Returns "/" if there is no any elements
         * (/organizations for example).
         *
         * @return full path
         */
        public String getTenantUri() {
            if (path.isEmpty()) {
                return "/"; // all tenants shares the same parent
            }
            StringBuilder builder = new StringBuilder();
            // Each segment is prefixed with `/`; for example, [a, b] becomes `/a/b`.
            for (String tenantId : path) {
                builder.append("/");
                builder.append(tenantId);
            }
            return builder.toString();
        }
    }

    private List<String> getDeniedTenantFolderUris(Attributes contextAttributes) {
        final String ATTRIBUTE_NAME = "deniedTenantFolderUris";
        List<String> list = (List<String>) contextAttributes.getAttribute(ATTRIBUTE_NAME);

        // Created lazily and stored, so every denial recorded in the same import adds to one list.
        if (list == null) {
            list = new ArrayList<String>();
            contextAttributes.setAttribute(ATTRIBUTE_NAME, list);
        }

        return list;
    }

    private Set<String> getDeniedTenantIds(Attributes contextAttributes) {
        final String ATTRIBUTE_NAME = "deniedTenantIds";
        Set<String> set = (Set<String>) contextAttributes.getAttribute(ATTRIBUTE_NAME);

        if (set == null) {
            set = new HashSet<String>();
            contextAttributes.setAttribute(ATTRIBUTE_NAME, set);
        }

        return set;
    }

    public void rememberDeniedTenant(Tenant tenant, Attributes contextAttributes) {
        if (tenant != null) {
            // The folder URI and the ID are recorded independently, each only when non-blank.
            if (StringUtils.isNotBlank(tenant.getTenantFolderUri())) {
                List<String> list = getDeniedTenantFolderUris(contextAttributes);
                list.add(tenant.getTenantFolderUri());
            }

            if (StringUtils.isNotBlank(tenant.getId())) {
                Set<String> set = getDeniedTenantIds(contextAttributes);
                set.add(tenant.getId());
            }
        }
    }

    public boolean isAccessDeniedResourceUri(String resourceUri, Attributes contextAttributes) {
        List<String> deniedTenantFolderUris = getDeniedTenantFolderUris(contextAttributes);
        for (String deniedUri : deniedTenantFolderUris) {
            // This is a plain string-prefix test against each denied folder URI; an empty list
            // always yields false.
            if (resourceUri.startsWith(deniedUri)) {
                return true;
            }
        }

        return false;
    }

    public boolean isAccessDeniedTenantId(String tenantId, Attributes contextAttributes) {
        Set<String> deniedTenantIds = getDeniedTenantIds(contextAttributes);
        // An exact match against the recorded denied IDs; an unknown ID yields false.
        return deniedTenantIds.contains(tenantId);
    }
}

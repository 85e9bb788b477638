/*
 * Tenant-related helpers for an import run, which keep their per-import state in the context
 * Attributes map under fixed keys: created tenants, tenants with a custom theme, the destination
 * tenant, and denied folder URIs and ids. Each key's collection is created on first access and
 * then reused for the rest of the run. Importer modules fill this state through the remember
 * methods as tenants are read, and skipResource consults it to filter resources.
 * propagateDefaultThemes must run after those calls, since it reads the recorded tenants to
 * rebuild default themes and re-propagate custom ones. defineNewUniqueTenantIds checks incoming
 * ids against existing organizations, while findCommonParentTenantId and TenantUriHolder work out
 * the nearest shared parent of several tenant URIs.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.api.JSException;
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
import com.brirenex.jasperserver.war.common.ConfigurationBean;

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
 * Provides various useful methods for Tenant related logic and capable to store state during import process (ImporterModuleContext.attributes map is used for it)
 *
 */
public class TenantImportMergeUtil {

    protected TenantService tenantServiceUnsecured;
    protected TenantModuleConfiguration tenantModuleConfiguration;
    private MultiTenancyConfiguration multiTenancyConfiguration;
    private MTThemePropagator themePropagator;
    private ConfigurationBean configurationBean;
    /**
     * Matches any URI ending in /themes/default, optionally followed by a slash or a slash and
     * more segments; for example ".../themes/default/images/x.png" matches but
     * ".../themes/defaultX" does not.
     */
    Pattern defaultThemesPattern = Pattern.compile(".*/themes/default((/?)|(/.*))");

    public void setConfigurationBean(ConfigurationBean configurationBean) {
        this.configurationBean = configurationBean;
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

    /**
     * Joins the current transaction or starts one, so all theme changes for the import commit or
     * roll back together.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public void propagateDefaultThemes(ImportTask task, Attributes contextAttributes) {

        // Source id comes from the exported metadata and destination id from the import
        // parameters; an empty destination means the root "organizations".
        String sourceTenantId = task.getInputMetadata().getProperty("rootTenantId");
        String destinationTenantId = task.getParameters().getParameterValue("organization");
        if (StringUtils.isBlank(destinationTenantId)) {
            destinationTenantId = "organizations";
        }

        if (
                (StringUtils.isNotBlank(sourceTenantId) && !sourceTenantId.equals("organizations"))
                || task.getParameters().hasParameter("skip-themes")) {
            // a non-root source organization is imported (or themes are skipped),
            // so the default theme has to be re-assembled for the created organizations
            List<Tenant> list = new ArrayList<Tenant>(getCreatedTenants(contextAttributes));
            // Orders by folder URI length, ascending, with a null tenant or null URI counted as
            // length 0; a child's folder URI extends its parent's, so "/organizations/a" (16
            // chars) sorts before "/organizations/a/organizations/b".
            Collections.sort(list, new Comparator<Tenant>() {
                @Override
                public int compare(Tenant tenant1, Tenant tenant2) {
                    int length1 = 0;
                    int length2 = 0;
                    if (tenant1 != null && tenant1.getTenantFolderUri() != null) {
                        length1 = tenant1.getTenantFolderUri().length();
                    }
                    if (tenant2 != null && tenant2.getTenantFolderUri() != null) {
                        length2 = tenant2.getTenantFolderUri().length();
                    }
                    // Lengths are never negative, so the subtraction cannot overflow.
                    return length1 - length2;
                }
            }); //sorting tenants by tenant folder uri length
            for (Tenant tenant : list) {
                // parents are processed before their sub-organizations
                getThemePropagator().assembleDefaultTheme(null, tenant.getId());
            }
        }

        // Never null: the getter creates and stores an empty list when none was recorded.
        List<Tenant> tenantsWithCustomTheme = getTenantsWithCustomTheme(contextAttributes);
        if (!tenantsWithCustomTheme.isEmpty()) {
            // some imported organizations have a custom theme:
            // simulate active theme change for their common parent organization
            // so the organization and its child organizations recover the custom theme
            String commonParentTenantId = TenantImportMergeUtil.findCommonParentTenantId(tenantsWithCustomTheme, destinationTenantId);
            getThemePropagator().propagateActiveThemeChange(null, commonParentTenantId);
        }
    }

    /**
     * Remembers the tenant if it has a theme other than the default one.
     *
     * @param tenant tenant to check for a custom theme
     */
    public void rememberTenantWithCustomTheme(Tenant tenant, Attributes contextAttributes) {
        // A null tenant is ignored rather than stored.
        if (tenant == null) {
            return;
        }
        String theme = tenant.getTheme();
        String themeDefaultName = configurationBean.getThemeDefaultName();
        // A blank theme or the configured default theme name counts as "no custom theme"; the list
        // keeps duplicates if the same tenant is remembered twice.
        if (StringUtils.isNotBlank(theme)
                && !theme.equals(themeDefaultName)
                ) {
            List<Tenant> placeToStore = getTenantsWithCustomTheme(contextAttributes);
            placeToStore.add(tenant);
        }
    }

    /**
     * Lazily stores a LinkedList under "tenantsWithCustomTheme", so every caller in one import
     * shares and appends to the same list.
     */
    public List<Tenant> getTenantsWithCustomTheme(Attributes contextAttributes) {
        final String ATTRIBUTE_NAME = "tenantsWithCustomTheme";
        @SuppressWarnings("unchecked")
        List<Tenant> list = (List<Tenant>) contextAttributes.getAttribute(ATTRIBUTE_NAME);
        if (list == null) {
            list = new LinkedList<Tenant>();
            contextAttributes.setAttribute(ATTRIBUTE_NAME, list);
        }
        return list;
    }

    /**
     * Cached under "destinationTenantReference" after the first successful lookup. Returns null
     * when the "organization" parameter is blank or is the root "organizations"; null is not
     * cached, but that path makes no service call. A non-root id with no matching organization
     * throws a RuntimeException.
     */
    public Tenant getDestinationTenant(ImportTask importTask, Attributes contextAttributes) {
        final String ATTRIBUTE_NAME = "destinationTenantReference";
        Tenant destinationTenant = (Tenant) contextAttributes.getAttribute(ATTRIBUTE_NAME);
        if (destinationTenant != null) {
            return destinationTenant;
        }
        String destinationTenantId = importTask.getParameters().getParameterValue("organization");
        if (StringUtils.isNotBlank(destinationTenantId)) {
            if (!destinationTenantId.equals("organizations")) {
                destinationTenant =
                        tenantServiceUnsecured.getTenant(importTask.getExecutionContext(),
                                destinationTenantId);
                if (destinationTenant == null) {
                    throw new RuntimeException(String.format("Organization with id %s does not exist!", destinationTenantId));
                }
                contextAttributes.setAttribute(ATTRIBUTE_NAME, destinationTenant);
            }
        }
        return destinationTenant;
    }

    public void rememberCreatedTenant(ImporterModuleContext context, Tenant tenant) {
        // Throws IllegalArgumentException for null; the backing set keeps a single entry for
        // tenants that are equal.
        Assert.notNull(tenant);
        getCreatedTenants(context.getAttributes()).add(tenant);
    }

    /**
     * Finds incoming tenant ids that clash with existing organizations, then either fails or maps
     * each clashing id to a fresh one in context.getNewGeneratedTenantIds(). The flag chooses
     * between a JSException that lists the clashing ids and generation of replacement ids.
     */
    public void defineNewUniqueTenantIds(
            ImporterModuleContext context,
            Set<TenantBean> tenantBeans,
            boolean createCopyForNonUniqueTenantIds) {

        ImportTask task = context.getImportTask();
        String destinationTenantId = task.getParameters().getParameterValue("organization");
        String destinationTenantUri = null;
        // The destination URI is looked up only for a non-root destination; importing into the
        // root leaves it null.
        if (StringUtils.isNotBlank(destinationTenantId) && !destinationTenantId.equals("organizations")) {
            destinationTenantUri = tenantServiceUnsecured.getTenant(null, destinationTenantId).getTenantUri();
        }
        // Every existing id in the whole tree is collected, so a clash is detected even in an
        // unrelated branch.
        Set<String> allTenantIds = new HashSet<String>(tenantServiceUnsecured.getAllSubTenantIdList(null,
                "organizations"));

        Set<String> duplicateIds = new HashSet<String>();
        for (TenantBean tenantBean : tenantBeans) {
            String subTenantId = tenantBean.getId();
            if (allTenantIds.contains(subTenantId)) {
                // An incoming tenant with the destination's own id always clashes, because it
                // would become a child of itself.
                if (subTenantId.equals(destinationTenantId)) {
                    duplicateIds.add(subTenantId);
                } else {
                    // Where the incoming tenant would land: the destination URI joined with the
                    // tenant's exported URI. If an existing tenant already sits at exactly that
                    // place, the id is reused and the import merges into it.
                    String path = PathUtils.concatPaths(destinationTenantUri, tenantBean.getTenantUri());
                    Tenant existingTenant = tenantServiceUnsecured.getTenant(null, subTenantId);
                    // an id already existing under the same hierarchy branch is kept as is
                    if (!path.equals(existingTenant.getTenantUri())) {
                        duplicateIds.add(subTenantId); //id is already in use in different Organization Tree branch
                    }
                }
            }
        }

        if (!duplicateIds.isEmpty()) {
            if (!createCopyForNonUniqueTenantIds) {
                throw new JSException("Organization already exists",
                        duplicateIds.toArray(new String[duplicateIds.size()]));
            } else {
                Set<String> newIdsSet = new HashSet<String>();
                for (String duplicateId : duplicateIds) {
                    String newTenantId = duplicateId;
                    // Feeds each generated id back in until it differs from ids already handed out
                    // in this call, so two clashing ids never map to the same new id.
                    do {
                        newTenantId = tenantServiceUnsecured.getUniqueTenantId(newTenantId);
                    } while (newIdsSet.contains(newTenantId));
                    newIdsSet.add(newTenantId);
                    Assert.notNull(duplicateId);
                    Assert.notNull(newTenantId);
                    context.getNewGeneratedTenantIds().put(duplicateId, newTenantId);
                }
            }
        }

    }

    /**
     * Returns true for default-theme resources when the source is a non-root organization, and
     * otherwise only for URIs under a folder recorded by rememberDeniedTenant.
     */
    public boolean skipResource(ImporterModuleContext context, String uri) {
        String sourceTenantId = context.getImportTask().getInputMetadata().getProperty("rootTenantId");
        if ((StringUtils.isNotBlank(sourceTenantId) && !sourceTenantId.equals("organizations"))
            && defaultThemesPattern.matcher(uri).matches()) {
            // a non-root source organization is imported: its default theme resources are skipped,
            // the default theme is re-assembled in propagateDefaultThemes
            return true;
        } else {
            return isAccessDeniedResourceUri(uri, context.getAttributes());
        }
    }


    /**
     * Lazily stores a HashSet under "createdTenantsSet" and shares it for the whole import, as
     * with the other state getters.
     */
    private Set<Tenant> getCreatedTenants(Attributes contextAttributes) {
        final String ATTRIBUTE_NAME = "createdTenantsSet";
        @SuppressWarnings("unchecked")
        Set<Tenant> set = (Set<Tenant>) contextAttributes.getAttribute(ATTRIBUTE_NAME);
        if (set == null) {
            set = new HashSet<Tenant>();
            contextAttributes.setAttribute(ATTRIBUTE_NAME, set);
        }
        return set;
    }

    /**
     * Splits a tenant URI into its matches of TenantStrHolderPattern.TENANT_URI, in order, so the
     * last segment can be dropped to move one level up. getTenantUri rebuilds "/seg1/seg2..." from
     * whatever segments remain, or "/" when none remain.
     */
    private static class TenantUriHolder {

        private LinkedList<String> path;

        public TenantUriHolder(String tenantUri) {
            Assert.notNull(tenantUri, "tenantUri is null");
            path = new LinkedList<String>();
            Pattern pattern = TenantStrHolderPattern.TENANT_URI.getPattern();
            Matcher matcher = pattern.matcher(tenantUri);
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

        public String peekLast() {
            return path.peekLast();
        }

        public String getTenantUri() {
            if (path.isEmpty()) {
                return "/";
            } else {
                StringBuilder builder = new StringBuilder();
                for (String tenantId : path) {
                    builder.append("/");
                    builder.append(tenantId);
                }
                return builder.toString();
            }
        }

    }

    /**
     * Returns the parent tenantId of the common uri prefix of the given tenants,
     * or defaultValue if there is none.
     */
    public static String findCommonParentTenantId(List<Tenant> tenants, String defaultValue) {
        // An empty list has no common parent, so the default is returned without parsing.
        if (tenants.isEmpty()) {
            return defaultValue;
        }

        List<TenantUriHolder> uriHolders = new ArrayList<TenantUriHolder>();
        TenantUriHolder shortestUriHolder = null;
        int minSize = Integer.MAX_VALUE;

        // Picks the holder with the fewest segments; on a tie the first one seen is kept.
        for (Tenant tenant : tenants) {
            TenantUriHolder uriHolder = new TenantUriHolder(tenant.getTenantUri());
            uriHolders.add(uriHolder);
            if (uriHolder.size() < minSize) {
                minSize = uriHolder.size();
                shortestUriHolder = uriHolder;
            }
        }

        Assert.notNull(shortestUriHolder);
        // Trims the shortest URI one segment at a time until every other URI starts with it. For
        // example, with segments a/b/c and a/b/d, the shortest is a/b/c (first of the tie).
        // "/a/b/d" does not start with "/a/b/c", so c is dropped, and "/a/b" then matches. A
        // single tenant matches at once. If nothing is shared, the loop ends with no segments.
        while (shortestUriHolder.size() > 0) {
            boolean match = true;
            for (TenantUriHolder uriHolder : uriHolders) {
                if (uriHolder != shortestUriHolder
                        && !uriHolder.getTenantUri().startsWith(shortestUriHolder.getTenantUri())) {
                    match = false;
                    break;
                }
            }
            if (match) {
                break;
            } else {
                shortestUriHolder.pollLast();
            }
        }
        // Drops one more segment to get the parent of the common prefix: a/b becomes a, so "a" is
        // returned. A lone one-segment URI, or an empty prefix, leaves nothing, and the default is
        // returned.
        shortestUriHolder.pollLast(); //moving to the parent organization
        if (shortestUriHolder.peekLast() == null) {
            return defaultValue;
        } else {
            return shortestUriHolder.peekLast();
        }
    }

    /**
     * Lazily stores an ArrayList under "deniedTenantFolderUris"; repeated URIs are kept.
     */
    private List<String> getDeniedTenantFolderUris(Attributes contextAttributes) {
        final String ATTRIBUTE_NAME = "deniedTenantFolderUris";
        @SuppressWarnings("unchecked")
        List<String> list = (List<String>) contextAttributes.getAttribute(ATTRIBUTE_NAME);
        if (list == null) {
            list = new ArrayList<String>();
            contextAttributes.setAttribute(ATTRIBUTE_NAME, list);
        }
        return list;
    }

    /**
     * Lazily stores a HashSet under "deniedTenantIds".
     */
    private Set<String> getDeniedTenantIds(Attributes contextAttributes) {
        final String ATTRIBUTE_NAME = "deniedTenantIds";
        @SuppressWarnings("unchecked")
        Set<String> set = (Set<String>) contextAttributes.getAttribute(ATTRIBUTE_NAME);
        if (set == null) {
            set = new HashSet<String>();
            contextAttributes.setAttribute(ATTRIBUTE_NAME, set);
        }
        return set;
    }

    /**
     * A null tenant is ignored. Folder URI and id are recorded independently, each only when not
     * blank, so a tenant can be denied by one without the other.
     */
    public void rememberDeniedTenant(Tenant tenant, Attributes contextAttributes) {
        if (tenant != null) {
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

    /**
     * A plain string-prefix test against each denied folder URI; it returns true on the first hit
     * and false when nothing has been denied.
     */
    public boolean isAccessDeniedResourceUri(String uri, Attributes contextAttributes) {
        List<String> deniedTenantFolderUris = getDeniedTenantFolderUris(contextAttributes);
        for (String deniedUri : deniedTenantFolderUris) {
            if (uri.startsWith(deniedUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An exact id lookup in the recorded set, unlike the prefix match used for URIs.
     */
    public boolean isAccessDeniedTenantId(String tenantId, Attributes contextAttributes) {
        Set<String> deniedTenantIds = getDeniedTenantIds(contextAttributes);
        return deniedTenantIds.contains(tenantId);
    }
}

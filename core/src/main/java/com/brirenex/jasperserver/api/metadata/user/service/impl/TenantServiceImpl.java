/*
 * Holds the organization tree in one insertion-ordered map keyed by id, with parent links given by
 * parentId. Each write stores a copy of the given tenant, and each single-tenant read returns a
 * copy, so callers cannot change stored entries through the objects they hold.
 * setTenantActiveTheme is the one method that edits a stored entry in place. The tree queries walk
 * the map, matching on parentId. Snapshots let InMemoryTransactionManager roll the whole map back.
 * Counts of users and roles are delegated to the injected UserAuthorityService, so
 * setUserAuthorityService must be called before getNumberOfUsers or getNumberOfRoles.
 */
package com.brirenex.jasperserver.api.metadata.user.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.service.impl.InMemoryTransactionManager;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util.RepositoryUtils;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

/**
 * Keeps the organizations in memory. The root organization is the one without a parent; the
 * start-up organizations come from the wiring (setTenants). Callers get copies.
 */
public class TenantServiceImpl implements TenantService, InMemoryTransactionManager.Snapshots {

    /**
     * Insertion order matters: it decides which parentless tenant getRootTenant picks, the order
     * of sub-tenant lists, and which match getTenantBasedOnTenantUri returns first.
     */
    private final Map<String, Tenant> tenants = new LinkedHashMap<String, Tenant>();
    /**
     * Only stored and handed back here; nothing in this class splits names with it.
     */
    private String userOrgIdDelimiter = "|";
    private UserAuthorityService userAuthorityService;

    /**
     * Entries are stored as copies; a later entry with the same id replaces an earlier one. Unlike
     * putTenant, no parent check is made, so start-up tenants may be listed in any order.
     */
    public synchronized void setTenants(List<Tenant> startTenants) {
        for (Tenant tenant : startTenants) {
            tenants.put(tenant.getId(), copy(tenant));
        }
    }

    /**
     * Each stored tenant is copied into a new ordered map, so later writes do not reach the
     * snapshot; copy passes the attributes object on as returned, without duplicating it here.
     */
    public synchronized Object takeSnapshot() {
        Map<String, Tenant> copies = new LinkedHashMap<String, Tenant>();
        for (Tenant t : tenants.values()) {
            copies.put(t.getId(), copy(t));
        }
        return copies;
    }

    /**
     * The argument must be a map returned by takeSnapshot; its tenant objects become the stored
     * ones, replacing everything held before.
     */
    public synchronized void restoreSnapshot(Object snapshot) {
        tenants.clear();
        tenants.putAll((Map<String, Tenant>) snapshot);
    }

    public void setUserAuthorityService(UserAuthorityService userAuthorityService) {
        this.userAuthorityService = userAuthorityService;
    }

    /**
     * Null passes through, so lookups can return copy(map.get(...)) directly; any other input
     * yields a new TenantImpl with the listed fields.
     */
    protected static Tenant copy(Tenant t) {
        if (t == null) {
            return null;
        }
        TenantImpl c = new TenantImpl();
        c.setId(t.getId());
        c.setParentId(t.getParentId());
        c.setAlias(t.getAlias());
        c.setTenantName(t.getTenantName());
        c.setTenantDesc(t.getTenantDesc());
        c.setTenantNote(t.getTenantNote());
        c.setTenantUri(t.getTenantUri());
        c.setTenantFolderUri(t.getTenantFolderUri());
        c.setTheme(t.getTheme());
        c.setAttributes(t.getAttributes());
        return c;
    }

    public synchronized void putTenant(ExecutionContext context, Tenant aTenant) {
        // A null parent is accepted and makes a root; a non-null parent must already be stored. An
        // existing id is overwritten.
        if (aTenant.getParentId() != null && !tenants.containsKey(aTenant.getParentId())) {
            throw new JSException("Parent organization " + aTenant.getParentId() + " not found");
        }
        tenants.put(aTenant.getId(), copy(aTenant));
    }

    public synchronized void updateTenant(ExecutionContext context, Tenant aTenant) {
        // Only known ids may be updated, unlike putTenant, which also creates entries.
        if (!tenants.containsKey(aTenant.getId())) {
            throw new JSException("Organization " + aTenant.getId() + " not found");
        }
        tenants.put(aTenant.getId(), copy(aTenant));
    }

    public synchronized Tenant getTenant(ExecutionContext context, String tenantId) {
        return copy(tenants.get(tenantId));
    }

    public synchronized void deleteTenant(ExecutionContext context, String tenantId) {
        // Only this entry is removed, and an unknown id is ignored; its children stay stored with
        // a parentId that no longer matches any entry.
        tenants.remove(tenantId);
    }

    public List getSubTenantList(ExecutionContext context, Tenant parentTenant) {
        return getSubTenantList(context, parentTenant.getId());
    }

    public synchronized List getSubTenantList(ExecutionContext context, String parentTenantId) {
        List list = new ArrayList();
        for (Tenant t : tenants.values()) {
            // A null parent id matches nothing, so the result is empty rather than a list of
            // roots; only direct children are returned, as copies.
            if (parentTenantId != null && parentTenantId.equals(t.getParentId())) {
                list.add(copy(t));
            }
        }
        return list;
    }

    public synchronized List getAllSubTenantList(ExecutionContext context, String parentTenantId) {
        List all = new ArrayList();
        List level = getSubTenantList(context, parentTenantId);
        // Breadth-first, one level per pass: if root R has children A and B, and A has child C,
        // the result for R is [A, B, C]. The nested synchronized calls re-enter the same lock.
        while (!level.isEmpty()) {
            all.addAll(level);
            List next = new ArrayList();
            for (Iterator it = level.iterator(); it.hasNext();) {
                next.addAll(getSubTenantList(context, ((Tenant) it.next()).getId()));
            }
            level = next;
        }
        return all;
    }

    public List<String> getAllSubTenantIdList(ExecutionContext context, String parentTenantId) {
        List<String> ids = new ArrayList<String>();
        for (Iterator it = getAllSubTenantList(context, parentTenantId).iterator(); it.hasNext();) {
            ids.add(((Tenant) it.next()).getId());
        }
        return ids;
    }

    protected synchronized Tenant getRootTenant() {
        for (Tenant t : tenants.values()) {
            // Returns the stored object itself, not a copy, so callers must not change it.
            if (t.getParentId() == null) {
                return t;
            }
        }
        return null;
    }

    /** All organizations but the root. */
    public synchronized int getNumberOfTenants(ExecutionContext context) {
        // The root is not counted: five stored tenants, one of them parentless, give 4.
        return getRootTenant() == null ? tenants.size() : tenants.size() - 1;
    }

    /** The only organization under the root, if there is just one. */
    public synchronized Tenant getDefaultTenant(ExecutionContext context) {
        Tenant root = getRootTenant();
        if (root == null) {
            return null;
        }
        // Exactly one direct child of the root is returned, as a copy; zero or several children
        // give null.
        List subs = getSubTenantList(context, root.getId());
        return subs.size() == 1 ? (Tenant) subs.get(0) : null;
    }

    public synchronized Tenant getTenantBasedOnTenantUri(ExecutionContext context, String tenantUri) {
        for (Tenant t : tenants.values()) {
            // Tenant URIs are compared exactly; a null URI finds nothing.
            if (tenantUri != null && tenantUri.equals(t.getTenantUri())) {
                return copy(t);
            }
        }
        return null;
    }

    /** The organization whose folder is the nearest ancestor (or the folder itself) of the URI. */
    public synchronized Tenant getTenantBasedOnRepositoryUri(ExecutionContext context, String uri) {
        Tenant found = null;
        for (Tenant t : tenants.values()) {
            String folder = t.getTenantFolderUri();
            if (folder != null && uri != null && RepositoryUtils.isAncestorOrEqual(folder, uri)
                    && (found == null || folder.length() > found.getTenantFolderUri().length())) {
                found = t;
            }
        }
        return copy(found);
    }

    public String getUserOrgIdDelimiter() {
        return userOrgIdDelimiter;
    }

    public void setUserOrgIdDelimiter(String userOrgIdDelimiter) {
        this.userOrgIdDelimiter = userOrgIdDelimiter;
    }

    public boolean isMultiTenantEnvironment(ExecutionContext context) {
        // More than one non-root organization counts as multi-tenant; a root with a single child
        // does not.
        return getNumberOfTenants(context) > 1;
    }

    public synchronized String getUniqueTenantId(String proposedTenantId) {
        return unique(proposedTenantId, tenants.keySet());
    }

    public synchronized String getUniqueTenantAlias(String proposedTenantAlias) {
        HashSet<String> aliases = new HashSet<String>();
        for (Tenant t : tenants.values()) {
            aliases.add(t.getAlias());
        }
        return unique(proposedTenantAlias, aliases);
    }

    private static String unique(String proposed, java.util.Set<String> taken) {
        String candidate = proposed;
        // Numbers are added until a free name is found: with org and org_1 taken, org gives org_2.
        // A free proposal is returned unchanged.
        for (int i = 1; taken.contains(candidate); i++) {
            candidate = proposed + "_" + i;
        }
        return candidate;
    }

    public int getNumberOfUsers(ExecutionContext context, String tenantId) {
        // Passes the single id with a null text, so the count is not narrowed by name.
        return userAuthorityService.getTenantUsersCount(context, Collections.singleton(tenantId), null);
    }

    public int getNumberOfRoles(ExecutionContext context, String tenantId) {
        return userAuthorityService.getTenantRolesCount(context, Collections.singleton(tenantId), null);
    }

    protected List<Tenant> findSubTenants(ExecutionContext context, String parentTenantId, String searchQuery) {
        // A null parent means the root; if there is no root, getRootTenant returns null and
        // dereferencing it throws. Only direct children are searched.
        String parent = parentTenantId != null ? parentTenantId : getRootTenant().getId();
        // Matching is a case-insensitive substring test on id, name or alias; a null or empty
        // query matches every child that has at least one non-null value among the three.
        String text = searchQuery == null ? "" : searchQuery.toLowerCase();
        List<Tenant> found = new ArrayList<Tenant>();
        for (Iterator it = getSubTenantList(context, parent).iterator(); it.hasNext();) {
            Tenant t = (Tenant) it.next();
            if (contains(t.getId(), text) || contains(t.getTenantName(), text) || contains(t.getAlias(), text)) {
                found.add(t);
            }
        }
        return found;
    }

    private static boolean contains(String value, String text) {
        return value != null && value.toLowerCase().contains(text);
    }

    public int getSubTenantsCount(ExecutionContext context, String parentTenantId, String searchQuery) {
        return findSubTenants(context, parentTenantId, searchQuery).size();
    }

    public List<Tenant> getSubTenants(ExecutionContext context, String parentTenantId, String searchQuery,
            int startOffset, int maxNumberOfRecords) {
        List<Tenant> found = findSubTenants(context, parentTenantId, searchQuery);
        // Page bounds: with 7 matches, offset 5 and maximum 10, end is 7 and matches 5 and 6 are
        // returned; an offset of 7 or more gives an empty list.
        int end = Math.min(found.size(), startOffset + maxNumberOfRecords);
        return startOffset >= end ? new ArrayList<Tenant>() : new ArrayList<Tenant>(found.subList(startOffset, end));
    }

    public Map<String, Integer> getSubTenantsCountMap(List<String> tenantIds) {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (String id : tenantIds) {
            // Each count covers direct children only and takes the lock separately, so counts for
            // different ids may be read at different moments.
            counts.put(id, getSubTenantList(null, id).size());
        }
        return counts;
    }

    public synchronized void setTenantActiveTheme(ExecutionContext context, String tenantId, String themeName) {
        // The stored entry is edited in place rather than replaced by a copy; an unknown id is
        // ignored.
        Tenant t = tenants.get(tenantId);
        if (t != null) {
            t.setTheme(themeName);
        }
    }
}

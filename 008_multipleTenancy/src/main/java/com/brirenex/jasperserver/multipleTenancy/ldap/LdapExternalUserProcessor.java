/*
 * Places an LDAP-authenticated user into an organization hierarchy built from the user's
 * distinguished name. processExternalUser parses the DN with a read-only directory context and can
 * first drop the RDNs it shares with the context source's base path. It then passes the remaining
 * RDNs to findOrCreateTenantHierarchy. That method walks the RDNs from the directory root
 * downward, and for each RDN whose type is listed in organizationRDNs it finds or creates a tenant
 * under the previous one. The id of the last tenant reached is applied to the user and roles,
 * while user details that are not LDAP details are left untouched.
 */
package com.brirenex.jasperserver.multipleTenancy.ldap;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.multipleTenancy.BaseAbstractExternalUserProcessor;
import com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityService;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyService;
import com.brirenex.jasperserver.war.common.JasperServerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.security.context.SecurityContextHolder;

public class LdapExternalUserProcessor extends BaseAbstractExternalUserProcessor {
    private LdapContextSource ldapContextSource;
    /**
     * When true, RDNs that also appear in the context source's base LDAP path are removed before
     * tenant matching.
     */
    private boolean excludeRootDn;
    /**
     * RDN attribute types, such as "o" or "ou", matched ignoring case, whose values name
     * organizations; null means no RDN counts as one.
     */
    private List<String> organizationRDNs;
    /**
     * Parent id for the topmost organization; null or empty falls back to "organizations".
     */
    private String rootOrganizationId;

    @Override
    public void processExternalUser(
            final MTUserAuthorityService userAuthorityService,
            org.springframework.security.userdetails.UserDetails userDetails,
            com.brirenex.jasperserver.api.metadata.user.domain.User user,
            Set<Role> roles) throws Exception {
        if (userDetails instanceof org.springframework.security.userdetails.ldap.LdapUserDetails){

            SecurityContextHolder.getContext().getAuthentication();
            org.springframework.security.userdetails.ldap.LdapUserDetails ldapUserDetails = (org.springframework.security.userdetails.ldap.LdapUserDetails) userDetails;
            String dn = ldapUserDetails.getDn();
            DirContext ctx = null;
            try {
                ctx = ldapContextSource.getReadOnlyContext();
                // LdapName.getRdns lists the rightmost RDN first, so rdnList runs from the
                // directory root toward the user's own entry, which is the parent-to-child order
                // the hierarchy walk relies on.
                LdapName name = (LdapName) ctx.getNameParser("").parse(dn);

                List<Rdn> rdnList = new ArrayList<Rdn>();
                rdnList.addAll(name.getRdns());
                if (excludeRootDn) {
                    String rootDn = ldapContextSource.getBaseLdapPathAsString();
                    LdapName rootName = (LdapName) ctx.getNameParser("").parse(rootDn);
                    List<Rdn> rootRdnList = new ArrayList<Rdn>();
                    rootRdnList.addAll(rootName.getRdns());
                    List<Rdn> tempRdnList = rdnList;
                    rdnList = new ArrayList<Rdn>();
                    // CollectionUtils.subtract copies the first list and removes one match per
                    // base RDN, keeping the order. For example, DN
                    // "uid=jo,ou=sales,o=acme,dc=example,dc=com" with base "dc=example,dc=com"
                    // leaves [o=acme, ou=sales, uid=jo].
                    rdnList.addAll(CollectionUtils.subtract(tempRdnList, rootRdnList));
                }

                // The id is null when no RDNs remain, and it is passed on as it is.
                String tenantId = findOrCreateTenantHierarchy(rdnList, userAuthorityService);
                setTenantIdForUserAndRoles(user, roles, tenantId);
            } finally {
                try {
                    ctx.close();
                } catch (Exception ex) {
                    //nothing to do
                }
            }
        }
    }

    /**
     * Returns null for a null or empty list. Otherwise each matching RDN becomes the parent of the
     * next. With organizationRDNs ["o","ou"] and [o=acme, ou=sales, uid=jo], "acme" is found or
     * created under the default parent, then "sales" under acme, and the id of sales is returned.
     * If no type matches, the default parent id is returned.
     */
    protected String findOrCreateTenantHierarchy(List<Rdn> rdnList, final MTUserAuthorityService userAuthorityService)  {
        if (rdnList == null || rdnList.isEmpty()) {
            return null;
        }

        String parentTenantId = rootOrganizationId != null && rootOrganizationId.length() > 0 ? rootOrganizationId : "organizations"; // Default tenantId
        for (Rdn rdn : rdnList) {
            Object value = rdn.getValue();
            // Rdn.getValue may be a non-String, such as a byte array for a binary value; such RDNs
            // are skipped.
            if (proccessDN(rdn.getType()) && value instanceof String) {
                final String tenantId = (String)value;
                final ExecutionContext executionContext = JasperServerUtil.getExecutionContext();
                Tenant tenant = (Tenant) getMultiTenancyService().executeCommand(new MultiTenancyService.Command() {
                    @Override
                    public Object execute(MultiTenancyService.ServiceOperations service) {
                        return service.getTenant(executionContext, tenantId);
                    }
                });
                // A missing tenant is created under the current parent, with the RDN value passed
                // for each naming argument. An existing tenant is reused as found, and in both
                // cases its id becomes the next parent.
                if (tenant == null) {
                    // must create
                    parentTenantId = createOrganization(parentTenantId, tenantId, tenantId, tenantId, userAuthorityService);
                } else {
                    parentTenantId = tenant.getId();
                }

            }
        }
        return parentTenantId;
    }

    /**
     * Receives an RDN attribute type such as "ou" and is true when it equals any entry of
     * organizationRDNs ignoring case; a null list gives false.
     */
    protected boolean proccessDN(String dn) {
        if (this.organizationRDNs != null) {
            for (String testDN : this.organizationRDNs) {
                if (testDN.equalsIgnoreCase(dn)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the ldapContextSource
     */
    public LdapContextSource getLdapContextSource() {
        return ldapContextSource;
    }

    /**
     * @param ldapContextSource the ldapContextSource to set
     */
    public void setLdapContextSource(LdapContextSource ldapContextSource) {
        this.ldapContextSource = ldapContextSource;
    }

    /**
     * @return excludeRootDn
     */
    public boolean isExcludeRootDn() {
        return excludeRootDn;
    }

    /**
     * @param excludeRootDn
     */
    public void setExcludeRootDn(boolean excludeRootDn) {
        this.excludeRootDn = excludeRootDn;
    }

    /**
     * @return organizationRDNs
     */
    public List<String> getOrganizationRDNs() {
        return organizationRDNs;
    }

    /**
     * @param organizationRDNs
     */
    public void setOrganizationRDNs(List<String> organizationRDNs) {
        this.organizationRDNs = organizationRDNs;
    }

    public String getRootOrganizationId() {
        return rootOrganizationId;
    }

    public void setRootOrganizationId(String rootOrganizationId) {
        this.rootOrganizationId = rootOrganizationId;
    }
}

/*
 * Maps the LDAP distinguished name of the logged-in user to an organization hierarchy and records
 * the resulting tenant id for later processors. Only principals of type LdapUserDetails are
 * handled; any other principal leaves ProcessorData untouched. The DN is parsed with the context
 * source's name parser, and the base DN's RDNs are removed when configured. RDNs whose type is in
 * the configured list are then kept in order and handed to the inherited
 * findOrCreateTenantHierarchy. The id is stored under the key that MTExternalUserSetupProcessor
 * reads, so this must run before user setup.
 */
package com.brirenex.jasperserver.multipleTenancy.security.externalAuth.processors.ldap;

import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.api.security.externalAuth.processors.ProcessorData;
import com.brirenex.jasperserver.multipleTenancy.security.externalAuth.processors.MTExternalTenantSetupProcessor;

import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.ldap.userdetails.LdapUserDetails;

public class LdapExternalTenantProcessor extends MTExternalTenantSetupProcessor {
	private static final Logger logger = LogManager.getLogger(LdapExternalTenantProcessor.class);
	private LdapContextSource ldapContextSource; 
	/**
	 * When true, RDNs of the context source's base path are removed before mapping, so they never
	 * become organizations.
	 */
	private boolean excludeRootDn;
	private List<String> organizationRDNs;
	private UserAuthorityService userAuthorityService;
	public void process(){
		logger.debug("LDAP Tenant Setup Processor starting synchronization.");
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		Object userDetails = auth.getPrincipal();
		if(userDetails instanceof LdapUserDetails){
			LdapUserDetails ldapUserDetails = (LdapUserDetails)userDetails;
			String dn = ldapUserDetails.getDn();
			logger.info("LDAP Tenant Setup Processor distinguished name: " + dn);
			DirContext ctx = null;
			try{
				ctx = ldapContextSource.getReadOnlyContext();
				// LdapName lists RDNs from the rightmost one, so "uid=jo,ou=sales,o=acme" yields
				// [o=acme, ou=sales, uid=jo], giving a root-first hierarchy.
				LdapName name = (LdapName)ctx.getNameParser("").parse(dn);
				List<Rdn> rdnList = new ArrayList<Rdn>();
				rdnList.addAll(name.getRdns());
				if(excludeRootDn){
					// Drop the base DN's RDNs so only the user's relative path maps to organizations
					String rootDn = ldapContextSource.getBaseLdapPathAsString();
					LdapName rootName = (LdapName)ctx.getNameParser("").parse(rootDn);
					List<Rdn> rootRdnList = new ArrayList<Rdn>();
					rootRdnList.addAll(rootName.getRdns());
					List<Rdn> tempRdnList = rdnList;
					rdnList = new ArrayList<Rdn>();
					// subtract removes each matching Rdn once, wherever it sits, comparing by Rdn
					// equality; with base "o=acme" the example list becomes [ou=sales, uid=jo].
					rdnList.addAll(CollectionUtils.subtract(tempRdnList, rootRdnList));
				}
				String  tenantId = findOrCreateTenantHierarchyFromRdn(rdnList);
				ProcessorData.getInstance().addData(ProcessorData.Key.EXTERNAL_JRS_USER_TENANT_ID, tenantId);
                logger.info("User "+ dn + " parent organization is: " + tenantId);
			}catch(Exception e){
				logger.error("LDAP Tenant Processor failed", e);
				// Any failure aborts the login flow as an unchecked exception; the finally block
				// still closes the context.
				throw new RuntimeException(e);
			}finally{
				// Close errors are only logged, so they cannot replace an exception already being
				// thrown.
				try {
					if(ctx != null){
						ctx.close();
					}
				} catch (Exception ex) {
					logger.error("Failed to close context", ex);
				}
			}
		}
	}

	protected String findOrCreateTenantHierarchyFromRdn(List<Rdn> rdnList){
		// An empty list returns null without consulting the parent, whereas RDNs of which none
		// match still call findOrCreateTenantHierarchy, with an empty list.
		if(rdnList==null || rdnList.isEmpty()){
			return null;
		}
		List<String> tenantHierarchyList = new ArrayList<String>();
		for(Rdn rdn: rdnList){
			Object value = rdn.getValue();
			// Values that are not Strings, such as binary RDN values, are skipped. With types
			// ["ou","o"], the example maps to ["acme","sales"].
			if(isRdnTypeTenant(rdn.getType()) && value instanceof String){
				tenantHierarchyList.add(value.toString());
				logger.debug("Added " + value + " org to tenant hierarchy.");
			}
		}
		return findOrCreateTenantHierarchy(tenantHierarchyList);
	}

	/**
	 * Type names are matched case-insensitively; a null configuration means no RDN counts as an
	 * organization.
	 */
	protected boolean isRdnTypeTenant(String dnType){
		if(organizationRDNs!=null){
			for(String testDN : organizationRDNs){
				if(testDN.equalsIgnoreCase(dnType)){
					return true;
				}
			}
		}
		return false;
	}

	public LdapContextSource getLdapContextSource() {
		return ldapContextSource;
	}

	public void setLdapContextSource(LdapContextSource ldapContextSource) {
		this.ldapContextSource = ldapContextSource;
	}

	public boolean isExcludeRootDn() {
		return excludeRootDn;
	}
	public void setExcludeRootDn(boolean excludeRootDn) {
		this.excludeRootDn = excludeRootDn;
	}
	
	public List<String> getOrganizationRDNs() {
		return organizationRDNs;
	}

	public void setOrganizationRDNs(List<String> organizationRDNs) {
		this.organizationRDNs = organizationRDNs;
	}

	public UserAuthorityService getUserAuthorityService() {
		return userAuthorityService;
	}

	public void setUserAuthorityService(UserAuthorityService userAuthorityService) {
		this.userAuthorityService = userAuthorityService;

	}
}

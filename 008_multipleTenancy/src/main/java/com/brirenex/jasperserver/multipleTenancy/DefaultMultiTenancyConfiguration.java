/*
 * Holds multi-tenancy settings and converts between a name plus tenant id and a single qualified
 * string joined by the separator. makeQualifiedName appends the separator and tenant id.
 * parseQualifiedName splits at the last occurrence of the separator, so a name may contain the
 * separator but a tenant id may not.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.multipleTenancy.configuration.NewUser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Default Multi-Tenancy configuration
 *
 */
public class DefaultMultiTenancyConfiguration implements MultiTenancyConfiguration {

	private String rootTenantId;
	private String qualifiedNameSeparator;
	/**
	 * setQualifiedNameSeparator recomputes this value, and its own setter overwrites it with no
	 * check against the separator.
	 */
	private int qualifiedNameSeparatorLength;

	/**
	 * Starts as an empty set, so getPublicRoles is non-null until a null set is passed in.
	 */
	private Set<String> publicRoles = new HashSet<String>();
	private List<NewUser> tenantDefaultUsers;
	private String tenantNameNotSupportedSymbols;
    private String tenantIdNotSupportedSymbols;
    
	public String getTenantNameNotSupportedSymbols() {
        return tenantNameNotSupportedSymbols;
    }

    public void setTenantNameNotSupportedSymbols(
            String tenantNameNotSupportedSymbols) {
        this.tenantNameNotSupportedSymbols = tenantNameNotSupportedSymbols;
    }

    public String getTenantIdNotSupportedSymbols() {
        return tenantIdNotSupportedSymbols;
    }

    public void setTenantIdNotSupportedSymbols(String tenantIdNotSupportedSymbols) {
        this.tenantIdNotSupportedSymbols = tenantIdNotSupportedSymbols;
    }

    public int getQualifiedNameSeparatorLength() {
		return qualifiedNameSeparatorLength;
	}

	public void setQualifiedNameSeparatorLength(int qualifiedNameSeparatorLength) {
		this.qualifiedNameSeparatorLength = qualifiedNameSeparatorLength;
	}

	public String getQualifiedNameSeparator() {
		return qualifiedNameSeparator;
	}

	public void setQualifiedNameSeparator(String qualifiedNameSeparator) {
		this.qualifiedNameSeparator = qualifiedNameSeparator;
		// A null separator gives a length of 0.
		qualifiedNameSeparatorLength = this.qualifiedNameSeparator == null ? 0 : this.qualifiedNameSeparator.length();
	}

	public String makeQualifiedName(String tenantId, String name) {
		String qName;
		// A null tenant id returns the name unchanged. Example: with separator "|", name
		// "ROLE_USER" and tenant "org1", the result is "ROLE_USER|org1".
		if (tenantId == null)
			qName = name;
		else
			qName = name + qualifiedNameSeparator + tenantId;
		return qName;
	}

	public TenantQualifiedName parseQualifiedName(String qName) {
		String tenantId;
		String name;
		// Example: "a|b|org1" with separator "|" parses to the name "a|b" and the tenant "org1"; a
		// string without the separator gives a null tenant.
		int sepIndex = qName.lastIndexOf(qualifiedNameSeparator);
		if (sepIndex < 0) {
			tenantId = null;
			name = qName;
		} else {
			name = qName.substring(0, sepIndex);
			tenantId = qName.substring(sepIndex + qualifiedNameSeparatorLength);
		}
		return new TenantQualifiedName(tenantId, name);
	}

	public void setRootTenantId(String rootTenantId) {
		this.rootTenantId = rootTenantId;
	}

	public String getRootTenantId() {
		return rootTenantId;
	}

	public Set<String> getPublicRoles() {
		return publicRoles;
	}

	public void setPublicRoles(Set<String> publicRoles) {
		this.publicRoles = publicRoles;
	}

	public List<NewUser> getTenantDefaultUsers() {
		return tenantDefaultUsers;
	}

	public void setTenantDefaultUsers(List<NewUser> tenantDefaultUsers) {
		this.tenantDefaultUsers = tenantDefaultUsers;
	}
}

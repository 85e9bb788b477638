/*
 * Mutable holder for a user signed in through the identity provider, usable both where Spring
 * Security expects user details and where the server expects its own user. The name and
 * authorities go to the superclass at construction and are also kept in this class's own fields.
 * The getters return those fields, so the setters change what the getters report. Account flags
 * start as true, externallyDefined as false, and roles as an empty set.
 */
package com.brirenex.jasperserver.ps.OIDC;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.security.externalAuth.ExternalUserDetails;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;

/**
 * <p>
 * For internal use.
 * A user signed in at the identity provider: a Spring Security user details object that is also
 * the server's user and an external user, filled through its setters.
 **/
public class OIDCUserDetails extends ExternalUserDetails implements User {

	/**
	 * Read by getAuthorities instead of anything held by the superclass; setAuthorities replaces
	 * only this field.
	 */
	private Collection<GrantedAuthority> authorities;
	private String username;
	private String password;
	private String fullName;
	private String emailAddress;
	private String tenantId;
	/**
	 * Each account flag defaults to true, so the user counts as active unless a setter says
	 * otherwise.
	 */
	private boolean enabled = true;
	private boolean accountNonExpired = true;
	private boolean accountNonLocked = true;
	private boolean credentialsNonExpired = true;
	private boolean externallyDefined;
	/**
	 * Raw set of the server's roles. setRoles swaps the set object itself, and addRole and
	 * removeRole then act on whichever set is current.
	 */
	private Set roles = new HashSet();

	public OIDCUserDetails(Collection<GrantedAuthority> authorities, String username) {
		// setUsername and setAuthorities later update only this class's fields, not what is handed
		// to the superclass here.
		super(username, authorities);
		this.authorities = authorities;
		this.username = username;
	}

	@Override
	public Collection<GrantedAuthority> getAuthorities() {
		return authorities;
	}

	public void setAuthorities(Collection<GrantedAuthority> authorities) {
		this.authorities = authorities;
	}

	@Override
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isAccountNonExpired() {
		return accountNonExpired;
	}

	public void setAccountNonExpired(boolean accountNonExpired) {
		this.accountNonExpired = accountNonExpired;
	}

	@Override
	public boolean isAccountNonLocked() {
		return accountNonLocked;
	}

	public void setAccountNonLocked(boolean accountNonLocked) {
		this.accountNonLocked = accountNonLocked;
	}

	@Override
	public boolean isCredentialsNonExpired() {
		return credentialsNonExpired;
	}

	public void setCredentialsNonExpired(boolean credentialsNonExpired) {
		this.credentialsNonExpired = credentialsNonExpired;
	}

	public boolean isExternallyDefined() {
		return externallyDefined;
	}

	public void setExternallyDefined(boolean externallyDefined) {
		this.externallyDefined = externallyDefined;
	}

	/**
	 * Replaces the additional details with the given ones.
	 */
	public void setAdditionalDetailsMap(Map<String, Object> additionalDetailsMap) {
		// Clearing first means no key from the earlier details survives. The map is the one
		// getAdditionalDetailsMap returns, and it is changed in place.
		getAdditionalDetailsMap().clear();
		getAdditionalDetailsMap().putAll(additionalDetailsMap);
	}

	public Set getRoles() {
		return roles;
	}

	public void setRoles(Set roles) {
		this.roles = roles;
	}

	public void addRole(Role role) {
		roles.add(role);
	}

	public void removeRole(Role role) {
		roles.remove(role);
	}
}

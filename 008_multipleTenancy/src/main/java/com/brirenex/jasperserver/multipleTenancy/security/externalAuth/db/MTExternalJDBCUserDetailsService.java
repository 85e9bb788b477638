/*
 * Looks up external users in a JDBC database where each user row is joined to a tenant, so that a
 * login name can be scoped to an organization. After the base initialisation, initDao compiles a
 * query object from the configured query string. loadUserByUsername passes a null tenant, which
 * lets the tenant be parsed out of a qualified login name. Matching rows are filtered by tenant,
 * and the authorities from the base class's authority queries, group queries and custom additions
 * are gathered. These are then combined into an MTExternalUserDetails.
 */
package com.brirenex.jasperserver.multipleTenancy.security.externalAuth.db;

import com.brirenex.jasperserver.api.security.externalAuth.db.ExternalJDBCUserDetailsService;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;
import com.brirenex.jasperserver.multipleTenancy.security.externalAuth.MTExternalUserDetails;
import com.brirenex.jasperserver.multipleTenancy.security.externalAuth.MTExternalUserDetailsService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContextException;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.object.MappingSqlQuery;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class MTExternalJDBCUserDetailsService extends ExternalJDBCUserDetailsService implements MTExternalUserDetailsService, InitializingBean {
    protected static final Logger logger = LogManager.getLogger(MTExternalJDBCUserDetailsService.class);
    /**
     * mapRow reads columns by position as username, password and tenant, so a replacement query
     * must keep that order and take a single username parameter. The value in the third column
     * becomes the user's tenant id.
     */
    public static final String DEF_USERS_BY_USERNAME_AND_TENANTNAME_QUERY = "SELECT username,password,tenantName,enabled FROM users u, tenants t" +
            " WHERE u.tenantId = t.id AND username = ?";
    private String usersByUsernameAndTenantNameQuery = DEF_USERS_BY_USERNAME_AND_TENANTNAME_QUERY;
    /**
     * This stays null until initDao runs, so no lookup can happen before initialisation.
     */
    private MappingSqlQuery usersByUsernameAndTenantNameMapping;
    private MultiTenancyConfiguration multiTenancyConfiguration;

    public void setUsersByUsernameAndTenantNameQuery(String usersByUsernameAndTenantNameQuery) {
        this.usersByUsernameAndTenantNameQuery = usersByUsernameAndTenantNameQuery;
    }

    public String getUsersByUsernameAndTenantNameQuery() {
        return usersByUsernameAndTenantNameQuery;
    }

    public MultiTenancyConfiguration getMultiTenancyConfiguration() {
        return multiTenancyConfiguration;
    }

    public void setMultiTenancyConfiguration(MultiTenancyConfiguration multiTenancyConfiguration) {
        this.multiTenancyConfiguration = multiTenancyConfiguration;
    }

    @Override
    protected void initDao() throws ApplicationContextException {
        super.initDao();
        // This is built after super.initDao so the data source is available. The query string is
        // read now, so setting it later does not change the compiled query.
        usersByUsernameAndTenantNameMapping = new UsersAndTenantsByUsernameMapping(getDataSource());
    }
    /**
     * The login's name may be qualified with the organization ("name|organization").
     */
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException {
        return loadUserByUsernameAndTenantID(username, null);
    }

    @Override
    public UserDetails loadUserByUsernameAndTenantID(String username, String tenantId)
            throws UsernameNotFoundException, DataAccessException {
        // get the details from the external datasource
        if(tenantId==null|| tenantId.trim().isEmpty() || tenantId.equalsIgnoreCase("null")){
            TenantQualifiedName userQName = multiTenancyConfiguration.parseQualifiedName(username);
            if(userQName.getTenantId() != null) {
                tenantId = userQName.getTenantId();
                username = userQName.getName();
            }
        }

        logger.info("Querying for external user: " + username + ", organization: " + tenantId + " with query: " + usersByUsernameAndTenantNameMapping.getSql());
        // The query binds only the username, so the tenant filtering happens in the loop below.
        List<MTExternalUserDetails> users = usersByUsernameAndTenantNameMapping.execute(username);

        MTExternalUserDetails user = null;

        //Check if tenant Id matches
        for (MTExternalUserDetails u : users) {
            String tid = u.getTenantId();
            if(tenantId != null && !tenantId.trim().isEmpty()){
                if(!tenantId.equalsIgnoreCase(tid)){
                    continue;
                }
                user = u;
            }
            else{
                if(tid == null || tid.isEmpty()) {
                    user = u;
                }
                else{
                    continue;
                }
            }
            break;
        }

        if (user == null) {
            logger.warn("User " + username + " in organization " + tenantId + " was not found.");
            // No matching row means the lookup fails here rather than returning a user.
            throw new UsernameNotFoundException(messages.getMessage("MTExternalJDBCUserDetailsService.notFound",
                    new Object[] { username }, "Username {0} not found"), username);
        }

        // The set removes authorities returned by both the authority and group queries before they
        // are copied into the list.
        Set<GrantedAuthority> dbAuthsSet = new HashSet<GrantedAuthority>();

        if (getEnableAuthorities()) {
            // Authorities are looked up by the row's stored username, not by the possibly
            // qualified login name.
            dbAuthsSet.addAll(loadUserAuthorities(user.getUsername()));
        }

        if (getEnableGroups()) {
            dbAuthsSet.addAll(loadGroupAuthorities(user.getUsername()));
        }

        List<GrantedAuthority> dbAuths = new ArrayList<GrantedAuthority>(
                dbAuthsSet);

        // Custom authorities are appended after de-duplication, so they can repeat entries already
        // in the list.
        addCustomAuthorities(user.getUsername(), dbAuths);

        if (logger.isInfoEnabled()) {
            StringBuffer sb = new StringBuffer();
            for (GrantedAuthority ga : dbAuths) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(ga.getAuthority());
            }

            logger.info("External user " + username + " was successfully found and assigned roles " + sb);
        }

        return createUserDetails(username, user, dbAuths);
    }

    protected MTExternalUserDetails createUserDetails(String username,
                                                      MTExternalUserDetails userFromUserQuery,
                                                      List<GrantedAuthority> combinedAuthorities) {
        String returnUsername = userFromUserQuery.getUsername();
        String tenantId = userFromUserQuery.getTenantId();
        // By default the row's stored name is returned. When the username is not the primary key,
        // the requested name is returned instead, after any tenant split. The tenant always comes
        // from the row.
        if (!isUsernameBasedPrimaryKey()) {
            returnUsername = username;
        }
        return new MTExternalUserDetails(tenantId, returnUsername,
                userFromUserQuery.getPassword(), combinedAuthorities);
    }

    private class UsersAndTenantsByUsernameMapping extends MappingSqlQuery<UserDetails> {
        protected UsersAndTenantsByUsernameMapping(DataSource ds) {
            // The outer field is read when the object is constructed, which is why initDao has to
            // run after the query string is set.
            super(ds, usersByUsernameAndTenantNameQuery);
            declareParameter(new SqlParameter(Types.VARCHAR)); // username
            compile();
        }

        @Override
        protected UserDetails mapRow(ResultSet rs, int rownum) throws SQLException {
            String username = rs.getString(1);
            String password = rs.getString(2);
            String tenantId = rs.getString(3);

            // Each row carries a placeholder authority. createUserDetails builds a new object with
            // the combined list, so the placeholder is not carried into the returned user.
            return new MTExternalUserDetails(tenantId, username, password,
                    new ArrayList<GrantedAuthority>(){{add(new SimpleGrantedAuthority("HOLDER"));}});
        }
    }

}

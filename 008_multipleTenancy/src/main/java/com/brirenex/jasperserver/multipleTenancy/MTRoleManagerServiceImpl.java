/*
 * Role management service whose user name sets hold qualified names, each built from a user's
 * tenant ID and user name by the injected multi-tenancy configuration.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.impl.RoleManagerServiceImpl;

import java.util.HashSet;
import java.util.Set;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * With SUPPORTS and readOnly, methods join a caller's transaction when one exists and otherwise
 * run without one.
 */
@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
public class MTRoleManagerServiceImpl extends RoleManagerServiceImpl {

    private MultiTenancyConfiguration multiTenancyConfiguration;
    
    @Override
    protected Set<String> toNameSet(Set<User> users) {
        // A HashSet is used, so two users yielding the same qualified name give a single entry.
        Set<String> names = new HashSet<String>();
        for(User user : users) {
            names.add(multiTenancyConfiguration.makeQualifiedName(user.getTenantId(), user.getUsername()));
        }
        
        return names;
    }

    public void setMultiTenancyConfiguration(MultiTenancyConfiguration multiTenancyConfiguration) {
        this.multiTenancyConfiguration = multiTenancyConfiguration;
    }
}

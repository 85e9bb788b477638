package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JasperServerAPI;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;

import java.util.Set;

import org.springframework.security.userdetails.UserDetails;

/**
 * <p>Interface for processing externally loaded user data</p>
 */

@JasperServerAPI
public interface MTExternalUserProcessor {
    /**
     * processes the user data after it was fetched from that external source.
     * 
     * @param mtUserAuthorityService - the multitenant user authority service associated with this request
     * @param attributesWrapper - a User Details object based on the attributes return from the external source
     * @param mtUser - the multitenant user which was fetched from that external source
     * @param roles the set of roles associated with that multitenant user
     */
    void processExternalUser(MTUserAuthorityService mtUserAuthorityService,
                             UserDetails attributesWrapper,
                             User mtUser,
                             Set<Role> roles) throws Exception;
}

package com.brirenex.jasperserver.api.security.externalAuth.processors;

import org.springframework.security.core.userdetails.UserDetails;

import com.brirenex.jasperserver.api.metadata.user.domain.User;

/**
 * Creates or updates the server's user of an externally authenticated user.
 */
public class ExternalUserSetupProcessor extends AbstractExternalUserProcessor {

    public void process() {
        User user = getUser();
        if (user == null) {
            UserDetails details = (UserDetails) ProcessorData.getInstance().getData(ProcessorData.Key.EXTERNAL_AUTH_DETAILS);
            user = getUserAuthorityService().newUser(null);
            user.setUsername(details.getUsername());
            user.setFullName(details.getUsername());
            user.setTenantId((String) ProcessorData.getInstance().getData(ProcessorData.Key.EXTERNAL_JRS_USER_TENANT_ID));
            user.setPassword("");
        }
        user.setExternallyDefined(true);
        user.setEnabled(true);
        getUserAuthorityService().putUser(null, user);
    }

    protected User getUser() {
        UserDetails details = (UserDetails) ProcessorData.getInstance().getData(ProcessorData.Key.EXTERNAL_AUTH_DETAILS);
        return getUserAuthorityService().getUser(null, details.getUsername());
    }
}

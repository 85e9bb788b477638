package com.brirenex.jasperserver.api.security.externalAuth;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Loads users and their extra details from an external authority.
 */
public interface ExternalUserDetailsService extends UserDetailsService {

    /**
     * Extra details as rows of name-to-value maps, looked up with params.
     */
    List<Map<String, Object>> loadDetails(String[] params);
}

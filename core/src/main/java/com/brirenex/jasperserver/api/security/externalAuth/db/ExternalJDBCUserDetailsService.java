package com.brirenex.jasperserver.api.security.externalAuth.db;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.userdetails.jdbc.JdbcDaoImpl;

import com.brirenex.jasperserver.api.security.externalAuth.ExternalUserDetailsService;

/**
 * Loads external users from a SQL database; the extra details come from a query of its own.
 */
public class ExternalJDBCUserDetailsService extends JdbcDaoImpl implements ExternalUserDetailsService {

    private String detailsQuery;

    public void setDetailsQuery(String detailsQuery) {
        this.detailsQuery = detailsQuery;
    }

    /**
     * Without a details query the result is null, not an empty list. The params fill the query's
     * placeholders in order, and each row comes back as a column-name-to-value map.
     */
    public List<Map<String, Object>> loadDetails(String[] params) {
        if (detailsQuery == null) {
            return null;
        }
        // The cast makes the array the varargs themselves, not a single argument.
        return getJdbcTemplate().queryForList(detailsQuery, (Object[]) params);
    }
}

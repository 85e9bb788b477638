/*
 * Holds one audit record: its type fixed at construction, an optional resource URI and username,
 * the creation time, and a map of named properties filled while the event is open.
 */
package com.brirenex.jasperserver.api.logging.audit.domain;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A recorded event of the server (e.g. "createOrganization") with its properties.
 */
public class AuditEvent implements Serializable {

    private String eventType;
    private String resourceUri;
    private String username;
    /**
     * Set when the event object is created, not when it is closed.
     */
    private Date eventDate = new Date();
    /**
     * Insertion order is kept; putting an existing key replaces its value. getProperties hands out
     * this live map, which is how properties reach the event.
     */
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public AuditEvent(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public void setResourceUri(String resourceUri) {
        this.resourceUri = resourceUri;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}

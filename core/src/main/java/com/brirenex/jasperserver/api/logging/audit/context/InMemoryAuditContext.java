/*
 * Tracks audit events in two places: a per-thread list of events opened and not yet closed, and
 * one list of closed events shared by all threads. createAuditEvent stamps the user from the
 * optional security context provider and adds the event to the calling thread's open list.
 * addPropertyToAuditEvent writes into the event's live property map, and closeAuditEvent moves the
 * event from the open list to the closed list. The typed doInAuditContext searches only the
 * caller's open events, so it finds only events opened earlier on the same thread.
 */
package com.brirenex.jasperserver.api.logging.audit.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

/**
 * Keeps the open audit events per thread and the closed ones in memory.
 */
public class InMemoryAuditContext implements AuditContext {

    /**
     * Each thread gets its own list, created empty on that thread's first get.
     */
    private final ThreadLocal<List<AuditEvent>> openEvents = new ThreadLocal<List<AuditEvent>>() {
        protected List<AuditEvent> initialValue() {
            return new ArrayList<AuditEvent>();
        }
    };
    /**
     * Synchronized because every thread appends here on close.
     */
    private final List<AuditEvent> closedEvents = Collections.synchronizedList(new ArrayList<AuditEvent>());
    private SecurityContextProvider securityContextProvider;

    public void setSecurityContextProvider(SecurityContextProvider securityContextProvider) {
        this.securityContextProvider = securityContextProvider;
    }

    public void doInAuditContext(AuditContextCallback callback) {
        callback.execute();
    }

    /**
     * Searches from the newest event back, so the most recently opened event of the type wins;
     * with no match the callback is not run.
     */
    public void doInAuditContext(String auditEventType, AuditContextCallbackWithEvent callback) {
        List<AuditEvent> events = openEvents.get();
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getEventType().equals(auditEventType)) {
                callback.execute(events.get(i));
                return;
            }
        }
    }

    public AuditEvent createAuditEvent(String auditEventType) {
        AuditEvent event = new AuditEvent(auditEventType);
        if (securityContextProvider != null) {
            event.setUsername(securityContextProvider.getContextUsername());
        }
        openEvents.get().add(event);
        return event;
    }

    public void addPropertyToAuditEvent(String propertyType, Object property, AuditEvent auditEvent) {
        auditEvent.getProperties().put(propertyType, property);
    }

    /**
     * Removes from the calling thread's list only, so an event closed on another thread stays in
     * its opener's open list.
     */
    public void closeAuditEvent(AuditEvent auditEvent) {
        openEvents.get().remove(auditEvent);
        closedEvents.add(auditEvent);
    }

    /**
     * Returns a copy, so callers can iterate while other threads keep closing events.
     */
    public List<AuditEvent> getClosedEvents() {
        return new ArrayList<AuditEvent>(closedEvents);
    }
}

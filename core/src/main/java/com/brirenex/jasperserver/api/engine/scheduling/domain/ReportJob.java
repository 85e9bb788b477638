/*
 * Holds a serializable scheduled job: its id, its owner's username, the report it runs and the
 * repository folder its output goes to.
 */
package com.brirenex.jasperserver.api.engine.scheduling.domain;

import java.io.Serializable;

/**
 * A scheduled run of a report by its owner.
 */
public class ReportJob implements Serializable {

    /**
     * 0 until an id is set.
     */
    private long id;
    private String username;
    /**
     * Holds the URI of the report unit the job runs.
     */
    private ReportJobSource source;
    private ReportJobRepositoryDestination contentRepositoryDestination;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public ReportJobSource getSource() {
        return source;
    }

    public void setSource(ReportJobSource source) {
        this.source = source;
    }

    public ReportJobRepositoryDestination getContentRepositoryDestination() {
        return contentRepositoryDestination;
    }

    public void setContentRepositoryDestination(ReportJobRepositoryDestination contentRepositoryDestination) {
        this.contentRepositoryDestination = contentRepositoryDestination;
    }
}

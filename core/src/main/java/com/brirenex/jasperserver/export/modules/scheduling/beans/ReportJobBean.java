/*
 * Carries a report job's id, owner name and repository output destination for an export, through
 * plain accessors that check nothing.
 */
package com.brirenex.jasperserver.export.modules.scheduling.beans;

import java.io.Serializable;

import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobRepositoryDestination;

/**
 * A report job as an export writes it.
 */
public class ReportJobBean implements Serializable {

    private long id;
    private String username;
    /**
     * Held by reference, so later changes to the passed destination object show through this bean.
     */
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

    public ReportJobRepositoryDestination getContentRepositoryDestination() {
        return contentRepositoryDestination;
    }

    public void setContentRepositoryDestination(ReportJobRepositoryDestination contentRepositoryDestination) {
        this.contentRepositoryDestination = contentRepositoryDestination;
    }
}

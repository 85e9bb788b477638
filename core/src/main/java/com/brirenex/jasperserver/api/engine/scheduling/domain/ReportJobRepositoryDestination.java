package com.brirenex.jasperserver.api.engine.scheduling.domain;

import java.io.Serializable;

/**
 * The repository folder a job writes its output to.
 */
public class ReportJobRepositoryDestination implements Serializable {

    /**
     * Null until set.
     */
    private String folderURI;

    public String getFolderURI() {
        return folderURI;
    }

    public void setFolderURI(String folderURI) {
        this.folderURI = folderURI;
    }
}

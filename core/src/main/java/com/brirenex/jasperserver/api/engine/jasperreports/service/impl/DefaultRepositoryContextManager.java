package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;

/**
 * Keeps, for the report run of the current thread, the report's URI and its in-memory report
 * unit, and maps between repository paths and the keys the run uses for them.
 */
public class DefaultRepositoryContextManager {

    /**
     * The values are per thread, so one instance serves concurrent report runs.
     */
    private final ThreadLocal<String> reportUnitURI = new ThreadLocal<String>();
    private final ThreadLocal<ResourceContainer> inMemoryReportUnit = new ThreadLocal<ResourceContainer>();

    public void setRepositoryContext(ExecutionContext context, String reportUnitURI, ResourceContainer inMemoryReportUnit) {
        this.reportUnitURI.set(reportUnitURI);
        this.inMemoryReportUnit.set(inMemoryReportUnit);
    }

    public void resetRepositoryContext() {
        // Values are removed rather than set to null, so a reused thread holds no reference to the
        // unit. A run that skips this leaves its values for the thread's next run.
        reportUnitURI.remove();
        inMemoryReportUnit.remove();
    }

    public String getReportUnitURI() {
        return reportUnitURI.get();
    }

    public ResourceContainer getInMemoryReportUnit() {
        return inMemoryReportUnit.get();
    }

    public String getRepositoryPathKey(String path) {
        // Keys are the paths unchanged, so these two methods are each other's inverse.
        return path;
    }

    public String getRepositoryUriForKey(String pathKey) {
        return pathKey;
    }
}

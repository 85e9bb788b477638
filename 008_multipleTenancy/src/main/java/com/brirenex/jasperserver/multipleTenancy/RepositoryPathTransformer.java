package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JasperServerAPI;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;

/**
 * Interface for paths transformations base on multy tenancy configuration.
 */
@JasperServerAPI
public interface RepositoryPathTransformer {
    /**
     * Transforms external path to internal based on current user context
     * @param path external path
     * @return transformed internal path
     */
    String toInternalPath(String path);

    /**
     * Transforms internal path to external based on current user context
     * @param path internal path
     * @return transformed external path
     */
    String toExternalPath(String path);

    /**
     * Get list of additional folders for root folder
     * @return list of additional root folders
     */
    String[] getRootAdditionalFolders();

    /**
     * Transforms filter criteria to internal based in external
     * @param filter external filter criteria
     * @return transformed internal filter criteria
     */
    FilterCriteria toInternalFilter(FilterCriteria filter);

    /**
     * Transforms resource to internal based in external
     * @param resource external resource
     * @return transformed internal resource
     */
    Resource toInternal(Resource resource);

    /**
     * Transforms folder to internal based in external
     * @param folder external folder
     * @return transformed internal folder
     */
    Folder toInternal(Folder folder);

    /**
     * Transforms internal resource to external one
     * @param resource internal resource
     * @return transformed external resource
     */
    Resource toExternal(Resource resource);

    /**
     * Transforms internal folder to external one
     * @param folder internal folder
     * @return transformed external folder
     */
    Folder toExternal(Folder folder);

    /**
     * Transforms internal resource lookup to external one
     * @param lookup internal resource lookup
     * @return transformed external resource lookup
     */
    ResourceLookup toExternal(ResourceLookup lookup);
}

package com.brirenex.jasperserver.api.metadata.common.service;

import java.util.List;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

/**
 * The repository: a tree of folders holding resources.
 */
public interface RepositoryService {

    /**
     * Looks up one folder by its full path.
     */
    Folder getFolder(ExecutionContext context, String folderURI);

    boolean folderExists(ExecutionContext context, String folderURI);

    void saveFolder(ExecutionContext context, Folder folder);

    /**
     * Only the direct children of the folder, not deeper ones.
     */
    List getSubFolders(ExecutionContext context, String folderURI);

    /** Copies a folder with everything under it to a new URI. */
    void copyFolder(ExecutionContext context, String sourceURI, String destinationURI);

    /** Moves a folder with everything under it into another folder. */
    void moveFolder(ExecutionContext context, String sourceURI, String destinationFolderURI);

    /**
     * Removes the folder together with its subfolders and resources.
     */
    void deleteFolder(ExecutionContext context, String folderURI);

    /** The resources (not folders) held directly in a folder. */
    List getResources(ExecutionContext context, String folderURI);

    Resource getResource(ExecutionContext context, String uri);

    /**
     * The resource's parent folder must already exist.
     */
    void saveResource(ExecutionContext context, Resource resource);

    void deleteResource(ExecutionContext context, String uri);
}

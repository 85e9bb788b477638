/*
 * Declares how a repository object is named: a name within a parent folder, with the full path
 * derived from the two. The parent can be set either as a URI or as a Folder.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

/**
 * An object stored in the repository.
 */
public interface Resource extends InternalURI {

    String getURIString();

    void setURIString(String uri);

    String getName();

    void setName(String name);

    String getLabel();

    void setLabel(String label);

    String getDescription();

    void setDescription(String description);

    String getParentFolder();

    String getParentPath();

    void setParentFolder(String parentFolderUri);

    void setParentFolder(Folder parentFolder);
}

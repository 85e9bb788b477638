/*
 * A search condition that matches only the objects directly in one folder, not deeper ones. It
 * dispatches to Filter.applyParentFolderFilter and clones by copying its folder URI.
 */
package com.brirenex.jasperserver.api.metadata.view.domain;

/**
 * Holds for objects directly in a folder.
 */
public class ParentFolderFilter implements FilterElement {

    private String folderURI;

    public ParentFolderFilter() {
    }

    public ParentFolderFilter(String folderURI) {
        this.folderURI = folderURI;
    }

    public String getFolderURI() {
        return folderURI;
    }

    public void setFolderURI(String folderURI) {
        this.folderURI = folderURI;
    }

    public void apply(Filter filter) {
        filter.applyParentFolderFilter(this);
    }

    public FilterElement cloneFilterElement() {
        return new ParentFolderFilter(folderURI);
    }
}

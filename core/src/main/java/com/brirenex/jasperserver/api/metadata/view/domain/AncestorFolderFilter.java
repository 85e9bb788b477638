/*
 * A search condition that matches objects anywhere below one folder. Like every FilterElement, it
 * hands itself to the matching Filter method and clones by copying its folder URI.
 */
package com.brirenex.jasperserver.api.metadata.view.domain;

/**
 * Holds for objects under a folder (at any depth).
 */
public class AncestorFolderFilter implements FilterElement {

    private String folderURI;

    public AncestorFolderFilter() {
    }

    public AncestorFolderFilter(String folderURI) {
        this.folderURI = folderURI;
    }

    public String getFolderURI() {
        return folderURI;
    }

    public void setFolderURI(String folderURI) {
        this.folderURI = folderURI;
    }

    public void apply(Filter filter) {
        // Double dispatch: the Filter receives the concrete type through its own method.
        filter.applyAncestorFolderFilter(this);
    }

    public FilterElement cloneFilterElement() {
        return new AncestorFolderFilter(folderURI);
    }
}

/*
 * Holds a resource's name, label, description and parent folder URI. It derives the full path and
 * the "repo:" URI from the parent and the name. The root is name "/" with no parent. setURIString
 * splits a path back into those two fields, so parsing and building round-trip. Subclasses inherit
 * the shallow clone that the repository uses for its copies.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.client;

import java.io.Serializable;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

/**
 * Base of the repository objects: a name in a parent folder.
 */
public class ResourceImpl implements Resource, Serializable, Cloneable {

    private String name;
    private String label;
    private String description;
    private String parentFolder;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getParentFolder() {
        return parentFolder;
    }

    public String getParentPath() {
        return parentFolder;
    }

    public void setParentFolder(String parentFolderUri) {
        this.parentFolder = parentFolderUri;
    }

    public void setParentFolder(Folder parentFolder) {
        // Keeps only the folder's URI, so later changes to that Folder object do not reach this
        // resource.
        this.parentFolder = parentFolder == null ? null : parentFolder.getURIString();
    }

    public String getURIString() {
        // Without a parent the name alone is the URI, which gives "/" for the root.
        if (parentFolder == null) {
            return name;
        }
        // A root parent adds no text of its own: parent "/" and name "sales" give "/sales", while
        // parent "/reports" gives "/reports/sales".
        return ("/".equals(parentFolder) ? "" : parentFolder) + "/" + name;
    }

    public void setURIString(String uri) {
        int sep = uri.lastIndexOf('/');
        // sep <= 0 covers "/" and top-level paths: "/sales" has sep 0, so parent "/" and name
        // "sales"; "/" itself becomes the root; a string without a slash gets parent "/" and the
        // whole string as name.
        if (sep <= 0) {
            parentFolder = "/".equals(uri) ? null : "/";
            name = "/".equals(uri) ? "/" : uri.substring(sep + 1);
        } else {
            // Deeper paths split at the last slash: "/reports/sales" gives parent "/reports" and
            // name "sales".
            parentFolder = uri.substring(0, sep);
            name = uri.substring(sep + 1);
        }
    }

    public String getProtocol() {
        return "repo";
    }

    public String getPath() {
        return getURIString();
    }

    public String getURI() {
        return getProtocol() + ":" + getURIString();
    }

    /**
     * Object.clone copies the fields shallowly, so referenced objects are shared with the
     * original.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new JSExceptionWrapper(e);
        }
    }

    public String toString() {
        return getURIString();
    }
}

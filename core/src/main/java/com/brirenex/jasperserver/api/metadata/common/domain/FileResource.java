package com.brirenex.jasperserver.api.metadata.common.domain;

/**
 * A file in the repository, or a reference to another file resource.
 */
public interface FileResource extends Resource {

    /**
     * True when this points to another file resource instead of holding data.
     */
    boolean isReference();

    String getReferenceURI();

    void setReferenceURI(String referenceURI);

    byte[] getData();

    void setData(byte[] data);
}

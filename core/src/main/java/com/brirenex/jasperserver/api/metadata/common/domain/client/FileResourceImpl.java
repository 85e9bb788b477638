/*
 * A repository file that either carries its bytes in data or points elsewhere through
 * referenceURI; clones share the data array.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;

public class FileResourceImpl extends ResourceImpl implements FileResource {

    private String referenceURI;
    private byte[] data;

    /**
     * Only the URI decides this, even if data is also set.
     */
    public boolean isReference() {
        return referenceURI != null;
    }

    public String getReferenceURI() {
        return referenceURI;
    }

    public void setReferenceURI(String referenceURI) {
        this.referenceURI = referenceURI;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}

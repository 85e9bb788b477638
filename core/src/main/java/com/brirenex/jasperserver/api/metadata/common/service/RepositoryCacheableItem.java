package com.brirenex.jasperserver.api.metadata.common.service;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;

/**
 * A kind of item the repository cache keeps per file resource (e.g. a compiled report).
 */
public interface RepositoryCacheableItem {

    /**
     * Keeps this kind of item apart from the others in the cache.
     */
    String getCacheName();

    byte[] getData(FileResource resource);
}

/*
 * Caches derived items per file resource. Entries are keyed by item kind and resource URI. An
 * entry can be reached through the resource object or through its URI, and can be dropped one at a
 * time or per kind.
 */
package com.brirenex.jasperserver.api.metadata.common.service;

import java.io.InputStream;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;

/**
 * Caches items made from repository file resources, by URI.
 */
public interface RepositoryCache {

    InputStream cache(ExecutionContext context, FileResource resource, RepositoryCacheableItem cacheableItem);

    InputStream cache(ExecutionContext context, String uri, RepositoryCacheableItem cacheableItem);

    void clearCache(String uri, RepositoryCacheableItem cacheableItem);

    void clearCache(RepositoryCacheableItem cacheableItem);
}

/*
 * Caches item bytes in one map keyed by cache name and resource URI. The first request for a key
 * calls the item's getData, and every request gets a fresh stream over the stored bytes. The URI
 * variant fetches the resource from the repository and delegates to the resource variant.
 * clearCache drops one key or every key of a cache name. Methods that touch the map are
 * synchronized on this object.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryCache;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryCacheableItem;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

/**
 * Keeps the cached items in memory, by cache name and file resource URI; an item is made once
 * from its resource.
 */
public class RepositoryCacheImpl implements RepositoryCache {

    private final Map<String, byte[]> items = new HashMap<String, byte[]>();
    private RepositoryService repository;

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    protected static String key(String uri, RepositoryCacheableItem cacheableItem) {
        // For example, cache name "compiled" and URI "/reports/sales" give
        // "compiled:/reports/sales".
        return cacheableItem.getCacheName() + ":" + uri;
    }

    /**
     * getData runs while the monitor is held, so concurrent requests wait, and each key is built
     * only once.
     */
    public synchronized InputStream cache(ExecutionContext context, FileResource resource, RepositoryCacheableItem cacheableItem) {
        String key = key(resource.getURIString(), cacheableItem);
        byte[] data = items.get(key);
        if (data == null) {
            data = cacheableItem.getData(resource);
            items.put(key, data);
        }
        // A new stream per call keeps callers from sharing a read position over the same bytes.
        return new ByteArrayInputStream(data);
    }

    /**
     * Not synchronized itself; the repository lookup happens outside the lock, and the delegate
     * takes it.
     */
    public InputStream cache(ExecutionContext context, String uri, RepositoryCacheableItem cacheableItem) {
        Resource resource = repository.getResource(context, uri);
        // Also throws for a missing URI, since null is not a FileResource.
        if (!(resource instanceof FileResource)) {
            throw new JSException("File resource " + uri + " not found");
        }
        return cache(context, (FileResource) resource, cacheableItem);
    }

    public synchronized void clearCache(String uri, RepositoryCacheableItem cacheableItem) {
        items.remove(key(uri, cacheableItem));
    }

    public synchronized void clearCache(RepositoryCacheableItem cacheableItem) {
        for (Iterator<String> it = items.keySet().iterator(); it.hasNext();) {
            // The trailing ":" keeps name "a" from also clearing keys of a cache named "ab".
            if (it.next().startsWith(cacheableItem.getCacheName() + ":")) {
                it.remove();
            }
        }
    }
}

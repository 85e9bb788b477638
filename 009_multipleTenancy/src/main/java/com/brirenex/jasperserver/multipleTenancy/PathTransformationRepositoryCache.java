/*
 * Wraps another repository cache and rewrites resource URIs into their internal form before each
 * delegated call. Caching a FileResource runs under a lock keyed by cache name and URI, converts
 * the resource inward and converts it back in a finally block before releasing the lock. URI-based
 * calls only rewrite the path, and clearing a whole cacheable item passes straight through.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryCache;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryCacheableItem;
import com.brirenex.jasperserver.api.metadata.common.util.LocalLockManager;
import com.brirenex.jasperserver.api.metadata.common.util.LockHandle;
import com.brirenex.jasperserver.api.metadata.common.util.LockManager;

import java.io.InputStream;

public class PathTransformationRepositoryCache implements RepositoryCache {

    private RepositoryCache cache;
    private ObjectPathTransformer transformer;
    /**
     * Created per instance with no setter, so every wrapper locks through its own
     * LocalLockManager.
     */
    private LockManager lockManager = new LocalLockManager();

    public RepositoryCache getCache() {
        return cache;
    }

    public void setCache(RepositoryCache cache) {
        this.cache = cache;
    }

    public ObjectPathTransformer getTransformer() {
        return transformer;
    }

    public void setTransformer(ObjectPathTransformer transformer) {
        this.transformer = transformer;
    }

    public InputStream cache(ExecutionContext context, FileResource resource, RepositoryCacheableItem cacheableItem) {
        // The lock key is the cache name plus the resource's URI as given, and the lock is held
        // across the transform, the delegate call and the revert, so concurrent calls for the same
        // item wait. The outer finally releases it even if a step throws.
        LockHandle lock = lockManager.lock(cacheableItem.getCacheName(), resource.getURIString());
        try {
            FileResource internalRes = (FileResource) transformer.transform(resource, TransformationDirection.TO_INTERNAL);
            try {
                return cache.cache(context, internalRes, cacheableItem);
            } finally {
                // The resource is reverted in the inner finally, while the lock is still held, so
                // no other caller under this lock sees it in internal form.
                if (transformer.isTransformationRevertRequired(internalRes)) {
                    transformer.transform(internalRes, TransformationDirection.TO_EXTERNAL);
                }
            }
        } finally {
            lockManager.unlock(lock);
        }
    }

    /**
     * This variant takes no lock; only the path string is transformed.
     */
    public InputStream cache(ExecutionContext context, String uri, RepositoryCacheableItem cacheableItem) {
        String internalUri = transformer.transformPath(uri, TransformationDirection.TO_INTERNAL);
        return cache.cache(context, internalUri, cacheableItem);
    }

    public void clearCache(String uri, RepositoryCacheableItem cacheableItem) {
        String internalUri = transformer.transformPath(uri, TransformationDirection.TO_INTERNAL);
        cache.clearCache(internalUri, cacheableItem);
    }

    public void clearCache(RepositoryCacheableItem cacheableItem) {
        // tenant-unaware object
        cache.clearCache(cacheableItem);
    }
}

/*
 * Wraps another RepositoryCache and turns external URIs into internal ones before each cache or
 * clear call. The FileResource variant of cache converts the whole resource, holds a lock keyed on
 * cache name and URI while the wrapped cache runs, and afterwards converts the resource back when
 * the transformer asks for it. The string variants convert only the URI and take no lock.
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
     * Created along with each instance; unlike cache and transformer, it has no setter and cannot
     * be replaced.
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
        // The lock is keyed on the cache name and the external URI, and it is taken after the
        // transform, so a transform that throws leaves no lock behind.
        String externalUri = resource.getURIString();
        FileResource internalRes = (FileResource) transformer.transform(resource, TransformationDirection.TO_INTERNAL);
        LockHandle lock = lockManager.lock(cacheableItem.getCacheName(), externalUri);

        try{
            return cache.cache(context, internalRes, cacheableItem);
        }finally{
            // Reverts internalRes, the converted form of resource; this runs before the unlock and
            // also when the wrapped cache throws.
            if(transformer.isTransformationRevertRequired(internalRes))
                transformer.transform(internalRes, TransformationDirection.TO_EXTERNAL);

            lockManager.unlock(lock);
        }
    }

    /**
     * Unlike the FileResource variant, this takes no lock and has no object to revert; only the
     * URI string is converted.
     */
    public InputStream cache(ExecutionContext context, String uri, RepositoryCacheableItem cacheableItem) {
        String internalUri = transformer.transformPath(uri, TransformationDirection.TO_INTERNAL);
        return cache.cache(context, internalUri, cacheableItem);
    }

    public void clearCache(String uri, RepositoryCacheableItem cacheableItem) {
        String internalUri = transformer.transformPath(uri, TransformationDirection.TO_INTERNAL);
        cache.clearCache(internalUri, cacheableItem);
    }

    /**
     * No URI is involved, so the request goes straight to the wrapped cache.
     */
    public void clearCache(RepositoryCacheableItem cacheableItem) {
        cache.clearCache(cacheableItem);
    }
}

package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JasperServerAPI;

/**
 * This interface provides the knowledge allowing transforming of environment
 * specific repository paths, as those contain multi-tenancy related information.
 * The term "outside path" references the paths from the reference scope of the
 * current thread, and "inside path" is a path as it appears in the repository.
 */
@JasperServerAPI
public interface MultiTenancyPathTransformer {

    /**
     * @return true if the path transformation is on.
     * Could be used to quickly exclude non-transforming context.
     */
    boolean isTransforming();

    /**
     * @param direction the direction of the transformation
     * @return the transformation object for specific direction
     * The simplest transformation will be as follows
     * <pre><code>
     * switch(transformationDirection){
     * case TO_INTERNAL:
     *   return new PathTransformation() {
     *       public String transformPath(String path) {
     *           if (hasPrefix(path)) {
     *               return cutPrefix(path);
     *           }
     *           return path;
     *       }
     *   };
     * case TO_EXTERNAL:
     *   return new PathTransformation() {
     *       public String transformPath(String path) {
     *           if (hasPrefix(path)) {
     *               return path;
     *           }
     *           return prependPrefix(path);
     *       }
     *   };
     * }
     * </code></pre>
     */
    PathTransformation getTransformation(TransformationDirection direction);
    
    /**
     * @return the root folders which have to be transformed.
     */
    String[] getRootFolders();
}

package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JasperServerAPI;

/**
 * Performs a path transformation. The transformation itself
 * has to be implemented in the <code>transformPath</code> method.
 * 
 * <br/>
 * A general transformation algorithm would look like
 * <pre><code>
 *   String transformPath(String path) {
 *       if(pathContainsSomeInfo(path)) {
 *           path = saveSomeInfo(path);
 *           if(pathContainsMoreInfo(path)) {
 *               path = saveMoreInfo(path);
 *               path = removeMoreInfo(path);
 *           }
 *           path = removeSomeInfo(path);
 *        }
 *        return path;
 *   }
 * </code></pre>
 */
@JasperServerAPI
public interface PathTransformation {
	/**
	 * Returns the transformed path. Implementations return the input unchanged when it does not
	 * apply.
	 */
	public String transformPath(String path);
}

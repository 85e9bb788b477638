/*
 * Extends the generic resource conversion to a semantic layer data source, whose bundles and data
 * sources are references that also carry repository paths.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SemanticLayerDataSourceTransformer extends GenericResourceTransformer
{
	
	@Override
	protected void doTransformResource(Resource resource,
			TransformationDirection direction,
			ObjectPathTransformer transformerProxy) 
	{
		// The parent's conversion of the data source itself runs first; then each bundle reference
		// and each data source reference is passed to transformReference in the same direction.
		super.doTransformResource(resource, direction, transformerProxy);
		SemanticLayerDataSource ds = (SemanticLayerDataSource) resource;
		List bundles = ds.getBundles();
		if(bundles != null)
			for(Iterator it = bundles.iterator(); it.hasNext();)
			{
				SemanticLayerDataSourceBundle bundle = (SemanticLayerDataSourceBundle)it.next();
				transformReference(bundle.getBundle(), direction, transformerProxy);
			}
		// Only the map values are converted and the keys stay as they are; a null bundle list or a
		// null map is skipped.
		Map dataSources = ds.getDataSources();
		if(dataSources != null)
			for(Iterator it = dataSources.values().iterator(); it.hasNext();)
			{
				ResourceReference dsRef = (ResourceReference)it.next();
				transformReference(dsRef, direction, transformerProxy);
			}
	}
}

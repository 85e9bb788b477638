/*
 * Extends the resource lookup conversion to cover the report URI of a report options lookup.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.ji.report.options.metadata.ReportOptionsLookup;

public class ReportOptionsLookupTransformer extends ResourceLookupTransformer
{
	public Object transform(Object object, TransformationDirection direction, ObjectPathTransformer transformer)
	{
		// The lookup's own resource path is converted first. The report URI is then converted and
		// set only when the result differs, and a null report URI is left as is.
		super.transform(object, direction, transformer);
		
		ReportOptionsLookup options = (ReportOptionsLookup) object;
		String reportURI = options.getReportURI();
		if (reportURI != null)
		{
			String transPath = transformer.transformPath(reportURI, direction);
			if (!reportURI.equals(transPath))
				options.setReportURI(transPath);
		}
		return options;
	}
}

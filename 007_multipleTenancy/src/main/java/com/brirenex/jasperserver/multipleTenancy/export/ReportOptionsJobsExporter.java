/*
 * Extends the report-job export so that scheduled jobs attached to report options are exported
 * too, and so that dashboard models are handed to the parent export as report units.
 * `processResource` sends report options to `processReportOptions`, wraps a dashboard model URI in
 * a new `ReportUnitImpl`, and passes everything else straight to the parent class.
 * `processFolderResources` runs the parent's folder scan, then searches the folder for report
 * options and dashboard models and sends each URI through `processReportOptions`. The inherited
 * `exportedURIs` set is shared by both paths. The exception-handling override turns a root-cause
 * `MTResourceNotVisibleException` into a warning and a false result.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportSchedulingService;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportUnitImpl;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.export.modules.scheduling.ReportJobsExporter;
import com.brirenex.jasperserver.multipleTenancy.MTResourceNotVisibleException;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.report.options.engine.ReportOptionsSchedulingService;
import com.brirenex.ji.report.options.metadata.ReportOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ReportOptionsJobsExporter extends ReportJobsExporter {

	@Override
	protected void processResource(Resource resource) {
		if (resource instanceof ReportOptions){
			processReportOptions(resource.getURIString());
		}else{
			if (resource instanceof DashboardModelResource){
				// The parent class receives a bare report unit that carries only the dashboard
				// model's URI, in place of the dashboard model itself.
				ReportUnit reportUnit = new ReportUnitImpl();
				reportUnit.setURIString(resource.getURIString());
				resource = reportUnit;
			}
			super.processResource(resource);
		}
		
	}

	protected void processReportOptions(String reportURI){
		// A URI already recorded in `exportedURIs`, by this path or by the parent, is skipped so
		// its jobs are not written twice.
		if (exportedURIs.contains(reportURI) == true) {
			return;
		}

		
		ReportSchedulingService scheduler = configuration.getReportScheduler();

		// The plain scheduling service cannot list jobs for report options, so any other
		// implementation fails the export with a `JSException`.
		if (!(scheduler instanceof ReportOptionsSchedulingService)) {
			throw new JSException("A com.brirenex.ji.report.options.engine.ReportOptionsSchedulingService implementation is required as report scheduler service");
		}

		ReportOptionsSchedulingService optionsScheduler = (ReportOptionsSchedulingService) scheduler;

		List jobs = optionsScheduler.getOptionsScheduledJobs(executionContext, reportURI);

		// A null or empty job list only logs at debug level and leaves the URI out of
		// `exportedURIs`, so a later call for the same URI queries the scheduler again.
		if (jobs == null || jobs.isEmpty()) {
			commandOut.debug("Report options " + reportURI + " does not have any scheduled jobs");
		} else {
			// The index entry is written only when `exportJobs` reports success, but the URI is
			// marked as exported either way.
			if (exportJobs(reportURI, jobs)) {
				writeIndexReportUnitEntry(reportURI);
			}

			exportedURIs.add(reportURI);


			commandOut.info("Exported " + jobs.size() + " job(s) for the " + reportURI + " report options");

		}
	}

	@Override
	protected void processFolderResources(String folderURI) {
		super.processFolderResources(folderURI);

		// Dashboard models found here go through `processReportOptions` with their own URI, not
		// through the report-unit wrapping in `processResource`.
		Class[] typesToSearch = {ReportOptions.class, DashboardModelResource.class};
		List<ResourceLookup> resources = new ArrayList<ResourceLookup>();
		for (Class type : typesToSearch){
			FilterCriteria filter = FilterCriteria.createFilter(type);

			filter.addFilterElement(FilterCriteria.createParentFolderFilter(folderURI));

			resources.addAll(Arrays.asList(configuration.getRepository().findResource(executionContext, filter))) ;
		}


		if (resources.size() > 0) {
			for (ResourceLookup resourceLookup : resources) {
				processReportOptions(resourceLookup.getURIString());
			}
		}
	}
	
	
	@Override
	protected boolean doInExceptionHandlingContext(ExceptionHandlingCallback exceptionHandlingCallback) {
		try{
			return super.doInExceptionHandlingContext(exceptionHandlingCallback);
		}catch (Exception e) {

			// `getRootCause` yields null for an exception without a cause, so the exception itself
			// is then tested.
			Throwable rootCause = ExceptionUtils.getRootCause(e);
			if (rootCause == null) {
				rootCause = e;
			}

			// A resource hidden by tenancy rules is logged as a warning and reported as false, so
			// the export goes on; any other failure is rethrown wrapped in `JSExceptionWrapper`.
			if (rootCause instanceof MTResourceNotVisibleException){
				commandOut.warn(rootCause.getMessage());
				return false;
			}else{
				throw new JSExceptionWrapper(e);
			}
		}
	}

}

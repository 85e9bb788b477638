/*
 * Exercises the organization view of repository paths as seen by jasperadmin of organization_1.
 * The path transformers map between external paths and internal ones under
 * /organizations/organization_1, and the decorated tenant, permission and job services hand back
 * external paths while the target beans hold internal ones. The later tests check that job updates
 * leave the caller's model external, that a permission query with an InternalURIDefinition is
 * still mapped, and that a failed cache transform leaves the cache usable from another thread.
 */
package com.brirenex.jasperserver.multipleTenancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobIdHolder;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobRepositoryDestination;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSource;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSummary;
import com.brirenex.jasperserver.api.engine.scheduling.domain.reportjobmodel.ReportJobModel;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryCache;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryCacheableItem;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.impl.InternalURIDefinition;
import com.brirenex.jasperserver.api.metadata.view.domain.AncestorFolderFilter;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterElementDisjunction;
import com.brirenex.ji.report.options.engine.ReportOptionsJobPersistenceService;

/**
 * T4: a user of organization_1 sees repository paths relative to the organization's folder,
 * plus the global /public, through the path transformers and the decorators around the core
 * services; paths of other organizations are refused.
 */
public class PathTransformationTest extends MultiTenancyWiringSupport {

    @Test
    public void organizationViewOfPaths() {
        // The part before the bar is the user and the part after it the organization, so every
        // call below runs as organization_1.
        login("jasperadmin|organization_1", "jasperadmin");
        MultiTenancyPathTransformer paths = bean("pathTransformer", MultiTenancyPathTransformer.class);
        PathTransformation toInternal = paths.getTransformation(TransformationDirection.TO_INTERNAL);
        PathTransformation toExternal = paths.getTransformation(TransformationDirection.TO_EXTERNAL);
        // To internal prepends the organization folder, also after a repo: prefix; /public stays
        // global and is left alone.
        assertEquals("/organizations/organization_1/reports", toInternal.transformPath("/reports"));
        assertEquals("repo:/organizations/organization_1/reports", toInternal.transformPath("repo:/reports"));
        assertEquals("/public/a", toInternal.transformPath("/public/a"));
        // To external strips /organizations/organization_1: the folder itself becomes /, and
        // sub1's folder becomes /organizations/sub1.
        assertEquals("/", toExternal.transformPath("/organizations/organization_1"));
        assertEquals("/organizations/sub1", toExternal.transformPath("/organizations/organization_1/organizations/sub1"));
        try {
            // organization_2 lies outside that prefix, so its path cannot be shown and
            // MTResourceNotVisibleException is thrown.
            toExternal.transformPath("/organizations/organization_2/x");
            fail("another organization's path was shown");
        } catch (MTResourceNotVisibleException e) {
            assertEquals("The resource is not visible in your organization.", e.getMessage());
        }
        // Tenant URIs use a separate transformer with the shorter /organization_1 prefix.
        assertEquals("/sub1", bean("tenantUriPathTransformer", MultiTenancyPathTransformer.class)
                .getTransformation(TransformationDirection.TO_EXTERNAL).transformPath("/organization_1/sub1"));

        Tenant own = bean("tenantService", TenantService.class).getTenant(null, "organization_1");
        // Through the decorated service, the user's own organization sits at the root of both its
        // folder and its tenant paths.
        assertEquals("/", own.getTenantFolderUri());
        assertEquals("/", own.getTenantUri());

        ObjectPermissionService permissions = bean("objectPermissionService", ObjectPermissionService.class);
        ObjectPermission permission = permissions.newObjectPermission(null);
        // Written in external form; the target must then hold exactly one permission under the
        // internal URI, and reading by recipient through the decorated service gives the external
        // form back.
        permission.setURI("repo:/reports");
        permission.setPermissionRecipient(bean("roleUser", Role.class));
        permission.setPermissionMask(2);
        permissions.putObjectPermission(null, permission);
        assertEquals(1, bean("objectPermissionServiceTarget", ObjectPermissionService.class)
                .getObjectPermissionsForObject(null, "repo:/organizations/organization_1/reports").size());
        List seen = permissions.getObjectPermissionsForRecipient(null, bean("roleUser", Role.class));
        assertEquals(1, seen.size());
        assertEquals("repo:/reports", ((ObjectPermission) seen.get(0)).getURI());

        RepositoryPathTransformer repositoryPaths = bean("repositoryPathTransformer", RepositoryPathTransformer.class);
        RepositoryService repository = bean("repositoryService", RepositoryService.class);
        // toExternal maps folders loaded by internal URI: /organizations/organization_1/reports to
        // /reports, and the organization folder to /.
        assertEquals("/reports", repositoryPaths.toExternal(repository.getFolder(null, "/organizations/organization_1/reports")).getURIString());
        assertEquals("/", repositoryPaths.toExternal(repository.getFolder(null, "/organizations/organization_1")).getURIString());

        // An empty filter gains, as its first element, a disjunction of ancestor-folder filters on
        // the organization folder and on /public, in that order, so a match must lie under one of
        // the two.
        FilterCriteria filter = repositoryPaths.toInternalFilter(new FilterCriteria());
        FilterElementDisjunction roots = (FilterElementDisjunction) filter.getFilterElements().get(0);
        assertEquals("/organizations/organization_1", ((AncestorFolderFilter) roots.getFilterElements().get(0)).getFolderURI());
        assertEquals("/public", ((AncestorFolderFilter) roots.getFilterElements().get(1)).getFolderURI());

        ReportOptionsJobPersistenceService jobs = bean("reportJobsPersistenceService", ReportOptionsJobPersistenceService.class);
        ReportJob job = new ReportJob();
        job.setSource(new ReportJobSource());
        job.getSource().setReportUnitURI("/reports/sales");
        // saveJob stores the internal URI but leaves the caller's job holding the external one, as
        // the next line checks.
        jobs.saveJob(null, job);
        assertEquals("/reports/sales", job.getSource().getReportUnitURI());
        // Listing on the target takes the internal URI and returns it unchanged; listing through
        // the decorated service takes and returns the external one.
        ReportJobSummary summary = (ReportJobSummary) bean("reportJobsPersistenceServiceTarget", ReportOptionsJobPersistenceService.class)
                .listJobs(null, "/organizations/organization_1/reports/sales").get(0);
        assertEquals("/organizations/organization_1/reports/sales", summary.getReportUnitURI());
        assertEquals("/reports/sales", ((ReportJobSummary) jobs.listJobs(null, "/reports/sales").get(0)).getReportUnitURI());
    }

    @Test
    public void jobUpdatesGiveBackTheCallersModelInExternalForm() throws Exception {
        login("jasperadmin|organization_1", "jasperadmin");
        ReportOptionsJobPersistenceService jobs = bean("reportJobsPersistenceService", ReportOptionsJobPersistenceService.class);
        // Saved with no source set, only to get an id for the updates.
        ReportJob job = jobs.saveJob(null, new ReportJob());
        ReportJobModel model = new ReportJobModel();
        model.setContentRepositoryDestination(new ReportJobRepositoryDestination());
        model.getContentRepositoryDestination().setFolderURI("/reports/out");

        jobs.updateJobsByID(null, Collections.singletonList(new ReportJobIdHolder(job.getId())), model, false);
        assertEquals("/reports/out", model.getContentRepositoryDestination().getFolderURI());
        jobs.updateJobs(null, Collections.singletonList(job), model, false);
        assertEquals("/reports/out", model.getContentRepositoryDestination().getFolderURI());
        assertEquals("/organizations/organization_1/reports/out", bean("reportJobsPersistenceServiceTarget", ReportOptionsJobPersistenceService.class)
                .loadJob(null, new ReportJobIdHolder(job.getId())).getContentRepositoryDestination().getFolderURI());
    }

    @Test
    public void interceptorRevertsOnlyArgumentsThatNeedIt() {
        login("jasperadmin|organization_1", "jasperadmin");
        ObjectPermission permission = bean("objectPermissionServiceTarget", ObjectPermissionService.class).newObjectPermission(null);
        permission.setURI("repo:/organizations/organization_1/reports");
        permission.setPermissionRecipient(bean("roleUser", Role.class));
        bean("objectPermissionServiceTarget", ObjectPermissionService.class).putObjectPermission(null, permission);

        List found = bean("objectPermissionService", ObjectPermissionService.class)
                .getObjectPermissionsForObject(null, new InternalURIDefinition("/reports"));
        assertEquals(1, found.size());
        assertEquals("repo:/reports", ((ObjectPermission) found.get(0)).getURI());
    }

    /** A file resource whose reference can't be read, so that its transformation fails. */
    public static class BrokenFileResource extends FileResourceImpl {
        public ResourceReference getDataSource() {
            throw new IllegalStateException("unreadable");
        }
    }

    @Test
    public void cacheLeavesNoLockWhenTheTransformFails() throws Exception {
        login("jasperadmin|organization_1", "jasperadmin");
        final RepositoryCache cache = bean("repositoryCache", RepositoryCache.class);
        final RepositoryCacheableItem item = new RepositoryCacheableItem() {
            public String getCacheName() {
                return "compiled";
            }

            public byte[] getData(FileResource resource) {
                return new byte[] {1};
            }
        };
        BrokenFileResource broken = new BrokenFileResource();
        broken.setURIString("/reports/a.jrxml");
        try {
            cache.cache(null, broken, item);
            fail("the broken resource was cached");
        } catch (JSException e) {
            // The failure must not be a visibility refusal, since /reports/a.jrxml lies inside the
            // organization.
            assertFalse(e instanceof MTResourceNotVisibleException);
        }
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            Future<InputStream> cached = other.submit(new java.util.concurrent.Callable<InputStream>() {
                public InputStream call() {
                    // The worker logs in again because Spring Security keeps the security context
                    // per thread by default.
                    login("jasperadmin|organization_1", "jasperadmin");
                    FileResourceImpl file = new FileResourceImpl();
                    file.setURIString("/reports/a.jrxml");
                    return cache.cache(null, file, item);
                }
            });
            // The item's data is the single byte 1, so the cached stream's first read returns 1.
            assertEquals(1, cached.get(5, TimeUnit.SECONDS).read());
        } finally {
            // In finally, so the worker thread is stopped even when the wait fails.
            other.shutdownNow();
        }
    }
}

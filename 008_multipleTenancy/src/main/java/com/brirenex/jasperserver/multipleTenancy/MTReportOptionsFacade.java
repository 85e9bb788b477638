/*
 * Saves report options through the parent facade, then grants the current user read, write and
 * delete permission on the saved options. The permission is written under a temporary privileged
 * marker on the execution context. The permission service and path transformer are set through
 * setters and must both be in place before a save outside an upgrade run.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.common.util.UpgradeRunMonitor;
import com.brirenex.jasperserver.api.metadata.security.JasperServerPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.client.ObjectPermissionImpl;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsFacade;

public class MTReportOptionsFacade extends ReportOptionsFacade {


    private ObjectPermissionService permissionService;
    private  RepositoryPathTransformer pathTransformer;

    /**
     * The parent save runs first, so the options exist before any permission is attached to their
     * URI.
     */
    @Override
    protected void performSave(ExecutionContext context, ReportOptions someReportOptions)
    {
       super.performSave(context, someReportOptions);
        // During an upgrade run, the options are saved but no permission is granted.
        if (!UpgradeRunMonitor.isUpgradeRun()) {
            // grant the current user full rights on the saved options as a privileged operation
            if (context == null) {
                // A null caller context is replaced with a fresh one, because the privileged
                // marker needs an attribute list to sit in.
                context = new ExecutionContextImpl();
            }
            context.getAttributes().add("PRIVILEGED_OPERATION");
            try {
                ObjectPermission permission = new ObjectPermissionImpl();
                // The mask combines read, write and delete into one permission entry.
                permission.setPermissionMask(JasperServerPermission.READ_WRITE_DELETE.getMask());
                permission.setPermissionRecipient(getSecurityContextProvider().getContextUser());
                // The permission is stored against the internal repository path of the options'
                // URI, not the URI the caller sees.
                permission.setURI(pathTransformer.toInternalPath(someReportOptions.getURI()));
                permissionService.putObjectPermission(context, permission);
            } finally {
                // Removed in finally, so the marker is gone after the call even if writing the
                // permission throws. Without this, a caller's context would stay privileged
                // afterwards.
                context.getAttributes().remove("PRIVILEGED_OPERATION");
            }
        }
    }

    public ObjectPermissionService getPermissionService() {
        return permissionService;
    }

    public void setPermissionService(ObjectPermissionService permissionService) {
        this.permissionService = permissionService;
    }

    public RepositoryPathTransformer getPathTransformer() {
        return pathTransformer;
    }

    public void setPathTransformer(RepositoryPathTransformer pathTransformer) {
        this.pathTransformer = pathTransformer;
    }
}

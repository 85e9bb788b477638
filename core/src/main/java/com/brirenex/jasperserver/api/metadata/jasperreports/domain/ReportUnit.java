package com.brirenex.jasperserver.api.metadata.jasperreports.domain;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;

/**
 * A report in the repository.
 */
public interface ReportUnit extends ResourceContainer {
}

/*
 * Declares thumbnail save and lookup operations that name the user they act for. This lets an
 * implementation resolve the resource in that user's tenant, by resource or by URI.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.ReportThumbnailService;
import com.brirenex.jasperserver.api.metadata.user.domain.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public interface MTReportThumbnailService extends ReportThumbnailService {

	public void saveReportThumbnail(ByteArrayOutputStream baos, User user, Resource resource);

	public ByteArrayInputStream getReportThumbnail(User user, Resource resource);

	public ByteArrayInputStream getReportThumbnail(User user, String resourceUri);

}

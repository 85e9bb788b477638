/*
 * Stores and returns per-user report thumbnails. Each read comes either from a resource object or
 * from its URI, and yields a stream.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.user.domain.User;

/**
 * Keeps each user's thumbnail of a report.
 */
public interface ReportThumbnailService {

    void saveReportThumbnail(ByteArrayOutputStream baos, User user, Resource resource);

    ByteArrayInputStream getReportThumbnail(User user, Resource resource);

    ByteArrayInputStream getReportThumbnail(User user, String resourceUri);
}

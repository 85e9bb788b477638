/*
 * Keeps thumbnail bytes in one map keyed by user name, tenant and report URI. Both read variants
 * resolve to the same key as a save for the same user and resource.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.user.domain.User;

/**
 * Keeps the thumbnails in memory, by user (name and organization) and report URI.
 */
public class ReportThumbnailServiceImpl implements ReportThumbnailService {

    private final Map<String, byte[]> thumbnails = new HashMap<String, byte[]>();

    protected String key(User user, String uri) {
        // Example: user "joe" in tenant "t1" for "/reports/sales" gives "joe|t1|/reports/sales". A
        // null tenant becomes the text "null".
        return user.getUsername() + "|" + user.getTenantId() + "|" + uri;
    }

    public synchronized void saveReportThumbnail(ByteArrayOutputStream baos, User user, Resource resource) {
        // toByteArray returns a copy, so later writes to the stream do not change the stored
        // thumbnail.
        thumbnails.put(key(user, resource.getURIString()), baos.toByteArray());
    }

    public ByteArrayInputStream getReportThumbnail(User user, Resource resource) {
        return read(user, resource.getURIString());
    }

    public ByteArrayInputStream getReportThumbnail(User user, String resourceUri) {
        return read(user, resourceUri);
    }

    /** Reads this store (not through the overridable variants, which a subclass may transform). */
    private synchronized ByteArrayInputStream read(User user, String uri) {
        // A missing thumbnail yields null rather than an empty stream.
        byte[] data = thumbnails.get(key(user, uri));
        return data == null ? null : new ByteArrayInputStream(data);
    }
}

package com.brirenex.jasperserver.api.metadata.common.domain;

/**
 * A URI of the server's own: protocol ("repo" for the repository) and path.
 */
public interface InternalURI {

    String getProtocol();

    String getPath();

    /**
     * Protocol and path joined by a colon, e.g. "repo:/reports/sales".
     */
    String getURI();
}

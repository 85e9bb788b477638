package com.brirenex.jasperserver.api.metadata.common.domain;

/**
 * A repository folder; the root folder is "/".
 */
public interface Folder extends Resource {
}

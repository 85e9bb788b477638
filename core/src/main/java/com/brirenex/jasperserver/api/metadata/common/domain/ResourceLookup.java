package com.brirenex.jasperserver.api.metadata.common.domain;

/**
 * A light reference to a repository resource, as listed by searches.
 */
public interface ResourceLookup extends Resource {
}

package com.brirenex.jasperserver.api.metadata.common.domain;

/**
 * A resource that holds other resources (e.g. a report unit with its files).
 */
public interface ResourceContainer extends Resource {
}

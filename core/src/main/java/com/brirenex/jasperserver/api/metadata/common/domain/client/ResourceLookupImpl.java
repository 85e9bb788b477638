/*
 * A search result with only ResourceImpl's naming and URI rules.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;

public class ResourceLookupImpl extends ResourceImpl implements ResourceLookup {
}

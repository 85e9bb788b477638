/*
 * A folder with only ResourceImpl's naming and URI rules.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.Folder;

public class FolderImpl extends ResourceImpl implements Folder {
}

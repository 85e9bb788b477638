/*
 * Selects whether paths are converted to internal or external form.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JasperServerAPI;

@JasperServerAPI
public enum TransformationDirection {
    TO_INTERNAL,
    TO_EXTERNAL
}

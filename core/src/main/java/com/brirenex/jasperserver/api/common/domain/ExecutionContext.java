package com.brirenex.jasperserver.api.common.domain;

import java.util.List;
import java.util.Locale;

/**
 * The context a service call runs in: locale and attributes such as "PRIVILEGED_OPERATION".
 */
public interface ExecutionContext {

    Locale getLocale();

    /**
     * This is a raw list; callers test it for markers such as "PRIVILEGED_OPERATION".
     */
    List getAttributes();
}

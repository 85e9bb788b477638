/*
 * Builds a new execution context holding only a locale, taken from Spring's thread-bound locale,
 * from a web-flow request, or from the caller.
 */
package com.brirenex.jasperserver.war.common;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.webflow.execution.RequestContext;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;

/**
 * Makes the execution context of a web request.
 */
public class JasperServerUtil {

    /**
     * LocaleContextHolder gives the locale bound to the current thread, or the system default when
     * none is bound.
     */
    public static ExecutionContext getExecutionContext() {
        return getExecutionContext(LocaleContextHolder.getLocale());
    }

    public static ExecutionContext getExecutionContext(RequestContext context) {
        return getExecutionContext(context.getExternalContext().getLocale());
    }

    public static ExecutionContext getExecutionContext(Locale locale) {
        ExecutionContextImpl context = new ExecutionContextImpl();
        context.setLocale(locale);
        return context;
    }
}

/*
 * Holds the multi-tenancy context for each thread. Because the holder is an
 * InheritableThreadLocal, a thread started after setLocalContext receives its parent's context at
 * creation. resetLocalContext stores null, after which hasContext is false and getContext returns
 * null.
 */
package com.brirenex.jasperserver.multipleTenancy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadMultiTenancyContextProvider implements MultiTenancyContextProvider {
    private static final Log log = LogFactory.getLog(ThreadMultiTenancyContextProvider.class);
    private final ThreadLocal<MultiTenancyContext> localContext = new InheritableThreadLocal<MultiTenancyContext>();

    public boolean hasContext() {
        return localContext.get() != null;
    }

    public MultiTenancyContext getContext() {
        return localContext.get();
    }

    public void setLocalContext(MultiTenancyContext context) {
        if(log.isDebugEnabled()){
            log.debug("Set context " + context);
        }
        localContext.set(context);
    }

    public void resetLocalContext() {
        if(log.isDebugEnabled()){
            log.debug("Reset context");
        }
        localContext.set(null);
    }
}

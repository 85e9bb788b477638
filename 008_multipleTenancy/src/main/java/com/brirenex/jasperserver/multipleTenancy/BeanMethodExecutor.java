/*
 * Contract for running a call, chosen by interface type, with the given arguments.
 */
package com.brirenex.jasperserver.multipleTenancy;

public interface BeanMethodExecutor {    
    public Object executeMethodForInterface(Class intf, Object[] parameters);
}

/*
 * Declares a source of MultiTenancyContext, with a check for whether one is present.
 */
package com.brirenex.jasperserver.multipleTenancy;

public interface MultiTenancyContextProvider {

	boolean hasContext();
	
	MultiTenancyContext getContext();
	
}

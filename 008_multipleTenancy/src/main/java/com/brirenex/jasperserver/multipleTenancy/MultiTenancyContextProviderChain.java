/*
 * Combines providers in list order: the first one reporting a context supplies it, and when none
 * does, or the list is empty, the chain reports no context and getContext returns null.
 */
package com.brirenex.jasperserver.multipleTenancy;

import java.util.List;

public class MultiTenancyContextProviderChain implements MultiTenancyContextProvider {

	private List<MultiTenancyContextProvider> providers;
	
	public List<MultiTenancyContextProvider> getProviders() {
		return providers;
	}

	public void setProviders(List<MultiTenancyContextProvider> providers) {
		this.providers = providers;
	}

	public boolean hasContext() {
		// The providers must be set before use; getContext asks each provider's hasContext again
		// before calling its getContext.
		for (MultiTenancyContextProvider provider: providers) {
			if (provider.hasContext()) {
				return true;
			}
		}
		return false;
	}

	public MultiTenancyContext getContext() {
		for (MultiTenancyContextProvider provider: providers) {
			if (provider.hasContext()) {
				return provider.getContext();
			}
		}
		return null;
	}
	
}

/*
 * Wraps a RepositoryService in a JDK dynamic proxy so that every call runs with one fixed tenant
 * context installed as the current thread's local context. Afterwards, the thread's earlier
 * context is put back. decorateWithThreadContext builds the handler and the proxy, and
 * ThreadContextHandler.invoke swaps the context around each reflective call to the real
 * repository.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps RepositoryService so that Tenant within which the Repository is operating is only set within ThreadContext
 */
public class ThreadMultiTenancyRepositoryDecorator {
    public RepositoryService decorateWithThreadContext(ThreadMultiTenancyContextProvider threadContextProvider,
            MultiTenancyContext tenantContext,
            RepositoryService repository) {
        ThreadContextHandler handler = new ThreadContextHandler(threadContextProvider,
                tenantContext, repository);
        // The proxy implements only RepositoryService, so the cast always succeeds, and any other
        // interfaces of the wrapped repository are not reachable through it.
        return (RepositoryService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{RepositoryService.class}, handler);
    }

    protected static class ThreadContextHandler implements InvocationHandler {
        private final ThreadMultiTenancyContextProvider threadContextProvider;
        private final MultiTenancyContext tenantContext;
        private final RepositoryService repository;

        public ThreadContextHandler(
                ThreadMultiTenancyContextProvider threadContextProvider, MultiTenancyContext tenantContext,
                RepositoryService repository) {
            this.threadContextProvider = threadContextProvider;
            this.tenantContext = tenantContext;
            this.repository = repository;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Read before it is overwritten so the finally block can hand the caller back its own
            // context.
            MultiTenancyContext origContext = threadContextProvider.getContext();
            threadContextProvider.setLocalContext(tenantContext);
            try {
                return method.invoke(repository, args);
            } catch (InvocationTargetException e) {
                // rethrow the repository's own exception instead of the reflection wrapper
                throw e.getCause();
            } finally {
                // Runs after a normal return and after any exception, so the tenant set above
                // never stays on the thread once the call ends.
                threadContextProvider.setLocalContext(origContext);
            }
        }

    }
}

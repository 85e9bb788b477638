/*
 * Implements the JAX-RPC Service interface only as far as handing out DomainServicesHttpBinding
 * instances. getDomainServices and getPort create a new binding for the stored or given address on
 * every call. All other Service methods either throw or return fixed values, so callers can use
 * only the typed port.
 */
package com.brirenex.jasperserver.ireport.domains.ws;

import java.net.URL;
import java.rmi.Remote;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerRegistry;

/**
 * Hands out the port of the server's domain web service at a given address. Only the domain
 * port is offered: dynamic calls, type mappings and handlers are not.
 */
public class DomainServices_ServiceLocator implements DomainServices_Service {

    private String address;

    public DomainServices_ServiceLocator(String address) {
        this.address = address;
    }

    public String getDomainServicesAddress() {
        return address;
    }

    public DomainServices_PortType getDomainServices() throws ServiceException {
        // A null address fails here with ServiceException instead of later inside URL
        // construction.
        if (address == null) throw new ServiceException("No address for the domain services");
        return new DomainServicesHttpBinding(address);
    }

    public DomainServices_PortType getDomainServices(URL portAddress) throws ServiceException {
        // The given URL replaces the stored address for this binding only; the stored address is
        // neither used nor checked on this path.
        return new DomainServicesHttpBinding(portAddress.toString());
    }

    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        // portName is ignored; only the interface decides which port is returned.
        return getPort(serviceEndpointInterface);
    }

    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        // The class must equal DomainServices_PortType exactly, so subinterfaces and
        // superinterfaces are rejected.
        if (DomainServices_PortType.class.equals(serviceEndpointInterface)) return getDomainServices();
        throw new ServiceException("No port for " + serviceEndpointInterface);
    }

    public Call[] getCalls(QName portName) throws ServiceException {
        throw new ServiceException("Dynamic calls are not offered");
    }

    public Call createCall(QName portName) throws ServiceException {
        throw new ServiceException("Dynamic calls are not offered");
    }

    public Call createCall(QName portName, QName operationName) throws ServiceException {
        throw new ServiceException("Dynamic calls are not offered");
    }

    public Call createCall(QName portName, String operationName) throws ServiceException {
        throw new ServiceException("Dynamic calls are not offered");
    }

    public Call createCall() throws ServiceException {
        throw new ServiceException("Dynamic calls are not offered");
    }

    public QName getServiceName() {
        return new QName("DomainServices");
    }

    public Iterator getPorts() throws ServiceException {
        // Reports a single port, whose name is the same as the service name.
        return java.util.Collections.singletonList(new QName("DomainServices")).iterator();
    }

    public URL getWSDLDocumentLocation() {
        // No WSDL location is known, so callers get null instead of an exception.
        return null;
    }

    public TypeMappingRegistry getTypeMappingRegistry() {
        // Unlike the call methods, the registries throw an unchecked exception, because these
        // methods declare no ServiceException.
        throw new UnsupportedOperationException("Type mappings are not offered");
    }

    public HandlerRegistry getHandlerRegistry() {
        throw new UnsupportedOperationException("Handlers are not offered");
    }
}

/*
 * Supplies the domain port as a JAX-RPC Service, at its reported default address or at a
 * caller-chosen URL.
 */
package com.brirenex.jasperserver.ireport.domains.ws;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface DomainServices_Service extends Service{
    public String getDomainServicesAddress();

    public DomainServices_PortType getDomainServices() throws ServiceException;

    public DomainServices_PortType getDomainServices(URL portAddress) throws ServiceException;
}

/*
 * Remote contract for a domain: reading its metadata and running a query on it, either call
 * failing with RemoteException.
 */
package com.brirenex.jasperserver.ireport.domains.ws;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface DomainServices_PortType extends Remote{
    public SimpleMetaData getDomainMetaData(String domainUri, String locale) throws RemoteException;
    public ResultSetData executeDomainQuery(String domainUri, String query, String locale, String dateFormat) throws RemoteException;
}

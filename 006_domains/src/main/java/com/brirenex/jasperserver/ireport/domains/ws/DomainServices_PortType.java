package com.brirenex.jasperserver.ireport.domains.ws;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Extends Remote, so every operation added here must declare RemoteException.
 */
public interface DomainServices_PortType extends Remote{
    public SimpleMetaData getDomainMetaData(String parm1, String parm2) throws RemoteException;
    public ResultSetData executeDomainQuery(String parm1, String parm2, String parm3, String parm4) throws RemoteException;
}

/* Stand-in for the maker's connector library: the remote side of an exported facade. */
package com.erad.pacs.connector;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * What RMIPublisher exports: a name to bind under and one reflective entry point for every facade call.
 */
public interface RemoteInvoker extends Remote {

    /** @return the registry name */
    String getName() throws RemoteException;

    /** Calls the facade method of this name and parameter types with the arguments, returns its result */
    Object invoke(String method, Class<?>[] types, Object[] args) throws RemoteException;
}

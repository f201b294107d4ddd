/* Stand-in for the maker's connector library: publishes invokers in an RMI registry on this machine. */
package com.erad.pacs.connector;

import mellevex.imsession.IMEnvBase;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports invokers and binds them under their names in the registry on RMI_PORT
 * (created in this JVM, or the one another process already runs there).
 */
public class RMIPublisher {

    private static final RMIPublisher INSTANCE = new RMIPublisher();

    private Registry m_registry;
    private boolean m_ownRegistry;
    private final List<RemoteInvoker> m_exported = new ArrayList<RemoteInvoker>();

    public static RMIPublisher getInstance() {
        return INSTANCE;
    }

    /** Exports the invoker and binds it under its name */
    public synchronized void export(RemoteInvoker exporter) throws RemoteException {
        if(m_registry == null) {
            int port = Integer.parseInt(IMEnvBase.getEnv("RMI_PORT"));
            try {
                m_registry = LocateRegistry.createRegistry(port);
                m_ownRegistry = true;
            } catch(ExportException e) {
                // the port is taken: another process runs the registry
                m_registry = LocateRegistry.getRegistry("localhost", port);
            }
        }
        m_registry.rebind(exporter.getName(), UnicastRemoteObject.exportObject(exporter, 0));
        m_exported.add(exporter);
    }

    /** Unbinds and unexports everything exported, and the registry if created here */
    public synchronized void stop() throws RemoteException {
        for(RemoteInvoker exporter : m_exported) {
            try {
                m_registry.unbind(exporter.getName());
            } catch(NotBoundException e) {
                // already gone
            }
            UnicastRemoteObject.unexportObject(exporter, true);
        }
        m_exported.clear();
        if(m_ownRegistry)
            UnicastRemoteObject.unexportObject(m_registry, true);
        m_registry = null;
        m_ownRegistry = false;
    }
}

/* Stand-in for the maker's connector library: hands out facades, local or through the RMI registry. */
package com.erad.pacs.connector;

import mellevex.imsession.IMEnvBase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

/**
 * Gives the object behind a Caller: the local one when set, else a proxy of the facade interface
 * whose calls go to the invoker bound under the caller's name in the registry on localhost:RMI_PORT.
 */
public class Connector {

    private static final Connector INSTANCE = new Connector();

    public static Connector getInstance() {
        return INSTANCE;
    }

    /** @return true when CONNECTOR_TRACING is "1" */
    public static boolean isTracing() {
        return "1".equals(IMEnvBase.getEnv("CONNECTOR_TRACING"));
    }

    /** @return the caller's facade (cast it to the caller's interface) */
    public Object get(Caller<?> caller) {
        Object local = caller.getLocal();
        if(local != null)
            return local;
        try {
            int port = Integer.parseInt(IMEnvBase.getEnv("RMI_PORT"));
            final RemoteInvoker invoker = (RemoteInvoker) LocateRegistry.getRegistry("localhost", port)
                    .lookup(caller.getName());
            InvocationHandler handler = new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if(method.getDeclaringClass() == Object.class)
                        return method.invoke(this, args);
                    return invoker.invoke(method.getName(), method.getParameterTypes(), args);
                }
            };
            return Proxy.newProxyInstance(caller.getInterface().getClassLoader(),
                    new Class<?>[] {caller.getInterface()}, handler);
        } catch(RemoteException | NotBoundException e) {
            throw new IllegalStateException("Connector: can't look up " + caller.getName(), e);
        }
    }
}

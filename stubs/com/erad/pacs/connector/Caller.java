/* Stand-in for the maker's connector library: names one facade (interface and registry name) and its local object. */
package com.erad.pacs.connector;

/**
 * Describes how a facade is reached: its interface, the name it is bound under in the RMI registry,
 * and the object to use directly when it lives in this JVM.
 */
public class Caller<T> {

    private final Class<T> m_interface;
    private final String m_name;
    private volatile T m_local;

    public Caller(Class<T> iface, String name) {
        this(iface, name, null);
    }

    public Caller(Class<T> iface, String name, T local) {
        m_interface = iface;
        m_name = name;
        m_local = local;
    }

    public Class<T> getInterface() {
        return m_interface;
    }

    public String getName() {
        return m_name;
    }

    public T getLocal() {
        return m_local;
    }

    /** Sets the object used in this JVM (null: go through the registry) */
    public void setLocal(T local) {
        m_local = local;
    }
}

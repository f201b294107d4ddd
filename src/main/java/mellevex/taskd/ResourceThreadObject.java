/*
 * Keeps a resource's name and thread limit with a synchronized count of running threads, so each
 * countThread needs a matching threadOver for the count to come back down.
 */
package mellevex.taskd;

/** Counts the running threads of a resource; a maximum of -1 means unlimited */
public class ResourceThreadObject {
    private final String m_name;
    /**
     * Only stored and returned here; no method compares the count against it.
     */
    private final int m_maxThreadNum;
    private int m_actThreadNum = 0;

    public ResourceThreadObject(String name, int maxThreadNum) {
        m_name = name;
        m_maxThreadNum = maxThreadNum;
    }

    public String getName() {
        return m_name;
    }

    public int getMaxThreadNum() {
        return m_maxThreadNum;
    }

    public synchronized int getActThreadNum() {
        return m_actThreadNum;
    }

    public synchronized void countThread() {
        m_actThreadNum++;
    }

    public synchronized void threadOver() {
        m_actThreadNum--;
    }
}

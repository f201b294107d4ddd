package mellevex.taskd;

import java.util.Comparator;
import java.util.TreeSet;

/** A sorted set of tasks that knows the queue its tasks are stored in */
public class InfoTreeSet<T> extends TreeSet<T> {
    private static final long serialVersionUID = 1L;

    private final Queue m_queue;

    public InfoTreeSet(Comparator<T> comparator, Queue queue) {
        super(comparator);
        m_queue = queue;
    }

    public Queue getQueue() {
        return m_queue;
    }
}

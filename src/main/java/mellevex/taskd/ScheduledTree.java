/*
 * Gives each tree an id from a class-wide counter and keeps its waiting tasks in a TreeSet ordered
 * by TaskObject.compareByPriority.
 */
package mellevex.taskd;

import java.util.Comparator;
import java.util.TreeSet;

/** The waiting tasks of one resource set, highest priority first */
public class ScheduledTree {
    private static int m_idCounter = 0;

    private final static Comparator<TaskObject> COMPARATORPRI = new Comparator<TaskObject>() {
        public int compare(TaskObject first, TaskObject second) {
            return first.compareByPriority(second);
        }
    };

    public final int m_id;
    /**
     * The set treats tasks that compare 0 as one, so a task with the same priority, date and orig
     * file name is not added twice.
     */
    public final TreeSet<TaskObject> m_tree = new TreeSet<TaskObject>(COMPARATORPRI);

    public ScheduledTree() {
        // The counter is static, so the class lock keeps two constructions from taking the same
        // id.
        synchronized(ScheduledTree.class) {
            m_id = m_idCounter++;
        }
    }
}

package mellevex.taskd;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Finds a waiting task (scheduled, delay or future; not running, not retry) that does the same work as a new one.
 */
public class DuplicateHandler {

    /**
     * @return 1 when there is no duplicate; 0 when the new task is dropped (the waiting one does the work); 2 when
     *         the new task is post-collapse: the waiting one is removed and the new one is added
     */
    public int checkTaskObject(TaskObject taskObj) {
        taskObj.createDuplicateID();
        synchronized(Taskd.m_delayTree) {
            synchronized(Taskd.m_futureTree) {
                synchronized(Taskd.m_scheduledTrees) {
                    TaskObject found = null;
                    Queue queue = Queue.SCHEDULED;
                    for(ScheduledTree tree : Taskd.m_scheduledTrees) {
                        found = find(tree.m_tree, taskObj);
                        if(found != null)
                            break;
                    }
                    if(found == null) {
                        queue = Queue.DELAY;
                        found = find(Taskd.m_delayTree, taskObj);
                    }
                    if(found == null) {
                        queue = Queue.FUTURE;
                        found = find(Taskd.m_futureTree, taskObj);
                    }
                    if(found == null)
                        return 1;
                    if(!taskObj.isPostCollapse())
                        return 0;
                    if(queue == Queue.SCHEDULED)
                        Taskd.deleteFromScheduled(found);
                    else if(queue == Queue.DELAY)
                        Taskd.m_delayTree.remove(found);
                    else
                        Taskd.m_futureTree.remove(found);
                    Taskd.deleteFromJobTable(found);
                    found.deleteFile(queue);
                    Taskd.getInfoCollector().removeTask(found, queue);
                    return 2;
                }
            }
        }
    }

    private TaskObject find(TreeSet<TaskObject> tree, TaskObject taskObj) {
        Iterator<TaskObject> iter = tree.iterator();
        while(iter.hasNext()) {
            TaskObject actObj = iter.next();
            if(taskObj.getDuplicateID().equals(actObj.getDuplicateID()))
                return actObj;
        }
        return null;
    }
}

package mellevex.taskd;

import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The info of every stored or running task (one TaskInfoObject each, by the task's name in the storage), kept in
 * step with the storage and the threads; TaskInfoObject writes it into the task info table.
 */
public class InfoCollector {
    private final Hashtable<String, TaskInfoObject> m_tasks = new Hashtable<String, TaskInfoObject>();
    private boolean m_changed = true;

    private synchronized void put(String name, TaskInfoObject info) {
        m_tasks.put(name, info);
        m_changed = true;
    }

    private synchronized void remove(String name) {
        if(m_tasks.remove(name) != null)
            m_changed = true;
    }

    /** The stored task oldName (null: new) is now newName in the queue */
    public void storeChanged(String oldName, String newName, Queue queue, String content) {
        if(oldName != null)
            remove(oldName);
        put(newName, new TaskInfoObject(TaskInfoObject.createTask(newName, content), queue));
    }

    /** Adds a stored task unless it is held already */
    public synchronized void fillTask(String name, Queue queue, String content) {
        if(!m_tasks.containsKey(name))
            put(name, new TaskInfoObject(TaskInfoObject.createTask(name, content), queue));
    }

    public void taskCompleted(TaskObject taskObj) {
        remove(taskObj.getOrigFileName());
    }

    public void removeTask(TaskObject taskObj, Queue queue) {
        remove(taskObj.getOrigFileName());
    }

    public void moveTask(TaskObject taskObj, Queue fromQueue, Queue toQueue) {
        put(taskObj.getOrigFileName(), new TaskInfoObject(taskObj, toQueue));
    }

    /** Sets the relative priority of the tasks of the job (subjob: null for all) */
    public synchronized void setRelPriority(int relPri, String jobID, String subjobID) {
        for(TaskInfoObject info : m_tasks.values()) {
            TaskObject taskObj = info.getTask();
            if(jobID.equals(taskObj.getJobID()) && (subjobID == null || subjobID.equals(taskObj.getSubjobID())))
                taskObj.setRelPriority(relPri);
        }
        m_changed = true;
    }

    /** Removes the tasks of the job that are neither running nor stored any more */
    public void removeJobIfNeeded(String jobID) {
        for(TaskInfoObject info : getInfos()) {
            TaskObject taskObj = info.getTask();
            if(!jobID.equals(taskObj.getJobID()) || info.getQueue() == Queue.RUNNING)
                continue;
            try {
                if(Taskd.getStorage().readTask(info.getQueue(), taskObj.getOrigFileName()) == null)
                    remove(taskObj.getOrigFileName());
            } catch(Throwable th) {
                Helper.ERRORLOG("InfoCollector.removeJobIfNeeded", Helper.throwable2String(th));
            }
        }
    }

    synchronized List<TaskInfoObject> getInfos() {
        return new ArrayList<TaskInfoObject>(m_tasks.values());
    }

    /** @return the infos when they changed since the last call, else null */
    synchronized List<TaskInfoObject> getChanged() {
        if(!m_changed)
            return null;
        m_changed = false;
        return getInfos();
    }
}

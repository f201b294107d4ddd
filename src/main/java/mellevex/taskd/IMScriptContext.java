package mellevex.taskd;

import mellevex.util.Helper;

import java.util.Hashtable;

/**
 * What a running script gets from its task: the means to create child tasks. A child has the parent's job,
 * priority and relative priority, and a subjob derived from the parent's (Taskd.isDerivedFrom holds).
 */
public class IMScriptContext {
    private static long m_childCounter = System.currentTimeMillis();

    private final TaskObject m_parent;
    private final Hashtable<String, Integer> m_childIDs = new Hashtable<String, Integer>();

    public IMScriptContext(TaskObject parent) {
        m_parent = parent;
    }

    /** Sets the number of a child name, used in the subjob and task IDs of its children */
    public void setChildID(String name, int n) {
        m_childIDs.put(name, n);
    }

    /**
     * Adds a child task: parent subjob L_P (or L) gives the child subjob (L+1)_Pn.
     *
     * @param type
     *            "class" or "sh"
     * @return false when the task couldn't be added
     */
    public boolean createChildTask(String name, String command, String type) {
        Integer n = m_childIDs.get(name);
        String id = n == null ? "0" : n.toString();
        String parentSubjob = m_parent.getSubjobID();
        int under = parentSubjob.indexOf('_');
        String levelStr = under == -1 ? parentSubjob : parentSubjob.substring(0, under);
        String other = under == -1 ? "" : parentSubjob.substring(under + 1);
        int level = 0;
        try {
            level = Integer.parseInt(levelStr);
        } catch(NumberFormatException e) {
            // not a level number: treated as 0
        }
        long counter;
        synchronized(IMScriptContext.class) {
            counter = m_childCounter++;
        }
        TaskObject child = new TaskObject("", m_parent.getTaskPriority() + m_parent.getTaskRelPriority(),
                Taskd.addSecondsToNow(0), "class".equals(type) ? "class" : "sh", m_parent.getJobID(), (level + 1)
                        + "_" + other + id, m_parent.getTaskRelPriority(), m_parent.getTaskID() + "_" + id + "_"
                        + Long.toString(counter, 36), 0, "", 0, false);
        try {
            Taskd.addTask(child.generateFileName(), command);
            Helper.DEBUG("IMScriptContext", name + " child task added: " + child.generateFileName());
            return true;
        } catch(Throwable th) {
            Helper.ERRORLOG("IMScriptContext", "couldn't add " + name + " child task: " + Helper.throwable2String(th));
            return false;
        }
    }
}

package mellevex.taskd;

import java.util.Hashtable;
import java.util.Properties;

/** A job in the job table: its info, relative priority, subjobs and the count of its live tasks */
public class JobIDTableObject {
    /** A job without tasks is removed this long after its last change */
    private static final long OLDMILLIS = 10 * 60 * 1000L;

    private Properties m_jobInfo;
    private int m_relPriority;
    private boolean m_temporary;
    private int m_taskCount;
    private long m_touched = System.currentTimeMillis();
    private Hashtable<String, SubjobIDTableObject> m_subjobIDTable = new Hashtable<String, SubjobIDTableObject>();

    /** A job created for its first task */
    public JobIDTableObject(Properties jobInfo, int relPri) {
        m_jobInfo = jobInfo;
        m_relPriority = relPri;
        m_taskCount = 1;
    }

    /** A temporary job: a relative priority set before any of its tasks arrived */
    public JobIDTableObject(int relPri) {
        m_relPriority = relPri;
        m_temporary = true;
    }

    public boolean isTemporary() {
        return m_temporary;
    }

    public void setTemporary(boolean temporary) {
        m_temporary = temporary;
    }

    public Properties getJobInfo() {
        return m_jobInfo;
    }

    public void setJobInfo(Properties jobInfo) {
        m_jobInfo = jobInfo;
    }

    public int getRelPriority() {
        return m_relPriority;
    }

    public void setRelPriority(int relPriority) {
        m_relPriority = relPriority;
    }

    public Hashtable<String, SubjobIDTableObject> getSubjobIDTable() {
        return m_subjobIDTable;
    }

    public SubjobIDTableObject getSubjobObj(String subjobID) {
        return m_subjobIDTable.get(subjobID);
    }

    /** Adds the subjob of the task, its relative priority not set */
    public void createNewSubjobObj(TaskObject taskObj) {
        m_subjobIDTable.put(taskObj.getSubjobID(), new SubjobIDTableObject(Integer.MAX_VALUE));
    }

    /** One more live task */
    public void countTask() {
        m_taskCount++;
        m_touched = System.currentTimeMillis();
    }

    /** One live task less */
    public void taskOver() {
        m_taskCount--;
        m_touched = System.currentTimeMillis();
    }

    /** @return true when no task is left and the job was untouched for 10 minutes */
    public boolean isOld() {
        return m_taskCount <= 0 && System.currentTimeMillis() - m_touched > OLDMILLIS;
    }
}

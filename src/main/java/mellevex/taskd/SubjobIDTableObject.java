package mellevex.taskd;

/** A subjob in the job table: its relative priority (Integer.MAX_VALUE = not set) */
public class SubjobIDTableObject {
    private int m_relPriority;

    public SubjobIDTableObject(int relPriority) {
        m_relPriority = relPriority;
    }

    public int getRelPriority() {
        return m_relPriority;
    }

    public void setRelPriority(int relPriority) {
        m_relPriority = relPriority;
    }
}

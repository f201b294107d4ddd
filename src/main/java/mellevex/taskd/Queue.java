package mellevex.taskd;

/**
 * The queues of the task server; the name is what the task store keeps. RUNNING is never stored: a running
 * task stays in SCHEDULED until it ends.
 */
public enum Queue {
    SCHEDULED("scheduled"), RETRY("retry"), DELAY("delay"), FUTURE("future"), FAILED("failed"), SUSPENDED(
            "suspended"), RUNNING("running");

    private final String m_name;

    private Queue(String name) {
        m_name = name;
    }

    /** @return the name stored in the queue column of the task store */
    public String getName() {
        return m_name;
    }
}

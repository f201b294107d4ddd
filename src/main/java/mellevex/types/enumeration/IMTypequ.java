package mellevex.types.enumeration;

import mellevex.types.IMType;

/**
 * The queue field (1QUE): its values are the queue names stored in the task table.
 */
public class IMTypequ extends IMType {

    public static final String SCHEDULED = "scheduled";

    public static final String RETRY = "retry";

    public static final String DELAY = "delay";

    public static final String FUTURE = "future";

    public static final String FAILED = "failed";

    public static final String SUSPENDED = "suspended";

    public static final String RUNNING = "running";
}

package mellevex.taskd;

import mellevex.util.DrWatson;
import mellevex.util.Helper;

/**
 * A worker: runs its task, then asks Taskd for the next one. Idle, it waits for reinit up to
 * Taskd.WORKINGTHREADSLEEP, then removes itself.
 */
public class TaskThread implements Runnable {
    /** Seconds before a task that asked for a retry runs again */
    public static final int RETRYSECONDS = 10;

    public Thread m_thread;
    private String m_name = "TaskThread";
    private TaskObject m_taskObj;

    public TaskThread(TaskObject taskObj) {
        m_taskObj = taskObj;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public synchronized TaskObject getTaskObj() {
        return m_taskObj;
    }

    /** Gives a new task to the idle thread; the caller's interrupt wakes it */
    public synchronized void reinit(TaskObject taskObj) {
        m_taskObj = taskObj;
    }

    public void run() {
        while(true) {
            TaskObject taskObj = getTaskObj();
            if(taskObj == null) {
                boolean woken = false;
                synchronized(this) {
                    try {
                        if(m_taskObj == null && !Taskd.isStopped())
                            wait(Taskd.WORKINGTHREADSLEEP);
                    } catch(InterruptedException e) {
                        // the interrupt that follows reinit
                        woken = true;
                    }
                }
                if(getTaskObj() == null) {
                    // once removed, the thread is not found for reinit any more; a reinit that came just
                    // before the removal is taken
                    Taskd.removeThread(m_name);
                    if(getTaskObj() == null)
                        return;
                    Taskd.addThread(this);
                }
                if(!woken) {
                    // a task came without waking the thread: its interrupt is still to come
                    try {
                        Thread.sleep(Taskd.WORKINGTHREADSLEEP);
                    } catch(InterruptedException e) {
                        // taken
                    }
                }
                continue;
            }
            int result = runTask(taskObj);
            TaskObject next = null;
            try {
                next = Taskd.getNewObjectForTask(taskObj, result, RETRYSECONDS);
            } catch(Throwable th) {
                Helper.ERRORLOG("TaskThread", "EXCEPTION after " + taskObj.getActFileName() + ": "
                        + Helper.throwable2String(th));
            }
            synchronized(this) {
                m_taskObj = next;
            }
        }
    }

    /** @return the result of the task: 0 done, > 0 retry, < 0 failed */
    private int runTask(TaskObject taskObj) {
        Taskd.getInfoCollector().moveTask(taskObj, Queue.SCHEDULED, Queue.RUNNING);
        if(!"class".equals(taskObj.getType()))
            return runShell(taskObj.getTaskCommand());
        int result;
        try {
            if(taskObj.getArguments() == null)
                taskObj.generateTaskSpecificData();
            result = taskObj.getScript().runCommand(taskObj.getArguments(), taskObj.getTaskRetry(),
                    new IMScriptContext(taskObj));
        } catch(Throwable th) {
            Helper.ERRORLOG("TaskThread", "EXCEPTION in " + taskObj.getActFileName() + ": " + Helper.throwable2String(th));
            result = -1;
        }
        try {
            if(taskObj.getScript() == null)
                return result;
            DrWatson message = taskObj.getScript().getWatsonMessage(taskObj.getArguments(), taskObj.getTaskRetry(),
                    result);
            if(message != null)
                message.send();
        } catch(Throwable th) {
            Helper.ERRORLOG("TaskThread", "EXCEPTION in alert of " + taskObj.getActFileName() + ": "
                    + Helper.throwable2String(th));
        }
        if(result == 0)
            taskObj.runCleanup();
        return result;
    }

    /** @return the exit status of the command under /bin/sh */
    private int runShell(String command) {
        try {
            return new ProcessBuilder("/bin/sh", "-c", command).inheritIO().start().waitFor();
        } catch(Throwable th) {
            Helper.ERRORLOG("TaskThread", "EXCEPTION running " + command + ": " + Helper.throwable2String(th));
            return -1;
        }
    }
}

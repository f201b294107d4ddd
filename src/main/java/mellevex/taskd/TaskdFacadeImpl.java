/*
 * Forwards each facade command to the Taskd static method of the same purpose, passing the
 * arguments unchanged and returning its result, and keeps no state of its own.
 */
package mellevex.taskd;

import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.services.usermanager.client.Session;

import java.util.Properties;

/**
 * The taskd facade: each command calls the Taskd static of the same purpose.
 */
public class TaskdFacadeImpl implements TaskdFacade {

    public String info() {
        return Taskd.infoCommand();
    }

    public void checkDirs() {
        Taskd.checkDirsCommand();
    }

    public boolean schedule(String jobID, String subjobID, String taskID) {
        return Taskd.schedule(jobID, subjobID, taskID);
    }

    public boolean delete(String jobID, String subjobID, String taskID) {
        return Taskd.delete(jobID, subjobID, taskID);
    }

    public boolean suspend(String jobID, String subjobID, String taskID) {
        return Taskd.suspend(jobID, subjobID, taskID);
    }

    /**
     * The relative priority comes second, before the subjob and task IDs, here as in Taskd.
     */
    public boolean changeRelPriority(String jobID, int relPri, String subjobID, String taskID) {
        return Taskd.changeRelPriority(jobID, relPri, subjobID, taskID);
    }

    public String getJobInfo(String jobID) {
        return Taskd.getJobInfo(jobID);
    }

    public String getRelPriority(String jobID) {
        return Taskd.getRelPriority(jobID);
    }

    /**
     * The returned count comes straight from Taskd.writeInfo; the session is only passed on.
     */
    public int writeInfo(Session session, String[] fields, String type, Properties filters, String jobID) {
        return Taskd.writeInfo(session, fields, type, filters, jobID);
    }

    /**
     * TaskdListener and idle TaskThreads end their loops once Taskd.isStopped reports true.
     */
    public void stop() {
        Taskd.stop();
    }
}

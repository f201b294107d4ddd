/* Stand-in for the maker's facade interfaces: the tracing wrapper of the taskd facade. */
package com.erad.pacs.common.interfaces.debug;

import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.services.usermanager.client.Session;

import mellevex.util.Helper;

import java.util.Arrays;
import java.util.Properties;

/**
 * Passes each call to the wrapped facade and logs the call and its result.
 */
public class TaskdFacadeDebug implements TaskdFacade {

    private final TaskdFacade m_facade;

    public TaskdFacadeDebug(TaskdFacade facade) {
        m_facade = facade;
    }

    private static <R> R log(String call, R result) {
        Helper.INFOLOG("TaskdFacade." + call + " -> " + result);
        return result;
    }

    public String info() {
        return log("info()", m_facade.info());
    }

    public void checkDirs() {
        m_facade.checkDirs();
        log("checkDirs()", "done");
    }

    public boolean schedule(String jobID, String subjobID, String taskID) {
        return log("schedule(" + jobID + ", " + subjobID + ", " + taskID + ")",
                m_facade.schedule(jobID, subjobID, taskID));
    }

    public boolean delete(String jobID, String subjobID, String taskID) {
        return log("delete(" + jobID + ", " + subjobID + ", " + taskID + ")",
                m_facade.delete(jobID, subjobID, taskID));
    }

    public boolean suspend(String jobID, String subjobID, String taskID) {
        return log("suspend(" + jobID + ", " + subjobID + ", " + taskID + ")",
                m_facade.suspend(jobID, subjobID, taskID));
    }

    public boolean changeRelPriority(String jobID, int relPri, String subjobID, String taskID) {
        return log("changeRelPriority(" + jobID + ", " + relPri + ", " + subjobID + ", " + taskID + ")",
                m_facade.changeRelPriority(jobID, relPri, subjobID, taskID));
    }

    public String getJobInfo(String jobID) {
        return log("getJobInfo(" + jobID + ")", m_facade.getJobInfo(jobID));
    }

    public String getRelPriority(String jobID) {
        return log("getRelPriority(" + jobID + ")", m_facade.getRelPriority(jobID));
    }

    public int writeInfo(Session session, String[] fields, String type, Properties filters, String jobID) {
        return log("writeInfo(" + Arrays.toString(fields) + ", " + type + ", " + filters + ", " + jobID + ")",
                m_facade.writeInfo(session, fields, type, filters, jobID));
    }

    public void stop() {
        m_facade.stop();
        log("stop()", "done");
    }
}

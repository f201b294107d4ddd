/* Stand-in for the maker's facade interfaces: the remote management commands of the task server. */
package com.erad.pacs.common.interfaces;

import com.erad.pacs.connector.Caller;
import com.erad.pacs.services.usermanager.client.Session;

import java.util.Properties;

/**
 * Management commands of taskd, each one a Taskd static of the same purpose.
 * A null subjob or task ID means all of them.
 */
public interface TaskdFacade {

    /** Reaches taskd: local in its own JVM, else bound under "Taskd" */
    Caller<TaskdFacade> Caller = new Caller<TaskdFacade>(TaskdFacade.class, "Taskd");

    /** @return the info colids header line and one line per running task */
    String info();

    void checkDirs();

    boolean schedule(String jobID, String subjobID, String taskID);

    boolean delete(String jobID, String subjobID, String taskID);

    boolean suspend(String jobID, String subjobID, String taskID);

    boolean changeRelPriority(String jobID, int relPri, String subjobID, String taskID);

    /** @return "#key=value" pairs of the job's info */
    String getJobInfo(String jobID);

    String getRelPriority(String jobID);

    /** Writes the Job, Subjob or Task info into its table; @return 0 complete, 1 limit reached, 2 database error */
    int writeInfo(Session session, String[] fields, String type, Properties filters, String jobID);

    /** Makes taskd finish its running tasks and exit */
    void stop();
}

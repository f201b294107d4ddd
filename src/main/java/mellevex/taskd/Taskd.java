/*
 * Runs a task daemon that takes task records from a storage queue and decides when each one runs.
 * Each task is parsed from its name and registered in a shared job table and in per-resource
 * thread counters. It is then started on a worker thread, or parked: in a date-ordered retry,
 * delay or future tree, or in a priority-ordered scheduled tree grouped by resource set. main must
 * run first, because it creates every shared collection, exports the facade and loads the stored
 * queues before looping to release due tasks. getNewObjectForTask takes a finished task's result
 * and hands back the next startable task. User actions nest their locks in the same relative
 * order.
 */
package mellevex.taskd;

import com.erad.pacs.app.broker.table.TableBrokerFacade;
import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.common.interfaces.debug.TaskdFacadeDebug;
import com.erad.pacs.connector.Connector;
import com.erad.pacs.connector.RMIPublisher;
import com.erad.pacs.services.usermanager.client.Session;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.visitors.TaskVisitor;
import mellevex.taskd.ws.WebSocketPublisher;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.enumeration.IMTypequ;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/*
 *  Taskd is a static class responsible for management (running, scheduling) of tasks
 */
public class Taskd {

    /**
     * Holds incoming task files that have not yet entered the queue storage. The main loop reads
     * at most 512 names from it per cycle and deletes each file only after addTask succeeds.
     */
    private static FileStorage fileStorage;
    /**
     * Queue storage for the task records of all queues. It is created in main, and every method
     * that lists, moves or deletes stored tasks reads it, so none of them may run before main has
     * set it.
     */
    private static MySQLStorage dbStorage;
    /**
     * Created eagerly, so it exists before main runs. Tasks are reported to it when they complete,
     * fail, retry, move between queues or change relative priority.
     */
    private static InfoCollector infoCollector = new InfoCollector();

    /** @return The active storage */
    public static MySQLStorage getStorage() {
        // Returns null until main has built the database storage.
        return dbStorage;
    }

    /** @return The active info collector */
    public static InfoCollector getInfoCollector() {
        return infoCollector;
    }

    /** instantiate duplicate handler **/
    private static DuplicateHandler duplicateHandler = new DuplicateHandler();

    /** @return The duplicate handler */
    public static DuplicateHandler getDuplicateHandler() {
        return duplicateHandler;
    }

    /** Lock to avoid start of a new task/thread in the meantime */
    public static final String m_noStart = "nostart";

    /** Lock for user actions */
    public static final String m_useractions = "user";

    /** Lock to avoid bad thread synchronization during init */
    public static final String m_initialReading = "initread";

    /** Separator used in the info command */
    public static final char INFO_SEPARATOR = '\t';

    /**
     * Caps on how many due tasks checkAndStartFromTree takes from the retry, delay and future
     * trees in one main-loop cycle while holding m_noStart.
     */
    public static final int TASKSATONCE_RETRY  = 32;
    public static final int TASKSATONCE_DELAY  = 32;
    public static final int TASKSATONCE_FUTURE = 32;

    /** Thread sleep period for running tasks in cycle */
    public static final int WORKINGTHREADSLEEP = 30000;

    /** In every JOBTABLELOOKMINUTES minutes job table will be checked if it contains old jobs */
    private static final int JOBTABLELOOKMINUTES = 10;

    /** Default seconds for delayed tasks */
    private static final int DELAYSECONDS = 4;

    /** Default seconds for future tasks */
    private static final int FUTURESECONDS = 10;

    /**
     * Set by stop and never cleared. It is polled by the main loop and by the queue-reading loops,
     * which end early once it is set.
     */
    private static boolean IS_STOPPED = false;

    public static boolean isStopped() {
        return IS_STOPPED;
    }

    public static void stop() {
        // The flag is read before it is set, so the suffix "for the first time" appears only on
        // the first call.
        Helper.INFOLOG("Taskd: stop called" + (IS_STOPPED ? "" : " for the first time"));
        IS_STOPPED = true;
    }

    /* minimum directory size to perform clean operation */
    public static final long CHECKDIR_MINDIRSIZE = 7680000L;

    /* max tasks in scheduled directory */
    public static final long CHECKDIR_MAXTASKNUM = 500 * 32;

    /**
     * Suffix of the temporary directory that cleanDir moves files into while it recreates the
     * original directory.
     */
    public final static String CHECKDIR_TEMPPOSTFIX = ".copytemp";

    // information in taskd
    private static Hashtable<String, ScheduledTree> m_treeHash;
    /**
     * Holds the same ScheduledTree objects as m_treeHash, ordered by COMPARATORTREEPRI. A tree's
     * top task may change only while the tree is out of this set, as putIntoScheduledTree and
     * deleteFromScheduled do; otherwise the set's ordering goes stale.
     */
    public static TreeSet<ScheduledTree> m_scheduledTrees;
    /**
     * Date-ordered trees for tasks waiting in the retry, delay and future queues. Each tree also
     * serves as its own lock, and checkAndStartFromTree moves their due heads to SCHEDULED.
     */
    public static InfoTreeSet<TaskObject> m_retryTree;
    /**
     * Maps a job ID to a record holding job info, relative priority, subjob records and a task
     * count. processTaskObj counts tasks in, deleteFromJobTable counts them out, and the main loop
     * drops records reported old every JOBTABLELOOKMINUTES.
     */
    public static Hashtable<String, JobIDTableObject> m_jobIDTable;
    /**
     * Maps a resource name to its thread counters. processTaskObj adds entries the first time it
     * sees a name. isThreadCanBeStarted, countThreadForResources and threadOverForResources read
     * them under this table's lock.
     */
    private static Hashtable<String, ResourceThreadObject> m_resourceThreadTable;
    /**
     * Maps a thread name from addThread to its worker. It includes idle workers whose getTaskObj()
     * returns null, which findSleepingTaskThread can reuse.
     */
    private static Hashtable<String, TaskThread> m_threads;
    public static InfoTreeSet<TaskObject> m_delayTree;
    public static InfoTreeSet<TaskObject> m_futureTree;

    // Store an instantiation of every loaded script for later use
    private static Hashtable<String, IMScript> m_loadedScripts = new Hashtable<String, IMScript>();
    /**
     * The next time the main loop purges old job records and empty scheduled trees. Each time it
     * is passed, it advances by JOBTABLELOOKMINUTES from its own previous value.
     */
    private static GregorianCalendar m_nextJobTableLook;
    /**
     * Counts main-loop passes made after stop. At 240 passes of roughly 500 ms each, the loop
     * gives up waiting for workers after about two minutes plus work time.
     */
    private static int m_stopCounter = 0;
    /**
     * Suffix for the next worker name. addThread resets it to 0 before it could overflow.
     */
    private static int m_threadCounter = 0;

    /**
     * Comparator for InfoTreeSet: compares tasks by date
     */
    private final static Comparator<TaskObject> COMPARATORDATE = new Comparator<TaskObject>() {
        // Orders the retry, delay and future trees through each task's compareByDate, so first()
        // yields the head by date.
        public int compare(TaskObject first, TaskObject second) {
            return first.compareByDate(second);
        }

        public boolean equals(TaskObject first, TaskObject second) {
            return first.equalsByDate(second);
        }
    };

    /**
     * Comparator for trees: compares on the priority of the top element
     */
    private final static Comparator<ScheduledTree> COMPARATORTREEPRI = new Comparator<ScheduledTree>() {
        // Trees with the same id compare equal, so TreeSet.remove(actTree) finds the right object.
        // Otherwise trees are ranked by their top task's priority.
        public int compare(ScheduledTree first, ScheduledTree second) {
            // the same tree
            if(first.m_id == second.m_id)
                return 0;

            TreeSet<TaskObject> tree0 = first.m_tree;
            TreeSet<TaskObject> tree1 = second.m_tree;
            // Two empty trees compare as equal. One empty tree sorts after any non-empty one.
            if(tree0.isEmpty() && tree1.isEmpty())
                return 0;
            if(tree0.isEmpty())
                return 1;
            if(tree1.isEmpty())
                return -1;

            // empty trees are sorted to the end
            TaskObject obj0 = tree0.first();
            TaskObject obj1 = tree1.first();
            // The ranking depends on the current top of each tree. That is why a tree's top must
            // not change while the tree sits inside m_scheduledTrees.
            return obj0.compareByPriority(obj1);
        }

        public boolean equals(ScheduledTree first, ScheduledTree second) {
            return first.m_id == second.m_id;
        }
    };

    /**
     * Perform "info" command.
     */
    public static String infoCommand() {
        Helper.DEBUG("NewTaskd: infoCommand called");
        // Fetches the table service through the connector and reads the column IDs of the task
        // table. These serve both as the header and as the fields requested from each running
        // task.
        TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get(TableBrokerFacade.Caller);

        Set<String> mainFields = tb.getColidSet(IMEnvBase.getEnv("TASKTBL"));
        String[] fields = mainFields.toArray(new String[0]);

        // normal task info
        StringBuffer ret = new StringBuffer();
        String fieldNames = "";
        // Builds a tab-separated header, then cuts the leading separator. Example: fields {A, B}
        // give "\tA\tB" and then "A\tB".
        for(int i = 0; i < fields.length; i++) {
            fieldNames += INFO_SEPARATOR + fields[i];
        }
        if(fieldNames.length() > 0)
            fieldNames = fieldNames.substring(1);
        ret.append(fieldNames + "\n");
        // Only tasks held by worker threads are listed, so this reports the RUNNING queue alone.
        // Idle threads with no task are skipped.
        synchronized(m_threads) {
            Enumeration<TaskThread> eThread = m_threads.elements();
            while(eThread.hasMoreElements()) {
                TaskThread thread = eThread.nextElement();
                TaskObject actTaskObj = thread.getTaskObj();
                if(actTaskObj != null) {
                    try {
                        String line = actTaskObj.getInfo(fields, Queue.RUNNING);
                        if(line != null) {
                            // The first character of each line is dropped. For lines built with
                            // addToInfo, that is the separator placed before the first value.
                            if(line.length() > 0)
                                line = line.substring(1);
                            ret.append(line + "\n");
                        }
                    } catch(Throwable e) {
                        // A failing task is logged with its generated file name and skipped, so
                        // one bad task does not end the listing.
                        Helper.ERRORLOG("NewTaskd.infoCommand", "EXCEPTION: " + Helper.toString(e));
                        Helper.ERRORLOG("NewTaskd.infoCommand", "filename: " + actTaskObj.generateFileName());
                    }
                }
            }
        }
        return ret.toString();
    }

    public static void checkDirsCommand() {
        // Only logs the call and does nothing else.
        Helper.DEBUG("You have called checkdirs(), currently unavailable.");
    }

    /**
     * tells if a field is aggregated or not
     */
    public static boolean isAggregated(String field) {
        // Every field except 1RPR counts as aggregated, so job and subjob listings collect value
        // sets for all other fields.
        if("1RPR".equals(field))
            return false;
        else
            return true;
    }

    /**
     * tells if there is at least one aggregated field in the list or not
     */
    public static boolean isThereAggregated(String[] fields) {
        // Returns true at the first aggregated field. An empty array gives false.
        for(int i = 0; i < fields.length; i++) {
            if(isAggregated(fields[i]))
                return true;
        }
        return false;
    }

    /**
     * Create full job ID, which is a concetanation of the job ID and subjob ID
     * 
     * @param jobID
     *            The job ID
     * @param subjobID
     *            The subjob ID
     * @return the full jobID, typically jobID__$$__subjobID
     */
    public static String createfullID(String jobID, String subjobID) {
        // A null in either part gives null rather than a string containing "null". Example: ("J1",
        // "2") gives "J1__$$__2".
        if(jobID == null || subjobID == null)
            return null;
        return jobID + "__$$__" + subjobID;
    }

    public static String getJobIDFromFullID(String ID) {
        // Example: "J1__$$__2" gives "J1". An ID without the delimiter is returned whole.
        int delimPos = ID.indexOf("__$$__");
        if(delimPos == -1) {
            return ID;
        }
        return ID.substring(0, delimPos);
    }

    public static String getSubJobIDFromFullID(String ID) {
        // Skips the six delimiter characters. Example: "J1__$$__2" gives "2"; without the
        // delimiter the result is empty.
        int delimPos = ID.indexOf("__$$__");
        if(delimPos == -1) {
            return "";
        }
        return ID.substring(delimPos + 6);
    }

    /**
     * Create a taskObject from the task name
     * 
     * @param taskName
     *            The name of the task
     * @return The object representing this task
     */
    public static TaskObject createTaskObjectFromName(String taskName) {
        Helper.DEBUG("NewTaskd", "MAINLOG Reading from file: " + taskName);
        // Parses names shaped
        // PPPP?TTTTTTTTTTTTTT[_retry].job.Ssubjob.Ttask.Rrelpri.type[_timetype[_secs]]. P is a
        // four-digit priority, the fifth character is skipped, and T is a 14-character timestamp.
        // Example: priority 0005, a timestamp, then "_2.job1.S2.T3.R1.class_delay_30" gives retry
        // 2, job "job1", subjob "2", task "3", relative priority 1, type class, time type delay
        // and 30 seconds. Names shorter than five characters return null.
        if(taskName.length() < 5)
            return null;
        // A non-numeric priority prefix is tolerated and leaves priority at 0.
        String priorityStr = taskName.substring(0, 4);
        int priority = 0;
        try {
            priority = Integer.parseInt(priorityStr);
        } catch(Throwable e) {
            // ok, this is not an error, priority is not a valid number
        }
        String workName = taskName.substring(5);
        // Fewer than 14 characters after the prefix means there is no timestamp, so the name is
        // rejected with null.
        if(workName.length() < 14)
            return null;
        String date = workName.substring(0, 14);
        workName = workName.substring(14);
        int retry = 0;
        // After the timestamp comes either "_retry." or a single separator character. An
        // unparsable retry number leaves retry at 0. If no dot follows the underscore, the whole
        // "_..." text stays in workName and becomes part of the job ID.
        if(workName.startsWith("_")) {
            int point = workName.indexOf('.');
            if(point != -1) {
                // there is probably a retry number
                String retryStr = workName.substring(1, point);
                try {
                    retry = Integer.parseInt(retryStr);
                } catch(Throwable e) {
                    // this is not an error, retry is simply not
                    // a valid number
                }
                workName = workName.substring(point + 1);
            }

        } else {
            // it must start with a dot - the dot is skipped
            workName = workName.substring(1);
        }
        // workName: jobID.Ssubjobid.Ttaskid.Rrelpri.
        // or jobID.Ssubjobid.Ttaskid.Rrelpri.class.classname_delay
        // or jobID.Ssubjobid.Ttaskid.Rrelpri.sh.commandLine_delay
        // suptype can be 'class' or anything else 'sh'
        // timetype can be 'delay', 'future', delaypost futurepost post
        String jobID = "";
        // The job ID runs up to the first dot. An empty remainder leaves the job ID empty and
        // every later field at its default.
        if(!"".equals(workName)) {
            int point = workName.indexOf('.');
            if(point == -1) {
                jobID += workName;
                workName = "";
            } else {
                jobID += workName.substring(0, point);
                workName = workName.substring(point + 1);
            }
        }

        // Subjob defaults to "0" when no S segment follows. changeRelPriority treats "0" as the
        // whole job.
        String subjobID = "0";
        if(workName.startsWith("S")) {
            int point = workName.indexOf('.');
            if(point == -1) {
                subjobID = workName.substring(1);
                workName = "";
            } else {
                subjobID = workName.substring(1, point);
                workName = workName.substring(point + 1);
            }
        }

        // Each optional segment is recognised only by its leading letter, in the fixed order S, T,
        // R. A missing segment keeps its default and parsing moves on to the next.
        String taskID = "";
        if(workName.startsWith("T")) {
            int point = workName.indexOf('.');
            if(point == -1) {
                taskID = workName.substring(1);
                workName = "";
            } else {
                taskID = workName.substring(1, point);
                workName = workName.substring(point + 1);
            }
        }
        // Relative priority stays 0 if the R segment is missing or not a number.
        int relPriority = 0;
        if(workName.startsWith("R")) {
            int point = workName.indexOf('.');
            String relPriorStr = "";
            if(point == -1) {
                relPriorStr = workName.substring(1);
                workName = "";
            } else {
                relPriorStr = workName.substring(1, point);
                workName = workName.substring(point + 1);
            }
            try {
                relPriority = Integer.parseInt(relPriorStr);
            } catch(Throwable e) {
                // no problem, relative priority is treated as 0
            }
        }

        // Any type other than "class" gives the shell type "sh".
        String type = "sh";
        String timeType = "";
        // follow dots to last
        int point = workName.indexOf(".");
        while(point != -1) {
            workName = workName.substring(point + 1);
            point = workName.indexOf(".");
        }
        // the first underscore separates the type from the time type
        // final possible formats: type[_timetype[_seconds]]

        int under = workName.indexOf("_");
        String suptype = workName;
        int secs = -1;
        if(under != -1) {
            suptype = workName.substring(0, under);
            timeType = workName.substring(under + 1);
            int under2 = timeType.indexOf("_");
            if(under2 != -1) {
                try {
                    // A non-numeric seconds part is logged and seconds stays -1, so the default
                    // applies.
                    secs = Integer.parseInt(timeType.substring(under2 + 1));
                } catch(NumberFormatException ex) {
                    Helper.defaultCatch(ex);
                }
                timeType = timeType.substring(0, under2);
            }
        }

        // The post variants collapse to their base time type and set postCollapse, which is passed
        // to the TaskObject. Plain "post" leaves no time type at all.
        boolean postCollapse = false;

        if("delaypost".equals(timeType)) {
            timeType = "delay";
            postCollapse = true;
        } else if("futurepost".equals(timeType)) {
            timeType = "future";
            postCollapse = true;
        } else if("post".equals(timeType)) {
            timeType = "";
            postCollapse = true;
        }

        // if secs is not given, give a default value according to time type
        if(secs == -1) {
            if("future".equals(timeType))
                secs = FUTURESECONDS;
            else
                secs = DELAYSECONDS;
        }
        if("class".equals(suptype))
            type = suptype;
        Helper.DEBUG("task time type:" + timeType + " seconds:" + secs);
        // The object keeps the full original name alongside the parsed parts.
        return new TaskObject(taskName, priority, date, type, jobID, subjobID, relPriority, taskID, retry,
                timeType, secs, postCollapse);
    }

    /**
     * Completes a freshly parsed task and places it. First it merges data with the job table, then
     * it resolves resources and the scheduled tree name, then it puts the task into the retry,
     * delay or future tree or tries to start it. A failure in either phase moves the record to
     * FAILED and uncounts the task from its job. A failure in the second phase also removes the
     * task from the scheduled trees.
     */
    private static void processTaskObj(TaskObject taskObj, Queue actualQueue, Queue fromQueue) {
        try {
            // Under the job table lock, the first task of a new or temporary job supplies the job
            // info from its queue record. Later tasks of the job copy job data from the stored
            // record instead of rereading it.
            synchronized(m_jobIDTable) {
                JobIDTableObject jobObj = m_jobIDTable.get(taskObj.getJobID());
                if(jobObj != null) {
                    // job object found
                    if(jobObj.isTemporary()) {
                        // job is temporary, first object, jobinfo has to be
                        // copied
                        taskObj.generateDataFromQueue(actualQueue);
                        taskObj.generateTaskSpecificData();
                        jobObj.setJobInfo(taskObj.getJobInfo());
                        // Once its info is filled, the job record is no longer temporary, so the
                        // next task of the job takes the copy branch.
                        jobObj.setTemporary(false);
                    } else
                        taskObj.copyFromJobObj(jobObj);
                    // Every task registered here is counted on its job. deleteFromJobTable undoes
                    // the count when the task ends or is removed.
                    jobObj.countTask();
                    // check also subjob
                    SubjobIDTableObject subjobObj = jobObj.getSubjobObj(taskObj.getSubjobID());
                    // A known subjob supplies its stored data after the task's own command is
                    // generated. An unknown subjob is created from this task.
                    if(subjobObj != null) {
                        // subjob found
                        taskObj.generateCommandFromQueue(actualQueue);
                        taskObj.generateTaskSpecificData();
                        Helper.DEBUG("NewTaskd", "JOB & SUBJOB found");
                        taskObj.copyFromSubjobObj(subjobObj);
                    } else {
                        // subjob NOT found
                        Helper.DEBUG("NewTaskd", "JOB found, SUBJOB created");
                        taskObj.generateCommandFromQueue(actualQueue);
                        taskObj.generateTaskSpecificData();
                        jobObj.createNewSubjobObj(taskObj);
                    }
                } else {
                    // job not found, job & subjob created
                    Helper.DEBUG("NewTaskd", "JOB & SUBJOB created");
                    taskObj.generateDataFromQueue(actualQueue);
                    taskObj.generateTaskSpecificData();
                    // A new job record takes this task's job info and relative priority.
                    jobObj = new JobIDTableObject(taskObj.getJobInfo(), taskObj.getTaskRelPriority());
                    jobObj.createNewSubjobObj(taskObj);
                    m_jobIDTable.put(taskObj.getJobID(), jobObj);
                }
            }
            // Tasks from the copy branches may still lack both a command and a script class. If
            // so, both are generated here from the queue record.
            if(taskObj.getTaskCommand() == null && taskObj.getTaskScriptClassName() == null) {
                // let's create the command string for the first time
                // and the script name/arguments if not done up till now
                taskObj.generateCommandFromQueue(actualQueue);
                taskObj.generateScriptNameAndArgumentsFromCommand();
            }
        } catch(Throwable th) {
            Helper.ERRORLOG("NewTaskd.main loop", "MAINLOG EXCEPTION in GENERATING DATA FOR NEW OBJECT: "
                    + Helper.throwable2String(th));
            moveToFailed(taskObj, actualQueue);
            deleteFromJobTable(taskObj);
            // A null task skips the resource phase below.
            taskObj = null;
        }
        // now we have created full object

        // we have to handle resources
        try {
            if(taskObj != null) {
                // we have object, let's find out resource numbers
                TreeSet<String> longResourceNames = new TreeSet<String>();
                List<String> actres = taskObj.getTaskOrigResourceNames();
                for(int i = 0; i < actres.size(); i++) {
                    Helper.DEBUG("NewTaskd", "getting ResourceThreadObjects for: " + actres.get(i));
                    List<ResourceThreadObject> rtObjects = ResourceManager.getResourceThreadObjects(actres.get(i));
                    if(rtObjects != null && rtObjects.size() != 0) {
                        longResourceNames.add(rtObjects.get(0).getName());
                        Helper.DEBUG("NewTaskd", "rtObjects for: " + actres.get(i));
                        for(int j = 0; j < rtObjects.size(); j++) {
                            String resName = rtObjects.get(j).getName();
                            // An existing entry is never replaced, because it carries the live
                            // thread counts.
                            synchronized(m_resourceThreadTable) {
                                // If the resource is not in hash table, put into it
                                if(m_resourceThreadTable.get(resName) == null)
                                    m_resourceThreadTable.put(resName, rtObjects.get(j));
                            }
                            taskObj.addToResources(resName);
                        }
                    } else {
                        Helper.DEBUG("NewTaskd", "rtObjects is empty for: " + actres.get(i));
                    }
                }
                // now original values are not needed any more
                taskObj.setOrigResourceNames(null);
                // The scheduled tree name is built from the sorted set of first-matched resource
                // names.
                taskObj.createScheduledTreeName(longResourceNames);
                taskObj.createDuplicateID();
                // A source queue of RETRY sends the task to the retry tree. Otherwise the target
                // queue decides between the delay tree, the future tree, or
                // startOrPutIntoScheduledTree, which starts the task now or parks it.
                if(fromQueue == Queue.RETRY) {
                    synchronized(m_retryTree) {
                        m_retryTree.add(taskObj);
                    }
                    Helper.DEBUG("NewTaskd", "MAINLOG Added to retry tree: " + taskObj.getActFileName());
                } else if(actualQueue == Queue.DELAY) {
                    synchronized(m_delayTree) {
                        m_delayTree.add(taskObj);
                    }
                    Helper.DEBUG("NewTaskd", "MAINLOG Added to delay tree: " + taskObj.getActFileName());
                } else if(actualQueue == Queue.FUTURE) {
                    synchronized(m_futureTree) {
                        m_futureTree.add(taskObj);
                    }
                    Helper.DEBUG("NewTaskd", "MAINLOG Added to future tree: " + taskObj.getActFileName());
                } else
                    startOrPutIntoScheduledTree(taskObj);
            }
        } catch(Throwable th) {
            Helper.ERRORLOG("NewTaskd.main loop", "MAINLOG EXCEPTION in RESOURCE HANDLING/STARTING: "
                    + Helper.throwable2String(th));
            // moveToFailed uses actualQueue, the queue the record was placed in.
            moveToFailed(taskObj, actualQueue);
            deleteFromJobTable(taskObj);
            deleteFromScheduled(taskObj);
            Helper.ERRORLOG("NewTaskd.main loop", "MAINLOG The Object may cause problems about Resource handling!");
            taskObj = null;
        }
    }

    /**
     * Reads every task name in a queue and runs each through getTaskObjectFromQueue and
     * processTaskObj. It holds m_noStart so no task starts from the trees meanwhile. With
     * moveToOtherQueue false, records stay in their queue; with true, they go to DELAY, FUTURE or
     * SCHEDULED by time type. Returns whether at least one task was processed.
     */
    private static boolean processTasksFromQueue(Queue fromQueue, boolean moveToOtherQueue) {
        boolean didSomething = false;
        Queue toQueue = Queue.SCHEDULED;
        if(!moveToOtherQueue)
            toQueue = fromQueue;
        synchronized(m_noStart) {
            String taskName;
            // let's read tasks until interrupted
            String[] taskNames = dbStorage.getTaskNamesFromQueue(fromQueue);
            // An empty or missing list returns at once, which also releases m_noStart.
            if(taskNames == null || taskNames.length < 1)
                return false;
            TaskObject taskObj = null;
            int k;
            // The loop stops between tasks once stop has been called. Remaining names stay in
            // storage.
            for(k = 0; k < taskNames.length && (!isStopped()); k++) {
                taskName = taskNames[k];
                Queue actualQueue = toQueue;
                taskObj = null;
                try {
                    taskObj = getTaskObjectFromQueue(fromQueue, taskName, moveToOtherQueue);
                    // When records are moved, the target queue passed to processTaskObj follows
                    // the time type, matching the queue getTaskObjectFromQueue moved the record
                    // to.
                    if(moveToOtherQueue) {
                        // to queue is with time only if scheduled was the
                        // original one...
                        if("delay".equals(taskObj.getTimetype()))
                            actualQueue = Queue.DELAY;
                        else if("future".equals(taskObj.getTimetype())) {
                            actualQueue = Queue.FUTURE;
                        }
                    }
                } catch(Throwable th) {
                    Helper.ERRORLOG("NewTaskd.main loop", "MAINLOG EXCEPTION in GETTING NEW OBJECT: "
                            + Helper.throwable2String(th));
                    // still, taskobj may be null
                    if(taskObj != null) {
                        moveToFailed(taskObj, fromQueue);
                    }
                    taskObj = null;
                }
                if(taskObj != null) {
                    didSomething = true;
                    processTaskObj(taskObj, actualQueue, fromQueue);
                }
            }
        }
        return didSomething;
    }

    /**
     * Parses a stored task's name. An unparsable name moves the record to FAILED under the same
     * name and returns null. With moveToOtherQueue, delay and future tasks first get their running
     * time set from their seconds and a regenerated name, then the record is moved. A failed move
     * returns null.
     */
    public static TaskObject getTaskObjectFromQueue(Queue fromQueue, String taskName, boolean moveToOtherQueue) throws IOException {
        // generate the taskObject from file name
        TaskObject taskObj = createTaskObjectFromName(taskName);
        if(taskObj == null) {
            // invalid filename, move to failed and continue
            if(dbStorage.moveTask(fromQueue, taskName, Queue.FAILED, taskName))
                Helper.ERRORLOG("PROBLEM in NewTaskd.getTaskObjectFromDir", "INVALID FILENAME (file moved to .failed) :"
                        + taskName + " in folder:" + fromQueue.getName());
            else
                Helper.ERRORLOG("ERROR in NewTaskd.getTaskObjectFromDir",
                        "INVALID FILENAME (COULDN'T move to .failed !!!) :" + taskName + " in folder:"
                                + fromQueue.getName());
            return null;
        }

        // for scheduled task if moved to FUTURE: set calcRunningTime first
        if(moveToOtherQueue) {
            // Tasks with no time type are moved to SCHEDULED under their existing name, since
            // generateName stays false.
            Queue toQueue = Queue.SCHEDULED;
            boolean generateName = false;
            if("delay".equals(taskObj.getTimetype())) {
                toQueue = Queue.DELAY;
                taskObj.calcFutureRunningTime(taskObj.getTimeSeconds());
                generateName = true;
            } else if("future".equals(taskObj.getTimetype())) {
                toQueue = Queue.FUTURE;
                taskObj.calcFutureRunningTime(taskObj.getTimeSeconds());
                generateName = true;
            }

            if(!taskObj.moveFile(fromQueue, toQueue, generateName)) {
                Helper.ERRORLOG("ERROR in NewTaskd.getTaskObjectFromDir", "couldn't rename " + fromQueue.getName() + "/"
                        + taskName + " to " + Queue.SCHEDULED.getName() + "/" + taskName);
                return null;
            }
        }
        return taskObj;
    }

    /*
     * This function gets aggregated data from a queue...
     * 
     * @param session - current user session
     * 
     * @param values - hash table containing all information about job/subjob/task
     * 
     * @param fromQueue - the queue to read from...
     * 
     * @param fields - necessary info fields to be filled
     * 
     * @param type - type of the info (Job/Subjob)
     * 
     * @param jobID - JobID to perform recording on
     * 
     * @param lineCou - actual line count
     * 
     * @param limit - maximum line count
     * 
     * @param filters - current filters set
     * 
     * @return the updated line count
     */
    public static int getAggregatedInfoFromDir(Session session, Hashtable<String, Hashtable<String, Set<String>>> values,
            Queue fromQueue, String[] fields, String type, String jobID, int lineCou, int limit, Properties filters) {
        // At most limit minus lineCou names are examined. Example: lineCou 480, limit 500 and 50
        // stored names give 20. Only names that parse and match jobID add to the count, so the
        // returned count can stay below the limit.
        String[] fileNames = dbStorage.getTaskNamesFromQueue(fromQueue);
        if(fileNames == null || fileNames.length < 1)
            return lineCou;

        int k;
        int num = fileNames.length;
        if(lineCou + num >= limit)
            num = limit - lineCou;
        for(k = 0; k < num && (!isStopped()); k++) {

            String fileName = fileNames[k];
            TaskObject taskObject = null;
            try {
                // get task object from a filename and create on the fly
                taskObject = createTaskObjectFromName(fileName);

                // Full record data is loaded only for tasks of the requested job, or for all tasks
                // when jobID is null.
                if((taskObject != null) && (jobID == null || jobID.equals(taskObject.getJobID()))) {

                    // Load the object's data from the queue
                    taskObject.generateDataFromQueue(fromQueue);
                    taskObject.generateTaskSpecificData();

                    // Tasks that fail the filters still count as lines, so filtering does not
                    // extend the scan.
                    if(taskObject.checkFilters(session, filters, fromQueue)) {
                        taskObject.getAggregatedInfo(values, fields, fromQueue, type);
                    }
                    lineCou++;
                }
            } catch(Throwable e) {
                // An error on one record is logged with its name and the scan goes on.
                Helper.ERRORLOG("NewTaskd.getAggregatedInfoFromDir", "EXCEPTION : " + Helper.toString(e));
                Helper.ERRORLOG("NewTaskd.getAggregatedInfoFromDir", "filename: " + fileName);
            }
        }
        return lineCou;
    }

    public static InfoResultObject getInfoFromDir(Session session, Queue fromQueue, String[] fields, int lineCou, int limit,
            Properties filters) {
        // Performs the same bounded scan as getAggregatedInfoFromDir, but each passing task adds
        // one info line to the content. An empty queue returns empty content with the given count
        // unchanged.
        InfoResultObject res = new InfoResultObject("", lineCou);
        String[] fileNames = dbStorage.getTaskNamesFromQueue(fromQueue);
        if(fileNames == null || fileNames.length < 1)
            return res;
        StringBuffer content = new StringBuffer();

        int k;
        int num = fileNames.length;
        if(lineCou + num >= limit)
            num = limit - lineCou;
        for(k = 0; k < num && (!isStopped()); k++) {
            String fileName = fileNames[k];
            try {
                // get task object from a filename and create on the fly
                TaskObject taskObject = createTaskObjectFromName(fileName);
                if(taskObject != null) {
                    taskObject.generateDataFromQueue(fromQueue);
                    taskObject.generateTaskSpecificData();
                    if(taskObject.checkFilters(session, filters, fromQueue)) {
                        content.append(taskObject.getInfo(fields, fromQueue) + "\n");
                    }
                    lineCou++;
                }
            } catch(Throwable e) {
                Helper.ERRORLOG("NewTaskd.getInfoFromDir", "EXCEPTION: " + Helper.toString(e));
                Helper.ERRORLOG("NewTaskd.getInfoFromDir", "filename: " + fileName);
            }
        }
        res.setContent(content.toString());
        res.setLineCou(lineCou);
        return res;
    }

    /**
     * A task may start only if each of its resources is below its maximum thread count, where -1
     * means unlimited. Example: max 2 with 2 active gives false; max 2 with 1 active passes.
     * Callers that start the task call countThreadForResources within the same lock hold, as
     * willBeStarted does, so two callers cannot both pass for the last slot.
     */
    public static boolean isThreadCanBeStarted(TaskObject taskObj) {
        synchronized(m_resourceThreadTable) {
            Helper.DEBUG("NewTaskd", "isThreadCanBeStarted runs, obj file: " + taskObj.getActFileName());
            Iterator<String> resIter = taskObj.getResourceNames().iterator();
            while(resIter.hasNext()) {
                String res = resIter.next();
                Helper.DEBUG("NewTaskd", "isThreadCanBeStarted examines resource: " + res);
                // Resource names come from processTaskObj, which registered each one in this
                // table.
                ResourceThreadObject rtObject = m_resourceThreadTable.get(res);
                Helper.DEBUG("NewTaskd", "isThreadCanBeStarted max: " + rtObject.getMaxThreadNum() + ", act: "
                        + rtObject.getActThreadNum());
                if(rtObject.getMaxThreadNum() != -1
                        && rtObject.getActThreadNum() >= rtObject.getMaxThreadNum()) {
                    // there will be over max thread count for this
                    // resource
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Increments the active count of each of the task's resources. threadOverForResources undoes
     * this when the task's thread is done.
     */
    public static void countThreadForResources(TaskObject taskObj) {
        synchronized(m_resourceThreadTable) {
            Iterator<String> resIter = taskObj.getResourceNames().iterator();
            while(resIter.hasNext()) {
                String res = resIter.next();
                ResourceThreadObject rtObject = m_resourceThreadTable.get(res);
                rtObject.countThread();
            }
        }
    }

    /**
     * Builds the 14-digit yyyyMMddHHmmss form used in task names, padding each part except the
     * year to two digits. Calendar.MONTH is zero-based, hence the increment.
     */
    public static String calcDayTimeStr(GregorianCalendar cal) {
        String dayStr = "" + cal.get(Calendar.DAY_OF_MONTH);
        if(dayStr.length() == 1)
            dayStr = "0" + dayStr;
        int month = cal.get(Calendar.MONTH);
        month++;
        String monthStr = "" + month;
        if(monthStr.length() == 1)
            monthStr = "0" + monthStr;
        String hourStr = "" + cal.get(Calendar.HOUR_OF_DAY);
        if(hourStr.length() == 1)
            hourStr = "0" + hourStr;
        String minStr = "" + cal.get(Calendar.MINUTE);
        if(minStr.length() == 1)
            minStr = "0" + minStr;
        String secStr = "" + cal.get(Calendar.SECOND);
        if(secStr.length() == 1)
            secStr = "0" + secStr;
        return "" + cal.get(Calendar.YEAR) + monthStr + dayStr + hourStr + minStr + secStr;
    }

    /**
     * Adds the offset in the default time zone. A negative value gives a past time.
     */
    public static String addSecondsToNow(int seconds) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(Calendar.SECOND, seconds);
        return calcDayTimeStr(cal);
    }

    /**
     * Adds a task to the scheduled tree for its resource set, creating and registering the tree if
     * none exists. If the task will become the new top, the tree is taken out of m_scheduledTrees
     * before the add and put back after. That set orders trees by their top task and does not
     * re-sort an element changed in place.
     */
    public static void putIntoScheduledTree(TaskObject taskObj) throws Throwable {
        synchronized(m_scheduledTrees) {
            ScheduledTree actTree = m_treeHash.get(taskObj.getScheduledTreeName());
            if(actTree == null) {
                actTree = new ScheduledTree();
                // A false return means an equal task is already in the tree. It is only logged.
                if(!actTree.m_tree.add(taskObj))
                    Helper.ERRORLOG("couldn't add object (new):" + taskObj.getActFileName() + " to tree:"
                            + taskObj.getScheduledTreeName());
                m_treeHash.put(taskObj.getScheduledTreeName(), actTree);
                m_scheduledTrees.add(actTree);
                Helper.DEBUG("NewTaskd", "Scheduled tree name: " + taskObj.getScheduledTreeName());
            } else {
                Helper.DEBUG("NewTaskd", "Put into scheduled tree, task name:" + taskObj.getActFileName() + " priority:"
                        + taskObj.getTaskPriority() + " Tree Name:" + taskObj.getScheduledTreeName());
                boolean update = false;
                TaskObject first = actTree.m_tree.first();
                if(first != null) {
                    // scheduled tree have to be updated
                    if(taskObj.compareByPriority(first) < 0)
                        update = true;

                    // The removal must run under the old ordering, so it happens before the add
                    // changes the top.
                    if(update) {
                        Helper.DEBUG("NewTaskd",
                                "Re-arrange scheduled tree, because priority on top is:" + first.getTaskPriority()
                                        + " and object's priority is:" + taskObj.getTaskPriority());
                        m_scheduledTrees.remove(actTree);
                    }
                }

                if(!actTree.m_tree.add(taskObj))
                    Helper.ERRORLOG("couldn't add object (existing):" + taskObj.getActFileName() + " to tree:"
                            + taskObj.getScheduledTreeName());

                // Reinsertion places the tree according to its new top priority.
                if(update)
                    m_scheduledTrees.add(actTree);
            }
        }
    }

    /**
     * Checks and claims resource slots in one step under the resource lock, then runs the task on
     * a worker. If any resource is full, the task goes to its scheduled tree instead.
     * willBeStarted also generates the command from the SCHEDULED record and marks the run start.
     */
    public static void startOrPutIntoScheduledTree(TaskObject taskObj) throws Throwable {
        boolean willStart = false;
        synchronized(m_resourceThreadTable) {
            willStart = isThreadCanBeStarted(taskObj);
            if(willStart)
                willBeStarted(taskObj);
        }
        if(willStart) {
            synchronized(m_threads) {
                Helper.DEBUG("NewTaskd", "MAINLOG Thread started for: " + taskObj.getActFileName());
                Thread thread;
                // An idle worker in a timed wait is given the task and woken by interrupt.
                // Otherwise a new worker is named via addThread and started.
                TaskThread taskThread = findSleepingTaskThread();
                if(taskThread != null) {
                    // re-using existing thread, just interrupt it
                    taskThread.reinit(taskObj);
                    taskThread.m_thread.interrupt();
                    Helper.DEBUG("NewTaskd", "MAINLOG Existing (sleeping) Thread name: " + taskThread.getName() + " object:"
                            + taskObj.getActFileName());
                } else {
                    taskThread = new TaskThread(taskObj);
                    thread = new Thread(null, taskThread, taskThread.getName());
                    taskThread.m_thread = thread;
                    addThread(taskThread);
                    thread.start();
                    Helper.DEBUG("NewTaskd", "MAINLOG New Thread name: " + taskThread.getName());
                }
            }
        } else {
            putIntoScheduledTree(taskObj);
            Helper.DEBUG("NewTaskd", "MAINLOG Put to scheduled tree: " + taskObj.getActFileName());
        }
    }

    /**
     * Get a new instantiation or the cached one of a script
     * 
     * @param scriptClassName
     * @return
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public static IMScript getScript(String scriptClassName) throws ClassNotFoundException, InstantiationException,
            IllegalAccessException {
        // Creates one instance per class name with its no-argument constructor, then shares it
        // with every caller. Scripts run by several tasks at once therefore share it. Loading
        // failures propagate and nothing is cached.
        synchronized(m_loadedScripts) {
            // Find out whether the script has been loaded
            IMScript script = m_loadedScripts.get(scriptClassName);
            // If not, then load the class and create a new instantiation
            if(script == null) {
                // Create an object with this name
                @SuppressWarnings({ "unchecked", "rawtypes" })
                Class c = Class.forName(scriptClassName);
                script = (IMScript) c.newInstance();
                m_loadedScripts.put(scriptClassName, script);
            }
            // Return the object
            return script;
        }
    }

    /**
     * Removes a task from its scheduled tree while keeping m_scheduledTrees ordered. A tree whose
     * top may change is taken out of the set before the removal and put back after. Returns
     * whether the task was found; a missing tree or task is logged.
     */
    public static boolean deleteFromScheduled(TaskObject oldTaskObj) {
        boolean removed = false;
        synchronized(m_scheduledTrees) {

            ScheduledTree actTree = m_treeHash.get(oldTaskObj.getScheduledTreeName());
            if(actTree != null && actTree.m_tree != null && actTree.m_tree.size() > 0) {
                // With one task left, the tree leaves both m_scheduledTrees and m_treeHash. If the
                // task turns out not to be in it, the tree is restored to both.
                if(actTree.m_tree.size() == 1) {
                    // only one item, we just can remove from
                    // scheduledTrees, it is definitely at the top
                    boolean suc = m_scheduledTrees.remove(actTree);
                    if(suc != true)
                        Helper.ERRORLOG("NewTaskd", "remove ERROR at Remove from scheduled trees, task name:"
                                + oldTaskObj.getActFileName() + " Tree Name:" + oldTaskObj.getScheduledTreeName());
                    m_treeHash.remove(oldTaskObj.getScheduledTreeName());

                    Helper.DEBUG("NewTaskd", "Remove from scheduled tree (1), task name:"
                            + oldTaskObj.getActFileName() + " priority:" + oldTaskObj.getTaskPriority()
                            + " Tree Name:" + oldTaskObj.getScheduledTreeName());
                    removed = actTree.m_tree.remove(oldTaskObj);
                    if(removed == false) {
                        Helper.ERRORLOG("This task is not in the scheduled tree (1): " + oldTaskObj.getActFileName()
                                + " Tree Name:" + oldTaskObj.getScheduledTreeName());
                        m_treeHash.put(oldTaskObj.getScheduledTreeName(), actTree);
                        m_scheduledTrees.add(actTree);
                    }
                } else {
                    // tree have to be updated
                    TaskObject first = actTree.m_tree.first();
                    boolean update = false;
                    if(first != null) {
                        // A task that ranks equal to the top by priority is treated as the top, so
                        // the tree is re-sorted.
                        if(oldTaskObj.compareByPriority(first) == 0)
                            update = true;
                    }

                    if(update) {
                        Helper.DEBUG(
                                "NewTaskd",
                                "Re-arrange scheduled tree (Remove), because we removed the first item, priority on top is:"
                                        + first.getTaskPriority() + " and object's priority is:"
                                        + oldTaskObj.getTaskPriority());
                        boolean suc = m_scheduledTrees.remove(actTree);
                        if(suc != true)
                            Helper.ERRORLOG("NewTaskd", "remove ERROR at Remove from scheduled trees, task name:"
                                    + oldTaskObj.getActFileName() + " Tree Name:" + oldTaskObj.getScheduledTreeName());
                    }

                    Helper.DEBUG("NewTaskd", "Remove from scheduled tree (2), task name:"
                            + oldTaskObj.getActFileName() + " priority:" + oldTaskObj.getTaskPriority() + " Tree Name:"
                            + oldTaskObj.getScheduledTreeName());
                    removed = actTree.m_tree.remove(oldTaskObj);
                    if(removed == false)
                        Helper.ERRORLOG("This task is not in the scheduled tree (2): " + oldTaskObj.getActFileName()
                                + " Tree Name:" + oldTaskObj.getScheduledTreeName());
                    if(update)
                        m_scheduledTrees.add(actTree);
                }
            } else
                Helper.ERRORLOG("NewTaskd MAINLOG Acttree is NULL! for tree name:" + oldTaskObj.getScheduledTreeName());
        }
        if(removed == false)
            Helper.ERRORLOG("NewTaskd MAINLOG Removing from scheduled tree failed for task:"
                    + oldTaskObj.getActFileName());
        return removed;
    }

    /**
     * Uncounts one task from its job record; an unknown job is ignored. The record itself stays
     * until the main loop finds it old.
     */
    public static void deleteFromJobTable(TaskObject oldTaskObj) {
        synchronized(m_jobIDTable) {
            JobIDTableObject jobObj = m_jobIDTable.get(oldTaskObj.getJobID());
            if(jobObj != null) {
                jobObj.taskOver();
            }
        }
    }

    /**
     * Decrements each resource's active count once a task's thread is done with it.
     */
    public static void threadOverForResources(TaskObject taskObj) {
        synchronized(m_resourceThreadTable) {
            Iterator<String> resIter = taskObj.getResourceNames().iterator();
            while(resIter.hasNext()) {
                String res = resIter.next();
                ResourceThreadObject rtObject = m_resourceThreadTable.get(res);
                rtObject.threadOver();
            }
        }
    }

    /**
     * Claims the resource slots and prepares the task to run. Callers hold m_resourceThreadTable
     * and have just seen isThreadCanBeStarted return true.
     */
    public static void willBeStarted(TaskObject actTaskObj) throws Throwable {
        countThreadForResources(actTaskObj);
        actTaskObj.generateCommandFromQueue(Queue.SCHEDULED);
        actTaskObj.generateScriptNameAndArgumentsFromCommand();
        actTaskObj.setRunStart();
    }

    /**
     * Walks the trees in priority order and starts a new worker for the first tree top whose
     * resources are free, then removes that task from its tree. Only tree tops are tried; lower
     * tasks in the same tree are not considered. Returns true after one start, so callers loop
     * until it returns false.
     */
    public static boolean startNewThreadFromScheduled() throws Throwable {
        // we need to start a thread from the first possible
        // (highest priority), non-over-MaxThreadNum task in
        // scheduled trees
        synchronized(m_scheduledTrees) {
            Iterator<ScheduledTree> treeIter = m_scheduledTrees.iterator();
            while(treeIter.hasNext()) {
                TreeSet<TaskObject> actTree = treeIter.next().m_tree;
                if(!actTree.isEmpty()) {
                    // found a none-empty tree: new thread will be
                    // started from this
                    TaskObject actTaskObj = actTree.first();
                    boolean willStart = false;
                    // syncronization on thread and resource table
                    synchronized(m_resourceThreadTable) {
                        // The check and the claim happen in one lock hold, as in
                        // startOrPutIntoScheduledTree.
                        willStart = isThreadCanBeStarted(actTaskObj);
                        if(willStart)
                            willBeStarted(actTaskObj);
                    }
                    // if we can start, we start the new thread and
                    // delete the task from the scheduled tree
                    if(willStart) {
                        synchronized(m_threads) {
                            // Unlike startOrPutIntoScheduledTree, this always creates a new worker
                            // instead of reusing an idle one.
                            TaskThread thread = new TaskThread(actTaskObj);
                            Thread javaThread = new Thread(null, thread, thread.getName());
                            thread.m_thread = javaThread;
                            addThread(thread);
                            javaThread.start();
                            Helper.DEBUG("NewTaskd",
                                    "MAINLOG startNewThreadFromScheduled - Thread started for: "
                                            + actTaskObj.getActFileName());
                            Helper.DEBUG("NewTaskd", "MAINLOG Thread name: " + thread.getName());
                            // The removal re-sorts m_scheduledTrees. The return right after means
                            // the iterator is never used again.
                            deleteFromScheduled(actTaskObj);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Takes a finished task's result. 0 deletes its record, a negative value moves it to FAILED,
     * and a positive value re-queues it in RETRY retrySec seconds from now with its retry count
     * raised. The task's resource slots are released first. It then picks the next startable
     * scheduled task, preferring one of the same batch, claims its resources and returns it. It
     * returns null when stopped or when nothing can start.
     */
    public static TaskObject getNewObjectForTask(TaskObject oldTaskObj, int result, int retrySec) throws Throwable {
        Helper.DEBUG("NewTaskd", "getNewObjectForTask runs(1)");
        // The record is read before it is deleted or moved, only for the log line.
        String content = dbStorage.readTask(Queue.SCHEDULED, oldTaskObj.getActFileName());
        Helper.INFOLOG(" TASK RUNNINGTIME(nanosec):" + oldTaskObj.getTaskRunningTime() + " Script Class Name:"
                + oldTaskObj.getTaskScriptClassName() + " RESULT:" + result + " Task Content:" + content);
        TaskObject taskObjFound = null;
        // m_noStart keeps the main loop and the queue loaders from starting tasks while slots are
        // released and reassigned.
        synchronized(m_noStart) {
            threadOverForResources(oldTaskObj);

            if(result == 0) {
                // delete the file
                getInfoCollector().taskCompleted(oldTaskObj);
                if(oldTaskObj.deleteFile(Queue.SCHEDULED) != true) {
                    throw new Throwable("getNewObjectForTask: File cannot be deleted: " + oldTaskObj.getActFileName());
                } else
                    deleteFromJobTable(oldTaskObj);
            } else if(result < 0) {
                // move to failed
                getInfoCollector().removeTask(oldTaskObj, Queue.RUNNING);
                if(oldTaskObj.moveFile(Queue.SCHEDULED, Queue.FAILED, true) != true) {
                    throw new Throwable("getNewObjectForTask: File cannot be moved: " + oldTaskObj.getActFileName());
                } else
                    deleteFromJobTable(oldTaskObj);
            } else {
                // retry: move to retry queue and add to retry tree
                getInfoCollector().removeTask(oldTaskObj, Queue.RUNNING);
                oldTaskObj.setRetry(oldTaskObj.getTaskRetry() + 1);
                // Example: retry 1 with retrySec 60 becomes retry 2 with a date 60 seconds from
                // now, which also changes the generated name.
                oldTaskObj.setDateTime(addSecondsToNow(retrySec));
                String newName = oldTaskObj.generateFileName();
                // The stored record is found under its old original name and renamed to the new
                // name in RETRY. Both name fields are then updated to match.
                boolean success = dbStorage.moveTask(Queue.SCHEDULED, oldTaskObj.getOrigFileName(), Queue.RETRY, newName);
                if(success != true)
                    throw new Throwable("getNewObjectForTask: File cannot be moved: " + oldTaskObj.getActFileName());
                oldTaskObj.setActFileName(newName);
                oldTaskObj.setOrigFileName(newName);
                // The relative priority is refreshed from the job table, since it may have changed
                // while the task ran.
                updatePriority(oldTaskObj);
                synchronized(m_retryTree) {
                    m_retryTree.add(oldTaskObj);
                }
                Helper.DEBUG("NewTaskd", "MAINLOG Added to retry tree: " + oldTaskObj.getActFileName());
            }
            // get the first startable task in the scheduled trees
            Helper.DEBUG("NewTaskd", "getNewObjectForTask runs(2)");
            // After stop, the finished task is still recorded, but no new task is handed out.
            if(isStopped())
                return null;
            synchronized(m_scheduledTrees) {
                // The finished task's batch and priority steer the choice of the next task below.
                String batchID = oldTaskObj.getBatchID();
                int oldPri = oldTaskObj.getTaskPriority();
                Iterator<ScheduledTree> treeIter = m_scheduledTrees.iterator();
                while(treeIter.hasNext()) {
                    Helper.DEBUG("NewTaskd", "getNewObjectForTask found a tree");
                    TreeSet<TaskObject> actTree = treeIter.next().m_tree;
                    if(!actTree.isEmpty()) {
                        // found a none-empty tree: new thread will be
                        // started from this
                        TaskObject actTaskObj = actTree.first();
                        if(actTaskObj == null)
                            continue;
                        Helper.DEBUG("NewTaskd", "getNewObjectForTask found an object, filename: "
                                + actTaskObj.getActFileName());
                        boolean willStart = false;
                        // syncronization on thread and resource table
                        synchronized(m_resourceThreadTable) {
                            willStart = isThreadCanBeStarted(actTaskObj);
                        }
                        Helper.DEBUG("NewTaskd", "BATCHLOG getNewObjectForTask Batch id old:" + batchID + " new:"
                                + actTaskObj.getBatchID() + ", old pri:" + oldPri + " new:"
                                + actTaskObj.getTaskPriority());
                        // if the first scheduled task is in a different batch than the
                        // finished one, look for a startable task of the same batch
                        // in the finished task's tree, until the priority changes
                        if(willStart) {
                            // The batch preference applies only when the top task's priority
                            // number is at least the finished one's. Example: the finished task
                            // has priority 5 in batch B, and the top task has priority 5 in batch
                            // C. A startable batch-B task of priority 5 or less in the finished
                            // task's tree is taken instead. The scan stops at the first task
                            // outside that match whose priority is not 5.
                            if(batchID != null && !batchID.equals(actTaskObj.getBatchID())) {
                                if(actTaskObj.getTaskPriority() >= oldPri) {
                                    Helper.DEBUG("NewTaskd", "BATCHLOG getNewObjectForTask Batch detection starts");
                                    // The batch search looks only in the finished task's own
                                    // scheduled tree, in that tree's order.
                                    ScheduledTree batchTree = m_treeHash.get(oldTaskObj.getScheduledTreeName());
                                    if(batchTree != null) {
                                        Iterator<TaskObject> objIter = batchTree.m_tree.iterator();
                                        while(objIter.hasNext()) {
                                            TaskObject batchObj = objIter.next();
                                            if(batchID.equals(batchObj.getBatchID())
                                                    && batchObj.getTaskPriority() <= oldPri) {
                                                Helper.DEBUG("NewTaskd",
                                                        "BATCHLOG getNewObjectForTask Batch detection found an object, filename: "
                                                                + batchObj.getActFileName());
                                                boolean batchStart = false;
                                                synchronized(m_resourceThreadTable) {
                                                    batchStart = isThreadCanBeStarted(batchObj);
                                                    if(batchStart) {
                                                        willStart = true;
                                                        actTaskObj = batchObj;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                if(batchObj.getTaskPriority() != oldPri) {
                                                    Helper.DEBUG(
                                                            "NewTaskd",
                                                            "BATCHLOG getNewObjectForTask Batch detection stopped because of priority: "
                                                                    + batchObj.getActFileName());
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if(willStart) {
                            // actTaskObj contains the task which can be given to the thread
                            synchronized(m_resourceThreadTable) {
                                // checked again: a thread may have started on the resources meanwhile
                                if(!isThreadCanBeStarted(actTaskObj))
                                    continue;
                                willBeStarted(actTaskObj);
                            }
                            Helper.DEBUG("NewTaskd", "getNewObjectForTask can give the object to thread");
                            // Removing the task also re-sorts m_scheduledTrees. The loop breaks
                            // right after, so the iterator is not used again.
                            if(deleteFromScheduled(actTaskObj))
                                Helper.DEBUG("deleteFromScheduled OK for task:" + actTaskObj.getActFileName());
                            taskObjFound = actTaskObj;
                            break;
                        }
                    }
                }
                // Once a task is taken for this worker, any further tasks whose resources are free
                // get new workers.
                if(taskObjFound != null) {
                    // an object was found to give to the thread...
                    // now start new thread if there is something to start
                    while(startNewThreadFromScheduled()) {
                    }
                }
                return taskObjFound;
            }
        }
    }

    /**
     * Logs every retry task's date and name in tree order, under the retry tree's lock.
     */
    private static void dumpRetryTree() {
        synchronized(m_retryTree) {
            Helper.DEBUG("NewTaskd", "MAINLOG dumpRetryTree STARTS -----------------------------");
            Iterator<TaskObject> iter = m_retryTree.iterator();
            while(iter.hasNext()) {
                TaskObject actObj = iter.next();
                Helper.DEBUG("NewTaskd", "MAINLOG dumpRetryTree, obj date: " + actObj.getDateTime()
                        + ", actfilename: " + actObj.getActFileName());
            }
            Helper.DEBUG("NewTaskd", "MAINLOG dumpRetryTree -----------------------------  ENDS");
        }
    }

    /**
     * Make sure the priority of the task object is the same as that of the job object...
     * 
     * @param taskObj
     */
    public static void updatePriority(TaskObject taskObj) {
        // Example: a job relative priority of 3 with a subjob priority of 7 gives 7. A subjob at
        // Integer.MAX_VALUE, or no subjob record, gives 3. An unknown job leaves the task
        // unchanged.
        synchronized(m_jobIDTable) {
            JobIDTableObject jobObj = m_jobIDTable.get(taskObj.getJobID());
            if(jobObj != null) {
                // default: copy from jobobj
                taskObj.setRelPriority(jobObj.getRelPriority());
                // if the subjob has its own relative priority, use that
                // (Integer.MAX_VALUE means not set)
                SubjobIDTableObject subjobObj = jobObj.getSubjobObj(taskObj.getSubjobID());
                if(subjobObj != null)
                    if(subjobObj.getRelPriority() != Integer.MAX_VALUE)
                        taskObj.setRelPriority(subjobObj.getRelPriority());

            }
        }
    }

    /**
     * Moves every stored task of the job between queues, optionally narrowed by subjob and task,
     * where null matches all. jobID must not be null. Tasks moved to SCHEDULED are processed
     * again, so they re-enter the job table and the scheduled trees or start.
     */
    public static void moveFiles(Queue fromQueue, Queue toQueue, String jobID, String subjobID, String taskID)
            throws Throwable {
        String[] taskNames = dbStorage.getTaskNamesFromQueue(fromQueue);
        if(taskNames == null)
            return;
        TaskObject taskObj;
        for(int i = 0; i < taskNames.length; i++) {
            String taskName = taskNames[i];
            taskObj = createTaskObjectFromName(taskName);
            if(taskObj != null && jobID.equals(taskObj.getJobID())
                    && (subjobID == null || subjobID.equals(taskObj.getSubjobID()))
                    && (taskID == null || taskID.equals(taskObj.getTaskID()))) {
                taskObj.moveFile(fromQueue, toQueue);

                // add it back to scheduled: only if the dest was scheduled...
                if(toQueue == Queue.SCHEDULED)
                    processTaskObj(taskObj,Queue.SCHEDULED,Queue.SCHEDULED);
            }
        }
    }

    /**
     * Recreates a directory by moving its files to dir plus CHECKDIR_TEMPPOSTFIX, removing dir,
     * and moving the files back. It returns false at the first of those three steps that fails,
     * leaving the files where that step left them. A failure to remove the temp directory
     * afterwards is only logged and still returns true.
     */
    public static boolean cleanDir(String dir) throws IOException {
        String temp = dir + CHECKDIR_TEMPPOSTFIX;
        boolean success = Helper.renameAllFiles(dir, temp);

        if(success != true) {
            Helper.ERRORLOG("Couldn't copy from dir: " + dir + " to temp: " + temp);
            return false;
        } else {
            // We first remove, then rename existing dir into temp
            success = Helper.removeDirectoryRecursively(dir);

            if(success != true) {
                Helper.ERRORLOG("Couldn't remove dir: " + dir);
                return false;
            } else {
                // Let's rename temp dir back into the old one
                success = Helper.renameAllFiles(temp, dir);
                if(success != true) {
                    Helper.ERRORLOG("Couldn't copy from temp: " + temp + " to dir: " + dir);
                    return false;
                } else {
                    success = Helper.removeDirectoryRecursively(temp);
                    if(success != true)
                        Helper.ERRORLOG("Couldn't remove temp: " + temp);
                }
            }
        }
        return true;
    }

    /**
     * runs the cleanup commands of the tasks that are in the specified queue
     * 
     * @param fromQueue
     *            the queue
     * @param jobID
     *            the jobID
     * @param subjobID
     *            the subjobID
     * @param taskID
     *            the taskID
     * @throws Throwable
     */
    public static void runCleanup(Queue fromQueue, String jobID, String subjobID, String taskID) throws Throwable {
        // Unlike the other job filters, the subjob filter matches any subjob derived from the
        // given one according to isDerivedFrom. Each match has its command and script rebuilt from
        // the stored record before its cleanup runs. Only FAILED and SUSPENDED tasks are also
        // dropped from the info collector.
        String[] taskNames = dbStorage.getTaskNamesFromQueue(fromQueue);
        if(taskNames == null)
            return;
        for(int i = 0; i < taskNames.length; i++) {
            String fileName = taskNames[i];
            TaskObject taskObj = createTaskObjectFromName(fileName);
            if(taskObj != null && jobID.equals(taskObj.getJobID())
                    && (subjobID == null || isDerivedFrom(taskObj.getSubjobID(), subjobID))
                    && (taskID == null || taskID.equals(taskObj.getTaskID()))) {
                taskObj.generateCommandFromQueue(fromQueue);
                taskObj.generateScriptNameAndArgumentsFromCommand();
                taskObj.runCleanup();
                if(Queue.FAILED == fromQueue || Queue.SUSPENDED == fromQueue)
                    getInfoCollector().removeTask(taskObj, fromQueue);
            }
        }
    }

    /**
     * Sets a relative priority for a job, a subjob or one task. It holds every queue lock in the
     * shared nesting order, so no task moves between queues meanwhile. Every matching task in the
     * threads and trees gets the new priority and a regenerated name. Returns false if anything
     * throws.
     */
    public static boolean changeRelPriority(String jobID, int relPri, String subjobID, String taskID) {
        try {
            synchronized(m_useractions) {
                synchronized(m_retryTree) {
                    synchronized(m_delayTree) {
                        synchronized(m_futureTree) {
                            synchronized(m_scheduledTrees) {
                                synchronized(m_jobIDTable) {
                                    synchronized(m_resourceThreadTable) {
                                        Helper.DEBUG("NewTaskd", "MAINLOG RelPri is changing for Job: " + jobID
                                                + ", Subjob: " + subjobID + ", Task: " + taskID + " to: " + relPri);
                                        // Subjob "0" is the parser's default, so it is widened to
                                        // all subjobs.
                                        if("0".equals(subjobID))
                                            subjobID = null;
                                        getInfoCollector().setRelPriority(relPri, jobID, subjobID);
                                        // Job and subjob records change only when no task ID is
                                        // given; a single-task change affects just the matching
                                        // task objects.
                                        if(taskID == null) {
                                            JobIDTableObject jobObj = m_jobIDTable.get(jobID);
                                            // An unknown job gets a record carrying only the
                                            // priority, so later tasks of that job find it in the
                                            // job table.
                                            if(jobObj == null) {
                                                jobObj = new JobIDTableObject(relPri);
                                                m_jobIDTable.put(jobID, jobObj);
                                            } else {
                                                // change relpri for subjobs
                                                if(subjobID == null) {
                                                    // sets the default
                                                    // value
                                                    jobObj.setRelPriority(relPri);
                                                    // and for all of the
                                                    // subjobs
                                                    Enumeration<String> eSubjobID = jobObj.getSubjobIDTable().keys();
                                                    while(eSubjobID.hasMoreElements()) {
                                                        String actSubjobID = eSubjobID.nextElement();
                                                        SubjobIDTableObject actSubjob = jobObj.getSubjobIDTable().get(actSubjobID);
                                                        if(actSubjob != null) {
                                                            actSubjob.setRelPriority(relPri);
                                                        }
                                                    }
                                                } else {
                                                    Enumeration<String> eSubjobID = jobObj.getSubjobIDTable().keys();
                                                    while(eSubjobID.hasMoreElements()) {
                                                        String actSubjobID = eSubjobID.nextElement();
                                                        // set by subjobID (rel
                                                        // pri only for those
                                                        // who match...
                                                        if(subjobID == null || subjobID.equals(actSubjobID)) {
                                                            SubjobIDTableObject actSubjob = jobObj.getSubjobIDTable().get(actSubjobID);
                                                            if(actSubjob != null) {
                                                                actSubjob.setRelPriority(relPri);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // running queue
                                        synchronized(m_threads) {
                                            Enumeration<TaskThread> eThread = m_threads.elements();
                                            while(eThread.hasMoreElements()) {
                                                TaskThread thread = eThread.nextElement();
                                                TaskObject actTaskObj = thread.getTaskObj();
                                                if(actTaskObj != null && jobID.equals(actTaskObj.getJobID())
                                                        && (subjobID == null || subjobID.equals(actTaskObj.getSubjobID()))
                                                        && (taskID == null || taskID.equals(actTaskObj.getTaskID()))) {
                                                    // For running tasks, only the in-memory priority and
                                                    // current name are changed.
                                                    actTaskObj.setRelPriority(relPri);
                                                    actTaskObj.setActFileName(actTaskObj.generateFileName());
                                                }
                                            }
                                        }

                                        // scheduled queue
                                        // collect first: the trees must not be
                                        // modified while iterating
                                        ArrayList<TaskObject> tmpList = new ArrayList<TaskObject>();
                                        // Matches are collected first, because the trees are
                                        // re-sorted when tasks leave and re-enter them.
                                        Iterator<ScheduledTree> treeIter = m_scheduledTrees.iterator();
                                        while(treeIter.hasNext()) {
                                            TreeSet<TaskObject> actTree = treeIter.next().m_tree;

                                            if(!actTree.isEmpty()) {
                                                Iterator<TaskObject> jobIter = actTree.iterator();
                                                while(jobIter.hasNext()) {
                                                    TaskObject actTaskObj = jobIter.next();
                                                    if(jobID.equals(actTaskObj.getJobID())
                                                            && (subjobID == null || subjobID.equals(actTaskObj
                                                                    .getSubjobID()))
                                                            && (taskID == null || taskID.equals(actTaskObj.getTaskID()))) {
                                                        tmpList.add(actTaskObj);
                                                    }
                                                }
                                            }
                                        }

                                        Iterator<TaskObject> tmpIter = tmpList.iterator();
                                        while(tmpIter.hasNext()) {
                                            TaskObject actTaskObj = tmpIter.next();
                                            // Each task leaves and re-enters its scheduled tree,
                                            // because the trees order by priority and must not see
                                            // a key change in place.
                                            deleteFromScheduled(actTaskObj);
                                            // set relPri and fileName
                                            actTaskObj.setRelPriority(relPri);
                                            actTaskObj.setActFileName(actTaskObj.generateFileName());
                                            // put back (insertation into the
                                            // tree with the new value)
                                            putIntoScheduledTree(actTaskObj);

                                        }

                                        // delay queue
                                        Iterator<TaskObject> iter = m_delayTree.iterator();
                                        // These trees are ordered through compareByDate, and their
                                        // tasks are updated in place without removal.
                                        while(iter.hasNext()) {
                                            TaskObject actTaskObj = iter.next();
                                            if(jobID.equals(actTaskObj.getJobID())
                                                    && (subjobID == null || subjobID.equals(actTaskObj.getSubjobID()))
                                                    && (taskID == null || taskID.equals(actTaskObj.getTaskID()))) {
                                                actTaskObj.setRelPriority(relPri);
                                                actTaskObj.setActFileName(actTaskObj.generateFileName());
                                            }
                                        }

                                        // future queue
                                        iter = m_futureTree.iterator();
                                        while(iter.hasNext()) {
                                            TaskObject actTaskObj = iter.next();
                                            if(jobID.equals(actTaskObj.getJobID())
                                                    && (subjobID == null || subjobID.equals(actTaskObj.getSubjobID()))
                                                    && (taskID == null || taskID.equals(actTaskObj.getTaskID()))) {
                                                actTaskObj.setRelPriority(relPri);
                                                actTaskObj.setActFileName(actTaskObj.generateFileName());
                                            }
                                        }

                                        // retry queue
                                        iter = m_retryTree.iterator();
                                        while(iter.hasNext()) {
                                            TaskObject actTaskObj = iter.next();
                                            if(jobID.equals(actTaskObj.getJobID())
                                                    && (subjobID == null || subjobID.equals(actTaskObj.getSubjobID()))
                                                    && (taskID == null || taskID.equals(actTaskObj.getTaskID()))) {
                                                actTaskObj.setRelPriority(relPri);
                                                actTaskObj.setActFileName(actTaskObj.generateFileName());
                                            }
                                        }
                                        Helper.DEBUG("NewTaskd", "MAINLOG RelPri change Done for Job: " + jobID
                                                + ", Subjob: " + subjobID + ", Task: " + taskID + " to: " + relPri);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return true;
        } catch(Throwable th) {
            Helper.defaultCatch(th);
            return false;
        }
    }

    /**
     * Marks the matching tasks of one date-ordered tree as suspended in the info collector, then
     * removes them from the tree and uncounts them from their jobs. Removal waits until the scan
     * ends, because a TreeSet iterator fails on structural change. The stored records are not
     * moved here; suspend moves them all in one storage call. The caller holds the tree's lock.
     */
    public static void suspendFromTree(InfoTreeSet<TaskObject> tree, Queue queue, String jobID, String subjobID,
            String taskID) {
        ArrayList<TaskObject> tmpList = new ArrayList<TaskObject>();
        Iterator<TaskObject> iter = tree.iterator();
        TaskObject actTaskObj;
        while(iter.hasNext()) {
            actTaskObj = iter.next();
            if(jobID.equals(actTaskObj.getJobID())
                    && (subjobID == null || subjobID.equals(actTaskObj.getSubjobID()))
                    && (taskID == null || taskID.equals(actTaskObj.getTaskID()))) {
                // move task to suspended in the info collector
                getInfoCollector().moveTask(actTaskObj, queue, Queue.SUSPENDED);
                tmpList.add(actTaskObj);
            }
        }
        TaskObject tmpTaskObj;
        Iterator<TaskObject> tmpIter = tmpList.iterator();
        while(tmpIter.hasNext()) {
            tmpTaskObj = tmpIter.next();
            tree.remove(tmpTaskObj);
            deleteFromJobTable(tmpTaskObj);
        }
    }

    /**
     * Takes matching tasks out of the scheduled, retry, delay and future trees. It then moves
     * their records to SUSPENDED in one storage call that skips tasks currently running. Running
     * tasks are not interrupted. Returns false on any exception, and changes made before it stay
     * in place.
     */
    public static boolean suspend(String jobID, String subjobID, String taskID) {
        synchronized(m_useractions) {
            synchronized(m_retryTree) {
                synchronized(m_delayTree) {
                    synchronized(m_futureTree) {
                        synchronized(m_scheduledTrees) {
                            synchronized(m_jobIDTable) {
                                synchronized(m_resourceThreadTable) {
                                    try {
                                        Helper.DEBUG("NewTaskd", "MAINLOG suspend is running for Job: " + jobID
                                                + ", Subjob: " + subjobID + ", Task: " + taskID);
                                        // from scheduled
                                        long date0 = System.nanoTime();
                                        ArrayList<TaskObject> tmpList = new ArrayList<TaskObject>();
                                        Iterator<ScheduledTree> treeIter = m_scheduledTrees.iterator();
                                        while(treeIter.hasNext()) {
                                            TreeSet<TaskObject> actTree = treeIter.next().m_tree;
                                            if(!actTree.isEmpty()) {
                                                Iterator<TaskObject> jobIter = actTree.iterator();
                                                while(jobIter.hasNext()) {
                                                    TaskObject actTaskObj = jobIter.next();
                                                    if(jobID.equals(actTaskObj.getJobID())
                                                            && (subjobID == null || subjobID.equals(actTaskObj
                                                                    .getSubjobID()))
                                                            && (taskID == null || taskID.equals(actTaskObj.getTaskID()))) {
                                                        getInfoCollector().moveTask(actTaskObj, Queue.SCHEDULED,
                                                                Queue.SUSPENDED);
                                                        tmpList.add(actTaskObj);
                                                    }
                                                }
                                            }
                                        }
                                        long date1 = System.nanoTime();
                                        Helper.DEBUG("NewTaskd", "MAINLOG suspend time sch info: " + (date1 - date0));
                                        date0 = System.nanoTime();
                                        TaskObject tmpTaskObj;
                                        Iterator<TaskObject> tmpIter = tmpList.iterator();
                                        while(tmpIter.hasNext()) {
                                            tmpTaskObj = tmpIter.next();
                                            deleteFromScheduled(tmpTaskObj);
                                            deleteFromJobTable(tmpTaskObj);
                                        }
                                        date1 = System.nanoTime();
                                        Helper.DEBUG("NewTaskd", "MAINLOG suspend time sch trees: " + (date1 - date0));
                                        // from retry, delay and future
                                        suspendFromTree(m_retryTree, Queue.RETRY, jobID, subjobID, taskID);
                                        suspendFromTree(m_delayTree, Queue.DELAY, jobID, subjobID, taskID);
                                        suspendFromTree(m_futureTree, Queue.FUTURE, jobID, subjobID, taskID);
                                        // move them in the database, except the running tasks
                                        synchronized(m_threads) {
                                            long date2 = System.nanoTime();
                                            // Running task IDs arrive as a quoted list such as "
                                            // 'T1', 'T2'", or null. The source queues are passed
                                            // as a quoted list of names for the storage to match.
                                            String except = getRunningTaskIDs();
                                            String fromQueues = "'" + Queue.SCHEDULED.getName() + "', '"
                                                    + Queue.RETRY.getName() + "', '" + Queue.DELAY.getName() + "', '"
                                                    + Queue.FUTURE.getName() + "'";
                                            getStorage().move(jobID, subjobID, taskID, except, fromQueues,
                                                            Queue.SUSPENDED);
                                            long date3 = System.nanoTime();
                                            Helper.DEBUG("NewTaskd",
                                                    "MAINLOG suspend time sch database: " + (date3 - date2));
                                        }
                                    } catch(Throwable e) {
                                        Helper.DEBUG("NewTaskd", "MAINLOG Exception at suspend: "
                                                + Helper.throwable2String(e));
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reads the job, subjob and task IDs from a task name and reschedules exactly that task. An
     * unparsable name or a stopped daemon gives false.
     */
    public static boolean schedule(String taskName) {
        if(isStopped())
            return false;
        TaskObject obj = createTaskObjectFromName(taskName);
        if(obj != null)
            return schedule(obj.getJobID(), obj.getSubjobID(), obj.getTaskID());
        else
            return false;
    }

    /**
     * Brings matching tasks back to run. Retry tasks are moved to SCHEDULED and started or parked
     * at once. Failed and suspended records are moved by moveFiles, which reprocesses them.
     * m_noStart is taken first so the main loop cannot start the same retry tasks meanwhile.
     * Returns false when stopped or on any exception.
     */
    public static boolean schedule(String jobID, String subjobID, String taskID) {
        if(isStopped())
            return false;
        synchronized(m_noStart) {
            synchronized(m_useractions) {
                synchronized(m_retryTree) {
                    synchronized(m_scheduledTrees) {
                        synchronized(m_jobIDTable) {
                            synchronized(m_resourceThreadTable) {
                                try {
                                    Helper.DEBUG("NewTaskd", "MAINLOG schedule is running for Job: " + jobID
                                            + ", Subjob: " + subjobID + ", Task: " + taskID);
                                    // from retry
                                    ArrayList<TaskObject> tmpList = new ArrayList<TaskObject>();
                                    Iterator<TaskObject> iter = m_retryTree.iterator();
                                    TaskObject actTaskObj;
                                    while(iter.hasNext()) {
                                        actTaskObj = iter.next();
                                        if(jobID.equals(actTaskObj.getJobID())
                                                && (subjobID == null || subjobID.equals(actTaskObj.getSubjobID()))
                                                && (taskID == null || taskID.equals(actTaskObj.getTaskID()))) {
                                            // A retry task whose record cannot be moved is dropped
                                            // from the retry tree, and its record stays in RETRY.
                                            if(actTaskObj.moveFile(Queue.RETRY, Queue.SCHEDULED, true)) {
                                                tmpList.add(actTaskObj);
                                            } else {
                                                // could not move, strange
                                                iter.remove();
                                            }
                                        }
                                    }
                                    Iterator<TaskObject> tmpIter = tmpList.iterator();
                                    while(tmpIter.hasNext()) {
                                        TaskObject retryObj = tmpIter.next();
                                        // Removal from m_retryTree waits until this second loop,
                                        // so the first scan's iterator stays valid.
                                        m_retryTree.remove(retryObj);
                                        startOrPutIntoScheduledTree(retryObj);
                                    }
                                    // manual handling for failed and suspended
                                    moveFiles(Queue.FAILED, Queue.SCHEDULED, jobID, subjobID, taskID);
                                    moveFiles(Queue.SUSPENDED, Queue.SCHEDULED, jobID, subjobID, taskID);
                                } catch(Throwable e) {
                                    Helper.DEBUG("NewTaskd", "MAINLOG Exception at schedule: "
                                            + Helper.throwable2String(e));
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    public static boolean delete(String taskName) {
        if(isStopped())
            return false;
        // Reads the job, subjob and task IDs from a task name and deletes exactly that task. An
        // unparsable name or a stopped daemon gives false.
        TaskObject obj = createTaskObjectFromName(taskName);
        if(obj != null)
            return delete(obj.getJobID(), obj.getSubjobID(), obj.getTaskID());
        else
            return false;
    }

    /**
     * Example: running tasks T1 and T2 give " 'T1', 'T2'" with a leading space, and no running
     * task gives null. This reads m_threads without locking it, so callers hold m_threads, as
     * suspend and delete do.
     */
    public static String getRunningTaskIDs() {
        TaskObject actTaskObj;
        StringBuffer runningTasks = new StringBuffer();
        Enumeration<TaskThread> eThread = m_threads.elements();
        while(eThread.hasMoreElements()) {
            TaskThread thread = eThread.nextElement();
            actTaskObj = thread.getTaskObj();
            if(actTaskObj != null) {
                runningTasks.append(", '").append(actTaskObj.getTaskID()).append("'");
            }
        }
        String IDs = null;
        if(runningTasks.length() > 0)
            IDs = runningTasks.toString().substring(1);
        return IDs;
    }

    /**
     * Delete the task objects from the tree, given its job, subjob and task ID
     */
    public static void deleteFromTree(InfoTreeSet<TaskObject> tree, String jobID, String subjobID, String taskID) {
        // Runs each matching task's cleanup during the scan, then removes the tasks and uncounts
        // them from their jobs. The caller holds the tree's lock.
        ArrayList<TaskObject> tmpList = new ArrayList<TaskObject>();
        Iterator<TaskObject> iter = tree.iterator();
        TaskObject actTaskObj;
        while(iter.hasNext()) {
            actTaskObj = iter.next();
            if(jobID.equals(actTaskObj.getJobID())
                    && (subjobID == null || subjobID.equals(actTaskObj.getSubjobID()))
                    && (taskID == null || taskID.equals(actTaskObj.getTaskID()))) {
                actTaskObj.runCleanup();
                tmpList.add(actTaskObj);
            }
        }
        TaskObject tmpTaskObj;
        Iterator<TaskObject> tmpIter = tmpList.iterator();
        while(tmpIter.hasNext()) {
            tmpTaskObj = tmpIter.next();
            tree.remove(tmpTaskObj);
            deleteFromJobTable(tmpTaskObj);
        }
    }

    /**
     * Deletes matching tasks everywhere except running ones. Cleanup runs for every matching tree
     * task and for SUSPENDED and FAILED records, and tree entries and job counts are removed.
     * Storage then deletes the records, skipping running task IDs, and the info collector may drop
     * the job. Returns false on any exception, and earlier steps stay done.
     */
    public static boolean delete(String jobID, String subjobID, String taskID) {
        synchronized(m_useractions) {
            synchronized(m_retryTree) {
                synchronized(m_delayTree) {
                    synchronized(m_futureTree) {
                        synchronized(m_scheduledTrees) {
                            synchronized(m_jobIDTable) {
                                synchronized(m_resourceThreadTable) {
                                    try {
                                        Helper.DEBUG("NewTaskd", "MAINLOG delete is running for Job: " + jobID
                                                + ", Subjob: " + subjobID + ", Task: " + taskID);
                                        // from scheduled
                                        ArrayList<TaskObject> tmpList = new ArrayList<TaskObject>();
                                        Iterator<ScheduledTree> treeIter = m_scheduledTrees.iterator();
                                        while(treeIter.hasNext()) {
                                            TreeSet<TaskObject> actTree = treeIter.next().m_tree;
                                            if(!actTree.isEmpty()) {
                                                Iterator<TaskObject> jobIter = actTree.iterator();
                                                while(jobIter.hasNext()) {
                                                    TaskObject actTaskObj = jobIter.next();
                                                    if(jobID.equals(actTaskObj.getJobID())
                                                            && (subjobID == null || subjobID.equals(actTaskObj
                                                                    .getSubjobID()))
                                                            && (taskID == null || taskID.equals(actTaskObj.getTaskID()))) {
                                                        tmpList.add(actTaskObj);
                                                        Helper.DEBUG("NewTaskd", "MAINLOG delete before cleanup");
                                                        long date0 = System.nanoTime();
                                                        // Cleanup runs while all queue locks are held, so
                                                        // scheduling waits for the whole of a slow cleanup.
                                                        actTaskObj.runCleanup();
                                                        long date1 = System.nanoTime();
                                                        Helper.DEBUG("NewTaskd", "MAINLOG delete cleanup time: "
                                                                + (date1 - date0));
                                                    }
                                                }
                                            }
                                        }
                                        Helper.DEBUG("NewTaskd", "MAINLOG delete after scheduled database");
                                        TaskObject tmpTaskObj;
                                        Iterator<TaskObject> tmpIter = tmpList.iterator();
                                        while(tmpIter.hasNext()) {
                                            tmpTaskObj = tmpIter.next();
                                            deleteFromScheduled(tmpTaskObj);
                                            deleteFromJobTable(tmpTaskObj);
                                        }
                                        Helper.DEBUG("NewTaskd", "MAINLOG delete after scheduled trees");
                                        // from retry, delay and future,
                                        // with cleaning up
                                        deleteFromTree(m_retryTree, jobID, subjobID, taskID);
                                        deleteFromTree(m_delayTree, jobID, subjobID, taskID);
                                        deleteFromTree(m_futureTree, jobID, subjobID, taskID);
                                        runCleanup(Queue.SUSPENDED, jobID, subjobID, taskID);

                                        runCleanup(Queue.FAILED, jobID, subjobID, taskID);

                                        // delete in the database, except the running tasks
                                        long date0 = System.nanoTime();
                                        synchronized(m_threads) {
                                            String except = getRunningTaskIDs();
                                            getStorage().delete(jobID, subjobID, taskID, except);
                                            long date1 = System.nanoTime();
                                            Helper.DEBUG("MAINLOG delete dbase delete time:" + (date1 - date0));
                                        }
                                        getInfoCollector().removeJobIfNeeded(jobID);

                                    } catch(Throwable e) {
                                        Helper.ERRORLOG("NewTaskd", "Exception at delete: " + Helper.throwable2String(e));
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * IDs have the form level[_path]. A child derives from a parent when its level is at least the
     * parent's and its path starts with the parent's path. Example: child "3_1_2" and parent "2_1"
     * give true; parent "2" with no path accepts any child of level 2 or more. Non-numeric levels
     * count as 0.
     */
    public static boolean isDerivedFrom(String childID, String parentID) {
        int childLevelPos = childID.indexOf('_');
        String childLevelStr, childOther;
        if(childLevelPos == -1) {
            childLevelStr = childID;
            childOther = "";
        } else {
            childLevelStr = childID.substring(0, childLevelPos);
            childOther = childID.substring(childLevelPos + 1);
        }
        int childLevel = 0;
        try {
            childLevel = Integer.parseInt(childLevelStr);
        } catch(Throwable e) {
            // this is ok, invalid number
        }

        int parentLevelPos = parentID.indexOf('_');
        String parentLevelStr, parentOther;
        if(parentLevelPos == -1) {
            parentLevelStr = parentID;
            parentOther = "";
        } else {
            parentLevelStr = parentID.substring(0, parentLevelPos);
            parentOther = parentID.substring(parentLevelPos + 1);
        }
        int parentLevel = 0;
        try {
            parentLevel = Integer.parseInt(parentLevelStr);
        } catch(Throwable e) {
            // this is ok, invalid number
        }
        if(childLevel >= parentLevel && ("".equals(parentOther) || childOther.startsWith(parentOther)))
            return true;
        else
            return false;
    }

    /**
     * Only workers in TIMED_WAITING with no task are reused; a worker holding a task, or waiting
     * without a timeout, is skipped. Callers hold m_threads.
     */
    public static TaskThread findSleepingTaskThread() {
        Enumeration<TaskThread> eThread = m_threads.elements();
        while(eThread.hasMoreElements()) {
            TaskThread taskThread = eThread.nextElement();
            if(taskThread.m_thread != null
                    && taskThread.m_thread.getState() == Thread.State.TIMED_WAITING) {
                // only a waiting thread without a task object can be reused
                if(taskThread.getTaskObj() == null) {
                    return taskThread;
                }
            }
        }
        return null;
    }

    /**
     * Names each worker "MyThread-" plus the counter and registers it under that name. Example:
     * counter 4 gives "MyThread-4" and then becomes 5. At Integer.MAX_VALUE - 1 the counter resets
     * to 0 instead of overflowing.
     */
    public static void addThread(TaskThread thread) {
        synchronized(m_threads) {
            String name = "MyThread-" + m_threadCounter;
            m_threads.put(name, thread);
            thread.setName(name);
            if(m_threadCounter >= (Integer.MAX_VALUE - 1))
                m_threadCounter = 0;
            else
                m_threadCounter++;
        }
    }

    /**
     * Removes a worker by the name addThread gave it; an unknown name changes nothing.
     */
    public static void removeThread(String threadName) {
        synchronized(m_threads) {
            m_threads.remove(threadName);
        }
    }

    /**
     * Appends a separator and then the SQL-encoded value; null appends only the separator, giving
     * an empty column. Every value, including the first, is preceded by the separator, which is
     * why consumers drop the first character of each line.
     */
    public static void addToInfo(StringBuffer info, String toadd) {
        if(toadd == null)
            info.append(INFO_SEPARATOR);
        else
            info.append(INFO_SEPARATOR + Helper.sqlEncode(toadd));
    }

    /**
     * Takes a snapshot of the tasks held by workers under m_threads; later thread changes do not
     * alter the list.
     */
    public static List<TaskObject> getRunningTasks() {
        List<TaskObject> tasks = new ArrayList<TaskObject>();
        TaskObject actTaskObj;
        synchronized(m_threads) {
            for(TaskThread thread : m_threads.values()) {
                actTaskObj = thread.getTaskObj();
                if(actTaskObj != null) {
                    tasks.add(actTaskObj);
                }
            }
        }
        return tasks;
    }

    /**
     * The visitor runs while m_threads is held, so it must not wait on work that needs that lock
     * from another thread.
     */
    public static void visitRunningTasks(TaskVisitor visitor) {
        TaskObject actTaskObj;
        synchronized(m_threads) {
            for(TaskThread thread : m_threads.values()) {
                actTaskObj = thread.getTaskObj();
                if(actTaskObj != null) {
                    visitor.visitTask(actTaskObj);
                }
            }
        }
    }

    /**
     * Flattens all scheduled trees into one list, in tree order and then in each tree's order.
     */
    public static List<TaskObject> getScheduledTasks() {
        List<TaskObject> tasks = new ArrayList<TaskObject>();
        synchronized(m_scheduledTrees) {
            for(ScheduledTree actTree : m_scheduledTrees) {
                if(!actTree.m_tree.isEmpty()) {
                    tasks.addAll(actTree.m_tree);
                }
            }
        }
        return tasks;
    }

    /**
     * Copies the tree under its own lock, so callers get a stable list.
     */
    private static List<TaskObject> getTasksFromTree(TreeSet<TaskObject> tree) {
        List<TaskObject> tasks = new ArrayList<TaskObject>();
        synchronized(tree) {
            tasks.addAll(tree);
        }
        return tasks;
    }

    public static List<TaskObject> getRetryTasks() {
        return getTasksFromTree(m_retryTree);
    }

    /**
     * This function will be called for both job/subjob/task info commands, because of the optimisation
     * needs. If we query about Task, write scheduled and retry and failed+suspended trees with the lowest
     * level, the database write will handle the job/subjob aggregations
     * 
     * @param session
     *            - current user session
     * @param fields
     *            - fields to get information from
     * @param type
     *            - type of the info (Job/Subjob/Task)
     * @param filters
     *            - current filters set
     * @param jobID
     *            - jobID to do the action on
     * @return 0 if complete, 1 if a limit was reached, 2 on database error
     */
    @Deprecated
    public static int writeInfo(Session session, String[] fields, String type, Properties filters, String jobID) {
        // Rebuilds the Job, Subjob or Task info table. The table is truncated first. In-memory
        // tasks (running, scheduled, retry) are then read within limitmemory lines, and stored
        // FAILED and SUSPENDED records within limitfile. Finally each tab-separated line is
        // inserted. For Job and Subjob, values are first gathered per ID and field, then joined
        // into one line per ID.
        boolean isComplete = true;
        // Are we listing all queues or should we limit the search to one?
        String queueInString = filters.getProperty("1QUE");
        // Without a 1QUE filter every queue is listed; an unrecognised value keeps SCHEDULED.
        boolean matchAll = (queueInString == null);
        Queue queue = Queue.SCHEDULED;
        if(matchAll)
            queue = Queue.SCHEDULED;
        else if(queueInString.equals(IMTypequ.FAILED))
            queue = Queue.FAILED;
        else if(queueInString.equals(IMTypequ.SUSPENDED))
            queue = Queue.SUSPENDED;
        else if(queueInString.equals(IMTypequ.SCHEDULED))
            queue = Queue.SCHEDULED;
        else if(queueInString.equals(IMTypequ.RUNNING))
            queue = Queue.RUNNING;
        else if(queueInString.equals(IMTypequ.RETRY))
            queue = Queue.RETRY;

        // let's read in maximum values!
        int limitMemory = 10000;
        int limitFile = 500;
        String fileName = "tasklimits.conf";
        // The limits come from tasklimits.conf, looked up through two paths. An unparsable value
        // is logged and the default stays.
        DualPropsConfigReader propsReader = new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/" + fileName,
                IMEnvBase.getEnv("CASES_HOME") + "/cfg/" + fileName);
        try {
            limitMemory = Integer.parseInt(propsReader.getProperty("limitmemory", "10000"));
        } catch(Throwable th) {
            Helper.ERRORLOG("couldn't parse memory limit:" + propsReader.getProperty("limitmemory", "10000"));
        }
        try {
            limitFile = Integer.parseInt(propsReader.getProperty("limitfile", "500"));
        } catch(Throwable th) {
            Helper.ERRORLOG("couldn't parse file limit:" + propsReader.getProperty("limitfile", "500"));
        }

        Helper.DEBUG("limitmemory:" + limitMemory + " ,limitfile:" + limitFile);
        int lineCou = 0;
        int lineCouFile = 0;

        // delete old table
        String table = IMEnvBase.getEnv("JOBTBL");
        // Type Job, or any other unknown type, uses the job table.
        if("Subjob".equals(type))
            table = IMEnvBase.getEnv("SUBJOBTBL");
        else if("Task".equals(type))
            table = IMEnvBase.getEnv("TASKTBL");

        // Truncation happens before any data is gathered. A failure here returns 2 with nothing
        // written.
        try(Statement st = IMEnv.getDB().createStatement()) {
            st.executeUpdate("TRUNCATE TABLE " + table);
        } catch(SQLException e1) {
            Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)", "EXCEPTION (Deleting table " + table + "): "
                    + Helper.throwable2String(e1));
            return 2;
        }
        StringBuffer content = new StringBuffer();

        Helper.DEBUG("JobWrite type:" + type + " Queue filter:" + queue.getName());

        if("Task".equals(type)) {
            // running tasks
            if(matchAll || Queue.RUNNING == queue) {
                Helper.DEBUG("JobWrite Running matches");
                List<TaskObject> runningTasks = getRunningTasks();
                for(TaskObject actTaskObj : runningTasks)
                    try {
                        if(actTaskObj.checkFilters(session, filters, Queue.RUNNING)) {
                            content.append(actTaskObj.getInfo(fields, Queue.RUNNING) + "\n");
                            lineCou++;
                        }
                    } catch(Throwable e) {
                        Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)",
                                "EXCEPTION (Running): " + Helper.toString(e));
                        Helper.ERRORLOG("NewTaskd.writeInfoFile",
                                "filename: " + actTaskObj.generateFileName());
                    }
            }

            // scheduled tasks
            // limit on task number
            if(lineCou >= limitMemory)
                isComplete = false;
            else {
                // Here the memory limit is checked only before the scheduled and retry lists and
                // again after them, not inside their loops.
                if(matchAll || Queue.SCHEDULED == queue) {
                    Helper.DEBUG("JobWrite Scheduled matches");
                    List<TaskObject> scheduledTasks = getScheduledTasks();
                    for(TaskObject actTaskObj : scheduledTasks)
                        try {
                            if(actTaskObj.checkFilters(session, filters, Queue.SCHEDULED)) {
                                content.append(actTaskObj.getInfo(fields, Queue.SCHEDULED) + "\n");
                                lineCou++;
                            }
                        } catch(Throwable e) {
                            Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)",
                                    "EXCEPTION (Scheduled): " + Helper.toString(e));
                            Helper.ERRORLOG("NewTaskd.writeInfoFile",
                                    "filename: " + actTaskObj.generateFileName());
                        }
                }

                if(matchAll || Queue.RETRY == queue) {
                    Helper.DEBUG("JobWrite Retry matches");
                    List<TaskObject> retryTasks = getRetryTasks();
                    for(TaskObject actObj : retryTasks)
                        try {
                            if(actObj.checkFilters(session, filters, Queue.RETRY)) {
                                content.append(actObj.getInfo(fields, Queue.RETRY) + "\n");
                                lineCou++;
                            }
                        } catch(Throwable e) {
                            Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)",
                                    "EXCEPTION (Retry): " + Helper.toString(e));
                            Helper.ERRORLOG("NewTaskd.writeInfoFile",
                                    "filename: " + actObj.generateFileName());
                        }
                }

                if(lineCou >= limitMemory)
                    isComplete = false;
            }
            // failed tasks
            if((matchAll || Queue.FAILED == queue) && lineCouFile < limitFile) {
                Helper.DEBUG("JobWrite Failed matches");
                InfoResultObject res = getInfoFromDir(session, Queue.FAILED, fields, lineCouFile, limitFile, filters);
                content.append(res.getContent());
                lineCouFile = res.getLineCou();
            }

            // suspended tasks
            if((matchAll || Queue.SUSPENDED == queue) && lineCouFile < limitFile) {
                Helper.DEBUG("JobWrite Suspended matches");
                InfoResultObject res = getInfoFromDir(session, Queue.SUSPENDED, fields, lineCouFile, limitFile, filters);
                content.append(res.getContent());
                lineCouFile = res.getLineCou();
            }
            if(lineCouFile >= limitFile)
                isComplete = false;
        } else // we have jobs or subjobs
        {
            Helper.DEBUG("Job/Subjob Write runs");

            Hashtable<String, Hashtable<String, Set<String>>> values = new Hashtable<String, Hashtable<String, Set<String>>>();
            // now only aggregated values will be searched
            if(isThereAggregated(fields)) {
                if(matchAll || Queue.RUNNING == queue) {
                    Helper.DEBUG("JobWrite Running matches");
                    // look up in threads
                    synchronized(m_jobIDTable) {
                        synchronized(m_threads) {
                            Enumeration<TaskThread> eThread = m_threads.elements();
                            while(eThread.hasMoreElements()) {
                                TaskThread thread = eThread.nextElement();
                                TaskObject actTaskObj = thread.getTaskObj();
                                // Only running tasks of the requested job are aggregated, or those
                                // of every job when jobID is null.
                                if(actTaskObj != null && (jobID == null || jobID.equals(actTaskObj.getJobID())))
                                    try {
                                        if(actTaskObj.checkFilters(session, filters, Queue.RUNNING)) {
                                            actTaskObj.getAggregatedInfo(values, fields, Queue.RUNNING, type);
                                            lineCou++;
                                        }
                                    } catch(Throwable e) {
                                        Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)",
                                                "EXCEPTION (Running): " + Helper.toString(e));
                                        Helper.ERRORLOG("NewTaskd.writeInfoFile",
                                                "filename: " + actTaskObj.generateFileName());
                                    }
                            }
                        }
                    }
                }

                if(lineCou >= limitMemory)
                    isComplete = false;
                else {
                    if(matchAll || Queue.SCHEDULED == queue) {
                        Helper.DEBUG("JobWrite Scheduled matches");
                        synchronized(m_scheduledTrees) {
                            synchronized(m_jobIDTable) {
                                Iterator<ScheduledTree> treeIter = m_scheduledTrees.iterator();
                                // In this branch the memory limit is also checked inside the
                                // loops, which stop once it is reached.
                                while(treeIter.hasNext() && lineCou < limitMemory) {
                                    TreeSet<TaskObject> actTree = treeIter.next().m_tree;
                                    if(!actTree.isEmpty()) {
                                        Iterator<TaskObject> objIter = actTree.iterator();
                                        while(objIter.hasNext() && lineCou < limitMemory) {
                                            TaskObject actTaskObj = objIter.next();
                                            if(jobID == null || jobID.equals(actTaskObj.getJobID()))
                                                try {
                                                    if(actTaskObj.checkFilters(session, filters, Queue.SCHEDULED)) {
                                                        actTaskObj.getAggregatedInfo(values, fields, Queue.SCHEDULED,
                                                                type);
                                                        lineCou++;
                                                    }
                                                } catch(Throwable e) {
                                                    Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)",
                                                            "EXCEPTION (Scheduled): " + Helper.toString(e));
                                                    Helper.ERRORLOG("NewTaskd.writeInfoFile",
                                                            "filename: " + actTaskObj.generateFileName());
                                                }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if(matchAll || Queue.RETRY == queue) {
                        Helper.DEBUG("JobWrite Retry matches");
                        synchronized(m_retryTree) {
                            synchronized(m_jobIDTable) {
                                Iterator<TaskObject> iter = m_retryTree.iterator();
                                while(iter.hasNext() && lineCou < limitMemory) {
                                    TaskObject actObj = iter.next();
                                    if(jobID == null || jobID.equals(actObj.getJobID()))
                                        try {
                                            if(actObj.checkFilters(session, filters, Queue.RETRY)) {
                                                actObj.getAggregatedInfo(values, fields, Queue.RETRY, type);
                                                lineCou++;
                                            }
                                        } catch(Throwable e) {
                                            Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)",
                                                    "EXCEPTION (Retry): " + Helper.toString(e));
                                            Helper.ERRORLOG("NewTaskd.writeInfoFile",
                                                    "filename: " + actObj.generateFileName());
                                        }
                                }
                            }
                        }
                    }

                    if(lineCou >= limitMemory)
                        isComplete = false;
                }

                // getAggregatedInfoFromDir runs with m_jobIDTable held.
                synchronized(m_jobIDTable) {
                    // failed & suspended tasks
                    if((matchAll || Queue.FAILED == queue) && lineCouFile < limitFile) {
                        Helper.DEBUG("JobWrite Failed matches");
                        lineCouFile = getAggregatedInfoFromDir(session, values, Queue.FAILED, fields, type, jobID,
                                lineCouFile, limitFile, filters);
                    }

                    if((matchAll || Queue.SUSPENDED == queue) && lineCouFile < limitFile) {
                        Helper.DEBUG("JobWrite Suspended matches");
                        lineCouFile = getAggregatedInfoFromDir(session, values, Queue.SUSPENDED, fields, type, jobID,
                                lineCouFile, limitFile, filters);
                    }
                }

                if(lineCouFile >= limitFile)
                    isComplete = false;
            }

            // Each key of values is a job ID for type Job, or a job__$$__subjob full ID otherwise.
            // One line is built per key, with one column per requested field in field order.
            synchronized(m_jobIDTable) {
                Enumeration<String> eID = values.keys();
                while(eID.hasMoreElements()) {
                    String ID = eID.nextElement();
                    Hashtable<String, Set<String>> valSetJob = values.get(ID);
                    String actjobID, subjobID;
                    if("Job".equals(type)) {
                        actjobID = ID;
                        subjobID = null;
                    } else {
                        actjobID = getJobIDFromFullID(ID);
                        subjobID = getSubJobIDFromFullID(ID);
                    }
                    if(jobID == null || (jobID != null && jobID.equals(actjobID))) {
                        JobIDTableObject jobObj = m_jobIDTable.get(actjobID);
                        SubjobIDTableObject subjobObj = null;
                        if(jobObj != null && subjobID != null)
                            subjobObj = jobObj.getSubjobIDTable().get(subjobID);
                        for(int i = 0; i < fields.length; i++) {
                            String field = fields[i];
                            if(isAggregated(field)) {
                                int numValues = 0;
                                String aggr = "";
                                Set<String> valSet = null;
                                if(valSetJob != null) {
                                    valSet = valSetJob.get(field);
                                    if(valSet != null) {
                                        // For 1SNO the column is the number of distinct values.
                                        // For 1DAT only the value lowest by string comparison is
                                        // kept. Other fields join all values with "; "; example:
                                        // values {A, B} give "A; B".
                                        numValues = valSet.size();
                                        // special rule for 1SNO: the count is returned
                                        if(!("1SNO".equals(field))) {
                                            Iterator<String> iter = valSet.iterator();
                                            while(iter.hasNext()) {
                                                // keep the earliest date
                                                if("1DAT".equals(field)) {
                                                    String value = iter.next();
                                                    if(!"".equals(aggr) && value.compareTo(aggr) >= 0) {
                                                        // nothing
                                                    } else
                                                        aggr = value + "; ";
                                                } else
                                                    aggr += iter.next() + "; ";
                                            }
                                        }
                                    }
                                }
                                if("1SNO".equals(field))
                                    addToInfo(content, "" + numValues);
                                else {
                                    // cut last "; "
                                    if(aggr.length() >= 2)
                                        aggr = aggr.substring(0, aggr.length() - 2);
                                    addToInfo(content, aggr);
                                }
                            } else if("1RPR".equals(field)) {
                                // special non-aggregated field
                                int relpri = 0;
                                // The relative priority prefers the subjob's own value unless that
                                // is Integer.MAX_VALUE, then falls back to the job's value, then
                                // to 0.
                                if(subjobObj != null && subjobObj.getRelPriority() != Integer.MAX_VALUE)
                                    relpri = subjobObj.getRelPriority();
                                else if(jobObj != null)
                                    relpri = jobObj.getRelPriority();
                                addToInfo(content, "" + relpri);
                            } else {
                                // other non-aggregated fields
                                addToInfo(content, "Undefined");
                            }
                        }
                        content.append("\n");
                    }
                }
            }
        }

        // fill the table
        try {
            // info field type
            boolean[] isDate = new boolean[fields.length];
            // The INSERT prefix lists the database column names for the fields, taken from the
            // table service; one statement per content line follows.
            String update = " INSERT INTO " + table + " ( ";
            String fieldsStr = "";
            TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get(
                    TableBrokerFacade.Caller);
            // Fields whose type is the date-time type are marked, so their values are split below.
            for(int i = 0; i < fields.length; i++) {
                fieldsStr += "," + tb.getDbName(fields[i]);
                // special date handling...
                isDate[i] = IMType.getTypeForColid(fields[i]) instanceof IMTypeDA_TM;
            }
            update += fieldsStr.substring(1) + ") values (";
            // Content is split on newlines, and the tokenizer skips empty lines.
            StringTokenizer lines = new StringTokenizer(content.toString(), "\n");
            while(lines.hasMoreTokens()) {
                // Lines are sent in batches of at most 20 statements, each batch on its own
                // Statement that is closed after execution.
                Statement stat = IMEnv.getDB().createStatement();
                // at most 20 inserts per batch
                for(int k = 0; k < 20 && lines.hasMoreTokens(); k++) {
                    String line = lines.nextToken();
                    if(line.length() >= 1) {
                        String command = update;
                        // Drops the leading separator added by addToInfo before splitting on tabs.
                        line = line.substring(1);
                        IMStringTokenizer values = new IMStringTokenizer(line, INFO_SEPARATOR);
                        int fi = 0;
                        while(values.hasMoreTokens()) {
                            String value = values.nextToken();
                            if(fi > 0)
                                command = command + ",";
                            // special date handling..
                            if(fi < fields.length && isDate[fi]) {
                                String[] datetime = IMTypeDA_TM.parseDateTime(value);
                                command += "'" + datetime[0] + "','" + datetime[1] + "'";
                            } else
                                command += "'" + value + "'";
                            fi++;
                        }
                        command += ")";
                        Helper.DEBUG("NewTaskd writeInfo command:" + command);
                        stat.addBatch(command);
                    }
                }
                try {
                    stat.executeBatch();
                } finally {
                    stat.close();
                }
            }
        } catch(SQLException e1) {
            // An insert failure returns 2, and batches already executed stay in the table.
            Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)", "EXCEPTION (Writing table " + table + "): "
                    + Helper.throwable2String(e1));
            return 2;
        }
        // Returns 0 when every source fit within its limit, and 1 when any limit was reached.
        if(isComplete)
            return 0;
        else
            return 1;
    }

    /**
     * Example: job info {k=v} gives "#k=v". An unknown job, missing info or an exception gives an
     * empty string. Key order follows the Properties enumeration.
     */
    public static String getJobInfo(String jobID) {
        String jobInfo = "";
        try {
            synchronized(m_jobIDTable) {
                JobIDTableObject jobObj = m_jobIDTable.get(jobID);
                if(jobObj != null) {
                    Properties props = jobObj.getJobInfo();
                    if(props != null) {
                        Enumeration<?> eProps = props.keys();
                        while(eProps.hasMoreElements()) {
                            String actProp = (String) eProps.nextElement();
                            String value = props.getProperty(actProp);
                            if(value != null)
                                jobInfo += "#" + actProp + "=" + value;
                        }
                    }
                }
            }
        } catch(Exception ex) {
            Helper.ERRORLOG("Taskd.getJobInfo", "EXCEPTION: " + Helper.throwable2String(ex));
        }
        return jobInfo;
    }

    /**
     * Returns "0" for an unknown job.
     */
    public static String getRelPriority(String jobID) {
        int relPri = 0;
        synchronized(m_jobIDTable) {
            JobIDTableObject jobObj = m_jobIDTable.get(jobID);
            if(jobObj != null)
                relPri = jobObj.getRelPriority();
        }
        return "" + relPri;
    }

    /**
     * A failed move is only logged, so callers carry on as if the task had moved.
     */
    public static void moveToFailed(TaskObject taskObj, Queue fromQueue) {
        Helper.ERRORLOG("NewTaskd.main loop", "File: " + taskObj.getOrigFileName() + " moved to FAILED");
        try {
            if(taskObj.moveFile(fromQueue, Queue.FAILED, true) != true) {
                Helper.ERRORLOG("NewTaskd.main loop", "getNewObjectForTask: File cannot be moved: "
                        + taskObj.getActFileName());
            }
        } catch(IOException e) {
            Helper.ERRORLOG("NewTaskd.main loop", "getNewObjectForTask: File cannot be moved: "
                    + taskObj.getActFileName() + " EXCEPTION: " + Helper.throwable2String(e));
        }
    }

    /**
     * Takes up to limit tasks from the head of a date-ordered tree while they are due, or
     * regardless of time when withoutCheck is set. Each record is moved to SCHEDULED and the task
     * is started or parked. The pass stops at the first task not yet due. A move failure aborts
     * the pass and is logged, while tasks already taken stay taken. Returns whether any task was
     * taken.
     */
    private static boolean checkAndStartFromTree(TreeSet<TaskObject> tree, Queue fromQueue, boolean withoutCheck,
            int limit) {
        boolean made = false;
        try {
            synchronized(m_noStart) {
                // someone else might process tree
                synchronized(tree) {
                    if(!tree.isEmpty()) {
                        TaskObject actObj = tree.first();
                        for(int i = 0; i < limit && actObj != null; i++) {
                            // take elements while their time is over (or without check)
                            if(withoutCheck || actObj.timeOver()) {
                                made = true;
                                Helper.DEBUG("NewTaskd", "MAINLOG Got task from " + fromQueue.getName() + ": "
                                        + actObj.getActFileName());
                                // The task leaves the tree before moveFile, which may rename it.
                                tree.remove(actObj);
                                if(actObj.moveFile(fromQueue, Queue.SCHEDULED, true) != true) {
                                    throw new Throwable("couldn't rename " + fromQueue.getName() + "/"
                                            + actObj.getActFileName() + " to " + Queue.SCHEDULED.getName() + "/"
                                            + actObj.getActFileName());
                                }
                                startOrPutIntoScheduledTree(actObj);
                                if(!tree.isEmpty())
                                    actObj = tree.first();
                                else
                                    actObj = null;
                            } else
                                actObj = null;
                        }
                    }
                }
            }
        } catch(Throwable th) {
            Helper.ERRORLOG("NewTaskd.main loop", "MAINLOG EXCEPTION in " + fromQueue.getName()
                    + " tree HANDLING: " + Helper.throwable2String(th));
        }
        return made;
    }

    /*
     * Adds a new task to the storage and schedules it.
     * @param taskName - name of the task
     * @param taskContent - task arguments (without parameters and not syntax checked)
     */
    public static void addTask(String taskName, String taskContent) throws ClassNotFoundException,
            InstantiationException, IllegalAccessException {

        // m_initialReading makes new tasks wait until main has loaded the stored queues.
        synchronized(m_initialReading) {

            String syui = null;
            String peer = null;
            String scriptName = null;
            String jobid = null;
            String subjobid = null;
            String taskid = null;
            String pname = null;
            String pid = null;
            String accno = null;

            try {
                TaskObject taskObject = createTaskObjectFromName(taskName);

                if(taskObject == null) {
                    Helper.ERRORLOG("Couldn't create task object from the name '" + taskName + "'");
                    return;
                }

                // The task content supplies the command and properties, from which the script name
                // and arguments are derived.
                taskObject.loadFromTaskContent(taskContent);

                taskObject.generateScriptNameAndArgumentsFromCommand();

                // The IDs, study, peer, script name and the properties 1PNA, 1PID and 1ACC are
                // read out for the storage call.
                if(getStorage() instanceof MySQLStorage) {
                    syui = taskObject.getTaskStudyId();
                    peer = taskObject.getTaskPeer();
                    scriptName = taskObject.getTaskScriptClassName();
                    jobid = taskObject.getJobID();
                    subjobid = taskObject.getSubjobID();
                    taskid = taskObject.getTaskID();
                    pname = taskObject.getScriptProperty("1PNA");
                    pid = taskObject.getScriptProperty("1PID");
                    accno = taskObject.getScriptProperty("1ACC");
                }

                synchronized(m_useractions) {
                    // 0: collapsed (not added), 2: collapsed with new content
                    int add = getDuplicateHandler().checkTaskObject(taskObject);

                    // Any result other than 0 adds the task. The duplicate check runs under
                    // m_useractions, so it does not interleave with user actions.
                    if(add != 0) {

                        if(add == 2) {
                            // old content must be replaced with the new one
                            taskContent = taskObject.generateContent();
                            Helper.DEBUG("collapse: new content generated (task:" + taskObject.getActFileName() + ") : "
                                    + taskContent);
                        }

                        Queue toQueue = Queue.SCHEDULED;
                        // Delay and future tasks get their running time set before storage, so the
                        // stored record carries it.
                        if("delay".equals(taskObject.getTimetype())) {
                            toQueue = Queue.DELAY;
                            taskObject.calcFutureRunningTime(taskObject.getTimeSeconds());
                        } else if("future".equals(taskObject.getTimetype())) {
                            toQueue = Queue.FUTURE;
                            taskObject.calcFutureRunningTime(taskObject.getTimeSeconds());
                        }

                        // The record is stored under the original name in the queue chosen by time
                        // type.
                        getStorage().addTask(toQueue, taskName, taskContent, scriptName,
                                syui, peer, jobid, subjobid,
                                taskid, pname, pid, accno);

                        // the task was added to toQueue, so it is processed from there
                        processTaskObj(taskObject, toQueue, toQueue);

                    } else {
                        Helper.DEBUG("Task (" + taskObject.getTaskID() + ") collapsed: " + taskObject.getTaskCommand());
                    }
                }
            } catch(Throwable ex) {
                // Every failure, including storage errors, is rethrown unchecked with the task
                // name. main then keeps the unscheduled file.
                throw new IllegalStateException("task not added: " + taskName, ex);
            }

        }
    }

    /**
     * The main loop of the task server.
     * 
     * @param argv
     *            command line parameters
     */
    public static void main(String[] argv) {

        try {

            int counter = 0;

            Helper.DEBUG("NewTaskd.main",
            "---------------------------------------   Runs (Buu2) ----------------------------------------");

            // Everything up to the loading of the stored queues runs under m_initialReading, so
            // addTask calls wait until the shared collections exist and the stored tasks are
            // loaded.
            synchronized(m_initialReading) {

                fileStorage = new FileStorage();

                try {
                    // Without the database storage nothing can run, so the process exits with -1.
                    dbStorage = new MySQLStorage();
                } catch(SQLException e) {
                    Helper.ERRORLOG("couldn't create MYSQLStorage, exiting!");
                    e.printStackTrace();
                    System.exit(-1);
                }

                // Distributed objects, registry
                TaskdFacade facade = new TaskdFacadeImpl();
                // When tracing is on, facade calls go through a debug wrapper.
                if(Connector.isTracing()) {
                    facade = new TaskdFacadeDebug(facade);
                }
                TaskdFacade.Caller.setLocal(facade);

                // The RMI and WebSocket exports must both succeed; either failure exits the
                // process with -1.
                try {
                    RMIPublisher
                            .getInstance()
                            .export(new TaskdExporter(facade));
                    System.out.println("Taskd exported to RMI");
                } catch(Exception ex) {
                    System.err.println("Can't export taskd to RMI... exiting");
                    ex.printStackTrace();
                    System.exit(-1);
                }

                try {
                    WebSocketPublisher.getInstance().exportTaskdFacade(facade);

                    System.out.println("Taskd exported to WebSocket");
                } catch(Exception ex) {
                    System.err.println("Can't export taskd to WebSocket... exiting");
                    ex.printStackTrace();
                    System.exit(-1);
                }

                Helper.DEBUG("CONNECTIONCOUNT:" + IMEnv.getConnectionCount());

                try {

                    // load resources from configuration
                    ResourceManager.initFromFile("resources.cfg");
                    // Both resource files are loaded before any task is processed, since
                    // processTaskObj resolves resource names through ResourceManager.
                    ResourceManager.initFromFile("deviceResources.cfg");

                    // intialize trees
                    m_treeHash = new Hashtable<String, ScheduledTree>();
                    // m_scheduledTrees orders trees by their top task's priority, while the retry,
                    // delay and future trees order tasks by date.
                    m_scheduledTrees = new TreeSet<ScheduledTree>(COMPARATORTREEPRI);
                    m_retryTree = new InfoTreeSet<TaskObject>(COMPARATORDATE, Queue.RETRY);
                    m_delayTree = new InfoTreeSet<TaskObject>(COMPARATORDATE, Queue.DELAY);
                    m_futureTree = new InfoTreeSet<TaskObject>(COMPARATORDATE, Queue.FUTURE);
                    m_jobIDTable = new Hashtable<String, JobIDTableObject>();
                    m_resourceThreadTable = new Hashtable<String, ResourceThreadObject>();
                    m_threads = new Hashtable<String, TaskThread>();
                    m_nextJobTableLook = new GregorianCalendar();
                    // The first purge of old jobs falls due JOBTABLELOOKMINUTES after start.
                    m_nextJobTableLook.add(Calendar.MINUTE, JOBTABLELOOKMINUTES);

                    // start stuff in TaskInfoObject
                    TaskInfoObject.main(null);

                    // Start listening to the socket
                    new Thread(new TaskdListener()).start();

                    // load the tasks already in the storage
                    processTasksFromQueue(Queue.SCHEDULED, false);
                    // Stored records are loaded without being moved (moveToOtherQueue false). Each
                    // task goes into the tree matching its queue or is started.
                    processTasksFromQueue(Queue.DELAY, false);
                    processTasksFromQueue(Queue.FUTURE, false);

                } catch(Throwable e) {
                    // An init failure is only logged, and main continues into the loop.
                    Helper.ERRORLOG("NewTaskd.main init", "MAINLOG EXCEPTION: " + Helper.toString(e));
                }
            } // synchronized (m_initialReading)
            try {
                // Retry records load after the lock is released, and then the info objects are
                // filled from storage.
                processTasksFromQueue(Queue.RETRY, false);
                if(!getStorage().fillInfoObjects()) {
                    Helper.ERRORLOG("Initial filling of info objects failed!");
                }
            } catch(Throwable e) {
                Helper.ERRORLOG("NewTaskd.main init (part 2)", "MAINLOG EXCEPTION: " + Helper.toString(e));
            }
            boolean wasStopped = false;
            while(!wasStopped) {

                // While stopping, the loop checks about every 500 ms for workers still holding a
                // task. It ends when none do, or after 240 passes.
                if(isStopped()) {
                    // while stopping, we are counting loops...
                    // if we went too much without finishing, we'll give up...
                    if(++m_stopCounter >= 240) {
                        // we didn't finish sadly...
                        wasStopped = true;
                        Helper.INFOLOG("Taskd: Enough waiting for threads, Finished working");
                    } else
                        try {
                            Helper.INFOLOG("Stopped");
                            synchronized(m_threads) {
                                // Idle workers with no task do not delay shutdown.
                                if(m_threads.isEmpty()) {
                                    // we finished
                                    wasStopped = true;
                                    Helper.INFOLOG("Taskd: Finished working");
                                } else {
                                    // we didn't finish yet
                                    boolean runs = false;
                                    Enumeration<TaskThread> eThread = m_threads.elements();
                                    while(eThread.hasMoreElements()) {
                                        TaskThread thread = eThread.nextElement();
                                        TaskObject actTaskObj = thread.getTaskObj();
                                        if(actTaskObj != null) {
                                            runs = true;
                                            Helper.INFOLOG(
                                                    "Taskd: Thread yet running: " + thread.getName()
                                                            + ", object: " + actTaskObj.getActFileName() + ", command:"
                                                            + actTaskObj.getTaskCommand() + ", study:"
                                                            + actTaskObj.getScriptProperty("1PST"));
                                            Helper.INFOLOG("Taskd: Thread's RUNNINGTIME(sec):"
                                                    + (actTaskObj.getTaskRunningTime() / 1000000000L));
                                        } else {
                                            Helper.INFOLOG("Taskd: Thread yet running "
                                                    + "(but no object!): " + thread.getName());
                                        }
                                    }
                                    if(!runs) {
                                        // we finished, since there were no previously running object
                                        wasStopped = true;
                                        Helper.INFOLOG("Taskd: Finished working(2)");
                                    }
                                }
                            }
                            if(!wasStopped)
                                Thread.sleep(500);
                        } catch(Throwable th) {
                            Helper.ERRORLOG("NewTaskd.main loop", "MAINLOG EXCEPTION in STOP HANDLING: "
                                    + Helper.throwable2String(th));
                        }

                } else {

                    // add the unscheduled tasks to the storage (at most 512 per cycle)
                    try {
                        counter = 0;
                        // Unscheduled tasks come from file storage, at most 512 per cycle. Each
                        // file is deleted only after addTask succeeds, so a failing one is tried
                        // again next cycle.
                        String[] unschedTasks = fileStorage.getUnscheduledTaskNames();
                        for(String taskName : unschedTasks) {
                            if(++counter > 512)
                                break;
                            try {
                                String taskContent = fileStorage.readUnscheduledTask(taskName);
                                addTask(taskName, taskContent);
                                fileStorage.deleteUnscheduledTask(taskName);
                            } catch(Throwable th) {
                                Helper.ERRORLOG("MAINLOG EXCEPTION when "
                                        + "adding task: " + taskName + " - " + Helper.throwable2String(th));
                            }
                        }
                    } catch(Throwable e) {
                        Helper.ERRORLOG("MAINLOG EXCEPTION when adding tasks: " + Helper.throwable2String(e));
                    }

                    // Retry and future tasks start only when due.
                    boolean retryMade = checkAndStartFromTree(m_retryTree, Queue.RETRY, false, Taskd.TASKSATONCE_RETRY);

                    boolean futureMade = checkAndStartFromTree(m_futureTree, Queue.FUTURE, false,
                            Taskd.TASKSATONCE_FUTURE);

                    // delay will be treated as immediate in this case when no
                    // task is running
                    boolean runs = false;
                    // Any worker holding a task sets runs; idle workers do not count.
                    synchronized(m_threads) {
                        Enumeration<TaskThread> eThread = m_threads.elements();
                        while(eThread.hasMoreElements()) {
                            TaskThread thread = eThread.nextElement();
                            TaskObject actTaskObj = thread.getTaskObj();
                            if(actTaskObj != null) {
                                runs = true;
                                break;
                            }
                        }
                    }
                    boolean delayMade = checkAndStartFromTree(m_delayTree, Queue.DELAY, !runs, Taskd.TASKSATONCE_DELAY);
                    try {
                        // Every JOBTABLELOOKMINUTES, old job records are removed and empty trees
                        // are dropped from both m_scheduledTrees and m_treeHash. The next look is
                        // counted from the previous one, so after a long pause it can fall due on
                        // consecutive passes.
                        if(m_nextJobTableLook.before(new GregorianCalendar())) {
                            m_nextJobTableLook.add(Calendar.MINUTE, JOBTABLELOOKMINUTES);
                            // remove old jobs from the job ID table
                            synchronized(m_jobIDTable) {
                                Enumeration<String> eJobID = m_jobIDTable.keys();
                                while(eJobID.hasMoreElements()) {
                                    String jobID = eJobID.nextElement();
                                    JobIDTableObject jobObj = m_jobIDTable.get(jobID);
                                    if(jobObj != null && jobObj.isOld()) {
                                        m_jobIDTable.remove(jobID);
                                        Helper.DEBUG("NewTaskd", "MAINLOG Job table object removed: " + jobID);
                                    }
                                }
                            }
                            // we have to refresh scheduledTrees and
                            // treeHash:
                            // remove all (and only) those where tree is
                            // empty
                            synchronized(m_scheduledTrees) {
                                Iterator<ScheduledTree> treeIter = m_scheduledTrees.iterator();
                                while(treeIter.hasNext()) {
                                    TreeSet<TaskObject> actTree = treeIter.next().m_tree;
                                    if(actTree.isEmpty()) {
                                        Helper.DEBUG("empty tree removed from scheduled trees");
                                        // Removing through the iterator keeps the set consistent
                                        // while scanning.
                                        treeIter.remove();
                                    }
                                }
                                Iterator<Map.Entry<String, ScheduledTree>> it = m_treeHash.entrySet().iterator();
                                while(it.hasNext()) {
                                    Map.Entry<String, ScheduledTree> act = it.next();
                                    if(act.getValue() != null && act.getValue().m_tree.isEmpty()) {
                                        Helper.DEBUG("empty tree removed from treehash");
                                        it.remove();
                                    }
                                }
                            }
                        }
                        // if nothing was done in this iteration, sleep a little
                        if(!(retryMade || futureMade || delayMade)) {
                            // Example: 30000 / 60 gives a 500 ms pause when no tree released a
                            // task.
                            Thread.sleep(Taskd.WORKINGTHREADSLEEP / 60);
                        }
                    } catch(Throwable th) {
                        Helper.ERRORLOG("NewTaskd.main loop", "MAINLOG EXCEPTION in KILLING JOB/SLEEPING: "
                                + Helper.throwable2String(th));
                    }
                }
            }

            // Finish working/closing...
            TaskInfoObject.stop();

            // stopping the publishers
            try {
                // Publisher shutdown failures are printed and ignored, so the process still
                // reaches exit.
                RMIPublisher
                        .getInstance()
                        .stop();
            } catch(Exception e) {
                e.printStackTrace();
            }
            try {
                WebSocketPublisher.getInstance().stop();
            } catch(Exception e) {
                e.printStackTrace();
            }

            Helper.DEBUG("NewTaskd", "Main ENDED");
        } catch(Throwable th) {
            Helper.ERRORLOG("Uncought exception in taskd:" + Helper.throwable2String(th));
        }
        // The process exits with 0 both after a normal shutdown and after an uncaught throwable.
        System.exit(0);
    }
}

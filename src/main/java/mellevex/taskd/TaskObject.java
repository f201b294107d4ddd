/*
 * Carries one task from its parsed name through loading, scheduling, running and cleanup. The
 * constructor takes the name's fields, generateFileName rebuilds a name from them, and moveFile
 * stores the task under it. The command comes from the storage or from loadFromTaskContent;
 * generateTaskSpecificData splits it, loads and checks the script and derives resources and job
 * info, and getScriptProperty and runCleanup call it lazily while the arguments are missing. Tasks
 * order by effective priority, then date, then orig file name, and getFieldValue supplies the
 * values for the info, aggregation and filter methods.
 */
package mellevex.taskd;

import com.erad.pacs.services.usermanager.client.Session;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * One task. Its name (PPPP.yyyyMMddHHmmss[_retry].job.Ssubjob.Ttask.Rrelpri.type[_timetype[_secs]]) holds its
 * scheduling data, its content is a command line: for type "class" a script class and its arguments, for "sh" a
 * shell command. The orig file name is the task's key in the storage, the act file name its current name.
 */
public class TaskObject {
    /** Job info properties taken from the script */
    private static final String[] JOBINFOPROPS = { "1PST", "1PPE", "1PNA", "1PID", "1ACC" };

    /**
     * Current name; moveFile sets it together with m_origFileName, setActFileName sets it alone.
     */
    private String m_actFileName;
    /**
     * Storage key for reads, moves and deletes, and the last tie-breaker in compareByDate.
     */
    private String m_origFileName;
    private int m_priority;
    /**
     * Compared as a string, so lexical order matches time order only for a fixed-width value such
     * as yyyyMMddHHmmss.
     */
    private String m_date;
    private String m_type;
    private String m_jobID;
    private String m_subjobID;
    /**
     * Subtracted from m_priority to give the effective priority.
     */
    private int m_relPriority;
    private String m_taskID;
    private int m_retry;
    private String m_timeType;
    private int m_timeSeconds;
    /**
     * Adds "post" after the time type in the generated name.
     */
    private boolean m_postCollapse;

    private String m_command;
    private String m_scriptClassName;
    private String[] m_scriptArgs;
    /**
     * Set only together with m_args after parseArguments succeeds; m_args == null is the test for
     * "not loaded yet".
     */
    private IMScript m_script;
    private Properties m_args;
    private Properties m_jobInfo;
    /**
     * Resources the script asked for, or the single "System" when it asked for none.
     */
    private List<String> m_origResourceNames;
    /**
     * Insertion-ordered; a repeated name is kept once.
     */
    private Set<String> m_resourceNames = new LinkedHashSet<String>();
    private String m_scheduledTreeName;
    /**
     * Set by createDuplicateID, null until then.
     */
    private String m_duplicateID;
    private long m_runStart;
    /**
     * Set after a failed load in getScriptProperty so later calls there skip the load.
     */
    private boolean m_scriptFailed = false;

    public TaskObject(String taskName, int priority, String date, String type, String jobID, String subjobID,
            int relPriority, String taskID, int retry, String timeType, int timeSeconds, boolean postCollapse) {
        m_actFileName = taskName;
        m_origFileName = taskName;
        m_priority = priority;
        m_date = date;
        m_type = type;
        m_jobID = jobID;
        m_subjobID = subjobID;
        m_relPriority = relPriority;
        m_taskID = taskID;
        m_retry = retry;
        m_timeType = timeType;
        m_timeSeconds = timeSeconds;
        m_postCollapse = postCollapse;
    }

    /** @return the name of the task in the format that Taskd.createTaskObjectFromName parses */
    public String generateFileName() {
        // Priority is zero-padded to four digits: priority 5, retry 2, job J, subjob 1, task 3,
        // relative 0, type sh and no time type give "0005.<date>_2.J.S1.T3.R0.sh".
        StringBuffer name = new StringBuffer(String.format("%04d", m_priority)).append('.').append(m_date);
        // A retry of 0 leaves the date part without suffix.
        if(m_retry > 0)
            name.append('_').append(m_retry);
        name.append('.').append(m_jobID).append(".S").append(m_subjobID).append(".T").append(m_taskID).append(".R")
                .append(m_relPriority).append('.').append(m_type);
        // The time part appears when a time type is set or post-collapse is on: time type "x",
        // post-collapse on and 30 seconds give "_xpost_30"; post-collapse alone gives "_post_30".
        if(m_postCollapse || !"".equals(m_timeType)) {
            name.append('_').append(m_timeType).append(m_postCollapse ? "post" : "").append('_').append(m_timeSeconds);
        }
        return name.toString();
    }

    /** Reads the command line from the storage */
    public void generateCommandFromQueue(Queue queue) throws SQLException {
        // Reads by the orig file name; a null answer becomes an SQLException so callers see a
        // missing task as a failure.
        m_command = Taskd.getStorage().readTask(queue, m_origFileName);
        if(m_command == null)
            throw new SQLException("task not found in " + queue.getName() + ": " + m_origFileName);
    }

    /** Splits the command line of a class task into the script class name and its arguments */
    public void generateScriptNameAndArgumentsFromCommand() {
        // Only class tasks have a script; for others the script name and arguments are left as
        // they were.
        if(!"class".equals(m_type) || m_command == null)
            return;
        List<String> words = new ArrayList<String>();
        StringBuffer word = null;
        // Quotes toggle the quoted state and are dropped, whitespace inside quotes stays in the
        // word, and a quote opens a word even if it stays empty: Foo a"b c" "" gives Foo, "ab c"
        // and an empty argument.
        boolean quoted = false;
        for(char c : m_command.toCharArray()) {
            if(c == '"') {
                quoted = !quoted;
                if(word == null)
                    word = new StringBuffer();
            } else if(Character.isWhitespace(c) && !quoted) {
                if(word != null)
                    words.add(word.toString());
                word = null;
            } else {
                if(word == null)
                    word = new StringBuffer();
                word.append(c);
            }
        }
        if(word != null)
            words.add(word.toString());
        // An empty or all-whitespace command leaves the earlier script name and arguments
        // unchanged.
        if(words.isEmpty())
            return;
        m_scriptClassName = words.get(0);
        // Empty array when the command is only a class name.
        m_scriptArgs = words.subList(1, words.size()).toArray(new String[0]);
    }

    public void generateDataFromQueue(Queue queue) throws SQLException {
        // The split needs m_command, so the read must come first.
        generateCommandFromQueue(queue);
        generateScriptNameAndArgumentsFromCommand();
    }

    /** Loads the script, parses its arguments and takes the resources and the job info of the task */
    public void generateTaskSpecificData() throws Exception {
        // Re-splits first, so a command set by loadFromTaskContent is picked up.
        generateScriptNameAndArgumentsFromCommand();
        List<String> resources = null;
        Properties jobInfo = new Properties();
        if("class".equals(m_type)) {
            // Null for an empty command, since only the split sets it.
            if(m_scriptClassName == null)
                throw new IMException("no script in the task: " + m_origFileName);
            IMScript script = Taskd.getScript(m_scriptClassName);
            Properties args = new Properties();
            if(!script.parseArguments(m_scriptArgs, args))
                throw new IMException("invalid arguments for " + m_scriptClassName + ": " + m_command);
            // Assigned only after parsing succeeds, so a failed load leaves m_args null and a
            // later caller may try again.
            m_script = script;
            m_args = args;
            resources = script.getResources(args);
            for(String prop : JOBINFOPROPS) {
                String value = script.getProperty(prop, args);
                if(value != null)
                    jobInfo.setProperty(prop, value);
            }
        }
        // Non-class tasks and scripts returning no or empty resources both fall back to "System".
        m_origResourceNames = new ArrayList<String>();
        if(resources != null)
            m_origResourceNames.addAll(resources);
        if(m_origResourceNames.isEmpty())
            m_origResourceNames.add("System");
        // Replaced even for non-class tasks, which get an empty set.
        m_jobInfo = jobInfo;
    }

    /** Effective priority first (lower runs first), then date, then name: 0 only for the same task */
    public int compareByPriority(TaskObject other) {
        // Lower effective priority sorts first: priority 10 with relative 3 (7) comes before
        // priority 8 with relative 0 (8).
        int diff = Integer.compare(getTaskPriority(), other.getTaskPriority());
        return diff != 0 ? diff : compareByDate(other);
    }

    /** Date first, then name: 0 only for the same task */
    public int compareByDate(TaskObject other) {
        int diff = m_date.compareTo(other.m_date);
        // The orig file name breaks date ties, so two tasks with different names never compare 0.
        return diff != 0 ? diff : m_origFileName.compareTo(other.m_origFileName);
    }

    public boolean equalsByDate(TaskObject other) {
        return compareByDate(other) == 0;
    }

    /** The task runs secs seconds from now */
    public void calcFutureRunningTime(int secs) {
        // Changes the sort key, so a task held in a sorted set must be removed before and added
        // again after.
        m_date = Taskd.addSecondsToNow(secs);
    }

    /** @return true when the date of the task is reached */
    public boolean timeOver() {
        // True when the date is at or before now, by the same string comparison as compareByDate.
        return m_date.compareTo(Taskd.addSecondsToNow(0)) <= 0;
    }

    /** Moves the stored task, under a newly generated name when asked */
    public boolean moveFile(Queue fromQueue, Queue toQueue, boolean generateName) throws IOException {
        // With generateName the new name carries the current priority, date, retry and relative
        // priority; without it the key stays.
        String newName = generateName ? generateFileName() : m_origFileName;
        // Both names change only after the storage reports success, so a failed move leaves the
        // object on its old key.
        if(!Taskd.getStorage().moveTask(fromQueue, m_origFileName, toQueue, newName))
            return false;
        m_actFileName = newName;
        m_origFileName = newName;
        return true;
    }

    public boolean moveFile(Queue fromQueue, Queue toQueue) throws IOException {
        return moveFile(fromQueue, toQueue, false);
    }

    public boolean deleteFile(Queue queue) {
        return Taskd.getStorage().deleteTask(queue, m_origFileName);
    }

    /** Tasks with the same resources share one scheduled tree */
    public void createScheduledTreeName(TreeSet<String> longNames) {
        // Joined in the set's sorted order, so the same resources in any order give one name: {B,
        // A} gives "A,B".
        m_scheduledTreeName = String.join(",", longNames);
    }

    /** Two tasks with the same type and command are duplicates */
    public void createDuplicateID() {
        // Uses m_command, so it must run after the command is loaded; a null command shows up as
        // "null".
        m_duplicateID = m_type + " " + m_command;
    }

    public String getDuplicateID() {
        return m_duplicateID;
    }

    public String getBatchID() {
        return m_jobID;
    }

    /** @return the value of an info field of the task in the queue */
    private String getFieldValue(String field, Queue queue) {
        if("1QUE".equals(field))
            return queue.getName();
        if("1DAT".equals(field))
            return m_date;
        if("1PRI".equals(field))
            return "" + m_priority;
        if("1RPR".equals(field))
            return "" + m_relPriority;
        if("1RTR".equals(field))
            return "" + m_retry;
        if("1JOB".equals(field))
            return m_jobID;
        if("1SJB".equals(field))
            return m_subjobID;
        if("1SNO".equals(field))
            return m_taskID;
        // The script's print form once the script is loaded, the raw command before.
        if("1CMD".equals(field))
            return m_script != null && m_args != null ? m_script.toPrintString(m_args) : m_command;
        // Job info fields go through getScriptProperty, which may load the script and gives null
        // for non-class tasks.
        for(String prop : JOBINFOPROPS) {
            if(prop.equals(field))
                return getScriptProperty(field);
        }
        // Unknown fields give an empty string.
        return "";
    }

    /** @return the info line of the task: each field's value after a separator */
    public String getInfo(String[] fields, Queue queue) {
        StringBuffer info = new StringBuffer();
        for(String field : fields)
            Taskd.addToInfo(info, getFieldValue(field, queue));
        return info.toString();
    }

    /** Adds the values of the aggregated fields to values[job ID or full subjob ID][field] */
    public void getAggregatedInfo(Hashtable<String, Hashtable<String, Set<String>>> values, String[] fields,
            Queue queue, String type) {
        // Keyed by job ID for type "Job", by the full subjob ID otherwise.
        String key = "Job".equals(type) ? m_jobID : Taskd.createfullID(m_jobID, m_subjobID);
        Hashtable<String, Set<String>> fieldValues = values.get(key);
        if(fieldValues == null) {
            fieldValues = new Hashtable<String, Set<String>>();
            values.put(key, fieldValues);
        }
        for(String field : fields) {
            String value = getFieldValue(field, queue);
            // Skips fields that are not aggregated and null values; the TreeSet keeps each value
            // once, sorted, so tasks of one job sharing a value add it once.
            if(!Taskd.isAggregated(field) || value == null)
                continue;
            Set<String> set = fieldValues.get(field);
            if(set == null) {
                set = new TreeSet<String>();
                fieldValues.put(field, set);
            }
            set.add(value);
        }
    }

    /** @return true when every filter equals the task's value of its field */
    public boolean checkFilters(Session session, Properties filters, Queue queue) {
        // No filters means every task matches.
        if(filters == null)
            return true;
        Enumeration<?> keys = filters.propertyNames();
        while(keys.hasMoreElements()) {
            String field = (String) keys.nextElement();
            // A field whose value is null, such as a job info field of a non-class task, never
            // matches; an unknown field matches only an empty filter value.
            if(!filters.getProperty(field).equals(getFieldValue(field, queue)))
                return false;
        }
        return true;
    }

    /** Runs the cleanup of the task's script */
    public void runCleanup() {
        // Only class tasks have a cleanup.
        if(!"class".equals(m_type))
            return;
        try {
            // A failed load or cleanup is logged and not rethrown, so cleanup does not break the
            // caller.
            if(m_args == null)
                generateTaskSpecificData();
            m_script.cleanup(m_args);
        } catch(Throwable th) {
            Helper.ERRORLOG("TaskObject.runCleanup", m_origFileName + ": " + Helper.throwable2String(th));
        }
    }

    /** @return a property of the task's script, or null */
    public String getScriptProperty(String property) {
        if(!"class".equals(m_type))
            return null;
        try {
            // Loads at most once per object: success sets m_args, failure sets m_scriptFailed.
            if(m_args == null && !m_scriptFailed)
                generateTaskSpecificData();
        } catch(Throwable th) {
            // not tried again: info lines ask for several properties, on every write
            m_scriptFailed = true;
            Helper.DEBUG("TaskObject", "no script data for " + m_origFileName + ": " + Helper.toString(th));
        }
        // Null when the script could not be loaded.
        return m_args == null ? null : m_script.getProperty(property, m_args);
    }

    public String getTaskStudyId() {
        return getScriptProperty("1PST");
    }

    public String getTaskPeer() {
        return getScriptProperty("1PPE");
    }

    public void setRunStart() {
        // nanoTime values only mean something as differences.
        m_runStart = System.nanoTime();
    }

    /** @return nanoseconds since the run started */
    public long getTaskRunningTime() {
        // Meaningful only after setRunStart; before it m_runStart is 0 and the result has no
        // meaning.
        return System.nanoTime() - m_runStart;
    }

    public void loadFromTaskContent(String content) {
        // Sets only the command; the script name and arguments are derived later by the split.
        m_command = content;
    }

    public String generateContent() {
        return m_command;
    }

    public void copyFromJobObj(JobIDTableObject jobObj) {
        // The job's values overwrite the relative priority and job info; copyFromSubjobObj may
        // then override the priority.
        m_jobInfo = jobObj.getJobInfo();
        m_relPriority = jobObj.getRelPriority();
    }

    public void copyFromSubjobObj(SubjobIDTableObject subjobObj) {
        // Integer.MAX_VALUE means the subjob has no priority of its own, so the current one stays.
        if(subjobObj.getRelPriority() != Integer.MAX_VALUE)
            m_relPriority = subjobObj.getRelPriority();
    }

    public void addToResources(String resourceName) {
        m_resourceNames.add(resourceName);
    }

    public Set<String> getResourceNames() {
        // Returns the live set, so a caller's changes affect the task.
        return m_resourceNames;
    }

    public List<String> getTaskOrigResourceNames() {
        return m_origResourceNames;
    }

    public void setOrigResourceNames(List<String> names) {
        m_origResourceNames = names;
    }

    /** @return the effective priority: priority - relative priority */
    public int getTaskPriority() {
        // Raising the relative priority moves a task earlier: priority 10 with relative 3 gives 7,
        // which sorts before 8.
        return m_priority - m_relPriority;
    }

    public int getTaskRelPriority() {
        return m_relPriority;
    }

    public void setRelPriority(int relPriority) {
        // Changes the sort key; re-insert the task in any sorted set that holds it.
        m_relPriority = relPriority;
    }

    public int getTaskRetry() {
        return m_retry;
    }

    public void setRetry(int retry) {
        // Takes effect in the name only on the next generateFileName; the script sees it on its
        // next run.
        m_retry = retry;
    }

    public String getDateTime() {
        return m_date;
    }

    public void setDateTime(String date) {
        m_date = date;
    }

    public String getActFileName() {
        return m_actFileName;
    }

    public void setActFileName(String name) {
        m_actFileName = name;
    }

    public String getOrigFileName() {
        return m_origFileName;
    }

    public void setOrigFileName(String name) {
        m_origFileName = name;
    }

    public String getJobID() {
        return m_jobID;
    }

    public String getSubjobID() {
        return m_subjobID;
    }

    public String getTaskID() {
        return m_taskID;
    }

    public String getType() {
        return m_type;
    }

    public String getTimetype() {
        return m_timeType;
    }

    public int getTimeSeconds() {
        return m_timeSeconds;
    }

    public boolean isPostCollapse() {
        return m_postCollapse;
    }

    public String getTaskCommand() {
        return m_command;
    }

    public String getTaskScriptClassName() {
        return m_scriptClassName;
    }

    public Properties getJobInfo() {
        return m_jobInfo;
    }

    public String getScheduledTreeName() {
        return m_scheduledTreeName;
    }

    IMScript getScript() {
        return m_script;
    }

    Properties getArguments() {
        return m_args;
    }
}

/*
 * Pairs a task with the queue it sits in, and runs one background writer that copies the info
 * collector into the task info table. Every second the writer asks the collector for its changed
 * list; when it gets one, write replaces the whole table with one row for each entry in a single
 * batch. stop sets the flag and interrupts the sleep, so the loop makes one more pass and returns,
 * and stop waits for it. createTask rebuilds a task from the name and content kept in the task
 * store.
 */
package mellevex.taskd;

import com.erad.pacs.app.broker.table.TableBrokerFacade;
import com.erad.pacs.connector.Connector;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * The info of one task: the task and its queue. Its main starts the thread that writes the info collector into
 * the task info table (TASKTBL) when it changed.
 */
public class TaskInfoObject {
    /** Milliseconds between two looks at the collector */
    private static final int WRITEPERIOD = 1000;

    private static Thread m_writer;
    private static volatile boolean m_stopped = false;

    private final TaskObject m_task;
    private final Queue m_queue;

    public TaskInfoObject(TaskObject task, Queue queue) {
        m_task = task;
        m_queue = queue;
    }

    public TaskObject getTask() {
        return m_task;
    }

    public Queue getQueue() {
        return m_queue;
    }

    /** @return a task made from its stored name and content, with its script data when it can be had */
    static TaskObject createTask(String name, String content) {
        // When the name yields no task, a plain task of this name is built instead, so the content
        // can still be loaded into it.
        TaskObject taskObj = Taskd.createTaskObjectFromName(name);
        if(taskObj == null)
            taskObj = new TaskObject(name, 0, "", "sh", "", "0", 0, "", 0, "", 0, false);
        taskObj.loadFromTaskContent(content);
        // Without script data the task is still returned; the failure is only logged.
        try {
            taskObj.generateTaskSpecificData();
        } catch(Throwable th) {
            Helper.DEBUG("TaskInfoObject", "no script data for " + name + ": " + Helper.toString(th));
        }
        return taskObj;
    }

    /** Writes the collector into the task info table */
    private static void write(List<TaskInfoObject> infos) throws SQLException {
        String table = IMEnvBase.getEnv("TASKTBL");
        TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get(TableBrokerFacade.Caller);
        // The column ids fix the order of both the column list and the values taken from getInfo,
        // so the i-th value belongs to fields[i].
        String[] fields = tb.getColidSet(table).toArray(new String[0]);
        String columns = "";
        for(String field : fields)
            columns += "," + tb.getDbName(field);
        try(Statement st = IMEnv.getDB().createStatement()) {
            // The DELETE is in the same batch as the inserts, so each write replaces the table; an
            // empty list leaves it empty.
            st.addBatch("DELETE FROM " + table);
            for(TaskInfoObject info : infos) {
                // The first character of the info string is dropped before it is split on
                // INFO_SEPARATOR.
                IMStringTokenizer values = new IMStringTokenizer(info.m_task.getInfo(fields, info.m_queue).substring(1),
                        Taskd.INFO_SEPARATOR);
                String row = "";
                for(int i = 0; values.hasMoreTokens(); i++) {
                    String value = values.nextToken();
                    // A date-time value is split into a date part and a time part, and both go
                    // into the row as separate quoted values.
                    if(IMType.getTypeForColid(fields[i]) instanceof IMTypeDA_TM) {
                        String[] datetime = IMTypeDA_TM.parseDateTime(value);
                        row += ",'" + datetime[0] + "','" + datetime[1] + "'";
                    } else
                        row += ",'" + value + "'";
                }
                st.addBatch("INSERT INTO " + table + " (" + columns.substring(1) + ") VALUES (" + row.substring(1)
                        + ")");
            }
            st.executeBatch();
        }
    }

    /** Starts the writer thread */
    public static void main(String[] args) {
        m_writer = new Thread(new Runnable() {
            public void run() {
                while(true) {
                    // The flag is read before the write, so a stop that comes during a write still
                    // gets one more full pass, which sees every change made up to the stop.
                    boolean last = m_stopped;
                    try {
                        List<TaskInfoObject> infos = Taskd.getInfoCollector().getChanged();
                        if(infos != null)
                            write(infos);
                    } catch(Throwable th) {
                        Helper.ERRORLOG("TaskInfoObject", "couldn't write the task info: " + Helper.throwable2String(th));
                    }
                    if(last)
                        return;
                    // After stop, the interrupt ends the sleep at once, so the last pass need not
                    // wait the full period.
                    try {
                        Thread.sleep(WRITEPERIOD);
                    } catch(InterruptedException e) {
                        // stop wakes the writer for its last write
                    }
                }
            }
        }, "TaskInfoWriter");
        // As a daemon, the writer does not keep the JVM alive when stop is never called.
        m_writer.setDaemon(true);
        m_writer.start();
    }

    /** Ends the writer thread after a last write */
    public static void stop() {
        m_stopped = true;
        // If stop comes before main, only the flag is set and there is no thread to wait for.
        if(m_writer == null)
            return;
        m_writer.interrupt();
        try {
            m_writer.join();
        } catch(InterruptedException e) {
            Helper.defaultCatch(e);
        }
    }
}

package mellevex.taskd;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The task store: one row a task (queue, name, content and the data shown about it) in the TASKSTORETBL table.
 */
public class MySQLStorage {
    /**
     * A table name can't be a bound parameter, so it is read from the environment and
     * concatenated.
     */
    private final String m_table = IMEnvBase.getEnv("TASKSTORETBL");

    public MySQLStorage() throws SQLException {
        // Gets the connection once, so a database that can't be reached fails the construction.
        IMEnv.getDB();
    }

    public void addTask(Queue queue, String name, String content, String script, String study, String peer,
            String job, String subjob, String task, String pname, String pid, String accno) throws SQLException {
        try(PreparedStatement st = IMEnv.getDB().prepareStatement("INSERT INTO " + m_table
                + " (QUEUE, NAME, CONTENT, SCRIPT, STUDY, PEER, JOB, SUBJOB, TASK, PNAME, PID, ACCNO)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            // The order must match the column list. JDBC parameter indexes start at 1.
            String[] values = { queue.getName(), name, content, script, study, peer, job, subjob, task, pname, pid, accno };
            for(int i = 0; i < values.length; i++)
                st.setString(i + 1, values[i]);
            st.executeUpdate();
        }
        // Runs only when the insert succeeded. A null old name marks the task as new to the
        // collector.
        Taskd.getInfoCollector().storeChanged(null, name, queue, content);
    }

    /** @return the names of the tasks in the queue, sorted; null on a database error */
    public String[] getTaskNamesFromQueue(Queue queue) {
        try(PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT NAME FROM " + m_table
                + " WHERE QUEUE = ? ORDER BY NAME")) {
            st.setString(1, queue.getName());
            ResultSet rs = st.executeQuery();
            List<String> names = new ArrayList<String>();
            while(rs.next())
                names.add(rs.getString(1));
            // An empty queue gives an empty array. Null comes only from a database error.
            return names.toArray(new String[0]);
        } catch(SQLException e) {
            Helper.ERRORLOG("MySQLStorage.getTaskNamesFromQueue", Helper.throwable2String(e));
            return null;
        }
    }

    /** @return the content of the task, null when it is not in the queue */
    public String readTask(Queue queue, String name) throws SQLException {
        try(PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT CONTENT FROM " + m_table
                + " WHERE QUEUE = ? AND NAME = ?")) {
            st.setString(1, queue.getName());
            st.setString(2, name);
            ResultSet rs = st.executeQuery();
            // Only the first row is taken if the name appears twice.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** @return true when one task was moved */
    public boolean moveTask(Queue fromQueue, String name, Queue toQueue, String newName) {
        try {
            boolean moved;
            try(PreparedStatement st = IMEnv.getDB().prepareStatement("UPDATE " + m_table
                    + " SET QUEUE = ?, NAME = ? WHERE QUEUE = ? AND NAME = ?")) {
                st.setString(1, toQueue.getName());
                st.setString(2, newName);
                st.setString(3, fromQueue.getName());
                st.setString(4, name);
                // Exactly one row counts. Zero or several rows return false, though any update
                // done stays.
                moved = st.executeUpdate() == 1;
            }
            if(moved)
                Taskd.getInfoCollector().storeChanged(name, newName, toQueue, readTask(toQueue, newName));
            return moved;
        } catch(SQLException e) {
            Helper.ERRORLOG("MySQLStorage.moveTask", Helper.throwable2String(e));
            return false;
        }
    }

    /** @return true when the task was deleted */
    public boolean deleteTask(Queue queue, String name) {
        try(PreparedStatement st = IMEnv.getDB().prepareStatement("DELETE FROM " + m_table
                + " WHERE QUEUE = ? AND NAME = ?")) {
            st.setString(1, queue.getName());
            st.setString(2, name);
            return st.executeUpdate() == 1;
        } catch(SQLException e) {
            Helper.ERRORLOG("MySQLStorage.deleteTask", Helper.throwable2String(e));
            return false;
        }
    }

    /** @return the condition on job, subjob, task (null: all) without the running tasks (except: SQL list) */
    private String where(String job, String subjob, String task, String except) {
        // Job, subjob and task are encoded and inlined. except goes in as given, so callers pass a
        // ready SQL list.
        String where = " WHERE JOB = '" + Helper.sqlEncode(job) + "'";
        if(subjob != null)
            where += " AND SUBJOB = '" + Helper.sqlEncode(subjob) + "'";
        if(task != null)
            where += " AND TASK = '" + Helper.sqlEncode(task) + "'";
        if(except != null)
            where += " AND TASK NOT IN (" + except + ")";
        return where;
    }

    /** Deletes the tasks of a job (subjob, task), except the running ones */
    public void delete(String job, String subjob, String task, String except) throws SQLException {
        try(PreparedStatement st = IMEnv.getDB().prepareStatement("DELETE FROM " + m_table
                + where(job, subjob, task, except))) {
            st.executeUpdate();
        }
    }

    /** Moves the tasks of a job (subjob, task) from the queues (quoted SQL list) to toQueue, except the running ones */
    public void move(String job, String subjob, String task, String except, String fromQueues, Queue toQueue)
            throws SQLException {
        try(PreparedStatement st = IMEnv.getDB().prepareStatement("UPDATE " + m_table + " SET QUEUE = ?"
                + where(job, subjob, task, except) + " AND QUEUE IN (" + fromQueues + ")")) {
            st.setString(1, toQueue.getName());
            st.executeUpdate();
        }
    }

    /** Fills the info collector with the stored tasks it doesn't hold yet */
    public boolean fillInfoObjects() {
        try(PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT QUEUE, NAME, CONTENT FROM " + m_table)) {
            ResultSet rs = st.executeQuery();
            while(rs.next()) {
                // Rows whose queue name matches no Queue value are skipped.
                for(Queue queue : Queue.values()) {
                    if(queue.getName().equals(rs.getString(1)))
                        Taskd.getInfoCollector().fillTask(rs.getString(2), queue, rs.getString(3));
                }
            }
            return true;
        } catch(SQLException e) {
            Helper.ERRORLOG("MySQLStorage.fillInfoObjects", Helper.throwable2String(e));
            return false;
        }
    }
}

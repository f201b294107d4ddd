package mellevex.taskd;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The drop folder $VAR/taskd/unscheduled: a file is a task, its name the task name, its text the command.
 * Writers write ".name" and rename it, so files starting with a dot are skipped.
 */
public class FileStorage {
    private final File m_dir;

    public FileStorage() {
        m_dir = new File(IMEnvBase.getEnv("VAR") + "/taskd/unscheduled");
        m_dir.mkdirs();
    }

    /** @return the names of the waiting tasks, sorted */
    public String[] getUnscheduledTaskNames() {
        String[] names = m_dir.list();
        if(names == null)
            return new String[0];
        List<String> ret = new ArrayList<String>();
        for(String name : names) {
            if(!name.startsWith("."))
                ret.add(name);
        }
        String[] sorted = ret.toArray(new String[0]);
        Arrays.sort(sorted);
        return sorted;
    }

    public String readUnscheduledTask(String taskName) throws IOException {
        return new String(Files.readAllBytes(new File(m_dir, taskName).toPath())).trim();
    }

    public boolean deleteUnscheduledTask(String taskName) {
        return new File(m_dir, taskName).delete();
    }
}

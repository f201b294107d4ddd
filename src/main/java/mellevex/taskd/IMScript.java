package mellevex.taskd;

import mellevex.util.DrWatson;

import java.util.List;
import java.util.Properties;

/**
 * A task script: a Java class run by a "class" task. One instance serves every task of the class, so the
 * state of a task is in its argument properties.
 */
public abstract class IMScript {

    /** Parses the command line arguments into prpArgs; false when they are invalid */
    protected abstract boolean parseArguments(String[] argv, Properties prpArgs);

    /** Runs the task: 0 done, > 0 retry later, < 0 failed */
    protected abstract int runCommand(Properties prpArgs, int retry, IMScriptContext context);

    /** Called when the task is over (done or deleted) */
    protected void cleanup(Properties args) {
    }

    /** @return the text shown for the task */
    protected String toPrintString(Properties args) {
        return getDisplayName(args);
    }

    /** @return an alert to send after a run, or null */
    protected DrWatson getWatsonMessage(Properties args, int retry, int returnCode) {
        return null;
    }

    protected String getDisplayName(Properties args) {
        return getClass().getSimpleName();
    }

    /** @return an info property (1PST study, 1PPE peer, 1PNA, 1PID, 1ACC) of the task, or null */
    protected String getProperty(String property, Properties args) {
        return null;
    }

    /** @return the resources the task uses, or null for none */
    protected List<String> getResources(Properties args) {
        return null;
    }
}

/*
 * Task script for the tests whose behaviour is set entirely by its options. The parsed options are
 * kept as properties and read by runCommand, cleanup and getResources. Start and end times and the
 * cleanup mark go to an optional file, so tests can check when and in what order tasks ran. It can
 * also sleep, create a child task and return a chosen result.
 */
package mellevex.taskd;

import mellevex.util.GetOpt;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A task script for the tests: -r result, -o file (appends "start ms", "end ms", "cleanup"), -R resource,
 * -w millis to run, -c command of a child task.
 */
public class ProbeScript extends IMScript {

    @Override
    protected boolean parseArguments(String[] argv, Properties prpArgs) {
        GetOpt go = new GetOpt(argv, "r:o:R:w:c:");
        String opt;
        while((opt = go.getNextOption()) != null)
            prpArgs.setProperty(opt, go.getArgument() == null ? "" : go.getArgument());
        return go.getError() == 0;
    }

    @Override
    protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {
        append(prpArgs, "start " + System.currentTimeMillis());
        try {
            Thread.sleep(Long.parseLong(prpArgs.getProperty("w", "0")));
        } catch(InterruptedException e) {
            return -1;
        }
        if(prpArgs.containsKey("c"))
            context.createChildTask("CHILD", prpArgs.getProperty("c"), "class");
        append(prpArgs, "end " + System.currentTimeMillis());
        // The result defaults to 0; the tests pass -r -1 to make the task fail.
        return Integer.parseInt(prpArgs.getProperty("r", "0"));
    }

    @Override
    protected void cleanup(Properties args) {
        append(args, "cleanup");
    }

    @Override
    protected List<String> getResources(Properties args) {
        return args.containsKey("R") ? Arrays.asList(args.getProperty("R")) : null;
    }

    private void append(Properties args, String line) {
        if(!args.containsKey("o"))
            return;
        try(FileWriter writer = new FileWriter(args.getProperty("o"), true)) {
            writer.write(line + "\n");
        } catch(IOException e) {
            // Write errors become unchecked so the failure shows instead of a silently missing
            // line.
            throw new IllegalStateException(e);
        }
    }
}

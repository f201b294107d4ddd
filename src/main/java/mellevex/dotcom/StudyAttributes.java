package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

/**
 * Study attributes shared between dotcom devices.
 */
public class StudyAttributes {

    /**
     * Creates the SET_STUDY_PROPERTY child task that sends the study's attributes to the device:
     * {@code <cases>.SetStudyPrp -s "<study>" -o syncattributes -H "<device>"}, with -f when flag is true
     * (all attributes, not only changed ones).
     * @return true when the child task was created
     */
    public static boolean synchronizeAttributesToDevice(IMScriptContext context, String study, String device, boolean flag) {
        String cmd = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"))
                + ".SetStudyPrp -s \"" + study + "\" -o syncattributes -H \"" + device + "\"" + (flag ? " -f" : "");
        return context.createChildTask("SET_STUDY_PROPERTY", cmd, "class");
    }
}

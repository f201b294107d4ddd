package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.StoreState;

/**
 * Retrieval of prior studies.
 */
public class PriorToolbox {

    /**
     * Creates the AUTO_RETRIEVE child task {@code <cases>.AutoRetrieve -s "<study>"}, which looks for
     * the priors of the study.
     * @param storeState not used: the child reads the study's store state itself
     * @return true when the child task was created
     */
    public static boolean startAutoretrieving(IMScriptContext context, String study, StoreState storeState) {
        String cmd = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".AutoRetrieve -s \"" + study + "\"";
        return context.createChildTask("AUTO_RETRIEVE", cmd, "class");
    }
}

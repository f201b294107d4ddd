package mellevex.dicom;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

/**
 * Starts the registration of a DICOM object in the database.
 */
public class RegisterDicomFile {

    /**
     * Creates the registration child task {@code <cases>.Dcreg}, named DCREGIMAGES when the object has
     * pixel data, else DCREG. Options (only those set or true are added, values in double quotes):
     * -s study, -f file, -u extra value (the unused parameter, passed on when set), -r reindex,
     * -H device the object was received from, -d called directly, -o from obsolete, -t delta type,
     * -p has pixel data, -D study date.
     * @return true when the child task was created
     */
    public static boolean startDcreg(IMScriptContext context, String study, String file, String unused, boolean reindex,
            String receivedFrom, boolean isDirect, boolean isFromObsolete, String delta, boolean hasPixels, String studyDate) {
        StringBuilder cmd = new StringBuilder(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".Dcreg");
        addOption(cmd, "s", study);
        addOption(cmd, "f", file);
        addOption(cmd, "u", unused);
        if(reindex)
            cmd.append(" -r");
        addOption(cmd, "H", receivedFrom);
        if(isDirect)
            cmd.append(" -d");
        if(isFromObsolete)
            cmd.append(" -o");
        addOption(cmd, "t", delta);
        if(hasPixels)
            cmd.append(" -p");
        addOption(cmd, "D", studyDate);
        return context.createChildTask(hasPixels ? "DCREGIMAGES" : "DCREG", cmd.toString(), "class");
    }

    /** Appends {@code -opt "value"} when the value is set. */
    private static void addOption(StringBuilder cmd, String opt, String value) {
        if(value != null && value.length() > 0)
            cmd.append(" -" + opt + " \"" + value + "\"");
    }
}

package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * Tells whether a DICOM file of a study has been made obsolete by a nuke of the study.
 */
public class ObsolescenceInfo {

    /**
     * @return true when the nuke flag $TMP/nuke.<study> exists and the file is not newer than it
     */
    public static boolean isDicomFileObsolete(String study, String file) {
        File nuke = new File(IMEnvBase.getEnv("TMP") + "/nuke." + study);
        return nuke.exists() && new File(file).lastModified() <= nuke.lastModified();
    }
}

package mellevex.repohandler;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;

/**
 * Locates and creates the folders of a study in the repositories.
 */
public class RepositoryHandler {

    /**
     * @return the folder of the study in the repository: root + "/" + study
     */
    public static String getLocation(Repository repo, String study) {
        return IMEnvBase.getEnv(repo.getRootSetting()) + "/" + study;
    }

    /**
     * Creates the folder of the study in the repository if it is missing.
     * @param flag not used
     * @return the folder, null when it could not be created
     */
    public static String createDirectory(Repository repo, String study, boolean flag) {
        String location = getLocation(repo, study);
        File dir = new File(location);
        if(!dir.mkdirs() && !dir.isDirectory()) {
            Helper.ERRORLOG("RepositoryHandler.createDirectory", "could not create " + location);
            return null;
        }
        return location;
    }
}

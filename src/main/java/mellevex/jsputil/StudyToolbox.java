package mellevex.jsputil;

import mellevex.repohandler.Repository;
import mellevex.repohandler.RepositoryHandler;

import java.io.File;

/**
 * Helpers about studies.
 */
public class StudyToolbox {

    /** @return true when the study is an order: its flag file .info/order exists */
    public static boolean isOrder(String study) {
        return new File(RepositoryHandler.getLocation(Repository.DICOM, study) + "/.info/order").exists();
    }
}

package mellevex.repohandler;

/**
 * The repositories of a study; each names the setting that holds its root folder.
 */
public enum Repository {
    DICOM("REPOSITORY_DICOM_DATA"),
    PROCESSED("REPOSITORY_PROCESSED"),
    CACHE("REPOSITORY_CACHE");

    private final String m_rootSetting;

    Repository(String rootSetting) {
        m_rootSetting = rootSetting;
    }

    /** @return the name of the setting holding the root folder */
    String getRootSetting() {
        return m_rootSetting;
    }
}

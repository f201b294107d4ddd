package mellevex.imsession;

/**
 * Access to the settings of the process (environment variables).
 */
public class IMEnvBase {

    /**
     * @return the value of the setting, null when not set
     */
    public static String getEnv(String name) {
        return System.getenv(name);
    }
}

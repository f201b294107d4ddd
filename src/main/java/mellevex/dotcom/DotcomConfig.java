package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.util.Arrays;

/**
 * The dotcom configuration ($CONF/dotcom.rec): this server's device, its parent and the other devices.
 * Keys: SelfDevice, SelfParent, ParentDbOnly (yes/no), PropagateOrders (yes, or a comma list of the
 * order statuses that propagate), Device.&lt;id&gt;.&lt;key&gt; (e.g. Device.&lt;id&gt;.Archive.ExternalStore).
 */
public class DotcomConfig {

    private static DotcomConfig config;

    private final IMProperties m_props = new IMProperties();

    private DotcomConfig() {
        m_props.recRead(IMEnvBase.getEnv("CONF") + "/dotcom.rec");
    }

    /** @return the configuration, read at the first call */
    public static synchronized DotcomConfig getConfig() {
        if(config == null)
            config = new DotcomConfig();
        return config;
    }

    /** @return the ID of this server's device, null when not configured */
    public static String selfDevice() {
        return getConfig().m_props.getProperty("SelfDevice");
    }

    /** @return the ID of the parent device, null when there is none */
    public static String selfParent() {
        String parent = getConfig().m_props.getProperty("SelfParent", "");
        return parent.length() == 0 ? null : parent;
    }

    /**
     * @return true when the parent keeps only the database (ParentDbOnly=yes)
     * @throws IMException when there is no parent
     */
    public static boolean isParentDbOnly() throws IMException {
        if(selfParent() == null)
            throw new IMException("no parent device configured");
        return "yes".equals(getConfig().m_props.getProperty("ParentDbOnly"));
    }

    /**
     * @param status the order status (f215,1002)
     * @return true when orders of this status go to the parent: there is one and PropagateOrders is
     *         "yes" or lists the status
     */
    public static boolean propagateOrdersToParent(String status) {
        if(selfParent() == null)
            return false;
        String propagate = getConfig().m_props.getProperty("PropagateOrders", "no");
        return "yes".equals(propagate) || Arrays.asList(propagate.split(",")).contains(status);
    }

    /** @return the device with keys Device.&lt;id&gt;.*, null when there is none */
    public DotcomDevice getDevice(String id) {
        String prefix = "Device." + id + ".";
        IMProperties props = new IMProperties();
        for(String key : m_props.stringPropertyNames()) {
            if(key.startsWith(prefix))
                props.setProperty(key.substring(prefix.length()), m_props.getProperty(key));
        }
        return props.isEmpty() ? null : new DotcomDevice(props);
    }
}

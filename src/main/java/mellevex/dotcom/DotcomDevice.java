package mellevex.dotcom;

import mellevex.util.IMProperties;

/**
 * A device of the dotcom configuration: its keys Device.&lt;id&gt;.&lt;key&gt; without the prefix.
 */
public class DotcomDevice {

    private static final String ARCHIVE = "Archive.";

    private final IMProperties m_props;

    DotcomDevice(IMProperties props) {
        m_props = props;
    }

    /**
     * @return the archive settings (keys Device.&lt;id&gt;.Archive.&lt;key&gt; without the prefix),
     *         null when the device has none
     */
    public IMProperties getArchiveSettings() {
        IMProperties settings = new IMProperties();
        for(String key : m_props.stringPropertyNames()) {
            if(key.startsWith(ARCHIVE))
                settings.setProperty(key.substring(ARCHIVE.length()), m_props.getProperty(key));
        }
        return settings.isEmpty() ? null : settings;
    }
}

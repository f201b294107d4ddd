package mellevex.util;

import mellevex.exception.IMException;
import mellevex.repohandler.Repository;
import mellevex.repohandler.RepositoryHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The store state of a study: the .rec file <study DICOM folder>/.info/storestate
 * (owner, staged devices, process mode, ...).
 */
public class StoreState {

    /** attribute holding the staged devices, comma separated */
    private static final String STAGED = "StagedDevices";

    private File m_file;

    /** 0: the next modify creates the file only if missing; 1: it changes the file */
    private int m_mode = 1;

    private IMProperties m_props = new IMProperties();

    public StoreState(String study) {
        m_file = new File(RepositoryHandler.getLocation(Repository.DICOM, study) + "/.info/storestate");
    }

    public void setMode(int mode) {
        m_mode = mode;
    }

    /**
     * (Re)reads the file; a missing file gives no attributes.
     */
    public void load() {
        m_props = new IMProperties();
        m_props.recRead(m_file.getPath());
    }

    public String getAttribute(String name) {
        return m_props.getProperty(name);
    }

    /**
     * Applies the options (--processmode X, --owner yes, --setowner DEV, --setstaged DEV,
     * --removedevice DEV, --stagestate X, --dontedit yes) as the mode says.
     * 
     * @return mode 0: true when the file was created, false when it existed (nothing changed);
     *         mode 1: true (the file was changed)
     * @throws IMException for an unknown option, a missing value, or a failed write
     */
    public boolean modify(Vector<String> options) throws IMException {
        synchronized(StoreState.class) {
            if(m_mode == 0 && m_file.exists())
                return false;
            IMProperties props = new IMProperties();
            props.setProperty("OwnerDevice", "NULL");
            props.setProperty("StudyOwner", "no");
            props.setProperty("Retrieved", "no");
            if(m_mode != 0)
                props.recRead(m_file.getPath());
            for(int i = 0; i < options.size(); i += 2) {
                String option = options.get(i);
                if(i + 1 >= options.size())
                    throw new IMException("storestate option " + option + " needs a value");
                String value = options.get(i + 1);
                if("--processmode".equals(option)) {
                    props.setProperty("ProcessMode", value);
                } else if("--owner".equals(option)) {
                    props.setProperty("StudyOwner", value);
                } else if("--setowner".equals(option)) {
                    props.setProperty("OwnerDevice", value);
                } else if("--setstaged".equals(option)) {
                    Set<String> staged = getStagedDevices(props);
                    staged.add(value);
                    props.setProperty(STAGED, String.join(",", staged));
                } else if("--removedevice".equals(option)) {
                    Set<String> staged = getStagedDevices(props);
                    staged.remove(value);
                    props.setProperty(STAGED, String.join(",", staged));
                } else if("--stagestate".equals(option)) {
                    props.setProperty("StageState", value);
                } else if("--dontedit".equals(option)) {
                    props.setProperty("DontEdit", value);
                } else {
                    throw new IMException("unknown storestate option " + option);
                }
            }
            write(props);
            m_props = props;
            return true;
        }
    }

    /**
     * Writes the attributes (sorted Key=Value lines) through a temporary file.
     */
    private void write(IMProperties props) throws IMException {
        File tmp = new File(m_file.getParentFile(), ".storestate.tmp");
        try {
            m_file.getParentFile().mkdirs();
            List<String> keys = new ArrayList<String>(props.stringPropertyNames());
            Collections.sort(keys);
            try(Writer w = new FileWriter(tmp)) {
                for(String key : keys)
                    w.write(key + "=" + props.getProperty(key) + "\n");
            }
            Files.move(tmp.toPath(), m_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch(IOException e) {
            throw new IMException("writing " + m_file + " failed: " + e.getMessage());
        }
    }

    private static Set<String> getStagedDevices(IMProperties props) {
        Set<String> devices = new LinkedHashSet<String>();
        for(String dev : props.getProperty(STAGED, "").split(",")) {
            if(dev.length() > 0)
                devices.add(dev);
        }
        return devices;
    }

    public Set<String> getStagedDevices() {
        return getStagedDevices(m_props);
    }

    public String getArchiveDevice() {
        return getAttribute("ArchiveDevice");
    }

    /**
     * @return the owner device when set, else self
     */
    public String getNextToStudyTop(String self) {
        String owner = getAttribute("OwnerDevice");
        if(owner == null || owner.length() == 0 || "NULL".equals(owner))
            return self;
        return owner;
    }
}

package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Resources and their thread limits. A resource name is dotted (System.REG.Process.@LOCAL): a task on it also
 * uses each prefix (System.REG.Process, System.REG, System).
 */
public class ResourceManager {
    private static Hashtable<String, Integer> m_limits = new Hashtable<String, Integer>();
    private static Hashtable<String, ResourceThreadObject> m_objects = new Hashtable<String, ResourceThreadObject>();

    /** Reads $CONF/fileName: lines resource=maxThreads; a missing file sets nothing */
    public static void initFromFile(String fileName) {
        IMProperties props = new IMProperties();
        if(!props.recRead(IMEnvBase.getEnv("CONF") + "/" + fileName)) {
            Helper.DEBUG("ResourceManager", "no resource file: " + fileName);
            return;
        }
        for(String name : props.stringPropertyNames()) {
            try {
                m_limits.put(name, Integer.valueOf(props.getProperty(name)));
            } catch(NumberFormatException e) {
                Helper.ERRORLOG("ResourceManager", "invalid limit in " + fileName + ": " + name);
            }
        }
    }

    /** @return the objects of the resource and of each of its prefixes, most specific first */
    public static synchronized List<ResourceThreadObject> getResourceThreadObjects(String resourceName) {
        List<ResourceThreadObject> ret = new ArrayList<ResourceThreadObject>();
        String name = resourceName;
        while(name.length() > 0) {
            ResourceThreadObject obj = m_objects.get(name);
            if(obj == null) {
                Integer max = m_limits.get(name);
                obj = new ResourceThreadObject(name, max == null ? -1 : max.intValue());
                m_objects.put(name, obj);
            }
            ret.add(obj);
            int point = name.lastIndexOf('.');
            name = point == -1 ? "" : name.substring(0, point);
        }
        return ret;
    }
}

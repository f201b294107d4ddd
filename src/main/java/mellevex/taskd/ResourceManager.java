package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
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
        File file = new File(IMEnvBase.getEnv("CONF"), fileName);
        if(!file.exists()) {
            Helper.DEBUG("ResourceManager", "no resource file: " + file);
            return;
        }
        try(BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if(line.startsWith("#") || eq == -1)
                    continue;
                try {
                    m_limits.put(line.substring(0, eq).trim(), Integer.valueOf(line.substring(eq + 1).trim()));
                } catch(NumberFormatException e) {
                    Helper.ERRORLOG("ResourceManager", "invalid line in " + file + ": " + line);
                }
            }
        } catch(IOException e) {
            Helper.ERRORLOG("ResourceManager", "couldn't read " + file + ": " + Helper.toString(e));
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

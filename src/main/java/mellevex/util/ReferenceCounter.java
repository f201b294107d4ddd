package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Counted references (type, id, ref), each kept as a count in the file
 * $VAR/refcount/type/id/ref; a reference is gone when its count drops to 0.
 */
public class ReferenceCounter {

    private static File getFile(String type, String id, String ref) {
        return new File(IMEnvBase.getEnv("VAR") + "/refcount/" + type + "/" + id + "/" + ref);
    }

    /** @return the count in the file, 0 when missing */
    private static int read(File file) throws IOException {
        if(!file.exists())
            return 0;
        return Integer.parseInt(new String(Files.readAllBytes(file.toPath())).trim());
    }

    private static void write(File file, int count) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), (count + "\n").getBytes());
    }

    /**
     * Adds one to the reference's count (creating it with 1).
     * 
     * @return true on success
     */
    public static synchronized boolean addReference(String type, String id, String ref) {
        File file = getFile(type, id, ref);
        try {
            write(file, read(file) + 1);
            return true;
        } catch(IOException | NumberFormatException e) {
            Helper.ERRORLOG("ReferenceCounter.addReference", file + ": " + e);
            return false;
        }
    }

    /**
     * Makes the reference exist (count 1) without adding to an existing one.
     * 
     * @return true on success
     */
    public static synchronized boolean createReference(String type, String id, String ref) {
        File file = getFile(type, id, ref);
        if(file.exists())
            return true;
        try {
            write(file, 1);
            return true;
        } catch(IOException e) {
            Helper.ERRORLOG("ReferenceCounter.createReference", file + ": " + e);
            return false;
        }
    }

    /**
     * Takes one from the reference's count; at 0 the reference is removed.
     * 
     * @return false when the reference did not exist or could not be changed
     */
    public static synchronized boolean removeReference(String type, String id, String ref) {
        File file = getFile(type, id, ref);
        try {
            int count = read(file) - 1;
            if(count < 0)
                return false;
            if(count == 0)
                Files.delete(file.toPath());
            else
                write(file, count);
            return true;
        } catch(IOException | NumberFormatException e) {
            Helper.ERRORLOG("ReferenceCounter.removeReference", file + ": " + e);
            return false;
        }
    }
}

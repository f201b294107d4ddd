package mellevex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * Properties read from a .rec file (Key=Value lines).
 */
public class IMProperties extends Properties {
    private static final long serialVersionUID = 1L;

    /**
     * Reads the Key=Value lines of a .rec file; empty lines, lines starting with '#'
     * and lines without '=' are skipped.
     * 
     * @return true when the file was read, false when it is missing or unreadable
     */
    public boolean recRead(String path) {
        File file = new File(path);
        if(!file.isFile())
            return false;
        try(BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while((line = reader.readLine()) != null) {
                line = line.trim();
                int pos = line.indexOf('=');
                if(line.length() == 0 || line.startsWith("#") || pos <= 0)
                    continue;
                setProperty(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
            }
        } catch(IOException e) {
            Helper.ERRORLOG("IMProperties.recRead", "reading " + path + ": " + e.getMessage());
            return false;
        }
        return true;
    }
}

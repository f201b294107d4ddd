/*
 * Holds one alert's id, level, flags and message and, on send, writes them as Key=Value lines to a
 * file named after the id under $VAR/drwatson, logging instead of throwing when the write fails.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A system alert, written by send() to $VAR/drwatson/<id>.
 */
public class DrWatson {

    private String m_id;

    private int m_level;

    private int m_flags;

    private String m_message;

    public DrWatson(String id, int level, int flags, String message) {
        m_id = id;
        m_level = level;
        m_flags = flags;
        m_message = message;
    }

    /**
     * Writes the alert (Key=Value lines) to $VAR/drwatson/<id>, replacing an older one of that id.
     */
    public void send() {
        File dir = new File(IMEnvBase.getEnv("VAR") + "/drwatson");
        // The result is ignored; if the directory can't be made, the FileWriter fails and the
        // error is logged.
        dir.mkdirs();
        try(Writer w = new FileWriter(new File(dir, m_id))) {
            // The send time, not the creation time.
            w.write("Time=" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "\n");
            w.write("Level=" + m_level + "\n");
            w.write("Flags=" + m_flags + "\n");
            // Newlines become spaces so the message stays on one line.
            w.write("Message=" + m_message.replace('\n', ' ') + "\n");
        } catch(IOException e) {
            Helper.ERRORLOG("DrWatson.send", "writing alert " + m_id + ": " + e.getMessage());
        }
    }
}

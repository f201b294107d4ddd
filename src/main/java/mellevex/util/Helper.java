package mellevex.util;

import mellevex.dicom.DicomElement;
import mellevex.dicom.DicomParser;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Logging and file helpers shared by the mellevex code.
 */
public class Helper {

    /** debug output is on when the DEBUG setting is set and not "0" */
    private static final boolean DEBUG_ON = IMEnvBase.getEnv("DEBUG") != null && !"0".equals(IMEnvBase.getEnv("DEBUG"));

    /**
     * Prints one log line: timestamp, level, message.
     */
    private static void log(String level, String msg, boolean error) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " " + msg;
        if(error)
            System.err.println(line);
        else
            System.out.println(line);
    }

    public static void DEBUG(String msg) {
        if(DEBUG_ON)
            log("DEBUG", msg, false);
    }

    public static void DEBUG(String where, String msg) {
        if(DEBUG_ON)
            log("DEBUG", where + ": " + msg, false);
    }

    public static void INFOLOG(String msg) {
        log("INFO", msg, false);
    }

    public static void ERRORLOG(String msg) {
        log("ERROR", msg, true);
    }

    public static void ERRORLOG(String where, String msg) {
        log("ERROR", where + ": " + msg, true);
    }

    /**
     * @return the class and message of the throwable
     */
    public static String toString(Throwable th) {
        return String.valueOf(th);
    }

    /**
     * @return the throwable with its stack trace
     */
    public static String throwable2String(Throwable th) {
        StringWriter sw = new StringWriter();
        th.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Logs an unexpected throwable.
     */
    public static void defaultCatch(Throwable th) {
        ERRORLOG("Unexpected exception: " + throwable2String(th));
    }

    /**
     * Escapes a value for use inside a quoted SQL string literal (MariaDB escapes).
     */
    public static String sqlEncode(String value) {
        if(value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for(int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch(c) {
            case '\\': sb.append("\\\\"); break;
            case '\'': sb.append("\\'"); break;
            case '"': sb.append("\\\""); break;
            case '\t': sb.append("\\t"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\0': sb.append("\\0"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String array2String(Object[] array) {
        return Arrays.toString(array);
    }

    /**
     * Moves a file, not replacing an existing target.
     * 
     * @return false when from is missing or to exists
     */
    public static boolean renameTo(File from, File to) throws IOException {
        return renameTo(from, to, false);
    }

    /**
     * Moves a file (also across file systems).
     * 
     * @return false when from is missing, or to exists and overwrite is false
     */
    public static boolean renameTo(File from, File to, boolean overwrite) throws IOException {
        if(!from.exists() || (!overwrite && to.exists()))
            return false;
        if(overwrite)
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        else
            Files.move(from.toPath(), to.toPath());
        return true;
    }

    /**
     * Copies a file, replacing the target.
     */
    public static void copy(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * @return true when both files exist and have the same content
     */
    public static boolean filesAreIdentical(File a, File b) throws IOException {
        if(!a.isFile() || !b.isFile() || a.length() != b.length())
            return false;
        byte[] bufA = new byte[65536];
        byte[] bufB = new byte[65536];
        try(InputStream ia = new FileInputStream(a); InputStream ib = new FileInputStream(b)) {
            int na;
            while((na = ia.readNBytes(bufA, 0, bufA.length)) > 0) {
                if(ib.readNBytes(bufB, 0, na) != na || !Arrays.equals(bufA, 0, na, bufB, 0, na))
                    return false;
            }
            return ib.read() == -1;
        }
    }

    /**
     * @return the entries of dir matching glob, null when dir is missing
     */
    public static DirectoryStream<Path> getDirectoryStream(String dir, String glob) throws IOException {
        if(dir == null || !new File(dir).isDirectory())
            return null;
        return Files.newDirectoryStream(Paths.get(dir), glob);
    }

    /**
     * Reads one tag ("gggg,eeee", hex) of a DICOM file.
     * 
     * @return its value, null when the file can't be parsed or has no such tag
     */
    public static String readTagValueFromFile(String file, String tag) {
        int group = Integer.parseInt(tag.substring(0, 4), 16);
        int element = Integer.parseInt(tag.substring(5, 9), 16);
        DicomParser parser = new DicomParser(file);
        if(!parser.parse())
            return null;
        DicomElement elem = parser.getDataset().getElement(group, element);
        return elem == null ? null : elem.getValue();
    }

    /**
     * Runs a command, its output going to ours.
     * 
     * @return its exit status, -1 when it could not be run
     */
    public static int runCommand(String[] cmd) {
        try {
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            return p.waitFor();
        } catch(IOException e) {
            ERRORLOG("Helper.runCommand", "running " + array2String(cmd) + ": " + e.getMessage());
            return -1;
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
            ERRORLOG("Helper.runCommand", "interrupted while running " + array2String(cmd));
            return -1;
        }
    }

    /**
     * @return the last path component of path (the Java package of the task scripts for CASES_HOME)
     */
    public static String convertPathForJavaTask(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Moves every entry of folder from into folder to (created if missing).
     * 
     * @return false when from is not a folder
     */
    public static boolean renameAllFiles(String from, String to) throws IOException {
        File fromDir = new File(from);
        if(!fromDir.isDirectory())
            return false;
        Path toDir = Files.createDirectories(Paths.get(to));
        try(DirectoryStream<Path> ds = Files.newDirectoryStream(fromDir.toPath())) {
            for(Path p : ds)
                Files.move(p, toDir.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        return true;
    }

    /**
     * Deletes a folder with its content (links are removed, not followed).
     * 
     * @return true when the folder is gone
     */
    public static boolean removeDirectoryRecursively(String dir) {
        Path root = Paths.get(dir);
        if(!Files.exists(root))
            return true;
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path d, IOException exc) throws IOException {
                    if(exc != null)
                        throw exc;
                    Files.delete(d);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch(IOException e) {
            ERRORLOG("Helper.removeDirectoryRecursively", "removing " + dir + ": " + e.getMessage());
            return false;
        }
        return true;
    }
}

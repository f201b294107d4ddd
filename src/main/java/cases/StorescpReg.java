/*
 * Moves a received DICOM object from a temporary directory into its study's repository directory
 * and starts the tasks that register and distribute it. parseArguments fills a Properties object,
 * including the derived temporary file name, and every other hook reads from it. runCommand first
 * drops objects whose study was moved or made obsolete. It then finds the sender's device and type
 * in the database and records ownership in the study's StoreState. Next it either copies the file
 * into place (mode NONE) or only takes a reference (reindex modes), and finally launches
 * commitment, dcreg, autoretrieve and autoforward work as child tasks. cleanup later releases the
 * references named after this task.
 */
package cases;

import mellevex.dicom.DicomElement;
import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomSequence;
import mellevex.dicom.RegisterDicomFile;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudyAttributes;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.PriorToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.repohandler.Repository;
import mellevex.repohandler.RepositoryHandler;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.BenchTimer;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * A task script whose hooks (argument parsing, the run itself, cleanup, display text, alerts and
 * resources) all read the same argument Properties, keyed by the constants below.
 */
public class StorescpReg extends IMScript {
   /**
    * String representing boolean true
    */
   private static final String TRUE = "true";

   /**
    * Name of the property for study UID
    */
   private static final String STUDY = "study";

   /**
    * Name of the property for file name
    */
   private static final String FILE = "file";

   /**
    * Name of the property for sender device ID
    */
   private static final String SENDERDEVICE = "senderDevice";

   /**
    * Name of the property for sender address
    */
   private static final String SENDERADDR = "senderAddr";

   /**
    * Name of the property for sender AE (DIMSE)
    */
   private static final String SENDERAE = "senderAE";

   /**
    * Name of the property for the study date
    */
   private static final String STUDYDATE = "studyDate";

   /**
    * Name of the property for the name of the file in the image tmp directory
    * This value is calculated from STUDY, FILE and the environment variable IMAGE_TMP,
    * so this can not specified in the command line.
    */
   private static final String TEMPFILENAME = "tempFileName";

   /**
    * Name of the property storing a boolean value specifying if dcreg is called directly
    */
   private static final String ISDIRECT = "isDirect";

   /**
    * Name of the property storing a boolean value specifying if the copied file is compared with the original.
    */
   private static final String DOUBLECHECK = "doublecheck";

   /**
    * Name of the property storing a boolean value passed to dcreg as isFromObsolete.
    */
   private static final String ISFROMOBSOLETE = "isFromObsolete";

   /**
    * Name of the property storing a boolean value specifying if the object has pixel data
    */
   private static final String HASPIXELS = "hasPixels";

   /**
    * Boolean flag to skip the cleanup.
    */
   private static final String DONTCLEANUP = "dontcleanup";

   /**
    * Boolean flag indicating legacy options: the temp file name is not prefixed with the study UID.
    */
   private static final String ISLEGACYOPT = "legacyoptions";

   /**
    * Name of the property for the reindex mode.
    */
   private static final String REINDEX = "reindex";

   /**
    * Reindex mode: no reindexing, the file is moved from the temp directory into the repository.
    */
   private static final String NONE = "NONE";

   /**
    * Reindex mode: full reindex including autoforward.
    */
   private static final String FULL = "FULL";

   /**
    * Reindex mode: simple reindex without autoforward.
    */
   private static final String DATABASE = "DATABASE";

   /**
    * Name of the property requesting an integrity check in dcreg.
    */
   private static final String DCFIXALL = "DcFixall";

   /**
    * A mount point to the dataset.
    */
   private static final String MOUNT = "mount";

   /**
    * Logger of this script.
    */
   private static Syslog GENLOGGER = new Syslog(StorescpReg.class.getSimpleName(), 0, IMEnvBase.getEnv("LOG_FACILITY"));

   /**
    * Last path component of CASES_HOME.
    * <p>
    * This is a constant to be used as a prefix in the java class name.
    */
   private static final String CASES;

   /**
    * Flag indicating to debug this instance.
    */
   private static Boolean SHOULDDEBUG = new Boolean(true);

   /**
    * Result of comparing a received PbR/PbD object with the copy already in the study directory:
    * OLDER means the received one carries an earlier timestamp, EDITCHANGE means their first
    * edit-sequence items differ.
    */
   enum CompareResult {
      OLDER, NOCHANGE, EDITCHANGE
   }

   static {
      // Keeps only the text after the last '/', so a CASES_HOME of /srv/app/cases gives "cases",
      // and a value without a slash is used whole; runCommand prefixes child class names such as
      // CommitmentSender and DcAutoForward with it.
      String cases = IMEnvBase.getEnv("CASES_HOME");
      int pos = cases.lastIndexOf('/');
      if (pos != -1) { 
         cases = cases.substring(pos + 1);
      }
      CASES = cases;
   }

   /**
    * Sets the child IDs to be logged.
    * @param context The context to be set
    */
   static void setChildIDs(IMScriptContext context) {
      // These names are the ones later passed as the first argument of createChildTask
      // (COMMITMENT_SENDER, AUTO_FORWARD, SET_STUDY_PROPERTY, MOVE_LATE_OBJECT); the same context
      // is also handed to RegisterDicomFile and PriorToolbox.
      context.setChildID("DCREG", 1);
      context.setChildID("AUTO_FORWARD", 2);
      context.setChildID("AUTO_RETRIEVE", 3);
      context.setChildID("SET_STUDY_PROPERTY", 4);
      context.setChildID("COMMITMENT_SENDER", 5);
      context.setChildID("STEAL_STUDY_OWNERSHIP", 6);
      context.setChildID("MOVE_LATE_OBJECT", 7);
      context.setChildID("DCREGIMAGES", 8);
   }

   /**
    * Returns a parser only when parse() succeeds; a false result and any Throwable are logged at
    * level 3 and give null, so every caller must cope with null.
    */
   static DicomParser parseDicomObject(String fileName) {
      DicomParser objParser = null;
      try {
         objParser = new DicomParser(fileName);
         if (objParser.parse()) {
            return objParser;
         } else {
            GENLOGGER.syslog(3, "DICOM file parser returned error for " + fileName);
            return null;
         }
      } catch (Throwable th) {
         GENLOGGER.syslog(3, "Exception while parsing " + fileName + ": " + Helper.throwable2String(th));
         return null;
      }
   }

   /**
    * Parses the element's string value as a double; a missing element, a null value or non-numeric
    * text all yield 0.0, so two objects lacking the element compare as equal. For example, a value
    * "153000" gives 153000.0.
    */
   static double getDouble(DicomParser obj, int group, int element) {
      double v = 0.0;
      try {
         v = Double.parseDouble(obj.getDataset().getElement(group, element).getValue());
      } catch (Throwable e) {
         // ignored, defaults to 0
      }
      return v;
   }

   /**
    * recObj is the received object and curObj the stored one. A null parser is tolerated because
    * every access sits inside a Throwable catch: its timestamp reads as 0 and its edit item as
    * null.
    */
   static CompareResult compareObjs(DicomParser recObj, DicomParser curObj, boolean checkEditChange) {
      double recDA = getDouble(recObj, 0xF215, 0x1015);
      double recTM = getDouble(recObj, 0xF215, 0x1016);
      double curDA = getDouble(curObj, 0xF215, 0x1015);
      double curTM = getDouble(curObj, 0xF215, 0x1016);
      // Compares the (date, time) pair in order. For example, received (10, 5) against stored (10,
      // 7) is OLDER, while received (11, 0) against stored (10, 9) is not. Equal pairs fall
      // through to the edit check.
      if (recDA < curDA || (recDA == curDA && recTM < curTM)) {
         return CompareResult.OLDER;
      }
      // Callers pass false for PbD objects, so those objects end here as NOCHANGE whenever they
      // are not older.
      if (!checkEditChange) {
         return CompareResult.NOCHANGE; 
      }
      DicomItem recItem = null;
      DicomItem curItem = null;
      // A missing element, an element that is not a sequence, or a sequence with no items
      // (firstElement throws) all leave the item null.
      try {
         recItem = ((DicomSequence)recObj.getDataset().getElement(0xF215, 0x1062)).getItems().firstElement();
      } catch (Throwable e) {
         // silent it
      }
      try {
         curItem = ((DicomSequence)curObj.getDataset().getElement(0xF215, 0x1062)).getItems().firstElement();
      } catch (Throwable e) {
         // silent it
      }
      // If exactly one side has an edit item, the result is EDITCHANGE; if neither side has one,
      // the result is NOCHANGE.
      if (recItem == null) {
         return curItem == null ? CompareResult.NOCHANGE : CompareResult.EDITCHANGE;
      } else if (curItem == null) {
         return CompareResult.EDITCHANGE;
      }
      Iterator<DicomElement> recIter = recItem.iterator();
      Iterator<DicomElement> curIter = curItem.iterator();
      // Walks both items in step and stops at the first pair that differs by equals, by VR or by
      // value string.
      while (recIter.hasNext() && curIter.hasNext()) {
         DicomElement recElem = recIter.next();
         DicomElement curElem = curIter.next();
         if (!recElem.equals(curElem)) {
            return CompareResult.EDITCHANGE;
         }
         if (!recElem.getVR().equals(curElem.getVR())) {
            return CompareResult.EDITCHANGE;
         }
         String recV = recElem.getValue();
         String curV = curElem.getValue();
         // Two null values count as equal; a null value against a non-null value counts as a
         // change.
         if ((recV != null && recV.equals(curV))
             || (recV == null && curV == null)){
            continue;
         } else {
            return CompareResult.EDITCHANGE;
         }
      }
      // If one item has leftover elements, the items differ. For example, after 2 matching pairs
      // the received item still has a third element but the stored one has none, giving
      // EDITCHANGE.
      return recIter.hasNext() == curIter.hasNext() ? CompareResult.NOCHANGE : CompareResult.EDITCHANGE;
   }

   /**
    * Used for a PbR with no stored copy to compare against: true only when the first item of the
    * edit sequence exists and is not empty. Missing data, a wrong type or a null parser all give
    * false.
    */
   static boolean hasEditChanges(DicomParser pbrObj) {
      DicomItem editItem = null;
      try {
         editItem = ((DicomSequence)pbrObj.getDataset().getElement(0xF215, 0x1062)).getItems().firstElement();
      } catch (Throwable e) {
         // silent it
      }
      return editItem != null && (!editItem.isEmpty());
   }

   /**
    * Method to check/set the arguments of the script. 
    * Arguments to parse: -s STUDYUID -f FILENAME [-a remote-AETITLE] [-i remote-address] [-H remote-device]
    * [-D study-date] [-m mount] [-d] [-c] [-o] [-p] [-n] [-l] [-r | -x | -e]
    */
   @Override
   protected boolean parseArguments(String[] argv, Properties prpArgs) {
      // A null argv fails before any property is set, so not even the default reindex mode is
      // present.
      if (argv == null) {
         Helper.DEBUG("StorescpReg.parseArguments", "argv is null");
         return false;
      }
      boolean bReturn = true;
      String study = null;
      String file = null;
      // Sets NONE before parsing so later readers always find a mode; each of -r, -x and -e
      // overwrites it, so the last of them processed wins. For example, -r followed by -e ends as
      // DATABASE.
      prpArgs.setProperty(REINDEX, NONE);
      try {
         // Letters followed by ':' (f, s, i, a, D, H, m) take an argument; the other letters are
         // plain flags stored as "true".
         GetOpt go = new GetOpt(argv, "nlerxdcpof:s:i:a:D:H:m:");
         String opt = null;
         while (null != (opt = go.getNextOption())) {
            if ("s".equals(opt)) {
               study = go.getArgument();
               prpArgs.setProperty(STUDY, study);
   
            } else if ("f".equals(opt)) {
               file = go.getArgument();
               prpArgs.setProperty(FILE, file);
   
            } else if ("H".equals(opt)) {
               String val = go.getArgument();
               prpArgs.setProperty(SENDERDEVICE, val);
   
            } else if ("i".equals(opt)) {
               String val = go.getArgument();
               prpArgs.setProperty(SENDERADDR, val);
   
            } else if ("a".equals(opt)) {
               String val = go.getArgument();
               prpArgs.setProperty(SENDERAE, val);
   
            } else if ("D".equals(opt)) {
               String val = go.getArgument();
               prpArgs.setProperty(STUDYDATE, val);
   
            } else if ("r".equals(opt)) {
               prpArgs.setProperty(REINDEX, FULL);
   
            } else if ("x".equals(opt)) {
               // -x differs from -e only by DCFIXALL, which runCommand turns into the
               // DELTA_DCREG_CHECKINTEGRITY delta for dcreg.
               prpArgs.setProperty(REINDEX, DATABASE);
               prpArgs.setProperty(DCFIXALL, TRUE);

            } else if ("e".equals(opt)) {
               prpArgs.setProperty(REINDEX, DATABASE);

            } else if ("d".equals(opt)) {
               prpArgs.setProperty(ISDIRECT, TRUE);

            } else if ("c".equals(opt)) {
               prpArgs.setProperty(DOUBLECHECK, TRUE);

            } else if ("o".equals(opt)) {
               prpArgs.setProperty(ISFROMOBSOLETE, TRUE);
   
            } else if ("p".equals(opt)) {
               prpArgs.setProperty(HASPIXELS, TRUE);
   
            } else if ("n".equals(opt)) {
               prpArgs.setProperty(DONTCLEANUP, TRUE);
   
            } else if ("l".equals(opt)) {
               prpArgs.setProperty(ISLEGACYOPT, TRUE);
   
            } else if ("m".equals(opt)) {
               String mount = go.getArgument();
               prpArgs.setProperty(MOUNT, mount);
   
            } else {
               // An unknown option marks the arguments invalid, but the loop keeps collecting the
               // remaining options.
               bReturn = false;
            }
         }
         if (0 != go.getError()) {
            bReturn = false;
         }
      } catch (Throwable th) {
         // Even after a parse exception the temporary file name below is still derived, and false
         // is returned.
         bReturn = false;
      }
      // With -m, the temporary directory is REPOSITORY_DATA_DICOM/<mount>/tmp instead of
      // IMAGE_TMP. For example, mount m1, study 1.2 and file CT.1 give .../m1/tmp/1.2_CT.1, or
      // .../m1/tmp/CT.1 with -l. If -s or -f was absent, the name contains the text null, but
      // runCommand rejects a missing study or file before it uses the name.
      String tempDir = IMEnvBase.getEnv("IMAGE_TMP");
      if (prpArgs.containsKey(MOUNT)) {
         tempDir =  IMEnvBase.getEnv("REPOSITORY_DATA_DICOM") + "/" + prpArgs.getProperty(MOUNT) + "/tmp";
      }
      if (TRUE.equals(prpArgs.getProperty(ISLEGACYOPT))) {
         prpArgs.setProperty(TEMPFILENAME, tempDir + "/" + file);
      } else {
         prpArgs.setProperty(TEMPFILENAME, tempDir + "/" + study + "_" + file);
      }
      return bReturn;
   }

   /**
    * Always returns 0. It does nothing for an empty device, for a sender type other than P or C,
    * or when the device already owns the study. With checkNeither set, it also does nothing for a
    * device that is already staged. Otherwise it stages the device if needed and then starts a
    * SetStudyPrp child that passes ownership away from it. A SQLException is not caught by callers
    * and reaches runCommand's outer catch.
    */
   private int fixSimilarOwnership(IMScriptContext context, String study, String device, String senderType, boolean checkNeither, boolean ss_studyOwner, StoreState storeState) throws IMException, SQLException {
      GENLOGGER.syslog(7, "fixSimilarOwnership " + study + " " + device + " " + senderType);
      if (!isValSet(device)) {
         return 0;
      }
      if (!senderType.equals("P") && !senderType.equals("C")) {
         return 0;
      }
      if (device.equals(storeState.getAttribute("OwnerDevice"))) {
         return 0;
      }
      boolean isStaged = storeState.getStagedDevices().contains(device);
      if (isStaged && checkNeither) {
         return 0;
      }
      if (!isStaged) {
         GENLOGGER.syslog(6, "fixSimilarOwnership adds " + device + " to Staged [" + study + "]");
         Vector<String> vector = new Vector<String>();
         vector.add("--setstaged");
         vector.add(device);
         // Each modify after the first one in runCommand is preceded by setMode(1), here as
         // elsewhere.
         storeState.setMode(1);
         storeState.modify(vector);
         // The child reference and the attribute synchronisation are skipped when the device is
         // the next one from this system toward the top of the study's device chain.
         if (!device.equals(storeState.getNextToStudyTop(DotcomConfig.selfDevice()))) {
            GENLOGGER.syslog(6, "fixSimilarOwnership adds child_" + device + " to study [" + study + "]");
            ReferenceCounter.addReference("STUDYDIR", study, "child_" + device);
            GENLOGGER.syslog(6, "fixSimilarOwnership synchronizes attributes of study [" + study + "] to " + device);
            StudyAttributes.synchronizeAttributesToDevice(context, study, device, true);
         }
      }
      GENLOGGER.syslog(6, "fixSimilarOwnership removes ownership from " + device + " for " + study);
      String taskCmd = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) 
               + ".SetStudyPrp -s \"" + study + "\" -o passownership"
               + " -H \"" + device + "\"";
      context.createChildTask("SET_STUDY_PROPERTY", taskCmd, "class");
      return 0;
   }

   /**
    * The flag file is TMP/moveto.<study>. It counts only when NewStudyUID is non-empty and both
    * UIDFile and ModFile are named and exist. An invalid flag is logged and ignored (it is not
    * deleted), and a valid one has the modification times of all three files set to now.
    */
   private boolean hasMoveto(String study) {
      File movetoFile = new File(IMEnvBase.getEnv("TMP") + "/moveto." + study);
      if (!movetoFile.exists()) {
         return false;
      }
      IMProperties prp = new IMProperties();
      prp.recRead(movetoFile.getAbsolutePath());
      File uidFile = null;
      File modFile = null;
      try {
         // The "" default makes an absent NewStudyUID and an empty one fail in the same way.
         if ("".equals(prp.getProperty("NewStudyUID", ""))) {
            throw new Throwable("Missing NewStudyUID attribute");
         }
         String uidFileName = prp.getProperty("UIDFile");
         if (null == uidFileName) {
            throw new Throwable("Missing UIDFile attribute");
         }
         uidFile = new File(uidFileName);
         if (!uidFile.exists()) {
            throw new Throwable("UIDFile '" + uidFileName + "' does not exist");
         }
         String modFileName = prp.getProperty("ModFile");
         if (null == modFileName) {
            throw new Throwable("Missing ModFile attribute");
         }
         modFile = new File(modFileName);
         if (!modFile.exists()) {
            throw new Throwable("ModFile '" + modFileName + "' does not exist");
         }
      } catch (Throwable th) {
         GENLOGGER.syslog(3, "moveto flag was found for " + study + " but is invalid [" + th.getMessage() + "]; discarding");
         return false;
      }
      GENLOGGER.syslog(6, "moveto flag was found for " + study);
      long now = System.currentTimeMillis();
      movetoFile.setLastModified(now);
      uidFile.setLastModified(now);
      modFile.setLastModified(now);
      return true;
   }

   /**
    * Returns true when the object must not be registered here. With a moveto flag, a missing temp
    * file or any object without study-level obsolescence data is moved to TMP/obsolete/<study>/
    * and handed to moveLateObjects.sh. Without the flag, only obsolete files are moved aside.
    * Rename errors in the moveto branch propagate as IOException.
    */
   private boolean isNuked(IMScriptContext context, String study, String file, String tempFileName) throws IOException, InterruptedException {
      String TMP = IMEnvBase.getEnv("TMP");
      if (hasMoveto(study)) {
         if (!new File(tempFileName).exists()) {
            return true;
         }
         // A PbR whose element F215,1045 reads STUDY carries the obsolescence information itself,
         // so it continues through normal registration even though the study is being moved.
         if (file.startsWith("PbR.")) {
            DicomParser parser = parseDicomObject(tempFileName);
            if (parser != null && "STUDY".equals(parser.getDataset().getElementValue(0xF215, 0x1045))) {
               GENLOGGER.syslog(6, file + " contains obsolescence information for " + study + " - treat as not nuked");
               return false;
            }
         }
         new File(TMP + "/obsolete/" + study).mkdirs();
         Helper.renameTo(new File(tempFileName), new File(TMP + "/obsolete/" + study + "/" + file));
         // Both arguments are single-quoted for the shell by shellQuote, so spaces or quotes in a
         // file name or study UID stay one argument each.
         String taskCmd = IMEnvBase.getEnv("CASES_HOME") + "/moveLateObjects.sh " + shellQuote(file) + " " + shellQuote(study);
         context.createChildTask("MOVE_LATE_OBJECT", taskCmd, "sh");
         return true;
      }
      // Without a moveto flag, a PbR is checked for obsolescence only when the study is an order;
      // for any other study it is never treated as nuked.
      if (file.startsWith("PbR.") && ! StudyToolbox.isOrder(study)) {
         return false;
      }
      // A null temp name falls back to the file's location in the DICOM repository for the
      // obsolescence test.
      String dicomFile = tempFileName == null ? RepositoryHandler.getLocation(Repository.DICOM, study) + "/" + file : tempFileName;
      if (ObsolescenceInfo.isDicomFileObsolete(study, dicomFile)) {
         GENLOGGER.syslog(6, "nuke flag found and no moveto flag for " + study);
         try {
            new File(TMP + "/obsolete/" + study).mkdirs();
            Helper.renameTo(new File(tempFileName), new File(TMP + "/obsolete/" + study + "/" + file));
         } catch (IOException ioEx) {
            // A failed move is only logged; the method still reports true, so the object is not
            // registered.
            Helper.ERRORLOG("StorescpReg", "Error moving nuked/obsolete file " + tempFileName + " to tmp/obsolete: " + ioEx.getMessage());
         }
         return true;
      }
      return false;
   }

   /**
    * Does nothing when there is no sender to answer. Otherwise it starts CommitmentSender for the
    * study and object, with -f when forced; the dropped-duplicate and dropped-older paths force
    * it, and the normal path does not.
    */
   private void sendCommit(IMScriptContext context, String study, String file, String receivedFrom, boolean forced) {
      if (!isValSet(receivedFrom)) {
         return;
      }
      String forceParam = forced ? " -f" : "";
      String command = CASES + ".CommitmentSender" + forceParam 
                     + " -s \"" + study + "\" -o \"" + file + "\" -H \"" + receivedFrom + "\"";
      context.createChildTask("COMMITMENT_SENDER", command, "class");
   }

   private void startAutoForward(IMScriptContext context, String study, String file, String receivedFrom, String senderAddr, boolean hasEditChanges, BenchTimer bt) {
      // The autofwd reference on the object file is added before the child task is created.
      ReferenceCounter.addReference("OBJECTFILE", study + "/" + file, "autofwd");
      bt.benchTime(11);
      // The peer is the known sender, else the literal archive for archive deliveries, else -H
      // NULL.
      String peerDevice = "-H NULL";
      if (isValSet(receivedFrom)) {
         peerDevice = "-H \"" + receivedFrom + "\"";
      } else if ("archive".equals(senderAddr)) {
         peerDevice = "-H \"archive\"";
      }
      String editFlag = hasEditChanges ? " -E" : "";
      String command = CASES + ".DcAutoForward" + editFlag + " -f \"" + file + "\" -s \"" + study + "\" " + peerDevice;
      context.createChildTask("AUTO_FORWARD", command, "class");
   }

   /**
    * Runs at most once per argument set, because the wasAutoretrieveTriggered property is stored
    * in prpArgs and runCommand can call this twice. It returns early for retrieved studies,
    * studies with a Folder attribute, DATABASE reindexing and archive senders, in that order.
    */
   private void startAutoRetrieve(IMScriptContext context, String study, String reIndexMode, String senderAddr, Properties prpArgs, StoreState storeState, String studyDir) throws IMException {
      if (TRUE.equals(prpArgs.getProperty("wasAutoretrieveTriggered"))) { // already tried in this instance
         return;
      }
      if ("yes".equals(storeState.getAttribute("Retrieved"))) {
         return;
      }
      if (isValSet(storeState.getAttribute("Folder"))) {
         return;
      }
      if (DATABASE.equals(reIndexMode)) {
         return;
      }
      if ("archive".equals(senderAddr)) {
         return;
      }
      // The doAutoRetrieve flag file is written for parent-DB-only setups before the AutoRetrieve
      // setting is read, so it exists even when AutoRetrieve is off. Failures to create it are
      // ignored.
      try {
         if (DotcomConfig.isParentDbOnly()) {
            new File(studyDir + "/.info/doAutoRetrieve").createNewFile();
         }
      } catch (IOException e) {
      } catch (IMException e) { }
      // A missing AutoRetrieve key in self.rec counts as "yes"; any other value stops here.
      if (!"yes".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "AutoRetrieve", "yes"))) {
         return;
      }
      PriorToolbox.startAutoretrieving(context, study, storeState);
      Helper.runCommand(new String [] {IMEnvBase.getEnv("PRIOR_HOME") + "/autoretrieve.sh", study, "start"});
      prpArgs.setProperty("wasAutoretrieveTriggered", TRUE);
   }

   /**
    * Null and "" count as unset; whitespace such as " " counts as set.
    */
   private static boolean isValSet(String val) {
      return val != null && val.length() > 0;
   }

   /**
    * Wraps the value in single quotes and turns each embedded quote into '\'' . For example, a'b
    * becomes 'a'\''b'.
    */
   private static String shellQuote(String value) {
      return "'" + value.replace("'", "'\\''") + "'";
   }

   private boolean isEnvVarSet(String envVar) {
      return isValSet(IMEnvBase.getEnv(envVar));
   }

   String convertArchiveDevice2GetReference(String archiveDevice) {
      int p = archiveDevice.indexOf('@');
      if (p == -1) {
         return '@' + archiveDevice;
      }
      String server = archiveDevice.substring(p + 1);
      String dev = archiveDevice.substring(0, p);
      DotcomDevice serverDev = DotcomConfig.getConfig().getDevice(server);
      if (serverDev == null) {
         return archiveDevice;
      }
      IMProperties archiveSettings = serverDev.getArchiveSettings();
      if (archiveSettings == null) {
         return archiveDevice;
      }
      if (!dev.equals(archiveSettings.getProperty("ExternalStore"))) {
         return archiveDevice;
      }
      return archiveSettings.getProperty("ExternalRetrieve", "") + '@' + server;
   }

   boolean checkAndRemoveArchiveGetReference(String study, StoreState storeState) {
      if ("yes".equals(storeState.getAttribute("Retrieved")) || "Staged".equals(storeState.getAttribute("StageState"))) {
         String archDev = storeState.getArchiveDevice();
         if ("@TOP".equals(archDev)) {
            return true;
         }
         if ("Staged".equals(storeState.getAttribute("StageState"))) {
            Vector<String> modVec = new Vector<String>();
            modVec.add("--stagestate");
            modVec.add("");
            storeState.setMode(1);
            try {
               storeState.modify(modVec);
            } catch (IMException e) {
               GENLOGGER.syslog(3, "Study " + study + ": " + e.getMessage());
               return false;
            }
         }
         if (archDev != null) {
            String refDevice = convertArchiveDevice2GetReference(archDev);
            GENLOGGER.syslog(7, "Removing archive_" + refDevice + "_get reference from STUDYDIR for " + study);
            ReferenceCounter.removeReference("STUDYDIR", study, "archive_" + refDevice + "_get");
         }
      }
      return true;
   }

   /**
    * Returns 0 on success and also when the object is deliberately dropped (nuked, duplicate,
    * older, retrieved order). It returns 125 for a bad environment, missing parameters or a
    * missing temp file with no stored copy, and 1 for database, file and state errors or any
    * Throwable.
    */
   @Override
   protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {
      BenchTimer bt = new BenchTimer();
      Helper.DEBUG("StorescpReg.runCommand", "entry " + prpArgs.toString());
      setChildIDs(context);
      boolean shouldDebug = false;
      // The flag is copied under its own lock into a local, so later checks in this method need no
      // locking.
      synchronized (SHOULDDEBUG) {
         if (SHOULDDEBUG) shouldDebug = true;
      }
      try {
         if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "starting " + prpArgs.toString());
         if (!isEnvVarSet("REPOSITORY_DICOM_DATA") || !isEnvVarSet("REPOSITORY_PROCESSED") || !isEnvVarSet("REPOSITORY_CACHE")) {
            GENLOGGER.syslog(3, "Error in environment");
            return 125;
         }
         String study = prpArgs.getProperty(STUDY);
         if (!isValSet(study)) {
            GENLOGGER.syslog(3, "Error in parameters: Study missing");
            return 125;
         }
         String file = prpArgs.getProperty(FILE);
         if (!isValSet(file)) {
            GENLOGGER.syslog(3, "Error in parameters: File missing");
            return 125;
         }
         // An empty or null directory path stops the run with 125 before anything is touched.
         String studyDir = RepositoryHandler.createDirectory(Repository.DICOM, study, false);
         if (!isValSet(studyDir)) {
            GENLOGGER.syslog(3, "Study could not be created/located in repository");
            return 125;
         }
         if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "studyDir = " + studyDir);
         String tempFileName = prpArgs.getProperty(TEMPFILENAME);
         String reIndexMode = prpArgs.getProperty(REINDEX, NONE);
         bt.benchTime(1);
         
         // The first nuke check runs before any database lookup or store-state change, so an
         // obsolete object leaves the study untouched.
         if (isNuked(context, study, file, tempFileName)) {
            if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "isNuked=true");
            return 0;
         }
         bt.benchTime(2);
         // A missing ProcessMode in self.rec defaults to Process; the value is written into the
         // store state below.
         String processMode = IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "ProcessMode", "Process");
         boolean ss_studyOwner = false;
         boolean ss_unEdit = false;
         String type = null;
         String senderAE = prpArgs.getProperty(SENDERAE);
         String senderAddr = prpArgs.getProperty(SENDERADDR);
         String senderDevice = prpArgs.getProperty(SENDERDEVICE);
         String receivedFrom = "";
         if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "Check sender " + prpArgs.toString());
         // Without -H, a real sender address (not empty, NULL or archive) is looked up by host and
         // AE title. A hit gives the device ID and type. A miss leaves the type unset and records
         // host:AE as receivedFrom, for example host1:AE1.
         if (null == senderDevice) {
            if (isValSet(senderAddr) && !"NULL".equals(senderAddr) && !"archive".equals(senderAddr)) {
               try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("select ID, TYPE from " + IMEnvBase.getEnv("TARGETTBL") + " where " 
                                                                              + "HOST=? AND AE=?")) {
                  stmt.setString(1, senderAddr);
                  stmt.setString(2, senderAE);
                  ResultSet rs = stmt.executeQuery();
                  if (rs.first()) {
                     senderDevice = rs.getString("ID");
                     type = rs.getString("TYPE");
                  } else {
                     // unknown device belongs to whom sends the study
                     receivedFrom = senderAddr +":"+ senderAE;
                  }
               } catch (SQLException sqlEx) {
                  GENLOGGER.syslog(3, "Could not get device ID for \"" + senderAddr + ":" + senderAE + "\" when registering " + study + "/" + file + ": " + Helper.throwable2String(sqlEx));
                  return 1;
               }
            }
         } else {
            // With -H, only the type is looked up. An unknown ID is logged and its type stays
            // unset, but the ID is still used as receivedFrom below.
            try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("select TYPE from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?")) {
               stmt.setString(1, senderDevice);
               ResultSet rs = stmt.executeQuery();
               if (rs.first()) {
                  type = rs.getString("TYPE");
               } else {
                  GENLOGGER.syslog(3, "Unreconized device ID (" + senderDevice + ") was specified as sender for " + study + "/" + file + " - treating as UNKNOWN dicom device");
               }
               rs.close();
            } catch (SQLException sqlEx) {
               GENLOGGER.syslog(3, "Could not get device TYPE for " + senderDevice + " when registering " + study + "/" + file + ": " + Helper.throwable2String(sqlEx));
               return 1;
            }
         }
         
         if (senderDevice != null){
            receivedFrom = senderDevice;
            // A sender with the UnEd service sets ss_unEdit, which later marks retrieved studies
            // DontEdit.
            try (PreparedStatement servicesStmt = IMEnv.getDB().prepareStatement("select SERVICE from " + IMEnvBase.getEnv("DEVSERVTBL") + " where DEVICE=? AND SERVICE='UnEd'")) {
               servicesStmt.setString(1, senderDevice);
               ResultSet servicesRS = servicesStmt.executeQuery();
               ss_unEdit = servicesRS.first();
            } catch (SQLException sqlEx) {
               GENLOGGER.syslog(3, "Could not get device services for " + senderDevice + " when registering " + study + "/" + file + ": " + Helper.throwable2String(sqlEx));
               return 1;
            }
         }
         bt.benchTime(3);
         // A sender with no known type is treated as type D.
         if (!isValSet(type)) {
            type = "D";
         }
         // Ownership rule: type P sets nothing. Type C from a non-archive sender makes
         // receivedFrom the owner device. Every other case, including default D and archive
         // deliveries, marks the study as owned here. For example, an unregistered sender becomes
         // type D and gives --owner yes.
         String ss_ownerDevice = receivedFrom;
         if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "0 - ss_ownerDevice = " + ss_ownerDevice);
         if ("P".equals(type)) {
            if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "1 - type=P");
            ss_ownerDevice = null;
         } else if (!"C".equals(type) || "archive".equals(senderAddr)) {
            if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "2 - argh");
            ss_ownerDevice = null;
            ss_studyOwner = true;
         }
         // The nuke check is repeated after the sender lookup; a flag written in the meantime
         // still stops the object before the store state is changed.
         if (isNuked(context, study, file, tempFileName)) {
            return 0;
         }
         bt.benchTime(4);
         Vector<String> storeStateParams = new Vector<String>();
         storeStateParams.add("--processmode");
         storeStateParams.add(processMode);
         if (ss_studyOwner) {
            storeStateParams.add("--owner");
            storeStateParams.add("yes");
         }
         if (isValSet(ss_ownerDevice)) {
            storeStateParams.add("--setowner");
            storeStateParams.add(ss_ownerDevice);
         }
         StoreState storeState = new StoreState(study);
         storeState.setMode(0);
         if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "modifying storestate with " + Helper.array2String(storeStateParams.toArray()));
         try {
            // Only a successful modify creates the owner's child_ reference and tries
            // autoretrieve; otherwise the state is reloaded so the attributes read below are
            // current.
            if (storeState.modify(storeStateParams) == true) {
               Helper.DEBUG("StorescpReg.runCommand", "modifying storestate succeeded");
               Helper.DEBUG("StorescpReg.runCommand", "-1 - OwnerDevice=" + storeState.getAttribute("OwnerDevice"));
               if (isValSet(ss_ownerDevice)) {
                  ReferenceCounter.createReference("STUDYDIR", study, "child_" + ss_ownerDevice);
               }
               startAutoRetrieve(context, study, reIndexMode, senderAddr, prpArgs, storeState, studyDir);
            } else {
               storeState.load();
            }
         } catch (IMException ime) {
            GENLOGGER.syslog(3, "Study " + study + ": " + ime.getMessage());
            return 1;
         } // load isn't needed with success - current content is loaded correctly
         // Each debug block reloads the state only to log OwnerDevice; none of them changes the
         // flow.
         if (shouldDebug) {
            storeState.load();
            Helper.DEBUG("StorescpReg.runCommand", "0 - OwnerDevice=" + storeState.getAttribute("OwnerDevice"));
         }
         bt.benchTime(5);
         DicomParser objParser = null;
         boolean hasEditChanges = false;
         // Only a PbR in a study not yet flagged as an order is parsed here. In reindex modes the
         // copy already in the study directory is read, because the temp file is not moved in
         // those modes.
         if (file.startsWith("PbR") && !new File(studyDir + "/.info/order").exists()) {
            String fileToCheck = tempFileName;
            if (!NONE.equals(reIndexMode)) { // reindex or dbonly
               fileToCheck = studyDir + "/" + file;
            }
            objParser = parseDicomObject(fileToCheck);
            if (objParser == null) {
               GENLOGGER.syslog(3, "Parsing " + fileToCheck + " failed");
               return 1;
            }
            String statStr = Helper.readTagValueFromFile(fileToCheck, "f215,1002");
            if (statStr != null && statStr.startsWith("-")){ // This is an order
               if ("yes".equals(storeState.getAttribute("Retrieved"))) { // orders should not be retrieved but we find ourself here
                  // this is cleanup
                  GENLOGGER.syslog(6, "Dropping order (" + study + ") retrieved from " + receivedFrom);
                  // A retrieved order is dropped, after the archive get reference and the staged
                  // state are cleared.
                  return checkAndRemoveArchiveGetReference(study, storeState) ? 0 : 1;
               }
               try {
                  // The order flag file makes later PbR objects of this study skip this whole
                  // block.
                  new File(studyDir + "/.info/order").createNewFile();
               } catch (IOException e) {
                  GENLOGGER.syslog(3, "could not create flag file " + studyDir + "/.info/order");
                  return 1;
               } // create .info/order
               // When orders are not propagated to the parent, a staged parent device is removed
               // from the study's staged devices.
               if (!DotcomConfig.propagateOrdersToParent(statStr)) {
                  String parent = DotcomConfig.selfParent();
                  Set<String> stagedDevs = storeState.getStagedDevices();
                  if (stagedDevs.contains(parent)) {
                     Vector<String> mod = new Vector<String>();
                     mod.add("--removedevice");
                     mod.add(parent);
                     storeState.setMode(1);
                     storeState.modify(mod);
                  }
               }
            }
         }
         if (shouldDebug) {
            storeState.load();
            Helper.DEBUG("StorescpReg.runCommand", "1 - OwnerDevice=" + storeState.getAttribute("OwnerDevice"));
         }
         bt.benchTime(6);
         Vector<String> additionalProperties = new Vector<String>();
         // An archive delivery to a study with OwnerDevice NULL and not yet owned claims
         // ownership. A retrieved study sent by a device with the UnEd service is marked DontEdit.
         // Both changes go out in a single modify.
         if ("archive".equals(senderAddr) 
                  && "NULL".equals(storeState.getAttribute("OwnerDevice")) 
                  && !"yes".equals(storeState.getAttribute("StudyOwner"))) {
            additionalProperties.add("--owner");
            additionalProperties.add("yes");
         }
         if ("yes".equals(storeState.getAttribute("Retrieved"))
             && !"yes".equals(storeState.getAttribute("DontEdit"))
             && ss_unEdit) {
            additionalProperties.add("--dontedit");
            additionalProperties.add("yes");
         }
         if (additionalProperties.size() > 0) {
            storeState.setMode(1);
            try {
               storeState.modify(additionalProperties);
            } catch (IMException e) {
               GENLOGGER.syslog(3, "Study " + study + ": " + e.getMessage());
               return 1;
            }
         }
         if (shouldDebug) {
            storeState.load();
            Helper.DEBUG("StorescpReg.runCommand", "3 - OwnerDevice=" + storeState.getAttribute("OwnerDevice"));
         }
         bt.benchTime(13);
         if (NONE.equals(reIndexMode)) {
            File imageDataFile = new File(IMEnvBase.getEnv("IMAGE_DATA") + "/" + file);
            File studyDirFile = new File(studyDir + "/" + file);
            // A file already placed in IMAGE_DATA is moved into the study directory when the study
            // has no copy yet.
            if (!studyDirFile.exists() && imageDataFile.exists()) {
               // for pre-registration from IMAGE_DATA
               Helper.renameTo(imageDataFile, studyDirFile);
            }
            File tempFile = new File(tempFileName);
            // If the temp file is gone but the study copy exists, the object counts as already
            // placed and the run succeeds; if both are missing, the result is 125.
            if (!tempFile.exists()) {
               GENLOGGER.syslog(3, tempFileName + " is missing [" + study + "]");
               if (studyDirFile.exists()) {
                  return 0;
               }
               return 125;
            }
            bt.benchTime(14);
            boolean identical = false;
            try {
               identical = Helper.filesAreIdentical(tempFile, studyDirFile);
            } catch (IOException e1) {
               GENLOGGER.syslog(3, "comparing files " + tempFile.getAbsolutePath() + " and " + studyDirFile.getAbsolutePath() + " failed");
               return 1;
            }
            bt.benchTime(15);
            // An identical copy is dropped. The sender still gets a forced commitment unless it is
            // empty, archive or unknown. Ownership is fixed with checkNeither false, so an already
            // staged device still loses ownership. The archive get reference is then cleared.
            if (identical) {
               GENLOGGER.syslog(6, file + " [" + study + "] (Similar - dropped)");
               if (isValSet(receivedFrom) && !"archive".equals(receivedFrom) && !"unknown".equals(receivedFrom)) {
                  sendCommit(context, study, file, receivedFrom, true);
               }
               if ("C".equals(type) || "P".equals(type)) {
                  try {
                     fixSimilarOwnership(context, study, receivedFrom, type, false, ss_studyOwner, storeState);
                  } catch (IMException e) {
                     GENLOGGER.syslog(3, "Study " + study + ": " + e.getMessage());
                     return 1;
                  }
               }
               return checkAndRemoveArchiveGetReference(study, storeState) ? 0 : 1;
            }
            try {
               // For a new or changed file, checkNeither is true, so an already staged sender is
               // left alone.
               fixSimilarOwnership(context, study, receivedFrom, type, true, ss_studyOwner, storeState);
            } catch (IMException e) {
               GENLOGGER.syslog(3, "Study " + study + ": " + e.getMessage());
               return 1;
            }
            bt.benchTime(16);
            // Replacing an existing copy removes the JPEG and SPH files derived from it in the
            // processed and cache repositories.
            if (studyDirFile.exists()) {
               clearCacheAndProcessed(study, file);
            }
            bt.benchTime(17);
            // A PbR or PbD that replaces a stored copy is compared by timestamp (and, for PbR, by
            // edit sequence). An older one is dropped with a forced commitment to non-archive
            // senders. An edit change later adds -E to autoforward.
            if (file.startsWith("PbR.") || file.startsWith("PbD.")) {
               if (studyDirFile.exists() && tempFile.exists()) {
                  // The parser from the order check is reused when one was made; in mode NONE it
                  // was read from the same temp file.
                  if (objParser == null) {
                     objParser = parseDicomObject(tempFile.getAbsolutePath());
                  }
                  DicomParser sdParser = parseDicomObject(studyDirFile.getAbsolutePath());
                  CompareResult res = compareObjs(objParser, sdParser, file.startsWith("PbR."));
                  if (res == CompareResult.OLDER) {
                     GENLOGGER.syslog(6, file + " [" + study + "] (Has a newer one - dropped)");
                     if (isValSet(receivedFrom) && !"archive".equals(senderAddr)) {
                        sendCommit(context, study, file, receivedFrom, true);
                     }
                     return 0;
                  }
                  hasEditChanges = (res == CompareResult.EDITCHANGE);
               } else if (file.startsWith("PbR.") && tempFile.exists()) {
                  if (objParser == null) {
                     objParser = parseDicomObject(tempFile.getAbsolutePath());
                  }
                  hasEditChanges = hasEditChanges(objParser);
               }
            }
            if (shouldDebug) {
               storeState.load();
               Helper.DEBUG("StorescpReg.runCommand", "4 - OwnerDevice=" + storeState.getAttribute("OwnerDevice"));
            }
            // This third nuke check is the last one before the file is copied into the repository.
            if (isNuked(context, study, file, tempFileName)) {
               if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "isNuked=true");
               return 0;
            }
            bt.benchTime(18);
            // Taken before the rename: only a file new to the study adds a "file" reference on the
            // study directory, while a replacement keeps the existing one.
            boolean needRefCount = !studyDirFile.exists();
            File sdTmpFile = new File(studyDir + "/.tmp" + file);
            try {
               Helper.copy(tempFile, sdTmpFile);
            } catch (IOException ie) {
               GENLOGGER.syslog(3, "Couldn't copy " + file + " to " + studyDir);
               return 1;
            }
            // With -c, the copy is compared byte for byte with the temp file, and any mismatch or
            // read error fails the run with 1.
            if (TRUE.equals(prpArgs.getProperty(DOUBLECHECK))) {
               bt.benchTime(19);
               try {
                  if (!Helper.filesAreIdentical(tempFile, sdTmpFile)) {
                     GENLOGGER.syslog(3, "Couldn't copy " + file + " to " + studyDir);
                     return 1;
                  }
               } catch (IOException ioe) {
                  GENLOGGER.syslog(3, "comparing files " + tempFile.getAbsolutePath() + " and " + sdTmpFile.getAbsolutePath() + " failed");
                  return 1;
               }
            }
            if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", sdTmpFile.getAbsolutePath() + " exists:" + sdTmpFile.exists());
            bt.benchTime(20);
            // If the rename fails, the partial copy is deleted; the temp file is left in place
            // because it was copied, not moved.
            if (!Helper.renameTo(sdTmpFile, studyDirFile, true)) {
               GENLOGGER.syslog(3, "Couldn't move " + file + " to " + studyDir);
               if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "moving " + file + " to it's final place failed.");
               sdTmpFile.delete();
               return 1;
            }
            if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "moving " + file + " to it's final place succeeded.");

            if (needRefCount) {
               boolean result = ReferenceCounter.addReference("STUDYDIR", study, "file");
               bt.benchTime(21);
               if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "reference added: " + result);
            } else if (shouldDebug) {
               Helper.DEBUG("StorescpReg.runCommand", "needRefCount=false");
            }
            String logReceivedFrom = isValSet(receivedFrom) ? " [received from [" + receivedFrom + "]" : "";
            GENLOGGER.syslog(6, file + " [" + study + "] moved to " + studyDir + "/" + logReceivedFrom);
            // Placement succeeds only if clearing the archive get reference also succeeds.
            if (!checkAndRemoveArchiveGetReference(study, storeState)) {
               return 1;
            }
         } else { // DATABASE, FULL
            // Reindex modes leave the file where it is and only make sure the study directory
            // holds a "file" reference.
            ReferenceCounter.createReference("STUDYDIR", study, "file");
         }
         bt.benchTime(7);
         // An SRt. object replaces the matching SR. file: SRt.abc maps to SR.abc in the study
         // directory. That file is backed up under VAR/srbackup, its database row is deleted by
         // file name and study, and its database reference is removed. A failed backup stops the
         // run before anything is deleted.
         File SRFile = file.startsWith("SRt.") ? new File(studyDir + "/SR" + file.substring(3)) : null;
         if (SRFile != null && SRFile.exists()) {
            GENLOGGER.syslog(6, "SR. file found for " + study + "/" + file + ": removed");
            File SRBackupDir = new File(IMEnvBase.getEnv("VAR") + "/srbackup");
            SRBackupDir.mkdirs();
            try {
               Helper.copy(SRFile, new File(SRBackupDir, SRFile.getName()));
            } catch (IOException e) {
               GENLOGGER.syslog(3, "Copying SR file " + SRFile.getAbsolutePath() + " to SR backup directory failed.");
               return 1;
            }
            try (PreparedStatement deleteStmt = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("OBJECTTBL") + " where FNAME=? AND STYIUID=?")) {
               deleteStmt.setString(1, SRFile.getName());
               deleteStmt.setString(2, study);
               deleteStmt.execute();
            } catch (SQLException se) {
               GENLOGGER.syslog(3, "MySQL error occurred while deleting from " + IMEnvBase.getEnv("OBJECTTBL") + " \"" + study + "/" + file + "\"");
               return 1;
            }
            ReferenceCounter.removeReference("OBJECTFILE", study + "/" + SRFile.getName(), "database");
            if (shouldDebug) {
               storeState.load();
               Helper.DEBUG("StorescpReg.runCommand", "5 - OwnerDevice=" + storeState.getAttribute("OwnerDevice"));
            }
         }
         // Only mode NONE sends an unforced commitment here; reindex runs send none.
         if (NONE.equals(reIndexMode)) {
            sendCommit(context, study, file, receivedFrom, false);
         }
         bt.benchTime(8);
         // dcreg is told whether this is a reindex (any mode other than NONE), and receives -d,
         // -o, -p and -D as given. It also gets the integrity-check delta when -x set DCFIXALL.
         String delta = TRUE.equals(prpArgs.getProperty(DCFIXALL)) ? "DELTA_DCREG_CHECKINTEGRITY" : null;
         RegisterDicomFile.startDcreg(context, study, file, null, !NONE.equals(reIndexMode), receivedFrom, TRUE.equals(prpArgs.getProperty(ISDIRECT)),
                                      TRUE.equals(prpArgs.getProperty(ISFROMOBSOLETE)), delta, "true".equalsIgnoreCase(prpArgs.getProperty(HASPIXELS)),
                                      prpArgs.getProperty(STUDYDATE));
         bt.benchTime(9);
         // A PbR in a study whose ProcessMode is not Deleted tries autoretrieve again; the per-run
         // flag stops a second trigger.
         if (!"Deleted".equals(storeState.getAttribute("ProcessMode")) 
               && file.startsWith("PbR.")) {
            startAutoRetrieve(context, study, reIndexMode, senderAddr, prpArgs, storeState, studyDir);
         }
         bt.benchTime(10);
         // Autoforward runs for modes NONE and FULL; only DATABASE reindexing skips it.
         if (!DATABASE.equals(reIndexMode)) {
            startAutoForward(context, study, file, receivedFrom, senderAddr, hasEditChanges, bt);
         }
         bt.benchTime(12);
         Helper.INFOLOG("StorescpReg runCommand " + study + " " + file + " times(nanosec): ;" + bt.getNumbers());
         return 0;
      } catch (Throwable th) {
         Helper.ERRORLOG("StorescpReg.runCommand", Helper.throwable2String(th));
         return 1;
      }
   }

   void clearCacheAndProcessed(String study, String file) {
      String strDirProcessed = RepositoryHandler.createDirectory(Repository.PROCESSED, study, false);
      String strDirCache = RepositoryHandler.createDirectory(Repository.CACHE, study, false);
      try (DirectoryStream<Path> ds = Helper.getDirectoryStream(strDirProcessed, file + "*.jpg");) {
         if (ds != null) {
            for (Path p: ds) {
               Files.delete(p);
            }
         }
      } catch (IOException ioe) {
         Helper.ERRORLOG("ImageDicomFile", "Clearing processed repository was not successful. [" + ioe.getMessage() + "]");
      }
      try (DirectoryStream<Path> ds = Helper.getDirectoryStream(strDirCache, file + "*.{jpg,sph}");) {
         if (ds != null) {
            for (Path p: ds) {
               Files.delete(p);
            }
         }
      } catch (IOException ioe) {
         Helper.ERRORLOG("ImageDicomFile", "Clearing cache repository was not successful. [" + ioe.getMessage() + "]");
      }
   }

   /**
    * Removes the references held for this task unless cleanup is disabled.
    */
   @Override
   protected void cleanup(Properties args) {
      // Does nothing with -n or when the study or file is missing. Otherwise it drops the
      // storescp_reg references on the object and study. In mode NONE it also drops the
      // STORESCPREG "stored" reference, whose ID is mount_study_file with -m and study_file
      // without; for example, m1, 1.2 and CT.1 give m1_1.2_CT.1.
      BenchTimer bt = new BenchTimer();
      if (TRUE.equals(args.getProperty(DONTCLEANUP))) {
         return;
      }
      String study = args.getProperty(STUDY);
      String file = args.getProperty(FILE);
      if (isValSet(study) && isValSet(file)) {
         bt.benchTime(1);
         ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "storescp_reg");
         bt.benchTime(2);
         ReferenceCounter.removeReference("STUDYDIR", study, "storescp_reg");
         bt.benchTime(3);
         if (NONE.equals(args.getProperty(REINDEX))) {
            String storeRefcountId;
            if (args.containsKey(MOUNT)) {
               storeRefcountId = args.getProperty(MOUNT) + "_" + study + "_" + file;
            } else {
               storeRefcountId = study + "_" + file;
            }
            ReferenceCounter.removeReference("STORESCPREG", storeRefcountId, "stored");
         }
         bt.benchTime(4);
         Helper.INFOLOG("StorescpReg cleanup " + study + " " + file + " times(nanosec): ;" + bt.getNumbers());
      }
   }

   @Override
   protected String toPrintString(Properties args) {
      // Builds the task's display text. For example, a FULL run from host1 with AE1 reads:
      // Pre-register DICOM file CT.1 of study 1.2 {Reindex with autoforward, put to archive, ...}
      // [Received from host1; AETitle: AE1].
      String reIndexMode = args.getProperty(REINDEX, NONE);
      String study = args.getProperty(STUDY);
      String file = args.getProperty(FILE);
      StringBuffer PrintMsg = new StringBuffer("Pre-register DICOM file " + file + " of study " + study);
      if (FULL.equals(reIndexMode)) {
         PrintMsg.append(" {Reindex with autoforward, put to archive, ...}");
      } else if (DATABASE.equals(reIndexMode)) {
         PrintMsg.append(" {Simple reindex}");
      }
      String senderAddr = args.getProperty(SENDERADDR);
      String senderAE = args.getProperty(SENDERAE);
      if (isValSet(senderAddr)) {
         PrintMsg.append(" [Received from " + senderAddr);
         if (isValSet(senderAE)) {
            PrintMsg.append("; AETitle: " + senderAE);
         }
         PrintMsg.append("]");
      }
      if (TRUE.equals(args.getProperty(ISDIRECT))) {
         PrintMsg.append(" (Call dcreg directly)");
      }
      return PrintMsg.toString();
   }

   @Override
   protected DrWatson getWatsonMessage(Properties args, int retry, int returnCode) {
      String study = args.getProperty(STUDY);
      String id = "storescpreg." + study;
      String message = "Can't pre-register " + study;
      // A return code of -1 gives a FAILED alert with the id suffix .failed. A positive code gives
      // an ERROR alert only on retries divisible by 10 (0, 10, 20, ...), with the retry count in
      // the id, so retry 20 gives storescpreg.<study>.20. Every other case returns null.
      if (returnCode == -1) {
         return new DrWatson(id + ".failed", 1, 0, "FAILED: " + message);
      }
      if (returnCode > 0 && retry % 10 == 0) {
         return new DrWatson(id + "." + retry, 1, 0, "ERROR: " + message + " [Retry #" + retry + "]");
      }
      return null;
   }

   private String getDeviceResource(Properties args) {
      String deviceResource = args.getProperty(SENDERDEVICE);
      if (deviceResource == null) {
         String senderAddr = args.getProperty(SENDERADDR);
         if ("archive".equals(senderAddr)) {
            deviceResource = "@ARCHIVE";
         } else if (isValSet(senderAddr)) {
            deviceResource = "@UNREGISTERED";
         } else {
            deviceResource = "@LOCAL";
         }
      }
      return deviceResource;
   }

   @Override
   protected String getDisplayName(Properties args) {
      return "Moves DICOM object to repository and start registering";
   }

   @Override
   protected String getProperty(String property, Properties args) {
      // 1PST yields the study UID, or Unknown study when it is absent; 1PPE yields the sender
      // resource from getDeviceResource. Every other key goes to IMScript.
      if ("1PST".equals(property)) {
         return args.getProperty(STUDY, "Unknown study");
      }
      if ("1PPE".equals(property)) {
         return getDeviceResource(args);
      }
      return super.getProperty(property, args);
   }

   @Override
   protected List<String> getResources(Properties args) {
      // Each run claims System.DISK plus a per-sender process resource, for example
      // System.REG.Process.@LOCAL.
      ArrayList<String> resources = new ArrayList<String>();
      resources.add("System.DISK");
      resources.add("System.REG.Process." + getDeviceResource(args));
      return resources;
   }
}

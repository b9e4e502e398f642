package wt.util.preference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import wt.log4j.LogR;

/**
 * This is a general class to convert, update and then re-write a
 * preference xml file.
 */
public class AbstractPreferenceEditor  {
    /**
     * Reads a preference XML file, indexes its preference and link-client definitions by name,
     * lets callers replace definitions, and writes the document back after making a numbered
     * backup.
     */
    private static final Logger logger = LogR.getLogger(AbstractPreferenceEditor.class.getName());
    private final String PREFERENCE_FILE_EXTENSION = ".xml";;
    private final String CSV_PREFERENCE_DEFINITION_XPATH = "//NmLoader//csvPreferenceDefinition";
    private final String CSV_LINK_PREFERENCE_CLIENT_XPATH = "//NmLoader//csvLinkPreferenceClientDefinition";
    private final int BUFSIZE = 16 * 1024;

    // The following attributes are initialized by this class's constructor
    private File WTHOME; // DTD file reference helper
    /**
     * Stays null when parsing fails in the constructor; a later write then fails without touching
     * the file.
     */
    private Document preferenceDoc;
    private File preferenceFile;

    // The following are updated by the populate* methods
    private HashMap<String, PreferenceDefinition> prefMap = new HashMap<>();
    private HashMap<String, LinkPreferenceClientDefinition> linkClientMap = new HashMap<>();

    //Tracks the original XML found in the document so can be easily removed before replace
    private HashMap<String, Element> origPrefElementMap = new HashMap<>();
    private HashMap<String, Element> origLinkElementMap = new HashMap<>();

    /**
     * standard constructor.
     * @param preferenceFile - full path to preference xml file.
     * @param wtHome - WT_HOME used for dtd resolution
     */
    public AbstractPreferenceEditor(final File preferenceFile, final File wtHome) {
        // WTHOME and the file must be set before getDocument runs, because the reader and its DTD
        // resolver use them.
        setWtHome(wtHome);
        setPreferenceFile(preferenceFile);
        try {
            this.preferenceDoc = this.getDocument();
        } catch (DocumentException docExp) {
            logger.error("Error parsing document: " + this.preferenceFile.getPath(), docExp);
            return;
        }
        // The populate calls must follow parsing; they query preferenceDoc through XPath.
        this.populatePreferenceDefinitions();
        this.populateLinkPreferenceClientDefinitions();
    }

    /**
     * This methods pulls in the preference document to edit.
     * 
     * @return the Document
     * @throws DocumentException if error in document
     */
    protected Document getDocument() throws DocumentException {
        final SAXReader reader = new SAXReader();
        // Validation is off, but the DTD resolver still serves any DTD the file references, so
        // parsing does not need to reach a remote DTD.
        reader.setValidation(false);
        reader.setEntityResolver(new PreferenceDTDResolver(WTHOME));
        Document doc = reader.read(preferenceFile);

        return doc;
    }

    /**
     * sets to the XML Preference file to be edited
     * @param preferenceFile - full path to the XML preference file
     */
    public void setPreferenceFile(final File preferenceFile) {
        this.preferenceFile = preferenceFile;
    }

    /**
     * Sets the WT_HOME
     * @param wtHome WT_HOME
     */
    public void setWtHome(final File wtHome) {
        this.WTHOME = wtHome;
    }

    public PreferenceDefinition getPreference(String name) {
        PreferenceDefinition pref = prefMap.get(name);

        return pref;
    }

    public LinkPreferenceClientDefinition getLinkPreferenceClient(String name) {
        LinkPreferenceClientDefinition linkClient = linkClientMap.get(name);

        return linkClient;
    }

    /**
     * Replaces a preference definition with the same name currently in the file with the passed in definition.
     * @param pref PreferenceDefinition to persist in the preference file.
     */
    public void updatePreference(PreferenceDefinition pref) {

        this.prefMap.put(pref.getName(), pref);

        // Only names already present in the file are rewritten; a new name is added to prefMap but
        // never written to the document.
        if (this.origPrefElementMap.containsKey(pref.getName())) {
            preferenceDoc.getRootElement().remove(this.origPrefElementMap.get(pref.getName()));
            // The link element is removed and added back after the new preference so that each
            // definition stays followed by its link element. The link element is only moved when
            // one exists for the name.
            Element linkEl = this.origLinkElementMap.get(pref.getName());
            if (linkEl != null) {
                preferenceDoc.getRootElement().remove(linkEl);
            }
            preferenceDoc.getRootElement().add(pref.getElement());
            if (linkEl != null) {
                preferenceDoc.getRootElement().add(linkEl);
            }
            // Records the new element so a later update for the same name removes it rather than
            // the stale original.
            this.origPrefElementMap.put(pref.getName(), pref.getElement());
        }
    }

    /**
     * All PreferenceDefinitions are parsed and stored in this.prefMap. The Definition's name is used as the key in the map. 
     */
    private void populatePreferenceDefinitions() {
        List defNodes = this.getNodes(CSV_PREFERENCE_DEFINITION_XPATH);

        for (Iterator it = defNodes.iterator(); it.hasNext();) {
            Element nextPrefEl = (Element) it.next();
            PreferenceDefinition def = new PreferenceDefinition(nextPrefEl);
            prefMap.put(def.getName(), def);
            this.origPrefElementMap.put(def.getName(), nextPrefEl);
        }
    }

    /**
     * All LinkPreferenceClientDefinitions are parsed and stored in this.linkClientMap. The Definition's name is used as the key in the map. 
     */
    private void populateLinkPreferenceClientDefinitions() {
        List defNodes = this.getNodes(CSV_LINK_PREFERENCE_CLIENT_XPATH);

        for (Iterator it = defNodes.iterator(); it.hasNext();) {
            Element nextLinkEl = (Element) it.next();
            LinkPreferenceClientDefinition def = new LinkPreferenceClientDefinition(nextLinkEl);
            linkClientMap.put(def.getName(), def);
            this.origLinkElementMap.put(def.getName(), nextLinkEl);
        }
    }

    /**
     * Executes the xpath expression on #preferenceDoc.
     * @param xpath expression used to find XML element nodes
     * @return list of Element nodes found using the xpath
     */
    protected List getNodes(String xpath) {
        XPath xp = DocumentHelper.createXPath(xpath);
        List rtnList = xp.selectNodes(this.preferenceDoc);

        return rtnList;

    }

    /**
     * after backing up the file, delete and create new version using nicely
     * formated manipulated XML doc.
     */
    public void writePreferenceFile() throws IOException {

        if (this.preferenceDoc == null) {
            throw new IOException("Error parsing document: " + this.preferenceFile.getPath());
        }

        //Copy preference file before removing it
        backupPreferenceFile();

        //delete the file
        this.preferenceFile.delete();

        try {
            // Output uses two-space indentation, new lines and UTF-8. The writer is not closed
            // when write throws.
            XMLWriter writer = new XMLWriter(new FileOutputStream(this.preferenceFile), new OutputFormat("  ", true, "UTF-8"));
            writer.write(this.preferenceDoc);
            writer.flush();
            writer.close();
        } catch (UnsupportedEncodingException uee) {
            logger.error("Error writing XML Document to: " + this.preferenceFile, uee);
            throw uee;
        } catch (FileNotFoundException fnfe) {
            logger.error("Error writing XML Document to: " + this.preferenceFile, fnfe);
            throw fnfe;
        } catch (IOException ioe) {
            logger.error("Error writing XML Document to: " + this.preferenceFile, ioe);
            throw ioe;
        }
    }

    /**
     * Copies this preference file into a backup file with the file name =
     * baseName_#.xml where # represents an ordinal starting
     * with 1.
     */
    private void backupPreferenceFile() {
        File bkup = this.getBackupFileName(this.preferenceFile);
        try {
            this.copyFile(this.preferenceFile, bkup);
        } catch (IOException ioe) {
            logger.error("Error backing up file: " + bkup.getPath(), ioe);
        }
    }

    /**
     * returns a file name that does not currently exist and matches the pattern
     * fileName_ordinal.xml
     * @param originalFile base name
     * @return backup file name not used by any existing file
     */
    protected File getBackupFileName(File originalFile) {
        String originalFileName = originalFile.getName();
        String path = originalFile.getParent();
        // lastIndexOf throws StringIndexOutOfBoundsException for a name without a dot; the
        // original extension is dropped and ".xml" is always used. For "prefs.xml" with
        // prefs_1.xml present, this returns prefs_2.xml.
        String fileName = originalFileName.substring(0, originalFileName.lastIndexOf("."));
        int ordinal = 1;

        // Loops until a free ordinal is found, so the existing backups are never overwritten.
        while (true) {
            File newFile = null;
            if (path != null) {
                newFile = new File(path + File.separator + fileName + "_" + ordinal + PREFERENCE_FILE_EXTENSION);
            } else {
                newFile = new File(fileName + "_" + ordinal + PREFERENCE_FILE_EXTENSION);
            }
            if (newFile != null && !newFile.exists()) {
                return newFile;
            }
            ordinal++;
        }
    }

    private void copyFile(File originalFile, File newFile) throws IOException {

        try (InputStream inStream = new FileInputStream(originalFile);
                OutputStream outStream = new FileOutputStream(newFile);) {

            int numBytes;
            byte[] buffer = new byte[BUFSIZE];

            // The loop stops at -1 at end of stream; a read of 0 cannot happen for a non-empty
            // buffer.
            while ((numBytes = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, numBytes);
            }
        }
    }
}

package wt.query.template;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.fc.PersistenceHelper;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.load.Installer;
import wt.load.LoadFromFile;
import wt.load.LoadServerHelper;
import wt.method.RemoteMethodServer;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * This class handles the import of ReportTemplates from a CSV load file.
 * <p/>
 * Without arguments, <code>main</code> loads ReportTemplates.csv with the mapping csvmapfile.txt. Otherwise the
 * first argument names the file to load and the remaining arguments are passed on as options.
 */
public class LoadReportTemplate
{
    private static final String DELEGATE_XSL = "DEL";
    private static final String URL_XSL = "URL";
    private static final String LOAD_FILE_DIR;
    private static final String WT_HOME;
    private static final boolean VERBOSE;
    private static final String REPLACE_OPTION = "-replace";
    private static String XMLDir;
    private static String DEFAULT_XML_FILE_CHARSET;
    private static final String RESOURCE = "wt.part.partResource";
    private static final String NO_CHARSET = "NONE";

    /**
     * Failing to read wt.properties aborts class initialization, so the class is unusable until
     * the properties load.
     */
    static
    {
        try
        {
            WTProperties props = WTProperties.getLocalProperties();
            WT_HOME = props.getProperty("wt.home", "c:" + File.separator + "Windchill");
            LOAD_FILE_DIR = props.getProperty("wt.loadFiles", WT_HOME + File.separator + "loadFiles");
            VERBOSE = props.getProperty("wt.query.template.verbose", false);
            XMLDir = props.getProperty("wt.loadFiles.reports", WT_HOME + File.separator + "loadFiles" + File.separator + "reports");
            DEFAULT_XML_FILE_CHARSET = props.getProperty("wt.query.template.xmlFileCharset", "UTF-8");
        }
        catch (Throwable t)
        {
            System.err.println("Error initializing " + LoadReportTemplate.class.getName());
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * This method performs the creation of a <code>ReportTemplate</code> using the information from a CSV file.
     *
     * @param reportTemplateAttributes  includes the ReportTemplate attributes with their values
     *
     * @param options  includes the load options (e.g. importDir=... or -replace)
     *
     * @param templates  Vector the created <code>ReportTemplate</code> is added to.
     *
     * @return created true if creation was successful
     */
    public static boolean createReportTemplate(Hashtable reportTemplateAttributes, Hashtable options, Vector templates)
    {
        boolean created = false;

        try
        {
            ReportTemplate reportTemplate = createReportTemplate(reportTemplateAttributes, options);
            templates.addElement(reportTemplate);
            created = true;
        }
        catch (WTException wte)
        {
            printMessage("\ncreateReportTemplate: " + wte.getLocalizedMessage());
            wte.printStackTrace();
        }
        catch (Exception e)
        {
            printMessage("\ncreateReportTemplate: " + e.getMessage());
            e.printStackTrace();
        }

        return created;
    }

    /**
     * A null or empty user leaves the current credentials in place; a null password sets only the
     * user name.
     */
    private static void authenticate(String uid, String pwd)
    {
        if ((uid != null) && !(uid.equals("")))
        {
            RemoteMethodServer.getDefault().setUserName(uid);
            if (pwd != null)
            {
                RemoteMethodServer.getDefault().setPassword(pwd);
            }

            if (VERBOSE)
            {
                System.out.println("Authenticate as " + uid);
            }
        }
    }

    /**
     * Set the default directory for the XML template files that are to be read.
     *
     * @param theXMLDir the name of the default directory to search for XML files.  It can be set in two ways. Through
     *                   the <code>wt.loadFiles.reports</code> property or dynamically at
     *                   runtime through this setter method.
     */
    public static void setXMLDir(String theXMLDir)
    {
        XMLDir = theXMLDir;
    }

    /**
     * Creates or updates a ReportTemplate from a table of attributes.
     *
     * @param attrs the attributs of the ReportTemplate to be created
     * @param options options; if the <code>-replace</code> key is present, an existing ReportTemplate
     *                with the same name is updated.
     *
     * @return The newly created or updated ReportTemplate.
     */
    public static ReportTemplate createReportTemplate(Hashtable attrs, Hashtable options)
            throws WTException
    {

        String name = getValue(attrs, "name", true);
        String folderId = getValue(attrs, "folder", true);
        String xmlFile = getValue(attrs, "xml", true);
        String cntPath = null;
        return createReportTemplate(name, folderId, xmlFile, cntPath, attrs, options);
    }

    /**
     * This is the method to be invoked when the individual ReportTemplate attributes are passed to it.
     *
     * @param name the name of the ReportTemplate to be created
     * @param folderId the folder path where the ReportTemplate is to be created
     * @param xmlFile the XML with which the ReportTemplate is to be created. If this file cannot be found, it is looked up in the import directory or in the directory specified under the property <code>wt.loadFiles.reports</code>
     * @param cntPath the path of the container; if null, the <code>containerPath</code> attribute is used
     * @param options options; if the <code>-replace</code> key is present, an existing ReportTemplate
     *                with the same name is updated.
     * @return The newly created or updated ReportTemplate.
     */
    public static ReportTemplate createReportTemplate(String name, String folderId, String xmlFile, String cntPath,
                                                      Hashtable attrs, Hashtable options)
            throws WTException
    {
        ReportTemplate report = null;
        try
        {

            /*
             * Look up the container for this document. If not found, it assumes it should be in
             * the exchange container.
             */
            if (cntPath == null)
            {
                String tPath = getValue(attrs, "containerPath", false);
                // This compares references, not contents, so an empty string read from attrs would
                // pass; getValue already turns blank values into null, so only non-blank paths
                // reach here.
                if (tPath != null && tPath != "")
                {
                    cntPath = tPath;
                }
            }
            WTContainerRef cntRef;
            cntRef = createContainerReference(attrs, options, cntPath);

            /*
             * If the "-replace" option has been selected, then check for an existing template that
             * could be replaced. This check is based on the template name and container.
             */
            String updateStr = getValue(attrs, "update", false);
            boolean update = false;
            // Either the -replace command-line option or a true "update" attribute on the row
            // enables lookup of an existing template; any other "update" text parses as false.
            if (options.containsKey(REPLACE_OPTION) || updateStr != null && Boolean.parseBoolean(updateStr))
            {
                update = true;
            }

            if (update)
            {
                report = ReportTemplateQueryHelper.find(name, cntRef, false);
            }

            // Folder path and location are assigned only for a new template; an updated template
            // keeps its existing folder even if the row names another one.
            if (report == null)
            {
                report = ReportTemplate.newReportTemplate();
                report.setName(name);
                report.setContainerReference(cntRef);
                // The folder path is saved before assigning the location so the folder exists in
                // the container when the template is placed in it.
                FolderHelper.service.saveFolderPath(folderId, cntRef);
                FolderHelper.assignLocation(report, folderId, cntRef);
            }

            // load xml file
            String xmlFileCharset = getValue(attrs, "xmlFileCharset", false);
            if (xmlFileCharset == null)
            {
                xmlFileCharset = DEFAULT_XML_FILE_CHARSET;
            }
            // A relative XML name that does not resolve from the working directory is tried under
            // importDir first; if it is not there either, loadFile falls back to XMLDir.
            if (!new File(xmlFile).exists() && options.get("importDir") != null
                && new File(((String) options.get("importDir")) + File.separatorChar + xmlFile).exists())
            {
                report.setXml(loadFile(((String) options.get("importDir")) + File.separatorChar + xmlFile,
                                       xmlFileCharset));
            }
            else
            {
                report.setXml(loadFile(xmlFile, xmlFileCharset));
            }

            // description
            String description = getValue(attrs, "description", false);
            if(description != null)
            {
                // The first token has a leading and trailing dollar sign, the second only a
                // trailing one, so a "$" left before a comma replacement stays in the text.
                description = description.replace("$PTC_NEWLINE_REPLACEMENT$","\n").replace("PTC_COMMA_REPLACEMENT$", ",");
            }
            report.setDescription(description);

            //XSL specification (Delegation Service or URL)
            XSLSpec xslSpec = null;
            String xslType = getValue(attrs, "xslType", false);
            if (xslType != null)
            {
                if (xslType.equalsIgnoreCase(DELEGATE_XSL))
                {
                    xslSpec = loadDelegationXSL(attrs);
                }
                else if (xslType.equalsIgnoreCase(URL_XSL))
                {
                    xslSpec = loadURLXSL(attrs);
                }
            }
            report.setXSLSpec(xslSpec);

            // jsp file to input search arguments
            String jsp = getValue(attrs, "inputPage", false);
            report.setInputPage(jsp);

            // resource bundle
            String resourceBundle = getValue(attrs, "resourceBundle", false);
            report.setResourceBundle(resourceBundle);

            // customActionModel
            String customActionModel = getValue(attrs, "customActionModel", false);
            report.setCustomActionModel(customActionModel);

            report = (ReportTemplate) PersistenceHelper.manager.save(report);

        }
        catch (WTPropertyVetoException wtpve)
        {
            try
            {
                printMessage("\nUnsuccessful create: " + name);
            }
            catch (Throwable t)
            {
            }
            throw new WTException(wtpve);
        }

        return report;
    }

    private static WTContainerRef createContainerReference(Hashtable attrs, Hashtable options, String cntPath)
            throws WTException
    {
        WTContainerRef cntRef = null;

        // An explicit non-blank path wins; otherwise, in the method server only, the load
        // framework's target container is used, and the exchange container is the last fallback.
        if ((cntPath != null) && !cntPath.trim().equals(""))
        {
            cntRef = WTContainerHelper.service.getByPath(cntPath);
        }
        else if (RemoteMethodServer.ServerFlag)
        {
            cntRef = LoadServerHelper.getTargetContainer(attrs, options, "containerPath", true);
        }

        if (cntRef == null)
        {
            cntRef = WTContainerHelper.service.getExchangeRef();
        }
        return cntRef;
    }

    private static DelegationXSLSpec loadDelegationXSL(Hashtable attrs)
            throws WTPropertyVetoException, WTException
    {
        String serviceName = getValue(attrs, "service", false);
        return new DelegationXSLSpec(serviceName);
    }

    private static URLXSLSpec loadURLXSL(Hashtable attrs)
            throws WTPropertyVetoException, WTException
    {
        Vector urls = null;
        urls = new Vector();
        // url1 is required whenever xslType is URL; url2 is optional and added as a second entry
        // only when present.
        String url = getValue(attrs, "url1", true);
        String url2 = getValue(attrs, "url2", false);
        urls.addElement(url);
        if (url2 != null)
        {
            urls.addElement(url2);
        }

        return new URLXSLSpec(urls);
    }

    private static String loadFile(String file, String fileCharset)
            throws WTException
    {
        BufferedReader br = null;
        String s = new String();

        // Searching for the file in the XML directory
        if (!new File(file).exists())
        {
            System.out.println("\nSearching for " + file + " in directory: " + XMLDir);
            file = XMLDir + File.separator + file;
        }

        try
        {
            // "NONE" (any case) or a null charset reads with the platform default encoding through
            // FileReader.
            if ((fileCharset != null) && !fileCharset.equalsIgnoreCase(NO_CHARSET))
            {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file), fileCharset));
            }
            else
            {
                br = new BufferedReader(new FileReader(file));
            }

            String curLine;
            // readLine drops line terminators, so the lines are joined with no separator; content
            // split across lines runs together.
            while ((curLine = br.readLine()) != null)
            {
                s += curLine;
            }
        }
        catch (IOException e)
        {
            printMessage("\nCaught IOException: " + e.getMessage());
        }
        finally
        {
            try
            {
                if (br != null)
                    br.close();
            }
            catch (IOException ex)
            {
                printMessage("\nCaught IOException: " + ex.getMessage());
            }
        }

        return s.toString();
    }

    public static String getValue(Hashtable attrs, String key, boolean required)
            throws WTException
    {
        String value = null;
        // With a null table every key yields null, even required ones; LoadSingleReportTemplate
        // relies on this when it passes null attrs.
        if (attrs != null)
        {
            value = (String) attrs.get(key);
            if (value == null || value.trim().length() == 0)
            {
                // Missing and whitespace-only values are treated alike: required keys throw,
                // optional ones return null, so callers never see a blank string.
                if (required)
                {
                    Object[] args = {key};
                    throw new WTException(RESOURCE, "11", args);
                }
                else
                {
                    value = null;
                }
            }
        }
        return value;
    }

    private static void printMessage(String msg)
    {
        // In the method server, output goes through the load framework's message log instead of
        // standard output.
        if (RemoteMethodServer.ServerFlag)
        {
            LoadServerHelper.printMessage(msg);
        }
        else
        {
            System.out.println(msg);
        }
    }

    /**
     * This is the main method for manually loading ReportTemplates.
     *
     * @param argv optional file to load, followed by options (e.g. username=..., password=...)
     */
    public static void main(String argv[])
            throws Exception
    {
        int numOFParams = argv.length;
        Hashtable options = new Hashtable(10);
        String importFile = null;

        if (numOFParams >= 1)
        {
            importFile = argv[0];
        }

        for (int i = 1; i < numOFParams; i++)
        {
            options.put(argv[i], argv[i]);
        }

        String admin = WTProperties.getLocalProperties().getProperty(
                "wt.admin.defaultAdministratorName", "Administrator");
        System.out.println("Welcome to Database setup for ReportTemplate.");
        System.out.println("----------------------------------------------------------------");

        String uid = null;
        String pwd = null;

        // Each option is stored with itself as key and value, so credentials arrive as keys like
        // "username=joe"; more than one option is needed because both a user name and a password
        // must be present.
        if (options.size() > 1)
        {
            Enumeration keys = options.keys();
            while (keys.hasMoreElements() && ((uid == null) || (pwd == null)))
            {
                String key = (String) keys.nextElement();
                if (key.startsWith("username="))
                {
                    uid = key.substring((key.indexOf('=') + 1));
                }
                else if (key.startsWith("password="))
                {
                    pwd = key.substring((key.indexOf('=') + 1));
                }
            }
        }

        // Only a complete user name and password pair is used; otherwise the load runs as the
        // administrator.
        if ((uid != null) && (pwd != null))
        {
            authenticate(uid, pwd);
        }
        else
        {
            Installer.authenticateAsAdmin();
        }

        System.out.println("\n\n--- Windchill ReportTemplate ------------------------");
        if (importFile == null)
        {
            Installer.runFileLoader("ReportTemplates", ",", admin, "create", "csvmapfile.txt", "ReportTemplates.csv", options);
        }
        else
        {
            File file = new File(importFile);
            if (!file.exists())
            {
                // This concatenates with no separator, so a relative name becomes the working
                // directory path glued to the file name; the importDir below still comes from the
                // original File.
                importFile = System.getProperty("user.dir") + importFile;
            }
            // getAbsoluteFile never returns null, so importDir is always set to the parent
            // directory of the given load file.
            if (file.getAbsoluteFile() != null)
            {
                options.put("importDir", file.getAbsoluteFile().getParent());
            }
            LoadFromFile.doFileLoad(importFile, LOAD_FILE_DIR + File.separator + "csvmapfile.txt", null, ",", "create", admin, options);
        }

        System.out.println("ReportTemplate loader complete");
        // The process always exits with status 1, even after a successful load.
        System.exit(1);
    }
}

/*
 * Moves report templates between the server and an import/export jar. On export, exportObject
 * reloads each template, writes its query text to an Exported_QML_ file under
 * WT_HOME/loadFiles/reports, stores that file in the jar once per export, and stores a loader
 * document with one csvReportTemplate element per template collected so far. On import,
 * importReportTemplate reads the csvxml value of each csvReportTemplate child, resolves it under
 * WT_HOME, refuses paths outside loadFiles/reports, and has ReportTemplateImportHandler copy the
 * matching jar entry there. Static fields hold the configured base directories, a
 * name-to-container-path cache and the current export's source container, and every instance
 * shares them.
 */
package wt.query.template;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectReference;
import wt.fc.WTReference;
import wt.inf.container.ClassicContainerNotFoundException;
import wt.inf.container.ContainerPathException;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforapps.ApplicationImportHandler;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.LogHelper;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * An exporter/importer handler for the wt.query.template.ReportTemplate class.
 *
 * During export, this handler will
 * export the Contents of the ReportTemplates. Also it will export the Content files
 *
 * During import, this handler will
 * import the ReportTemplates.Also it will import the Content files
 */
@ExportableType(
    handlerType="Class", 
    className=ReportTemplate.class, 
    rootTag="ReportTemplates", 
    generateCode=false
)
public class ReportTemplateIXHandler extends ClassExporterImporterTemplate
{
    /**
     * These keys become element tags through getTag, e.g. NAME_KEY yields csvname; the import side
     * reads csvReportTemplate and csvxml, so REPORT_TEMPLATE and XML_KEY must stay in step with
     * importReportTemplate.
     */
    private static final String NAME_KEY = "name";
    private static final String CONTAINER_PATH = "containerPath";
    private static final String DESC_KEY = "description";
    private static final String RESOURCE_BUNDLE_KEY = "resourceBundle";
    private static final String REPORT_TEMPLATE = "ReportTemplate";
    private static final String LOAD_REPORT_TEMPLATE_HANDLER = "wt.query.template.LoadReportTemplate.createReportTemplate";
    private static final String FOLDER_KEY = "folder";
    private static final String XML_KEY = "xml";
    private static final String XSL_KEY = "xslType";
    private static final String SERVICE_KEY = "service";
    private static final String URL1_KEY = "url1";
    private static final String URL2_KEY = "url2";
    private static final String UPDATE_KEY = "update"; 
    private static final String EXPOSE_REPORT = "exposeasreport";
    private static final String LOAD_FILES_FOLDER = "loadFiles";
    private static final String REPORTS_FOLDER = "reports";
    private static final String REPORT_TEMPLATE_FILE = "reportTemplatePath";
    
    
    /**
     * Per-instance export state that only grows: mapOfRelativeLocation holds just the latest
     * template's relative path under one key, setOfAbsoluteLocation holds the written QML files,
     * and mapOfReportTemplateAndQML maps each exported name to its relative loader path; nothing
     * here clears them, so a later exportObject on the same instance emits earlier templates
     * again.
     */
    private HashMap<String,String> mapOfRelativeLocation = new HashMap<String,String>();
    private HashSet<String> setOfAbsoluteLocation = new HashSet<String>();
    private HashMap<String,String> mapOfReportTemplateAndQML = new HashMap<String,String>();
    /**
     * Static name-to-container-path cache shared by all instances; filled during export and
     * refreshed by getContainerRef, which findReportTemplate uses to choose the container to
     * search.
     */
    private static HashMap<String, String> containerPathMap = new HashMap<String, String>();
    /**
     * Base directories read once in the static initializer from wt.home, wt.codebase.location and
     * wt.federation.taskRootDirectory; each is null when its property is unset.
     */
    private static String WT_HOME = null;
    private static String CODEBASE = null;
    private static String TASKS = null;
    /**
     * Set by exportObject for one export and reset to null after the document is stored;
     * getContainerRef falls back to it when a cached container path does not resolve.
     */
    private static WTContainerRef sourceContainerRef = null;

    private static final Logger logger;
    private static final String EXPORTED_QML = "Exported_QML_";

    public int getImportPriority() throws WTException {
        return 50;
    }

    @Override
    public Object createObject(IxbElement element, Importer importer) throws WTException {
        return null;
    }

    /**
     * Returns the importer's application handler only when it is a ReportTemplateImportHandler,
     * otherwise null.
     */
    private static ApplicationImportHandler _getReportTemplateHandler(Importer anImporter) {
        ReportTemplateImportHandler anPropertiesImportHandler = null;
        ApplicationImportHandler importHandler = anImporter.getApplicationImportHandler();
        if (importHandler instanceof ReportTemplateImportHandler) {
            anPropertiesImportHandler = (ReportTemplateImportHandler)importHandler;
        }
        return anPropertiesImportHandler;
    }

    
	/**
	 * Each csvReportTemplate child names one QML file that is copied from the jar into
	 * WT_HOME/loadFiles/reports; children with other tags are ignored.
	 */
	public static void importReportTemplate( IxbElement element, Importer importer ) throws WTException 
	{
		String absolute_location_value = null;
		String relative_location_value = null;
		Enumeration  ixbElementEnumeration = element.getElements();
		IxbElement  ixbElement = null;
		

		while (ixbElementEnumeration.hasMoreElements()) 
		{
			ixbElement = (IxbElement) ixbElementEnumeration.nextElement();
			if (ixbElement.getTag().equals("csvReportTemplate")) 
			{
				String qmlfileName =  ixbElement.getElement("csvxml").getValue();
				StringBuffer tmpRelative = new StringBuffer(LOAD_FILES_FOLDER).append(File.separator).append(REPORTS_FOLDER).append(File.separator).append(qmlfileName);

				// Example: csvxml My_Report.xml gives loadFiles/reports/My_Report.xml, normalised
				// to /loadFiles/reports/My_Report.xml and then joined onto WT_HOME, e.g.
				// /opt/wt/loadFiles/reports/My_Report.xml.
				relative_location_value  = _getRelativePath( tmpRelative.toString() );
				// This assumes that the contents are in the wt_home
				absolute_location_value = _getAbsolutePath(relative_location_value,"wthome");
				logger.debug("\n The absolute path of qml file  ==> "+absolute_location_value);
				// The containment check runs only when a path was resolved; it compares canonical
				// paths, so names such as ../x.xml that lead out of the reports folder throw
				// before anything is written.
				if (absolute_location_value != null)
				{
					String reportsFolder = _getAbsolutePath(_getRelativePath(new StringBuffer(LOAD_FILES_FOLDER).append(File.separator).append(REPORTS_FOLDER).toString()), "wthome");
					if (!_isInsideFolder(absolute_location_value, reportsFolder))
					{
						throw new WTException("Invalid qml file name: " + qmlfileName);
					}
				}
				// The file name is the last path segment, so the jar entry read is
				// CONTENTS/Exported_QML_My_Report.xml, matching the prefix the exporter gives
				// written QML files.
				String fileName = _getFileName(relative_location_value);
				if ( fileName != null) 
				{
					ReportTemplateImportHandler tempReportHandler = (ReportTemplateImportHandler) _getReportTemplateHandler(importer);
					logger.debug("Importing QMLs....' "+fileName+" '");
					// backupTime must be in the importer's general context as a Long; it names the
					// .bak copy made when the destination exists, so all files in one import share
					// one suffix.
					long backupTime = ((Long)importer.generalContext.get("backupTime")).longValue();
					logger.debug("EXPORTED_QML = "+EXPORTED_QML);
					logger.debug("fileName = "+fileName);
					logger.debug("absolute_location_value = "+absolute_location_value);
					logger.debug("backupTime = "+backupTime);
					tempReportHandler.importFile((new StringBuffer("CONTENTS").append("/").append(EXPORTED_QML).append(fileName)).toString(), absolute_location_value, backupTime);					
				}	
			}

			}
	}
    
    
        /**
         * Canonicalises both paths and requires the target to start with the folder plus a
         * trailing separator, so /opt/wt/loadFiles/reportsOld/a.xml is not taken as inside
         * /opt/wt/loadFiles/reports; a null folder counts as not inside and an IOException becomes
         * WTException.
         */
        private static boolean _isInsideFolder(String path, String folder) throws WTException
    {
            if (folder == null) {
                return false;
            }
            try {
                String base = new File(folder).getCanonicalPath();
                String target = new File(path).getCanonicalPath();
                return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
            } catch (IOException e) {
                throw new WTException(e);
            }
        }

        /**
         * Returns the text after the last platform separator, the whole string when there is none,
         * and null for null or empty input.
         */
        private static String _getFileName(String path) 
    {
            int occurance_count = 0;
            String fileName = null;
            if (path != null && ! path.equals("") ) 
            {
                fileName = path.substring(path.lastIndexOf(File.separator)+1);
            }
            return fileName;
        }
        
        /**
         * Joins relativePath onto the base picked by location (codebase, wthome or tasks,
         * case-insensitive), adding a separator only when the relative path has no leading one;
         * e.g. /opt/wt plus /loadFiles/reports gives /opt/wt/loadFiles/reports. Null or empty
         * input, or any other location, yields null.
         */
        private static String _getAbsolutePath(String relativePath, String location) 
         {
            logger.debug("\nENTERING ReportTemplateIXHandler._getAbsolutePath ");
            logger.debug("\n The relative Path ==> "+relativePath+" <== ");
            String absolutePath = null;
            if( relativePath != null && ! "".equals(relativePath))
            {
                if( location.equalsIgnoreCase("codebase") )
                {
                    StringBuffer tempBuf = new StringBuffer(CODEBASE);
                    if( !CODEBASE.endsWith(File.separator ) && relativePath.startsWith(File.separator))
                    {
                        absolutePath = tempBuf.append(relativePath).toString();
                    }
                    
                    if( !CODEBASE.endsWith(File.separator ) && !relativePath.startsWith(File.separator))
                    {
                        tempBuf.append(File.separator);
                        absolutePath = tempBuf.append(relativePath).toString();
                    }
                }else if( location.equalsIgnoreCase("wthome") ){
                    StringBuffer  tempBuf =  new StringBuffer(WT_HOME);
                    if( !(WT_HOME).endsWith(File.separator )&& relativePath.startsWith(File.separator))
                    {
                        absolutePath = tempBuf.append(relativePath).toString();
                    }
                    
                    if((!WT_HOME.endsWith(File.separator ) && !relativePath.startsWith(File.separator)))
                    {
                        tempBuf.append(File.separator);
                        absolutePath = tempBuf.append(relativePath).toString();
                    }
                }else if( location.equalsIgnoreCase("tasks") ) {
                    StringBuffer  tempBuf =  new StringBuffer(TASKS);
                    if( !(TASKS).endsWith(File.separator )&& relativePath.startsWith(File.separator))
                    {
                        absolutePath = tempBuf.append(relativePath).toString();
                    }
                    
                    if((!TASKS.endsWith(File.separator ) && !relativePath.startsWith(File.separator)))
                    {
                        tempBuf.append(File.separator);
                        absolutePath = tempBuf.append(relativePath).toString();
                    }
                }
            }
              return absolutePath;
        }
        
        /**
         * Converts slashes to the platform separator and forces a leading one: where the separator
         * is '/', loadFiles\reports\a.xml becomes /loadFiles/reports/a.xml; elsewhere each '/'
         * becomes the platform separator. occurance_count only records whether the separator is
         * '/'. Null or empty input is returned unchanged.
         */
        private static  String _getRelativePath(String path) 
        {
            logger.debug("\nENTERING ReportTemplateIXHandler._getRelativePath ");
            logger.debug("\n The relative Path ==> "+path+" <== ");
            int occurance_count = 0;
            if (path != null && ! path.equals("")) 
            {
                if (File.separator.equals("/"))
                    occurance_count = 1;
                if (occurance_count != 0 && path.contains("\\")) 
                {
                    path = path.replace('\\', '/');
                }
                if (occurance_count == 0 && path.contains("/")) 
                {
                    path = path.replace("/", File.separator);
                }
                if( ! path.startsWith(File.separator) )
                {
                    StringBuffer tempBuf = new StringBuffer();
                    tempBuf.append(File.separator).append(path);
                    
                    path = tempBuf.toString();
                }
            }
            return path;
        }
    
    /**
     * Order matters: sourceContainerRef is set before reportTemplateArtifacts and
     * appendReportTemplates, whose container lookups may fall back to it, and QML files are
     * written and stored before the loader document that names them.
     */
    public void exportObject(Object theBusObj, Exporter anExporter) throws wt.util.WTException 
    {
                logger.debug("\nENTERING ReportTemplateIXHandler.exportObject");
                if ( theBusObj != null ) 
                {
                    logger.debug("\nReportTemplate ==> "+((ReportTemplate)theBusObj).getName());
                    logger.debug("\nExporter ==> "+anExporter);
                }
                ReportTemplate rtnReportTemplate = (ReportTemplate) theBusObj;
                sourceContainerRef = anExporter.getSourceContainerRef();
                reportTemplateArtifacts(rtnReportTemplate);
                exportContentFiles(anExporter);
                IxbDocument anDocument = IxbHelper.newIxbDocument();
                // The root element is NmLoader; appendReportTemplates adds one element per name
                // collected in mapOfReportTemplateAndQML.
                anDocument.createRootElement("NmLoader");
                appendReportTemplates(anDocument);
                        
                anExporter.storeDocument(anDocument);
                sourceContainerRef = null;
                logger.debug("\nExiting ReportTemplateIXHandler.exportObject");
    }
    
    /**
     * Each collected name is looked up again through findReportTemplate, so the container cached
     * in containerPathMap decides which template is found; a null result is skipped by
     * appendReportTemplate.
     */
    private void appendReportTemplates(IxbDocument anDocument) throws WTException {
        if (anDocument == null) {
            return;
        }
        Set<String> reportSet = mapOfReportTemplateAndQML.keySet();
        Iterator<String> reportIterator = reportSet.iterator();
        while (reportIterator.hasNext()) {
            ReportTemplate aReportTemplate = findReportTemplate(reportIterator.next());
            appendReportTemplate(anDocument, aReportTemplate);
        }
    }
    private void appendReportTemplate(IxbDocument anDocument, ReportTemplate aReportTemplate) throws WTException {
        if (anDocument == null || aReportTemplate == null) {
            return;
        }
        IxbElement anElement = anDocument.addElement(getTag(REPORT_TEMPLATE));
        anElement.addAttribute("handler",LOAD_REPORT_TEMPLATE_HANDLER);
        // The folder tag gets the folder path up to its last '/', e.g. a/b/c gives a/b; a path
        // without '/' gives an empty value.
        int folderEndCharIndex = aReportTemplate.getFolderPath().lastIndexOf("/");
        if (aReportTemplate != null && aReportTemplate.getFolderPath() != null && folderEndCharIndex != -1){
            String tmpPath = aReportTemplate.getFolderPath().substring(0,folderEndCharIndex);
            anElement.addValue(getTag(FOLDER_KEY), tmpPath);
        } else {
            anElement.addValue(getTag(FOLDER_KEY), "");
        }
        if (aReportTemplate != null && aReportTemplate.getName() != null) {
            anElement.addValue(getTag(NAME_KEY), aReportTemplate.getName());
        } else {
            anElement.addValue(getTag(NAME_KEY), "");
        }
        // The literal ((null)) is treated like a missing value and written as an empty string; the
        // resource bundle below is handled the same way.
        if (aReportTemplate != null && aReportTemplate.getDescription() != null && !aReportTemplate.getDescription().equals("((null))")) {
            anElement.addValue(getTag(DESC_KEY), aReportTemplate.getDescription());
        } else {
            anElement.addValue(getTag(DESC_KEY), "");
        }
        // The xml tag holds the name plus .xml with special characters replaced, e.g. My Report?
        // gives My_Report_.xml; importReportTemplate reads this value as csvxml.
        if (aReportTemplate != null && aReportTemplate.getName() != null) {
            StringBuffer qmlFileName = new StringBuffer(aReportTemplate.getName());
            qmlFileName.append(".xml");
            String qmlFilenameWithoutSpcChars = replaceSpecialChars(qmlFileName.toString());
            anElement.addValue(getTag(XML_KEY), qmlFilenameWithoutSpcChars);
        } else {
            anElement.addValue(getTag(XML_KEY), "");
        }
        // Fixed values: DEL for xslType, HTMLWithSorting for service, empty URLs, and update
        // always true.
        anElement.addValue(getTag(XSL_KEY), "DEL");
        anElement.addValue(getTag(SERVICE_KEY), "HTMLWithSorting");
        String containerPath = WTContainerHelper.getPath(aReportTemplate.getContainerReference());
        anElement.addValue(getTag(CONTAINER_PATH), containerPath);
        anElement.addValue(getTag(URL1_KEY), "");
        anElement.addValue(getTag(URL2_KEY), "");
        if (aReportTemplate != null && aReportTemplate.getResourceBundle() != null && !aReportTemplate.getResourceBundle().equals("((null))")) {
            anElement.addValue(getTag(RESOURCE_BUNDLE_KEY), aReportTemplate.getResourceBundle());
        } else {
            anElement.addValue(getTag(RESOURCE_BUNDLE_KEY), "");
        }
        if (aReportTemplate != null && aReportTemplate.isExposeAsReport()) {
            anElement.addValue(getTag(EXPOSE_REPORT), true);
        } else {
            anElement.addValue(getTag(EXPOSE_REPORT), false);
        }
        anElement.addValue(getTag(UPDATE_KEY), true);
    }
    
    /**
     * Replaces each of \ / : * ? " < > | and space with an underscore and keeps every other
     * character; a null name throws NullPointerException.
     */
    public static String replaceSpecialChars(String fileName)
    {
        fileName = fileName.replace('\\', '_').replace('/', '_').replace(':', '_').replace('*', '_');
        fileName = fileName.replace('?', '_').replace('"', '_').replace('<', '_').replace('>', '_');
        fileName = fileName.replace('|', '_').replace(' ', '_');
        return fileName;
    }
    
    /**
     * Stores each written QML file once per export: the reportTemplatesExportedList set in the
     * exporter's general context must exist and records file names already stored, so a repeated
     * name is not stored twice. Paths with the Exported_QML_ prefix use the overload taking a name
     * and flag, others the plain one.
     */
    private void exportContentFiles(Exporter anExporter)throws WTException{
        logger.debug("\n ENTERING ReportTemplateIXHandler.exportContentFiles");
        String absolutePath = null;
        logger.debug("\n The set of absolute location "+setOfAbsoluteLocation);
        if (setOfAbsoluteLocation != null) {
            Iterator itr = setOfAbsoluteLocation.iterator();
            while (itr.hasNext()) {
                absolutePath = (String)itr.next();
                File absFile = new File(absolutePath);
                HashSet<String> fileSet = (HashSet<String>) anExporter.generalContext.get("reportTemplatesExportedList");
                if (fileSet.add(absFile.getName())) {
                    if (absolutePath.contains(EXPORTED_QML)) {
                        anExporter.getApplicationExportHandler().storeContent(absFile, absFile.getName(), true);
                    } else {
                        anExporter.getApplicationExportHandler().storeContent(absFile);
                    }
                }
            }
        }
    }

    /**
    * prepends the csv prefix to the key.
    **/
   private String getTag(String key) {
      return "csv"+key;
   }


	
   
   /**
    * Reloads the template from its object identifier, writes its QML to disk and records the file
    * path for exportContentFiles, the relative loader path keyed by name for
    * appendReportTemplates, and the container path for later lookups; isNewQml picks getQml over
    * getXml.
    */
   private void reportTemplateArtifacts(ReportTemplate rtnReportTemplate) throws WTException 
   {
	   logger.debug("\n ENTERING ReportTemplateIXHandler.reportArtifacts");
	   WTReference rreference = ObjectReference.newObjectReference(rtnReportTemplate.getPersistInfo().getObjectIdentifier());
	   if( rreference != null ) 
	   {
		   rtnReportTemplate = (ReportTemplate) rreference.getObject();
		   String nameOfReportTemplate = rtnReportTemplate.getName();
		   String absolutePathOfQMLFile = null;
		   String qmlString = rtnReportTemplate.isNewQml()?rtnReportTemplate.getQml():rtnReportTemplate.getXml();
		   absolutePathOfQMLFile = 	_getQMLFileLoc(nameOfReportTemplate, qmlString );	   
		   setOfAbsoluteLocation.add(absolutePathOfQMLFile);
		   String relativeLocOfReportTemplate = _getReportTemplateRelativeLoc(nameOfReportTemplate);
		   mapOfRelativeLocation.put(REPORT_TEMPLATE_FILE,relativeLocOfReportTemplate);
		   mapOfReportTemplateAndQML.put(nameOfReportTemplate, relativeLocOfReportTemplate);
		   containerPathMap.put(nameOfReportTemplate, WTContainerHelper.getPath(rtnReportTemplate.getContainerReference()));
		   if( logger.isDebugEnabled() )
		   {
			   logger.debug("Exporting the report template ... ' "+relativeLocOfReportTemplate+" ' ");
		   }
	   }
   }
   
	/**
	 * Builds loadFiles/reports/<cleaned name>.xml with platform separators and no leading
	 * separator.
	 */
	private String _getReportTemplateRelativeLoc(String nameOfReportTemplate) 
	{
		String modifiedFileName = replaceSpecialChars(nameOfReportTemplate);
		StringBuffer buf = new StringBuffer(LOAD_FILES_FOLDER).append(File.separator).append(REPORTS_FOLDER).append(File.separator).append(modifiedFileName).append(".xml");
		return buf.toString();
	}
	
   /**
    * Finds the template by name in its cached container and returns its QML text, or null when
    * none is found.
    */
   private  static String _getQMLString(String nameOfReportTemplate) throws WTException 
   {
	   logger.debug("\nENTERING ReportTemplateIXHandler._getQMLString ");
	   logger.debug("\n NameOfReportTemplate  ==> "+nameOfReportTemplate);
	   ReportTemplate rtnReportTemplate = null;
	   String strXXMLString = null;
	   rtnReportTemplate = findReportTemplate(nameOfReportTemplate);
	   if( rtnReportTemplate != null ) 
	   {
		   strXXMLString = rtnReportTemplate.isNewQml()?rtnReportTemplate.getQml():rtnReportTemplate.getXml();
	   }
	   return strXXMLString;
   }
   
   /**
    * The container comes from getContainerRef first, so the search scope follows containerPathMap.
    */
   public static ReportTemplate findReportTemplate(String templateName) throws WTException
   {
       ReportTemplate rt = null ;
       WTContainerRef containerRef = null;
       containerRef = getContainerRef(templateName);
       
       rt = ReportTemplateQueryHelper.find(templateName,containerRef, false);

       return rt ;
   }
   
   /**
    * With no cached path the classic container is used, or the exchange container when there is no
    * classic one; otherwise the cached path is resolved. If it fails, the export's source
    * container is used when its path contains the cached one, else the exchange container, and
    * outside an export the error is rethrown. The chosen container's path is cached again.
    */
   public static WTContainerRef getContainerRef(String rtName) throws WTException {
       WTContainerRef containerRef = null;
       try {
           if (containerPathMap.get(rtName) == null) {
               containerRef = WTContainerHelper.getClassicRef();
           } else {
               containerRef = WTContainerHelper.service.getByPath(containerPathMap.get(rtName));
           }
       } catch (ClassicContainerNotFoundException e) {
           containerRef = WTContainerHelper.getExchangeRef();
       } catch (ContainerPathException e) {
           if (sourceContainerRef != null) {
               String sourcePath = WTContainerHelper.getPath(sourceContainerRef);
               if (sourcePath != null && sourcePath.indexOf(containerPathMap.get(rtName)) != -1) {
                   containerRef = sourceContainerRef;
               } else {
                   containerRef = WTContainerHelper.getExchangeRef();
               }
           } else {
               throw e;
           }
       }
       containerPathMap.put(rtName, WTContainerHelper.getPath(containerRef));
       return containerRef;
   }
	
	/**
	 * Writes qmlString as UTF-8 to WT_HOME/loadFiles/reports/Exported_QML_<cleaned name>.xml,
	 * replacing earlier content, and returns that path; a null or empty name returns null without
	 * writing.
	 */
	private static String _getQMLFileLoc(String nameOfReportTemplate, String qmlString) throws WTException 
	{
		logger.debug("\n ENTERING ReportTemplateIXHandler._getQMLFileLoc ");
		logger.debug("\n NameOfReportTemplate ==> "+nameOfReportTemplate);
		String pathOfQMLFile = null;
		File temp_non_parsed_file = null;
		OutputStream fos = null;
		if( nameOfReportTemplate != null && ! nameOfReportTemplate.equalsIgnoreCase("")) 
		{
			String modifiedFileName = replaceSpecialChars(nameOfReportTemplate);
			logger.debug("\n Modified Name Of Report Template ==> "+modifiedFileName);
			StringBuffer buff = new StringBuffer(WT_HOME).append(File.separator).append(LOAD_FILES_FOLDER).append(File.separator).append(REPORTS_FOLDER).append(File.separator).append(EXPORTED_QML).append(modifiedFileName).append(".xml");
			pathOfQMLFile = buff.toString();
			logger.debug("\nPathOfQMLFile ==> "+pathOfQMLFile);
			try {
				temp_non_parsed_file = new File(pathOfQMLFile);
				// If the path is neither a writable existing file nor newly creatable, nothing is
				// written but the path is still returned; createNewFile throws IOException when
				// the folder is missing, which is logged and rethrown as WTException.
				if ((temp_non_parsed_file.isFile() && temp_non_parsed_file.canWrite()) || temp_non_parsed_file.createNewFile()) {
					fos = new FileOutputStream(temp_non_parsed_file);
					fos.write(qmlString.getBytes(Charset.forName("UTF-8")));

				}
			} catch (IOException e) {
				log(e, " Not Able to create qml file for the reportTemplate "+nameOfReportTemplate);
				throw new WTException(e);
			} finally {
				// Closing in finally runs on success and failure alike; a close failure is also
				// wrapped in WTException.
				try {
					if (fos != null)
						fos.close();
				} catch (Exception ex) {
					throw new WTException(ex);
				}

			}
		}
		return pathOfQMLFile;
	}

	/**
	 * Sends the exception with a class-name prefix to the developer log through LogHelper.devExc.
	 */
	private static void log( Exception ex, String message ) throws WTException 
	{
		LogHelper.devExc(ex, ("ReportTemplateIXHandler: ") + message );
	}

		
		/** STATIC INITIALIZER **/
	    static {
	        // Runs once on class load and assigns the final logger; any failure is printed and
	        // turned into ExceptionInInitializerError, so the class cannot be used afterwards.
	        try {
                logger = LogR.getLogger(ReportTemplateIXHandler.class.getName());
                WTProperties wtproperties2 = WTProperties.getLocalProperties();
                WT_HOME = wtproperties2.getProperty("wt.home", (String) null);
		CODEBASE = wtproperties2.getProperty("wt.codebase.location", (String)null);
		TASKS = wtproperties2.getProperty("wt.federation.taskRootDirectory",
				(String) null);
            
            
            

	        } catch( Throwable throwable ) {
	            System.err.println( "Error initializing "+ReportTemplateIXHandler.class.getName() );
	            throwable.printStackTrace( System.err );
	            throw new ExceptionInInitializerError(throwable);
	        }
	    }


}

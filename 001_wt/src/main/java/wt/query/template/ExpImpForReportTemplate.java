/*
 * Exports report templates to an import/export XML document and rebuilds them from one on import.
 * exportObject writes the name, description, query XML, the XSL spec, the optional input page,
 * resource bundle and custom action model, the expose flag, and then the folder and container path
 * attributes before storing the document. The XSL spec is written as a type marker plus either a
 * delegation service name or URL strings. On import, createObject returns an existing template
 * when one is found, or else builds an unsaved one from the same keys. importObjectAttributes then
 * adds folder and container, and storeObject persists the result. A failure in these steps is
 * logged and yields null, which storeObject passes on without storing.
 */
package wt.query.template;

import java.util.Enumeration;
import java.util.Vector;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.handlers.forattributes.ExpImpForContainerPathAttr;
import wt.ixb.handlers.forattributes.ExpImpForDomainFolderAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.util.WTException;
import wt.util.WTProperties;

public class ExpImpForReportTemplate extends ClassExporterImporterTemplate {

    /**
     * Root element name given to each exported document.
     */
    public static final String XML_REPORT_TEMPLATE = "wt.query.template.ReportTemplate";

    // name
    public static final String XML_ATTR_NAME = "name";

    // description
    public static final String XML_ATTR_DESCRIPTION = "description";

    // xml
    public static final String XML_ATTR_XML = "xml";

    // xslType
    public static final String XML_ATTR_XSLTYPE = "xslType";

    // xslSpec
    public static final String XML_ATTR_XSLSPEC = "xslSpec";

    /**
     * Value path xslSpec/delegation holds the service name of a delegation spec, and is written
     * only when xslType is DelegationSpec.
     */
    public static final String XML_ATTR_DELEGATIONSPEC = XML_ATTR_XSLSPEC+"/delegation";

    /**
     * Value path xslSpec/urlString may occur more than once, one entry per non-null URL string,
     * and is read back with getValues.
     */
    public static final String XML_ATTR_URLSPEC = XML_ATTR_XSLSPEC+"/urlString";

    // inputPage
    public static final String XML_INPUT_PAGE = "inputPage";

    // resourceBundle
    public static final String XML_RESOURCE_BUNDLE = "resourceBundle";

    // exposeAsReport
    public static final String XML_EXPOSE_AS_REPORT = "exposeAsReport";

    // customActionModel
    public static final String  XML_CUSTOM_ACTION_MODEL = "customActionModel";

    //////////////////////////////
    // for query.template.XSLSpec
    ////////////////////////////
    public static final String XSL_DELEGATION_SPEC = "DelegationSpec";

    /**
     * Markers stored under xslType so import knows which XSLSpec subclass to rebuild.
     */
    public static final String XSL_URL_SPEC = "UrlSpec";


    ///////////////////////////
    // Constructors
    /////////////////////////

    public ExpImpForReportTemplate() {
    }

    /////////////////////////////////
    // Import Export Functionality
    ////////////////////////////////

    /**
     * Implementation of the ClassExporterImporterTemplate::exportObject method.
     */
    public void exportObject(Object _obj, Exporter _exporter) throws wt.util.WTException {

        // Any exception, including a failed cast of _obj, is logged and swallowed, so a failed
        // export stores no document and raises nothing to the caller.
        try {
            IxbDocument doc = IxbHelper.newIxbDocument();
            doc.createRootElement(XML_REPORT_TEMPLATE);
            ReportTemplate reportTemplate = (ReportTemplate) _obj;

            // -- name --
            String rpName = reportTemplate.getName();
            // Name, description and xml are written even when null, unlike the optional values
            // further down.
            doc.addValue(XML_ATTR_NAME, rpName);

            // -- description --
            String rpDescription = reportTemplate.getDescription();
            doc.addValue(XML_ATTR_DESCRIPTION, rpDescription);

            // -- xml --
            String rpXML = reportTemplate.getXml();
            doc.addValue(XML_ATTR_XML, rpXML);

            // -- xslType --
            XSLSpec rpXslSpec = reportTemplate.getXSLSpec();

            // Only the two known XSLSpec subclasses are written; a null spec or any other subclass
            // leaves xslType absent, and createObject then sets a null spec.
            if(rpXslSpec instanceof DelegationXSLSpec) {
                doc.addValue(XML_ATTR_XSLTYPE, XSL_DELEGATION_SPEC);
                doc.addValue(XML_ATTR_DELEGATIONSPEC, ((DelegationXSLSpec)rpXslSpec).getServiceName());
            } else if(rpXslSpec instanceof URLXSLSpec) {
                doc.addValue(XML_ATTR_XSLTYPE, XSL_URL_SPEC);

                // Only the first two elements of the URL vector are examined and null ones are
                // skipped, e.g. [a, null] yields one urlString value. A vector with fewer than two
                // elements makes elementAt throw; the outer catch logs it and no document is
                // stored.
                Vector v = ((URLXSLSpec)rpXslSpec).getURL();
                for (int i=0; i<2; i++) {
                    if(v.elementAt(i) != null) {
                        doc.addValue(XML_ATTR_URLSPEC, (String)v.elementAt(i));
                    }
                }
            }

            // -- inputPage --
            String rpInputPage = reportTemplate.getInputPage();
            // Input page, resource bundle and custom action model are left out of the document
            // when null.
            if(rpInputPage != null) {
                doc.addValue(XML_INPUT_PAGE, rpInputPage);
            }

            // -- resourceBundle --
            String rpResourceBundle = reportTemplate.getResourceBundle();
            if(rpResourceBundle != null) {
                doc.addValue(XML_RESOURCE_BUNDLE, rpResourceBundle);
            }

            // -- exposeAsReport --
            boolean rpExposeAsReport = reportTemplate.isExposeAsReport();
            // The flag is always written, since a primitive boolean has no null case.
            doc.addValue(XML_EXPOSE_AS_REPORT, rpExposeAsReport);

            // -- customActionModel --
            String rpCustomActionModel = reportTemplate.getCustomActionModel();
            if(rpCustomActionModel != null) {
                doc.addValue(XML_CUSTOM_ACTION_MODEL,rpCustomActionModel);
            }

            // Folder and container path go through their own attribute handlers, after the plain
            // values and before storeDocument, so the document is complete when handed to the
            // exporter.
            IxbHndHelper.exportAttribute(ExpImpForDomainFolderAttr.class, reportTemplate, doc, _exporter);
            IxbHndHelper.exportAttribute(ExpImpForContainerPathAttr.class, reportTemplate, doc, _exporter);

            _exporter.storeDocument(doc);
        } catch (Exception e) {
            LogHelper.devExc(e,"exportObject: could not export object=<" + _obj + ">");
        }
    }


    // ConflictChecker
    public void checkConflicts(IxbElement _importData, Importer _importer) throws WTException {
        // Sets the conflict set's current object ID to this template's display ID for the checks
        // below. It is reset to an empty string afterwards, but an exception from either check
        // leaves it set.
        _importer.generalConflictSet.setCurrentObjectID(getObjectDisplayID(_importData, _importer));

        // foundObj is null when no matching template exists, and is passed as is to both attribute
        // checks.
        Object foundObj = this._findAmongExistingObjects(_importData, _importer);

        IxbHndHelper.checkConflictForAttribute(ExpImpForDomainFolderAttr.class, foundObj, _importData, _importer);
        IxbHndHelper.checkConflictForAttribute(ExpImpForContainerPathAttr.class, foundObj, _importData, _importer);

        _importer.generalConflictSet.setCurrentObjectID("");
    }


    /**
     * Looks up a template by the exported name within the container resolved from the
     * objectContainerPath value. A WTException from resolving the path or from the lookup is
     * printed to standard output and null is returned, the same result as no match.
     */
    public Object findAmongExistingObjectsInternal(IxbElement _importData, Importer _importer) throws WTException {
        ReportTemplate objFound = null;
        String reportName = _importData.getValue(XML_ATTR_NAME);
        String containerPath = _importData.getValue("objectContainerPath");

        try{
            WTContainerRef container = WTContainerHelper.service.getByPath(containerPath);
            objFound = ReportTemplateQueryHelper.find(reportName, container, false);
        }catch(WTException e){
            System.out.println(e.getLocalizedMessage());
        }

        return objFound;
    }


    public Object createObject(IxbElement _importData, Importer _importer) throws WTException {
        String reportName = "";
        // When a match is found, none of the values below are applied and the existing template is
        // returned as is.
        Object foundObj = this._findAmongExistingObjects(_importData, _importer);
        if (foundObj != null) {
            return foundObj;
        } else {
            ReportTemplate rpObj = null;
            try {
                reportName 			= _importData.getValue(XML_ATTR_NAME);
                String description 	= _importData.getValue(XML_ATTR_DESCRIPTION);
                String xml		 	= _importData.getValue(XML_ATTR_XML);

                // The new template is only built in memory here; storeObject persists it.
                rpObj =  ReportTemplate.newReportTemplate();

                rpObj.setName(reportName);
                rpObj.setDescription(description);
                rpObj.setXml(xml);

                // ----------------------------
                // -- XSLSpec
                // ----------------------------
                XSLSpec xslSpec = null;

                String xslSpecType = _importData.getValue(XML_ATTR_XSLTYPE);

                // A document with no xslType matches neither kind and is treated like an
                // unrecognized type.
                if(XSL_DELEGATION_SPEC.equals(xslSpecType)) {
                    String serviceName =  _importData.getValue(XML_ATTR_DELEGATIONSPEC);
                    xslSpec = new DelegationXSLSpec(serviceName);
                } else if(XSL_URL_SPEC.equals(xslSpecType)) {
                    // Every urlString value is collected in document order, so the rebuilt vector
                    // has one entry per value exported.
                    Enumeration e = _importData.getValues(XML_ATTR_URLSPEC);
                    Vector v = new Vector();
                    while (e.hasMoreElements()) {
                        v.addElement((String)e.nextElement());
                    }
                    xslSpec = new URLXSLSpec(v);
                }
                // xslSpec stays null when the type is missing or unrecognized, and that null is
                // set on the template.
                rpObj.setXSLSpec(xslSpec);

                // ----------------------------
                // -- InputPage
                // ----------------------------
                String inputPage =  _importData.getValue(XML_INPUT_PAGE);
                rpObj.setInputPage(inputPage);

                // ----------------------------
                // -- Resource Bundle
                // ----------------------------
                String resourceBundle =  _importData.getValue(XML_RESOURCE_BUNDLE);
                rpObj.setResourceBundle(resourceBundle);

                // ----------------------------
                // -- Expose As Report
                // ----------------------------
                boolean exposedAsReport	=  _importData.getBooleanValue(XML_EXPOSE_AS_REPORT);
                rpObj.setExposeAsReport(exposedAsReport);

                // ----------------------------
                // -- Custom Action Model
                // ----------------------------
                String customActionModel =  _importData.getValue(XML_CUSTOM_ACTION_MODEL);
                rpObj.setCustomActionModel(customActionModel);

                return rpObj;
            } catch (Exception e) {
                LogHelper.devExc(e, "ExpImpForReportTemplate.createObject: could not create report with name=<" + reportName + ">");
                return null;
            }
        }
    }


    /**
     * Import attributes of object that must be set before it is stored.
     */
    public Object importObjectAttributes(Object _obj, IxbElement _importData, Importer _importer) throws WTException {
        String reportName = "";
        try {
            // Each handler returns the object to continue with, so the result is reassigned before
            // the next handler runs; a failure in either returns null instead of the object.
            _obj = IxbHndHelper.importAttribute(ExpImpForDomainFolderAttr.class, _obj, _importData, _importer);
            _obj = IxbHndHelper.importAttribute(ExpImpForContainerPathAttr.class, _obj, _importData, _importer);
        } catch (Exception e) {
            reportName = _importData.getValue(XML_ATTR_NAME);
            LogHelper.devExc(e,"importObject: could not importObjectAttributes for a report; name=<" + reportName + ">");
            return null;
        }
        return _obj;
    }


    /**
     * stores object.
     */
    public Object storeObject(Object _obj, IxbElement _importData, Importer _importer) throws WTException {
        // A null object, such as one left by a failed createObject or importObjectAttributes, is
        // passed through without storing.
        if (_obj == null) {
            return _obj;
        }
        String reportName = "";
        try {
            // store returns the persisted object, which replaces the in-memory one as the result.
            _obj = PersistenceHelper.manager.store((WTObject) _obj);
        } catch (Exception e) {
            // The name is read only on failure, for the log message.
            reportName = _importData.getValue(XML_ATTR_NAME);
            LogHelper.devExc(e,"importObject: could not storeObject for a report; name=<" + reportName + ">");
            return null;
        }
        return _obj;
    }


    /**
     * Import attributes of object that must be set after it is stored. Nothing is set here; the object is returned unchanged.
     */
    public Object importObjectAttributesAfterStore(Object _obj, IxbElement _importData, Importer _importer) throws WTException {
        return _obj;
    }


    public int getImportPriority() throws WTException {
        return 50;
    }


    /**
     * Builds "tag: name(containerPath)", e.g. tag wt.query.template.ReportTemplate, name Parts and
     * path /Site give "wt.query.template.ReportTemplate: Parts(/Site)". A null name or path
     * appears as the text null.
     */
    public String getObjectDisplayID(IxbElement importData, Importer importer) throws WTException {
        String tag = importData.getTag();
        String refName = importData.getValue(XML_ATTR_NAME);
        String containerPath = importData.getValue("objectContainerPath");
        StringBuffer buf = new StringBuffer();
        buf.append(tag).append(": ").append(refName);
        buf.append('(').append(containerPath).append(')');
        return buf.toString();
    }


//  HELPERS
    private static void PP(String message) {
        LogHelper.devLog("ExpImpForReportTemplate: " + message);
    }


    private static void printout(String message) {
        if (DEBUG)
            System.out.println("ExpImpForReportTemplate: " + message);
    }

    /**
     * Starts true, but the static block below replaces it with the wt.ixb.handlers.debug property,
     * read with false as the fallback; printout prints only while it is true.
     */
    private static boolean DEBUG = true;

    static {
        // Any failure reading the local properties is printed and rethrown as
        // ExceptionInInitializerError, so the class fails to initialize.
        try {
            DEBUG = WTProperties.getLocalProperties().getProperty("wt.ixb.handlers.debug", false);
        } catch (Throwable ex) {
            System.err.println("ExpImpForWTPart : Error reading wt.ixb.handlers.debug properties");
            ex.printStackTrace(System.err);
            throw new ExceptionInInitializerError(ex);
        }
    }
}

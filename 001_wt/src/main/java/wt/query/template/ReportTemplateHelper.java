package wt.query.template;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.table.TableModel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.content.DataFormat;
import wt.enterprise.URLProcessor;
import wt.fc.EnumeratedType;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectTable;
import wt.fc.ObjectVectorIfc;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.httpgw.GatewayServletHelper;
import wt.httpgw.URLFactory;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.OrganizationServicesHelper;
import wt.org.TimeZoneHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pds.AttributeMapInfo;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.InflateSpec;
import wt.pds.OidArray;
import wt.pds.ResultBuilder;
import wt.pds.SQLDatabasePds;
import wt.pds.StatementBuilder;
import wt.pds.StatementSpec;
import wt.pom.DataServicesRegistry;
import wt.preference.PreferenceHelper;
import wt.query.ArrayExpression;
import wt.query.ColumnExpression;
import wt.query.DateExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.qml.ConditionHandler;
import wt.query.qml.DomProcessor;
import wt.query.qml.QMLHelper;
import wt.query.qml.SoftQueryUtil;
import wt.query.qml.StatementFactory;
import wt.query.qml.Util;
import wt.query.report.ArrayListTableModel;
import wt.query.report.ColumnDef;
import wt.query.report.ColumnResultSpec;
import wt.query.report.DelegateMacroProcessor;
import wt.query.report.DisplayFactory;
import wt.query.report.MacroExpressionProcessor;
import wt.query.report.ObjectColumnDef;
import wt.query.report.ObjectVectorResultSetSpec;
import wt.query.report.QueryResultTableModel;
import wt.query.report.RecursiveColumnDef;
import wt.query.report.ScriptColumnDef;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.services.applicationcontext.ServiceNotFoundException;
import wt.services.applicationcontext.UnableToCreateServiceException;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStringUtilities;
import wt.util.xml.xslt.DOMXMLSource;
import wt.util.xml.xslt.ReaderXMLSource;
import wt.util.xml.xslt.SAXXMLSource;
import wt.util.xml.xslt.StreamXMLSource;
import wt.util.xml.xslt.Stylesheet;
import wt.util.xml.xslt.XMLSource;
import wt.util.xml.xslt.XMLSourceFactory;
import wt.util.xml.xslt.XSLTransform;

/**
 * Provides support for the ReportTemplate configuration parameters.
 */
public class ReportTemplateHelper {

    /**
     * Resource name.
     */
    private static final String RESOURCE =
        "wt.query.template.templateResource";
    /**
     * Classname used for logging.
     */
    private static final String CLASSNAME = ReportTemplateHelper.class.getName();
    /**
     * Server classname.
     */
    private static final String SERVER_CLASSNAME = Server.class.getName();
    /**
     * Factory for select statements.
     */
    private static final StatementFactory STATEMENT_FACTORY = new StatementFactory();

    /**
     * The local mode flag.  True, if executing in the method server
     * (local host); otherwise, false.
     */
    static final boolean SERVER = RemoteMethodServer.ServerFlag;
    /**
     * Resource name for FC resource.
     */
    private static final String FC_RESOURCE = "wt.fc.fcResource";

    public static final String POST_PROC_PREF_NODE = "/wt/query/report/template/postprocmap";

    public static final String OID_KEY = "oid";
    public static final String FORMAT_TYPE_KEY = "format";
    public static final String FORMAT_TYPE_KEY_ADHOC = "formatAdhoc";
    public static final String DELEGATE_NAME_KEY = "delegateName";
    public static final String XSL_1_KEY = "xsl1";
    public static final String XSL_2_KEY = "xsl2";
    public static final String JAVA_RESOURCE_BUNDLE_KEY = "jrb";
    public static final String FORMAT_TYPE_DELEGATE = "formatDelegate";
    public static final String FORMAT_TYPE_CUSTOM = "formatCustom";

    //Constants for report processing in Reports Browser
    public static final String REPORT_PROCESSOR_EXECUTE_METHOD_NAME = "URLTemplateAction";
    public static final String REPORT_PROCESSOR_ACTION = "action";
    public static final String REPORT_PROCESSOR_EXECUTE = "ExecuteReport";
    public static final String REPORT_PROCESSOR_PRODUCE = "ProduceReport";
    public static final String REPORT_PROCESSOR_ADHOC = "AdhocReport";
    public static final String ADHOC_URL_RESOURCE  = "wtcore/jsp/report/adhocReportCriteria.jsp";
    public static final String REPORT_GEN_URL_RESOURCE = "wtcore/jsp/report/reportGenForm.jsp";
    public static final String PARAMETER_NAME_ENCODING_TYPE = "UTF8";

    /**
     * Default Product Specific Report Properties Resource Bundle for wt.query.template category.
     */
    public static final String DEFAULT_REPORT_RESOURCE_BUNDLE = 
        reportTemplateRB.class.getName();
    
    public static final String QUERY_TEMPLATE_LOGGER_NAME =
        "wt.query.template";
    
    /**
     * List of administrator group names.
     */
    private static String[] adminAccessGroupNames;
    /**
     * Resource name for the legacy XSL resource service
     */
    private static final String LEGACY_XSL_RESOURCE_SERVICE_NAME="wt.query.report.LegacyXSL";

    /**
     * Resource name for the XSL resource service
     */
    private static final String DEFAULT_XSL_RESOURCE_SERVICE_NAME="wt.query.report.DefaultXSL";
    
    /**
    * Resource name for the QueryClassName service.
    */
   private static final String QUERY_CLASS_NAME_RESOURCE_SERVICE_NAME=
        "wt.query.report.ClassName";
    /**
     * Name of the URL processor.
     */
    private static final String URL_PROCESSOR_NAME = URLProcessor.class.getName();
    /**
     * Extension delimiter character.
     */
    private static final char DOT = '.';
    /**
     * Slash character.
     */
    private static final char SLASH = '/';
    /**
     * Extension for an XSL file.
     */
    private static final String XSL_EXTENSION = ".xsl";
    /**
     * Flag to disable transformation.
     */
    private static final String NULL_XSL_PATH = "NULL";
    /**
     * Mapping of mime type to extensions.
     */
    private static final Hashtable EXTENSION_MAP = new Hashtable();
    /**
     * Extension for an XML file.
     */
    private static final String XML_EXTENSION = ".xml";
    /**
     * Extension for a comma separated value file.
     */
    private static final String CSV_EXTENSION = ".csv";
    /**
     * Extension for a tab separated value file.
     */
    private static final String TSV_EXTENSION = ".tsv";
    /**
     * Extension for an HTML file.
     */
    private static final String HTML_EXTENSION = ".html";
    /**
     * Extension for an SVG file.
     */
    private static final String SVG_EXTENSION = ".svg";
    /**
     * MIME type for scalar vector graphics file.
     */
    private static final String SVG_MIME_TYPE = "image/svg+xml";
    /**
     * MIME type for an XML file.
     */
    private static final String XML_MIME_TYPE = "text/xml";
    /**
     * MIME type for a comma separated value file.
     */
    private static final String CSV_MIME_TYPE = "text/csv";
    /**
     * MIME type for an HTML file.
     */
    private static final String HTML_MIME_TYPE = "text/html";
    /**
     * MIME type for a tab separated value file.
     */
    private static final String TSV_MIME_TYPE = "text/tab-separated-values";
    /**
     * Context for resource services.
     */
    private static final ReportApplicationContext CONTEXT = new ReportApplicationContext();
    /**
     * For obtaining string reference to this object.
     */
    private static final ReferenceFactory REFERENCE_FACTORY = new ReferenceFactory();

    /**
     * Supported format definitions for date-time values.
     */
    private static final String[] PARAMETER_TIMESTAMP_FORMAT =
        { "yyyy:MM:dd:HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "MM/dd/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm:ss" };
    
    /**
     * Supported format definitions for date-time values, including
     * time zone.
     */
    private static final String[] PARAMETER_TIMESTAMP_TIMEZONE_FORMAT =
        { PARAMETER_TIMESTAMP_FORMAT[0] + " z", PARAMETER_TIMESTAMP_FORMAT[1] + " z" };
    /**
     * Supported format definitions for date values.
     */
    private static final String[] PARAMETER_DATE_FORMAT =
        {
            "yyyy-MM-dd", "yyyy-MMM-dd", "yyyy/MM/dd", "yyyy/MMM/dd",
            "yyyy:MM:dd", "yyyy:MMM:dd", "yyyy,MM,dd", "yyyy,MMM,dd",
            "yyyy MM dd", "yyyy MMM dd", "MM/dd/yyyy", "MM-dd-yyyy",
            "MM:dd:yyyy", "MM dd yyyy", "MMM/dd/yyyy", "MMM-dd-yyyy",
            "MMM:dd:yyyy", "MMM dd yyyy", "dd-MMM-yyyy"
        };
    /**
     * Key for locale parameter passed to query builder.
     */
    private static final String PARAMETER_LOCALE_KEY = "WT_LOCALE_KEY";

    /**
     * Names of parameters made available in the generated column definitions
     * if named macros are included within the select clause.
     */
    public static final String[] CONTEXT_PARAMETER_NAMES = { "adhocPageDesignator"};
    /**
     * Internal log4j logger for this class.
     */

    private static final Logger LOGGER=LogR.getLogger(QUERY_TEMPLATE_LOGGER_NAME);

    /**
     * Flag to determine if this specific application should use
     * the TimeZone Preference in determining TimeZone for date-time values.
     * Default is true. To be set by property "wt.query.report.useTimezonePreference". 
     */
    private static boolean USE_TIMEZONE_PREFERENCE=true;
    /**
     * Default limit for queries.
     */
    public static final Integer QUERY_LIMIT;
    /**
     * Query limit for streaming queries.
     */
    public static final Integer STREAMING_QUERY_LIMIT;
    /**
     * Batch size for queries.
     */
    public static final int BATCH_SIZE;

    /**
     * Report builder methods resolved reflectively; <code>null</code> if
     * unavailable.
     */
    private static final Method REPORT_BUILDER_HELPER_GENERATE_TABLE_MODEL;
    private static final Method REPORT_BUILDER_HELPER_GENERATE_RESULTS;
    private static final Method REPORT_BUILDER_HELPER_BUILD_PARAMETER_TEMPLATES;
    private static final Method REPORT_BUILDER_HELPER_GET_BYPASS_ACCESS_CONTROL;
    private static final Method REPORT_BUILDER_HELPER_BUILD_COLUMN_DEFS;
    private static final Method REPORT_BUILDER_GET_PREPROCESSED_QML;
    private static final Method REPORT_BUILDER_BUILD_STATEMENT;
    private static final Method REPORT_BUILDER_GENERATE_INPUTS_STATEMENT;

    static {
        try {
            WTProperties wtProperties = WTProperties.getLocalProperties();
            adminAccessGroupNames =
                    WTStringUtilities.toArray(
                        wtProperties.getProperty("wt.query.template.unrestrictedGroups",
                                "Administrators"),
                        ",");
            USE_TIMEZONE_PREFERENCE =  wtProperties.getProperty("wt.query.report.useTimezonePreference",true);
            String queryLimitString =
                    wtProperties.getProperty("wt.query.template.queryLimit", "").trim();
            // An empty or non-numeric queryLimit property leaves QUERY_LIMIT null, meaning no
            // default limit is applied to QuerySpec statements.
            Integer queryLimit = null;
            if (queryLimitString.length() > 0) {
                try {
                    queryLimit = Integer.parseInt(queryLimitString);
                }
                catch (NumberFormatException exception) {
                    LOGGER.warn("ReportTemplateHelper static: unable to initialize queryLimit: value=" +
                            queryLimitString, exception);
                }
            }
            QUERY_LIMIT = queryLimit;
            // -1 is the default; buildResultProcessorSAXSource and buildResultProcessorBridge
            // compare the caller's queryLimit against this value to decide the streaming flag.
            STREAMING_QUERY_LIMIT =
                    wtProperties.getProperty("wt.query.template.streamingQueryLimit",
                            -1);
            BATCH_SIZE =
                    wtProperties.getProperty("wt.query.template.batch.size", 300);
            Method reportBuilderHelperGenerateTableModel = null;
            Method reportBuilderHelperGenerateResults = null;
            Method reportBuilderHelperBuildParameterTemplates = null;
            Method reportBuilderHelperGetBypassAccessControl = null;
            Method reportBuilderHelperBuildColumnDefs = null;
            Method reportBuilderGetPreProcessedQML = null;
            Method reportBuilderBuildStatement = null;
            Method reportBuilderHelperGenerateInputsFromFormData = null;
            // The report builder classes are looked up only inside the method server. One failed
            // lookup abandons the whole try block, so every method found before it is also left
            // null, not just the missing one.
            if (RemoteMethodServer.ServerFlag) {
                try {
                    Class reportBuilderHelperClass =
                        Class.forName("com.ptc.windchill.enterprise.reportBuilder.ReportBuilderHelper");
                    Class reportBuilderClass =
                        Class.forName("com.ptc.windchill.enterprise.reportBuilder.ReportBuilderQmlProcessor");
                    Class reportBuilderStatementHelperClass =
                            Class.forName("com.ptc.windchill.enterprise.reportBuilder.ReportBuilderStatementHelper");
                    Class qmlClass =
                        Class.forName("com.ptc.windchill.enterprise.queryBuilder.schema.jaxb.Qml");
                    reportBuilderHelperGenerateTableModel =
                        reportBuilderHelperClass.
                        getMethod("generateTableModel",
                                  ReportTemplate.class, Map.class, Locale.class,
                                  boolean.class);
                    reportBuilderHelperGenerateResults =
                        reportBuilderHelperClass.
                        getMethod("generateResults",
                                  ReportTemplate.class, Map.class, Locale.class);
                    reportBuilderHelperBuildParameterTemplates =
                        reportBuilderHelperClass.
                        getMethod("buildParameterTemplates",
                                  ReportTemplate.class);
                    reportBuilderHelperGetBypassAccessControl =
                        reportBuilderHelperClass.
                        getMethod("getBypassAccessControl", qmlClass);
                    reportBuilderHelperBuildColumnDefs =
                        reportBuilderHelperClass.
                        getMethod("buildColumnDefs", qmlClass, Locale.class);
                    reportBuilderGetPreProcessedQML =
                        reportBuilderClass.
                        getMethod("getPreProcessedQML", qmlClass, Map.class, Map.class);
                    reportBuilderBuildStatement =
                        reportBuilderStatementHelperClass.
                        getMethod("buildStatement", qmlClass, Map.class, long[].class, Locale.class, Integer.class);
                    reportBuilderHelperGenerateInputsFromFormData =
                        reportBuilderHelperClass.
                        getMethod("generateInputsFromFormData",
                                  String.class, boolean.class);
                }
                catch (Exception exception) {
                    LOGGER.warn("ReportTemplateHelper static: unable to initialize " +
                                "ReportBuilderHelper methods", exception);
                }
            }
            REPORT_BUILDER_HELPER_GENERATE_TABLE_MODEL =
                reportBuilderHelperGenerateTableModel;
            REPORT_BUILDER_HELPER_GENERATE_RESULTS =
                reportBuilderHelperGenerateResults;
            REPORT_BUILDER_HELPER_BUILD_PARAMETER_TEMPLATES =
                reportBuilderHelperBuildParameterTemplates;
            REPORT_BUILDER_HELPER_GET_BYPASS_ACCESS_CONTROL =
                reportBuilderHelperGetBypassAccessControl;
            REPORT_BUILDER_HELPER_BUILD_COLUMN_DEFS =
                reportBuilderHelperBuildColumnDefs;
            REPORT_BUILDER_GET_PREPROCESSED_QML =
                reportBuilderGetPreProcessedQML;
            REPORT_BUILDER_BUILD_STATEMENT =
                reportBuilderBuildStatement;
            REPORT_BUILDER_GENERATE_INPUTS_STATEMENT =
                reportBuilderHelperGenerateInputsFromFormData;
        }
        catch (Exception exception) {
            // Any failure reading the properties makes the class unusable: the error surfaces as
            // ExceptionInInitializerError, and later uses of the class fail with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(exception);
        }

        // Keys are bare MIME types without parameters; getFileTypeExtension strips anything after
        // ';' before looking a type up here.
        EXTENSION_MAP.put(XML_MIME_TYPE, XML_EXTENSION);
        EXTENSION_MAP.put(CSV_MIME_TYPE, CSV_EXTENSION);
        EXTENSION_MAP.put(TSV_MIME_TYPE, TSV_EXTENSION);
        EXTENSION_MAP.put(HTML_MIME_TYPE, HTML_EXTENSION); 
        EXTENSION_MAP.put(SVG_MIME_TYPE, SVG_EXTENSION);
        // Forces the logger to at least ERROR level whenever ERROR is not already enabled, so the
        // class always reports errors.
        if(!LOGGER.isEnabledFor(Level.ERROR))
        	LOGGER.setLevel(Level.ERROR);

    }
   
    
    /**
     * Builds an array of parameter templates from a report template.
     * @param reportTemplate the report template.
     * @return an array of <code>ParameterTemplate</code> or
     *         <code>null</code> if the query contains no parameter
     *         templates.
     */
    public static ParameterTemplate[] buildParameterTemplates(ReportTemplate reportTemplate)
                throws WTException {
            ParameterTemplate[] parameterTemplates = null;
            // New-QML templates go through the reflectively loaded report builder; everything else
            // is parsed from the template's QML XML.
            if (reportTemplate.isNewQml()) {
                try {
                    parameterTemplates =
                        (ParameterTemplate[])
                        REPORT_BUILDER_HELPER_BUILD_PARAMETER_TEMPLATES.invoke(null, reportTemplate);
                }
                catch (Exception exception) {
                    throw new WTException(exception);
                }
            }
            else {
                parameterTemplates =
                    buildParameterTemplates(reportTemplate.getXMLSource());
            }
            return parameterTemplates;
        }

    /**
     * Builds an array of parameter templates from an XML source
     * @param source the XML source.
     * @return an array of <code>ParameterTemplate</code> or
     *         <code>null</code> if the query contains no parameter
     *         templates.
     */
    public static ParameterTemplate[] buildParameterTemplates(XMLSource source)
        throws WTException
    {
        // The source is merged first, so parameters come from the merged QML. The DOM's document
        // order gives the order of the returned array.
        DOMXMLSource qmlXMLSource=QMLHelper.getMergedQml(null, source);
        NodeList nodeList = null;
        try {
            nodeList =
                    Util.getParameterElements(
                        qmlXMLSource.getNode());
        }
        catch (SAXException saxException) {
            throw new WTException(saxException);
        }

        int length = nodeList == null ? 0 : nodeList.getLength();
        // An empty result is reported as null, not as a zero-length array; callers must check for
        // null.
        ParameterTemplate[] parameterTemplates =
            length == 0 ? null : new ParameterTemplate[length];
        for (int i = 0; i < length; i++) {
            parameterTemplates[i] =
                    buildParameterTemplate((Element)nodeList.item(i));
        }
        return parameterTemplates;
    }

    /**
     * Builds a map of parameter name, value pairs from parameters and
     * template defaults.
     * @param parameterTemplates the parameter templates.
     * @param parameters the parameter values.
     * @param useDefaults true if default values (from template) are used
     *                    when parameter not set in <code>parameters</code>;
     *                    otherwise, false is used.
     * @return the map of parameter name, value pairs.
     */
    public static Hashtable buildParameterMap(ParameterTemplate[] parameterTemplates,
                                              Hashtable parameters,
                                              boolean useDefaults)
        throws WTException
    {
        Hashtable parameterMap = null;

        // The result stays null until some value is found. For example, with no templates and no
        // adhocPageDesignator parameter, null is returned and no empty map is created.
        int length = parameterTemplates==null?0:parameterTemplates.length;
        if (length != 0) {
            for (int i = 0; i < length; i++) {
                Object parameterValue = getParameterValue(parameterTemplates[i], parameters, useDefaults);
                if (parameterValue != null) {
                    
                    // Only String values have '|' separators rewritten. "a|b" becomes "a,b", but
                    // "|a" is left unchanged because indexOf returns 0 and the test requires a
                    // position greater than 0.
                    if (parameterValue.getClass().getName().equals("java.lang.String")
                        || parameterValue.getClass().getName().equals("String")) { 
                        
                       if (((String)parameterValue).indexOf("|") > 0) {
                             parameterValue = ((String)parameterValue).replaceAll("\\|", "\\,");
                        }
                    }
                    
                    
                    if (parameterMap == null) {
                        parameterMap = new Hashtable();
                    }
                    parameterMap.put(parameterTemplates[i].getName(),
                                     parameterValue);
                }
            }
        }
        // Context parameters such as adhocPageDesignator are copied straight from the caller's
        // parameters, so they are kept even when no template declares them.
        if (parameters != null) {
            length = CONTEXT_PARAMETER_NAMES==null?0:CONTEXT_PARAMETER_NAMES.length;
            if (length != 0) {
                for (int i = 0; i < length; i++) {
                    Object parameterValue = parameters.get(CONTEXT_PARAMETER_NAMES[i]);
                    if (parameterValue != null) {
                        if (parameterMap == null) {
                            parameterMap = new Hashtable();
                        }
                        parameterMap.put(CONTEXT_PARAMETER_NAMES[i],
                                         parameterValue);
                    }
                }
            }
        }
        return parameterMap;
    }

    /**
     * Processes the parameter map from parameters and
     * locale.
     * @param parameters the parameter values.
     * @param locale the Locale.
     * @return the map of parameter name, value pairs.
     */
    public static Map<String, String> processParameterMap(Hashtable parameters,
                                              Locale locale)
    {
        Map<String, String> parameterMap = null;
        if(parameters != null || locale != null) {
            parameterMap = new HashMap<String, String>();
            if(parameters != null) {
                for(Object key : parameters.keySet()) {
                    // Each value is converted with toString(), so a null value in a Hashtable can
                    // never occur here. A Locale stored under PARAMETER_LOCALE_KEY becomes its
                    // string form, and that entry is then overwritten when a locale is given.
                    parameterMap.put(key.toString(), parameters.get(key).toString());
                }
            }
            if(locale != null) {
                parameterMap.put(PARAMETER_LOCALE_KEY.toString(), locale.toString());
            }
        }
        return parameterMap;
    }

    /**
     * Binds the parameter values to the corresponding <code><bindParameter></code>
     * nodes in the QML.
     * @param source the QML.
     * @param spec the statement spec in which to bind the values.
     * @param parameters the parameter values.
     */
    public static void bindParameters(XMLSource source, StatementSpec spec, Hashtable parameters)
        throws WTException
    {
        NodeList nodeList = null;
        try {
            nodeList =
                    Util.getBindParameterElements(
                        convertToDOM(source).getNode());
        }
        catch (SAXException saxException) {
            throw new WTException(saxException);
        }

        int length = nodeList == null ? 0 : nodeList.getLength();
        // i walks the bind-parameter elements, while index walks the statement's bind slots. A
        // Vector-valued parameter fills several consecutive slots, so index can run ahead of i.
        for (int i = 0, index = 0; i < length; i++) {
            Element element = (Element)nodeList.item(i);
            Object bindParameter = null;
            if (element.getTagName().equals("constant")) {
                // Assumes a constant element has a text node as its first child; an empty constant
                // element fails here with a NullPointerException or ClassCastException.
                String value = ((Text)element.getFirstChild()).getData().trim();
                
                if(LOGGER.isInfoEnabled()) {
            		LOGGER.info("bindParameters(): index=" + index + " value=" + value);
            	}
                
                // An absent isMacro attribute yields "", which Boolean parses as false.
                if (new Boolean(element.getAttribute("isMacro")).booleanValue()) {
                    ColumnExpression expression = getMacroExpression(element, value);
                    bindParameter = expression.getBindParameter();
                }
                else {
                    bindParameter = processOperandValue(element, value, getLocale(parameters));
                }
            }
            else {
                Object value = parameters.get(element.getAttribute("name"));
                
                if(LOGGER.isInfoEnabled()) {
            		LOGGER.info("bindParameters(): index=" + index + " value=" + value);
            	} 
            	
                if (value instanceof MacroExpressionProcessor) {
                    MacroExpressionProcessor macroExpressionProcessor =
                        (MacroExpressionProcessor)value;
                ColumnExpression expression =
                        macroExpressionProcessor.buildExpression(element, parameters);
                    bindParameter = expression.getBindParameter();
                }
                else {
                    bindParameter = processOperandValue(element, value, getLocale(parameters));
                }
            }
            Element parentElement = (Element)element.getParentNode();
            // For a delimitedList, the parameter's string form is split by the parent's delimiter
            // into an array expression. Its bind parameter is typically a Vector, which then fills
            // one slot per element.
            if (parentElement.getTagName().equals("delimitedList")) {
                String delimiter = parentElement.getAttribute("delimiter");
                boolean stringBound = QMLHelper.isStringBound(parentElement);
                ArrayExpression arrayExpression =
                        ArrayExpression.newArrayExpression(bindParameter.toString().trim(),
                    delimiter, stringBound);
                bindParameter = arrayExpression.getBindParameter();
            }
            int j = 0;
            int size = 0;
            
            if(LOGGER.isInfoEnabled()) {
        		LOGGER.info("bindParameters(): index=" + index + " bindParameter=" + bindParameter);
        	}
            
            // A null bind parameter leaves size at 0, so it consumes no bind slot and later values
            // shift left by one.
            if (bindParameter != null) {
                size = bindParameter instanceof Vector ?
                       ((Vector)bindParameter).size() : 1;
            }
            for (; j < size; j++, index++) {
            	
                Object bindValue =
                        QMLHelper.replaceLikeWildcard(element, bindParameter instanceof Vector ? ((Vector)bindParameter).elementAt(j) : bindParameter);
                
                if(LOGGER.isInfoEnabled()) {
            		LOGGER.info("bindingParameters(): index=" + index + " bindValue=" + bindValue);
            	}
                
                spec.setBindParameterAt(bindValue, index);
            }
        }
    }

    /**
     * Returns an enumeration of the available macro names.
     * @return the macro names.
     * @see #getAvailableMacros(Class)
     */
    public static Enumeration getAvailableMacros() {
        Set macroNames = new HashSet();

        _getAvailableMacros(null, macroNames);
        // These two macros are always listed, even when no service selector registers them.
        macroNames.add("CURRENT_USER_NAME");
        macroNames.add("CURRENT_TIME");

        Vector vector = new Vector();
        vector.addAll(macroNames);
        return vector.elements();
    }

    /**
     * Returns an enumeration of the available macro names given
     * the requestor PDM class name.
     * @param requestor the PDM class for which the service
     *                  applies.
     * @return the macro names.
     * @see #getAvailableMacros()
     */
    public static Enumeration getAvailableMacros(Class requestor) {
        Set macroNames = new HashSet();

        _getAvailableMacros(requestor, macroNames);
        // This test has no effect.
        if (requestor.isPrimitive()) {
        }

        try {
            // Macros registered for the requestor's mapped Java class are added to those found for
            // the requestor itself. A failed mapping is only logged, and the macros already found
            // are kept.
            _getAvailableMacros(DatabaseInfoUtilities.getJavaClass(requestor.getName()),
                                macroNames);
        }
        catch (WTException wtException) {
            LOGGER.warn("getAvailableMacros(): requestor=" + requestor, wtException);
        }

        Vector vector = new Vector();
        vector.addAll(macroNames);
        return vector.elements();
    }

    /**
     * Collect available macro names.
     * @param requestor the PDM class for which the service
     *                  applies.
     * @param macroNames the set of macro names.
     */
    private static void _getAvailableMacros(Class requestor, Set macroNames) {
        ApplicationContextServices contextServices =
            ApplicationContextFactory.getDefaultApplicationContextServices();
        Enumeration selectors =
            contextServices.getServiceSelectors(CONTEXT,
                                                MacroExpressionProcessor.class.getName(),
                                                requestor);
        if (selectors != null) {
            while (selectors.hasMoreElements()) {
                macroNames.add(selectors.nextElement());
            }
        }
    }

    /**
     * Returns a factory for instances of <code>XMLSource</code> types.
     * @return the <code>XMLSourceFactory</code>.
     * @see #convertToDOM(XMLSource)
     */
    public static XMLSourceFactory getXMLSourceFactory() {
        return XMLSourceFactory.getFactory();
    }

    /**
     * Returns the XSL format template input streams corresponding to a
     * resource.
     * @param resource the resource.
     * @return the input streams.
     */
    public static StreamXMLSource[] getXSLFormatStreams(String resource,Locale locale) {
        WTContext context = WTContext.getContext();
        String[] paths = getXSLPaths(resource, locale);
        InputStream[] streams = getResourcesAsStreams(context, paths);
        
        // try to fall back to the original XSL resources if streams are null
        if (streams == null) {
        	// When the locale-specific paths or streams are unavailable, the lookup is retried
        	// with no locale, which uses only the non-localized service names.
        	paths=getXSLPaths(resource,null);
        	streams = getResourcesAsStreams(context, paths);
        	}
        if (streams == null) {
            Object[] args = { resource, locale, Arrays.toString(paths) };
            throw new WTRuntimeException(RESOURCE, "7", args);
        }
        else {
            XMLSourceFactory sourceFactory = getXMLSourceFactory();
            StreamXMLSource[] streamSources = new StreamXMLSource[streams.length];
            // paths and streams have the same length, because getResourcesAsStreams returns null
            // unless every path opened.
            for (int i = 0; i < paths.length; i++) {
                URL path = context.getResource(paths[i]);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("getXSLFormatStream(): URI=" + path);
                }
                if (path != null) {
                    // Passing the resource URL as the system id lets relative includes and imports
                    // inside the stylesheet resolve.
                    streamSources[i] = sourceFactory.newStreamSource(streams[i],
                                                                     path.toString());
                }
                else {
                    streamSources[i] = sourceFactory.newStreamSource(streams[i]);
                }
            }
            return streamSources;
        }
    }

    /**
     * Returns an XML source that is a SAX source.
     * The returned XML source of the same contents
     * as the original XML source.
     * @param source the XML source to convert.
     * @return the converted XML source.
     * @throws WTException
     * @see #convertToDOM(XMLSource)
     */
    public static SAXXMLSource convertToSAX(XMLSource source)
                throws WTException {
            SAXXMLSource saxXMLSource = null;
            if (source instanceof SAXXMLSource) {
                saxXMLSource = (SAXXMLSource)source;
            }
            else {
                try {
                    XSLTransform transform =
                        getXMLSourceFactory().newXSLTransform(source,
                                                              null, null);
                    saxXMLSource = transform;
                }
                catch (IOException ioException) {
                    throw new WTException(ioException);
                }
                catch (SAXException saxException) {
                    throw new WTException(saxException);
                }
            }
            return saxXMLSource;
        }

    /**
     * Returns the URL corresponding to the generate form method.
     * @param properties the properties.
     * @param template the report template.
     * @return the URL.
     */
    public static URL getGenerateFormURL(Properties properties, ReportTemplate template)
        throws WTException
    {
        ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(template);
        boolean hasInputPage = false;
        
        //check whether the template defines its own input page
        if(template!=null && template.getInputPage()!=null)
    	{
        	hasInputPage = true;
    	}

        URL returnURL = null;
        // Inside the method server the call is made directly; on a client it goes through
        // RemoteMethodServer to the nested Server class. A WTException thrown remotely is rethrown
        // unchanged, and any other failure is wrapped with the fc resource message "0".
        if (SERVER) {
            returnURL = Server.getGenerateFormURL(properties, oid, hasInputPage);
        }
        else {
            try {
                Class[] parameterTypes =
                        { Properties.class, ObjectIdentifier.class,
                          boolean.class };
                Object[] arguments = { properties, oid, hasInputPage };
                returnURL =
                        (URL)RemoteMethodServer.getDefault().invoke("getGenerateFormURL",
                                                                    SERVER_CLASSNAME,
                                                                    null,
                                                                    parameterTypes,
                                                                    arguments);
            }
            catch (InvocationTargetException invocationTargetException) {
                Throwable targetException =
                    invocationTargetException.getTargetException();
                if (targetException instanceof WTException) {
                    throw (WTException)targetException;
                }
                else {
                    Object[] args = { "getGenerateFormURL" };
                    throw new WTException(targetException, FC_RESOURCE,
                                          "0", args);
                }
            }
            catch (RemoteException remoteException) {
                Object[] args = { "getGenerateFormURL" };
                throw new WTException(remoteException, FC_RESOURCE, "0", args);
            }
        }
        return returnURL;
    }

    /**
     * Returns the legacy URL corresponding to the generate form method.
     * @param properties the properties.
     * @param template the report template.
     * @return the URL.
     */
    public static URL getLegacyGenerateFormURL(Properties properties, ReportTemplate template)
        throws WTException
    {
        ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(template);
        URL returnURL = null;
        if (SERVER) {
            returnURL = Server.getLegacyGenerateFormURL(properties, oid);
        }
        else {
            try {
                Class[] parameterTypes = { Properties.class, ObjectIdentifier.class };
                Object[] arguments = { properties, oid };
                returnURL = (URL)RemoteMethodServer.getDefault().invoke("getLegacyGenerateFormURL",
                                                                        SERVER_CLASSNAME,
                                                                        null,
                                                                        parameterTypes,
                                                                        arguments);
            }
            catch (InvocationTargetException invocationTargetException) {
                Throwable targetException =
                    invocationTargetException.getTargetException();
                if (targetException instanceof WTException) {
                    throw (WTException)targetException;
                }
                else {
                    Object[] args = { "getLegacyGenerateFormURL" };
                    throw new WTException(targetException, FC_RESOURCE,
                                          "0", args);
                }
            }
            catch (RemoteException remoteException) {
                Object[] args = { "getLegacyGenerateFormURL" };
                throw new WTException(remoteException, FC_RESOURCE, "0", args);
            }
        }
        return returnURL;
    }

    /**
     * Returns the URL for executing a report.
     * @param properties the properties.
     * @param template the report template.
     * @return the URL.
     */
    public static URL getExecuteReportURL(Properties properties, ReportTemplate template)
        throws WTException
    {
        ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(template);
        URL returnURL = null;
        if (SERVER) {
            returnURL = Server.getExecuteReportURL(properties, oid);
        }
        else {
            try {
                Class[] parameterTypes = { Properties.class, ObjectIdentifier.class };
                Object[] arguments = { properties, oid };
                returnURL = (URL)RemoteMethodServer.getDefault().invoke("getExecuteReportURL",
                                                                        SERVER_CLASSNAME,
                                                                        null,
                                                                        parameterTypes,
                                                                        arguments);
            }
            catch (InvocationTargetException invocationTargetException) {
                Throwable targetException =
                    invocationTargetException.getTargetException();
                if (targetException instanceof WTException) {
                    throw (WTException)targetException;
                }
                else {
                    Object[] args = { "getExecuteReportURL" };
                    throw new WTException(targetException, FC_RESOURCE,
                                          "0", args);
                }
            }
            catch (RemoteException remoteException) {
                Object[] args = { "getExecuteReportURL" };
                throw new WTException(remoteException, FC_RESOURCE, "0", args);
            }
        }
        return returnURL;
    }

    /**
     * Returns an XML source that is a reader source.
     * The returned XML source will be a stream of the text
     * representation of the specified source.
     * @param source the text source.
     * @return the converted XML source.
     * @throws WTException
     * @see #convertToDOM(XMLSource)
     */
    public static ReaderXMLSource convertToReader(String source)
                throws WTException {
            XMLSourceFactory factory = getXMLSourceFactory();
            return factory.newReaderSource(new StringReader(source));
        }

    /**
     * Converts an XML source to DOM format.
     * @param source the XML source to convert.
     * @return the converted XML source or <code>null</code> if the source
     *         is invalid.
     * @throws WTException
     * @see #convertToSAX(XMLSource)
     * @see #convertToReader(String)
     */
    public static DOMXMLSource convertToDOM(XMLSource source)
        throws WTException
    {
        DOMXMLSource domXMLSource = null;
        try {
            if (source instanceof DOMXMLSource) {
                domXMLSource = (DOMXMLSource)source;
            }
            else if (source instanceof SAXXMLSource) {
                XMLSourceFactory factory = getXMLSourceFactory();
                // A SAX source is first serialized to text and then parsed again through the
                // reader branch, because only readers are parsed into a DOM here.
                XSLTransform transform = factory.newXSLTransform(source, null, null);
                StringWriter writer = new StringWriter();
                transform.outputToWriter(writer);
                domXMLSource =
                        convertToDOM(factory.newReaderSource(new StringReader(writer.toString())));
            }
            else if (source instanceof ReaderXMLSource) {
                DomProcessor domProcessor = new DomProcessor();
                domProcessor.parse(new InputSource(((ReaderXMLSource)source).getReader()));
                domXMLSource = domProcessor.getDOMXMLSource();
            }
        }
        catch (IOException ioException) {
            throw new WTException(ioException);
        }
        catch (SAXException saxException) {
            throw new WTException(saxException);
        }
        // Any other XMLSource type falls through and null is returned.
        return domXMLSource;
    }

    /**
     * Builds a SQL statement from the XML and parameter values.
     * @param qml the qml.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @return the SQL statement.
     */
    public static String buildSQL(String qml, Hashtable parameters,
                                  Locale locale)
        throws WTException
    {
        String sql = null;
        if (SERVER) {
            sql = Server.buildSQL(qml, parameters, locale);
        }
        else {
            try {
                Class[] parameterTypes =
                        { String.class, Hashtable.class, Locale.class };
                Object[] arguments =
                    { qml, parameters, locale };
                sql =
                        (String)RemoteMethodServer.getDefault().invoke("buildSQL",
                                                                       SERVER_CLASSNAME,
                                                                       null,
                                                                       parameterTypes,
                                                                       arguments);
            }
            catch (InvocationTargetException invocationTargetException) {
                Throwable targetException =
                    invocationTargetException.getTargetException();
                if (targetException instanceof WTException) {
                    throw (WTException)targetException;
                }
                else {
                    Object[] args = { "buildSQL" };
                    throw new WTException(targetException, FC_RESOURCE,
                                          "0", args);
                }
            }
            catch (RemoteException remoteException) {
                Object[] args = { "buildSQL" };
                throw new WTException(remoteException, FC_RESOURCE, "0", args);
            }
        }
        return sql;
    }

    /**
     * Generates a <code>TableModel</code> from a report template.
     * @param reportTemplate the report template.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @return the <code>TableModel</code>.
     */
    public static TableModel generateTableModel(ReportTemplate reportTemplate,
                                                Hashtable parameters,
                                                Locale locale)
        throws WTException
    {
        return generateTableModel(reportTemplate, parameters, locale, false);
    }

    /**
     * Generates a <code>TableModel</code> from a report template.
     * @param reportTemplate the report template.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @param detach true to force results into an <code>ArrayListTableModel</code>;
     *               otherwise, a client-only model is instantiated.
     * @return the <code>TableModel</code>.
     */
    public static TableModel generateTableModel(ReportTemplate reportTemplate,
                                                Hashtable parameters,
                                                Locale locale, 
                                                boolean detach)
        throws WTException
    {
        TableModel tableModel = null;
        if (reportTemplate.isNewQml()) {
            try {
                tableModel =
                        (TableModel)REPORT_BUILDER_HELPER_GENERATE_TABLE_MODEL.
                        invoke(null, reportTemplate, parameters, locale, detach);
            }
            catch (Exception exception) {
                throw new WTException(exception);
            }
        }
        else {
            DOMXMLSource domXMLSource =
                QMLHelper.getPreProcessedQML(null, convertToDOM(reportTemplate.getXMLSource()), parameters);
            tableModel =
                    buildTableModel(domXMLSource, generateResults(reportTemplate, parameters, locale), locale,
                                    isBypassAccessControl(domXMLSource), detach);
        }
        return tableModel;
    }

    /**
     * Generates a report from the report template and XML.
     * @param reportTemplate the report template.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @return the XML source in SAX format.
     * @see #generateReport(ReportTemplate, Hashtable, Locale, XMLSource)
     */
    public static XMLSource generateReport(ReportTemplate reportTemplate,
                                           Hashtable parameters,
                                           Locale locale)
        throws WTException
    {
        TableModelSAXSource xml =
            (TableModelSAXSource)generateXML(reportTemplate, parameters,
                                             locale);
        // The table XML is made non-standalone because generateReport wraps it, along with other
        // components, in a composite root.
        xml.setStandAlone(false);

        return generateReport(reportTemplate, parameters, locale, xml);
    }

    /**
     * Return the XSLSpec cascade to apply to the XML generated from the report template.
     * Flavours include Java resource list,  URL list,  delegate or
     * stylesheet bundled in the report template.
     *
     * @param reportTemplate  Report template
     * @param parameters      Report parameters
     * @return XSLSpec  The XSLSpec to apply
     */
    public static XSLSpec getXSLSpec(ReportTemplate reportTemplate, Hashtable parameters)
            throws WTException {
        return getXSLSpec((ReportMetadata)reportTemplate, parameters);
    }

    /**
     * Return the XSLSpec cascade to apply to the XML generated from the report metadata.
     * Flavours include Java resource list,  URL list,  delegate or
     * stylesheet.
     * 
     * @param reportMetadata  Report metadata
     * @param parameters      Report parameters
     * @return XSLSpec  The XSLSpec to apply
     */
    public static XSLSpec getXSLSpec(ReportMetadata reportMetadata, Hashtable parameters)
            throws WTException {
        XSLSpec xslSpec = null;
        // Assumes parameters is non-null; a null map throws NullPointerException.
        String format = (String)parameters.get(FORMAT_TYPE_KEY);
        String formatAdhoc = (String)parameters.get(FORMAT_TYPE_KEY_ADHOC);
        // The custom format uses xsl1 and then xsl2, in that order, skipping blank ones. If both
        // are blank, the code falls back to the template metadata.
        if (FORMAT_TYPE_CUSTOM.equals(format)) {
            String xsl1 = (String)parameters.get(XSL_1_KEY);
            String xsl2 = (String)parameters.get(XSL_2_KEY);

            //build a vector containing xsl1 and xsl2
            Vector xslResources = new Vector();
            if (xsl1 != null && xsl1.trim().length() > 0) { //create a xsl filename vector
                xslResources.addElement(xsl1);
            }
            if (xsl2 != null && xsl2.trim().length() > 0) { //create a xsl filename vector
                xslResources.addElement(xsl2);
            }

            //at least one xsl was specified, build the xslspec
            if (xslResources.size() > 0) {
                try {
                    xslSpec = new URLXSLSpec(xslResources);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
            }
        } else if (FORMAT_TYPE_DELEGATE.equals(format) ||
                   FORMAT_TYPE_DELEGATE.equals(formatAdhoc)) {
            String delegateName = (String)parameters.get(DELEGATE_NAME_KEY);

            //if the user specify a delegate, use it
            if (delegateName != null) {
                try {
                    xslSpec = new DelegationXSLSpec(delegateName);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
            }
        }

        // Precedence is request parameters, then the metadata's own XSL spec, then the HTML
        // delegate, so a non-null spec is always returned.
        if (xslSpec == null) {
            //grab the xsl resources from the template metadata if no xslspec could
            //be derived from the xsl resources retrieved from the above parameters.
            xslSpec = reportMetadata.getXSLSpec();

            //if no xsl resource is retrieved, default the xsl resource to HTML delegate
            if (xslSpec == null) {
                try {
                    xslSpec = new DelegationXSLSpec("HTML");
                } catch (WTPropertyVetoException e1) {
                    throw new WTException(e1);
                }
            }
        }
        return xslSpec;
    }

    /**
     * Generates XSLTransform from a xslSpec
     *
     * @param xslSpec        the XSL spec providing the stylesheets
     * @param xmlSource      the XML source to transform
     * @param properties     the transform properties
     * @param locale         the locale used to select the stylesheets
     * @return               the last transform of the chain
     */
    public static XSLTransform getTransform(XSLSpec xslSpec,
                                            XMLSource xmlSource,
                                            Properties properties,
                                            Locale locale)
            throws WTException {
        Stylesheet[] stylesheets = xslSpec.getStylesheets(locale);

        XMLSourceFactory xmlSourceFactory = getXMLSourceFactory();
        // Stylesheets are chained so that each transform reads the output of the previous one. An
        // empty stylesheet array makes transforms[0] throw ArrayIndexOutOfBoundsException.
        XSLTransform[] transforms = new XSLTransform[stylesheets.length];
        try {
            transforms[0] = xmlSourceFactory.newXSLTransform(xmlSource, stylesheets[0], properties);
            for (int i = 1; i < transforms.length; i++) {
                transforms[i] = xmlSourceFactory.newXSLTransform(transforms[i - 1], stylesheets[i], properties);
            }
        } catch (IOException ioException) {
            throw new WTException(ioException);
        } catch (SAXException saxException) {
            throw new WTException(saxException);
        }
        return transforms[transforms.length - 1];
    }

    /**
     * Generates a report from a report template.
     * @param reportTemplate the report template.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @param xml an XML source for the report data.
     * @return the XML source in SAX format.
     * @see #generateXML(ReportTemplate, Hashtable, Locale)
     * @see #generateReport(ReportTemplate, Hashtable, Locale)
     */
    public static XMLSource generateReport(ReportTemplate reportTemplate,
                                           Hashtable parameters,
                                           Locale locale, XMLSource xml)
            throws WTException {
        return generateReport((ReportMetadata)reportTemplate, parameters, locale, xml);
    }

    /**
     * Generates a report from report metadata type (ReportTemplate,ReportTemplateItem,ReportTemplateSet).
     * @param reportMetadata the report metadata.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @param xml an XML source for the report data.
     * @return the XML source in SAX format.
     * @see #generateXML(ReportTemplate, Hashtable, Locale)
     * @see #generateReport(ReportTemplate, Hashtable, Locale)
     */
    public static XMLSource generateReport(ReportMetadata reportMetadata,
                                           Hashtable parameters,
                                           Locale locale, XMLSource xml)
            throws WTException {
        ReportTemplate template = null;
        try {
            // The order of the components sets the child order under queryResult: metadata,
            // auxiliary data, the embedded template XML if any, parameter data, and then the
            // result XML.
            CompositeSAXSource cxml = new CompositeSAXSource("queryResult");

            cxml.addComponent(new MetaDataSAXSource(reportMetadata, locale, SessionHelper.manager.getPrincipal()));
            cxml.addComponent(new AuxDataSAXSource(reportMetadata, parameters));

            //look up the report template in use, if any, through the reflectively
            //loaded report helper
        	try{
        		// ReportHelper is found by reflection at call time. Any failure, including the
        		// class being absent, aborts the report as a WTException, while
        		// VirtualMachineErrors propagate unchanged.
        		Class reportHelperClass = Class.forName("com.ptc.windchill.enterprise.report.ReportHelper");
        		Method reportTemplateMethod = reportHelperClass.getMethod("getReportTemplateIfUsed", new Class[]{ReportMetadata.class});
        		template = (ReportTemplate)reportTemplateMethod.invoke(null, new Object[]{reportMetadata});
        	}
        	catch(Throwable e){
        		//Rethrow virtual machine errors.
            	if(e instanceof VirtualMachineError)
            		throw (VirtualMachineError) e;
        		throw new WTException(e);
        	}
            
            //If null, then ReportTemplate is not in use
            if(template != null)
            		cxml.addComponent(convertToSAX(template.getEmbeddedXMLSource()));

            //get the parameter options attached to the template metadata item, if any
            cxml.addComponent(new ParameterDataSAXSource(reportMetadata, parameters, locale));
            
            cxml.addComponent(convertToSAX(xml));
            return cxml;
        } catch (WTPropertyVetoException wtPropertyVetoException) {
            throw new WTException(wtPropertyVetoException);
        }
    }

    /**
     * Generates XML from a report template.
     * @param reportTemplate the report template.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @return the XML source.
     */
    public static XMLSource generateXML(ReportTemplate reportTemplate,
                                        Hashtable parameters,
                                        Locale locale)
        throws WTException
    {
        TableModel tableModel =
            generateTableModel(reportTemplate, parameters, locale);
        return new TableModelSAXSource(tableModel);
    }

    /**
     * Generates a <code>TableModel</code> from a report template.
     * @param reportTemplate the report template.
     * @param parameters the parameter values.
     * @return the <code>TableModel</code>.
     */
    public static TableModel generateTableModel(ReportTemplate reportTemplate, Hashtable parameters)
        throws WTException
    {
        return generateTableModel(reportTemplate, parameters, null);
    }

    /**
     * Generates XML from XML.
     * @param source the XML for the report template.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @return the XML source.
     */
    public static XMLSource generateXML(XMLSource source,
                                        Hashtable parameters,
                                        Locale locale)
        throws WTException
    {
        TableModel tableModel =
            generateTableModel(source, parameters, locale, null, false);
        return new TableModelSAXSource(tableModel);
    }

    /**
     * Generates a <code>TableModel</code> from XML.
     * @param source the XML for report template.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @param containerRef the container within which the template exists.
     * @param detach true to force results into an <code>ArrayListTableModel</code>;
     *               otherwise, a client-only model is instantiated.
     * @return the <code>TableModel</code>.
     */
    public static TableModel generateTableModel(XMLSource source,
                                                Hashtable parameters,
                                                Locale locale,
                                                WTContainerRef containerRef, 
                                                boolean detach)
        throws WTException
    {
        DOMXMLSource domXMLSource =
            QMLHelper.getPreProcessedQML(null, convertToDOM(source), parameters);
        boolean bypassAccessControl = isBypassAccessControl(domXMLSource);

        boolean accessedGranted = false;
        // Access is checked only when the QML asks to bypass access control. A failed check does
        // not throw here; it only turns off the privileged table-model copy. The query itself is
        // still run by generateResults, which throws when bypass is refused.
        if (bypassAccessControl) {
            accessedGranted = checkAdvancedQueryAccess(containerRef);
        }
        return buildTableModel(domXMLSource,
                               generateResults(domXMLSource, parameters, locale, containerRef), locale,
                               accessedGranted, detach);
    }

    /**
     * Generates a <code>TableModel</code> from a string containing the XML definition.
     * @param qml the XML definition.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @param containerRef the container within which the template exists.
     * @param detach true to force results into an <code>ArrayListTableModel</code>;
     *               otherwise, a client-only model is instantiated.
     * @return the <code>TableModel</code>.
     */
    public static TableModel generateTableModel(String qml,
                                                Hashtable parameters,
                                                Locale locale,
                                                WTContainerRef containerRef, 
                                                boolean detach)
        throws WTException
    {
        DOMXMLSource domXMLSource =
            QMLHelper.getPreProcessedQML(null,
                                         convertToDOM(convertToReader(qml)),
                                         parameters);
        boolean bypassAccessControl = isBypassAccessControl(domXMLSource);

        boolean accessedGranted = false;
        if (bypassAccessControl) {
            accessedGranted = checkAdvancedQueryAccess(containerRef);
        }
        return buildTableModel(domXMLSource,
                               generateResults(domXMLSource, parameters, locale, containerRef), locale,
                               accessedGranted, detach);
    }

    /**
     * Generates results from a string containing the XML definition.
     * @param qml the XML definition.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @param containerRef the container within which the template exists.
     * @return the <code>QueryResult</code>.
     */
    public static QueryResult generateResults(String qml, Hashtable parameters,
                                              Locale locale,
                                              WTContainerRef containerRef)
        throws WTException
    {
        QueryResult queryResult = null;
        if (SERVER) {
            queryResult =
                    Server.generateResults(qml, parameters, locale, containerRef);
        }
        else {
            try {
                Class[] parameterTypes =
                        { String.class, Hashtable.class, Locale.class,
                          WTContainerRef.class };
                Object[] arguments =
                    { qml, parameters, locale, containerRef };
                queryResult =
                        (QueryResult)RemoteMethodServer.getDefault().invoke("generateResults",
                                                                            SERVER_CLASSNAME,
                                                                            null,
                                                                            parameterTypes,
                                                                            arguments);
            }
            catch (InvocationTargetException invocationTargetException) {
                Throwable targetException =
                    invocationTargetException.getTargetException();
                if (targetException instanceof WTException) {
                    throw (WTException)targetException;
                }
                else {
                    Object[] args = { "generateResults" };
                    throw new WTException(targetException, FC_RESOURCE,
                                          "0", args);
                }
            }
            catch (RemoteException remoteException) {
                Object[] args = { "generateResults" };
                throw new WTException(remoteException, FC_RESOURCE, "0", args);
            }
        }
        return queryResult;
    }

    /**
     * Returns the query results that would be used in generateTableModel.
     * @param reportTemplate the report template.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @return the <code>QueryResult</code>.
     */
    public static QueryResult generateResults(ReportTemplate reportTemplate,
                                              Hashtable parameters,
                                              Locale locale)
        throws WTException
    {
        QueryResult queryResult = null;
        if (reportTemplate.isNewQml()) {
            try {
                queryResult =
                        (QueryResult)REPORT_BUILDER_HELPER_GENERATE_RESULTS.
                        invoke(null, reportTemplate, parameters, locale);
            }
            catch (Exception exception) {
                throw new WTException(exception);
            }
        }
        else {
            DOMXMLSource domXMLSource =
                QMLHelper.getPreProcessedQML(reportTemplate, null, parameters);
            queryResult =
                    generateResults(domXMLSource, parameters, isBypassAccessControl(domXMLSource),
                                    locale);
        }
        return queryResult;
    }

    /**
     * Returns the query results that would be used in generateTableModel.
     * @param source the XML for the report template.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @param containerRef the container within which the template exists.
     * @return the <code>QueryResult</code>.
     */
    public static QueryResult generateResults(XMLSource source,
                                              Hashtable parameters,
                                              Locale locale, 
                                              WTContainerRef containerRef)
        throws WTException
    {
        DOMXMLSource domXMLSource =
            QMLHelper.getPreProcessedQML(null, source, parameters);
        boolean bypassAccessControl = isBypassAccessControl(domXMLSource);
        boolean accessedGranted = false;
        if (bypassAccessControl) {
            accessedGranted = checkAdvancedQueryAccess(containerRef);
        }
        // A bypass request from a user outside the admin groups is rejected with resource message
        // "3" before any query runs.
        if (bypassAccessControl && !accessedGranted) {
            throw new WTException(RESOURCE, "3", null);
        }
        return generateResults(domXMLSource, parameters,
                               bypassAccessControl,
                               locale);
    }

    /**
     * Builds a <code>StatementSpec</code> from a report template.
     * @param source the XML source.
     * @param locale returns the localized messages in the specified locale.
     * @param contextProperties helper class native context properties
     * @return the <code>StatementSpec</code>.
     */
    public static StatementSpec buildStatement(XMLSource source, Locale locale,
                                               Hashtable contextProperties) throws WTException {
        return buildStatement(source, locale, contextProperties, null);
    }

    /**
     * Builds a <code>StatementSpec</code> from a report template.
     * @param source the XML source.
     * @param locale returns the localized messages in the specified locale.
     * @param contextProperties helper class native context properties
     * @param queryLimit the query limit or <code>null</code> to use the service
     *                   query limit;.
     * @return the <code>StatementSpec</code>.
     */
    public static StatementSpec buildStatement(XMLSource source,
                                               Locale locale, Hashtable contextProperties, Integer queryLimit)
        throws WTException
    {
        StatementSpec spec = null;
        DOMXMLSource dom = convertToDOM(source);
        Element element = null;
        Hashtable parameters = contextProperties;
        // Without context properties, parameters are built from the QML's own defaults. If the QML
        // declares no parameters, the map stays null.
        if (parameters == null) {
            ParameterTemplate[] parameterTemplates =
                buildParameterTemplates(dom);
            parameters = buildParameterMap(parameterTemplates, null, true);
        }
        try {
            element = Util.findFirstElement(dom.getNode(), "statement");
            spec = STATEMENT_FACTORY.build(element, parameters);
            spec.setLocale(locale);
            if (spec instanceof QuerySpec) {
                // An explicit queryLimit overrides the configured QUERY_LIMIT; a null limit leaves
                // the spec unlimited. Only QuerySpec statements are limited.
                Integer limit = queryLimit == null ? QUERY_LIMIT : queryLimit;
                if(LOGGER.isInfoEnabled()) {
            		LOGGER.info("buildStatement(): queryLimit=" + limit);
            	}
                if (limit != null) {
                    ((QuerySpec)spec).setQueryLimit(limit);
                }
            }
        }
        catch (SAXException saxException) {
            throw new WTException(saxException);
        }
        return spec;
    }

    /**
     * Returns an enumeration of available class names for PDM types
     * that are made available in report templates.
     * @return the class names.
     */
    public static Enumeration getQueryClassNames() {
        ApplicationContextServices contextServices =
            ApplicationContextFactory.getDefaultApplicationContextServices();
        return contextServices.getServiceSelectors(CONTEXT,
                                                   QUERY_CLASS_NAME_RESOURCE_SERVICE_NAME,
                                                   null);
    }

    /**
     * Get the transformed request file extension.
     * @param mimeType the mime type of the transformed file request.
     * @return the transformed request file extension.
     */
    public static String getFileTypeExtension(String mimeType)
        throws WTException
    {
        String extension = null;
        // Parameters after the first ';' are dropped. For example, "text/csv; charset=UTF-8"
        // becomes "text/csv" and maps to ".csv".
        if (mimeType != null && mimeType.indexOf(";") >= 0) {
            // mime type contains extra http content negotiation parameters (after the first ";")
            // get rid of parameters before using mime type as keys
            String contentType = mimeType;
            int distance = contentType.indexOf(";");
            mimeType = contentType.substring(0, distance);
        }
        if (mimeType != null) {
            // check if we already have this extension inside this class
            extension = (String)EXTENSION_MAP.get(mimeType);
        }
        // Unmapped or null types fall through to a DataFormat lookup in the database, which
        // defaults to ".txt".
        if (extension == null) { // no extension found
            // get the extension from DataFormat object
            extension = getDataFormatExtension(mimeType);
        }
        return extension;
    }

    /**
     * Returns true if the user is authorized for advanced queries; otherwise,
     * false is returned.
     * @param containerRef the container in which the user is testing for
     *                     access.
     * @return the access boolean.
     */
    public static boolean checkAdvancedQueryAccess(WTContainerRef containerRef)
        throws WTException
    {
        boolean hasAccess = false;
        if (SERVER) {
            hasAccess = Server.checkAdvancedQueryAccess(containerRef);
        }
        else {
            try {
                Class[] parameterTypes = { WTContainerRef.class };
                Object[] arguments = { containerRef };
                hasAccess =
                        ((Boolean)RemoteMethodServer.getDefault().invoke("checkAdvancedQueryAccess",
                                                                         SERVER_CLASSNAME,
                                                                         null,
                                                                         parameterTypes,
                                                                         arguments)).booleanValue();
            }
            catch (InvocationTargetException invocationTargetException) {
                Throwable targetException =
                    invocationTargetException.getTargetException();
                if (targetException instanceof WTException) {
                    throw (WTException)targetException;
                }
                else {
                    Object[] args = { "checkAdvancedQueryAccess" };
                    throw new WTException(targetException, FC_RESOURCE,
                                          "0", args);
                }
            }
            catch (RemoteException remoteException) {
                Object[] args = { "checkAdvancedQueryAccess" };
                throw new WTException(remoteException, FC_RESOURCE, "0", args);
            }
        }
        return hasAccess;
    }

    /**
     * Returns true if the user is authorized to modify a template.
     * @param identifier the report template identifier.
     * @param containerRef the container reference in which the template exists.
     * @return true if the user is authorized to modify a template.
     */
    public static boolean hasModifyAccess(String identifier,
                                          WTContainerRef containerRef)
        throws WTException
    {
        boolean hasAccess = false;
        if (SERVER) {
            hasAccess = Server.hasModifyAccess(identifier, containerRef);
        }
        else {
            try {
                Class[] parameterTypes =
                        { String.class, WTContainerRef.class };
                Object[] arguments = { identifier, containerRef };
                hasAccess =
                        ((Boolean)RemoteMethodServer.getDefault().invoke("hasModifyAccess",
                                                                         SERVER_CLASSNAME,
                                                                         null,
                                                                         parameterTypes,
                                                                         arguments)).booleanValue();
            }
            catch (InvocationTargetException invocationTargetException) {
                Throwable targetException =
                    invocationTargetException.getTargetException();
                if (targetException instanceof WTException) {
                    throw (WTException)targetException;
                }
                else {
                    Object[] args = { "hasModifyAccess" };
                    throw new WTException(targetException, FC_RESOURCE,
                                          "0", args);
                }
            }
            catch (RemoteException remoteException) {
                Object[] args = { "hasModifyAccess" };
                throw new WTException(remoteException, FC_RESOURCE, "0", args);
            }
        }
        return hasAccess;
    }

    /**
     * Builds a <code>ResultProcessorBridge</code> from the XML and from
     * the report template.
     * @param reportTemplate the report template.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @param queryLimit the query limit or <code>null</code> to use the service
     *                   query limit;.
     * @return the result processor bridge.
     */
    public static ResultProcessorBridge buildResultProcessorBridge(ReportTemplate reportTemplate,
                                                                   Hashtable parameters,
                                                                   Locale locale,
                                                                   Integer queryLimit)
        throws WTException
    {
        DOMXMLSource domXMLSource =
            QMLHelper.getPreProcessedQML(reportTemplate, null, parameters);
        return buildResultProcessorBridge(domXMLSource, parameters, locale,
                                          isBypassAccessControl(domXMLSource), queryLimit);
    }

    /**
     * Builds a result processor SAX source from the report template.
     * @param reportTemplate the report template.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @param queryLimit the query limit or <code>null</code> to use the service
     *                   query limit;.
     * @return the result processor SAX source.
     */
    public static SAXXMLSource buildResultProcessorSAXSource(ReportTemplate reportTemplate,
                                                             Hashtable parameters,
                                                             Locale locale,
                                                             Integer queryLimit)
        throws WTException {

        String adhocPageDesignateParameter = (String)parameters.get("adhocPageDesignator");
        String legacyModeParameter = (String)parameters.get("legacyMode");
        // In legacy ad hoc mode, the caller's Hashtable is replaced in place with the updated map.
        // This side effect is visible to the caller after the method returns.
        if ("true".equals(adhocPageDesignateParameter) && "true".equals(legacyModeParameter)) {
            //Replace the parameters with the map updated through
            //ReportTemplateAdhocHelper.getUpdatedParameterMap.
            HashMap parametersCopy = new HashMap();
            parametersCopy.putAll(parameters);
            HashMap modifiedParameterMap =
                ReportTemplateAdhocHelper.getUpdatedParameterMap(reportTemplate, parametersCopy);
            // Remove the adhocPageDesignatorParameter from the map, so that it is not
            // added to the query criteria.
            modifiedParameterMap.remove("adhocPageDesignator");

            parameters.clear();
            parameters.putAll(modifiedParameterMap);
        }

        try {
            Object source = null;
            Map preProcessingMap = null;
            boolean bypassAccessControl = false;
            if (reportTemplate.isNewQml()) {
                preProcessingMap = new HashMap();
                source =
                    REPORT_BUILDER_GET_PREPROCESSED_QML.invoke(null, reportTemplate.getQmlObject(), parameters,
                                                               preProcessingMap);
                // Unboxing fails with a NullPointerException if the report builder returns null.
                bypassAccessControl =
                    (Boolean)REPORT_BUILDER_HELPER_GET_BYPASS_ACCESS_CONTROL.invoke(null, source);
            }
            else {
                source = QMLHelper.getPreProcessedQML(reportTemplate, null, parameters);
                bypassAccessControl = isBypassAccessControl((DOMXMLSource)source);
            }
            // A non-null preProcessingMap is what routes the private overload onto the report
            // builder path; the legacy path passes null.
            return buildResultProcessorSAXSource(source, parameters, locale,
                                                 bypassAccessControl, queryLimit,
                                                 preProcessingMap);
        }
        catch (ReflectiveOperationException exception) {
            throw new WTException(exception);
        }
    }

    /**
     * Builds a result processor SAX source from the XML.
     * @param source the XML source.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @param queryLimit the query limit or <code>null</code> to use the service
     *                   query limit;.
     * @param containerRef the container within which the template exists.
     * @return the result processor SAX source.
     */
    public static SAXXMLSource buildResultProcessorSAXSource(String source,
                                                             Hashtable parameters,
                                                             Locale locale,
                                                             Integer queryLimit,
                                                             WTContainerRef containerRef)
        throws WTException
    {
        DOMXMLSource domXMLSource =
            QMLHelper.getPreProcessedQML(null,
                                         convertToDOM(convertToReader(source)),
                                         parameters);
        boolean bypassAccessControl = isBypassAccessControl(domXMLSource);
        boolean accessedGranted = false;
        if (bypassAccessControl) {
            accessedGranted = checkAdvancedQueryAccess(containerRef);
        }
        if (bypassAccessControl && !accessedGranted) {
            throw new WTException(RESOURCE, "3", null);
        }
        return buildResultProcessorSAXSource(domXMLSource, parameters, locale,
                                             bypassAccessControl, queryLimit, null);
    }

    /**
     * Returns a list of available XSL format resources for the current
     * report engine.
     * @param locale the locale.
     * @return the list of XSL format resources.
     */
    public static List getAvailableXSLFormats(final Locale locale) {
        ArrayList formats = null;
        ApplicationContextServices contextServices =
            ApplicationContextFactory.getDefaultApplicationContextServices();
        Enumeration selectors =
            contextServices.getServiceSelectors(CONTEXT,
                                                DEFAULT_XSL_RESOURCE_SERVICE_NAME,
                                                null);
        // Assumes the selector enumeration is non-null.
        while (selectors.hasMoreElements()) {
            Object selector = selectors.nextElement();
            String[] paths = getXSLPaths(selector.toString(), locale);
            // Selectors whose first path is the literal NULL mark formats that have no
            // transformation, and they are not listed.
            if (paths != null && !paths[0].equals(NULL_XSL_PATH)) {
                if (formats == null) {
                    formats = new ArrayList();
                }
                formats.add(selector);
            }
        }
        // If no format qualifies, formats is still null here and Collections.sort throws a
        // NullPointerException.
        Collections.sort(formats,
                         new Comparator() {
            public int compare(Object o1, Object o2) {
                if (o1 == null) {
                    return o2 == null ? 0 : -1;
                }
                else if (o2 == null) {
                    return 1;
                }
                else {
                    String s1 = o1.toString();
                    String s2 = o2.toString();
                    // Names containing HTML sort before all others; within each group the order is
                    // lexical. For example, ["XML","CSV","HTML"] sorts to ["HTML","CSV","XML"].
                    boolean m1 = s1.indexOf("HTML") >= 0;
                    boolean m2 = s2.indexOf("HTML") >= 0;
                    if (m1 && !m2) {
                        return -1;
                    }
                    else if (!m1 && m2) {
                        return 1;
                    }
                    else {
                        return s1.compareTo(s2);
                    }
                }
            }
        });
        return formats;
    }

    /**
     * Returns the file format extension for a particular mime type
     * @param mimeType the mime type of the file request.
     * @return the extension for the mimeType specified
     */
    public static String getDataFormatExtension(String mimeType)
        throws WTException
    {
        String extension = ".txt"; // default is text file format

        Class c = DataFormat.class;
        QuerySpec query = new QuerySpec(c);
        // mimeType is used as a LIKE pattern, so wildcards in it are honoured. The extension is
        // used only when exactly one DataFormat matches, and the first extension is taken with a
        // dot prefixed.
        query.appendWhere(new SearchCondition(c, "mimeType",
                                              "LIKE",
                                              mimeType), new int[] { 0 });
        QueryResult result = PersistenceHelper.manager.find(query);

        DataFormat format = null;
        if (result.size() == 1) {
            format = (DataFormat)result.nextElement();
            extension = DOT + (String)format.getExtensions().firstElement();
        }
        return extension;
    }

    /**
     * Utility method to retrieve the post processor based on user
     * preferences for the context specified by the parameter.
     *
     * @param preferenceKey Preference key value used to retrieve the
     * class name of the post processor from properties. The key
     * should be of the form "category/name" for example,
     * "wtcore/csv".
     */
    public static ReportPostProcessor getPostProcessor(String preferenceKey) {
        // First string in the preference key is the category. For
        // example, if the preferenceKey = wtcore/csv, then "wtcore"
        // is the category.
        ReportPostProcessor postProcessor = null;
        int slash = preferenceKey.indexOf(SLASH);

        // A key without '/' yields null. For example, "wtcore/csv" reads the preference node
        // POST_PROC_PREF_NODE + "/wtcore/csv".
        if (slash != -1) {
            String category = preferenceKey.substring(0, slash);
            String name = preferenceKey.substring(slash + 1);
            String processorName = null;
            try {
                WTUser user = null;
                WTPrincipal principal = SessionHelper.getPrincipal();
                // Only a WTUser principal is passed to the preference lookup.
                if(principal instanceof WTUser)
                    user = (WTUser) SessionHelper.getPrincipal();
                
                String node = POST_PROC_PREF_NODE + "/" + category + 
                              SLASH + name;
                processorName = (String)
                    PreferenceHelper.service.getValue(node,
                                                      (WTContainer) null,
                                                      user);
            } catch(WTException wtException) {
                // Preference lookup failed; no post processor.
                return postProcessor;
            }

            if(processorName == null) {
                return postProcessor;
            }

            Class processorClass = null;
            try {
                processorClass = Class.forName(processorName);
            } catch(ClassNotFoundException classNotFoundException) {
                return postProcessor;
            }

            // The given class is not a ReportPostProcessor; return null
            if(!ReportPostProcessor.class.isAssignableFrom(processorClass)) {
                return postProcessor;
            }

            // Creates an instance of the specified class
            try {
                // Every lookup, loading or instantiation failure is treated as "no post
                // processor", and null is returned instead of throwing.
                postProcessor = (ReportPostProcessor) processorClass.newInstance();
            } catch (InstantiationException instantiationException) {
                return postProcessor;
            } catch (IllegalAccessException illegalAccessException) {
                return postProcessor;
            }
        }
        return postProcessor;
    }

    /**
     * Returns the concatenation of <code>mediaType</code> and <code>encoding</code>.
     * @param mediaType the media type.
     * @param encoding the encoding.
     * @return the media type and encoding.
     */
    public static String concatMediaTypeAndEncoding(String mediaType, String encoding) {
        if (mediaType == null) {
            return null;
        }
        else if (encoding == null) {
            return mediaType;
        }
        else if (mediaType.indexOf(';') != -1) {
            return mediaType;
        } else {
            return mediaType + "; charset=" + encoding;
        }
    }

    /**
     * Builds a <code>ParameterTemplate</code> for an XSL element.
     * @param element the <code>parameter</code> XSL element.
     * @return the <code>ParameterTemplate</code>.
     */
    public static ParameterTemplate buildParameterTemplate(Element element)
        throws WTException
    {
        ParameterTemplate parameterTemplate =
            new ParameterTemplate();
        String name = element.getAttribute("name");
        Element defaultValueElement = Util.getFirstChildElement(element);
        try {
            parameterTemplate.setName(name);
            parameterTemplate.setType(element.getAttribute("type"));
            if (defaultValueElement != null) {
                // Assumes the default-value element starts with a text node; an element with no
                // child throws a NullPointerException.
                String data =
                    ((Text)defaultValueElement.getFirstChild()).getData();
                if (data != null) {
                    parameterTemplate.setDefaultValue(data.trim());
                    parameterTemplate.setMacro(new Boolean(defaultValueElement.
                                                           getAttribute("isMacro")));
                }
            }
        }
        catch (WTPropertyVetoException propertyVetoException) {
            throw new WTException(propertyVetoException);
        }
        return parameterTemplate;
    }

    /**
     * Returns a column expression that defines a macro.
     * @param element the element.
     * @param macro the macro element or value.
     * @return the column expression.
     */
    public static ColumnExpression getMacroExpression(Element element, Object macro)
        throws WTException
    {
        return getMacroExpression(element, macro, null);
    }

    /**
     * Returns a column expression that defines a macro.
     * @param element the element.
     * @param macro the macro element or value.
     * @param type the type name or null to use element.
     * @return the column expression.
     */
    public static ColumnExpression getMacroExpression(Element element, Object macro, String type)
        throws WTException
    {
        ColumnExpression expression = null;
        MacroExpressionProcessor macroExpressionProcessor = null;
        if (macro instanceof MacroExpressionProcessor) {
            macroExpressionProcessor = (MacroExpressionProcessor)macro;
        } else {
            String macroType = type;
            if (macroType == null) {
                macroType = element == null ? null : element.getAttribute("type");
            }
            macroExpressionProcessor = getMacroExpressionProcessor(macro, macroType);
        }
        if (macroExpressionProcessor != null) {
            expression = macroExpressionProcessor.buildExpression(element, new HashMap());
        }
        return expression;
    }

    /**
     * Returns a macro expression processor.
     * @param macro the macro element or value.
     * @param type the type name or null to use element.
     * @return the column expression builder.
     */
    public static MacroExpressionProcessor getMacroExpressionProcessor(Object macro, String type)
        throws WTException
    {
        MacroExpressionProcessor macroExpressionProcessor = null;
        // On a client, a delegate processor is returned instead of looking up the service locally.
        if (SERVER) {
            macroExpressionProcessor =
                    buildMacroExpressionProcessor(macro, type);
        }
        else {
            macroExpressionProcessor =
                    new DelegateMacroProcessor(macro, type);
        }
        return macroExpressionProcessor;
    }

    /**
     * Instantiates a macro expression processor.
     * @param macro the macro element or value.
     * @param type the type name or null to use element.
     * @return the column expression builder.
     */
    public static MacroExpressionProcessor buildMacroExpressionProcessor(Object macro, String type)
        throws WTException
    {
        MacroExpressionProcessor macroExpressionProcessor = null;
        if (macro != null) {
            Class requestor = null;
            if (type != null) {
                try {
                    requestor = DatabaseInfoUtilities.getJavaClass(type);
                }
                catch (WTException wtException) {
                    LOGGER.warn("buildMacroExpressionProcessor(): type=" + type, wtException);
                }
            }
            // For these two built-in macros, an untyped or Object-typed requestor is narrowed to
            // String and Timestamp, so that the typed service registrations are found.
            if (macro.equals("CURRENT_USER_NAME") &&(requestor == null || requestor.equals(Object.class))) {
                requestor = String.class;
            }
            else if (macro.equals("CURRENT_TIME") && (requestor == null || requestor.equals(Object.class))) {
                requestor = Timestamp.class;
            }
            try {
                ApplicationContextServices contextServices =
                    ApplicationContextFactory.getDefaultApplicationContextServices();
                macroExpressionProcessor =
                        (MacroExpressionProcessor)contextServices.getService(CONTEXT,
                                                                             requestor,
                                                                             MacroExpressionProcessor.class,
                                                                             macro);
            }
            catch (UnableToCreateServiceException unableToCreateServiceException) {
                // The error message lists every available macro, one per line, to show what names
                // are valid.
                StringBuffer buffer = new StringBuffer();
                Enumeration macros = getAvailableMacros();
                while (macros.hasMoreElements()) {
                    buffer.append('\n');
                    buffer.append(macros.nextElement());
                }
                Object[] args = { macro, buffer.toString() };
                throw new WTException(RESOURCE, "5", args);
            }
        }
        return macroExpressionProcessor;
    }

    /**
     * Returns the locale given the parameter map.
     * @param parameterMap the parameter map.
     * @return the locale.
     */
    public static Locale getLocale(Map parameterMap) {
        Object value =
            parameterMap == null ? null : parameterMap.get(PARAMETER_LOCALE_KEY);
        if (value == null) {
            value = WTContext.getContext().getLocale();
        }
        else if (!(value instanceof Locale)) {
            // A non-Locale value is treated as a language code. For example, "fr" becomes new
            // Locale("fr"); a compound string such as "en_US" is taken whole as the language.
            value = new Locale(value.toString());
        }
        return (Locale)value;
    }

    /**
     * Returns a column expression that defines the value.
     * @param value the operand value.
     * @param type the other operand type or inferred type from the other operand.
     * @param locale the locale or <code>null</code> to use the context locale.
     * @return the column expression.
     */
    public static ColumnExpression buildColumnExpression(String value, String type, Locale locale)
        throws WTException
    {
        if(LOGGER.isInfoEnabled()) {
        	LOGGER.info("buildColumnExpression(): value=" + value + " type=" + type);
        }
        DateExpression expression = null;
        Date date = parseDate(value, type, locale);
        if (date != null) {
            expression = new DateExpression(date);
        }
        return expression;
    }

    /**
     * Converts a String to a java.sql.Timestamp or java.util.Date value.
     * @param value the String value.
     * @param type the type name which must be "java.sql.Timestamp" or
     *             "java.util.Date" or it is ignored.
     * @param locale the locale.
     * @return the converted value or <code>null</code> if not mappable.
     */
    public static Date parseDate(String value, String type, Locale locale)
        throws WTException
    {
        Date date = null;
        // Only Timestamp and Date types are parsed. Any other type returns null, and callers then
        // bind the raw value.
        if (value != null && type != null && (type.equals(Timestamp.class.getName()) ||
                                              type.equals(Date.class.getName()))) {
            String value2 = value.trim();
            // The formats are new on every call because SimpleDateFormat is not thread-safe. Order
            // matters, because the first non-lenient format that parses wins: zone-qualified
            // timestamps first, then timestamps, the locale's short forms, and finally the
            // date-only patterns.
            DateFormat[] dateFormats =
                { new SimpleDateFormat(PARAMETER_TIMESTAMP_TIMEZONE_FORMAT[0]),
                  new SimpleDateFormat(PARAMETER_TIMESTAMP_TIMEZONE_FORMAT [1]),
                  new SimpleDateFormat(PARAMETER_TIMESTAMP_FORMAT[0]),
                  new SimpleDateFormat(PARAMETER_TIMESTAMP_FORMAT[1]),
                  new SimpleDateFormat(PARAMETER_TIMESTAMP_FORMAT[2]),
                  new SimpleDateFormat(PARAMETER_TIMESTAMP_FORMAT[3]),
                  DateFormat.
                  getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                                      locale),
                  DateFormat.
                  getDateInstance(DateFormat.SHORT, locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[0], locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[1], locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[2], locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[3], locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[4], locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[5], locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[6], locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[7], locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[8], locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[9], locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[10], locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[11], locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[12], locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[13], locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[14], locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[15], locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[16], locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[17], locale),
                  new SimpleDateFormat(PARAMETER_DATE_FORMAT[18], locale) };
            for (int i = 0; date == null && i < dateFormats.length; i++) {
                date = parseDate(value2, dateFormats[i]);
            }
            if (date == null) {
                // The array holds 29 slots. The loop starting at index 8 overwrites slots 7 and 8,
                // and covers the two locale formats plus the 19 date patterns.
                Object[] args = new Object[10 + PARAMETER_DATE_FORMAT.length];
                args[0] = value2;
                args[1] = PARAMETER_TIMESTAMP_TIMEZONE_FORMAT[0];
                args[2] = PARAMETER_TIMESTAMP_TIMEZONE_FORMAT[1];
                args[3] = PARAMETER_TIMESTAMP_FORMAT[0];
                args[4] = PARAMETER_TIMESTAMP_FORMAT[1];
                args[5] = PARAMETER_TIMESTAMP_FORMAT[2];
                args[6] = PARAMETER_TIMESTAMP_FORMAT[3];
                args[7] = dateFormats[4] instanceof SimpleDateFormat ?
                          ((SimpleDateFormat)dateFormats[4]).toPattern() :
                          dateFormats[4].toString();
                args[8] = dateFormats[5] instanceof SimpleDateFormat ?
                          ((SimpleDateFormat)dateFormats[5]).toPattern() :
                          dateFormats[5].toString();
                for (int i = 0; i < PARAMETER_DATE_FORMAT.length + 2; i++) {
                    args[i + 8] =
                            dateFormats[i + 6] instanceof SimpleDateFormat ?
                            ((SimpleDateFormat)dateFormats[i + 6]).
                            toPattern() :
                            dateFormats[i + 6].toString();
                }
                throw new WTException(RESOURCE, "6", args);
            }
        }
        return date;
    }

    /**
     * Parses a String with a date format in the chosen time zone.
     * @param value the String value.
     * @param dateFormat the date format to use.
     * @return the converted value or <code>null</code> if not mappable.
     */
    private static Date parseDate(String value, DateFormat dateFormat) {
        Date date = null;
        TimeZone chosenTimeZone = null;
        // The user's time-zone preference is used when it is enabled. If reading it fails, the
        // code falls back to the context time zone.
        if(USE_TIMEZONE_PREFERENCE) {
            LOGGER.info("Using user Local Time Zone preference");
            try {
                chosenTimeZone = TimeZoneHelper.getTimeZone();
                LOGGER.info("timeZone = " + chosenTimeZone.getDisplayName());
            } catch (WTException e) {
                LOGGER.error("WTException calling wt.org.TimeZoneHelper.getTimeZone()" + e);
                chosenTimeZone = WTContext.getContext().getTimeZone();
                LOGGER.info("timeZone = " + chosenTimeZone.getDisplayName());
            }
        } else {
            LOGGER.info("Using server time zone");
            chosenTimeZone = WTContext.getContext().getTimeZone();
            LOGGER.info("timeZone = " + chosenTimeZone.getDisplayName());
        }
        // This mutates the format passed in, and it is safe only because parseDate(String, String,
        // Locale) creates fresh formats on every call.
        dateFormat.getCalendar().setTimeZone(chosenTimeZone);
        dateFormat.setLenient(false);
        // The ParsePosition form returns null on failure instead of throwing. It also accepts a
        // match that covers only a prefix of the value.
        date = dateFormat.parse(value, new ParsePosition(0));
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("parseDate(): value=" + value + " format=" +
                    (dateFormat instanceof SimpleDateFormat ?
                     ((SimpleDateFormat)dateFormat).toPattern() :
                     dateFormat.toString()) +
                     " timezone=" + chosenTimeZone.getDisplayName() +
                    " date=" + date);
        }
        return date;
    }

    /**
     * Processes a non-macro operand value.
     * @param element the <bindParameter> node.
     * @param operandValue the operand value.
     * @param locale the locale to use when parsing date values.
     * @return the operand value possibly expressed as a column expression.
     */
    private static Object processOperandValue(Element element, Object operandValue, Locale locale)
        throws WTException
    {

        Object bindValue = operandValue;
        if (operandValue != null) {
            String type = QMLHelper.getOtherOperandType(element);
            if(LOGGER.isInfoEnabled()) {
            	LOGGER.info("processOperandValue(): type=" + type);
            }
            ColumnExpression expression = buildColumnExpression(operandValue.toString(), type, locale);
            // Values that are not dates get LIKE wildcard translation; date values are bound as
            // the date expression's bind parameter.
            if(expression == null) {
                bindValue = QMLHelper.replaceLikeWildcard(element, operandValue);
            }
            else {
                bindValue = expression.getBindParameter();
            }
        }
        return bindValue;
    }

    /**
     * Builds a <code>ResultProcessorBridge</code> from XML.
     * @param source the XML source.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @param queryLimit the query limit or <code>null</code> to use the service
     *                   query limit;.
     * @return the result processor bridge.
     * @see #buildResultProcessorSAXSource(Object, Hashtable, Locale, boolean, Integer, Map)
     */
    private static ResultProcessorBridge buildResultProcessorBridge(DOMXMLSource source,
                                                                    Hashtable parameters,
                                                                    Locale locale,
                                                                    boolean bypassAccessControl,
                                                                    Integer queryLimit)
        throws WTException
    {
        try {
            ParameterTemplate[] parameterTemplates =
                buildParameterTemplates(source);
            Hashtable parameterMap = buildParameterMap(parameterTemplates, parameters, true);
            if (locale != null) {
                if (parameterMap == null) {
                    parameterMap = new Hashtable();
                }
                parameterMap.put(PARAMETER_LOCALE_KEY, locale);
            }
            StatementSpec spec = buildStatement(source, locale, parameterMap, queryLimit);
            spec.setAdvancedQueryEnabled(true);
            return new ResultProcessorBridge(spec, buildColumnDefs(source.getNode(),
                                                                   locale), bypassAccessControl,
                                             QMLHelper.isInflateRequired(Util.getQmlElement(source.getNode())),
                                             queryLimit == null || STREAMING_QUERY_LIMIT == queryLimit ? false : true,
                                             -1);
        }
        catch (WTPropertyVetoException propertyVetoException) {
            throw new WTException(propertyVetoException);
        }
        catch (SAXException saxException) {
            throw new WTException(saxException);
        }
    }

    /**
     * Builds a result processor SAX source from XML or from the report builder QML.
     * @param source the XML source.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @param queryLimit the query limit or <code>null</code> to use the service
     *                   query limit.
     * @param preProcessingMap the pre-processed map required to proceed with building
     *                         <code>StatementSpec</code>.
     * @return the result processor SAX source.
     * @see #getBypassAccessControl(DOMXMLSource)
     * @see #buildColumnDefs
     */
    private static SAXXMLSource buildResultProcessorSAXSource(Object source,
                                                              Hashtable parameters,
                                                              Locale locale,
                                                              boolean bypassAccessControl,
                                                              Integer queryLimit,
                                                              Map preProcessingMap)
        throws WTException
    {
        try {
        	
        	StatementSpec spec;
            if (preProcessingMap == null) {
                ParameterTemplate[] parameterTemplates =
                    buildParameterTemplates((DOMXMLSource)source);
                Hashtable parameterMap = buildParameterMap(parameterTemplates, parameters, true);
                if (locale != null) {
                    if (parameterMap == null) {
                        parameterMap = new Hashtable();
                    }
                    parameterMap.put(PARAMETER_LOCALE_KEY, locale);
                 }
                spec = buildStatement((DOMXMLSource)source, locale, parameterMap, queryLimit);
            }
            else {
                spec =
                        (StatementSpec)REPORT_BUILDER_BUILD_STATEMENT.
                        invoke(null, source, preProcessingMap, null, locale, queryLimit);
            }
            spec.setAdvancedQueryEnabled(true);
            List columnDefs = null;
            if (preProcessingMap == null) {
                columnDefs = buildColumnDefs(((DOMXMLSource)source).getNode(), locale);
            }
            else {
                columnDefs =
                        (List)REPORT_BUILDER_HELPER_BUILD_COLUMN_DEFS.invoke(null, source,
                                                                             locale);
            }
            boolean inflateRequired;
            if (preProcessingMap == null) {
                inflateRequired = QMLHelper.isInflateRequired(Util.getQmlElement(((DOMXMLSource)source).getNode()));
            } else {
            	// Report builder QML always inflates, since its requirements are not inspected
            	// here.
            	inflateRequired = true;
            }
            return new ResultProcessorResultSAXSource(spec, columnDefs, bypassAccessControl,
                                                      inflateRequired,
                                                      queryLimit == null || STREAMING_QUERY_LIMIT == queryLimit ? false : true);
        }
        catch (WTPropertyVetoException propertyVetoException) {
            throw new WTException(propertyVetoException);
        }
        catch (SAXException saxException) {
            throw new WTException(saxException);
        }
        catch (ReflectiveOperationException exception) {
            throw new WTException(exception);
        }
    }

    /**
     * Generates query results  that would be used in generateTableModel.
     * @param source the XML source.
     * @param parameters the parameter values.
     * @param locale returns the localized messages in the specified locale.
     * @return the <code>QueryResult</code>.
     */
    private static QueryResult generateResults(DOMXMLSource source, Hashtable parameters,
                                               boolean bypassAccessControl,
                                               Locale locale)
        throws WTException
    {
        ParameterTemplate[] parameterTemplates = buildParameterTemplates(source);
        Hashtable parameterMap = buildParameterMap(parameterTemplates, parameters, true);
        if (locale != null) {
            if (parameterMap == null) {
                parameterMap = new Hashtable();
            }
            parameterMap.put(PARAMETER_LOCALE_KEY, locale);
        }
        if (parameters != null &&
            parameters.containsKey(ConditionHandler.NEGATE_NULL_PROCESSING_KEY)) {
            if (parameterMap == null) {
                parameterMap = new Hashtable();
            }
            parameterMap.put(ConditionHandler.NEGATE_NULL_PROCESSING_KEY,
                             parameters.get(ConditionHandler.NEGATE_NULL_PROCESSING_KEY));
        }
        StatementSpec spec = buildStatement(source, locale, parameterMap);
        spec.setAdvancedQueryEnabled(true);

        QueryResult queryResult = null;
        try {
            ObjectTable objectTable = new ObjectTable();
            // The object table gathers the OIDs of result objects, so they can be inflated
            // afterwards in a single additional query.
            spec.getResultBuilder().setObjectTable(objectTable);

            // A bypass runs the query through the server helper without access filtering;
            // otherwise PersistenceHelper applies access control.
            queryResult = bypassAccessControl ?
                          PersistenceServerHelper.manager.query(spec) :
                          PersistenceHelper.manager.find(spec);
            OidArray oidArray = objectTable.getOidArray();
            if (oidArray != null) {
                InflateSpec inflateSpec = new InflateSpec(oidArray);
                inflateSpec.getResultBuilder().setObjectTable(objectTable);
                PersistenceServerHelper.manager.query(inflateSpec);
            }
        }
        catch (WTPropertyVetoException wtPropertyVetoException) {
            throw new WTException(wtPropertyVetoException);
        }
        return queryResult;
    }

    /**
     * Processes a batch.
     * @param rows the result rows.
     * @param columnDefs the column definitions.
     */
    private static void processBatch(List<Object[]> rows, List<ColumnDef> columnDefs)
        throws WTException {
        List batchColumnDefs = null;
        for (int i = 0, size = columnDefs.size(); i < size; i++) {
            ColumnDef columnDef = columnDefs.get(i);
            if (columnDef.isBatch()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("processBatch() adding batch column: index=" + i + " definition=" + columnDef);
                }
                if (batchColumnDefs == null) {
                    batchColumnDefs = new ArrayList();
                }
                batchColumnDefs.add(columnDef);
            }
        }
        int size = batchColumnDefs == null ? 0 : batchColumnDefs.size();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("processBatch() processing columns: count=" + size);
        }
        int rowCount = rows == null ? 0 : rows.size();
        // All rows are fed to every batch column before any column processes its batch, so each
        // column sees the complete set of arguments at once.
        if (size > 0 && rowCount > 0) {
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                Object[] row = rows.get(rowIndex);
                for (int columnIndex = 0; columnIndex < size; columnIndex++) {
                    ((ColumnDef)batchColumnDefs.get(columnIndex)).addArguments(row);
                }
            }
            for (int columnIndex = 0; columnIndex < size; columnIndex++) {
                ((ColumnDef)batchColumnDefs.get(columnIndex)).processBatch();
            }
        }
    }

    /**
     * Returns true if the XML requires bypass access control.
     * @param source the XML source.
     * @return the access boolean.
     */
    static boolean getBypassAccessControl(DOMXMLSource source) throws WTException {
        boolean bypassAccessControl = isBypassAccessControl(source);
        if (!bypassAccessControl) {
            try {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("getBypassAccessControl() checking advanced query");
                }
                // Advanced queries also count as a bypass here, which isBypassAccessControl alone
                // does not report.
                bypassAccessControl = QMLHelper.isAdvancedQuery(source.getNode());
            }
            catch (SAXException saxException) {
                throw new WTException(saxException);
            }
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("getBypassAccessControl(): " + bypassAccessControl);
        }
        return bypassAccessControl;
    }

    /**
     * Returns true if the XML requires bypass access control.
     * @param source the XML source.
     * @return the access boolean.
     */
    public static boolean isBypassAccessControl(DOMXMLSource source) throws WTException {
        boolean bypassAccessControl = false;
        try {
            Element topElement = Util.getFirstChildElement(source.getNode());
            if (topElement != null) {
                String bypassValue = topElement.getAttribute("bypassAccessControl");
                // Only the top element's bypassAccessControl attribute counts, and any value other
                // than "true" (ignoring case) means false.
                bypassAccessControl = new Boolean(bypassValue).booleanValue();
            }
        }
        catch (SAXException saxException) {
            throw new WTException(saxException);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("isBypassAccessControl(): " + bypassAccessControl);
        }
        return bypassAccessControl;
    }

    /**
     * Builds the column definitions from the XML and locale.
     * @param xml the XML.
     * @param locale the locale.
     * @return the column definitions.
     * @see #buildResultProcessorBridge(ReportTemplate,Hashtable, Locale,Integer)
     * @see #generateTableModel(ReportTemplate,Hashtable, Locale)
     */
    private static Vector buildColumnDefs(Node xml, Locale locale)
        throws WTPropertyVetoException, WTException
    {
        Element selectElement = Util.findFirstElement(xml, "select");
        Vector columnDefs = new Vector();
        int index = 0;
        HashMap<String, Integer> bucketIndexes = new HashMap<String, Integer>();
        HashMap jobAid = new HashMap();
        boolean inflateRequired = QMLHelper.isInflateRequired(selectElement);
        for (Element columnElement =
             Util.getFirstChildElement(selectElement);
             columnElement != null;
             columnElement = Util.getNextSiblingElement(columnElement)) {
            ColumnDefInfo columnDefInfo = null;

            //Object columns are first built through SoftQueryUtil; otherwise
            //the generic column logic below is used
            if (columnElement.getTagName().equals("object")) {
                String propertyName = columnElement.getAttribute("propertyName");
                String objectAlias = columnElement.getAttribute("alias");
                columnDefInfo =
                    SoftQueryUtil.buildColumnDef(propertyName, index, Object.class,
                                            columnElement.getAttribute("heading"), locale,
                                            (ColumnDef)jobAid.get(objectAlias));
                if (columnDefInfo != null) {
                    jobAid.put(objectAlias, columnDefInfo.getColumnDef());
                }


            }
            if (columnDefInfo == null) {
                columnDefInfo =
                        buildColumnDef(xml, columnElement, locale, inflateRequired, index, bucketIndexes);
            }
            columnDefs.addElement(columnDefInfo.getColumnDef());
            // index counts result-set slots, not columns. Object columns that share an alias reuse
            // one slot and add 0.
            index += columnDefInfo.getIndexCount();

        }
        return columnDefs;
    }

    /**
     * Builds a column definition.
     * @param xml the XML.
     * @param columnElement the object or column element.
     * @param locale the locale.
     * @param inflateRequired true if requires an inflate.
     * @param outerIndex the outerIndex.
     * @param bucketIndexHashtable the dictionary of aliases with their respective indices.
     * @return the column definition.
     */
    private static ColumnDefInfo buildColumnDef(Node xml,
                                                Element columnElement,
                                                Locale locale,
                                                boolean inflateRequired, int outerIndex,
                                                HashMap<String, Integer> bucketIndexHashtable)
        throws WTPropertyVetoException, WTException
    {
        String tagName = columnElement.getTagName();
        boolean isObjectColumn = tagName.equals("object");
        String alias = columnElement.getAttribute("alias");

        //Get any column heading.
        String heading = columnElement.getAttribute("heading");

        //Get any class name use for type determination.
        Class type = getTypeClass(columnElement, isObjectColumn);

        int index = 0;
        int indexCount = 0;
        ColumnDef columnDef = null;
        if (tagName.equals("script")) {
            int innerIndex = outerIndex;
            ArrayList columnDefs = new ArrayList();
            for (Element childElement =
                 Util.getFirstChildElement(columnElement); childElement != null;
                 childElement =
                         Util.getNextSiblingElement(childElement)) {
                ColumnDefInfo childColumnDefInfo =
                        buildColumnDef(xml, childElement, locale, inflateRequired, innerIndex, bucketIndexHashtable);
                columnDefs.add(childColumnDefInfo.getColumnDef());
                indexCount += childColumnDefInfo.getIndexCount();
                innerIndex += childColumnDefInfo.getIndexCount();
            }
            int length = columnDefs.size();
            ColumnDef[] childColumnDefs =
                length == 0 ? null : (ColumnDef[])columnDefs.toArray(new ColumnDef[length]);
            columnDef =
                    new ScriptColumnDef(heading, locale, columnElement.getAttribute("class"),
                                        columnElement.getAttribute("name"), childColumnDefs);
        }
        else {
            // Without inflation, object columns with the same alias read the same result slot.
            // Only the first of them consumes a new slot, which is why indexCount stays 0 for the
            // others.
            if (isObjectColumn && !inflateRequired) {
                Integer bucketIndex =
                    bucketIndexHashtable.get(alias);
                if (bucketIndex == null) {
                    index = outerIndex;
                    bucketIndexHashtable.put(alias, index);
                    indexCount = 1;
                }
                else {
                    index = bucketIndex.intValue();
                }
            }
            else {
                index = outerIndex;
                indexCount = 1;
            }
            columnDef = new ObjectColumnDef(index, type, heading, locale);
            if (isObjectColumn) {
                Element childElement =
                    Util.getFirstChildElement(columnElement);
                // Each nested child names a property of the class reached so far, and each level
                // wraps the current definition in a RecursiveColumnDef. Traversal stops at an
                // enumerated type after wrapping it once.
                for (Class clazz = type; childElement != null;
                     childElement =
                             Util.getFirstChildElement(childElement)) {
                    String name = childElement.getAttribute("name");
                    if (EnumeratedType.class.isAssignableFrom(clazz)) {
                        // Enumerated types are read through an explicit "get" or "is" accessor.
                        String suffix =
                            name.substring(0, 1).toUpperCase() + name.substring(1);
                        PropertyDescriptor propertyDescriptor = null;
                        try {
                            propertyDescriptor =
                                    new PropertyDescriptor(name, clazz, "get" + suffix, null);
                        }
                        catch (IntrospectionException intr) {
                            try {
                                propertyDescriptor =
                                        new PropertyDescriptor(name, clazz, "is" + suffix, null);
                            }
                            catch (IntrospectionException i) {
                                // If neither the get nor the is accessor exists, the getter error
                                // is the one reported.
                                throw new WTException(intr);
                            }
                        }
                        columnDef =
                                new RecursiveColumnDef(propertyDescriptor, "",
                                                       columnDef);
                        break;
                    }
                    else {
                        PropertyDescriptor propertyDescriptor =
                            WTIntrospector.getClassInfo(clazz).getReadPropertyDescriptor(name);
                        columnDef =
                                new RecursiveColumnDef(propertyDescriptor, "",
                                                       columnDef);
                        clazz = propertyDescriptor.getPropertyType();
                    }
                }
            }
            else if (tagName.equals("column")) {
                DisplayFactory displayFactory = SoftQueryUtil.buildDisplayFactory(columnElement, locale);
                if (displayFactory != null) {
                    columnDef.setDisplayFactory(displayFactory);
                }
            }
        }
        return new ColumnDefInfo(columnDef, indexCount);
    }

    /**
     * Returns the type for an object column element.
     * @param columnElement the column element.
     * @param isObjectColumn true if <code>columnElement</code>
     *                       is an object column element.
     * @return the type name.
     */
    private static Class getTypeClass(Element columnElement, boolean isObjectColumn)
        throws WTException
    {
        String type;
        String alias = columnElement.getAttribute("alias");
        if (isObjectColumn) {
            type =
                    ((Text)Util.getAliasedFromElement(columnElement,
                                                      alias).getFirstChild()).getData().trim();
            String className = SoftQueryUtil.getClassName(type);
            if(className==null)
            	className = type;
            type = className;

        }
        else {
            type = columnElement.getAttribute("type");
        }
        Class typeClass = Object.class;
        if (type != null) {
            try {
                typeClass = DatabaseInfoUtilities.getJavaClass(type);
            }
            catch (WTException wtException) {
                // An unknown class leaves the type as Object, while other mapping errors
                // propagate.
                if (wtException.getNestedThrowable() instanceof ClassNotFoundException) {
                }
                else {
                    throw wtException;
                }
            }
        }
        return typeClass;
    }

    /**
     * Builds a <code>TableModel</code> from XML and query results.
     * @param source the XML source.
     * @param queryResult the query result.
     * @param locale returns the localized messages in the specified locale.
     * @return the <code>TableModel</code>.
     */
    private static TableModel buildTableModel(DOMXMLSource source, QueryResult queryResult,
                                              Locale locale,
                                              boolean bypassAccessControl)
        throws WTException
    {
        return buildTableModel(source, queryResult, locale, bypassAccessControl, false);
    }

    /**
     * Builds a <code>TableModel</code> from XML and query results.
     * @param source the XML source.
     * @param queryResult the query result.
     * @param locale returns the localized messages in the specified locale.
     * @param detach true to force results into an <code>ArrayListTableModel</code>;
     *               otherwise, a client-only model is instantiated.
     * @return the <code>TableModel</code>.
     */
    private static TableModel buildTableModel(DOMXMLSource source, QueryResult queryResult,
                                              Locale locale,
                                              boolean bypassAccessControl,
                                              boolean detach)
        throws WTException
    {
        TableModel tableModel = null;
        try {
            tableModel =
                    buildTableModel(queryResult, buildColumnDefs(source.getNode(), locale), locale, bypassAccessControl,
                                    detach, Util.getSelectElements(source.getNode(), false).getLength() > 0);
        }
        catch (SAXException saxException) {
            throw new WTException(saxException);
        }
        catch (WTPropertyVetoException wtPropertyVetoException) {
            throw new WTException(wtPropertyVetoException);
        }
        return tableModel;
    }

    /**
     * Builds a <code>TableModel</code> from query results.
     * @param queryResult the query result.
     * @param columnDefs the column definitions.
     * @param locale returns the localized messages in the specified locale.
     * @param bypassAccessControl true if advanced queries are allowed.
     * @param detach true if the model should be detached from query results.
     * @param hasSelect true if the QML contains a select clause.
     * @return the <code>TableModel</code>.
     */
    public static TableModel buildTableModel(QueryResult queryResult,
                                             List<ColumnDef> columnDefs,
                                             Locale locale,
                                             boolean bypassAccessControl,
                                             boolean detach,
                                             boolean hasSelect)
        throws WTException {
        TableModel tableModel = null;
        try {
            ObjectVectorIfc vector = queryResult.getObjectVectorIfc();
            processBatch(vector.getVector(), columnDefs);
            ObjectVectorResultSetSpec objectVectorResultSetSpec =
                new ObjectVectorResultSetSpec(vector);
            ColumnResultSpec columnResultSpec =
                    new ColumnResultSpec(objectVectorResultSetSpec, columnDefs instanceof Vector ? (Vector)columnDefs :
                                         new Vector(columnDefs));
            tableModel = new QueryResultTableModel(columnResultSpec, locale);
            // With a bypass, rows are copied while access enforcement is off, so reading their
            // values is not filtered. The finally block restores the previous setting even on
            // failure.
            if (bypassAccessControl && hasSelect) {
                boolean accessEnforced =
                    SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    tableModel = ArrayListTableModel.newTableModel(tableModel, detach);
                }
                finally {
                    SessionServerHelper.manager.setAccessEnforced(accessEnforced);
                }
            }

        }
        catch (WTPropertyVetoException wtPropertyVetoException) {
            throw new WTException(wtPropertyVetoException);
        }
        return tableModel;
    }

    /**
     * Returns an authenticated URL for the URL processor.
     * @param methodName the method name.
     * @param action the action.
     * @param properties the properties.
     * @param oid the object identifier.
     * @return the URL.
     */
    static URL getURL(String methodName, String action, Properties properties, ObjectIdentifier oid)
        throws WTException {
        return GatewayServletHelper.
            buildAuthenticatedURL(getURLFactory(),
                                  URL_PROCESSOR_NAME,
                                  methodName, getURLProperties(action, properties, oid));
    }

    /**
     * Returns the URL properties.
     * @param action the action.
     * @param properties the properties.
     * @param oid the object identifier.
     * @return the property collection.
     */
    private static HashMap getURLProperties(String action, Properties properties,
                                            ObjectIdentifier oid)
        throws WTException {
        HashMap linkProperties = null;
        String oidReference = null;
        if (properties != null) {
            // The result is null when properties, action and oid are all null.
            linkProperties = new HashMap(properties);
        }
        if (action != null) {
            linkProperties = linkProperties == null ? new HashMap() : linkProperties;
            linkProperties.put(REPORT_PROCESSOR_ACTION, action);
        }
        if (oid != null) {
            linkProperties = linkProperties == null ? new HashMap() : linkProperties;
            oidReference =
                    REFERENCE_FACTORY.getReferenceString(ObjectReference.
                                                         newObjectReference(oid));
            linkProperties.put(OID_KEY, oidReference);
        }
        return linkProperties;
    }

    /**
     * Returns the URLFactory of the method context, or a new one.
     */
	private static URLFactory getURLFactory() throws WTException {
        MethodContext methodContext = MethodContext.getContext();
        URLFactory urlFactory = (URLFactory)methodContext.get("URLFactory");
        if (urlFactory == null) {
            urlFactory = new URLFactory();
        }
        return urlFactory;
    }

    /**
     * Returns the value of a parameter.
     * @param parameterTemplate the parameter template.
     * @param parameters the parameter map.
     * @param useDefaultValues true if default values should be used;
     *                         otherwise, false.
     * @return the parameter value.
     * @see ParameterTemplate#getValue(Map)
     * @see ParameterTemplate#getValueWithNoDefaults(Map)
     */
    private static Object getParameterValue(ParameterTemplate parameterTemplate, Hashtable parameters, boolean useDefaultValues)
        throws WTException {
        Object value = useDefaultValues? parameterTemplate.getValue(parameters) : parameterTemplate.getValueWithNoDefaults(parameters);
        if(LOGGER.isInfoEnabled()) {
        	LOGGER.info("getParameterValue(): name=" + parameterTemplate.getName() + " value=" + value);
        }
        return value;
    }

    private static String[] getXSLPaths(String resource,Locale locale)
    {
      ApplicationContextServices contextServices =
          ApplicationContextFactory.getDefaultApplicationContextServices();
      String implementationName = null;

      String xslPath = null;
      String language = "";
      if (locale != null) {
          language = "_" + locale.getLanguage();
      }
      // Names are tried in this order, and each later hit overwrites the earlier one. The last
      // service name that resolves wins, so the legacy names take precedence over the default
      // ones, and a language-specific name over its generic one.
      final String[] propertyNames={
                DEFAULT_XSL_RESOURCE_SERVICE_NAME,
                DEFAULT_XSL_RESOURCE_SERVICE_NAME+language,
                LEGACY_XSL_RESOURCE_SERVICE_NAME,
                LEGACY_XSL_RESOURCE_SERVICE_NAME+language};
      for (int i=0;i<propertyNames.length;i++) {
          try {
              final String implName=contextServices.getServiceImplementationName(CONTEXT, null, propertyNames[i], resource);
              if (implName != null) {
                  implementationName=implName;
              }
          }
          catch(ServiceNotFoundException exception) {
              // no service registered under this name; try the next one
          }
      }
      String[] paths = null;
      if (implementationName != null) {
          ArrayList pathList = new ArrayList();
          final String separatorChars = ",:;";
          StringTokenizer pathTokenizer =
              new StringTokenizer(implementationName, separatorChars);
          while (pathTokenizer.hasMoreTokens()) {
              String path = pathTokenizer.nextToken().trim();
              if (path.length() > 0) {
                  // The literal NULL is kept unchanged as a marker. Other entries map dotted names
                  // to paths; for example, "a.b.c" becomes "a/b/c.xsl". Separators are ',', ':'
                  // and ';'.
                  if (!implementationName.equals(NULL_XSL_PATH)) {
                      path = path.replace(DOT, SLASH) + XSL_EXTENSION;
                  }
                  pathList.add(path);
              }
          }
          int length = pathList.size();
          if (length > 0) {
              paths = (String[])pathList.toArray(new String[length]);
          }
      }
      if(LOGGER.isInfoEnabled()) {
          LOGGER.info("getXSLPaths(): resource=" + resource + " locale=" + locale + " paths=" + Arrays.toString(paths) + " language=" + language +
                  " languagePath=" + xslPath);
      }
      return paths;
  }

    /**
     * Opens the resources as streams.
     * @param context the context used to locate the resources.
     * @param paths the resource paths.
     * @return the streams or <code>null</code> if there are no paths or a
     *         resource is missing.
     */
    private static InputStream[] getResourcesAsStreams(WTContext context, String[] paths) {
        if (paths == null) {
            return null;
        }
        if (paths.length < 1) {
            return null;
        }
        InputStream[] streams = new InputStream[paths.length];
        for (int i = 0; i < paths.length; i++) {
            InputStream stream = context.getResourceAsStream(paths[i]);
            // If any one resource is missing, the whole set is treated as unavailable.
            if (stream == null) {
                return null;
            }
            streams[i] = stream;
        }
        return streams;
    }

    /**
     * Stores the report application context.
     */
    static class ReportApplicationContext
        implements ApplicationContextChild {

        private ApplicationContext applicationContext;

        /**
         * Sets the application context.
         * @param context the application context.
         */
        public void setApplicationContext(ApplicationContext context)
            throws WTPropertyVetoException {
            applicationContext = context;
        }

        /**
         * Returns the application context.
         * @return the application context.
         */
        public ApplicationContext getApplicationContext() {
            return applicationContext;
        }
    }

    /**
     * Provides a pairing of column definition and next index.
     */
    public static class ColumnDefInfo {

        /**
         * The column definition.
         */
        ColumnDef columnDef;
        /**
         * The index count.
         */
        int indexCount;

        /**
         * Constructor.
         * @param columnDef the column definition.
         * @param indexCount the index count.
         */
        public ColumnDefInfo(ColumnDef columnDef, int indexCount) {
            this.columnDef = columnDef;
            this.indexCount = indexCount;
        }

        /**
         * Returns the current column definition.
         * @return the column definition.
         */
        public ColumnDef getColumnDef() {
            return columnDef;
        }

        /**
         * Returns the current index count.
         * @return the index count.
         */
        public int getIndexCount() {
            return indexCount;
        }
    }

    /**
     * Provides query services that are performed on the server.
     * <br><br>
     * <b>Supported API: </b>false
     */
    public static class Server implements RemoteAccess {

        /**
         * Builds a SQL statement from the XML and parameter values.
         * @param qml the qml.
         * @param parameters the parameter values.
         * @param locale returns the localized messages in the specified locale.
         * @return the SQL statement.
         */
        public static String buildSQL(String qml, Hashtable parameters,
                                      Locale locale)
            throws WTException
        {
            String sql = null;
            // Outside the method server this returns null without building anything.
            if (SERVER) {
                sql = _buildSQL(qml, parameters, locale);
            }
            return sql;
        }

        /**
         * Builds a SQL statement.
         * @param qml the qml.
         * @param parameters the parameter values.
         * @param locale returns the localized messages in the specified locale.
         * @return the SQL statement.
         */
        protected static String _buildSQL(String qml, Hashtable parameters,
                                          Locale locale)
            throws WTException
        {
            StatementSpec spec = null;
            DOMXMLSource dom =
                QMLHelper.getPreProcessedQML(null,
                                             convertToDOM(convertToReader(qml)),
                                             parameters);
            StringBuffer buffer = new StringBuffer(8192);
            try {
                spec = buildStatement(dom, locale, parameters, null);
                ResultBuilder resultBuilder = spec.getResultBuilder();
                AttributeMapInfo attributeMapInfo = new AttributeMapInfo();
                attributeMapInfo.setPds((SQLDatabasePds)DataServicesRegistry.
                                        getDefault().getPdsFor("DEFAULT"));
                resultBuilder.setAttributeMapInfo(attributeMapInfo);

                StatementBuilder statementBuilder =
                    spec.getStatementBuilder();
                String[] SQL =
                    statementBuilder.buildSQL(resultBuilder, null, false);
                int length = SQL == null ? 0 : SQL.length;
                if (length == 0) {
                    buffer.append(spec.toString());
                    buffer.append("\n\n");
                    buffer.append(WTMessage.getLocalizedMessage(RESOURCE, "4", null, locale));
                    buffer.append("\n\n");
                }
                for (int i = 0; i < length; i++) {
                    buffer.append(SQL[i]).append('\n');
                    if (statementBuilder.getStatementBindParameters(i) != null) {
                        buffer.append(statementBuilder.getStatementBindParameters(i));
                    }
                    // Once the output exceeds 65535 characters, the build is aborted. If more than
                    // one statement was produced, the exception carries the first statement and
                    // its bind parameters as a truncated form.
                    if (buffer.length() > 65535) {
                        StringLimitException exception = new StringLimitException();
                        if (i != 0) {
                            StringBuffer string = new StringBuffer(SQL[0]);
                            string.append('\n');
                            string.append(statementBuilder.getStatementBindParameters(0));
                            exception.setTruncatedString(string.toString());
                        }
                        throw exception;
                    }
                }
            }
            catch (WTPropertyVetoException exception) {
                throw new WTException(exception);
            }
            return buffer.toString();
        }

        /**
         * Returns true if the user is authorized for advanced queries; otherwise,
         * false is returned.
         * @param containerRef the container in which the user is testing for
         *                     access.
         * @return the access boolean.
         */
        public static boolean checkAdvancedQueryAccess(WTContainerRef containerRef)
            throws WTException
        {
            // When access enforcement is already off in this session, advanced queries are always
            // allowed.
            if (!SessionServerHelper.manager.isAccessEnforced()) {
                return true;
            }
            boolean hasAccess = false;
            try {
                WTPrincipal user = SessionHelper.manager.getPrincipal();
                WTContainerRef systemRef =
                    WTContainerHelper.service.getExchangeRef();
                // A null container means the exchange (site) container.
                if (containerRef == null) {
                    containerRef = systemRef;
                }
                int length = adminAccessGroupNames == null ? 0 : adminAccessGroupNames.length;
                for (int i = 0; !hasAccess && i < length; i++) {
                    WTGroup adminGroup = null;
                    WTContainerRef ref = containerRef;
                    // Starting at the given container, the search walks up through parent
                    // containers until the group is found or the exchange container has been
                    // checked.
                    while (true) {
                        adminGroup =
                                OrganizationServicesHelper.manager.
                                getGroup(adminAccessGroupNames[i], ref.getContainer().getContextProvider());
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("Server.checkAdvancedQueryAccess(): group=" +
                                        adminAccessGroupNames[i] + " context=" +
                                        ref.getName() + " found=" + (adminGroup != null));
                        }
                        if (adminGroup != null || ref.equals(systemRef)) {
                            break;
                        }
                        ref = ref.getParentRef();
                    }
                    if (adminGroup != null) {
                        hasAccess = adminGroup.isMember(user);
                    }
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("Server.checkAdvancedQueryAccess(): user=" +
                                    (user == null ? "" : user.getName()) +
                                    " group=" + (adminGroup == null ? "" : adminGroup.getName()) +
                                    " hasAccess=" + hasAccess);
                    }
                }
            }
            catch (WTException wtException) {
                // Lookup failures are logged and treated as no access, not thrown.
                LOGGER.warn("", wtException);
            }
            return hasAccess;
        }

        /**
         * Generates results from a string containing the XML definition.
         * @param qml the XML definition.
         * @param parameters the parameter values.
         * @param locale returns the localized messages in the specified locale.
         * @param containerRef the container within which the template exists.
         * @return the <code>QueryResult</code>.
         */
        public static QueryResult generateResults(String qml, Hashtable parameters,
                                                  Locale locale,
                                                  WTContainerRef containerRef)
            throws WTException
        {
            return ReportTemplateHelper.generateResults(convertToReader(qml), parameters, locale,
                                   containerRef);
        }

        /**
         * Returns true if the user is authorized to modify a template.
         * @param identifier the report template identifier.
         * @param containerRef the container reference in which the template exists.
         * @return true if the user is authorized to modify a template.
         */
        public static boolean hasModifyAccess(String identifier, WTContainerRef containerRef)
            throws WTException {
            boolean hasAccess = false;
            ReportTemplate template = ReportTemplateQueryHelper.find(identifier, containerRef, false);
            if (template != null) {
                hasAccess =
                    AccessControlHelper.manager.hasAccess(template, AccessPermission.MODIFY);
            }
            return hasAccess;
        }

        /**
         * Returns the URL for executing a report.
         * @param properties the properties.
         * @param oid the object identifier of the report template.
         * @return the URL.
         */
        public static URL getExecuteReportURL(Properties properties, ObjectIdentifier oid)
            throws WTException {
            return getURL(REPORT_PROCESSOR_EXECUTE_METHOD_NAME, REPORT_PROCESSOR_EXECUTE, properties, oid);
        }

        /**
         * Returns the URL corresponding to the generate form method.
         * @param properties the properties.
         * @param oid the object identifier of the report template.
         * @return the URL.
         */
        public static URL getGenerateFormURL(Properties properties, ObjectIdentifier oid, boolean definedInputPage)
            throws WTException
        {
        	URL retVal = null;
        	//if no input page defined, direct to Ad Hoc input page.
        	if(!definedInputPage)
        		retVal = getURLFactory().getURL(ADHOC_URL_RESOURCE, getURLProperties(null, properties, oid));
        	//if input page is defined, direct those parameters inputs
        	else
        		retVal = getURLFactory().getURL(REPORT_GEN_URL_RESOURCE, getURLProperties(null, properties, oid));
            return retVal;
        }

        /**
         * Returns the legacy URL corresponding to the generate form method.
         * @param properties the properties.
         * @param oid the object identifier of the report template.
         * @return the URL.
         */
        public static URL getLegacyGenerateFormURL(Properties properties, ObjectIdentifier oid)
            throws WTException
        {
        	return getURL("invokeAction", REPORT_PROCESSOR_PRODUCE, properties, oid);
        }
    }
    
    public static Map<String, String> generateInputsMethod(String inputs, boolean updateRequired) throws WTException {
    	try {
			return (Map) REPORT_BUILDER_GENERATE_INPUTS_STATEMENT.invoke(null, inputs, updateRequired);
		} catch (Exception exception) {
			throw new WTException(exception);
		}
    }
    
}

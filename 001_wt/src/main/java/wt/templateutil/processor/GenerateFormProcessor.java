package wt.templateutil.processor;

import java.beans.PropertyDescriptor;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.DataFormat;
import wt.content.FormatContentHolder;
import wt.content.URLData;
import wt.dndMicroApplet.DnDMicroAppletUtil;
import wt.doc.WTDocument;
import wt.enterprise.BasicTemplateProcessor;
import wt.facade.scm.ScmFacade;
import wt.fc.EnumeratedType;
import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.folder.CabinetBased;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.FolderServerHelper;
import wt.htmlutil.HtmlUtil;
import wt.httpgw.EncodingConverter;
import wt.httpgw.GatewayURL;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplateMasterReference;
import wt.pds.PDSObjectInput;
import wt.team.TeamHelper;
import wt.team.TeamManaged;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.util.HTMLEncoder;
import wt.util.InstalledProperties;
import wt.util.SortedEnumeration;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTStringUtilities;

/**
 * This class extends DefaultTemplateProcessor to provide methods required for
 * generating HTML form elements.
 * <p>
 * The following Template Processors are supported by this class:
 * <p>
 * <table border="1">
 * <tr>
 * <th>Template Processor</th>
 * <th>Description</th>
 * </tr>
 * <tr>
 * <td>contextualValue</td>
 * <td>Get and print context or form value for a property</td>
 * </tr>
 * <tr>
 * <td>contextualValueEncoded</td>
 * <td>Get and print context or form value for a property after conversion to an
 * encoded string</td>
 * </tr>
 * <tr>
 * <td>changedContextualValue</td>
 * <td>Get and print the contextual value for a property. If an operation error
 * exists, print the submitted form value instead.</td>
 * </tr>
 * <tr>
 * <td>enumeratedTypeMenu</td>
 * <td>Generate an HTML SELECT tag for an EnumeratedType</td>
 * </tr>
 * <tr>
 * <td>enumeratedTypeMenuForClass</td>
 * <td>Generate an HTML SELECT tag for an EnumeratedType of a given class</td>
 * </tr>
 * <tr>
 * <td>listTeamTemplates</td>
 * <td>Generate an HTML SELECT tag for configured Team Templates</td>
 * </tr>
 * <tr>
 * <td>listLifeCycles</td>
 * <td>Generate an HTML SELECT tag for configured LifeCycle Templates</td>
 * </tr>
 * <tr>
 * <td>selectFolderMenu</td>
 * <td>Generate an HTML SELECT tag for Folders or Cabinets</td>
 * </tr>
 * <tr>
 * <td>currentFolderPath</td>
 * <td>Print the current location as a Windchill Path</td>
 * </tr>
 * <tr>
 * <td>parentFolderPath</td>
 * <td>Print the parent location as a Windchill Path</td>
 * </tr>
 * <tr>
 * <td>currentFolderId</td>
 * <td>Print the current location as a Windchill Persistable Reference Id</td>
 * </tr>
 * <tr>
 * <td>generateAction</td>
 * <td>Generate a URL</td>
 * </tr>
 * <tr>
 * <td>generatePostURL</td>
 * <td>Generate a URL</td>
 * </tr>
 * <tr>
 * <td>generateUpdatePostURL</td>
 * <td>Generate a URL that carries the update count of the persistent context
 * object for an optimistic UPDATE</td>
 * </tr>
 * <tr>
 * <td>addHiddenProperties</td>
 * <td>Add a hidden input field</td>
 * </tr>
 * <tr>
 * <td>getResponseHeaders</td>
 * <td>Get the messages to display as Headers in the response, such as
 * Informational messages or errors from the current request</td>
 * </tr>
 * <tr>
 * <td>getResponseMessages</td>
 * <td>Get the messages to display as Messages in the response, such as
 * Informational messages or errors from the current request</td>
 * </tr>
 * <tr>
 * <td>getResponseFooters</td>
 * <td>Get the messages to display as Footers in the response, such as
 * Informational messages or errors from the current request</td>
 * </tr>
 * <tr>
 * <td>getResponseExceptions</td>
 * <td>Get the messages to display as Exceptions in the response, such as caught
 * errors from the current request</td>
 * </tr>
 * <tr>
 * <td>getURLTabLink</td>
 * <td>Generates tab link (through URLProcessor).</td>
 * </tr>
 * <tr>
 * <td>getButtonText</td>
 * <td>Get button text from WTMessage resource</td>
 * </tr>
 * <tr>
 * <td>getDnDAppletTags</td>
 * <td>Generate applet tag for DnDMicroApplet</td>
 * </tr>
 * <tr>
 * <td>getDelim</td>
 * <td>Get hiddenFieldDelimiter property</td>
 * </tr>
 * <tr>
 * <td>getDefaultPath</td>
 * <td>Get the workspace path preference</td>
 * </tr>
 * <tr>
 * <td>getPrimaryAttribute</td>
 * <td>Get primary attribute value</td>
 * </tr>
 * <tr>
 * <td>getFormValueFromSession</td>
 * <td>Get form value from session</td>
 * </tr>
 * <tr>
 * <td>getFormValueFromSessionWithPropertyDefault</td>
 * <td>Get form value that has a default value from a persistent objects form
 * field</td>
 * </tr>
 * <tr>
 * <td>getFormValueFromSessionWithEnumeratedPropertyDefault</td>
 * <td>Get enumerated form field with value from a persistent objects form
 * field</td>
 * </tr>
 * <tr>
 * <td>getPreferenceValue</td>
 * <td>Get preference value</td>
 * </tr>
 * <tr>
 * <td>getMessageURL</td>
 * <td>Returns the URL for the dialog message which should be returned as the
 * response to the current request</td>
 * </tr>
 * <tr>
 * <td>getObjectIdentity</td>
 * <td>Returns a localized message containing the display identifier of the
 * current context object</td>
 * </tr>
 * </table>
 * <p>
 *
 */

public class GenerateFormProcessor extends DefaultTemplateProcessor {
   private static final String RESOURCE = "wt.templateutil.processor.processorResource" ;
   private static final String CLASSNAME = GenerateFormProcessor.class.getName() ;

/**
 * Serialization
 **/

   static final long serialVersionUID = 1 ;
   public static final long EXTERNALIZATION_VERSION_UID = 6662754576076473523L ;

   protected static final long OLD_FORMAT_VERSION_UID = 6672846455623631057L ;

   /**
    * Used both as the SELECT name written by listTeamTemplates and as the key read back from form,
    * query and parameters, so a submitted form round-trips into the menu.
    */
   public static final String TEAMTEMPLATE_INPUT_NAME = "teamTemplateName" ;

   public static final String ON_CHANGE_EVENT_NAME = "onchange" ;

   /**
    * Replaced at class load by wt.lifecycle.defaultLifeCycle. listLifeCycles compares it with
    * template names, so it must be a template name, not an id.
    */
   public static String DEFAULT_LIFECYCLE = "Default" ;

   // hidden input field delimiters
   private static String DELIM;

   // types used for primary content
   private static String PRIMARY = "FILE";
   private static String PRIMARYFILE = "PRIMARYFILE";
   private static String PRIMARYURL = "PRIMARYURL";
   private static String ATTRIBUTE = "ATTRIBUTE";
   // primary attribute types
   private static String LASTUPDATED = "LASTUPDATED";
   private static String FORMAT = "FORMAT";
   private static String SIZE = "SIZE";
   private static String TARGETTYPE = "TARGETTYPE";
   private static String DEFAULTPATH = "DEFAULTPATH";
   private static String DOWNLOADURL = "DOWNLOADURL";
   private static String UPLOADURL = "UPLOADURL";
   private static String UPLOADEDFROMPATH = "UPLOADEDFROMPATH";
   private static String FILENAME = "FILENAME";
   private static String CHECKSUM = "CHECKSUM";
   private static String OIDSTRING = "OIDSTRING";

   static
   {
   /** Retrieve VERBOSE, DEFAULT_LIFECYCLE and DELIM from properties **/
      try
      {
         // The class-specific verbose flag takes the package-wide one as its default, so it
         // overrides it only when it is set explicitly.
         WTProperties properties = WTProperties.getLocalProperties();
         VERBOSE = properties.getProperty( "wt.templateutil.processor.verbose", false );
         VERBOSE = properties.getProperty( "wt.templateutil.processor.GenerateFormProcessor.verbose", VERBOSE );

         DEFAULT_LIFECYCLE = properties.getProperty("wt.lifecycle.defaultLifeCycle", DEFAULT_LIFECYCLE);
         // This delimiter is also handed to the DnD applet in getDnDAppletTags, so the page and
         // the applet split hidden fields the same way.
         DELIM = properties.getProperty("wt.doc.hiddenFieldDelimiter", ";;;qqq");
      }
      catch( Throwable th )
      {
         th.printStackTrace(System.err);
         // Any failure while reading properties prevents the class from loading at all, rather
         // than leaving DELIM or DEFAULT_LIFECYCLE unset.
         throw new ExceptionInInitializerError( th );
      }
   }

   /**
    * This is set by getPrimaryAttribute after the contents are loaded. The primary helpers read
    * it, so they return correct data only after that call.
    */
   private FormatContentHolder contentHolder = null;

/**
 * externalization pass through
 **/
   public void writeExternal (ObjectOutput output) throws IOException
   {
      // The version long is written before the parent's state. readExternal reads it first to
      // choose the format, so this order must not change.
      output.writeLong( EXTERNALIZATION_VERSION_UID ) ;
      super.writeExternal( output ) ;
   }

/**
 * externalization pass through
 **/
   public void readExternal (ObjectInput input) throws IOException, ClassNotFoundException
   {
      // The leading long written by writeExternal selects the format; see readVersion.
      readVersion(this, input, input.readLong(), false, false);
   }

/**
 * externalization non-inherited state read
 **/
   protected boolean readVersion (GenerateFormProcessor obj, ObjectInput input, long readVersion, boolean skip,boolean oldVersion) throws IOException, ClassNotFoundException {
      boolean             READ_SUCCESSFUL = true;
      // The current format returns directly. Only non-current formats fall through to the blob
      // rewrite request below, so a re-persisted object is stored in the current format.
      if( readVersion == EXTERNALIZATION_VERSION_UID )
      {
         // The oldVersion flag is passed as the skip argument. In a chained read that arrives at
         // the current version, the parent's state is not read again.
         return readVersion6662754576076473523L( input, readVersion, oldVersion );             //current

      }
      else
      {

         // Non-current versions are delegated. This also covers streams whose leading long belongs
         // to the parent class rather than to this class.
         READ_SUCCESSFUL = readOldVersion(input, readVersion, skip, oldVersion);
      }

      // an old version was read, so request that the blobbed object be rewritten
      if( input instanceof PDSObjectInput )
      {
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return( READ_SUCCESSFUL );

   }

   private boolean readOldVersion(ObjectInput input, long readVersion, boolean skip, boolean oldVersion) throws IOException,ClassNotFoundException{
      boolean READ_SUCCESSFUL = true;
      // The old format carries no state of this class beyond the version long, so nothing more is
      // read.
      if (readVersion == OLD_FORMAT_VERSION_UID)
      {
         return true;
      }
      // When oldVersion is true, this is already the second version block in a chained read, and
      // an unknown id there cannot be matched to any format.
      if (oldVersion)
      {
         throw new InvalidClassException(this.CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readVersion + " local class externalizationVersionUID=" + this.EXTERNALIZATION_VERSION_UID);
      }
      else
      {
         // Offers the version id to the parent class, which reads its own state if it recognises
         // the id.
         READ_SUCCESSFUL = super.readVersion(this, input, readVersion, false, false);
      }
      // If the parent consumed an older version of its own state, another version long follows in
      // the stream, and it is read recursively with oldVersion set. When the parent's current
      // version was read, nothing follows.
      if ( READ_SUCCESSFUL &&
              (! skip) &&
              readVersion != DefaultTemplateProcessor.EXTERNALIZATION_VERSION_UID)
      {
         // read the next stored version block
         readVersion( this, input, input.readLong(), false, true );
      }
      return READ_SUCCESSFUL;
   }
   private boolean readVersion6662754576076473523L(ObjectInput input,long readVersion,boolean skip) throws IOException,ClassNotFoundException{
      // When skip is true, nothing is read and the stream position is unchanged.
      if (!skip)
      {
         super.readExternal(input);
      }
      return true;
   }
   /**
    * Takes the state from the request, reads the context and processes the
    * template into the response.
    */
   public void handleRequest( final HTTPRequest req, final HTTPResponse resp ) throws WTException    {
      try {
         if( VERBOSE ) System.out.println( "Entering GenerateFormProcessor.handleRequest()..." );
         if( VERBOSE ) System.out.println("\nhandleRequest : PAGE_EXPIRATION = " +getPAGE_EXPIRATION()+ "\n") ;
         // The template state must come in as an HTTPState in bizData. Anything else is rejected
         // before a template is processed.
         if( req.bizData instanceof HTTPState )
         {
            if( VERBOSE ) System.err.println( "req.bizData instanceof HTTPState" );
            setState( (HTTPState) req.bizData );
            readContext(req);
            // PAGE_EXPIRATION is in milliseconds and 0 means no Expires header. For example, 60000
            // sets Expires to one minute after the request.
            if(getPAGE_EXPIRATION()!=0) resp.setDateHeader("expires", System.currentTimeMillis() + getPAGE_EXPIRATION()) ; 
         }
         else   {
            String message ;
            if( VERBOSE )    System.err.println( "req.bizData == null" );
            message = "GenerateFormProcessor : req.bizData == null - FormProcessor did not initialize properly" ;
            if( VERBOSE )  System.err.println( message );
            throw new WTException( message );
         }
      }
      catch( WTException ex )
      {
         // Every setup failure becomes status 400 with the same generic localized message. The
         // original exception text is not passed on.
         resp.setStatus( 400 );
         // Use the default locale
         String message = WTMessage.getLocalizedMessage( RESOURCE, "3", new Object[] {"Invalid parameters"} );
         if( VERBOSE )   System.out.println( message );
         throw new WTException( message );
      }

      OutputStream out = null;
      try
      {
         out = resp.getOutputStream();
      }
      catch( IOException ex )
      {
         if( VERBOSE ) System.out.println( "Exception: " +ex );
         throw new WTException( ex );
      }
      try {
         getTemplate( req ).process( out, this );
      } catch( Exception ex ) {
         if( VERBOSE ) System.out.println( "Exception: " +ex );
         throw new WTException(ex);
      }
   }
    /**
     * Prints the contextual value for a given property. The value is taken
     * from the form data, query data or parameters if the property was
     * submitted there, else from the current context object.
     *
     * Input parameters to this method include the following..
     *
     *    propertyName          :     property name whose value is required
     *    escapeContextualValue :     "true" to escape double and single quotes
     *    format                :     "true" to print the value inside a table
     */
   public void contextualValue(Properties parameters, java.util.Locale locale, OutputStream out)
         throws WTException, InvocationTargetException, IllegalAccessException, ClassNotFoundException, InstantiationException
   {
      // Look up the property name that we will query using our PropertyAccessor
      String propertyName = parameters.getProperty("propertyName") ;
      String contextualValue = getContextualValue( propertyName, parameters, locale );

      if( VERBOSE ) System.out.println( "VERBOSE: GenerateFormProcessor - propertyName = ->" + propertyName + "<-" );
      if( VERBOSE ) System.out.println( "VERBOSE: GenerateFormProcessor - contextualValue = ->" + contextualValue + "<-" );
      if( contextualValue != null && contextualValue.length() > 0 )
      {
         // The literal "&nbsp;" used as an empty placeholder is printed as nothing.
         if( "&nbsp;".equalsIgnoreCase( contextualValue ) )
            contextualValue = "" ;

         // values submitted in the form or query data are printed as plain text
         if( getFormData().containsKey( propertyName ) || getQueryData().containsKey( propertyName ) )
            contextualValue = HTMLEncoder.encodeForHTMLAttribute( contextualValue );

         // escape the quotes if the escapeContextualValue property is set
         String escapeContextualValue = parameters.getProperty("escapeContextualValue") ;
         if( VERBOSE ) System.out.println( "escapeContextualValue: " + escapeContextualValue );
         if( escapeContextualValue != null && escapeContextualValue.equals( "true" ) )
         {
            if( VERBOSE ) System.out.println( "escaping quotes...." );
            // Quotes are turned into numeric character references, so the value can sit inside
            // either a double-quoted or a single-quoted attribute.
            contextualValue = contextualValue.replaceAll( "\"" , "&#34;" );
            contextualValue = contextualValue.replaceAll( "'" , "&#39;" );
            if( VERBOSE ) System.out.println( "quotes escaped:  " + contextualValue );
            // remove the "escapeContextualValue" property
            parameters.remove("escapeContextualValue");
            if( VERBOSE )
               System.out.println( "escapeContextualValue after remove from parameters:  " + parameters.getProperty("escapeContextualValue"));
         }

         PrintWriter pw = getPrintWriter(out, locale);

         if( "true".equalsIgnoreCase( parameters.getProperty("format") ) )
         {
            pw.println("<HR WIDTH=\"100%\">");
            pw.println("<TABLE bgcolor=\"ffffc6\" border=\"1\" cellpadding=\"8\">");
            pw.println("<tr><td>" + contextualValue + "</td></tr></table>");
            pw.println("<HR WIDTH=\"100%\">");
         }
         else
            pw.print(contextualValue); // write the result out
         pw.flush();
      }
   }

   /**
    * Prints the contextual value for a given property after encoding it for
    * the encoding of the locale. The value is taken from the form data, query
    * data or parameters if the property was submitted there, else from the
    * current context object.
    *
    * Input parameters to this method include the following..
    *
    *    propertyName    :     property name whose value is required
    *    format          :     "true" to print the value inside a table
    */

   public void contextualValueEncoded(Properties parameters, java.util.Locale locale, OutputStream out)
         throws WTException, InvocationTargetException, IllegalAccessException, ClassNotFoundException, InstantiationException
   {
         // Look up the property name that we will query using our PropertyAccessor
      String propertyName = parameters.getProperty("propertyName") ;
      String contextualValue = getContextualValue( propertyName, parameters, locale );

      // Null, empty and "&nbsp;" are normalised to "" before encoding, so encode never receives
      // null. An empty result prints nothing.
      if( contextualValue == null || contextualValue.length() == 0 || contextualValue.equalsIgnoreCase("&nbsp;") )
         contextualValue = "";

      contextualValue = (new EncodingConverter()).encode(contextualValue,HtmlUtil.getEncoding(locale));
      if( VERBOSE ) System.out.println( "VERBOSE: GenerateFormProcessor - contextualValue = ->" + contextualValue + "<-" );
      if( contextualValue != null && contextualValue.length() > 0 )
      {
         if( "&nbsp;".equalsIgnoreCase( contextualValue ) )
            contextualValue = "" ;

         PrintWriter pw = getPrintWriter(out, locale);

         if( "true".equalsIgnoreCase( parameters.getProperty("format") ) )
         {
            pw.println("<HR WIDTH=\"100%\">");
            pw.println("<TABLE bgcolor=\"ffffc6\" border=\"1\" cellpadding=\"8\">");
            pw.println("<tr><td>" + contextualValue + "</td></tr></table>");
            pw.println("<HR WIDTH=\"100%\">");
         }
         else
            pw.print(contextualValue); // write the result out
         pw.flush();
      }
   }

   /**
    * Prints the contextual value for a given property. If the form data
    * carries an "OperationError", the submitted form value of the property is
    * printed instead (looked up by the upper case, then the lower case
    * property name).
    *
    * Input parameters to this method include the following..
    *
    *    propertyName    :     property name whose value is required
    */
   public void changedContextualValue(Properties parameters, java.util.Locale locale, OutputStream out)
         throws WTException, InvocationTargetException, IllegalAccessException, ClassNotFoundException, InstantiationException
   {
      // Ensure that we are in the error condition
      if( getFormData().getProperty("OperationError" ) == null )
      {
         // We are not in the error condition, so return the contextual value
         contextualValue( parameters, locale, out ) ;
         return ;
      }

      // Get the print writer
      PrintWriter pw = getPrintWriter(out, locale);

      // Obtain the form data
      String contextualValue = getFormData().getProperty( parameters.getProperty("propertyName").toUpperCase() ) ;
      if( contextualValue == null )
         contextualValue = getFormData().getProperty(parameters.getProperty("propertyName").toLowerCase());
      if( contextualValue != null )
      {
         pw.print( HTMLEncoder.encodeForHTMLAttribute( contextualValue ) ); // write the result out
         pw.flush();
      }
   }
   /**
    * Creates an enumerated type menu for a persistable. The enumerated types
    * are found by introspecting on the corresponding class.
    * Parameters that can be passed to this processor include:
    * <ul>
    * <li>propertyName The name of the property. Used to introspect methods.
    * <li>useShortStringValue Use the string representation of the enumerated
    * type
    * <li>displayNonSelectable List non-selectable items if set to "true"
    * </ul>
    */
   public void enumeratedTypeMenu(Properties parameters, java.util.Locale locale, OutputStream out)
         throws WTException, InvocationTargetException, IllegalAccessException, ClassNotFoundException, InstantiationException {
       // get default value
      String contextValue = getContextualValue(parameters.getProperty("propertyName"), parameters, locale );

      // With no context object, an empty contextual value means nothing was chosen. Turning it
      // into null makes the menu preselect the enum's default instead of looking for a "" match.
      if ("".equals(contextValue) && (getContextObj() == null)) {
         contextValue = null;
      }
      getEnumeratedTypeMenu(parameters, locale, out, contextValue);
   }

   /**
    * Creates an enumerated type menu without requiring an object instance.<br>
    * If the "contextClass" parameter is given, the context object is cleared
    * and the context class name is set to it while the menu is generated;
    * both are restored afterwards.
    */
   public void enumeratedTypeMenuForClass(Properties parameters, java.util.Locale locale, OutputStream out)
         throws WTException, Exception
   {
      String contextClassName = parameters.getProperty("contextClass");
      String defaultClassName = null;
      Object defaultContextObj = null;
      boolean haveContextClassName = false;

      // The context object is cleared because getEnumeratedTypeMenu prefers its class over the
      // context class name. The saved values are put back after the menu is written.
      if (contextClassName != null)
      {
            // Save current class type ptc is set for
            defaultClassName = getContextClassName();
            defaultContextObj = getContextObj();
            setContextObj(null);
            setContextClassName(contextClassName);
            haveContextClassName = true;
      }

      // generate the menu using the session value as default
      String propertyName = parameters.getProperty("propertyName");
      // The menu value comes from the session first, then the contextual value, then the enum
      // default.
      getFormValueFromSessionWithEnumeratedPropertyDefault(parameters, locale, out);

      if (haveContextClassName)
      {
         // Reset everything back to how we found them.
         setContextClassName(defaultClassName);
         setContextObj(defaultContextObj);
      }
    }

   /**
    * Writes out an HTML SELECT of the candidate life cycle templates for the
    * class of the context object (or the context class name) in the current
    * container. The life cycle template given as form, query or parameter
    * value is preselected; if none is given, the configured default life
    * cycle is preselected.
    */
   public void listLifeCycles( Properties parameters, java.util.Locale locale, OutputStream out )
         throws WTException, InvocationTargetException, IllegalAccessException, ClassNotFoundException, InstantiationException
   {
      String defaultLC = "" ;
      // Find life cycle template if it was input as formData
      String lifeCycleTemplateStr = getContextualValue( "lifeCycleTemplate", parameters, locale );
      if( VERBOSE ) System.err.println( "VERBOSE: GenerateFormProcessor.listLifeCycles value = " + lifeCycleTemplateStr );

      Class persistableClass = null;

      // Determine candidateMasters based on available context info
      if (getContextObj() != null)
      {
         persistableClass = getContextObj().getClass();
      }
      else if (getContextClassName() != null && !(getContextClassName().equals("")))
      {
         persistableClass = Class.forName(getContextClassName());
      }

      if( VERBOSE ) System.err.println("\n\nGenerateFormProcessor - enumeratedMenuType : currentClass = " + persistableClass +"\n\n");

      // This may pick a container by the "containerName" value; see getWTContainerRef.
      WTContainerRef wtcr = getWTContainerRef(parameters, locale);

      Vector candidateMasters = LifeCycleHelper.service.findCandidateMasterReferences(persistableClass, wtcr);

      Vector names = new Vector(candidateMasters.size());
      int defaultIndex = 0;

      for (int i = 0; i < candidateMasters.size(); i++)
      {
         if( VERBOSE ) System.err.println("VERBOSE: GenerateFormProcessor.listLifeCycles j = " + i );
         LifeCycleTemplateMasterReference lctmr = ((LifeCycleTemplateMasterReference) candidateMasters.elementAt(i));
         String lcName = lctmr.getName();
         names.addElement(lcName);

         // The first matching candidate fixes the selection and later candidates are ignored. An
         // explicitly submitted template wins. The configured default is considered only when no
         // template was submitted, and with no match index 0 is selected. For example, with [A,
         // Default, B] and no submission, Default at index 1 is selected.
         if (defaultLC == "")
         {
            if ((lifeCycleTemplateStr != null) && (lifeCycleTemplateStr.equals(lcName)))
            {
               // we have already selected a life cycle and we can use it
               defaultLC = lcName;
               defaultIndex = i;
            }
            else if (((lifeCycleTemplateStr == null) || lifeCycleTemplateStr.equals("")) && DEFAULT_LIFECYCLE.equals(lctmr.getName()))
            {
               // none selected yet, so preselect the configured default life cycle
               defaultLC = lcName;
               defaultIndex = i;
            }
         }
      }

      PrintWriter pw = getPrintWriter(out, locale);

      String trailId = "lifeCycleTemplate";
      // Only names are passed, so each option's value equals its visible name, and no blank option
      // is added.
      pw.println(HtmlUtil.createSelectHTML(trailId, createHTMLTagParam(trailId, parameters), names, null, false, defaultIndex));

      pw.flush();
   }

   /**
    * Get the list of TeamTemplates configured for the context that the post is
    * posting to, and determine the current selection if a default team template
    * is configured for the persistable.
    */
   public void listTeamTemplates(Properties parameters, java.util.Locale locale, OutputStream out)
         throws WTException, InvocationTargetException, IllegalAccessException, ClassNotFoundException, InstantiationException
   {

      String defaultTT = "" ;
      if (VERBOSE) System.err.println("\n\nGenerateFormProcessor - listTeamTemplates : entering");

      // Retrieve the current team template value if one was selected
      // Try to use it here
      String idStr = null;

      String contextEnumValue = null;
      if (getFormData() != null) {
         idStr = getFormData().getProperty(TEAMTEMPLATE_INPUT_NAME);
      }
      if ((idStr == null || idStr.equals("")) && getQueryData() != null){
         idStr = getQueryData().getProperty(TEAMTEMPLATE_INPUT_NAME);
      }
      // A non-empty "teamTemplateName" parameter overrides the form and query values. It is taken
      // as a team template identity and is used directly, without being resolved through the
      // ReferenceFactory.
      if (parameters != null) {
         String paramStr = parameters.getProperty(TEAMTEMPLATE_INPUT_NAME);
         if (paramStr != null && paramStr.length() > 0) {
            idStr = paramStr;
            contextEnumValue = idStr;
         }
      }

      if (VERBOSE) System.err.println("VERBOSE: listTeamTemplates idStr = " + idStr);

      // Form and query values are reference strings, resolved here to the template's identity. If
      // resolution fails, the error is swallowed and contextEnumValue stays null. The stored
      // identity of the context object is then used instead.
      if ((contextEnumValue == null) && (idStr != null) && (idStr.length() > 0)) {
         ReferenceFactory rf = new ReferenceFactory();
         try {
            TeamTemplate tTmp = (TeamTemplate) rf.getReference(idStr).getObject();
            tTmp = (TeamTemplate) PersistenceHelper.manager.refresh(tTmp);

            TeamTemplateReference ttRef = TeamTemplateReference.newTeamTemplateReference(tTmp);
            contextEnumValue = ((TeamTemplate) ttRef.getObject()).getIdentity();
         }
         catch (WTException e1) {
            // skip this exception
            if ( VERBOSE )
               e1.printStackTrace();
         }
      }
      if (VERBOSE) System.err.println("VERBOSE: listTeamTemplates contextEnumValue = " + contextEnumValue);

      // we have to resolve the team template string value which is stored in objects
      if ((contextEnumValue == null) && (getContextObj() != null) && (getContextObj() instanceof TeamManaged)) {
         Persistable obj = (Persistable) getContextObj();
         if (VERBOSE) System.err.println("VERBOSE: listTeamTemplates obj = " + obj);
         ClassInfo info = obj.getClassInfo();
         if (VERBOSE) System.err.println("VERBOSE: listTeamTemplates info = " + info);
         PropertyDescriptor propDesc = info.getPropertyDescriptor("teamTemplateIdentity");
         Method readMeth = propDesc.getReadMethod();
         if (VERBOSE) System.err.println("VERBOSE: listTeamTemplates readMeth = " + readMeth);
         contextEnumValue = (String) readMeth.invoke(obj, null);
      }
      if (VERBOSE) System.err.println("VERBOSE: listTeamTemplates teamTemplate name value = " + contextEnumValue);

      WTContainerRef wtcr = getWTContainerRef(parameters, locale);
      Vector candidateTeamTemplateRefs = new Vector();
      if (wtcr != null){
         candidateTeamTemplateRefs = TeamHelper.service.findCandidateTeamTemplates(wtcr);
      }
      else{
         candidateTeamTemplateRefs = TeamHelper.service.findCandidateTeamTemplates();
      }

      ReferenceFactory rf = new ReferenceFactory();
      Vector names = new Vector(candidateTeamTemplateRefs.size());
      Vector displays = new Vector(candidateTeamTemplateRefs.size());

      int defaultIndex = 0;
      // This must stay in step with the increment below. Turning it off without removing the "+1"
      // would select the option after the matched one.
      boolean haveDefault = true;       // allow default to be "no team template selected"
      String ttName = null;

      for (int i = 0; i < candidateTeamTemplateRefs.size(); i++)
      {
         TeamTemplateReference ttr = ((TeamTemplateReference) candidateTeamTemplateRefs.elementAt(i));

         // Option values are reference strings and the displays are identities. A submitted value
         // therefore comes back as a reference string, which the form and query branch above
         // resolves again.
         names.addElement(rf.getReferenceString(ttr));
         TeamTemplate team = (TeamTemplate) ttr.getObject();
         ttName = team.getIdentity();
         displays.addElement(ttName);

         // There is no break, so if several candidates share the same identity, the last one wins.
         if ((contextEnumValue != null) && contextEnumValue.equals(ttName))
         {
            // we have already selected a team template and we can use it
            defaultIndex = i;
            // haveDefault makes createSelectHTML put a blank "no team template" option first, so
            // each candidate sits one place lower than its loop index. For example, a match at i =
            // 2 selects option 3. With no match, defaultIndex stays 0 and the blank option is
            // selected.
            if (haveDefault)
               defaultIndex++;
         }
      }

      PrintWriter pw = getPrintWriter(out, locale);

      String trailId = TEAMTEMPLATE_INPUT_NAME;

      pw.println(HtmlUtil.createSelectHTML(trailId, createHTMLTagParam(trailId, parameters), names, displays, haveDefault, defaultIndex));

      pw.flush();
   }

   /**
    * Writes out HTML for a folder menu.
    * <ol>
    * <li>If the context object is a Folder<br>
    * Puts up a menu containing an entry for the parent location followed by
    * the direct subfolders of that folder the user may modify and read.
    * <li>Otherwise<br>
    * Puts up a menu containing the cabinets the user may modify and read,
    * only shared cabinets if the form data sets "onlySharedCabinets".
    * </ol>
    */
   public void selectFolderMenu(Properties parameters, java.util.Locale locale, OutputStream out) throws WTException {
       ReferenceFactory rf = new ReferenceFactory();
       Vector names = new Vector();
       Vector displays = new Vector();
       boolean haveTopInSelection = true;
       QueryResult qr = null;
       boolean useston = false;

       // Without a Folder context, the menu lists cabinets the user may modify, limited to shared
       // cabinets when the form sets onlySharedCabinets to "true".
       if (getContextObj() == null || !(getContextObj() instanceof Folder)) {
          useston = false;
          boolean onlySharedCabinets = false;

          if (getFormData().getProperty("onlySharedCabinets", "false").trim().equals("true"))
             onlySharedCabinets = true;

          // Return a list of all usable cabinets
          qr = FolderServerHelper.service.findCabinetsReadOnly(AccessPermission.MODIFY, onlySharedCabinets);
       }
       else {
          useston = true;
          Folder topFolder = (Folder) getContextObj();
          // This quoted "/.." stays as the parent value when the folder is not CabinetBased.
          String refStr = "\"/..\"";

          // Obtain the reference string for the parent folder to be used as value
          if (topFolder instanceof CabinetBased) {
             // get the location
             String loc = FolderHelper.getLocation(topFolder);
             if (VERBOSE) System.out.println("VERBOSE: location of parent is ... " + loc);

             // get the parent
             Folder parentFolder;
             // A location of "/" means the folder is at the top, so the parent entry gets an empty
             // value.
             if (!(loc.equals("/")))
             {
                parentFolder = FolderServerHelper.service.getFolderReadOnly(loc);
                ReferenceFactory rf2 = new ReferenceFactory();
                refStr = rf2.getReferenceString(parentFolder);
             }
             else
             {
                // there is none!
                refStr = "";
             }
          }
          // The parent entry is added before sorting, so it always stays first. The trailing
          // spaces are part of its visible text.
          names.addElement("/..     ");
          displays.addElement(refStr);

          // Return a list of folders direct children of topFolder
          qr = FolderServerHelper.service.findSubFoldersReadOnly(topFolder, AccessPermission.MODIFY);
       }
       // Sort the results
       SortedEnumeration se = (SortedEnumeration) BasicTemplateProcessor.sortQueryResult(qr, null);

       // Add the readable folders to the menu
       while (se.hasMoreElements()) {
          Folder fChoice = (Folder) se.nextElement();
          // The queries already filter on MODIFY. READ is checked per folder, so a folder needs
          // both to be listed.
          if (AccessControlHelper.manager.hasAccess(fChoice, AccessPermission.READ)) {
             // use the folder's name rather than a path
             String folderName;
             // Subfolders are shown by bare name, while cabinets get a leading "/" to look like
             // top-level paths.
             if (useston)
                folderName = fChoice.getName();
             else
                folderName = "/" + fChoice.getName();
             names.addElement(folderName);
             displays.addElement(rf.getReferenceString(fChoice));
          }
       }
       PrintWriter pw = getPrintWriter(out, locale);
       // The vectors are passed in swapped order on purpose: "displays" holds the reference
       // strings and becomes the option values, while "names" holds the folder names and becomes
       // the visible text. Swapping them back would submit folder names instead of references. The
       // list shows 10 rows, and every change calls showSelected, which the page is expected to
       // define.
       pw.println(HtmlUtil.createSelectHTML("LocationSelect", " size = \"" + Integer.toString(10) + "\" onChange=\"showSelected(this)\"", displays, names, false, 0));
       pw.flush();
   }

   /**
    * Generates the corresponding windchill path for the given parent folder
    * object
    *
    */
   public void parentFolderPath(Properties parameters , java.util.Locale locale, OutputStream out) throws WTException {
      String path = null ;
      PrintWriter pw = getPrintWriter(out, locale);

      // Obtain the folder path of the parent folder object
      if (getContextObj() != null && (getContextObj() instanceof CabinetBased)){
         // getLocation gives the location that contains the object, not the object's own path;
         // compare currentFolderPath.
         path = FolderHelper.getLocation ( (CabinetBased) getContextObj()) ;
         pw.print( HTMLEncoder.encodeAndFormatForHTMLContent(path, new Boolean(false)));

         if (VERBOSE) System.out.println ( "VERBOSE: parentFolderPath ... " + path) ;
      }

      pw.flush() ;
   }
   /**
    * Generates the corresponding windchill path for the given folder object
    *
    */
   public void currentFolderPath(Properties parameters , java.util.Locale locale, OutputStream out) throws WTException {
      String path = null ;
      PrintWriter pw = getPrintWriter(out, locale);

      // Obtain the folder path of the folder object
      if (getContextObj() != null && (getContextObj() instanceof CabinetBased)){
         // getFolderPath includes the object itself, which is what distinguishes this from
         // parentFolderPath.
         path = FolderHelper.getFolderPath ( (CabinetBased) getContextObj()) ;
         pw.print( HTMLEncoder.encodeAndFormatForHTMLContent(path, new Boolean(false)));

         if (VERBOSE) System.out.println ( "VERBOSE: currentFolderPath ... " + path) ;
      }
      pw.flush() ;
   }

   /**
    * Generates the reference string for the given folder object
    */
   public void currentFolderId(Properties parameters , java.util.Locale locale, OutputStream out) throws WTException {
      PrintWriter pw = getPrintWriter(out, locale);

      // Obtain the reference string of the folder object
      if (getContextObj() != null && (getContextObj() instanceof Folder)){
         Folder topFolder = (Folder) getContextObj();
         ReferenceFactory rf = new ReferenceFactory();
         String refStr = rf.getReferenceString(topFolder);
         pw.print( HTMLEncoder.encodeForHTMLAttribute(refStr));

         if (VERBOSE) System.out.println ( "VERBOSE: currentFolderId ... " + refStr);
      }
      pw.flush() ;
   }

   /**
    * Generates a URL for the action passed in.
    */
   public void generateAction(Properties parameters , java.util.Locale locale, OutputStream out) throws WTException {
      String urlClass = parameters.getProperty("URLClass", "wt.enterprise.URLProcessor");
      String urlMethod = parameters.getProperty("URLMethod", "URLTemplateAction");

      // Obtain url parameters from default parameters (excluding Class and Method)
      Properties urlParams = new Properties() ;

      // Copy over the property names that are defined in the parameters
      Enumeration paramNames = parameters.propertyNames() ;
      // Every parameter except URLClass and URLMethod is passed through as a URL query parameter.
      while( paramNames.hasMoreElements() )
      {
         String propName = (String) paramNames.nextElement() ;

         // add it to urlParams unless it is excluded
         if( ! propName.equals("URLClass")  && ! propName.equals("URLMethod") )
            urlParams.put( propName, parameters.getProperty(propName, "") ) ;
      }

      // Get the oid for the object
      if( (getContextObj()== null) ||
         ! ((getContextObj() instanceof Persistable ) || (getContextObj() instanceof WTReference ))) {
         if(VERBOSE) System.out.println ( "VERBOSE: genAction - ContextObj IS null qStr -> " + urlParams);
      }
      else {
         ReferenceFactory rf = new ReferenceFactory();
         String refStr = null ;

         // put the reference into the parameters
         if( getContextObj() instanceof WTReference )
            refStr = rf.getReferenceString((WTReference) getContextObj() ) ;
         else
            refStr = rf.getReferenceString((Persistable) getContextObj() ) ;

         if(VERBOSE) System.out.println ( "VERBOSE: genAction - ContextObj is not null " + refStr);
         // The context object's reference overwrites any "oid" given in the parameters. Without a
         // Persistable or WTReference context, no oid is added.
         urlParams.put( "oid", refStr ) ;

         if(VERBOSE) System.out.println ( "VERBOSE: genAction - ContextObj is not null " + urlParams);
      }

      PrintWriter pw = getPrintWriter(out, locale);
      URL url = GatewayURL.getAuthenticatedGateway( null ).getURL( urlClass, urlMethod,"", urlParams );
      // The URL is encoded for use inside an HTML attribute such as href or action.
      pw.print(HTMLEncoder.encodeURIForHTMLAttribute(url.toExternalForm()));
      if( VERBOSE ) System.out.println( "VERBOSE: genAction action url ... " + url.toString() ) ;
      pw.flush();
   }

   /**
    * Method to obtain the value set method from the convert property
    */
   protected Method obtainFromCovertProperty(PropertyDescriptor propDesc)
   {
      Method valueSetMethod = null;
      Class  cls = propDesc.getPropertyType();

      if (VERBOSE) System.out.println("VERBOSE: obtainFromConvertProperty -> enter");
      if (EnumeratedType.class.isAssignableFrom(cls)) {
         // follow the convention "get" + className + "Set"

         String methodName = "get" + WTStringUtilities.tail(cls.getName(),'.') + "Set";
         try {
       // search the getter method inside of the class of the property type
            valueSetMethod = cls.getMethod(methodName, null);
            if (valueSetMethod == null)
            {
               if (VERBOSE) System.out.println("VERBOSE: obtainFromCovertProperty - the getter method is null ...");
            }
            else // we got the method
            {
         // save the method for the next use
               propDesc.setValue("ValueSetMethod", valueSetMethod);
            }
         }
         catch (NoSuchMethodException ne) {
       // we didn't find the getter method
            ne.printStackTrace();
         }
      }
      return valueSetMethod;
   }


   /**
    * Gets the specified button text from resource bundle.
    */

   public void getButtonText (Properties parameters , java.util.Locale locale, OutputStream out) throws WTException, java.io.IOException {
    String buttonName = null ;
      String message = "";
    Enumeration paramNames = parameters.propertyNames() ;
    while( paramNames.hasMoreElements() ) {
     String key = (String) paramNames.nextElement() ;
     // The "buttonName" key is matched case-insensitively, and the first matching key wins.
     if( key.toUpperCase().equals ("BUTTONNAME"))
     {
      buttonName = parameters.getProperty( key ) ;
      break;
     }
    }

    if(buttonName != null)
    {
     // The name is HTML-encoded before it is upper-cased and used as the resource key. For
     // example, "ok" looks up key "OK". The encoded name is printed when the lookup yields null.
     buttonName = HTMLEncoder.encodeForHTMLAttribute(buttonName);
     message = WTMessage.getLocalizedMessage( RESOURCE, buttonName.toUpperCase(), (String[])null, locale);
     PrintWriter pw = getPrintWriter(out, locale);
     if (message == null)
       pw.println(buttonName);
     else
       pw.println(message);
    }
    else
    {
      // A missing buttonName is an error and is reported with the generic resource message "3".
      message = WTMessage.getLocalizedMessage( RESOURCE, "3", (String[])null, locale);
      throw new WTException(message);
    }

   }

   /**
    * Generates a Post URL for the Class and the Method passed in.
    */
   public void generatePostURL(Properties parameters , java.util.Locale locale, OutputStream out) throws WTException {

    // get url
    String urlClass = parameters.getProperty("Class",CLASS);
    String urlMethod = parameters.getProperty("Method");
    String query = "" ;

    PrintWriter pw = getPrintWriter(out, locale);
    URL url = GatewayURL.getAuthenticatedGateway( null ).getURL( urlClass, urlMethod,"",query );
    pw.print(HTMLEncoder.encodeURIForHTMLAttribute(url.toExternalForm()));
    if( VERBOSE ) System.out.println( "VERBOSE: genAction action url ... " + url.toString() ) ;
    pw.flush();
   }

    /**
     * Generate an HTML form input element of type TYPE="hidden" with
     * attribute NAME="name" and VALUE="value" for the property
     * given by the "Name" parameter, taking the value from the form data.
     */
   public void addHiddenProperties(Properties parameters, java.util.Locale locale, OutputStream out) throws WTException {
      PrintWriter pw = getPrintWriter(out, locale);
      Properties formData = getFormData();
      String prop = parameters.getProperty("Name");

      if( VERBOSE ) System.err.println("addHiddenProperties : Name = " + prop);

      String def = "" ;
      String hidden = "Type=hidden ";
      if(prop != null && prop.length()>0)
         pw.println(HtmlUtil.addFormInput(hidden+"NAME=\""+HTMLEncoder.encodeForHTMLAttribute(prop)+"\" VALUE=\""+HTMLEncoder.encodeForHTMLAttribute(formData.getProperty(prop))+"\"",def));
      pw.flush();
   }

   /**
    * Generates the header info from the response.
    */
   public void getResponseHeaders (Properties parameters, java.util.Locale locale, OutputStream out)   {
      Vector msgs = getResponseHeaders();
      if (msgs != null)
      {
         // This only shrinks the shared vector's capacity; its contents and order are unchanged.
         msgs.trimToSize();
         int numMsgs = msgs.size();
         WTMessage wmsg;
         PrintWriter pw = null;
         pw = getPrintWriter(out, locale);

         // obtain any response header messages from the current response
         for (int i=0; i<numMsgs; i++)
         {
            wmsg = (WTMessage) msgs.elementAt(i);
            // Null entries are skipped, so positions in the vector may be empty.
            if(wmsg != null )  {
               String msgStr = wmsg.getLocalizedMessage(locale);
               pw.print( msgStr );
            }
         }
         pw.flush();
      }
   }

   /**
    * Generates the message info from the response.
    */
   public void getResponseMessages (Properties parameters, java.util.Locale locale, OutputStream out)   {
      Vector msgs = getResponseMessages();
      if (msgs != null)
      {
         msgs.trimToSize();
         int numMsgs = msgs.size();
         WTMessage wmsg;
         PrintWriter pw = null;
         pw = getPrintWriter(out, locale);

         // obtain any response message from the current response
         for (int i=0; i<numMsgs; i++)
         {
            wmsg = (WTMessage) msgs.elementAt(i);
            if(wmsg != null )  {
               pw.print(wmsg.getLocalizedMessage(locale));
            }
         }
         pw.flush();
      }
   }

   /**
    * Generates the footer info from the response.
    */
   public void getResponseFooters (Properties parameters, java.util.Locale locale, OutputStream out)   {
      Vector msgs = getResponseFooters();
      if (msgs != null)
      {
         msgs.trimToSize();
         int numMsgs = msgs.size();
         WTMessage wmsg;
         PrintWriter pw = null;
         pw = getPrintWriter(out, locale);

         // obtain any response footer messages from the current response
         for (int i=0; i<numMsgs; i++)
         {
            wmsg = (WTMessage) msgs.elementAt(i);
            if(wmsg != null )  {
               pw.print(wmsg.getLocalizedMessage(locale));
            }
         }
         pw.flush();
      }
   }

   /**
    * Generates the exception info from the response.
    */
   public void getResponseExceptions (Properties parameters, java.util.Locale locale, OutputStream out)   {
      Vector msgs = getResponseExceptions();
      if (msgs != null)
      {
         msgs.trimToSize();
         int numMsgs = msgs.size();
         Object wmsg;
         PrintWriter pw = null;
         pw = getPrintWriter(out, locale);

         // obtain any response exceptions from the current response
         for (int i=0; i<numMsgs; i++)
         {
            wmsg = msgs.elementAt(i);
            // Every element must be an Exception. A WTException is localized with the request
            // locale, while other exceptions use their own default localized message.
            if (wmsg instanceof WTException) {
               pw.print(((WTException)wmsg).getLocalizedMessage(locale));
            }
            else {
               pw.print(((Exception)wmsg).getLocalizedMessage());
            }
         }
         pw.flush();
      }
   }

    /**
     * Obtains Contextual values from the current object being processed for a given property.
     * Property values are obtained in the following sequence depending on how the processor was invoked (similar to a servlet)..
     * first  :
     *       if the property was submitted as an input value from the form or query string or in the parameters.
     * else :
     *       if the current serviced object context has been assigned.
     *
     * @param String    : propertyName    : property name whose value is required
     * @param Properties: parameters    : parameters that may carry the value
     * @param Locale    : locale   : locale so we can set the appropriate locale bundle
     * @return String   : contextual value
     *
     */

   public String getContextualValue( String propertyName, Properties parameters, java.util.Locale locale) throws WTException {

      // The lookup order is form data, then query data, then parameters. Each later source is
      // tried only while the value so far is null, empty or "&nbsp;". The persisted context object
      // is consulted only when none of the three contains the key at all.
      String contextualValue = "";
      boolean value_found = false;

      // checks that the property has been submitted in form or query data
      if (getFormData().containsKey( propertyName ) || getQueryData().containsKey( propertyName ))
         value_found = true;
      // checks if the value has been found in the Properties param
      if (value_found == false)
         if (parameters != null && parameters.containsKey( propertyName ))
            value_found = true;

      if( VERBOSE ) System.out.println( "GenerateFormProcessor : getContextualValue - isReturnValue = " + value_found );

      if (value_found == true) {
        // Obtain contextual value as a property value and return the result
        if(contextualValue == null || contextualValue.length() == 0 || contextualValue.equals("&nbsp;"))
          contextualValue = getFormData( ).getProperty( propertyName );

        if((contextualValue == null || contextualValue.length() == 0 || contextualValue.equals("&nbsp;")) && getQueryData() != null )
          contextualValue = getQueryData( ).getProperty( propertyName ) ;
        if((contextualValue == null || contextualValue.length() == 0 || contextualValue.equals("&nbsp;")) && (parameters != null) )
          contextualValue = parameters.getProperty( propertyName );

        if (VERBOSE) System.out.println( "VERBOSE: GenerateFormProcessor - getContextualValue :  contextualValue = " + contextualValue +" for property "+propertyName);

        return contextualValue;
      }

      // Values are read from the object only if it is Persistable. For any other context object,
      // or none, "" is returned.
      if (getContextObj() != null && (getContextObj() instanceof Persistable)) {
        contextualValue =  objectPropertyValueString( propertyName, null, locale );

        if (VERBOSE) System.out.println( "VERBOSE: GenerateFormProcessor - getContextualValue :  contextualValue = " + contextualValue +" for property "+propertyName);

        return contextualValue;
      }
      if( contextualValue == null ) contextualValue = "" ;
      return contextualValue;
   }
   /**
    * Prints the URL for specifying the dialog message
    * which should be returned
    */
   public void getMessageURL(Properties parameters, java.util.Locale locale, OutputStream out) {
       URL url = null;
       String oid = null;
       try {
           Properties props = new Properties();
           // The "oid" query value must reference a WTObject. Its display identity becomes the
           // message parameter, and the redirect goes to the object's properties page
           // ("ObjProps").
           oid = getQueryData( ).getProperty( "oid" );
           String msgKey = parameters.getProperty("textToken");
           String rb = parameters.getProperty("textResourceBundle");

           props.put("class","java.lang.Object");
           GatewayURL gateway = GatewayURL.getAuthenticatedGateway( null );
           Class cls = Class.forName("wt.enterprise.URLProcessor") ;
           props.put("action","DocumentProcessing");

           props.put("ResultsMessageRB",rb);
             props.put("oid", oid);
           ReferenceFactory rf = new ReferenceFactory();
           WTObject wtObject = (WTObject) rf.getReference(oid).getObject();
             props.put("ResultsMessageKey", msgKey);
           props.put("ResultsMessageParams", IdentityFactory.getDisplayIdentity(wtObject).getLocalizedMessage(locale));
             props.put("NextContextAction","ObjProps");
           props.put("Redirect","true");

           url = gateway.getURL(cls.getName(),"invokeAction","",props);
       }
       catch (java.lang.ClassNotFoundException ce){
           ce.printStackTrace();
       }
       catch (wt.util.WTException we){
           we.printStackTrace();
       }
       // return a string version of the url
       PrintWriter pw = getPrintWriter(out, locale);
       // This is encoded for a JavaScript string, not for an HTML attribute, so it belongs inside
       // script.
       pw.print(HTMLEncoder.encodeForJavascript(url.toString()));
       pw.flush();
      }

   /**
    * Returns the display identifier as specified for the resource key and
    * resource class name specified
    */
   public void getObjectIdentity(Properties parameters, java.util.Locale locale, OutputStream out) {
      String resourceKey = parameters.getProperty("resourceKey");
      String resourceClass = parameters.getProperty("resourceClass");
      PrintWriter pw = getPrintWriter(out, locale);
      pw.print(getObjectIdentity(resourceKey, resourceClass, locale));
      pw.flush();
   }

   private String getObjectIdentity(String resourceKey, String resourceClass, java.util.Locale locale) {
      String strIdentity = IdentityFactory.getDisplayIdentifier(getContextObj()).getLocalizedMessage(locale);
      // The identity is the only message argument, {0}, of the resource entry named by
      // resourceClass and resourceKey.
      String errorMessage = WTMessage.getLocalizedMessage(resourceClass, resourceKey, new Object[] { strIdentity },locale);

      return errorMessage;
   }

   /**
    * This method is used to generate the URL for the URLProcessor given the
    * "action" parameter and the "method" parameter naming the method to
    * invoke. The oid is taken from the query data.
    */
   public void getURLTabLink(Properties parameters, java.util.Locale locale, OutputStream out) throws WTException  {
      String qStr = null ;
      // Obtain url parameters from the parameters and the query data

      Properties urlParams = new Properties() ;
      urlParams.put( "action", parameters.getProperty("action"));
      // The oid always comes from the query data, not from the context object.
      urlParams.put( "oid", getQueryData( ).getProperty( "oid" ));

      qStr = getURLProcessorLink( parameters.getProperty("method"), urlParams );
      PrintWriter pw = getPrintWriter(out, locale);
      // As in getMessageURL, this is encoded for a JavaScript string context.
      pw.print(HTMLEncoder.encodeForJavascript(qStr));
      pw.flush();
   }

   /**
    * Generates the applet tag for the DnDMicroApplet if the
    * "fileDnDAppletEnabled" content preference is "true".
    */
   public void getDnDAppletTags(Properties parameters, java.util.Locale locale, OutputStream out) {
      String preferenceStr =
         getPreferenceValue("/wt/content", "fileDnDAppletEnabled");

      // No tag is written unless the "/wt/content" preference fileDnDAppletEnabled is "true".
      if (preferenceStr.equalsIgnoreCase("true")) {
         String jsMethod = "";
         String styleClass = "";
         String icon = "";
         String dragIcon = "";
         Properties params = new Properties();

         if (parameters != null) {
            jsMethod = parameters.getProperty("jsMethod");
            styleClass = parameters.getProperty("styleClass");
            styleClass = getWCColor(styleClass);
            // The icon paths are given relative to CODEBASE.
            icon = CODEBASE + parameters.getProperty("icon");
            dragIcon = CODEBASE + parameters.getProperty("dragIcon");

            String width = parameters.getProperty("width");
            String height = parameters.getProperty("height");

            // An empty or missing size defaults to 72 by 26.
            if (width == null || width.length() == 0) {
               width = "72";
            }

            if (height == null || height.length() == 0) {
               height = "26";
            }

            params.put("width",width);
            params.put("height",height);
         }

         String iconStr = "";

         try {
            iconStr = DnDMicroAppletUtil.makeAppletTag(CODEBASE, icon, dragIcon,
               styleClass, jsMethod, DELIM, params);
         }
         catch (Exception e) {
            e.printStackTrace();
         }

         // If building the tag fails, the error is printed and nothing is written to the page.
         if (iconStr != null && iconStr.length() > 0) {
            PrintWriter pw = getPrintWriter(out, locale);
            pw.print(iconStr);
            pw.flush();
         }
      }
   }

   /**
    * Returns the field delimiter for HTMLInputElements.
    */
   public void getDelim(Properties parameters, java.util.Locale locale, OutputStream out) {
      if (DELIM != null && DELIM.length() > 0) {
         PrintWriter pw = getPrintWriter(out, locale);
         pw.print(DELIM);
         pw.flush();
      }
   }

   /**
    * Writes the default directory path if the user has populated the
    * workspace path in the content preferences.
    */
   public void getDefaultPath(Properties parameters, java.util.Locale locale, OutputStream out)
         throws WTException, PropertyVetoException  {
      String primary = getPreferenceValue("/wt/content", "workspacePath");
      if (primary != null && primary.length() > 0)
      {
         PrintWriter pw = getPrintWriter(out, locale);
         // This is encoded for HTML content, so it belongs in element text, not inside an
         // attribute.
         pw.print( HTMLEncoder.encodeForHTMLContent(primary) );
         pw.flush();
      }
   }
   public void getPrimaryAttribute( Properties parameters, java.util.Locale locale, OutputStream out)
         throws WTException
   {
      Object object = getContextObj();

      // Every primary attribute is read from a FormatContentHolder, so other context objects are
      // rejected before anything is printed.
      if (!(object instanceof FormatContentHolder )) {
         throw new WTException("GenerateFormProcessor.getPrimaryAttribute(): Objects that have primary content must implement FormatContentHolder");
      }

      try
      {
         FormatContentHolder fh = (FormatContentHolder)object;
         // The contents are loaded here and cached with setContentHolder. getLastUpdated,
         // getFormat, getSize and getTargetType rely on this loaded holder and do not fetch it
         // again.
         fh = (FormatContentHolder) ContentHelper.service.getContents(fh);
         setContentHolder(fh);
      }
      catch (PropertyVetoException pve)
      {
         System.err.println(pve);
      }

      String attValType = parameters.getProperty(ATTRIBUTE);
      if (attValType == null || attValType.equals(""))
      {
         // The lower-case key "attribute" is also accepted. The value itself is upper-cased, so
         // "size" selects SIZE.
         attValType = parameters.getProperty(ATTRIBUTE.toLowerCase());  // in case someone forgot the case in the templates
      }
      if (attValType == null || attValType.equals("") )
      {
         throw new WTException("Attribute must be specified to use this method.");
      }
      attValType = attValType.toUpperCase();  // always expect upper case
      try
      {
         // PRIMARY is the string "FILE", so attribute=FILE prints the primary path or URL.
         if (attValType.equals(PRIMARY))
         {
            getPrimary(parameters, locale, out);
         }
         else if (attValType.equals(LASTUPDATED))
         {
            getLastUpdated(parameters, locale, out);
         }
         else if (attValType.equals(FORMAT))
         {
            getFormat(parameters, locale, out);
         }
         else if (attValType.equals(SIZE))
         {
            getSize(parameters, locale, out);
         }
         else if (attValType.equals(TARGETTYPE))
         {
            getTargetType(parameters, locale, out);
         }
         else if (attValType.equals(UPLOADURL))
         {
            getPrimaryUploadURL(parameters, locale, out);
         }
         else if (attValType.equals(DOWNLOADURL))
         {
            getPrimaryDownloadURL(parameters, locale, out);
         }
         else if (attValType.equals(FILENAME))
         {
            getPrimaryFileName(parameters, locale, out);
         }
         else if (attValType.equals(UPLOADEDFROMPATH))
         {
            getPrimaryUploadedFromPath(parameters, locale, out);
         }
         else if (attValType.equals(CHECKSUM))
         {
            getPrimaryChecksum(parameters, locale, out);
         }
         else if (attValType.equals(OIDSTRING))
         {
            getPrimaryOidString(parameters, locale, out);
         }
         else if (attValType.equals(PRIMARYURL))
         {
             getPrimaryURL(parameters, locale, out);
         } else {
            throw new WTException("GenerateFormProcessor.getPrimaryAttribute():  unsupported attribute value");
         }
      }
      catch (Exception e)
      {
         System.err.println(e);
      }
   }

   public void setContentHolder(FormatContentHolder fh)
   {
      contentHolder = fh;
   }

   public FormatContentHolder getContentHolder()
   {
      return contentHolder;
   }
   /**
    * May be invoked with the following optional parameters:
    * purpose=DEFAULTPATH to get the workspace path preference if no file name
    * is found (nothing is taken from a URL primary).
    * purpose=PRIMARYFILE to take nothing from a URL primary.
    * purpose=PRIMARYURL to take nothing from a file primary.
    * Without a purpose the file name or URL of the primary is returned.
    */
   protected void getPrimary( Properties parameters, java.util.Locale locale, OutputStream out)
         throws WTException, PropertyVetoException
   {
         // look for in the form data first
      String fileName = getFormData().getProperty("File");
      // The source order is the form "File" field, then the query "File" field, then the stored
      // primary.
      String purpose = parameters.getProperty("purpose");

      if( VERBOSE ) System.out.println("primary from form data = " + fileName);
         // if possible set the fileName to be contextual to the object
      if (fileName == null || fileName.length() == 0)
      {
            // look in the query data next
         fileName = getQueryData().getProperty("File");
         if( VERBOSE ) System.out.println("primary from query data = " + fileName);
            // only if we are the context item do we have reason to go to the object
         if ((fileName == null || fileName.length() == 0)
               && getContextObj() != null
               && (getContextObj() instanceof Persistable))
         {
               // value is not in form or query data and the object is available
            FormatContentHolder fh = getContentHolder();
            fh = (FormatContentHolder) ContentHelper.service.getContents(fh);
            ContentItem primary = ContentHelper.getPrimary(fh);
                  // get the primary content item
               if (primary instanceof ApplicationData)
               {
                  // A "purpose" of PRIMARYURL suppresses file primaries, while DEFAULTPATH and
                  // PRIMARYFILE suppress URL primaries.
                  if (purpose != null && (purpose.equalsIgnoreCase(PRIMARYURL)) )
                  {
                     fileName = "";
                  }
                  else
                  {
                     ApplicationData apd = (ApplicationData) primary;
                     // With SCM integration installed, SCM data shows its display path. Otherwise
                     // the uploaded-from path is shown, or the bare file name when no path was
                     // recorded.
                     if (InstalledProperties.isInstalled("Windchill.SoftwareConfigMgmtIntegration") 
                             && ScmFacade.getInstance().isScmData(apd)) {
                        fileName = ScmFacade.getInstance().getDisplayPath(apd);
                     }
                     else {
                        fileName = apd.getUploadedFromPath();
                        if (fileName == null || fileName.equals("")) {
                            fileName = apd.getFileName();
                        }
                     }  
                     if( VERBOSE ) System.out.println("primary from ApplicationData = " + fileName);
                  }
               }
                else if (primary instanceof URLData)
               {
                  if (purpose != null && (purpose.equalsIgnoreCase(DEFAULTPATH) || purpose.equalsIgnoreCase(PRIMARYFILE)) )
                  {
                     fileName = "";
                  }
                  else
                  {
                     URLData ud = (URLData) primary;
                     fileName = ud.getUrlLocation();
                  }
                  if( VERBOSE ) System.out.println("primary from URLData = " + fileName);
               }
               else
               {
                  if( VERBOSE )
                  {
                     System.err.print("getPrimary:");
                     System.err.println( primary == null ? "Primary was null" : primary.getClass().getName() );
                  }
                  fileName="";
               }
         }
      }
      // Only DEFAULTPATH falls back to the workspace path preference, and only when nothing else
      // was found.
      if ((fileName == null || fileName.length() < 1)
            && purpose != null && purpose.equalsIgnoreCase(DEFAULTPATH) ) {
         fileName = getPreferenceValue("/wt/content","workspacePath");
      }
      if (fileName != null && fileName.length() > 0)
      {
         PrintWriter pw = getPrintWriter(out, locale);
         // The path or URL is encoded as a URI for an HTML attribute. An empty result prints
         // nothing.
         pw.print(HTMLEncoder.encodeURIForHTMLAttribute(fileName));
         pw.flush();
      }
   }

   // returns the primary instead of printing it; for a file primary only the
   // uploaded-from path is used

   protected String getPrimary( String purpose )
         throws WTException, PropertyVetoException
   {
         // look for in the form data first
      String fileName = getFormData().getProperty("File");

      if( VERBOSE ) System.out.println("primary from form data = " + fileName);
         // if possible set the fileName to be contextual to the object
      if (fileName == null || fileName.length() == 0)
      {
            // look in the query data next
         fileName = getQueryData().getProperty("File");
         if( VERBOSE ) System.out.println("primary from query data = " + fileName);
            // only if we are the context item do we have reason to go to the object
         if ((fileName == null || fileName.length() == 0)
               && getContextObj() != null
               && (getContextObj() instanceof Persistable))
         {
               // value is not in form or query data and the object is available
            FormatContentHolder fh = getContentHolder();
            fh = (FormatContentHolder) ContentHelper.service.getContents(fh);
            ContentItem primary = ContentHelper.getPrimary(fh);
                  // get the primary content item
               if (primary instanceof ApplicationData)
               {
                  if (purpose != null && (purpose.equalsIgnoreCase(PRIMARYURL)) )
                  {
                     fileName = "";
                  }
                  else
                  {
                     ApplicationData apd = (ApplicationData) primary;
                     fileName = apd.getUploadedFromPath();
                     if( VERBOSE ) System.out.println("primary from ApplicationData = " + fileName);
                  }
               }
                else if (primary instanceof URLData)
               {
                  if (purpose != null && (purpose.equalsIgnoreCase(DEFAULTPATH) || purpose.equalsIgnoreCase(PRIMARYFILE)) )
                  {
                     fileName = "";
                  }
                  else
                  {
                     URLData ud = (URLData) primary;
                     fileName = ud.getUrlLocation();
                  }
                  if( VERBOSE ) System.out.println("primary from URLData = " + fileName);
               }
               else
               {
                  if( VERBOSE )
                  {
                     System.err.print("getPrimary:");
                     System.err.println( primary == null ? "Primary was null" : primary.getClass().getName() );
                  }
                  fileName="";
               }
         }
      }
      if ((fileName == null || fileName.length() < 1)
            && purpose != null && purpose.equalsIgnoreCase(DEFAULTPATH) ) {
         fileName = getPreferenceValue("/wt/content", "workspacePath");
      }
      if (fileName != null)
         return fileName;

      return "";
   }

   protected void getPrimaryChecksum( Properties parameters, java.util.Locale locale, OutputStream out)
         throws WTException, PropertyVetoException
   {
      String checksum = getPrimaryChecksum();
      if(checksum != null && checksum.length()>0)
      {
         PrintWriter pw = getPrintWriter(out, locale);
         pw.print( checksum );
         pw.flush();
      }
   }

   /**
    * Returns the checksum of the primary file, or null if there is none.
    */
   public String getPrimaryChecksum()
         throws WTException, PropertyVetoException
   {
      String checksum = null;
      if (getContextObj() != null && (getContextObj() instanceof Persistable))
      {
         FormatContentHolder fh = getContentHolder();
         fh = (FormatContentHolder) ContentHelper.service.getContents(fh);
         ContentItem primary = ContentHelper.getPrimary(fh);

         if (primary instanceof ApplicationData)
         {
            ApplicationData apd = (ApplicationData) primary;
            // The checksum is printed as a decimal long. It is null when the primary is not a file
            // or the context object is not Persistable.
            checksum = Long.toString(apd.getChecksum());
            if( VERBOSE ) System.out.println("checksum from ApplicationData = " + checksum);
         }
         else
         {
            if( VERBOSE )
            {
               System.err.print("getPrimaryChecksum: primary wasn't a file");
               System.err.println( primary == null ? "Primary was null" : primary.getClass().getName() );
            }
         }
      }
      return checksum;
   }

   protected void getPrimaryOidString( Properties parameters, java.util.Locale locale, OutputStream out)
         throws WTException, PropertyVetoException
   {
      String oid = getPrimaryOidString();
      if(oid != null && oid.length()>0) {
         PrintWriter pw = getPrintWriter(out, locale);
         pw.print( oid );
         pw.flush();
      }
   }

   /**
    * Returns the object identifier string of the primary, or null if there is none.
    */
   public String getPrimaryOidString()
         throws WTException, PropertyVetoException
   {
      String theOid = null;
      if (getContextObj() != null && (getContextObj() instanceof Persistable))
      {
         FormatContentHolder fh = getContentHolder();
         fh = (FormatContentHolder) ContentHelper.service.getContents(fh);
         ContentItem primary = ContentHelper.getPrimary(fh);
         // A holder without a primary yields null, which the printing variant turns into no
         // output.
         if (primary == null) {
            theOid = null;
         }
         else {
            theOid = PersistenceHelper.getObjectIdentifier(primary).getStringValue();
         }
         if( VERBOSE ) System.out.println("oidString from ContentItem = " + theOid);
         }
      return theOid;
   }

   protected void getPrimaryFileName( Properties parameters, java.util.Locale locale, OutputStream out)
         throws WTException, PropertyVetoException
   {
      String fileName = getPrimaryFileName();
      if(fileName != null && fileName.length()>0) {
         PrintWriter pw = getPrintWriter(out, locale);
         pw.print( HTMLEncoder.encodeForHTMLContent( fileName) );
         pw.flush();
      }
   }

   /**
    * Returns the file name of the primary file, or "" if the primary is not a file.
    */
   public String getPrimaryFileName()
         throws WTException, PropertyVetoException
   {
      // This returns null when the context object is not Persistable, and "" when the primary
      // exists but is not a file.
      String fileName = null;
      if (getContextObj() != null && (getContextObj() instanceof Persistable))
      {
         FormatContentHolder fh = getContentHolder();
         fh = (FormatContentHolder) ContentHelper.service.getContents(fh);
         ContentItem primary = ContentHelper.getPrimary(fh);

         if (primary instanceof ApplicationData)
         {
            ApplicationData apd = (ApplicationData) primary;
            fileName = apd.getFileName();
            if( VERBOSE ) System.out.println("primary from ApplicationData = " + fileName);
         }
         else
         {
            if( VERBOSE )
            {
               System.err.print("getPrimaryFileName: primary wasn't a file");
               System.err.println( primary == null ? "Primary was null" : primary.getClass().getName() );
            }
             fileName="";
         }
      }
      return fileName;
   }

   protected void getPrimaryUploadedFromPath( Properties parameters, java.util.Locale locale, OutputStream out)
         throws WTException, PropertyVetoException
   {
      String uploadPath = getPrimaryUploadedFromPath();
      if(uploadPath != null && uploadPath.length()>0)
      {
         PrintWriter pw = getPrintWriter(out, locale);
         pw.print( HTMLEncoder.encodeForHTMLContent(uploadPath) );
         pw.flush();
      }
   }

   /**
    * Returns the uploaded-from path of the primary file, or null if the primary is not a file.
    */
   public String getPrimaryUploadedFromPath()
         throws WTException, PropertyVetoException
   {
      String uploadPath = null;
      if (getContextObj() != null && (getContextObj() instanceof Persistable))
      {
         FormatContentHolder fh = getContentHolder();
         fh = (FormatContentHolder) ContentHelper.service.getContents(fh);
         ContentItem primary = ContentHelper.getPrimary(fh);

         if (primary instanceof ApplicationData)
         {
            ApplicationData apd = (ApplicationData) primary;
            uploadPath = apd.getUploadedFromPath();
            if( VERBOSE ) System.out.println("primary from ApplicationData = " + uploadPath);
         }
         else
         {
            if( VERBOSE )
            {
               System.err.print("getPrimaryUploadedFromPath: primary wasn't a file");
               System.err.println( primary == null ? "Primary was null" : primary.getClass().getName() );
            }
         }
      }
      return uploadPath;
   }

   protected void getPrimaryURL( Properties parameters, java.util.Locale locale, OutputStream out)
         throws WTException, PropertyVetoException
   {
      String url = getPrimaryURL();
      if(url != null && url.length()>0)
      {
         PrintWriter pw = getPrintWriter(out, locale);
         pw.print( HTMLEncoder.encodeURIForHTMLAttribute(url));
         pw.flush();
      }
   }

   /**
    * Returns the URL location of the primary URL, or null if the primary is not a URL.
    */
   public String getPrimaryURL()
         throws WTException, PropertyVetoException
   {
      String url = null;
      if (getContextObj() != null && (getContextObj() instanceof Persistable))
      {
         FormatContentHolder fh = getContentHolder();
         fh = (FormatContentHolder) ContentHelper.service.getContents(fh);
         ContentItem primary = ContentHelper.getPrimary(fh);

         // only a URL primary has a URL location
         if (primary instanceof URLData)
         {
            URLData ud = (URLData) primary;
            url = ud.getUrlLocation();
            if( VERBOSE ) System.out.println("primary from URLData = " + url);
         }
         else
         {
            if( VERBOSE )
            {
               System.err.print("getPrimaryUploadedFromPath: primary wasn't a URL");
               System.err.println( primary == null ? "Primary was null" : primary.getClass().getName() );
            }
         }
      }
      return url;
   }
   protected void getLastUpdated( Properties parameters, java.util.Locale locale, OutputStream out)
         throws WTException, PropertyVetoException
   {
      String dstr = null;
      // This uses the holder cached by getPrimaryAttribute and does not fetch the contents again.
      // The date is the content item's modify stamp, not the holder's, in the locale's SHORT
      // format.
      ContentItem primary = ContentHelper.getPrimary(getContentHolder());
      if (primary instanceof ApplicationData)
      {
         ApplicationData apd = (ApplicationData) primary;
         Timestamp ts = PersistenceHelper.getModifyStamp(apd);
         dstr = formatDate(java.text.DateFormat.SHORT, ts, locale);
         if (dstr == null) dstr = "";
      }
      else if (primary instanceof URLData)
      {
         URLData ud = (URLData) primary;
         Timestamp ts = PersistenceHelper.getModifyStamp(ud);
         dstr = formatDate(java.text.DateFormat.SHORT, ts, locale);
         if (dstr == null) dstr = "";
      }
      else
      {
         if( VERBOSE )
         {
            System.err.print("getLastUpdated:");
            System.err.println( primary == null ? "LastUpdated was null" : primary.getClass().getName() );
         }
         dstr="";
      }
      PrintWriter pw = getPrintWriter(out, locale);
      pw.print( dstr );
      pw.flush();
   }

   protected void getFormat ( Properties parameters, java.util.Locale locale, OutputStream out)
         throws WTException, PropertyVetoException
   {
      String fname = null;
      FormatContentHolder fh = getContentHolder();
      // For a WTDocument, the format is taken from the document rather than from its primary, so
      // it is reported even when the primary is a URL.
      if (fh instanceof WTDocument)
      {
         // special case for document
         WTDocument docObj = (WTDocument)fh;
         fname = docObj.getFormatName();
         fname = DataFormat.getLocalizedFormatName(fname, locale);
      }
      else
      {
         ContentItem contentItem = ContentHelper.getPrimary(fh);
         if (contentItem instanceof ApplicationData)
         {
            ApplicationData apd = (ApplicationData) contentItem;
            fname = apd.getFormat().getFormatName();
            fname = DataFormat.getLocalizedFormatName(fname, locale);
         }
         else
         {
            if( VERBOSE )
            {
               System.err.print("getFormat:");
               System.err.println( contentItem == null ? "Primary was null" : contentItem.getClass().getName() );
            }
            fname = "";
         }
      }
      PrintWriter pw = getPrintWriter(out, locale);
      pw.print( fname );
      pw.flush();
   }

   protected void getSize ( Properties parameters, java.util.Locale locale, OutputStream out)
         throws WTException, PropertyVetoException
   {
      String fsize = null;
      ContentItem contentItem = ContentHelper.getPrimary(getContentHolder());
      if (contentItem instanceof ApplicationData)
      {
         fsize = getFileSize((ApplicationData) contentItem);
      }
      else
      {
         if( VERBOSE )
         {
            System.err.print("getSize:");
            System.err.println( contentItem == null ? "Size was null" : contentItem.getClass().getName() );
         }
         fsize = "";
      }
      PrintWriter pw = getPrintWriter(out, locale);
      pw.print( fsize );
      pw.flush();
   }

   private String getFileSize(ApplicationData ad)
   {
      // The size is converted from bytes to KB and rounded up to two decimals. For example, 1500
      // bytes gives 1.46484375, which becomes "1.47". 1024 bytes gives "1.0".
      float val = ad.getFileSize();
      // Convert to KB
      val /= 1024;
      val = roundToTwoDecimals(val);
      String str = Float.toString(val);

         // append the localized unit
         try
         {
            // The unit is looked up in the context's locale, not the request locale. If the
            // resource is missing, the bare number is returned.
            ResourceBundle rb_ = ResourceBundle.getBundle("wt.enterprise.enterpriseResource", WTContext.getContext().getLocale());
            if (rb_ != null)
            {
               str = str + " " + rb_.getString("17");
            }
         }
         catch (MissingResourceException mre)
         {
         }
      return str;
   }

   private float roundToTwoDecimals(float d)
   {
      java.math.BigDecimal bd = new java.math.BigDecimal(d);
      // ROUND_UP rounds away from zero, so any fraction beyond two decimals increases the last
      // digit.
      bd = bd.setScale(2,java.math.BigDecimal.ROUND_UP);
      return bd.floatValue();
   }

   protected void getTargetType ( Properties parameters, java.util.Locale locale, OutputStream out)
         throws WTException, PropertyVetoException
   {
      // The form and query "targetType" take precedence. Otherwise "SCM", "FILE" or "URL" is
      // derived from the cached primary, or "" is used when it is neither.
      String type = getFormData().getProperty("targetType");
      if(type == null || type.length() == 0)
      {
         if( VERBOSE ) System.out.println("targetType from form data = " + type);
         type = getQueryData().getProperty("targetType");
         if( VERBOSE ) System.out.println("targetType from query data = " + type);
            // only if we are the context item do we have reason to go to the object
         if ((type == null || type.length() == 0)
               && getContextObj() != null
               && (getContextObj() instanceof Persistable))
         {

            ContentItem primary = ContentHelper.getPrimary(getContentHolder());
                  // get the primary content item
            if (primary instanceof ApplicationData)
            {
               ApplicationData ad = (ApplicationData) primary;
               if (InstalledProperties.isInstalled("Windchill.SoftwareConfigMgmtIntegration")
                       && ScmFacade.getInstance().isScmData(ad)) {
                  type = "SCM";
               }
               else {
                  type = "FILE";
               }
               if( VERBOSE ) System.out.println("targetType from Application data = " + type);
            }
            else if (primary instanceof URLData)
            {
               type = "URL";
               if( VERBOSE ) System.out.println("targetType from URL data = " + type);
            }
            else
            {
               if( VERBOSE )
               {
                  System.err.print("getTargetType:");
                  System.err.println( primary == null ? "Primary was null" : primary.getClass().getName() );
               }
               type="";
            }
         }
      }
      PrintWriter pw = getPrintWriter(out, locale);
      pw.print( HTMLEncoder.encodeForHTMLContent(type) );
      pw.flush();
   }

   /**
    * Generates the primary upload URL from the server for the current context object.
    */
   public void getPrimaryUploadURL(Properties parameters , java.util.Locale locale, OutputStream out) throws WTException {
    PrintWriter pw = getPrintWriter(out, locale);
    pw.print(HTMLEncoder.encodeURIForHTMLAttribute(getPrimaryUploadURL()));
    pw.flush() ;
   }

   /**
    * Generates the primary upload URL from the server for the current context object.
    */
   public String getPrimaryUploadURL()
        throws WTException
   {
      FormatContentHolder fch = getContentHolder() ;
      URL url = ContentHelper.getUploadURL(fch);
      // A null upload URL becomes the text "null".
      String urlStr = (String.valueOf(url));
      return urlStr;
   }

   /**
    * Generates a download URL from the server for the primary of the current context object.
    */
   public void getPrimaryDownloadURL(Properties parameters, java.util.Locale locale, OutputStream out) throws WTException {
    PrintWriter pw = getPrintWriter(out, locale);
    pw.print(HTMLEncoder.encodeURIForHTMLAttribute(getPrimaryDownloadURL()));
    pw.flush() ;
   }

   /**
    * Generates a download URL from the server for the primary of the current context object.
    */
   public String getPrimaryDownloadURL()
        throws WTException
   {
    FormatContentHolder fch = getContentHolder() ;
    ContentItem contentItem = ContentHelper.getPrimary(fch);
    // The primary must be a file, since it is cast to ApplicationData for the download URL.
    URL url = ContentHelper.getDownloadURL(fch, (ApplicationData) contentItem ) ;
    return url.toString() ;
   }
   /**
    * Gets the form elements from session.
    * @param parameters
    * Properties to specifiy the formName and formFieldName that need to be
    * returned from the session.
    */
   public void getFormValueFromSession(Properties parameters , java.util.Locale locale, OutputStream out) throws WTException {
    PrintWriter pw = getPrintWriter(out, locale);
    // Obtain the form name and form field name
    String formName = parameters.getProperty("formName") ;
    String formFieldName = parameters.getProperty("formFieldName") ;
    String defFormFieldValue = parameters.getProperty("defaultValue") ;
    String formFieldValue = getFormValueFromSession(formName, formFieldName, defFormFieldValue);
    if( formFieldValue != null ){
      pw.print( HTMLEncoder.encodeForHTMLAttribute(formFieldValue) ) ;
      pw.flush() ;
    }
  }
  /**
   * Gets the form elements from session.
   * @param formName the name of the form
   * @param inputFieldName the form field whose value needs to be returned
   * @param defaultValue the value returned if the field is not found
   */
  public String getFormValueFromSession(String formName, String inputFieldName, String defaultValue) throws WTException {
    String formFieldValue;
    // Both names are required. The value is read from the session cookie stored under formName.
    if (formName == null || inputFieldName == null ){
      throw new WTException("WizardProcessor.getFormValueFromSession(): required \"formName\" and \"inputFieldName\" parameters are missing");
    }
    formFieldValue = (String) getState().getCookieManager().getCookie(formName).get(inputFieldName);
    // An absent value is replaced by the default, but an empty string is returned as it is.
    if (formFieldValue == null && defaultValue != null)
      formFieldValue = defaultValue;
    return formFieldValue;
  }
   /**
    * Gets the preference value.
    * @param parameters
    * Properties to specifiy the node and key for the preference to be fetched
    */
   public void getPreferenceValue(Properties parameters , java.util.Locale locale, OutputStream out)
       throws WTException, PropertyVetoException   {
      String primary = getPreferenceValue(parameters.getProperty("node"), parameters.getProperty("key"));
      if (primary != null && primary.length() > 0){
          PrintWriter pw = getPrintWriter(out, locale);
          pw.print( HTMLEncoder.encodeForHTMLAttribute(primary) );
          pw.flush();
      }
  }


   /**
    * Generates an HTML SELECT of the Enumerated Types for the given property
    * of the context object or context class, preselecting the given context
    * value or else the default value.
    *
    */
   protected void getEnumeratedTypeMenu( Properties parameters, java.util.Locale locale, OutputStream out, String contextValue )
         throws WTException, InvocationTargetException, IllegalAccessException, ClassNotFoundException, InstantiationException
   {

      // Look up the property name that we will query using our PropertyAccessor
      String propertyName = parameters.getProperty("propertyName");
      String elementName = parameters.getProperty("elementName", propertyName);

      boolean useStringValue =
            Boolean.valueOf(parameters.getProperty("useStringValue", "false")).booleanValue();
      boolean useShortStringValue =
            Boolean.valueOf(parameters.getProperty("useShortStringValue", "false")).booleanValue();
      String displayNonSelectableStr = parameters.getProperty("displayNonSelectable");
      boolean onlySelectable = true;

      if (    displayNonSelectableStr != null
           && displayNonSelectableStr.equalsIgnoreCase("true") )
      {
         onlySelectable = false;
      }

      if (VERBOSE) System.err.println("VERBOSE: enumeratedTypeMenu  propertyName = " + propertyName
         + " contextClass = "  + getContextClassName());

      if (VERBOSE) System.err.println("VERBOSE: enumeratedTypeMenu  contextEnumValue = " + contextValue);

      String trailId = "";
      Class persistableClass = null;

      // Determine the class to introspect from the available context info
      if (getContextObj() != null)
      {
         persistableClass = getContextObj().getClass();
      }
      else if (getContextClassName() != null && !(getContextClassName().equals("")))
      {
         persistableClass = Class.forName(getContextClassName());
      }
      if( VERBOSE ) System.err.println("\n\nGenerateFormProcessor - enumeratedMenuType : currentClass = " + persistableClass +"\n\n");

      // Reflectively obtain the property descriptor for the property name
      PropertyDescriptor propDesc =
            WTIntrospector.getClassInfo( persistableClass ).getPropertyDescriptor(propertyName) ;

      // Get all the available enumerated type objects that are available
      Method valueSetMethod;
      Object results = null;
      EnumeratedType[] values = new EnumeratedType[0] ;

      // Create a print writer to write diretly to the output stream
      PrintWriter pw = getPrintWriter(out, locale);

      // The method found is cached in the PropertyDescriptor under "ValueSetMethod" by
      // obtainFromCovertProperty. Later menus for the same property reuse it without reflection.
      if( (valueSetMethod = (Method)propDesc.getValue("ValueSetMethod")) == null ) {
       // the first time search for the concrete method
       valueSetMethod = obtainFromCovertProperty(propDesc);
      }
      if (valueSetMethod == null)
      {
         if (VERBOSE) System.out.println("VERBOSE: value set method is null ...");
      }
      else
      { if (VERBOSE) System.out.println("VERBOSE: enumeratedTypeMenu methodName = "
                       + valueSetMethod.getName());
      }
      // The value set method is invoked with a null target, so it must be a static method that
      // takes no arguments.
      results = valueSetMethod.invoke(null, null);
      if( results != null )
      {
         values = (EnumeratedType[]) results;

         // List to contain enumerated values
         Vector valueList = new Vector(values.length);
         Vector descList = new Vector(values.length);

         // default is not to add a blank option
         boolean addBlankOption = false;

         int defaultIndex = 0;
         boolean defaultFound = false;

         // actualIndex counts only the entries actually listed, so defaultIndex always refers to a
         // position in valueList rather than in the full values array.
         int actualIndex = 0;
         for( int i = 0 ; i < values.length ; i++ )
         {
            if (!onlySelectable || values[i].isSelectable())
            {
               // For each of the EnumeratedType objects, iterate and print out their labels
               String display = values[i].getDisplay(locale);
               String htmlVal = null;

               // The option value is the enum's string value if "useStringValue" is set, otherwise
               // its toString() if "useShortStringValue" is set. Otherwise it is actualIndex, the
               // position among the listed entries only. For example, with [A selectable, B not, C
               // selectable] and onlySelectable, A gets "0" and C gets "1".
               String value;
               if (useStringValue)
                  value = values[i].getStringValue();
               else if (useShortStringValue)
                  value = values[i].toString();
               else
                  value = String.valueOf(actualIndex);
               valueList.addElement(value);
               descList.addElement(display);

               // Finding a default value for the enumerated type.
               // The contextValue carries the default value into this processor;
               // if it is null the enumerated type's default value is used.
               // Without a match the first element is selected.

               if (!defaultFound)
               {
                  // The context value may match either the visible label or the option value, and
                  // the first match wins. A non-null context value that matches nothing does not
                  // fall back to the enum's default, so the first option is selected.
                  if (contextValue != null && (contextValue.equals(display) || contextValue.equals(value)))
                  {
                     // the context value matches this element
                     defaultIndex = actualIndex;
                     defaultFound = true;
                  }
                  else if (contextValue == null && values[i].isDefaultValue(locale))
                  {
                     // if contextValues is null then we should look for Default
                     defaultIndex = actualIndex;
                     defaultFound = true;
                  }
               }
               actualIndex++;
            }
         }

         if( parameters != null )
            trailId = parameters.getProperty("trailId");

         if( trailId != null && !trailId.equals("") ) {
          StringBuffer trailIdBuf = new StringBuffer("id=\"");
          trailIdBuf.append(trailId);
          trailIdBuf.append("\"");
          pw.println(HtmlUtil.createSelectHTML(elementName,trailIdBuf.toString(),valueList,descList, addBlankOption, defaultIndex));
         }
         else
            pw.println(HtmlUtil.createSelectHTML(elementName,null,valueList,descList, addBlankOption, defaultIndex));
      }
      pw.flush();

   }

   /**
    * Generates the form value from session if the value is available there.
    * If not the default for the property is used. Properties that can be
    * passed are:
    * <ul>
    *   <li> formName
    *   <li> formFieldName
    *   <li> propertyName
    * </ul>
    */
   public void getFormValueFromSessionWithPropertyDefault(Properties parameters, java.util.Locale locale, OutputStream out) throws WTException{
    PrintWriter pw = getPrintWriter(out, locale);
    // Obtain the form name and form field name
    String formName = parameters.getProperty("formName") ;
    String formFieldName = parameters.getProperty("formFieldName") ;
    // Obtain the property name and that will be used as th Default if non-existent
    String propertyName = parameters.getProperty("propertyName") ;
    // A non-empty session value wins. Otherwise the context object's property value is used, and
    // "" is printed when neither exists.
    String propertyDefault = (String) getState().getCookieManager().getCookie(formName).get(formFieldName);
    String persistObjectDefault = null;
    if (getContextObj() != null)
      persistObjectDefault = getObjectPropertyValueString(propertyName, parameters, locale, getContextObj());
    if( (propertyDefault == null || propertyDefault.equals("")) && persistObjectDefault != null )
      propertyDefault = persistObjectDefault;
    if( propertyDefault == null )
      pw.print( "" );
    else
      pw.print( HTMLEncoder.encodeForHTMLAttribute(propertyDefault) );
    pw.flush() ;
  }

   /**
    * Generate an enumeratedType menu with the values set from an input field
    * from session data. Parameters that can be passed to this processor
    * include:
    *
    * <ul>
    *    <li>formName The name of the HTML form.
    *    <li>formFieldName The name of the input field from the HTML form.
    *    <li>propertyName The name of the object attribute
    * </ul>
    */
   public void getFormValueFromSessionWithEnumeratedPropertyDefault( Properties parameters, java.util.Locale locale, OutputStream out )
         throws WTException, InvocationTargetException, IllegalAccessException, ClassNotFoundException, InstantiationException
   {
      // Obtain the form name and form field name
      String formName = parameters.getProperty("formName") ;

      // Look up the property name that we will query using our PropertyAccessor
      String propertyName = parameters.getProperty("propertyName");

      // Obtain the form field name and try the elementName or propertyName
      // if it was not found
      String formFieldName = parameters.getProperty("formFieldName") ;
      // The field name falls back from formFieldName to elementName to propertyName. For example,
      // with only elementName "stateSel", the cookie field "stateSel" is read.
      if( formFieldName == null || formFieldName.equals("") ) {
         formFieldName = parameters.getProperty("elementName") ;
         if( formFieldName == null || formFieldName.equals("") )
            formFieldName = propertyName ;
      }

      String sessionValue = null;
      if( formName != null && formFieldName != null )
      {
         sessionValue = (String) getState().getCookieManager().getCookie(formName).get(formFieldName);
      }

      // The contextual value is looked up by the form field name, not by the property name.
      String contextualValue = getContextualValue( formFieldName, parameters, locale );
      if (contextualValue.equals("") && (getContextObj() == null))
      {
         contextualValue = null;
      }

      // A non-empty session value overrides the contextual value. Null tells the menu to preselect
      // the enum's default.
      if( sessionValue != null && ! sessionValue.equals("") )
         contextualValue = sessionValue;

      getEnumeratedTypeMenu( parameters, locale, out, contextualValue );
   }

   /**
    * Generates a POST URL that carries the UpdateCount of the persistent
    * context object.
    *
    * @param parameters
    *            Properties for URL class and method
    */
   public void generateUpdatePostURL(Properties parameters , java.util.Locale locale, OutputStream out) throws WTException {

       // set default parameters for URL
       if (parameters == null)
           parameters = new Properties();

       // The defaults are written into the caller's Properties, which is also mutated by the
       // UpdateCount added below.
       if (!parameters.containsKey( "URLClass" ))
           parameters.put( "URLClass", "wt.enterprise.URLProcessor" );

       if (!parameters.containsKey( "URLMethod" ))
           parameters.put( "URLMethod", "processForm" );

       // Obtain the object reference contained in state
       if( getContextObj() instanceof Persistable ) {
           // Take the update count of the object if state does not have one yet.
           if (getState().getUpdateCount() == 0)
               getState().setUpdateCount( ((Persistable) getContextObj( )).getPersistInfo().getUpdateCount() ) ;

           parameters.put( "UpdateCount", String.valueOf(getState().getUpdateCount()));
       }
       // Unlike a direct generateAction call, the default method here is processForm rather than
       // URLTemplateAction.
       generateAction(parameters, locale, out);
   }

   public WTContainerRef getWTContainerRef( Properties properties, java.util.Locale locale ) throws WTException
   {
      WTContainerRef wtcr = null;
      WTContainer wtContainer = null;

      // A WTContainer context skips the name lookup and falls through to the parent's
      // getWTContainerRef.
      if(!(getContextObj() instanceof WTContainer)) {
         // obtain the container name from the passed in parameters
         String containerName = getContextualValue( "containerName", properties, locale ) ;
         if( VERBOSE ) System.out.println( "VERBOSE: getWTContainerRef  containerName = " + containerName ) ;

         wtContainer = getWTContainerByName(containerName);
      }

      if (wtContainer != null)
      {
         try
         {
            // If the reference cannot be built, null is returned and the parent's lookup is not
            // tried.
            wtcr = WTContainerRef.newWTContainerRef(wtContainer);
         }
         catch(WTException e)
         {
            // do nothing
         }
      }
      else
         wtcr = super.getWTContainerRef(properties, locale) ;

      return wtcr;
   }

   private String createHTMLTagParam(String name, Properties parameters) {
    StringBuffer sb = new StringBuffer(256);
    String idStr = null;
    if (parameters != null && parameters.containsKey("id")) {
     idStr = parameters.getProperty("id");
    }
    else {
     // Without an explicit "id", one is generated from the element name and this processor's
     // class.
     idStr =
      HtmlUtil.createTrailId(null,
             name + "_" + this.getClass(),
             null,
             (String) null);
    }
    if (idStr != null && idStr.length() > 0)
     sb.append("id=\"" + idStr + "\" ");

    String onChangeStr = null;

    if (parameters != null && parameters.containsKey(ON_CHANGE_EVENT_NAME)) {
     onChangeStr = parameters.getProperty(ON_CHANGE_EVENT_NAME);
     if (onChangeStr != null && onChangeStr.length() > 0) {
      // The onchange text is inserted verbatim as the attribute value. The result ends with a
      // space, ready to be appended to the tag.
      sb.append(ON_CHANGE_EVENT_NAME + "=\"" +
         onChangeStr + "\" ");
     }
    }

    return sb.toString();
   }
}

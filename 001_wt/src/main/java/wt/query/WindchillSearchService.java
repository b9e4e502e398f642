/*
 * Runs searches described by a text where clause. The clause is split on '&' into criteria, each a
 * name, an operator ('=', '>' or '<') and an enclosed value. Each criterion becomes either a
 * modeled-attribute search specification, found by introspecting the target class, or an
 * instance-attribute search expression, found by looking up an attribute definition by path.
 * getResultSet forwards to the method server when not already running there; on the server,
 * _getResultSet parses the clause, returns a single object for an obid criterion, and otherwise
 * hands both criteria lists to the SearchTask kept in st. The object is externalized as a version
 * id followed by st, and readExternal accepts the current id or one older id.
 */
package wt.query;

import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import wt.clients.beans.query.WTBusinessInfo;
import wt.content.DataFormatReferenceSearch;
import wt.fc.EnumeratedType;
import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.folder.CabinetReferenceSearch;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.BooleanDefView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.definition.litedefinition.IntegerDefView;
import wt.iba.definition.litedefinition.RatioDefView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.litedefinition.TimestampDefView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.iba.definition.service.IBADefinitionObjectsFactory;
import wt.iba.definition.service.StandardIBADefinitionService;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleTemplateReferenceSearch;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipalReferenceSearch;
import wt.pds.PDSObjectInput;
import wt.query.specification.AttributeValueCriteria;
import wt.query.specification.DefaultIndependentAttrSearchExp;
import wt.query.specification.DefaultInstanceAttributeIdentifier;
import wt.query.specification.OperatorType;
import wt.query.specification.SearchExpression;
import wt.query.specification.SimpleValue;
import wt.query.specification.UnaryOperator;
import wt.team.TeamDistributionListReferenceSearch;
import wt.team.TeamReferenceSearch;
import wt.team.TeamTemplateReferenceSearch;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.units.Unit;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTStandardDateFormat;
import wt.vc.VersionIdentifierSearch;
import wt.vc.views.ViewReferenceSearch;

/**
 * This class implements a search service that turns a where clause into
 * modeled attribute and instance attribute searches.
 *
 *  <P>		 This class is initalized in the class static initializer.
 */
public class WindchillSearchService implements RemoteAccess, Externalizable {
	
    /**
     * Resource bundle for the localized '331' and '333' messages raised when an attribute path or
     * a property type cannot be handled.
     */
    private final static String RESOURCE = "wt.query.queryResource";
    /**
     * Used as the argument of localized messages, as the class name in InvalidClassException, and
     * as the lock object LOCAL_DOMAIN_INTERLOCK.
     */
    private final static String CLASSNAME = WindchillSearchService.class.getName();

  /**
   * True inside the method server; getResultSet uses it to run the search in place there and to
   * forward the call from anywhere else.
   */
  static final boolean SERVER = RemoteMethodServer.ServerFlag;

    /**
     * This constant holds the name of the resource file
     */
    private static final String FC_RESOURCE =
	"wt.fc.fcResource";

    /**
     * Used only by default Java serialization; the externalized form carries its own version in
     * EXTERNALIZATION_VERSION_UID.
     */
    static final long serialVersionUID = 1L;

    /**
     * The externalization version id for this class.
     **/
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * The older format of the serialized form.
     **/
    protected static final long OLD_FORMAT_VERSION_UID = -8039846768990661363L;	

    /**
     * One SearchTask per instance runs every search and holds the filter given to setSearchFilter;
     * it is the only field writeExternal writes.
     */
    private SearchTask st = new SearchTask();
    /**
     * Turns the reference strings of obid criteria into objects in getObject.
     */
    private ReferenceFactory referenceFactory = new ReferenceFactory();
    
    /**
     * Set from wt.query.WindchillSearchService.verbose (default false) in the static block; when
     * true, each parsed key, operator and value is printed through debug.
     */
    private static boolean VERBOSE = false;
    //for enabling the search to work even if there is "_" inside the attributes names.
    //so if an attribute name contains "__" 
    //it is converted to "_" and " " is represented as "_"
    private static boolean ENCODE_ATTRIBUTE_NAMES = false;
    /**
     * Last known domain of the local repository, shared by all instances and fetched on first use
     * in getObject; strengthened references must name this domain.
     */
    private static String LOCAL_DOMAIN = null;
    /**
     * Lock object for assigning LOCAL_DOMAIN; it is the CLASSNAME string itself.
     */
    private static String LOCAL_DOMAIN_INTERLOCK = CLASSNAME;

    /**
     * Resource bundle for the '109' message raised when a reference names a domain other than the
     * local one.
     */
    private static final String FEDERATION_RESOURCE =
	"wt.federation.federationResource";
   
  static {
    // Check for server properties.
    //
    try {
      // Both settings are read once, when the class is initialized, and then hold for every
      // instance.
      WTProperties properties = WTProperties.getLocalProperties();
    //debug is set true for verbose debugging.
      VERBOSE = properties.getProperty("wt.query.WindchillSearchService.verbose",false);
      // Defaults to true, so instance attribute names are passed through decodeAttributeName
      // unless the property turns this off.
      ENCODE_ATTRIBUTE_NAMES = properties.getProperty("wt.adapter.encodeAttributeNames",true);
    }
    catch (Exception e){
      e.printStackTrace(System.err);
      // A failure to read the properties fails class initialization, so the class cannot be used
      // at all in this JVM.
      ExceptionInInitializerError eiie = new ExceptionInInitializerError(e);
      throw eiie;
    }
  }

      /**
     * The delimter character is used to separate criteria for different attributes.
     */
    public static final String DELIMITER_CHARACTER = "&";

  /**
   * Override the default serialization writes the externalization version value.
   **/
  public void writeExternal(ObjectOutput out) throws IOException {
    // The version id is written, then the search task with its filter. On read, the public no-arg
    // constructor runs first, so referenceFactory comes from its field initializer.
    out.writeLong(EXTERNALIZATION_VERSION_UID);
    out.writeObject(st);
  }

  /**
   * Override the default serialization reads the version value and then
   * reconstructs itself based on the version of the class as identified by
   * that value.
   */
  public void readExternal(ObjectInput in) 
    throws IOException, ClassNotFoundException 
  {
      // Read the version of the class that was used to write the stream.
      //
      long sUID = in.readLong();

      // Now read the stream based on the version.
      //
      // If newer do different things than when older.
      //
      readVersion(this, in, sUID, false, false);
  }

  /**
   * This method adds support for evolvable classes.
   **/
  protected boolean readVersion(WindchillSearchService obj, ObjectInput in, long sUID,
				boolean doInherited, boolean lite)
      throws IOException, ClassNotFoundException 
  {
      // Long-form serialVersionUID
      //
      if( sUID==EXTERNALIZATION_VERSION_UID ) {
          // The current format holds the search task after the version id.
          return readVersion957977401221134810L( in, sUID, lite);
      } 

      // Any id other than the current one ends up here. It accepts only OLD_FORMAT_VERSION_UID and
      // reads no fields, so st stays as made by its field initializer.
      boolean allInherited = readOldVersion( in, sUID, doInherited, lite);
    
      // An old format read from the persistent store is rewritten
      // during post-processing.
      if( in instanceof PDSObjectInput ) {
          // Only objects read from the persistent store ask for a rewrite, so the stored blob is
          // brought to the current format; other streams are left alone.
          EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return allInherited;
 }

  private boolean readOldVersion(ObjectInput in, long sUID, boolean doInherited,
				 boolean lite)
      throws IOException, ClassNotFoundException {

    // Unknown ids are rejected, and the message reports the current id next to the one found in
    // the stream.
    if( sUID!=OLD_FORMAT_VERSION_UID ) {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: "
				      +"stream classdesc externalizationVersionUID="+sUID
				      +" local class externalizationVersionUID="+
				      EXTERNALIZATION_VERSION_UID);
    }

    // Nothing is read for the old format, so it reports all inherited fields as handled.
    boolean allInherited = true;    

    return allInherited ;
  }

    /**
     * Public entry point. Returns an Enumeration of the objects matching the where clause on class
     * cname, or a one-element Enumeration when the clause holds an obid criterion; the locale is
     * used to match localized display values.
     */
    public Enumeration getResultSet(String cname, String whereClause, String[] selectClause, Locale locale)
        throws WTException { 
	// On the server the work is done in place.
	if (SERVER) 
	    return _getResultSet( cname, whereClause, selectClause, locale );
	try {
	    Class[] argTypes = {String.class, String.class, String[].class, Locale.class};
	    Object[] args = {cname, whereClause, selectClause, locale};
	    // Elsewhere the same public method is called through the method server with this object as
	    // target, so it runs there with SERVER true and takes the branch above.
	    return (Enumeration) RemoteMethodServer.getDefault().invoke
		("getResultSet", null, this, argTypes, args);
        } catch (InvocationTargetException ex) {
            // Unwraps the exception thrown by the remote method: a WTException passes through
            // unchanged, and anything else is wrapped with fc resource message '0' naming the
            // method.
            Throwable t = ex.getTargetException();
            if (t instanceof WTException) {
                throw (WTException)t;
	    } else {
                Object[] objs = { "getResultSet" };
                throw new WTException(t, FC_RESOURCE, "0", objs);
	    }
        } catch (RemoteException ex) {
            // Transport failures are wrapped the same way.
            Object[] objs = { "getResultSet" };
            throw new WTException(ex, FC_RESOURCE, "0", objs);
        }
    }

    protected Enumeration _getResultSet(String cname, String whereClause, String[] selectClause, Locale locale)
        throws WTException {

        if (VERBOSE) debug("WHERE = " + whereClause);

        // Both lists stay empty for a null, blank or '()' clause, so the search then runs with no
        // criteria at all.
        Vector parsedOutCriteria = new Vector();
        Vector parsedOutInstanceCriteria = new Vector();

	// Trimming first keeps surrounding blanks from hiding both the '()' check and the leading '('
	// check.
	if (whereClause!=null) whereClause=whereClause.trim();
        if((whereClause != null) && (!whereClause.equals("()")) 
		&& (!whereClause.equals(""))) {		

            // Only the first character is inspected; the clause is non-empty here, so index 0
            // exists.
            char[] criteriaAsCharArray = whereClause.toCharArray();

            // A clause wrapped in parentheses has its outer characters
            // stripped before the criteria are parsed.
            if(criteriaAsCharArray[0]== '(') {
				
                // Drops the first and last characters without checking that the last one is ')':
                // (a='1'&b='2') becomes a='1'&b='2'.
                String criteriaWithoutSignoutLicense =
                    whereClause.substring(1,whereClause.length() - 1);
				// Scans for an obid criterion before any attribute parsing is done.
				StringTokenizer temp = new StringTokenizer(criteriaWithoutSignoutLicense,DELIMITER_CHARACTER);
				
				while (temp.hasMoreTokens()){
					String theToken = temp.nextToken();
					// Splitting on '=' gives the name and the text up to the next '=': obid='X'
					// yields obid and 'X'. Tokens with no '=', such as a>'5', fail the count check
					// and are passed over.
					StringTokenizer temp2 = new StringTokenizer(theToken,"=");
					if(temp2.countTokens()>1){
						String lhs = temp2.nextToken();
						String rhs = temp2.nextToken();
						// The first obid token wins: its value without the enclosing characters is
						// resolved on its own, and every other criterion in the clause is ignored.
						if(lhs.equals("obid")){
							//return immediate single object
							Persistable thePersistable  = getObject(rhs.substring(1,rhs.length()-1));

							Vector s = new Vector(); 
							s.addElement(thePersistable);
							return s.elements();
						}
					}
				}				
                // Both extractors read the same string, and each one keeps only its own kind of
                // criterion and passes over the other.
                parsedOutCriteria = 
                    extractModeledSearchCriteriaFromWhereClause(criteriaWithoutSignoutLicense, cname, locale);
                parsedOutInstanceCriteria = 
                    extractInstanceSearchCriteriaFromWhereClause(criteriaWithoutSignoutLicense, locale);

            }
            else {  //there are no parentships

                // Same obid scan and extraction as the parenthesized branch, applied to the whole
                // clause.
                StringTokenizer instances = new StringTokenizer(whereClause, DELIMITER_CHARACTER);
				while (instances.hasMoreTokens()){
					String theToken = instances.nextToken();
					StringTokenizer temp2 = new StringTokenizer(theToken,"=");
					if(temp2.countTokens()>1){
						String lhs = temp2.nextToken();
						String rhs = temp2.nextToken();
						if(lhs.equals("obid")){
							//return immediate single object
							Persistable thePersistable  = getObject(rhs.substring(1,rhs.length()-1));

							Vector s = new Vector(); 
							s.addElement(thePersistable);
							return s.elements();
						}
					}
				}				

                parsedOutCriteria = 
                    extractModeledSearchCriteriaFromWhereClause(whereClause, cname, locale);
                parsedOutInstanceCriteria = extractInstanceSearchCriteriaFromWhereClause(whereClause, locale);
            }
        }

        // Variable used as argument in search() to denote a specific
        //container for instance search.  However, we are currently
        //performing global search by default.
        String container = null;
        
        // No extra search conditions and an empty sort array are passed, so the results carry no
        // requested ordering.
        Vector searchConditions = new Vector();
        SearchCondition[] sortCriteria = {};

        try {

           // cname must name a loadable class; a ClassNotFoundException is rethrown as a
           // WTException below.
           return st.search(Class.forName(cname),
                       parsedOutCriteria,   //the list of or'd AttributeSearchCriteria
                       searchConditions,    //the list of SearchCondition
                       container,           //the target object
                       sortCriteria,        //the list of SortCriteria
                       parsedOutInstanceCriteria);        //the list of SearchExpression
        }
		catch (ClassNotFoundException e) {
				throw new WTException(e);
		}
    }

  /**
   * Builds one AttributeSearchSpecification per modeled criterion, in clause order, through
   * createModeledSearchSpecification.
   */
  private Vector extractModeledSearchCriteriaFromWhereClause(String srcCriteria, String cname, Locale locale) throws WTException{

    Vector parsedOutCriteria = new Vector();
    StringTokenizer temp = new StringTokenizer(srcCriteria, DELIMITER_CHARACTER);
      
    while(temp.hasMoreElements()) {

        // Each token needs at least two characters, because the kind check below reads the first
        // two.
        String aSearchCriteria = temp.nextToken();
        char[] aSearchCriteria_cArray = aSearchCriteria.toCharArray();

        //The searchCriteria is an attribute name, an operator ('=', '>' or '<')
        //and its enclosed value.
        StringBuffer lhs1Buffer = new StringBuffer();
        String lhs = null;
        String detailedOperator = null;


        //Check if the attribute is an instance type or altcontent.
        // Search strings starting with "I." or "/" are taken as instance
        // attribute searches and are skipped by the modeled attribute search.
        if((aSearchCriteria_cArray[0] != 'I') && (aSearchCriteria_cArray[1] != '.') && (aSearchCriteria_cArray[0] != '/')){

            //we are looking at modeled attributes and their value(s).
            for (int j = 0; j < aSearchCriteria_cArray.length; j++) {
                //this code picks up the attribute name, operator, and value.
                if (((aSearchCriteria_cArray[j]) == '=') ||
                    ((aSearchCriteria_cArray[j]) == '>') ||
                    ((aSearchCriteria_cArray[j]) == '<')) {
                    // Every operator character closes the name: the text gathered since the
                    // previous operator becomes lhs and the buffer restarts, so after the loop the
                    // buffer holds only the text after the last operator. For name='abc' this
                    // gives lhs name, operator = and buffer 'abc'. A value must therefore hold
                    // none of '=', '>' or '<', and a two-character operator such as <= leaves lhs
                    // empty.
                    lhs = new String(lhs1Buffer);
                    StringBuffer buffer1 = new StringBuffer();
                    buffer1.append(aSearchCriteria_cArray[j]);
                    detailedOperator = new String(buffer1);
                    lhs1Buffer = new StringBuffer();
                }
                else {
                    lhs1Buffer.append(aSearchCriteria_cArray[j]);
                }
            }

            // Strip the enclosing delimiters from the value.
            String unstrippedRHS = new String(lhs1Buffer);
            // The value must carry one enclosing character on each side: 'abc' becomes abc, and a
            // value shorter than two characters makes substring throw.
            String rhs = unstrippedRHS.substring(1,unstrippedRHS.length()-1);

            if (VERBOSE ) {
                debug("extractModeledSearchCriteriaFromWhereClause->key = " + lhs);
                debug("extractModeledSearchCriteriaFromWhereClause->searchOperator = " + detailedOperator);
                debug("extractModeledSearchCriteriaFromWhereClause->value = " + rhs);
            }
            parsedOutCriteria.addElement(createModeledSearchSpecification(cname,lhs, detailedOperator, rhs, locale));
        }
    }
    return parsedOutCriteria;
  }


  /**
   * Builds one SearchExpression per instance criterion. Tokens starting with 'I.' or '/' are split
   * like modeled ones, the name is resolved to an IBA attribute definition, and the value is
   * converted to the type that definition demands.
   */
  private Vector extractInstanceSearchCriteriaFromWhereClause(String srcCriteria, Locale locale) throws WTException{

    Vector parsedOutInstanceCriteria = new Vector();
    StringTokenizer temp = new StringTokenizer(srcCriteria, DELIMITER_CHARACTER);

    while(temp.hasMoreElements()) {

            String aSearchCriteria = temp.nextToken();
            char[] aSearchCriteria_cArray = aSearchCriteria.toCharArray();

            //The searchCriteria is an attribute name, an operator ('=', '>' or '<')
            //and its enclosed value.
            StringBuffer lhs1Buffer = new StringBuffer();
            String lhs = null;
            String detailedOperator = null;

            if((aSearchCriteria_cArray[0] == 'I') && (aSearchCriteria_cArray[1] == '.') || (aSearchCriteria_cArray[0] == '/')){
						
                //we are looking at instance-type attributes and their value(s).
                for (int j = 0; j < aSearchCriteria_cArray.length; j++) {
					//this code picks up the attribute name, operator, and value.
                    if (((aSearchCriteria_cArray[j]) == '=') ||
                        ((aSearchCriteria_cArray[j]) == '>') ||
                        ((aSearchCriteria_cArray[j]) == '<')) {
                        // Same scan as in the modeled extractor: the last operator wins, and the
                        // value must contain no operator character.
                        lhs = new String(lhs1Buffer);
                        StringBuffer buffer1 = new StringBuffer();
                        buffer1.append(aSearchCriteria_cArray[j]);
                        detailedOperator = new String(buffer1);
                        lhs1Buffer = new StringBuffer();
                    }
                    else {
                        lhs1Buffer.append(aSearchCriteria_cArray[j]);
                    }
                }
				
                // Strip the enclosing delimiters from the value.
                String unstrippedRHS = new String(lhs1Buffer);
                // Same rule as for modeled values: one enclosing character is removed from each
                // end.
                String rhs = unstrippedRHS.substring(1,unstrippedRHS.length()-1);

                if (VERBOSE ) {
                    debug("extractInstanceSearchCriteriaFromWhereClause->key = " + lhs);
                    debug("extractInstanceSearchCriteriaFromWhereClause->searchOperator = " + detailedOperator);
                    debug("extractInstanceSearchCriteriaFromWhereClause->value = " + rhs);
                }
                    
                AttributeDefDefaultView attributeDef = null;
                AttributeValueCriteria value = null;
		UnaryOperator symbolicOperator = null;

                // Build the search value from the type of the attribute definition.
                try {               
                    // A new definition service is created for each criterion.
                    StandardIBADefinitionService defService = new StandardIBADefinitionService();
                    
                    if (ENCODE_ATTRIBUTE_NAMES) {
                      // The name still carries its prefix here. Decoding never copies the first
                      // character, so I.Weight becomes /Weight; without decoding, the prefix is
                      // passed as part of the path unchanged.
                      lhs = decodeAttributeName(lhs);
                    }

                    // If the lookup yields null, the value falls through to the raw string and the
                    // '331' error below is raised.
                    attributeDef = defService.getAttributeDefDefaultViewByPath(lhs);
                                        
                    if (attributeDef instanceof BooleanDefView) {
                        // Boolean(String) is true only for 'true' in any letter case; any other
                        // text searches for false.
                        value = new SimpleValue(new Boolean(rhs));
                    } else if (attributeDef instanceof FloatDefView) {
                        // Number parse failures are caught below and rethrown as a WTException.
                        value = new SimpleValue(new Double(rhs));
                    } else if (attributeDef instanceof IntegerDefView) {   
                        value = new SimpleValue(new Integer(rhs));
                    } else if (attributeDef instanceof RatioDefView) {
                        // A ratio is written as two numbers joined by ':' and is searched by their
                        // quotient, so 3:4 becomes 0.75.
                        StringTokenizer ratioTokens = new StringTokenizer(rhs,":");
                        Double t1 = new Double(ratioTokens.nextToken());
                        Double t2 = new Double(ratioTokens.nextToken());
                        value = new SimpleValue(new Double(t1.doubleValue() / t2.doubleValue()));
                    } else if (attributeDef instanceof StringDefView) {
                        // String values are uppercased before they reach the search.
                        value = new SimpleValue(rhs.toUpperCase());
                    } else if (attributeDef instanceof TimestampDefView) {
                        String timeStampPropertyValue = WTProperties.getLocalProperties().getProperty("wt.method.timezone","GMT");
                        // The value is parsed by DateHelper and searched as a Timestamp holding
                        // the same instant.
                        DateHelper dh = new DateHelper(rhs);
                        java.sql.Timestamp  ts = new Timestamp(dh.getDate().getTime());
                        WTStandardDateFormat.format(ts, 3, locale, TimeZone.getTimeZone(timeStampPropertyValue));
                        value = new SimpleValue(ts);
                    } else if (attributeDef instanceof UnitDefView) {
                        // A unit value is a magnitude and a unit name separated by a blank, such
                        // as 10 m; the search value is the Double that Unit.getValue returns for
                        // that pair.
                        StringTokenizer unitTokens = new StringTokenizer(rhs," ");
                        Double magnitude = new Double(unitTokens.nextToken());
                        String nomenclature = unitTokens.nextToken();
                        Unit temperatureInstance = new Unit(magnitude.doubleValue(),nomenclature);
                        value = new SimpleValue(new Double(temperatureInstance.getValue()));
                    } else {
                        // Any other type is searched by its raw string value.
                        value = new SimpleValue(rhs);
                    }
                } catch (Exception e) {
                    // Any lookup or parse failure, including a missing ratio or unit part,
                    // surfaces as a WTException.
                    throw new WTException(e);
                }
                if(attributeDef == null) {
                    Object[] args = {CLASSNAME};
                    // Message '331' from the query resource, followed by the quoted attribute
                    // path.
                    throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "331", args) + "'" + lhs + "'.");
                } else {
                    // Operator is '=' or '>', anything else is taken as '<'
                    if (detailedOperator.equals("=")){
                        symbolicOperator = UnaryOperator.EQUAL;
                    } else if (detailedOperator.equals(">")) {
                        symbolicOperator = UnaryOperator.GREATER;
                    } else {
                        symbolicOperator = UnaryOperator.LESS;
                    }

                    SearchExpression instanceExpression = createInstanceSearchExpression(attributeDef, symbolicOperator, value);

                    parsedOutInstanceCriteria.addElement(instanceExpression);
                }
            }
        }
        return parsedOutInstanceCriteria;
  }

  private String decodeAttributeName(String str) {
    String decodedString = null;
    StringBuffer decodeBuffer = new StringBuffer();
    char[] stringToDecode = str.toCharArray();
    boolean skipItemThreeForward = false;
    
    for(int j = 0; j < stringToDecode.length-1; j++) {
        if (((stringToDecode[j + 1]) == '_') && (j + 2 < stringToDecode.length) && (stringToDecode[j + 2] == '_')) {
            //data had _'s in the name and double encoding was involved.
            decodeBuffer.append("_");
            skipItemThreeForward = true;
        } else {
            
            if (((stringToDecode[j + 1]) == '_') && (j + 2 >= stringToDecode.length || stringToDecode[j + 2] != '_') && stringToDecode[j] != '_') {
              //a single "_" stands for a space
              decodeBuffer.append(" ");
            } else if((stringToDecode[j + 1]) == '.') {
              decodeBuffer.append("/");
            } else if(skipItemThreeForward == false) {
              decodeBuffer.append(stringToDecode[j + 1]);

            } else {
              skipItemThreeForward = false;
              
            }   
        }
        
    } 
    decodedString = decodeBuffer.toString();
    return decodedString;
    
  }
  
  /**
   * Pairs an identifier for the definition with the operator and value. The identifier descends
   * the definition hierarchy and ignores dependency, while the criterion does not process the
   * identifier hierarchically. Any failure is rethrown as a WTException.
   */
  private SearchExpression createInstanceSearchExpression(AttributeDefDefaultView attributeDefinition, OperatorType symbolicOperator, AttributeValueCriteria value) throws WTException{

        SearchExpression result = null;

        try {

            //identify the attribute definition to search on.
            DefaultInstanceAttributeIdentifier identifier = new DefaultInstanceAttributeIdentifier(
                   IBADefinitionObjectsFactory.newAttributeDefinitionReference(attributeDefinition));
            identifier.setDescendHierarchy(true);
            identifier.setDoesDependencyMatter(false);

            // Define the search criterion as specified by the user.
            //This is the pair of operator and value(s)
            DefaultIndependentAttrSearchExp criterion = new DefaultIndependentAttrSearchExp(identifier, symbolicOperator, value);
            criterion.setProcessIdentifierHierarchically(false);
            result = criterion;
            return result;

        }
        catch (Exception e) {
            throw new WTException(e);
        }
    }

	/**
	 * Picks the search class from the Java type of property lhs on cname, as reported by
	 * WTIntrospector, comparing by identity against the WTBusinessInfo type constants. The checks
	 * run in order: boolean first, then any EnumeratedType subtype, then the listed scalar and
	 * reference types. An unlisted type raises message '333'. Every exception, that one included,
	 * is caught at the end and wrapped in a new WTException.
	 */
	private AttributeSearchSpecification createModeledSearchSpecification(String cname, String lhs,
                                                   String detailedOperator,
                                                   String rhs, Locale locale) throws WTException
	{
		AttributeSearchSpecification specToReturn = null;
		try {			
			PropertyDescriptor prop = WTIntrospector.getClassInfo(Class.forName(cname)).getPropertyDescriptor(lhs);
			Class searchType = (Class)prop.getPropertyType();
			if (VERBOSE ){
				debug("SearchType = " +searchType);
			}
			if(searchType == WTBusinessInfo.BoolTYPE) {
				// the localized display value for true selects "TRUE"
				BooleanSearch ss = new BooleanSearch(lhs, detailedOperator);
				// Only an exact match with the display text for key '17' of the beans query
				// bundle, in the given locale, selects TRUE; any other text, including a different
				// letter case, searches for FALSE.
				if(rhs.equals( WTMessage.getLocalizedMessage("wt.clients.beans.query.BeansQueryRB", "17", null, locale) )){
					ss.setValue("TRUE");
				}
				else
				{
					ss.setValue("FALSE");
				}
				specToReturn = ss;
			}
			else if(isEnumType(searchType)){
				//use enum search
				EnumeratedTypeSearch esearch =
					new EnumeratedTypeSearch(lhs, detailedOperator);
				EnumeratedType[] evalues = WTBusinessInfo.getAttributeValueSet(prop);
				EnumeratedType eTypeThatMatchesDisplay = null;
				// With an empty value set, the raw value is passed on as below.
				if(evalues.length == 0)	{
					esearch.setValue(EnumeratedType.toEnumeratedType(rhs));
					specToReturn = esearch;
				}
				else {
					// Linear scan for the first value whose display text in the locale equals rhs;
					// setting i to the length ends the loop at that match.
					for(int i = 0; i < evalues.length; i++){
						if(rhs.equals(evalues[i].getDisplay(locale)))	{
							eTypeThatMatchesDisplay = evalues[i];
							i = evalues.length;
						}
					}
					if (eTypeThatMatchesDisplay != null) {
						esearch.setValue(eTypeThatMatchesDisplay);
                        specToReturn = esearch;
                    } else {
                        // Pass the unmatched string on to the search service.
                        esearch.setValue(EnumeratedType.toEnumeratedType(rhs));
                        specToReturn = esearch;
                    }
                }
            }
            else if(searchType == WTBusinessInfo.FltTYPE) {
                FloatSearch ss = new FloatSearch(lhs, detailedOperator);
                ss.setValue(rhs);
                specToReturn = ss;
            }
            else if(searchType == WTBusinessInfo.IntTYPE) {
                IntegerSearch ss = new IntegerSearch(lhs, detailedOperator);
                ss.setValue(rhs);
                specToReturn = ss;
            }
            else if(searchType == WTBusinessInfo.LongTYPE) {
                LongSearch ss = new LongSearch(lhs, detailedOperator);
                ss.setValue( rhs);
                specToReturn = ss;
            }
            else if(searchType == WTBusinessInfo.PRefTYPE) { 
                 WTPrincipalReferenceSearch ss = new WTPrincipalReferenceSearch(lhs, detailedOperator);
                 ss.setValue( rhs);
                 specToReturn = ss;
            }
            else if(searchType == WTBusinessInfo.CRefTYPE) {
                CabinetReferenceSearch ss= new CabinetReferenceSearch(lhs, detailedOperator);
                ss.setValue(rhs);
                specToReturn = ss;
            }
            else if(searchType == WTBusinessInfo.TeamRefTYPE) {
                 TeamReferenceSearch ss= new TeamReferenceSearch(lhs, detailedOperator);
                 ss.setValue(rhs);
                 specToReturn = ss;
            }
            else if(searchType == WTBusinessInfo.TeamTemplateRefTYPE) {
                TeamTemplateReferenceSearch ss= new TeamTemplateReferenceSearch(lhs, detailedOperator);
                ss.setValue(rhs);
                specToReturn = ss;
            }
            else if(searchType == WTBusinessInfo.TeamDistributionListRefTYPE) {
                TeamDistributionListReferenceSearch ss= new TeamDistributionListReferenceSearch(lhs, detailedOperator);
                ss.setValue(rhs);
                specToReturn = ss;
            }
            else if(searchType == WTBusinessInfo.ViewRefTYPE) {
                ViewReferenceSearch ss= new ViewReferenceSearch(lhs, detailedOperator);
                ss.setValue(rhs);
                specToReturn = ss;
            }
            else if(searchType == WTBusinessInfo.StrTYPE){
                // The parsed operator is not passed on for string attributes.
                StringSearch ss = new StringSearch(lhs);
                ss.setValue(rhs);
                specToReturn = ss;
            }
            else if(searchType == WTBusinessInfo.TimeTYPE){
                TimestampSearch ss = new TimestampSearch(lhs, detailedOperator);
                ss.setValue(rhs);
                specToReturn = ss;
            }
            else if(searchType == WTBusinessInfo.LifeCycleRefTYPE) {
                LifeCycleTemplateReferenceSearch ss = new LifeCycleTemplateReferenceSearch(lhs, detailedOperator);
                ss.setValue(rhs);
                specToReturn = ss;
            }
            else if(searchType ==  WTBusinessInfo.VerIdTYPE){
                VersionIdentifierSearch ss = new VersionIdentifierSearch(lhs, detailedOperator);
                ss.setValue(rhs);
                specToReturn = ss;
            } else if (searchType == WTBusinessInfo.DataFormatRefTYPE) {
                DataFormatReferenceSearch ss = new DataFormatReferenceSearch(lhs, detailedOperator);
                ss.setValue(rhs);
                specToReturn = ss;
            } 
            else {
                Object[] args = {CLASSNAME};
                // Message '333' from the query resource, followed by the quoted type name.
                throw new WTException(WTMessage.getLocalizedMessage(RESOURCE,"333", args)+"'"+ searchType.toString() + "'.");
            }
   
            return specToReturn;
        } catch (Exception e) {
            throw new WTException(e);
        }
    }
    /**
     * True for EnumeratedType and every subclass of it.
     */
    private boolean isEnumType(Class searchType){
        if(EnumeratedType.class.isAssignableFrom(searchType)) return true;
        else return false;
    }
    
  /**
   * Stores the filter on st, so it applies to every later search by this instance and is written
   * out with st; any failure is wrapped in a WTException.
   */
  public void setSearchFilter(String searchFilter) throws WTException {
    try {
      st.setSearchFilter(searchFilter);
    } catch (Exception e) {
        throw new WTException(e);
    }
  }
  
  /**
   * debug
   * Used to write debug statements for testing and debugging
   */
  private void debug(String stringToDebug) {
    // Writes to standard output, prefixed by the runtime class name.
    System.out.println(getClass().getName() + " " + stringToDebug);
  } 

    /**
     * Resolves a reference string to its object. In a strengthened reference the last ':' comes
     * before the last '@'. The text after '@' must equal the local domain ignoring case, and only
     * the text before that ':' is resolved. For A:B:7@d with local domain d, A:B is resolved.
     */
    private Persistable getObject(String objectAsString) throws WTException {
        
        // Looked up on first use and kept in the static field for later calls.
        if(LOCAL_DOMAIN == null) {
          Repository localRepository = FederatableServerHelper.getLocalRepository();
          synchronized(LOCAL_DOMAIN_INTERLOCK) {
              LOCAL_DOMAIN = localRepository.getLastKnownDomain();
          }
        }
        String theReference = objectAsString;
		// check to see if the reference is strengthened, if it is, parse out
		// the reference , strengthed-id, and domain and check that the domain
		// is the local one
		int atLoc = theReference.lastIndexOf('@');
		// Without an '@', or when the last ':' does not come before it, the string is resolved
		// unchanged.
		if (atLoc!=-1) {
			int colonLoc = theReference.lastIndexOf( ':' );
			if (colonLoc>0 && colonLoc<atLoc) {
				if ( !theReference.substring(atLoc + 1).
					 equalsIgnoreCase( LOCAL_DOMAIN ) ) {
					String s = WTMessage.getLocalizedMessage(
						FEDERATION_RESOURCE, "109", new Object[] {
							theReference } );
				// Message '109' of the federation resource, naming the full reference.
				throw new WTException( s );
				}
				else {
					theReference = theReference.substring(0, colonLoc);
				}
			}
		}
        
        
        // The factory turns the string into a reference, and the object it points to is returned.
        Persistable thePersistable = referenceFactory.getReference(theReference).getObject();
        return thePersistable;
	}

  /**
   * Current format: the only field is the search task, which replaces the one made by the field
   * initializer.
   */
  private boolean readVersion957977401221134810L(ObjectInput in, long sUID, boolean lite)
      throws IOException, ClassNotFoundException {
    st = (SearchTask) in.readObject();
    return true;
  }
}

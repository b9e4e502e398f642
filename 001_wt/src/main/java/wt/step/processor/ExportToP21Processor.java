package wt.step.processor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import wt.access.NotAuthorizedException;
import wt.auth.Authentication;
import wt.content.FormatContentHolder;
import wt.doc.DocumentVersion;
import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.fc.BinaryLink;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.org.OrganizationServicesHelper;
import wt.org.WTUser;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.step.Debug;
import wt.step.Message;
import wt.step.processor.content.ContentHandler;
import wt.step.processor.expressParser.EntityDefinition;
import wt.step.processor.expressParser.EntityDefinition.AttributeDefinition;
import wt.step.processor.expressParser.ExpressSchema;
import wt.step.processor.expressParser.TypeDefinition;
import wt.util.WTException;
import wt.util.WTRemoteException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.VersionToVersionLink;

/**
 * This class exports a set of Windchill instances into a P21 File
 */

public class ExportToP21Processor {

    private static final int UNDEFINED_ENTITY_ID = 0;

    private static final Object[] NO_ARGS = new Object[0];
    private static final Class[] NO_CLASS_ARGS = new Class[0];

    private ExpressSchema _theWtSchema = null;
    /**
     * Ids start at 1 because 0 is UNDEFINED_ENTITY_ID, which callers read as "not exported" and
     * write as "$".
     */
    private int _p21InstanceCounter = 1; // 0 = invalid case
    /**
     * The Object in the wtInstanceMap is the p21-Id (Step exchange file id)
     */
    private WTInstanceMap _wtInstanceToP21IdMap = new WTInstanceMap();

    /** Only Instances and Masters registered here are considered for translation */
    private WTInstanceMap _instanceScope = new WTInstanceMap();

    /** Properties object containing export entity scope */
    private Properties _entityScope = null;
    /** Should the export be limited to the entity scope */
    private boolean _limitExportEntityScope;


    PrintWriter _p21FileWriter = null;

    private Hashtable undefined_methods = new Hashtable();

    private Vector _associatedDocuments = new Vector();

    private static boolean DEBUG_PART21 = Boolean.getBoolean("debug.part21");
    private static boolean DEBUG_ASSOCIATIONS = Boolean.getBoolean("debug.associations");

    /**
     * This class is a functional substitute of a {@link java.util.Hashtable}
     * since it has the same methods. They are overridden to resolve key
     * resolution based on Windchill semantics.
     * @see java.util.Hashtable
     */
  private class WTInstanceMap extends Hashtable {

    /**
     * This is the key wrapper for the map. Persistable instances compare by object identifier, so
     * two separately fetched copies of the same stored object find the same entry. Other objects
     * compare by their own equals. The runtime classes must also be identical.
     */
    class WTInstanceKey {
      private Object _wtInstance;
      private Object _comparator;

      WTInstanceKey(Object obj) {
        setInstance(obj);
      }

      void setInstance(Object obj) {
        _wtInstance = obj;
        _comparator = obj;
        // Here the comparator is replaced by the object identifier. Equality and hashing then
        // ignore the in-memory identity of the Persistable.
        if (obj instanceof Persistable) {
          _comparator = ((Persistable)obj).getPersistInfo().getObjectIdentifier();
        }
      }

      public boolean equals(Object obj) {
        WTInstanceKey other = (WTInstanceKey) obj;
        if (!other._wtInstance.getClass().equals(this._wtInstance.getClass())) {
          return false;
        }
        return this._comparator.equals(other._comparator);
      }

      public int hashCode() {
        return _comparator.hashCode();
      }
    }

    /**
     * Only put and get wrap the key. Other Hashtable methods such as containsKey or remove still
     * see the wrapped keys and will not match a raw instance.
     */
    public Object put(Object key, Object value) {
      return super.put(new WTInstanceKey(key), value);
    }

    public Object get(Object obj) {
      return super.get(new WTInstanceKey(obj));
    }
  }


/**
 * Export a set of Windchill Instances into a Step file.
 * @param theSchema         The Express Schema of the target export Step AP
 * @param entityScope       A Properties object statung which entities are to be exported.
 * @param filename          The name of the file to write the results to
 * @param wtObjectsToExport The list of Windchill instances to be exported
 */
    public ExportToP21Processor( ExpressSchema theSchema   ,
            Properties entityScope     ,
            String filename                               ,
            WTObject[] wtObjectsToExport                  ,
            boolean doAssociatedDocumentDownloads
                               )
        throws TransferException, WTException, FileNotFoundException, IOException {
        // The file is opened here, so a path that cannot be written fails with
        // FileNotFoundException before any header is produced.
        this( theSchema
            , entityScope
            , filename
            , new FileOutputStream( filename )
            , wtObjectsToExport
            , doAssociatedDocumentDownloads 
        );
    }

/**
 * Export a set of Windchill Instances into a Step file.
 * @param theSchema         The Express Schema of the target export Step AP
 * @param entityScope       A Properties object statung which entities are to be exported.
 * @param filename          The name of the file to write the results to
 * @param stream            An output stream to write the results to.
 * @param wtObjectsToExport The list of Windchill instances to be exported
 */
    public ExportToP21Processor( ExpressSchema theSchema 
                               , Properties entityScope
                               , String filename         
                               , FileOutputStream stream                
                               , WTObject[] wtObjectsToExport 
                               , boolean doAssociatedDocumentDownloads
                               )
        throws TransferException, WTException, FileNotFoundException, IOException {
        // The OutputStreamWriter uses the platform default character encoding.
        this( theSchema
            , entityScope
            , filename
            , new PrintWriter(new OutputStreamWriter(stream))
            , wtObjectsToExport
            , doAssociatedDocumentDownloads
            );
    }

/**
 * Export a set of Windchill Instances into a Step file.
 * @param theSchema         The Express Schema of the target export Step AP
 * @param entityScope       A Properties object statung which entities are to be exported.
 * @param filename          The name of the file to write the results to
 * @param writer            A printwwriter to write the results to.
 * @param wtObjectsToExport The list of Windchill instances to be exported
 */
    public ExportToP21Processor( ExpressSchema theSchema 
                               , Properties entityScope
                               , String filename         
                               , PrintWriter writer                
                               , WTObject[] wtObjectsToExport 
                               , boolean doAssociatedDocumentDownloads
                               )
        throws TransferException, WTException, FileNotFoundException, IOException {


        // The whole export runs inside the constructor. The order is header, then DATA entities,
        // then tail, and after that the optional document downloads.
        this._theWtSchema = theSchema;
        this._entityScope = entityScope;
        // This flag decides whether isWithinEntityScope consults _entityScope at all.
        _limitExportEntityScope = MappingUtilities.getBooleanProperty("wt.step.export.limitEntityScope");

        initialiseInstanceScope(wtObjectsToExport);

        _p21FileWriter = writer;
        Message.println(this, "Writing STEP file: " + filename );
        writeP21Header( theSchema.getName(), filename );
        writeP21Contents( wtObjectsToExport );
        writeP21Tail();
        // Closing the writer also closes the stream underneath it. The STEP file is finished
        // before any associated documents are downloaded.
        _p21FileWriter.close();
        Message.println(this, "STEP file complete");
        if (doAssociatedDocumentDownloads) {
            Message.println(this, "Downloading associated documents");
            downloadAssociatedDocuments(filename);
            Message.println(this, "Associated documents complete");
        }
    }

    /**
     * When limiting is off, every instance is in scope. When it is on, the fully qualified class
     * name must map to exactly the string "true" in the entity scope properties. A missing key or
     * any other value excludes the instance.
     */
    private boolean isWithinEntityScope(Object instance) {
        if (_limitExportEntityScope) {
            Object isWithinScope = _entityScope.get(instance.getClass().getName());
            return (isWithinScope != null && isWithinScope.equals("true"));
        }
        return true;
    }

    /**
     * Each requested object is put in scope. For iterated objects, the master is put in scope too,
     * so links that reach a part through its master are not filtered out.
     */
    private void initialiseInstanceScope(WTObject[] wtObjectsToExport) {
        for (int i = 0; i < wtObjectsToExport.length; i++) {
            _instanceScope.put(wtObjectsToExport[i], wtObjectsToExport[i]);
            // Put masters in scope too
            if (wtObjectsToExport[i] instanceof Iterated) {
                Mastered master = ((Iterated)wtObjectsToExport[i]).getMaster();
                _instanceScope.put(master, master);
            }
        }
    }

    /**
     * Only WTPart and WTPartMaster instances are restricted to the requested set. Every other type
     * always passes.
     */
    private boolean isWithinInstanceScope(Persistable instance) {
        if (!(instance instanceof WTPart || instance instanceof WTPartMaster)) {
            return true;
        } else {
            return _instanceScope.get(instance) != null;
        }
    }


    private void writeP21Contents(WTObject[] wtObjectsToExport) throws TransferException, WTException{
      for(int i=0;i<wtObjectsToExport.length;i++) {
         Message.println(this, "Translate Object: " + wtObjectsToExport[i].getClass() );
         translateWindchillInstance(wtObjectsToExport[i]);
      }
    }

    protected void writeP21Tail() {

        _p21FileWriter.println( "ENDSEC;" );
        _p21FileWriter.println( "END-ISO-10303-21;" );
    }

    protected void writeP21Entity( int p21Id, String statement ) {
        _p21FileWriter.println( "#" + Integer.toString(p21Id) + "=" + statement );
    }

    protected void writeP21Header( String schemaName, String filename )    {

        String tempString = MappingUtilities.localiseFileSeperators(filename);
        // Only the base name goes into FILE_NAME. An index of 0, meaning a leading separator only,
        // keeps the string unchanged.
        int index = tempString.lastIndexOf(File.separatorChar);
        if (index > 0) {
            tempString = tempString.substring(index + 1);
        }
        _p21FileWriter.println ( "ISO-10303-21;"    );
        _p21FileWriter.println ( "HEADER;"          );
        _p21FileWriter.println ( "FILE_DESCRIPTION(('" + schemaName + " data','" + schemaName + "'),'2;1');" );
        _p21FileWriter.println ( "FILE_NAME('" + tempString + "'," );

        GregorianCalendar gc  = new GregorianCalendar();
        // Calendar months are zero based, hence the +1, so January is written as 1. The fields are
        // not zero padded, so 9:05:03 comes out as 9:5:3.
        _p21FileWriter.println ( "\t'" + gc.get(gc.YEAR) + "-" + (gc.get(gc.MONTH)+1) + "-" + gc.get(gc.DAY_OF_MONTH) + " T" + gc.get(gc.HOUR_OF_DAY) + ":" + gc.get(gc.MINUTE) + ":" + gc.get(gc.SECOND) + "'," );
        String selectedUser = "";
        try {
            String userName = Authentication.getUserName();
            // If several users share the authentication name, the loop keeps the full name of the
            // last one returned.
            Enumeration users = OrganizationServicesHelper.manager.findUser("authenticationName",userName);
            int cnt = 0;
            while(users.hasMoreElements()){
                cnt++;
                WTUser user = (WTUser)users.nextElement();
                selectedUser = user.getFullName();
            }
            if( cnt > 1 ){
                Message.println( this,"More than one user registered for <"+userName+">, Taking the last user with full name <"+ selectedUser +">" );
            }
        } catch(RemoteException re){
            re.printStackTrace();
        } catch (WTException wte){
            wte.printStackTrace();
        }
        _p21FileWriter.println ( "\t(\'" + MappingUtilities.javaToExpress(selectedUser) + "\')," );
        _p21FileWriter.println ( "\t('Example Organization','Example Department','Example City','XX','00000')," );
        _p21FileWriter.println ( "\t'1.0',  /*PROCESSOR VERSION*/" );
        _p21FileWriter.println ( "\t'Windchill STEP Export'," );
        _p21FileWriter.println ( "\t'ER'); /*AUTHORIZATION*/" );
        // The schema name is written in upper case here, while FILE_DESCRIPTION keeps it as given.
        _p21FileWriter.println ( "FILE_SCHEMA(('" + schemaName.toUpperCase() + "'));" );
        _p21FileWriter.println ( "ENDSEC;"           );
        _p21FileWriter.println ( "DATA;"             );
    }

    private boolean isAlreadyTranslated(Object wtInstance) {
        return _wtInstanceToP21IdMap.get(wtInstance) != null;
    }

    private int translateWindchillInstance(Object currentWtInstance) throws TransferException, WTException {
        String entityName = MappingUtilities.convertWindchillClassToEntityName(currentWtInstance.getClass());

        EntityDefinition theEntityDefinition = _theWtSchema.getEntityDefinition(entityName);

        if (theEntityDefinition == null) {
            Message.println(this, "No Entity found in Schema (" + _theWtSchema.getName() + ") matching: " + entityName );
            return UNDEFINED_ENTITY_ID;
        }
        return translateWindchillInstance(theEntityDefinition, currentWtInstance);
    }


    private int translateWindchillInstance(EntityDefinition theEntityDefinition, Object currentWtInstance) throws TransferException, WTException {

        // This also matches an instance whose translation is still in progress, because its id is
        // registered before its statement is built.
        if (isAlreadyTranslated(currentWtInstance)) {
            return getP21IdForWindchillInstance(theEntityDefinition.getName(), currentWtInstance);
        }
        if (!isWithinEntityScope(currentWtInstance)) {
            return UNDEFINED_ENTITY_ID;
        }

        // The id is taken and stored in the map before the statement is built. A reference back to
        // this instance met while its attributes are read then resolves to this id instead of
        // translating it again. Nested instances print their own lines first, so a referenced
        // entity usually appears above the entity that refers to it.
        int currentP21Id = _p21InstanceCounter++;

        // This must come before createP21EntityStatement. Otherwise a cycle between instances
        // would recurse without end.
        _wtInstanceToP21IdMap.put(currentWtInstance, new Integer(currentP21Id));

        StringBuffer entityStatement = createP21EntityStatement(theEntityDefinition, currentWtInstance);

        writeP21Entity( currentP21Id, entityStatement.toString() );

        return currentP21Id;
    }

    private StringBuffer createP21EntityStatement(EntityDefinition theEntityDefinition,
                                                  Object currentWtInstance        ) throws TransferException, WTException {

        String entityName = theEntityDefinition.getName();

        // Documents are recorded while their statement is built. A document met twice is recorded
        // only once, because translation is skipped for instances already mapped.
        if (currentWtInstance instanceof DocumentVersion) {
            recordAssociatedDocument((DocumentVersion)currentWtInstance);
        }
        StringBuffer entityStatement = new StringBuffer();

        entityStatement.append( entityName.toUpperCase() );
        entityStatement.append( "(" );
        appendEntityAttributesToStatement( entityStatement
                                         , true
                                         , theEntityDefinition
                                         , currentWtInstance
                                         , new Hashtable()
                                         );
        entityStatement.append( ");");
        return entityStatement;
    }

  /**
   *   Since the link table name is expresed both in Windchill and STEP
   *   schemas then the Link table entry is retrieved and then this is
   *   exported.
   */
    private QueryResult getEntityLinksFrom( Object entity, Class linkTable ) throws WTException {
        QuerySpec qs = new QuerySpec(linkTable);
        SearchCondition sc = null;
         
        // VersionToVersionLinks have to be accessed differently to standard links
        if (VersionToVersionLink.class.isAssignableFrom(linkTable)) {
            Message.println(this, "VersionToVersionLink: " + linkTable + " with instance " + entity);
            sc = new SearchCondition(linkTable
                                ,"roleBObjectRef.key.branchId","="
                                ,VersionControlHelper.getBranchIdentifier((Iterated) entity));
        }
        else {
            sc = new SearchCondition(linkTable
                                ,"roleAObjectRef.key","="
                                ,((Persistable)entity).getPersistInfo().getObjectIdentifier());
        }
        qs.appendWhere(sc);
        return PersistenceHelper.manager.find(qs);
    }


    /**
     * Windchill schema uses Links between objects for complex associations; STEP
     * schema users attributes of entities. Here we handle the association of
     * WIndchill objects and extract the Windchill objects for export.
     */
    private Object getAssociatedWindchillObjects( Object windchillInstance
                                                , EntityDefinition stepEntityDef
                                                , TypeDefinition stepAttrTypeDef
                                                , AttributeDefinition stepAttr ) throws TransferException, WTException {

        String roleName = stepAttr.name;

        if (DEBUG_ASSOCIATIONS) {
            Message.println(this, "Looking for link to objects from '" + stepEntityDef.getName()
                          + "' through association '" + roleName + "'" );
        }

        Vector traversalMechs = stepEntityDef.getTraversalMechanismsForRole(_theWtSchema,roleName);
        Vector associatedObjects = new Vector();

        // For each traversal mechanism for this atribute export the links that have this instance as
        // a role and the associated objects.
        for (int i = 0; i < traversalMechs.size(); i++) {
            TraversalMechanism tm = (TraversalMechanism)traversalMechs.elementAt(i);
            QueryResult objAssociations = tm.traverse(windchillInstance);

            while (objAssociations.hasMoreElements()) {
                ObjectToObjectLink aLink = (ObjectToObjectLink)objAssociations.nextElement();
                Persistable uniqueAssocWifObject = (Persistable) aLink.getOtherObject((Persistable)windchillInstance);


                if (isWithinEntityScope(uniqueAssocWifObject) && isWithinInstanceScope(uniqueAssocWifObject)) {
                    associatedObjects.addElement(uniqueAssocWifObject);

                    // Export link now to ensure link is translated
                    translateWindchillInstance(aLink);
                }
            }
        }

        if (DEBUG_ASSOCIATIONS) {
            Message.println(this, "Associated objects: V:" + associatedObjects.size());
        }
        return associatedObjects;
    }

    /**
     * Windchill schema uses Links between objects for complex associations; STEP
     * schema users attributes of entities. Here we handle the minus-case where
     * STEP attributes are placed as WIndchill objects and extract the Windchill
     * objects for export.
     */
    private Object getRelatedWindchillObject( Object windchillInstance
                                            , EntityDefinition stepEntityDef
                                            , AttributeDefinition stepAttr ) throws TransferException, WTException {

        String roleName = stepAttr.name;

        if (DEBUG_ASSOCIATIONS) {
            Message.println(this, "Looking for link to object from '" + stepEntityDef.getName()
                          + "' through role '" + roleName + "'" );
        }

        Vector traversalMechs = stepEntityDef.getTraversalMechanismsForRole(_theWtSchema,roleName);
        if (traversalMechs.size() > 0) {
            TraversalMechanism tm = (TraversalMechanism)traversalMechs.elementAt(0);
            QueryResult objAssociations = tm.traverse(windchillInstance);

            if (objAssociations.hasMoreElements()) {
                ObjectToObjectLink aLink = (ObjectToObjectLink)objAssociations.nextElement();
                Persistable uniqueAssocWifObject = (Persistable) aLink.getOtherObject((Persistable)windchillInstance);
                if (DEBUG_ASSOCIATIONS) {
                    Message.println(this, "Related object: " + uniqueAssocWifObject);
                }
                return uniqueAssocWifObject;
            }
        }

        return null;
    }

    /**
     * Export the links from entities in the Windchill instance that have
     * not been handled in the attributes.
     */
    private void writeEntityLinksFrom(EntityDefinition theEntityDefinition, Object windchillInstance)
                                      throws WTException, TransferException {

        if (theEntityDefinition.hasEntityLinks()) {
            Enumeration tempEnum = theEntityDefinition.getEntityLinks();

            // For all steps that are source of link table write the link
            while( tempEnum.hasMoreElements() ) {

                Class linkType = (Class)tempEnum.nextElement();
                QueryResult linkTableEntries = getEntityLinksFrom(windchillInstance, linkType);

                // The loop is bounded by size and reads with nextElement, so each entry is visited
                // once.
                for( int k=0; k<linkTableEntries.size(); k++ ) {

                    Object entityLink = linkTableEntries.nextElement();
                    Persistable roleAObj = ((BinaryLink)entityLink).getRoleAObject();
                    Persistable roleBObj = ((BinaryLink)entityLink).getRoleBObject();

                    if (isWithinInstanceScope(roleAObj) && isWithinInstanceScope(roleBObj)) {
                        // Export link now
                        translateWindchillInstance(entityLink);
                    }
                }
            }
        }

        // Recurse on super/sub type hierarchy

        Enumeration tempEnum = theEntityDefinition.getSubtypes();

        if(tempEnum != null) {
            while(tempEnum.hasMoreElements() ) {
                String subTypeName = (String)tempEnum.nextElement();
                EntityDefinition edef = _theWtSchema.getEntityDefinition( subTypeName );
                writeEntityLinksFrom( edef, windchillInstance );
            }
        }
    }


    /**
     * Supertype attributes are written before local ones, recursively, so the attribute order
     * follows the inheritance chain from the top. The method returns whether anything was written,
     * so the caller knows if the next attribute needs a leading comma.
     */
    private boolean appendEntityAttributesToStatement( StringBuffer entityStatement
                                                     , boolean firstAttribute
                                                     , EntityDefinition theEntityDefinition
                                                     , Object currentWtInstance 
                                                     , Hashtable allProcessedEntities
                                                     )
                                                     throws TransferException, WTException {

        boolean writtenAttribute = false;
        Enumeration tempEnum = theEntityDefinition.getSubtypes();

        // Recurse through subtypes (with parent types)
        while(tempEnum != null && tempEnum.hasMoreElements() ) {
           String subTypeName = (String)tempEnum.nextElement();
           // An unknown name under subtypes stops the export with a TransferException instead of
           // dropping those attributes.
           EntityDefinition curEntityDefinition = _theWtSchema.getEntityDefinition( subTypeName );
           if( curEntityDefinition == null ) {
              throw new TransferException( "Subtype not found in Windchill Schema:"+subTypeName );
           }

           // Check if we already wrote this entity
           if (!allProcessedEntities.containsKey(curEntityDefinition)) {
              allProcessedEntities.put(curEntityDefinition,curEntityDefinition);

              // Refine writing of the first attribute, i.e. should we print a comman or not?
              boolean parentWrittenInheritedAttribute = appendEntityAttributesToStatement( entityStatement
                      , firstAttribute
                      , curEntityDefinition
                      , currentWtInstance
                      , allProcessedEntities
              );
              // firstAttribute changes only when the supertype really wrote something. A supertype
              // with no attributes leaves the next attribute without a leading comma.
              if (parentWrittenInheritedAttribute) {
                 writtenAttribute = true;
                 firstAttribute = false;
              }
           }
        }


        // With debug.part21 set, annotations are appended into the statement text itself, not
        // logged separately.
        if( DEBUG_PART21 ){
            entityStatement.append( "\n[" + theEntityDefinition.getName() + "] ");
        }
        // Now output all the local attributes
        tempEnum = theEntityDefinition.getAttributes();

        while( tempEnum.hasMoreElements() ) {
            AttributeDefinition attribute = (AttributeDefinition)tempEnum.nextElement(); // Attributes

            // The comma is placed before every attribute except the first of the whole entity,
            // across all supertypes.
            if (firstAttribute)
                firstAttribute = false;
            else
                entityStatement.append( "," );

            appendEntityAttributeToStatement( entityStatement, theEntityDefinition, currentWtInstance, attribute );
            writtenAttribute = true;
        }
        return writtenAttribute;
    }


    private void appendEntityAttributeToStatement( StringBuffer entityStatement
                                                 , EntityDefinition theEntityDefinition
                                                 , Object currentWindchillInstace
                                                 , AttributeDefinition attribute)
        throws TransferException, WTException
    {

        if( DEBUG_PART21 ){
            entityStatement.append( " (" + attribute.name + "|" +  attribute.type +"|" + currentWindchillInstace.getClass() + ")" );
        }
        Object value = getWindchillAttributeValue( currentWindchillInstace
                                                 , theEntityDefinition
                                                 , attribute
                                                 );

        appendEntityAttributeValueToStatement( entityStatement, value, attribute.type );
    }


    /**
     * The value maps to Part 21 syntax as follows. null becomes "$", a string is quoted, an
     * integer or real uses toString, and a boolean becomes .T. or .F. A Vector or array becomes a
     * parenthesised list. Anything else becomes a "#id" reference, or "$" when it is not exported.
     */
    private void appendEntityAttributeValueToStatement(StringBuffer entityStatement,
                                              Object value, String attributeType) throws TransferException, WTException {

        String valueString = "";
        if (value == null) {
            // This code needs to find out whether the attribute is optional or not
            // or rather whether the attribute definition indicates a list of
            // values
            valueString = "$";
        } else if (attributeType.equalsIgnoreCase("string") && value instanceof String) {
            valueString = "'" + MappingUtilities.javaToExpress((( String ) value )) + "'";
        } else if (attributeType.equalsIgnoreCase("integer") || attributeType.equalsIgnoreCase("real")) {
            valueString = value.toString();
        } else if (attributeType.equalsIgnoreCase("boolean")) {
            // The cast assumes a Boolean value. Any other type throws ClassCastException.
            if (((Boolean ) value).booleanValue()) {
                valueString = ".T.";
            } else {
                valueString = ".F.";
            }
        } else if (value instanceof Vector && !attributeType.equalsIgnoreCase("vector")) {

            if (_theWtSchema.isListType(attributeType)) {

                Vector vector = (Vector)value;
                String listContentsTypeString = _theWtSchema.getListContentTypeName(attributeType);
                // The opening bracket and the elements go straight into the buffer. Only the
                // closing bracket is left in valueString for the common append below. An empty
                // Vector gives "()".
                entityStatement.append("(");
                for (int j = 0; j < vector.size(); j++) {
                    if (j > 0) {
                        entityStatement.append(",");
                    }
                    // Each element is written with the list's content type, so nested lists and
                    // references are handled recursively.
                    appendEntityAttributeValueToStatement(entityStatement, vector.elementAt(j), listContentsTypeString);
                }
                valueString = ")" ;
            } else {
                // A Vector is accepted only when the schema type is a LIST. A declared "vector"
                // type skips this branch and is handled as a reference.
                throw new TransferException("Schema mismatch: Value is Vector but schema type is: " + attributeType + " (not a LIST)");
            }

        } else if (value.getClass().isArray()) {

            if (_theWtSchema.isListType(attributeType)) {

                String listContentsTypeString = _theWtSchema.getListContentTypeName(attributeType);
                entityStatement.append("(");
                for (int j = 0; j <  Array.getLength(value); j++) {
                    if (j > 0) {
                        entityStatement.append(",");
                    }
                    appendEntityAttributeValueToStatement(entityStatement, Array.get(value, j), listContentsTypeString);
                }
                valueString = ")" ;
            } else {
                throw new TransferException("Schema mismatch: Value is Array but schema type is: " + attributeType + " (not a LIST)");
            }

        } else {
            // Any remaining value is taken as an entity instance. It is translated now if it has
            // not been already.
            int p21Id = getP21IdForWindchillInstance( attributeType, value );
            if (p21Id == UNDEFINED_ENTITY_ID) {
                valueString = "$";
            } else {
                valueString = "#" + p21Id;
            }

        }
        entityStatement.append( valueString );
    }

    /**
     * An already mapped instance returns its existing id. Otherwise the attribute type is tried as
     * the entity name first. If the instance's own class does not match that type, the entity
     * named after its class is used when the schema defines one, and the attribute type is kept
     * when it does not.
     */
    private int getP21IdForWindchillInstance(String attributeType, Object value) throws TransferException, WTException {
        Integer correspondingP21Instance = (Integer)_wtInstanceToP21IdMap.get(value);
        if( correspondingP21Instance == null ) {
           String entName = attributeType;
           if( !windchillObjectIsInstanceOfAttributeType( entName , value ) ) {

                // still case of sgml element with type='anyElement'.
                // In this case value is translatable as substituting
                // The STEP EXPRESS attribute type with our name from the
                // windchill corresponding object (normalized)
                entName = MappingUtilities.convertWindchillClassToEntityName(value.getClass());
                if (_theWtSchema.getEntityDefinition(entName) == null) {
                   entName = attributeType;
                }
           } 
           
          // This may create and write the referenced entity before the current statement is
          // finished.
          EntityDefinition entDef = _theWtSchema.getEntityDefinition( entName );
          if (entDef == null) {
              Message.println(this, "No Entity found in Schema (" + _theWtSchema.getName() + ") matching: " + entName );
              return UNDEFINED_ENTITY_ID;
          }
          return  translateWindchillInstance(entDef, value);
           
        } else {
            return correspondingP21Instance.intValue();
        }
    }

    /**
     * Gets the value of a STEP attribute from a Windchill instance by calling
     * its "get" accessor. If no such accessor exists, list attributes are
     * resolved through associations and role attributes through links.
     * @return the value of the attribute in the given instance, or null
     */
    private Object getWindchillAttributeValue( Object windchillInstance
                                             , EntityDefinition stepEntityDefinition
                                             , AttributeDefinition attribute    )
                                             throws TransferException, WTException {

        // The getter name comes from the STEP attribute name. The call is a reflective call with
        // no arguments on the instance's public methods.
        Method currentMethod = null;
        Object retValue = null;

        String getMethodName = "get" + MappingUtilities.convertAttributeNameToWindchillField( attribute.name, true, true );

        try {
            if (windchillInstance == null) {
                throw new TransferException("windchillInstance of " + attribute.name + " == null");
            }
            currentMethod = windchillInstance.getClass().getMethod( getMethodName      ,
                                                                    NO_CLASS_ARGS );
            retValue = currentMethod.invoke( windchillInstance, NO_ARGS );
            return retValue;

        } catch( NoSuchMethodException e ) {
            String errorMessage = "Unable to find a get method for attribute: " + attribute.name
                                  + ".  (looking for: " + windchillInstance.getClass().getName()
                                  + "." + getMethodName + "()";
            if (!undefined_methods.containsKey(getMethodName)) {
                undefined_methods.put(getMethodName, errorMessage);
            }

            if (attribute.isListType()) {
                return getAssociatedWindchillObjects(windchillInstance, stepEntityDefinition, _theWtSchema.getTypeDefinition(attribute.type), attribute );
            } else if (attribute.isRoleAttribute()) {
                // Code to handle the minus-case where STEP attributes are placed as WIndchill objects
                return getRelatedWindchillObject( windchillInstance, stepEntityDefinition, attribute);
            } else {
                return null;
            }
        } catch( IllegalAccessException e )
        {
            e.printStackTrace();
            throw new TransferException( e );
        } catch (InvocationTargetException e) {

            // See if exception is security based
            if (getLowestException(e) instanceof NotAuthorizedException) {
                Debug.println(this, "Access restricted for method: " + windchillInstance.getClass().getName()
                              + "." + getMethodName + "()");
                return null;
            }
            e.printStackTrace();
            throw new TransferException( "Invocation failed for method: " + windchillInstance.getClass().getName()
                                        + "." + getMethodName + "()" , e.getTargetException() );
        }
    }

    /**
     * This unwraps invocation, Windchill and RMI wrapper exceptions recursively until reaching one
     * with no nested cause. If a type matches several checks, the last check that applies decides
     * the cause.
     */
    private Throwable getLowestException(Throwable e) {
        Throwable ret = null;

        if (e instanceof InvocationTargetException) {
            ret = ((InvocationTargetException)e).getTargetException();
        }
        if (e instanceof WTException) {
            ret = ((WTException)e).getNestedThrowable();
        }
        if (e instanceof WTRemoteException) {
            ret = ((WTRemoteException)e).getNestedThrowable();
        }
        if (e instanceof WTRuntimeException) {
            ret = ((WTRuntimeException)e).getNestedThrowable();
        }
        if (e instanceof java.rmi.ServerRuntimeException) {
            ret = ((java.rmi.ServerRuntimeException)e).detail;
        }
        // A wrapper whose nested cause is null is returned as the lowest exception itself.
        if (ret == null) {
            ret = e;
        }
        else {
            ret = getLowestException(ret);
        }

        return (ret);
    }

    /**
     * Tells us whether an instance of currentWtInstance is an SGML object corresponding
     * to the Step-SGML ancestor 'expressAttributeType'.
     * @return boolean value to represent the above condition
     */
    public boolean windchillObjectIsInstanceOfAttributeType(String expressAttributeType,
                                                     Object currentWtInstance) {

        // The match is exact and case sensitive, between the given type and the entity name
        // derived from the instance's class. Supertypes do not match.
        if (expressAttributeType.equals(
                    MappingUtilities.convertWindchillClassToEntityName(currentWtInstance.getClass()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Add a document to the list of documents that were referenced as part of the export
     */
    private void recordAssociatedDocument(DocumentVersion docVersion) {
        _associatedDocuments.addElement(docVersion);
    }

    /**
     * Download all associated document from their vault and store in a local directory
     */
    private void downloadAssociatedDocuments(String filename) throws TransferException {
        // Store associated documents in the directory of the step file
        String parentDirectory = new File(filename).getParent();
        if (parentDirectory == null) {
            parentDirectory = ".";
        }
        Message.println(this, "Associated documents written to directory: " + parentDirectory);

        try {
            for (int i = 0; i < _associatedDocuments.size(); i++) {
                // Every recorded document must implement FormatContentHolder, or this cast throws.
                FormatContentHolder document = (FormatContentHolder)_associatedDocuments.elementAt(i);

                // Document use as subdirectory the Document number
                String docNumber = null;
                if (document instanceof EPMDocument) {
                    docNumber = ((EPMDocument)document).getNumber();
                }
                if (document instanceof WTDocument) {
                    docNumber = ((WTDocument)document).getNumber();
                }

                String associatedDocumentDirectory = null;
                if (docNumber == null) {
                    Debug.println(this, "Warning: No appropriate Document Number was found for the associated documents directory");
                    associatedDocumentDirectory = parentDirectory;
                } else {
                    associatedDocumentDirectory = parentDirectory + "/" + docNumber;
                }

                ContentHandler ch = new ContentHandler(new File(associatedDocumentDirectory));
                ch.downloadContentsOf(document);
            }
        } catch (java.beans.PropertyVetoException e) {
            throw new TransferException("Failure during file download", e);
        } catch (java.io.IOException e) {
            throw new TransferException("Failure during file download", e);
        } catch (wt.util.WTException e) {
            throw new TransferException("Failure during file download", e);
        }
    }

 }

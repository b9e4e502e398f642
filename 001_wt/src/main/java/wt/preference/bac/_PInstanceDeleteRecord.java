/*
 * Carries nine string attributes (definition, instance type, user, client and visibility) for a
 * BACDeleteRecord subclass, validates each one in its setter, and moves them through two
 * persistence paths. Each setter calls its package-private validator first and assigns the value
 * only if no WTPropertyVetoException is thrown. The validators share per-attribute static length
 * limits that are loaded from introspection on first use. Java serialization writes a version
 * long, then the superclass state, then the nine strings in a fixed order that
 * readVersion_3354289630186787097L must mirror. The datastore path writes and reads the same
 * fields by column name after the superclass columns.
 */
package wt.preference.bac;

import com.ptc.windchill.bac.BACDeleteRecord;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.preference.bac.search.SearchableByPreference;
import wt.preference.bac.search.SearchableByPreferenceClient;
import wt.preference.bac.search.SearchableByPreferenceInstance;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Abstract; CLASSNAME and the cast in readExternal both name PInstanceDeleteRecord, so
 * introspection lookups use that class's metadata and stream deserialization needs the runtime
 * object to be a PInstanceDeleteRecord.
 */
public abstract class _PInstanceDeleteRecord extends BACDeleteRecord 
	implements SearchableByPreference , SearchableByPreferenceInstance , SearchableByPreferenceClient , Externalizable {

    /**
     * Plain serialization UID; the stream compatibility check that this class performs in
     * readVersion compares EXTERNALIZATION_VERSION_UID, not this value.
     */
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.preference.bac.bacResource";
    /**
     * Holds the concrete subclass name rather than this abstract class's name; every introspection
     * lookup, veto display name and InvalidClassException message in this class uses it.
     */
    static final String CLASSNAME = PInstanceDeleteRecord.class.getName();
	
    public String getVisibility () {
    return visibility;
    }
					
    /**
     * Validation runs before assignment, so a rejected value leaves the previous visibility in
     * place; null is accepted because this validator has no empty check.
     */
    public void setVisibility (String visibility) throws WTPropertyVetoException {
        
		    visibilityValidate(visibility );
        
        this.visibility = visibility;
    }
    /**
     * While VISIBILITY_UPPER_LIMIT is below 1, this reads the UpperLimit value of the visibility
     * property from introspection, or uses 200 if introspection fails; later calls reuse the
     * cached static. A null value skips the length check entirely.
     */
    void visibilityValidate (String newVisibility) throws WTPropertyVetoException
    {
        if (VISIBILITY_UPPER_LIMIT < 1) {
            try {
	                VISIBILITY_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("visibility").getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException e) {
                // use default
                                VISIBILITY_UPPER_LIMIT = 200;
            }
        }
        // checkStoredLength receives the limit and true, and a false result vetoes. The number
        // shown in the message is the smaller of the limit and DB_MAX_SQL_STRING_SIZE /
        // DB_MAX_BYTES_PER_CHAR, so it never exceeds what the datastore string size allows per
        // character.
        if (newVisibility != null && !PersistenceHelper.checkStoredLength(newVisibility.toString(), VISIBILITY_UPPER_LIMIT, true)) {
            // The PropertyChangeEvent carries the current field value as old and the rejected
            // value as new; the field itself has not been changed at this point.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                "20",
                new Object[] {
                new PropertyDisplayName(CLASSNAME,"visibility"),String.valueOf(Math.min(
                    VISIBILITY_UPPER_LIMIT,
                    PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                    PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                new PropertyChangeEvent(this, "visibility",
                    this.visibility,
                    newVisibility));
        }
    }
    /**
     * Static and shared by all instances; -1 means not yet loaded, and any value below 1,
     * including a non-positive UpperLimit from introspection, makes the next validation query
     * introspection again.
     */
    static int VISIBILITY_UPPER_LIMIT = -1;
    String visibility;
			
    public String getDefinitionName () {
    return definitionName;
    }
					
    /**
     * Throws before assignment for null, blank or over-long names, so the field keeps its last
     * valid value.
     */
    public void setDefinitionName (String definitionName) throws WTPropertyVetoException {
        
		    definitionNameValidate(definitionName );
        
        this.definitionName = definitionName;
    }
    void definitionNameValidate (String newDefinitionName) throws WTPropertyVetoException
    {
        // Required attribute: null, empty and whitespace-only values such as "   " (trim gives
        // length 0) are vetoed with the fc resource message before any length check. As a result,
        // the null test in the later length check is always true here.
        if (newDefinitionName == null || newDefinitionName.trim().length() == 0)
        {
            throw new WTPropertyVetoException("wt.fc.fcResource",  "22" , new Object [] {
      new PropertyDisplayName(CLASSNAME,"definitionName")}, new PropertyChangeEvent(this, "definitionName",this.definitionName,newDefinitionName));
        }
        if (DEFINITION_NAME_UPPER_LIMIT < 1) {
            try {
	                // The cast expects the UpperLimit value to be an Integer; if introspection
	                // fails, the limit falls back to 450.
	                DEFINITION_NAME_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("definitionName").getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException e) {
                // use default
                                DEFINITION_NAME_UPPER_LIMIT = 450;
            }
        }
        if (newDefinitionName != null && !PersistenceHelper.checkStoredLength(newDefinitionName.toString(), DEFINITION_NAME_UPPER_LIMIT, true)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                "20",
                new Object[] {
                new PropertyDisplayName(CLASSNAME,"definitionName"),String.valueOf(Math.min(
                    DEFINITION_NAME_UPPER_LIMIT,
                    PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                    PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                new PropertyChangeEvent(this, "definitionName",
                    this.definitionName,
                    newDefinitionName));
        }
    }
    static int DEFINITION_NAME_UPPER_LIMIT = -1;
    String definitionName;
			
    public String getDefinitionId () {
    return definitionId;
    }
					
    public void setDefinitionId (String definitionId) throws WTPropertyVetoException {
        
		    definitionIdValidate(definitionId );
        
        this.definitionId = definitionId;
    }
    /**
     * Same rules as definitionName: non-null and non-blank, then bounded by a cached limit with a
     * default of 200.
     */
    void definitionIdValidate (String newDefinitionId) throws WTPropertyVetoException
    {
        if (newDefinitionId == null || newDefinitionId.trim().length() == 0)
        {
            throw new WTPropertyVetoException("wt.fc.fcResource",  "22" , new Object [] {
      new PropertyDisplayName(CLASSNAME,"definitionId")}, new PropertyChangeEvent(this, "definitionId",this.definitionId,newDefinitionId));
        }
        if (DEFINITION_ID_UPPER_LIMIT < 1) {
            try {
	                DEFINITION_ID_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("definitionId").getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException e) {
                // use default
                                DEFINITION_ID_UPPER_LIMIT = 200;
            }
        }
        // The limit is checked against the untrimmed value, so leading or trailing spaces count
        // toward the length even though only the trimmed value had to be non-empty.
        if (newDefinitionId != null && !PersistenceHelper.checkStoredLength(newDefinitionId.toString(), DEFINITION_ID_UPPER_LIMIT, true)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                "20",
                new Object[] {
                new PropertyDisplayName(CLASSNAME,"definitionId"),String.valueOf(Math.min(
                    DEFINITION_ID_UPPER_LIMIT,
                    PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                    PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                new PropertyChangeEvent(this, "definitionId",
                    this.definitionId,
                    newDefinitionId));
        }
    }
    static int DEFINITION_ID_UPPER_LIMIT = -1;
    String definitionId;
			
    public String getInstanceType () {
    return instanceType;
    }
					
    public void setInstanceType (String instanceType) throws WTPropertyVetoException {
        
		    instanceTypeValidate(instanceType );
        
        this.instanceType = instanceType;
    }
    /**
     * Required like the definition fields: a blank instance type such as "" or " " is vetoed
     * before the limit lookup even runs, so a blank value never triggers introspection.
     */
    void instanceTypeValidate (String newInstanceType) throws WTPropertyVetoException
    {
        if (newInstanceType == null || newInstanceType.trim().length() == 0)
        {
            throw new WTPropertyVetoException("wt.fc.fcResource",  "22" , new Object [] {
      new PropertyDisplayName(CLASSNAME,"instanceType")}, new PropertyChangeEvent(this, "instanceType",this.instanceType,newInstanceType));
        }
        if (INSTANCE_TYPE_UPPER_LIMIT < 1) {
            try {
	                // Loaded once and then shared; if introspection fails, 200 is used and kept
	                // for every later call.
	                INSTANCE_TYPE_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("instanceType").getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException e) {
                // use default
                                INSTANCE_TYPE_UPPER_LIMIT = 200;
            }
        }
        if (newInstanceType != null && !PersistenceHelper.checkStoredLength(newInstanceType.toString(), INSTANCE_TYPE_UPPER_LIMIT, true)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                "20",
                new Object[] {
                new PropertyDisplayName(CLASSNAME,"instanceType"),String.valueOf(Math.min(
                    INSTANCE_TYPE_UPPER_LIMIT,
                    PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                    PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                new PropertyChangeEvent(this, "instanceType",
                    this.instanceType,
                    newInstanceType));
        }
    }
    static int INSTANCE_TYPE_UPPER_LIMIT = -1;
    String instanceType;
			
    public String getUserName () {
    return userName;
    }
					
    public void setUserName (String userName) throws WTPropertyVetoException {
        
		    userNameValidate(userName );
        
        this.userName = userName;
    }
    /**
     * Optional attribute: there is no empty check, so null and "" are both accepted, and only
     * non-null values are length-checked.
     */
    void userNameValidate (String newUserName) throws WTPropertyVetoException
    {
        if (USER_NAME_UPPER_LIMIT < 1) {
            try {
	                USER_NAME_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("userName").getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException e) {
                // use default
                                USER_NAME_UPPER_LIMIT = 200;
            }
        }
        if (newUserName != null && !PersistenceHelper.checkStoredLength(newUserName.toString(), USER_NAME_UPPER_LIMIT, true)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                "20",
                new Object[] {
                new PropertyDisplayName(CLASSNAME,"userName"),String.valueOf(Math.min(
                    USER_NAME_UPPER_LIMIT,
                    PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                    PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                new PropertyChangeEvent(this, "userName",
                    this.userName,
                    newUserName));
        }
    }
    static int USER_NAME_UPPER_LIMIT = -1;
    String userName;
			
    public String getUserEmail () {
    return userEmail;
    }
					
    public void setUserEmail (String userEmail) throws WTPropertyVetoException {
        
		    userEmailValidate(userEmail );
        
        this.userEmail = userEmail;
    }
    void userEmailValidate (String newUserEmail) throws WTPropertyVetoException
    {
        // Optional like userName, but the fallback limit is 256 instead of 200.
        if (USER_EMAIL_UPPER_LIMIT < 1) {
            try {
	                USER_EMAIL_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("userEmail").getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException e) {
                // use default
                                USER_EMAIL_UPPER_LIMIT = 256;
            }
        }
        if (newUserEmail != null && !PersistenceHelper.checkStoredLength(newUserEmail.toString(), USER_EMAIL_UPPER_LIMIT, true)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                "20",
                new Object[] {
                new PropertyDisplayName(CLASSNAME,"userEmail"),String.valueOf(Math.min(
                    USER_EMAIL_UPPER_LIMIT,
                    PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                    PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                new PropertyChangeEvent(this, "userEmail",
                    this.userEmail,
                    newUserEmail));
        }
    }
    static int USER_EMAIL_UPPER_LIMIT = -1;
    String userEmail;
			
    public String getUserUfid () {
    return userUfid;
    }
					
    public void setUserUfid (String userUfid) throws WTPropertyVetoException {
        
		    userUfidValidate(userUfid );
        
        this.userUfid = userUfid;
    }
    /**
     * Optional; the fallback limit of 4000 is the largest in this class.
     */
    void userUfidValidate (String newUserUfid) throws WTPropertyVetoException
    {
        if (USER_UFID_UPPER_LIMIT < 1) {
            try {
	                USER_UFID_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("userUfid").getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException e) {
                // use default
                                USER_UFID_UPPER_LIMIT = 4000;
            }
        }
        // This is where the Math.min in the message matters most: if DB_MAX_SQL_STRING_SIZE /
        // DB_MAX_BYTES_PER_CHAR came to 1000, a rejected userUfid would report 1000 rather than
        // 4000, while a 200-limit field would still report 200.
        if (newUserUfid != null && !PersistenceHelper.checkStoredLength(newUserUfid.toString(), USER_UFID_UPPER_LIMIT, true)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                "20",
                new Object[] {
                new PropertyDisplayName(CLASSNAME,"userUfid"),String.valueOf(Math.min(
                    USER_UFID_UPPER_LIMIT,
                    PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                    PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                new PropertyChangeEvent(this, "userUfid",
                    this.userUfid,
                    newUserUfid));
        }
    }
    static int USER_UFID_UPPER_LIMIT = -1;
    String userUfid;
			
    public String getClientName () {
    return clientName;
    }
					
    public void setClientName (String clientName) throws WTPropertyVetoException {
        
		    clientNameValidate(clientName );
        
        this.clientName = clientName;
    }
    /**
     * Required attribute: blank is vetoed first, then the length is checked against a limit that
     * falls back to 450, matching definitionName.
     */
    void clientNameValidate (String newClientName) throws WTPropertyVetoException
    {
        if (newClientName == null || newClientName.trim().length() == 0)
        {
            throw new WTPropertyVetoException("wt.fc.fcResource",  "22" , new Object [] {
      new PropertyDisplayName(CLASSNAME,"clientName")}, new PropertyChangeEvent(this, "clientName",this.clientName,newClientName));
        }
        if (CLIENT_NAME_UPPER_LIMIT < 1) {
            try {
	                CLIENT_NAME_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("clientName").getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException e) {
                // use default
                                CLIENT_NAME_UPPER_LIMIT = 450;
            }
        }
        if (newClientName != null && !PersistenceHelper.checkStoredLength(newClientName.toString(), CLIENT_NAME_UPPER_LIMIT, true)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                "20",
                new Object[] {
                new PropertyDisplayName(CLASSNAME,"clientName"),String.valueOf(Math.min(
                    CLIENT_NAME_UPPER_LIMIT,
                    PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                    PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                new PropertyChangeEvent(this, "clientName",
                    this.clientName,
                    newClientName));
        }
    }
    static int CLIENT_NAME_UPPER_LIMIT = -1;
    String clientName;
			
    public String getClientId () {
    return clientId;
    }
					
    public void setClientId (String clientId) throws WTPropertyVetoException {
        
		    clientIdValidate(clientId );
        
        this.clientId = clientId;
    }
    /**
     * Required attribute with the same non-blank rule as clientName; its length limit falls back
     * to 200.
     */
    void clientIdValidate (String newClientId) throws WTPropertyVetoException
    {
        if (newClientId == null || newClientId.trim().length() == 0)
        {
            throw new WTPropertyVetoException("wt.fc.fcResource",  "22" , new Object [] {
      new PropertyDisplayName(CLASSNAME,"clientId")}, new PropertyChangeEvent(this, "clientId",this.clientId,newClientId));
        }
        if (CLIENT_ID_UPPER_LIMIT < 1) {
            try {
	                CLIENT_ID_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("clientId").getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException e) {
                // use default
                                CLIENT_ID_UPPER_LIMIT = 200;
            }
        }
        if (newClientId != null && !PersistenceHelper.checkStoredLength(newClientId.toString(), CLIENT_ID_UPPER_LIMIT, true)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                "20",
                new Object[] {
                new PropertyDisplayName(CLASSNAME,"clientId"),String.valueOf(Math.min(
                    CLIENT_ID_UPPER_LIMIT,
                    PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                    PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                new PropertyChangeEvent(this, "clientId",
                    this.clientId,
                    newClientId));
        }
    }
    static int CLIENT_ID_UPPER_LIMIT = -1;
    String clientId;
    
    ////////////////////////////////////////////////////////////////////////
    // Utility methods
    ////////////////////////////////////////////////////////////////////////

    public String getConceptualClassname() {
        // Returns the subclass name, so getClassInfo and getType describe PInstanceDeleteRecord
        // even when they are called through this class.
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Uses the introspected display name; on WTIntrospectionException it falls back to
     * WTStringUtilities.tail of the conceptual class name with '.' as separator, so that failure
     * never escapes this method.
     */
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Externalization
    //////////////////////////////////////////////////////////////////////////

    public static final long EXTERNALIZATION_VERSION_UID = -3354289630186787097L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The version goes first so readExternal can read it before anything else and choose a
        // reader. The nine fields follow the superclass state in alphabetical order, and
        // readVersion_3354289630186787097L reads them back in exactly this sequence, so reordering
        // either side misassigns or corrupts the fields.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(clientId);
        output.writeObject(clientName);
        output.writeObject(definitionId);
        output.writeObject(definitionName);
        output.writeObject(instanceType);
        output.writeObject(userEmail);
        output.writeObject(userName);
        output.writeObject(userUfid);
        output.writeObject(visibility);
    }

    /**
     * Lets subclasses that override writeExternal still invoke BACDeleteRecord's writeExternal,
     * which a subclass cannot reach through super.
     */
    protected void super_writeExternal_PInstanceDeleteRecord(ObjectOutput output)
        throws IOException {
        super.writeExternal(output);
    }
    
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // The cast throws ClassCastException unless the runtime object is a PInstanceDeleteRecord.
        // Both flags are false because neither the superclass state nor this class's fields have
        // been read from the stream yet.
        readVersion((PInstanceDeleteRecord) this, input , version, false, false);
    }

    protected void super_readExternal_PInstanceDeleteRecord(ObjectInput input)
        throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

	/**
	 * Datastore path: superclass columns are written first, then each field under its property
	 * name. Unlike the stream path, no version value is written, and values are stored as held
	 * without revalidation.
	 */
	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException
{
	
	super.writeExternal( store );
	 
	store.setString("clientId", clientId);
	store.setString("clientName", clientName);
	store.setString("definitionId", definitionId);
	store.setString("definitionName", definitionName);
	store.setString("instanceType", instanceType);
	store.setString("userEmail", userEmail);
	store.setString("userName", userName);
	store.setString("userUfid", userUfid);
	store.setString("visibility", visibility);
	
}

	/**
	 * Assigns fields directly from the retrieved row, bypassing the setters, so values loaded here
	 * are not checked against the upper limits or the non-blank rules.
	 */
	public void readExternal(PersistentRetrieveIfc store) throws SQLException, DatastoreException
{
	
	super.readExternal( store );
	 
	clientId = store.getString("clientId");
	clientName = store.getString("clientName");
	definitionId = store.getString("definitionId");
	definitionName = store.getString("definitionName");
	instanceType = store.getString("instanceType");
	userEmail = store.getString("userEmail");
	userName = store.getString("userName");
	userUfid = store.getString("userUfid");
	visibility = store.getString("visibility");
	
}

    /**
     * Dispatches on the stream's version: the current EXTERNALIZATION_VERSION_UID goes to the
     * matching reader, and any other value goes to readOldVersion. The instance and
     * superAlreadyRead arguments are not used in the matching-version branch.
     */
    protected boolean readVersion(PInstanceDeleteRecord instance, 
        ObjectInput input, long version,
        boolean superAlreadyRead, 
        boolean thisVersionAlreadyRead)
        throws IOException, ClassNotFoundException {

        if (version == EXTERNALIZATION_VERSION_UID) {
            return readVersion_3354289630186787097L(input, version, thisVersionAlreadyRead);
        } else {
            boolean wasUpdated = false;
            // In this class readOldVersion always throws InvalidClassException, so the rewrite
            // request and the return below are reached only when a same-package subclass overrides
            // readOldVersion to return normally.
            wasUpdated = readOldVersion(input, version, 
                superAlreadyRead, 
                thisVersionAlreadyRead);

            // an object read from an older stream version is rewritten when loaded from the datastore
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();       
            }
            
            return wasUpdated;
        }   
     
    }

    /**
     * Exposes BACDeleteRecord's readVersion to subclasses so they can chain version handling past
     * this class's override.
     */
    protected boolean super_readVersion_PInstanceDeleteRecord(_PInstanceDeleteRecord instance, 
        ObjectInput input, 
        long version,
        boolean alreadyRead, 
        boolean thisVersionAlreadyRead)
        throws IOException, ClassNotFoundException {

        return super.readVersion(instance, input, version,alreadyRead, thisVersionAlreadyRead); 
    }
     
    /**
     * Reads the current stream layout. When thisVersionAlreadyRead is true, the caller has already
     * consumed the superclass state, so only the nine strings are read. Always returns true.
     */
    boolean readVersion_3354289630186787097L(ObjectInput input, long version, boolean thisVersionAlreadyRead)
        throws IOException, ClassNotFoundException {

         if (!thisVersionAlreadyRead)  {
            super.readExternal(input);   
         }

        // Each readObject result is cast to String, so a stream holding another type at that
        // position fails with ClassCastException, and the fields after it stay unassigned.
        clientId = (String)input.readObject();        
        clientName = (String)input.readObject();        
        definitionId = (String)input.readObject();        
        definitionName = (String)input.readObject();        
        instanceType = (String)input.readObject();        
        userEmail = (String)input.readObject();        
        userName = (String)input.readObject();        
        userUfid = (String)input.readObject();        
        visibility = (String)input.readObject();        

        return true; 
    }

    boolean readOldVersion(ObjectInput input, 
        long version,
        boolean alreadyRead,
        boolean thisVersionAlreadyRead)
        throws IOException, ClassNotFoundException {

        // Rejects every version other than the current one. For example, a stream written with
        // version 5 produces a message naming 5 as the stream value and -3354289630186787097 as
        // the local value.
        throw new InvalidClassException(CLASSNAME,
        "Local class not compatible: stream classdesc " +
        "externalizationVersionUID=" + version +
        " local class externalizationVersionUID=" +
        EXTERNALIZATION_VERSION_UID);
    }

}

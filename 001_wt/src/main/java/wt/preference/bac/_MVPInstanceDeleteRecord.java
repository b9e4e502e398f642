/*
 * Adds ten string attributes to a BACDeleteRecord, checks each one when it is set, and carries all
 * of them through two forms of externalization. Each setter runs its validator before it assigns.
 * A validator rejects blank input for required attributes, then checks the stored length against a
 * limit per attribute. That limit is read lazily from introspection data into a static field that
 * every instance shares. writeExternal(ObjectOutput) writes a version number, the superclass data
 * and then the fields, and readExternal routes that stream through readVersion, which accepts only
 * the current number; the PersistentStoreIfc pair maps each field to a column of the same name,
 * and neither read path calls the setters.
 */
package wt.preference.bac;

public abstract class _MVPInstanceDeleteRecord extends com.ptc.windchill.bac.BACDeleteRecord implements wt.preference.bac.search.SearchableByMultiValuedPreferenceInstance, wt.preference.bac.search.SearchableByPreference, wt.preference.bac.search.SearchableByPreferenceClient, java.io.Externalizable {

	static final long serialVersionUID = 1;
	static final java.lang.String  RESOURCE	= "wt.preference.bac.bacResource";
	/**
	 * Names the concrete subclass rather than this abstract class, so introspection lookups, veto
	 * messages and getConceptualClassname all describe MVPInstanceDeleteRecord.
	 */
	static final java.lang.String  CLASSNAME	= wt.preference.bac.MVPInstanceDeleteRecord.class.getName();

/* AttributeDeclaration-valueKey:begin */
	static int VALUE_KEY_UPPER_LIMIT = -1;
	/**
	 * Required attribute: its validator rejects null, empty and whitespace-only input; the static
	 * limit above starts at -1, which means it has not been loaded yet.
	 */
	java.lang.String valueKey;
	public java.lang.String getValueKey(){
		return valueKey;
	}

	/**
	 * Validation runs before the assignment, so a vetoed value leaves the old one in place, and
	 * the exception's PropertyChangeEvent carries both the old and the new value.
	 */
	public void setValueKey( java.lang.String value ) throws wt.util.WTPropertyVetoException  {
		valueKeyValidate(value);
		this.valueKey = value;
	}

   void valueKeyValidate( java.lang.String value ) throws wt.util.WTPropertyVetoException {
		// Trimming is used only for this test, so " a " passes and is stored untrimmed, while "
		// " fails with key 22 of wt.fc.fcResource.
		if(value == null || value.trim().length()==0){
			throw new wt.util.WTPropertyVetoException ( "wt.fc.fcResource",  "22", new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"valueKey")}, new java.beans.PropertyChangeEvent(this,"valueKey",this.valueKey,value ) );
    	 }
		// Any value below 1 counts as not loaded, so the lookup runs on the first validation and
		// runs again on later calls for as long as the loaded limit stays below 1.
		if (VALUE_KEY_UPPER_LIMIT < 1 ) {
			try {
				// Reads the UpperLimit entry of the property descriptor for the subclass named by
				// CLASSNAME; the cast expects an Integer there.
				VALUE_KEY_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("valueKey").getValue("UpperLimit")).intValue();
    	    } catch(wt.introspection.WTIntrospectionException wte) {
				// Used only when introspection throws WTIntrospectionException; each attribute has
				// its own fallback, here 1200.
				VALUE_KEY_UPPER_LIMIT = 1200;
			}
		}
		// On failure the message reports the smaller of the limit and DB_MAX_SQL_STRING_SIZE /
		// DB_MAX_BYTES_PER_CHAR, so the number shown can be lower than the limit the check used:
		// with a limit of 1200 and a quotient of 1000, the message would show 1000.
		if ((value != null) && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(),VALUE_KEY_UPPER_LIMIT,true)) {
			throw new wt.util.WTPropertyVetoException ( "wt.introspection.introspectionResource",  "20", new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"valueKey"), String.valueOf((java.lang.Math.min(VALUE_KEY_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) ))}, new java.beans.PropertyChangeEvent(this,"valueKey",this.valueKey,value ) );
		}
   }
/* AttributeDeclaration-valueKey:end */

/* AttributeDeclaration-instanceType:begin */
	static int INSTANCE_TYPE_UPPER_LIMIT = -1;
	/**
	 * Required attribute, validated in the same way as valueKey, with a fallback limit of 200.
	 */
	java.lang.String instanceType;
	public java.lang.String getInstanceType(){
		return instanceType;
	}

	public void setInstanceType( java.lang.String value ) throws wt.util.WTPropertyVetoException  {
		// A vetoed value leaves instanceType unchanged.
		instanceTypeValidate(value);
		this.instanceType = value;
	}

   void instanceTypeValidate( java.lang.String value ) throws wt.util.WTPropertyVetoException {
		if(value == null || value.trim().length()==0){
			throw new wt.util.WTPropertyVetoException ( "wt.fc.fcResource",  "22", new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"instanceType")}, new java.beans.PropertyChangeEvent(this,"instanceType",this.instanceType,value ) );
    	 }
		if (INSTANCE_TYPE_UPPER_LIMIT < 1 ) {
			try {
				INSTANCE_TYPE_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("instanceType").getValue("UpperLimit")).intValue();
    	    } catch(wt.introspection.WTIntrospectionException wte) {
				// The fallback when introspection fails; the message path below uses the same
				// min() rule as valueKey.
				INSTANCE_TYPE_UPPER_LIMIT = 200;
			}
		}
		if ((value != null) && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(),INSTANCE_TYPE_UPPER_LIMIT,true)) {
			throw new wt.util.WTPropertyVetoException ( "wt.introspection.introspectionResource",  "20", new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"instanceType"), String.valueOf((java.lang.Math.min(INSTANCE_TYPE_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) ))}, new java.beans.PropertyChangeEvent(this,"instanceType",this.instanceType,value ) );
		}
   }
/* AttributeDeclaration-instanceType:end */

/* AttributeDeclaration-userName:begin */
	static int USER_NAME_UPPER_LIMIT = -1;
	/**
	 * Optional attribute: userNameValidate has no blank check, so null, empty and whitespace-only
	 * strings are all accepted.
	 */
	java.lang.String userName;
	public java.lang.String getUserName(){
		return userName;
	}

	public void setUserName( java.lang.String value ) throws wt.util.WTPropertyVetoException  {
		userNameValidate(value);
		// Assigned only after userNameValidate returns without a veto.
		this.userName = value;
	}

   void userNameValidate( java.lang.String value ) throws wt.util.WTPropertyVetoException {
		// Same lazy loading as the other limits; the static field is shared by every instance.
		if (USER_NAME_UPPER_LIMIT < 1 ) {
			try {
				USER_NAME_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("userName").getValue("UpperLimit")).intValue();
    	    } catch(wt.introspection.WTIntrospectionException wte) {
				// Fallback limit of 200 when introspection fails.
				USER_NAME_UPPER_LIMIT = 200;
			}
		}
		// The null guard matters here because no blank check comes first; null skips the length
		// test, and any other string is measured.
		if ((value != null) && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(),USER_NAME_UPPER_LIMIT,true)) {
			throw new wt.util.WTPropertyVetoException ( "wt.introspection.introspectionResource",  "20", new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"userName"), String.valueOf((java.lang.Math.min(USER_NAME_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) ))}, new java.beans.PropertyChangeEvent(this,"userName",this.userName,value ) );
		}
   }
/* AttributeDeclaration-userName:end */

/* AttributeDeclaration-userEmail:begin */
	static int USER_EMAIL_UPPER_LIMIT = -1;
	/**
	 * Optional attribute with no blank check; null and empty values pass, and only the length is
	 * limited.
	 */
	java.lang.String userEmail;
	public java.lang.String getUserEmail(){
		return userEmail;
	}

	public void setUserEmail( java.lang.String value ) throws wt.util.WTPropertyVetoException  {
		// A value that fails the length check throws before it is assigned, so userEmail keeps its
		// old value.
		userEmailValidate(value);
		this.userEmail = value;
	}

   void userEmailValidate( java.lang.String value ) throws wt.util.WTPropertyVetoException {
		if (USER_EMAIL_UPPER_LIMIT < 1 ) {
			try {
				USER_EMAIL_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("userEmail").getValue("UpperLimit")).intValue();
    	    } catch(wt.introspection.WTIntrospectionException wte) {
				// Fallback limit of 256 when introspection fails.
				USER_EMAIL_UPPER_LIMIT = 256;
			}
		}
		// Key 20 of wt.introspection.introspectionResource is raised here with the attribute's
		// display name and the reported limit.
		if ((value != null) && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(),USER_EMAIL_UPPER_LIMIT,true)) {
			throw new wt.util.WTPropertyVetoException ( "wt.introspection.introspectionResource",  "20", new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"userEmail"), String.valueOf((java.lang.Math.min(USER_EMAIL_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) ))}, new java.beans.PropertyChangeEvent(this,"userEmail",this.userEmail,value ) );
		}
   }
/* AttributeDeclaration-userEmail:end */

/* AttributeDeclaration-userUfid:begin */
	static int USER_UFID_UPPER_LIMIT = -1;
	/**
	 * Optional attribute with no blank check, so only its length is checked.
	 */
	java.lang.String userUfid;
	public java.lang.String getUserUfid(){
		return userUfid;
	}

	public void setUserUfid( java.lang.String value ) throws wt.util.WTPropertyVetoException  {
		// userUfidValidate must pass before the assignment takes place.
		userUfidValidate(value);
		this.userUfid = value;
	}

   void userUfidValidate( java.lang.String value ) throws wt.util.WTPropertyVetoException {
		if (USER_UFID_UPPER_LIMIT < 1 ) {
			try {
				USER_UFID_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("userUfid").getValue("UpperLimit")).intValue();
    	    } catch(wt.introspection.WTIntrospectionException wte) {
				// Fallback limit of 4000, the largest fallback of the ten attributes.
				USER_UFID_UPPER_LIMIT = 4000;
			}
		}
		// Null passes; any other string is measured against the limit loaded above.
		if ((value != null) && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(),USER_UFID_UPPER_LIMIT,true)) {
			throw new wt.util.WTPropertyVetoException ( "wt.introspection.introspectionResource",  "20", new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"userUfid"), String.valueOf((java.lang.Math.min(USER_UFID_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) ))}, new java.beans.PropertyChangeEvent(this,"userUfid",this.userUfid,value ) );
		}
   }
/* AttributeDeclaration-userUfid:end */

/* AttributeDeclaration-visibility:begin */
	static int VISIBILITY_UPPER_LIMIT = -1;
	/**
	 * Optional attribute with no blank check, so null and empty strings are accepted.
	 */
	java.lang.String visibility;
	public java.lang.String getVisibility(){
		return visibility;
	}

	public void setVisibility( java.lang.String value ) throws wt.util.WTPropertyVetoException  {
		// A vetoed value leaves visibility unchanged.
		visibilityValidate(value);
		this.visibility = value;
	}

   void visibilityValidate( java.lang.String value ) throws wt.util.WTPropertyVetoException {
		if (VISIBILITY_UPPER_LIMIT < 1 ) {
			try {
				VISIBILITY_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("visibility").getValue("UpperLimit")).intValue();
    	    } catch(wt.introspection.WTIntrospectionException wte) {
				// Fallback limit of 200 when introspection fails.
				VISIBILITY_UPPER_LIMIT = 200;
			}
		}
		if ((value != null) && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(),VISIBILITY_UPPER_LIMIT,true)) {
			throw new wt.util.WTPropertyVetoException ( "wt.introspection.introspectionResource",  "20", new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"visibility"), String.valueOf((java.lang.Math.min(VISIBILITY_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) ))}, new java.beans.PropertyChangeEvent(this,"visibility",this.visibility,value ) );
		}
   }
/* AttributeDeclaration-visibility:end */

/* AttributeDeclaration-definitionName:begin */
	static int DEFINITION_NAME_UPPER_LIMIT = -1;
	/**
	 * Required attribute: blank input is vetoed before the limit is loaded.
	 */
	java.lang.String definitionName;
	public java.lang.String getDefinitionName(){
		return definitionName;
	}

	public void setDefinitionName( java.lang.String value ) throws wt.util.WTPropertyVetoException  {
		// definitionNameValidate runs first, so a vetoed value leaves the field unchanged.
		definitionNameValidate(value);
		this.definitionName = value;
	}

   void definitionNameValidate( java.lang.String value ) throws wt.util.WTPropertyVetoException {
		if(value == null || value.trim().length()==0){
			throw new wt.util.WTPropertyVetoException ( "wt.fc.fcResource",  "22", new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"definitionName")}, new java.beans.PropertyChangeEvent(this,"definitionName",this.definitionName,value ) );
    	 }
		if (DEFINITION_NAME_UPPER_LIMIT < 1 ) {
			try {
				DEFINITION_NAME_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("definitionName").getValue("UpperLimit")).intValue();
    	    } catch(wt.introspection.WTIntrospectionException wte) {
				// Fallback limit of 450 when introspection fails.
				DEFINITION_NAME_UPPER_LIMIT = 450;
			}
		}
		if ((value != null) && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(),DEFINITION_NAME_UPPER_LIMIT,true)) {
			throw new wt.util.WTPropertyVetoException ( "wt.introspection.introspectionResource",  "20", new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"definitionName"), String.valueOf((java.lang.Math.min(DEFINITION_NAME_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) ))}, new java.beans.PropertyChangeEvent(this,"definitionName",this.definitionName,value ) );
		}
   }
/* AttributeDeclaration-definitionName:end */

/* AttributeDeclaration-definitionId:begin */
	static int DEFINITION_ID_UPPER_LIMIT = -1;
	/**
	 * Required attribute, with the same blank check and length check as the other required ones.
	 */
	java.lang.String definitionId;
	public java.lang.String getDefinitionId(){
		return definitionId;
	}

	public void setDefinitionId( java.lang.String value ) throws wt.util.WTPropertyVetoException  {
		// definitionIdValidate must pass before the assignment takes place.
		definitionIdValidate(value);
		this.definitionId = value;
	}

   void definitionIdValidate( java.lang.String value ) throws wt.util.WTPropertyVetoException {
		if(value == null || value.trim().length()==0){
			throw new wt.util.WTPropertyVetoException ( "wt.fc.fcResource",  "22", new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"definitionId")}, new java.beans.PropertyChangeEvent(this,"definitionId",this.definitionId,value ) );
    	 }
		if (DEFINITION_ID_UPPER_LIMIT < 1 ) {
			try {
				DEFINITION_ID_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("definitionId").getValue("UpperLimit")).intValue();
    	    } catch(wt.introspection.WTIntrospectionException wte) {
				// Fallback limit of 200 when introspection fails.
				DEFINITION_ID_UPPER_LIMIT = 200;
			}
		}
		if ((value != null) && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(),DEFINITION_ID_UPPER_LIMIT,true)) {
			throw new wt.util.WTPropertyVetoException ( "wt.introspection.introspectionResource",  "20", new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"definitionId"), String.valueOf((java.lang.Math.min(DEFINITION_ID_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) ))}, new java.beans.PropertyChangeEvent(this,"definitionId",this.definitionId,value ) );
		}
   }
/* AttributeDeclaration-definitionId:end */

/* AttributeDeclaration-clientName:begin */
	static int CLIENT_NAME_UPPER_LIMIT = -1;
	/**
	 * Required attribute: blank input is vetoed before the limit is loaded.
	 */
	java.lang.String clientName;
	public java.lang.String getClientName(){
		return clientName;
	}

	public void setClientName( java.lang.String value ) throws wt.util.WTPropertyVetoException  {
		// A vetoed value leaves clientName unchanged.
		clientNameValidate(value);
		this.clientName = value;
	}

   void clientNameValidate( java.lang.String value ) throws wt.util.WTPropertyVetoException {
		if(value == null || value.trim().length()==0){
			throw new wt.util.WTPropertyVetoException ( "wt.fc.fcResource",  "22", new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"clientName")}, new java.beans.PropertyChangeEvent(this,"clientName",this.clientName,value ) );
    	 }
		if (CLIENT_NAME_UPPER_LIMIT < 1 ) {
			try {
				CLIENT_NAME_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("clientName").getValue("UpperLimit")).intValue();
    	    } catch(wt.introspection.WTIntrospectionException wte) {
				// Fallback limit of 450, the same as definitionName.
				CLIENT_NAME_UPPER_LIMIT = 450;
			}
		}
		if ((value != null) && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(),CLIENT_NAME_UPPER_LIMIT,true)) {
			throw new wt.util.WTPropertyVetoException ( "wt.introspection.introspectionResource",  "20", new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"clientName"), String.valueOf((java.lang.Math.min(CLIENT_NAME_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) ))}, new java.beans.PropertyChangeEvent(this,"clientName",this.clientName,value ) );
		}
   }
/* AttributeDeclaration-clientName:end */

/* AttributeDeclaration-clientId:begin */
	static int CLIENT_ID_UPPER_LIMIT = -1;
	/**
	 * Required attribute, with the same blank check and length check as the other required ones.
	 */
	java.lang.String clientId;
	public java.lang.String getClientId(){
		return clientId;
	}

	public void setClientId( java.lang.String value ) throws wt.util.WTPropertyVetoException  {
		// clientIdValidate must pass before the assignment takes place.
		clientIdValidate(value);
		this.clientId = value;
	}

   void clientIdValidate( java.lang.String value ) throws wt.util.WTPropertyVetoException {
		if(value == null || value.trim().length()==0){
			throw new wt.util.WTPropertyVetoException ( "wt.fc.fcResource",  "22", new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"clientId")}, new java.beans.PropertyChangeEvent(this,"clientId",this.clientId,value ) );
    	 }
		if (CLIENT_ID_UPPER_LIMIT < 1 ) {
			try {
				CLIENT_ID_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("clientId").getValue("UpperLimit")).intValue();
    	    } catch(wt.introspection.WTIntrospectionException wte) {
				// Fallback limit of 200 when introspection fails.
				CLIENT_ID_UPPER_LIMIT = 200;
			}
		}
		if ((value != null) && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(),CLIENT_ID_UPPER_LIMIT,true)) {
			throw new wt.util.WTPropertyVetoException ( "wt.introspection.introspectionResource",  "20", new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"clientId"), String.valueOf((java.lang.Math.min(CLIENT_ID_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) ))}, new java.beans.PropertyChangeEvent(this,"clientId",this.clientId,value ) );
		}
   }
/* AttributeDeclaration-clientId:end */

   public java.lang.String getConceptualClassname()
   {
      // Returning the subclass name keeps getClassInfo, getType and every validator pointed at the
      // same introspection entry.
      return CLASSNAME;
   }
   public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException
   {
		return wt.introspection.WTIntrospector.getClassInfo( getConceptualClassname() );
	}

	/**
	 * Prefers the introspected display name; if introspection throws, it returns
	 * WTStringUtilities.tail of the class name with '.' as the separator instead of failing.
	 */
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (wt.introspection.WTIntrospectionException cnfe) {
			return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	/**
	 * The writer emits this constant, but readVersion compares against the same number written as
	 * a literal, so both must change together or every stream would go to readOldVersion.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -3342586585813772363L;

   public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException
   {
	   // The version number goes first so that readExternal can choose a reader before it touches
	   // any other data.
	   output.writeLong ( EXTERNALIZATION_VERSION_UID );
		super.writeExternal( output );
		// After the superclass data the fields follow in alphabetical order; the version reader
		// reads them back in exactly this order, so a change on only one side would shift every
		// field after it.
		output.writeObject(clientId);
		output.writeObject(clientName);
		output.writeObject(definitionId);
		output.writeObject(definitionName);
		output.writeObject(instanceType);
		output.writeObject(userEmail);
		output.writeObject(userName);
		output.writeObject(userUfid);
		output.writeObject(valueKey);
		output.writeObject(visibility);
   }

   /**
    * Lets a subclass write only the superclass state, skipping the version number and the fields
    * added here.
    */
   protected void super_writeExternal_MVPInstanceDeleteRecord(java.io.ObjectOutput output) throws java.io.IOException
   {
		super.writeExternal(output);
   }

   public void readExternal(java.io.ObjectInput input ) throws java.io.IOException ,java.lang.ClassNotFoundException 
   {
      long readExternalVersionUID = input.readLong();
      // Both flags are false, so the version reader reads the superclass data itself; the cast
      // throws ClassCastException unless this object is an MVPInstanceDeleteRecord.
      readVersion((MVPInstanceDeleteRecord)this,input,readExternalVersionUID,false,false);
   }

   protected void super_readExternal_MVPInstanceDeleteRecord(java.io.ObjectInput input ) throws java.io.IOException ,java.lang.ClassNotFoundException 
   {
		super.readExternal(input);
   }

   /**
    * Column names equal the field names and must match the keys that
    * readExternal(PersistentRetrieveIfc) uses; values are written as held, with no further checks.
    */
   public void writeExternal(wt.pds.PersistentStoreIfc output ) throws java.sql.SQLException ,wt.pom.DatastoreException 
   {
		super.writeExternal(output);
		output.setString("clientId", clientId);
		output.setString("clientName", clientName);
		output.setString("definitionId", definitionId);
		output.setString("definitionName", definitionName);
		output.setString("instanceType", instanceType);
		output.setString("userEmail", userEmail);
		output.setString("userName", userName);
		output.setString("userUfid", userUfid);
		output.setString("valueKey", valueKey);
		output.setString("visibility", visibility);
   }

   public void readExternal(wt.pds.PersistentRetrieveIfc input ) throws java.sql.SQLException ,wt.pom.DatastoreException 
   {
		// Superclass columns are read first, then each field comes straight from its column,
		// bypassing the setters, so blank checks and length limits are not applied to loaded data.
		super.readExternal(input);
		clientId = input.getString("clientId");
		clientName = input.getString("clientName");
		definitionId = input.getString("definitionId");
		definitionName = input.getString("definitionName");
		instanceType = input.getString("instanceType");
		userEmail = input.getString("userEmail");
		userName = input.getString("userName");
		userUfid = input.getString("userUfid");
		valueKey = input.getString("valueKey");
		visibility = input.getString("visibility");
   }// end of readExternal() method

	/**
	 * Reads the current stream layout: superclass data when required, then the ten fields as
	 * Strings in the order writeExternal wrote them. A non-String object in the stream fails the
	 * cast with ClassCastException, and the method returns true whenever it completes.
	 */
	boolean readVersion_3342586585813772363L(java.io.ObjectInput input,long readExternalVersionUID,boolean superReaderRead) throws java.io.IOException,java.lang.ClassNotFoundException 
	{
		// read the superclass unless its superReaderRead has done so
		if (!superReaderRead)	{
			super.readExternal(input);
		}

		// Must stay in step with the write order: clientId first and visibility last.
		clientId = (java.lang.String)input.readObject();
		clientName = (java.lang.String)input.readObject();
		definitionId = (java.lang.String)input.readObject();
		definitionName = (java.lang.String)input.readObject();
		instanceType = (java.lang.String)input.readObject();
		userEmail = (java.lang.String)input.readObject();
		userName = (java.lang.String)input.readObject();
		userUfid = (java.lang.String)input.readObject();
		valueKey = (java.lang.String)input.readObject();
		visibility = (java.lang.String)input.readObject();
		return true;
	}

  protected boolean readVersion(MVPInstanceDeleteRecord thisObject,java.io.ObjectInput input,long readExternalVersionUID,boolean superReaderRead, boolean superWriterWrote) throws java.io.IOException,java.lang.ClassNotFoundException 
  {
  	// This default is overwritten on both branches below.
  	boolean superRead = true;
	// Only the current version number is read directly; a stream with any other number, for
	// example 5, goes to readOldVersion.
	if ( readExternalVersionUID == -3342586585813772363L) {
		// The superWriterWrote flag, not superReaderRead, is passed as the flag that decides
		// whether the superclass data is read.
		superRead =  readVersion_3342586585813772363L ( input, readExternalVersionUID, superWriterWrote );
	} else {
		superRead = readOldVersion( input, readExternalVersionUID, superReaderRead, superWriterWrote );
		// Reached only if readOldVersion returns normally; it then calls
		// requestRewriteOfEvolvedBlobbedObject, and does so only for PDSObjectInput streams.
		if ( input instanceof wt.pds.PDSObjectInput) wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject() ;
	}
    return superRead;
  }

/**
 * Hook that lets a subclass reach the superclass version reader past this class's readVersion.
 */
protected boolean super_readVersion_MVPInstanceDeleteRecord(
  	_MVPInstanceDeleteRecord thisObject,
  	java.io.ObjectInput in,
  	long externalVersionUID,
  	boolean superReaderRead, 
  	boolean superWriterWrote) 
    throws java.io.IOException,java.lang.ClassNotFoundException {
	return super.readVersion( thisObject, in, externalVersionUID, superReaderRead, 
	superWriterWrote);
}
  /**
   * Rejects every version number it receives with an InvalidClassException whose message gives
   * both the stream's number and the local one, so this class reads no other layout.
   */
  boolean readOldVersion(java.io.ObjectInput input,long readExternalVersionUID, boolean superReaderRead, boolean superWriterWrote)	 throws java.io.IOException,java.lang.ClassNotFoundException {
  	throw new java.io.InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID=" + readExternalVersionUID +" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID); 
  }
}

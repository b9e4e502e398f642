package wt.preference.bac;

import java.beans.PropertyChangeEvent;
import java.io.InvalidClassException;

import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Base for PCategoryDeleteRecord, holding the deleted category's name and identifier. Both are
 * required and length-checked when set, and both travel in a versioned externalized form and in
 * the persistent store.
 */
public abstract class _PCategoryDeleteRecord extends com.ptc.windchill.bac.BACDeleteRecord implements wt.preference.bac.search.SearchableByPreferenceCategory, java.io.Externalizable
{
    static final long serialVersionUID = 1L;



    static final String RESOURCE = "wt.preference.bac.bacResource";
    /**
     * This is the concrete subclass's name, not this abstract class's. Introspection lookups, veto
     * messages and the version-mismatch error all use it.
     */
    static final String CLASSNAME = PCategoryDeleteRecord.class.getName();

    /**
     * Stored-length limit shared by all instances. -1 means it has not been looked up yet, and any
     * value below 1 causes another lookup on the next validation.
     */
    static int CATEGORY_NAME_UPPER_LIMIT = -1;

    /**
    * Specifies the name of the category which needs to be removed
    **/
    String categoryName;

	/**
    * Getter Method: Name of the category that has been deleted.
    * @see #setCategoryName
    * @return java.lang.String
    **/
    public String getCategoryName()
    {
        return this.categoryName;
    }
    
	/**
    * Setter Method: Specifies the name of the category which needs to be removed
    * @see #getCategoryName
    * @see #categoryNameValidate
    * @param categoryName- java.lang.String
    * @exception wt.util.WTPropertyVetoException
    **/
    public void setCategoryName( String categoryName )throws wt.util.WTPropertyVetoException
    {
        //Insert checking for upper limit and broader validation.
        categoryNameValidate(categoryName);

        // The field is assigned only after validation passes, so a vetoed value leaves the
        // previous one in place.
        this.categoryName = categoryName;
    }

	/**
    * Validation for the setter method.
    * Specifies the name of the category which needs to be removed
    * @see #getCategoryName
    * @see #setCategoryName
    * @param categoryName- java.lang.String 
    * @exception wt.util.WTPropertyVetoException
    **/
    void categoryNameValidate( String categoryName  )throws wt.util.WTPropertyVetoException
    {
        // Null, empty and whitespace-only names are rejected before any length check. The change
        // event carries both the current and the proposed value.
        if ((categoryName == null) || (categoryName.trim().length()==0)) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22",
                new Object[] { new PropertyDisplayName(CLASSNAME, "categoryName")},
                new PropertyChangeEvent(this, "categoryName", this.categoryName, categoryName));
        }


        if (CATEGORY_NAME_UPPER_LIMIT < 1) {
            try {
                // Reads the UpperLimit value of the introspected categoryName property. The result
                // is kept in the static field for later calls.
                CATEGORY_NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("categoryName").getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException wie) {
                // Fallback limit used when class information cannot be obtained.
                CATEGORY_NAME_UPPER_LIMIT = 450;
            }
        }

        if ((categoryName != null) && (!PersistenceHelper.checkStoredLength(categoryName.toString(), CATEGORY_NAME_UPPER_LIMIT, true))) {
            // The limit shown in the message is the smaller of the property limit and
            // DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR. For example, a limit of 450 is
            // reported as 450 when the quotient is 1000, and as 300 when the quotient is 300.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                new Object[] { new PropertyDisplayName(CLASSNAME, "categoryName"), String.valueOf(Math.min(CATEGORY_NAME_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))},
                new PropertyChangeEvent(this, "categoryName", this.categoryName, categoryName));
        }

    }

    /**
     * Cached the same way as the name limit, with a fallback of 200.
     */
    static int CATEGORY_ID_UPPER_LIMIT = -1;

    /**
    * Identifier of the category that has been deleted.
    **/
    String categoryId;

	/**
    * Getter Method: Identifier of the category that has been deleted.
    * @see #setCategoryId
    * @return java.lang.String
    **/
    public String getCategoryId()
    {
        return this.categoryId;
    }
    
	/**
    * Setter Method: Identifier of the category that has been deleted.
    * @see #getCategoryId
    * @see #categoryIdValidate
    * @param categoryId- java.lang.String
    * @exception wt.util.WTPropertyVetoException
    **/
    public void setCategoryId( String categoryId )throws wt.util.WTPropertyVetoException
    {
        //Insert checking for upper limit and broader validation.
        categoryIdValidate(categoryId);

        this.categoryId = categoryId;
    }

	/**
    * Validation for the setter method.
    * Identifier of the category that has been deleted.
    * @see #getCategoryId
    * @see #setCategoryId
    * @param categoryId- java.lang.String 
    * @exception wt.util.WTPropertyVetoException
    **/
    void categoryIdValidate( String categoryId  )throws wt.util.WTPropertyVetoException
    {
        // A null or whitespace-only identifier is vetoed before its length is checked.
        if ((categoryId == null) || (categoryId.trim().length()==0)) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22",
                new Object[] { new PropertyDisplayName(CLASSNAME, "categoryId")},
                new PropertyChangeEvent(this, "categoryId", this.categoryId, categoryId));
        }


        if (CATEGORY_ID_UPPER_LIMIT < 1) {
            try {
                CATEGORY_ID_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("categoryId").getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException wie) {
                CATEGORY_ID_UPPER_LIMIT = 200;
            }
        }

        if ((categoryId != null) && (!PersistenceHelper.checkStoredLength(categoryId.toString(), CATEGORY_ID_UPPER_LIMIT, true))) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                new Object[] { new PropertyDisplayName(CLASSNAME, "categoryId"), String.valueOf(Math.min(CATEGORY_ID_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))},
                new PropertyChangeEvent(this, "categoryId", this.categoryId, categoryId));
        }

    }

    /**
    * Returns the conceptual class name 
    * @return String
    **/
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    /**
    * Returns a ClassInfo object for this conceptual class 
    * @return ClassInfo
    * @exception wt.introspection.WTIntrospectionException
    **/
    public ClassInfo getClassInfo()throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
    * Returns the conceptual type from the class info 
    * @return String
    **/
    public String getType()
    {
        // Prefers the introspected display name. If introspection fails, it falls back to the tail
        // of the class name after '.'.
        try {
            return getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException wie) {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * Written ahead of every externalized record and compared on read. Any change to the field
     * order here or in readVersion_7809759696820912865L must come with a new value.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -7809759696820912865L;

    @Override
    public void writeExternal(java.io.ObjectOutput output)throws java.io.IOException
    {
        // The version must come first, because readExternal reads it before anything else to
        // choose a reader.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // categoryId, then categoryName. readVersion_7809759696820912865L reads them back in
        // exactly this order, nulls included.
        output.writeObject((categoryId != null) ? (String) categoryId : (String) null);
        output.writeObject((categoryName != null) ? (String) categoryName : (String) null);
    }

    /**
    * @param output -  java.io.ObjectOutput
    * @exception java.io.IOException
    **/
    protected void super_writeExternal_PCategoryDeleteRecord( java.io.ObjectOutput output )throws java.io.IOException
    {
        // Lets subclasses write the base class state without this class's version prefix and
        // fields.
        super.writeExternal(output);
    }
   
    @Override
    public void readExternal(java.io.ObjectInput input)throws java.io.IOException, java.lang.ClassNotFoundException
    {
        long version = input.readLong();
        // The cast requires the instance to be a PCategoryDeleteRecord. Both flags start false, so
        // the base class state is read from the stream here.
        readVersion((PCategoryDeleteRecord)this, input, version, false, false);
    }

    /**
    * @param  input -  java.io.ObjectInput
    * @exception java.io.IOException
    * @exception java.lang.ClassNotFoundException
    **/
    protected void super_readExternal_PCategoryDeleteRecord( java.io.ObjectInput input )throws java.io.IOException, java.lang.ClassNotFoundException
    {
        super.readExternal(input);
    }

    /**
    * @param pstoreif -  wt.pds.PersistentStoreIfc
    * @exception java.sql.SQLException
    * @exception wt.pom.DatastoreException
    **/
    public void writeExternal(wt.pds.PersistentStoreIfc pstoreif)throws java.sql.SQLException, wt.pom.DatastoreException
    {
        // These column keys must match the ones read in readExternal(PersistentRetrieveIfc).
        super.writeExternal(pstoreif);
         pstoreif.setString("categoryId", this.categoryId);
         pstoreif.setString("categoryName", this.categoryName);
    }

    /**
    * @param pretrieveif -  wt.pds.PersistentRetrieveIfc
    * @exception java.sql.SQLException
    * @exception wt.pom.DatastoreException
    **/
    public void readExternal(wt.pds.PersistentRetrieveIfc pretrieveif)throws java.sql.SQLException, wt.pom.DatastoreException
    {
        // Stored values go straight into the fields without the validators, so a null or blank
        // value is not vetoed here.
        super.readExternal(pretrieveif);
            this.categoryId = pretrieveif.getString("categoryId");
            this.categoryName = pretrieveif.getString("categoryName");
    }

    /**
    * @param input - java.io.ObjectInput
    * @param version - long
    * @param superHasRead - boolean
    * @exception java.io.IOException
    * @exception java.lang.ClassNotFoundException
    **/
    boolean readVersion_7809759696820912865L( java.io.ObjectInput input, long version, boolean superHasRead )throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // If the caller has already read the base class state, it is skipped so the stream stays
        // aligned.
        if (!superHasRead)
        {
            super.readExternal(input);
        }
        categoryId = ((String) input.readObject());
        categoryName = ((String) input.readObject());
        return true;
    }

    /**
    * @param me -  PCategoryDeleteRecord
    * @param input -  java.io.ObjectInput
    * @param version -  long
    * @param superHasRead -  boolean
    * @param callingReadVersion -  boolean
    * @exception java.io.IOException
    * @exception java.lang.ClassNotFoundException
    **/
    protected boolean readVersion(PCategoryDeleteRecord me, java.io.ObjectInput input, long version, boolean superHasRead, boolean callingReadVersion )throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Only the current version is read directly. Any other version goes to readOldVersion, and
        // for PDS input a rewrite of the stored blob is then requested.
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion_7809759696820912865L( input, version, callingReadVersion );
        boolean defaultsApplied = readOldVersion(input, version, superHasRead, callingReadVersion);
        if (input instanceof wt.pds.PDSObjectInput)
            wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return defaultsApplied;
    }

    /**
    * @param  input -  java.io.ObjectInput
    * @param  version -  long
    * @param superHasRead -  boolean
    * @return boolean
    * @exception java.io.IOException
    * @exception java.lang.ClassNotFoundException
    **/
    protected boolean super_readVersion_PCategoryDeleteRecord( _PCategoryDeleteRecord obj, java.io.ObjectInput input, long version, boolean superHasRead, boolean calledFromReadVersion )throws java.io.IOException, java.lang.ClassNotFoundException
    {
        return super.readVersion(obj, input, version, superHasRead, calledFromReadVersion);
    }

    /**
    * Rejects any stream version other than the current one.
    * @param input -  java.io.ObjectInput
    * @param version - long
    * @param superHasRead - boolean
    * @return boolean
    * @exception java.io.IOException
    * @exception java.lang.ClassNotFoundException
    **/
    boolean readOldVersion( java.io.ObjectInput input, long version, boolean superHasRead, boolean callingReadVersion )throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Every version other than the current one is refused, so a record written with a
        // different layout cannot be read back.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + 
            "stream classdesc externalizationVersionUID=" + version + 
            " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}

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
 * Base for PCategoryLinkDeleteRecord, describing a deleted link by its category, its preference
 * definition and its visibility. The category and definition names and identifiers are required;
 * visibility may be null.
 */
public abstract class _PCategoryLinkDeleteRecord extends com.ptc.windchill.bac.BACDeleteRecord implements wt.preference.bac.search.SearchableByPreference, wt.preference.bac.search.SearchableByPreferenceCategory, java.io.Externalizable
{
    static final long serialVersionUID = 1L;



    static final String RESOURCE = "wt.preference.bac.bacResource";
    /**
     * This is the concrete subclass's name, not this abstract class's. Introspection lookups, veto
     * messages and the version-mismatch error all use it.
     */
    static final String CLASSNAME = PCategoryLinkDeleteRecord.class.getName();

    /**
     * Stored-length limit shared by all instances. -1 means it has not been looked up yet, any
     * value below 1 causes another lookup, and the fallback is 200.
     */
    static int VISIBILITY_UPPER_LIMIT = -1;

    /**
    * Level of visibility of the deleted link.
    **/
    String visibility;

	/**
    * Getter Method: Level of visibility of the deleted link.
    * @see #setVisibility
    * @return java.lang.String
    **/
    public String getVisibility()
    {
        return this.visibility;
    }
    
	/**
    * Setter Method: Level of visibility of the deleted link.
    * @see #getVisibility
    * @see #visibilityValidate
    * @param visibility- java.lang.String
    * @exception wt.util.WTPropertyVetoException
    **/
    public void setVisibility( String visibility )throws wt.util.WTPropertyVetoException
    {
        //Insert checking for upper limit and broader validation.
        visibilityValidate(visibility);

        // The field is assigned only after validation passes, so a vetoed value leaves the
        // previous one in place.
        this.visibility = visibility;
    }

	/**
    * Validation for the setter method.
    * Level of visibility of the deleted link; may be null.
    * @see #getVisibility
    * @see #setVisibility
    * @param visibility- java.lang.String 
    * @exception wt.util.WTPropertyVetoException
    **/
    void visibilityValidate( String visibility  )throws wt.util.WTPropertyVetoException
    {
        // Unlike the other four properties, visibility has no null or blank check. Null skips the
        // length check entirely, and an empty or whitespace-only value is accepted if it fits the
        // limit.
        if (VISIBILITY_UPPER_LIMIT < 1) {
            try {
                VISIBILITY_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("visibility").getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException wie) {
                VISIBILITY_UPPER_LIMIT = 200;
            }
        }

        if ((visibility != null) && (!PersistenceHelper.checkStoredLength(visibility.toString(), VISIBILITY_UPPER_LIMIT, true))) {
            // The limit shown in the message is the smaller of the property limit and
            // DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR. For example, a limit of 200 is
            // reported as 200 when the quotient is 1000, and as 150 when the quotient is 150.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                new Object[] { new PropertyDisplayName(CLASSNAME, "visibility"), String.valueOf(Math.min(VISIBILITY_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))},
                new PropertyChangeEvent(this, "visibility", this.visibility, visibility));
        }

    }

    /**
     * Cached lazily in the same way, with a fallback of 450 when introspection fails.
     */
    static int DEFINITION_NAME_UPPER_LIMIT = -1;

    /**
    * Name of the preference definition of the deleted link
    **/
    String definitionName;

	/**
    * Getter Method: Name of the preference definition of the deleted link.
    * @see #setDefinitionName
    * @return java.lang.String
    **/
    public String getDefinitionName()
    {
        return this.definitionName;
    }
    
	/**
    * Setter Method: Name of the preference definition of the deleted link
    * @see #getDefinitionName
    * @see #definitionNameValidate
    * @param definitionName- java.lang.String
    * @exception wt.util.WTPropertyVetoException
    **/
    public void setDefinitionName( String definitionName )throws wt.util.WTPropertyVetoException
    {
        //Insert checking for upper limit and broader validation.
        definitionNameValidate(definitionName);

        this.definitionName = definitionName;
    }

	/**
    * Validation for the setter method.
    * Name of the preference definition of the deleted link
    * @see #getDefinitionName
    * @see #setDefinitionName
    * @param definitionName- java.lang.String 
    * @exception wt.util.WTPropertyVetoException
    **/
    void definitionNameValidate( String definitionName  )throws wt.util.WTPropertyVetoException
    {
        // A null, empty or whitespace-only definition name is vetoed before its length is checked.
        if ((definitionName == null) || (definitionName.trim().length()==0)) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22",
                new Object[] { new PropertyDisplayName(CLASSNAME, "definitionName")},
                new PropertyChangeEvent(this, "definitionName", this.definitionName, definitionName));
        }


        if (DEFINITION_NAME_UPPER_LIMIT < 1) {
            try {
                DEFINITION_NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("definitionName").getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException wie) {
                DEFINITION_NAME_UPPER_LIMIT = 450;
            }
        }

        if ((definitionName != null) && (!PersistenceHelper.checkStoredLength(definitionName.toString(), DEFINITION_NAME_UPPER_LIMIT, true))) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                new Object[] { new PropertyDisplayName(CLASSNAME, "definitionName"), String.valueOf(Math.min(DEFINITION_NAME_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))},
                new PropertyChangeEvent(this, "definitionName", this.definitionName, definitionName));
        }

    }

    /**
     * Cached lazily in the same way, with a fallback of 200.
     */
    static int DEFINITION_ID_UPPER_LIMIT = -1;

    /**
    * Identifier of the preference definition of the deleted link
    **/
    String definitionId;

	/**
    * Getter Method: Identifier of the preference definition of the deleted link.
    * @see #setDefinitionId
    * @return java.lang.String
    **/
    public String getDefinitionId()
    {
        return this.definitionId;
    }
    
	/**
    * Setter Method: Identifier of the preference definition of the deleted link
    * @see #getDefinitionId
    * @see #definitionIdValidate
    * @param definitionId- java.lang.String
    * @exception wt.util.WTPropertyVetoException
    **/
    public void setDefinitionId( String definitionId )throws wt.util.WTPropertyVetoException
    {
        //Insert checking for upper limit and broader validation.
        definitionIdValidate(definitionId);

        this.definitionId = definitionId;
    }

	/**
    * Validation for the setter method.
    * Identifier of the preference definition of the deleted link
    * @see #getDefinitionId
    * @see #setDefinitionId
    * @param definitionId- java.lang.String 
    * @exception wt.util.WTPropertyVetoException
    **/
    void definitionIdValidate( String definitionId  )throws wt.util.WTPropertyVetoException
    {
        // A null or whitespace-only definition identifier is vetoed.
        if ((definitionId == null) || (definitionId.trim().length()==0)) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22",
                new Object[] { new PropertyDisplayName(CLASSNAME, "definitionId")},
                new PropertyChangeEvent(this, "definitionId", this.definitionId, definitionId));
        }


        if (DEFINITION_ID_UPPER_LIMIT < 1) {
            try {
                DEFINITION_ID_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("definitionId").getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException wie) {
                DEFINITION_ID_UPPER_LIMIT = 200;
            }
        }

        if ((definitionId != null) && (!PersistenceHelper.checkStoredLength(definitionId.toString(), DEFINITION_ID_UPPER_LIMIT, true))) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                new Object[] { new PropertyDisplayName(CLASSNAME, "definitionId"), String.valueOf(Math.min(DEFINITION_ID_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))},
                new PropertyChangeEvent(this, "definitionId", this.definitionId, definitionId));
        }

    }

    /**
     * Cached lazily in the same way, with a fallback of 450. This static is separate from the one
     * in _PCategoryDeleteRecord, because each class looks up its own property.
     */
    static int CATEGORY_NAME_UPPER_LIMIT = -1;

    /**
    * Name of the category of the deleted link
    **/
    String categoryName;

	/**
    * Getter Method: Name of the category of the deleted link.
    * @see #setCategoryName
    * @return java.lang.String
    **/
    public String getCategoryName()
    {
        return this.categoryName;
    }
    
	/**
    * Setter Method: Name of the category of the deleted link
    * @see #getCategoryName
    * @see #categoryNameValidate
    * @param categoryName- java.lang.String
    * @exception wt.util.WTPropertyVetoException
    **/
    public void setCategoryName( String categoryName )throws wt.util.WTPropertyVetoException
    {
        //Insert checking for upper limit and broader validation.
        categoryNameValidate(categoryName);

        this.categoryName = categoryName;
    }

	/**
    * Validation for the setter method.
    * Name of the category of the deleted link
    * @see #getCategoryName
    * @see #setCategoryName
    * @param categoryName- java.lang.String 
    * @exception wt.util.WTPropertyVetoException
    **/
    void categoryNameValidate( String categoryName  )throws wt.util.WTPropertyVetoException
    {
        // A null or whitespace-only category name is vetoed.
        if ((categoryName == null) || (categoryName.trim().length()==0)) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22",
                new Object[] { new PropertyDisplayName(CLASSNAME, "categoryName")},
                new PropertyChangeEvent(this, "categoryName", this.categoryName, categoryName));
        }


        if (CATEGORY_NAME_UPPER_LIMIT < 1) {
            try {
                CATEGORY_NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("categoryName").getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException wie) {
                CATEGORY_NAME_UPPER_LIMIT = 450;
            }
        }

        if ((categoryName != null) && (!PersistenceHelper.checkStoredLength(categoryName.toString(), CATEGORY_NAME_UPPER_LIMIT, true))) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                new Object[] { new PropertyDisplayName(CLASSNAME, "categoryName"), String.valueOf(Math.min(CATEGORY_NAME_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))},
                new PropertyChangeEvent(this, "categoryName", this.categoryName, categoryName));
        }

    }

    /**
     * Cached lazily in the same way, with a fallback of 200.
     */
    static int CATEGORY_ID_UPPER_LIMIT = -1;

    /**
    * Identifier of the category of the deleted link.
    **/
    String categoryId;

	/**
    * Getter Method: Identifier of the category for which link has been deleted.
    * @see #setCategoryId
    * @return java.lang.String
    **/
    public String getCategoryId()
    {
        return this.categoryId;
    }
    
	/**
    * Setter Method: Identifier of the category of the deleted link.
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
    * Identifier of the category of the deleted link.
    * @see #getCategoryId
    * @see #setCategoryId
    * @param categoryId- java.lang.String 
    * @exception wt.util.WTPropertyVetoException
    **/
    void categoryIdValidate( String categoryId  )throws wt.util.WTPropertyVetoException
    {
        // A null or whitespace-only category identifier is vetoed.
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
     * order here or in readVersion_5011449984716839872L must come with a new value.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -5011449984716839872L;

    @Override
    public void writeExternal(java.io.ObjectOutput output)throws java.io.IOException
    {
        // The version must come first, because readExternal reads it before anything else to
        // choose a reader.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // The fields are written in the order categoryId, categoryName, definitionId,
        // definitionName, visibility. readVersion_5011449984716839872L reads them in the same
        // order, and nulls are written as nulls so every position is always present.
        output.writeObject((categoryId != null) ? (String) categoryId : (String) null);
        output.writeObject((categoryName != null) ? (String) categoryName : (String) null);
        output.writeObject((definitionId != null) ? (String) definitionId : (String) null);
        output.writeObject((definitionName != null) ? (String) definitionName : (String) null);
        output.writeObject((visibility != null) ? (String) visibility : (String) null);
    }

    /**
    * @param output -  java.io.ObjectOutput
    * @exception java.io.IOException
    **/
    protected void super_writeExternal_PCategoryLinkDeleteRecord( java.io.ObjectOutput output )throws java.io.IOException
    {
        // Lets subclasses write the base class state without this class's version prefix and its
        // five fields.
        super.writeExternal(output);
    }
   
    @Override
    public void readExternal(java.io.ObjectInput input)throws java.io.IOException, java.lang.ClassNotFoundException
    {
        long version = input.readLong();
        // The cast requires the instance to be a PCategoryLinkDeleteRecord. Both flags start
        // false, so the base class state is read from the stream here.
        readVersion((PCategoryLinkDeleteRecord)this, input, version, false, false);
    }

    /**
    * @param  input -  java.io.ObjectInput
    * @exception java.io.IOException
    * @exception java.lang.ClassNotFoundException
    **/
    protected void super_readExternal_PCategoryLinkDeleteRecord( java.io.ObjectInput input )throws java.io.IOException, java.lang.ClassNotFoundException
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
        // These column keys must match the ones read in readExternal(PersistentRetrieveIfc). Their
        // order here does not need to match the stream order.
        super.writeExternal(pstoreif);
         pstoreif.setString("categoryId", this.categoryId);
         pstoreif.setString("categoryName", this.categoryName);
         pstoreif.setString("definitionId", this.definitionId);
         pstoreif.setString("definitionName", this.definitionName);
         pstoreif.setString("visibility", this.visibility);
    }

    /**
    * @param pretrieveif -  wt.pds.PersistentRetrieveIfc
    * @exception java.sql.SQLException
    * @exception wt.pom.DatastoreException
    **/
    public void readExternal(wt.pds.PersistentRetrieveIfc pretrieveif)throws java.sql.SQLException, wt.pom.DatastoreException
    {
        // Stored values go straight into the fields without the validators, so null or blank
        // values are not vetoed here.
        super.readExternal(pretrieveif);
            this.categoryId = pretrieveif.getString("categoryId");
            this.categoryName = pretrieveif.getString("categoryName");
            this.definitionId = pretrieveif.getString("definitionId");
            this.definitionName = pretrieveif.getString("definitionName");
            this.visibility = pretrieveif.getString("visibility");
    }

    /**
    * @param input - java.io.ObjectInput
    * @param version - long
    * @param superHasRead - boolean
    * @exception java.io.IOException
    * @exception java.lang.ClassNotFoundException
    **/
    boolean readVersion_5011449984716839872L( java.io.ObjectInput input, long version, boolean superHasRead )throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // If the caller has already read the base class state, it is skipped so the stream stays
        // aligned with the five field reads.
        if (!superHasRead)
        {
            super.readExternal(input);
        }
        categoryId = ((String) input.readObject());
        categoryName = ((String) input.readObject());
        definitionId = ((String) input.readObject());
        definitionName = ((String) input.readObject());
        visibility = ((String) input.readObject());
        return true;
    }

    /**
    * @param me -  PCategoryLinkDeleteRecord
    * @param input -  java.io.ObjectInput
    * @param version -  long
    * @param superHasRead -  boolean
    * @param callingReadVersion -  boolean
    * @exception java.io.IOException
    * @exception java.lang.ClassNotFoundException
    **/
    protected boolean readVersion(PCategoryLinkDeleteRecord me, java.io.ObjectInput input, long version, boolean superHasRead, boolean callingReadVersion )throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Only the current version is read directly. Any other version goes to readOldVersion, and
        // for PDS input a rewrite of the stored blob is then requested.
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion_5011449984716839872L( input, version, callingReadVersion );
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
    protected boolean super_readVersion_PCategoryLinkDeleteRecord( _PCategoryLinkDeleteRecord obj, java.io.ObjectInput input, long version, boolean superHasRead, boolean calledFromReadVersion )throws java.io.IOException, java.lang.ClassNotFoundException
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

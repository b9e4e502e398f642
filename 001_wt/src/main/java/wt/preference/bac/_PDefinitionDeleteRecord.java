/*
 * Holds the id, name and visibility of a deleted preference definition on top of the
 * BACDeleteRecord state, and validates each value before a setter stores it. Each validator loads
 * its column length limit from introspection metadata once into a static field, falling back to a
 * fixed number if introspection fails. Object-stream serialization writes a version number, then
 * the superclass state, then the three strings in a fixed order. On reading, readVersion accepts
 * only that version and otherwise hands off to readOldVersion. The persistent-store path reads and
 * writes the same three strings by column name, with no version number.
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
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.preference.bac.search.SearchableByPreference;
import wt.util.WTPropertyVetoException;

/**
 * This class stores the information of a deleted preference definition.
 */
public abstract class _PDefinitionDeleteRecord
    extends BACDeleteRecord
    implements SearchableByPreference, Externalizable
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.preference.bac.bacResource";
    /**
     * Names the concrete subclass PDefinitionDeleteRecord, not this abstract class, so
     * introspection lookups, display names and error messages all refer to that class.
     */
    static final String CLASSNAME = PDefinitionDeleteRecord.class.getName();

    /**
     * -1 means the limit has not been loaded yet. The field is static, so one loaded value serves
     * every instance.
     */
    static int VISIBILITY_UPPER_LIMIT = -1;

    /**
     * Visibility of deleted definition
     */
    String visibility;

    public String getVisibility()
    {
        return(visibility);
    }

    /**
     * Visibility of deleted definition
     */
    public void setVisibility(String visibility)
        throws wt.util.WTPropertyVetoException
    {
        // Validation runs before assignment, so a vetoed value never reaches the field, and the
        // veto event still carries the current value as its old value.
        visibilityValidate(visibility);
        this.visibility = visibility;
    }

    void visibilityValidate(String visibility)
        throws wt.util.WTPropertyVetoException
    {
        // The lookup runs only while the limit is below 1. If the metadata gives 0 or a negative
        // number, every call queries introspection again.
        if(VISIBILITY_UPPER_LIMIT < 1)
        {
            try
            {
                // Reads the "UpperLimit" entry of the visibility property descriptor and casts it
                // to Integer. Only WTIntrospectionException is caught below, so a failed cast
                // propagates to the caller.
                VISIBILITY_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo
                    (
                        CLASSNAME
                    ).getPropertyDescriptor
                    (
                        "visibility"
                    ).getValue
                    (
                        "UpperLimit"
                    )).intValue();
            }
            catch(wt.introspection.WTIntrospectionException ex)
            {
                // Fixed limit used when introspection throws.
                VISIBILITY_UPPER_LIMIT = 200;
            }
        }
        // A null visibility skips the length check and is accepted, unlike definitionName and
        // definitionId. The maximum shown in the message is the smaller of the limit and
        // DB_MAX_SQL_STRING_SIZE divided by DB_MAX_BYTES_PER_CHAR.
        if(visibility != null && !wt.fc.PersistenceHelper.checkStoredLength(visibility, VISIBILITY_UPPER_LIMIT, true))
            throw new WTPropertyVetoException
            (
                "wt.introspection.introspectionResource", 
                "20", 
                new Object[]
                {
                    new wt.introspection.PropertyDisplayName
                    (
                        CLASSNAME, 
                        "visibility"
                    ), 
                    String.valueOf
                    (
                        Math.min
                        (
                            VISIBILITY_UPPER_LIMIT, 
                            wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR
                        )
                    )
                }, 
                new PropertyChangeEvent
                (
                    this, 
                    "visibility", 
                    this.visibility, 
                    visibility
                )
            );
    }

    static int DEFINITION_NAME_UPPER_LIMIT = -1;

    /**
     * Definition Name
     */
    String definitionName;

    public String getDefinitionName()
    {
        return(definitionName);
    }

    /**
     * Definition Name
     */
    public void setDefinitionName(String definitionName)
        throws wt.util.WTPropertyVetoException
    {
        // Same validate-then-assign order as setVisibility.
        definitionNameValidate(definitionName);
        this.definitionName = definitionName;
    }

    void definitionNameValidate(String definitionName)
        throws wt.util.WTPropertyVetoException
    {
        // The name is required. Null, "" and whitespace-only values such as "   " are vetoed,
        // because trim() leaves length 0. This check runs before the length limit is loaded.
        if(definitionName == null || definitionName.trim().length() == 0)
            throw new WTPropertyVetoException
            (
                "wt.fc.fcResource", 
                "22", 
                new Object[]
                {
                    new wt.introspection.PropertyDisplayName
                    (
                        CLASSNAME, 
                        "definitionName"
                    )
                }, 
                new PropertyChangeEvent
                (
                    this, 
                    "definitionName", 
                    this.definitionName, 
                    definitionName
                )
            );
        // Same lazy, load-once scheme as the visibility limit, with a fallback of 450 if
        // introspection fails.
        if(DEFINITION_NAME_UPPER_LIMIT < 1)
        {
            try
            {
                DEFINITION_NAME_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo
                    (
                        CLASSNAME
                    ).getPropertyDescriptor
                    (
                        "definitionName"
                    ).getValue
                    (
                        "UpperLimit"
                    )).intValue();
            }
            catch(wt.introspection.WTIntrospectionException ex)
            {
                DEFINITION_NAME_UPPER_LIMIT = 450;
            }
        }
        if(definitionName != null && !wt.fc.PersistenceHelper.checkStoredLength(definitionName, DEFINITION_NAME_UPPER_LIMIT, true))
            throw new WTPropertyVetoException
            (
                "wt.introspection.introspectionResource", 
                "20", 
                new Object[]
                {
                    new wt.introspection.PropertyDisplayName
                    (
                        CLASSNAME, 
                        "definitionName"
                    ), 
                    String.valueOf
                    (
                        Math.min
                        (
                            DEFINITION_NAME_UPPER_LIMIT, 
                            wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR
                        )
                    )
                }, 
                new PropertyChangeEvent
                (
                    this, 
                    "definitionName", 
                    this.definitionName, 
                    definitionName
                )
            );
    }

    static int DEFINITION_ID_UPPER_LIMIT = -1;

    /**
     * Id of deleted definition
     */
    String definitionId;

    public String getDefinitionId()
    {
        return(definitionId);
    }

    /**
     * Id of deleted definition
     */
    public void setDefinitionId(String definitionId)
        throws wt.util.WTPropertyVetoException
    {
        // Same validate-then-assign order as the other setters.
        definitionIdValidate(definitionId);
        this.definitionId = definitionId;
    }

    void definitionIdValidate(String definitionId)
        throws wt.util.WTPropertyVetoException
    {
        // The id is required in the same way as the name: null, empty or blank input is vetoed
        // before any length check.
        if(definitionId == null || definitionId.trim().length() == 0)
            throw new WTPropertyVetoException
            (
                "wt.fc.fcResource", 
                "22", 
                new Object[]
                {
                    new wt.introspection.PropertyDisplayName
                    (
                        CLASSNAME, 
                        "definitionId"
                    )
                }, 
                new PropertyChangeEvent
                (
                    this, 
                    "definitionId", 
                    this.definitionId, 
                    definitionId
                )
            );
        if(DEFINITION_ID_UPPER_LIMIT < 1)
        {
            try
            {
                DEFINITION_ID_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo
                    (
                        CLASSNAME
                    ).getPropertyDescriptor
                    (
                        "definitionId"
                    ).getValue
                    (
                        "UpperLimit"
                    )).intValue();
            }
            catch(wt.introspection.WTIntrospectionException ex)
            {
                // Fixed limit used when introspection throws.
                DEFINITION_ID_UPPER_LIMIT = 200;
            }
        }
        if(definitionId != null && !wt.fc.PersistenceHelper.checkStoredLength(definitionId, DEFINITION_ID_UPPER_LIMIT, true))
            throw new WTPropertyVetoException
            (
                "wt.introspection.introspectionResource", 
                "20", 
                new Object[]
                {
                    new wt.introspection.PropertyDisplayName
                    (
                        CLASSNAME, 
                        "definitionId"
                    ), 
                    String.valueOf
                    (
                        Math.min
                        (
                            DEFINITION_ID_UPPER_LIMIT, 
                            wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR
                        )
                    )
                }, 
                new PropertyChangeEvent
                (
                    this, 
                    "definitionId", 
                    this.definitionId, 
                    definitionId
                )
            );
    }

    /**
     * Returns the subclass name rather than getClass(), so getClassInfo and getType resolve the
     * same metadata whichever subclass instance calls them.
     */
    public String getConceptualClassname()
    {
        return(CLASSNAME);
    }

    public ClassInfo getClassInfo()
        throws wt.introspection.WTIntrospectionException
    {
        return(WTIntrospector.getClassInfo(getConceptualClassname()));
    }

    /**
     * Uses the introspected display name. If introspection fails, it falls back to
     * WTStringUtilities.tail of the conceptual class name at '.', so the caller never sees the
     * exception.
     */
    public String getType()
    {
        try
        {
            return(getClassInfo().getDisplayName());
        }
        catch(WTIntrospectionException wie)
        {
            return(wt.util.WTStringUtilities.tail(getConceptualClassname(), '.'));
        }
    }

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // The version number must come first, because readExternal reads a long before anything
        // else to decide how to parse the rest.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // The order id, name, visibility must match readVersion7600153532103713616L. Changing it
        // without changing the version number would put values into the wrong fields on read.
        output.writeObject(definitionId);
        output.writeObject(definitionName);
        output.writeObject(visibility);
    }

    /**
     * Lets an overriding writeExternal still call BACDeleteRecord's serialization directly,
     * skipping this class's version number and fields.
     */
    protected void super_writeExternal_PDefinitionDeleteRecord(ObjectOutput output)
        throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long version = input.readLong();
        // The cast requires the object to be a PDefinitionDeleteRecord, otherwise
        // ClassCastException is thrown. Passing false, false means the superclass state is read
        // from the stream here.
        readVersion((PDefinitionDeleteRecord)this, input, version, false, false);
    }

    /**
     * Gives an override access to BACDeleteRecord's readExternal, bypassing the version dispatch
     * in this class.
     */
    protected void super_readExternal_PDefinitionDeleteRecord(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output)
        throws SQLException, DatastoreException
    {
        // Column names used here must match those in the PersistentRetrieveIfc readExternal. No
        // version number is written on this path.
        super.writeExternal(output);
        output.setString("definitionId", definitionId);
        output.setString("definitionName", definitionName);
        output.setString("visibility", visibility);
    }

    public void readExternal(PersistentRetrieveIfc input)
        throws SQLException, DatastoreException
    {
        // Superclass columns are read first, then the three strings by name. Values loaded here do
        // not go through the validators.
        super.readExternal(input);
        definitionId = input.getString("definitionId");
        definitionName = input.getString("definitionName");
        visibility = input.getString("visibility");
    }

    boolean readVersion7600153532103713616L(ObjectInput input, long version, boolean skipSuper)
        throws IOException, ClassNotFoundException
    {
        // When called with skipSuper true, the superclass state has already been read by the
        // caller, so reading it again would consume this class's strings as superclass data.
        if(!skipSuper)
            super.readExternal(input);
        // The casts assume the stream holds Strings in the order written by writeExternal;
        // anything else raises ClassCastException.
        definitionId = (String) input.readObject();
        definitionName = (String) input.readObject();
        visibility = (String) input.readObject();
        return(true);
    }

    protected boolean readVersion(PDefinitionDeleteRecord thisObject, ObjectInput input, long version, boolean skipSuper, boolean fromSuper)
        throws IOException, ClassNotFoundException
    {
        // Only an exact match with EXTERNALIZATION_VERSION_UID takes the direct path. fromSuper is
        // passed on as skipSuper, so a read started from the superclass does not repeat the
        // superclass step.
        if(version == 7600153532103713616L)
            return(readVersion7600153532103713616L(input, version, fromSuper));
        // Any other version goes to readOldVersion. In this class that method always throws, so
        // the lines after it run only if an override returns normally.
        boolean result = readOldVersion(input, version, skipSuper, fromSuper);
        // After an older version is read from a PDSObjectInput, a rewrite of the stored object is
        // requested.
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return(result);
    }

    /**
     * Exposes the superclass readVersion so an override can delegate version handling past this
     * class.
     */
    protected boolean super_readVersion_PDefinitionDeleteRecord(_PDefinitionDeleteRecord thisObject, ObjectInput input, long version, boolean skipSuper, boolean fromSuper)
        throws IOException, ClassNotFoundException
    {
        return(super.readVersion(thisObject, input, version, skipSuper, fromSuper));
    }

    boolean readOldVersion(ObjectInput input, long version, boolean skipSuper, boolean fromSuper)
        throws IOException, ClassNotFoundException
    {
        // The message reports both the stream's version and the local version, e.g. a stream value
        // of 1 against the local 7600153532103713616.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Written first by writeExternal and compared in readVersion. The same literal appears in the
     * method name readVersion7600153532103713616L and in its dispatch test.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 7600153532103713616L;
}

/*
 * Holds an as-matured configuration made of a date, a view reference and two variation values, and
 * moves it between memory and two stored forms: a Java object stream and a datastore row. The
 * stream form starts with a version number. readExternal reads that number and readVersion
 * dispatches on it: a matching number goes to the version-specific reader, which reads fields in
 * the order writeExternal wrote them, and any other number goes to readOldVersion, which throws.
 * Variations are stored as strings and rebuilt as enumerated values on read. Setters call a
 * validate hook before assigning.
 */
package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.ViewReference;

/** 
 *  PartAsMaturedConfigSpec
 *
 */

public abstract class _WTPartAsMaturedConfigSpec
implements ConfigSpec,
           ObjectMappable,
           Externalizable
{

    static final long serialVersionUID = 1;
    /** Standard resource property ID. */
    static final String RESOURCE = "wt.part.partResource";
    /** Classname. */
    static final String CLASSNAME = WTPartAsMaturedConfigSpec.class.getName();

				

	/**
	 * Attribute name used as the column key by both datastore methods below, so changing the
	 * string changes where the date is stored and read.
	 */
	public static final String AS_MATURED_DATE = "asMaturedDate";
    /** DB storage for attribute. */
    Timestamp asMaturedDate;
    /**
     * @return Returns the asMaturedDate.
     **/
    public Timestamp getAsMaturedDate()
    { return asMaturedDate; }
    /**
     * @param _asMaturedDate The asMaturedDate to set.
     * @exception WTPropertyVetoException
     **/
    public void setAsMaturedDate( Timestamp _asMaturedDate )
        throws WTPropertyVetoException
    {
        // Validation runs before the assignment, so a WTPropertyVetoException from an overriding
        // validator leaves the previous date in place.
        asMaturedDateValidate(_asMaturedDate);
        asMaturedDate = _asMaturedDate;
    }

    /**
     *Generated method that may be overridden to validate asMaturedDate
     * @param _asMaturedDate
     * @exception WTPropertyVetoException
     **/
    void asMaturedDateValidate( Timestamp _asMaturedDate )
        throws WTPropertyVetoException
    {
        // Package-private no-op that accepts every value, null included; a same-package subclass
        // may override it to veto a date.
        return;
    }

				

	public static final String AS_MATURED_VIEW_REF = "asMaturedViewRef";
    /** DB storage for attribute. */
    ViewReference asMaturedViewRef;
    /**
     * @return Returns the asMaturedViewRef.
     **/
    public ViewReference getAsMaturedViewRef()
    { return asMaturedViewRef; }
    /**
     * @param _asMaturedViewRef The asMaturedViewRef to set.
     * @exception WTPropertyVetoException
     **/
    public void setAsMaturedViewRef( ViewReference _asMaturedViewRef )
        throws WTPropertyVetoException
    {
        // As with the date, a veto thrown here keeps the old view reference.
        asMaturedViewRefValidate(_asMaturedViewRef);
        asMaturedViewRef = _asMaturedViewRef;
    }

    /**
     *Generated method that may be overridden to validate asMaturedViewRef
     * @param _asMaturedViewRef
     * @exception WTPropertyVetoException
     **/
    void asMaturedViewRefValidate( ViewReference _asMaturedViewRef )
        throws WTPropertyVetoException
    {
        // No-op default, so any reference, including null, is accepted.
        return;
    }

				

	public static final String AS_MATURED_VARIATION1 = "asMaturedVariation1";
    /** DB storage for attribute. */
    Variation1 asMaturedVariation1;
    /**
     * @return Returns the asMaturedVariation1.
     **/
    public Variation1 getAsMaturedVariation1()
    { return asMaturedVariation1; }
    /**
     * @param _asMaturedVariation1 The asMaturedVariation1 to set.
     * @exception WTPropertyVetoException
     **/
    public void setAsMaturedVariation1( Variation1 _asMaturedVariation1 )
        throws WTPropertyVetoException
    {
        // A veto from the validator leaves the old variation unchanged.
        asMaturedVariation1Validate(_asMaturedVariation1);
        asMaturedVariation1 = _asMaturedVariation1;
    }

    /**
     *Generated method that may be overridden to validate asMaturedVariation1
     * @param _asMaturedVariation1
     * @exception WTPropertyVetoException
     **/
    void asMaturedVariation1Validate( Variation1 _asMaturedVariation1 )
        throws WTPropertyVetoException
    {
        // No-op default; every Variation1 value and null pass.
        return;
    }

				

	public static final String AS_MATURED_VARIATION2 = "asMaturedVariation2";
    /** DB storage for attribute. */
    Variation2 asMaturedVariation2;
    /**
     * @return Returns the asMaturedVariation2.
     **/
    public Variation2 getAsMaturedVariation2()
    { return asMaturedVariation2; }
    /**
     * @param _asMaturedVariation2 The asMaturedVariation2 to set.
     * @exception WTPropertyVetoException
     **/
    public void setAsMaturedVariation2( Variation2 _asMaturedVariation2 )
        throws WTPropertyVetoException
    {
        // A veto from the validator leaves the old variation unchanged.
        asMaturedVariation2Validate(_asMaturedVariation2);
        asMaturedVariation2 = _asMaturedVariation2;
    }

    /**
     *Generated method that may be overridden to validate asMaturedVariation2
     * @param _asMaturedVariation2
     * @exception WTPropertyVetoException
     **/
    void asMaturedVariation2Validate( Variation2 _asMaturedVariation2 )
        throws WTPropertyVetoException
    {
        // No-op default; every Variation2 value and null pass.
        return;
    }








    /**
     * This method returns a string representation of this object.
     * @return a string representation of this object.
     **/
    public String toString()
    {
        // Returns the fixed conceptual class name rather than any field value, so two specs with
        // different dates print identically.
        return getConceptualClassname();
    }

    public String getConceptualClassname()
    {
	// CLASSNAME is built from WTPartAsMaturedConfigSpec, so a subclass reports that name unless it
	// overrides this method.
	return CLASSNAME;
    }

    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
	// Introspection metadata is looked up by the conceptual name, not by the runtime class.
	return WTIntrospector.getClassInfo(getConceptualClassname());
    }


    



    public _WTPartAsMaturedConfigSpec ()
    {
        super();
    }
	
    public void writeExternal(ObjectOutput output)
        throws IOException 
    {
        // The version number goes first because readExternal reads it before any field to choose
        // which reader to run.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        output.writeObject(asMaturedDate);
        // Variations are written as their string value, or null when unset, so the stream carries
        // plain strings and the reader must turn them back into enumerated values.
        output.writeObject(asMaturedVariation1 == null ? null : asMaturedVariation1.getStringValue());
        output.writeObject(asMaturedVariation2 == null ? null : asMaturedVariation2.getStringValue());
        // The write order (date, variation1, variation2, view reference) must match the reads in
        // the version-specific reader; changing one side alone misaligns every later field.
        output.writeObject(asMaturedViewRef);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException 
    {
        long classVersionUID = input.readLong();

        // The cast requires the runtime object to be a WTPartAsMaturedConfigSpec, otherwise a
        // ClassCastException is thrown before any field is read.
        readVersion((WTPartAsMaturedConfigSpec) this, input, classVersionUID, false, false);
    }

    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException 
    {
        store.setTimestamp(AS_MATURED_DATE, asMaturedDate);
	// The datastore form stores toString() of the variation, while the stream form stores
	// getStringValue(); a null variation becomes a null column.
	String onum = asMaturedVariation1 == null ? null : asMaturedVariation1.toString();
        store.setString(AS_MATURED_VARIATION1, onum);
	onum = asMaturedVariation2 == null ? null : asMaturedVariation2.toString();
        store.setString(AS_MATURED_VARIATION2, onum);
        store.writeObject(AS_MATURED_VIEW_REF, asMaturedViewRef, ViewReference.class, false);
    }

    public void readExternal(PersistentRetrieveIfc retrieve)
        throws SQLException, DatastoreException 
    {
        
        asMaturedDate = retrieve.getTimestamp(AS_MATURED_DATE);
	String onum = retrieve.getString(AS_MATURED_VARIATION1);
	// A null column skips the assignment, so a reused object keeps whatever variation it already
	// held.
	if (onum != null) {
	    // A constrained enum registered for this attribute on the runtime class is tried first;
	    // only when that lookup returns null does Variation1.toVariation1 parse the string.
	    asMaturedVariation1 = (Variation1) ClassInfo.getConstrainedEnum(getClass(), AS_MATURED_VARIATION1, onum);
	    if (asMaturedVariation1 == null) {
		asMaturedVariation1 = Variation1.toVariation1(onum);
	    }
	}
	onum = retrieve.getString(AS_MATURED_VARIATION2);
	if (onum != null) {
	    // Same two-step lookup as for the first variation, keyed by the second attribute name.
	    asMaturedVariation2 = (Variation2) ClassInfo.getConstrainedEnum(getClass(), AS_MATURED_VARIATION2, onum);
	    if (asMaturedVariation2 == null) {
		asMaturedVariation2 = Variation2.toVariation2(onum);
	    }
	}
        asMaturedViewRef = (ViewReference) retrieve.readObject(AS_MATURED_VIEW_REF, asMaturedViewRef,
                                               ViewReference.class, false);
    }
   
    /**
     * @serial Externalization version.
     **/
    public static final long EXTERNALIZATION_VERSION_UID = -1819676475094453303L;

    /**
     * Version-specific de-externalizer.
     **/
     boolean readVersion_1819676475094453303L(ObjectInput input, long classVersionUID, boolean ignoreThis)
         throws IOException, ClassNotFoundException 
     {
        // Reads follow the write order exactly; classVersionUID and ignoreThis are not consulted
        // here.
        asMaturedDate = (Timestamp) input.readObject();
        String onum = (String) input.readObject();
        try {
            // EnumeratedTypeUtil is tried first; if it rejects the string with
            // WTInvalidParameterException, Variation1.toVariation1 parses it instead.
            asMaturedVariation1 = (Variation1) EnumeratedTypeUtil.toEnumeratedType(onum);
        } catch (WTInvalidParameterException exc) {
            asMaturedVariation1 = Variation1.toVariation1(onum);
        }        
        onum = (String) input.readObject();
        try {
            asMaturedVariation2 = (Variation2) EnumeratedTypeUtil.toEnumeratedType(onum);
        } catch (WTInvalidParameterException exc) {
            asMaturedVariation2 = Variation2.toVariation2(onum);
        }        
        asMaturedViewRef = (ViewReference) input.readObject();
        // Always returns true; any read failure surfaces as an exception instead.
        return true;
     }

     /**
      * Default-dependent de-externalizer.
      **/
    protected boolean readVersion(WTPartAsMaturedConfigSpec object,
                                  ObjectInput input,
                                  long classVersionUID,
                                  boolean ignoreThis,
                                  boolean overrideOmissions)
        throws IOException, ClassNotFoundException 
    {
        boolean result = true;

        // Only the current version is read directly. For example, a stream whose first long equals
        // EXTERNALIZATION_VERSION_UID reads four fields; any other long goes to readOldVersion.
        if (classVersionUID == EXTERNALIZATION_VERSION_UID)
        {
            return readVersion_1819676475094453303L(input, classVersionUID, overrideOmissions);
        }
        else 
        {
            result = readOldVersion(input, classVersionUID, ignoreThis, overrideOmissions);

            // The rewrite request for PDSObjectInput is reached only if an override of
            // readOldVersion returns instead of throwing, as this class's version always throws.
            if (input instanceof PDSObjectInput)
            {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        
        
        return result;
    }
    
    boolean readOldVersion(ObjectInput input, long classVersionUID, boolean ignoreThis, boolean overrideOmissions)
        throws IOException, ClassNotFoundException
    {
        // The message carries both the stream's and the local version numbers so a mismatch can be
        // diagnosed.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible:"
                                        + " stream classdesc "
                                        + "externalizationVersionUID="
                                        + classVersionUID
                                        + " local class "
                                        + "externalizationVersionUID="
                                        +  EXTERNALIZATION_VERSION_UID);
        
    }
}

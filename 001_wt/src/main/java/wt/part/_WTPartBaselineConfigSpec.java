/*
 * Holds a reference to a baseline and moves it between memory, a Java object stream and a
 * datastore row. writeExternal writes a version number followed by the reference. readExternal
 * reads the number and passes it to readVersion, which reads the reference only when the number
 * matches the current version and otherwise calls readOldVersion, which throws
 * InvalidClassException.
 */
package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.vc.config.ConfigSpec;

/** 
 *  PartBaselineConfigSpec
 *
 */

public abstract class _WTPartBaselineConfigSpec
implements ConfigSpec,
           ObjectMappable,
           Externalizable
{

    static final long serialVersionUID = 1;
    /** Standard resource property ID. */
    static final String RESOURCE = "wt.part.partResource";
    /** Classname. */
    static final String CLASSNAME = WTPartBaselineConfigSpec.class.getName();

				

	/**
	 * Column key used by both datastore methods for the baseline reference.
	 */
	public static final String BASELINE_REF = "baselineRef";
    /** DB storage for attribute. */
    ObjectReference baselineRef;










    /**
     * This method returns a string representation of this object.
     * @return a string representation of this object.
     **/
    public String toString()
    {
        // Prints the conceptual class name only, never the referenced baseline.
        return getConceptualClassname();
    }

    public String getConceptualClassname()
    {
	return CLASSNAME;
    }

    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
	return WTIntrospector.getClassInfo(getConceptualClassname());
    }


    



    public _WTPartBaselineConfigSpec ()
    {
        super();
    }
	
    public void writeExternal(ObjectOutput output)
        throws IOException 
    {
        // The version number precedes the field so the reader can reject an incompatible stream
        // before touching the reference.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        output.writeObject(baselineRef);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException 
    {
        long classVersionUID = input.readLong();

        // The cast requires the runtime object to be a WTPartBaselineConfigSpec; both trailing
        // flags are false for an ordinary stream read.
        readVersion((WTPartBaselineConfigSpec) this, input, classVersionUID, false, false);
    }

    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException 
    {
        // The reference is stored under the attribute key with the flag set to true, matching the
        // flag passed by readExternal below.
        store.writeObject(BASELINE_REF, baselineRef, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc retrieve)
        throws SQLException, DatastoreException 
    {
        
        // The read passes the same key, type and flag as the write, so the two must change
        // together.
        baselineRef = (ObjectReference) retrieve.readObject(BASELINE_REF, baselineRef,
                                               ObjectReference.class, true);
    }
   
    /**
     * @serial Externalization version.
     **/
    public static final long EXTERNALIZATION_VERSION_UID = -8521161852429510725L;

    /**
     * Version-specific de-externalizer.
     **/
     boolean readVersion_8521161852429510725L(ObjectInput input, long classVersionUID, boolean ignoreThis)
         throws IOException, ClassNotFoundException 
     {
        // Reads the single field written by writeExternal; the version number has already been
        // read by this point.
        baselineRef = (ObjectReference) input.readObject();
        return true;
     }

     /**
      * Default-dependent de-externalizer.
      **/
    protected boolean readVersion(WTPartBaselineConfigSpec object,
                                  ObjectInput input,
                                  long classVersionUID,
                                  boolean ignoreThis,
                                  boolean overrideOmissions)
        throws IOException, ClassNotFoundException 
    {
        boolean result = true;

        // The current version is the only one read directly; any other number falls to
        // readOldVersion.
        if (classVersionUID == EXTERNALIZATION_VERSION_UID)
        {
            return readVersion_8521161852429510725L(input, classVersionUID, overrideOmissions);
        }
              
        else if (classVersionUID == EXTERNALIZATION_VERSION_UID)
        {
        	return ((WTPartBaselineConfigSpec) this).readVersion_8521161852429510725L(input, classVersionUID, overrideOmissions);
        }
        
        else 
        {
            result = readOldVersion(input, classVersionUID, ignoreThis, overrideOmissions);

            // The rewrite request is reached only if an override of readOldVersion returns; the
            // version here always throws.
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
        // The exception names both version numbers for diagnosis.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible:"
                                        + " stream classdesc "
                                        + "externalizationVersionUID="
                                        + classVersionUID
                                        + " local class "
                                        + "externalizationVersionUID="
                                        +  EXTERNALIZATION_VERSION_UID);
        
    }
}

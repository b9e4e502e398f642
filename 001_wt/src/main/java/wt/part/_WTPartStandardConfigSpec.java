/*
 * Holds WTPart configuration criteria: a life cycle state, a flag for including working objects
 * (true by default), two variations and a view reference. Enumerated fields are stored as strings
 * and rebuilt on read. Each string first goes through a general or constrained lookup, then
 * through the type's own converter if that lookup gives nothing. The stream form is a version
 * number followed by the fields in a fixed order. The datastore form uses named columns that match
 * the public String constants.
 */
package wt.part;

import java.io.Externalizable;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.lifecycle.State;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.ViewReference;

/**
 * This class captures standard configuration rules for WTPart objects.
 *
 */
@SuppressWarnings("serial")
public abstract class _WTPartStandardConfigSpec implements ConfigSpec, ObjectMappable, Externalizable
{

	static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
	/**
	 * Names the concrete WTPartStandardConfigSpec; it is used for introspection and error
	 * messages.
	 */
	static final String CLASSNAME = WTPartStandardConfigSpec.class.getName();
    /**
     *  Search for objects based on a particular life cycle state.
     *
     **/
    public static final String LIFE_CYCLE_STATE = "lifeCycleState";
    /**
     * Whether working objects are included.
     **/
    public static final String WORKING_INCLUDED = "workingIncluded";

    public State getLifeCycleState() {
        return lifeCycleState;
    }

    public void setLifeCycleState( State value ) {
        // Unlike the variation setters, there is no veto check; null is stored and persisted as a
        // null string.
        this.lifeCycleState = value;
    }

    State lifeCycleState;

    public boolean isWorkingIncluded() {
        return workingIncluded;
    }

    public void setWorkingIncluded( boolean value ) {
        this.workingIncluded = value;
    }

    /**
     * Defaults to true, so a new spec includes working objects until it is set to false.
     */
    boolean workingIncluded=true;


    /**
     * These strings equal the column names used by the datastore read and write methods below.
     */
    public static final String VARIATION1 = "variation1";
    public static final String VARIATION2 = "variation2";
    public static final String VIEW_REF = "viewRef";

    /** Gets the variation1 value for the object.
     * @return the variation1
     * @see #setVariation1(Variation1)
    **/
    public Variation1 getVariation1()
    {
        return this.variation1;
    }

    /** Sets the variation1 value for the object.
     * @param variation1 the value to set the variation1 to
     * @see #getVariation1()
    **/
    public void setVariation1( Variation1 variation1 ) throws WTPropertyVetoException
    {
        // The validator runs before assignment, so a veto would keep the old value; as written it
        // accepts any value, null included.
        variation1Validate(variation1);
        this.variation1 = variation1;
    }

    void variation1Validate( Variation1 variation1 ) throws WTPropertyVetoException
    {
    }

    /** Gets the variation2 value for the object.
     * @return the variation2
     * @see #setVariation2(Variation2)
    **/
    public Variation2 getVariation2()
    {
        return this.variation2;
    }

    /** Sets the variation2 value for the object.
     * @param variation2 the value to set the variation2 to
     * @see #getVariation2()
    **/
    public void setVariation2( Variation2 variation2 ) throws WTPropertyVetoException
    {
        // Same validate-then-assign order as setVariation1.
        variation2Validate(variation2);
        this.variation2 = variation2;
    }

    void variation2Validate( Variation2 variation2 ) throws WTPropertyVetoException
    {
    }



    Variation1 variation1;
    Variation2 variation2;
    ViewReference viewRef;

    @Override
    public String toString()
    {
        // Returns the class name whatever criteria are set.
        return getConceptualClassname();
    }

    /** @exclude
     *  @return the class name for persistence.
     */
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    /** @exclude
     * Gets related <code>ClassInfo</code>.
     * @return ClassInfo
     * @exception WTIntrospectionException if an error occurs.
     */
    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
    	return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final long EXTERNALIZATION_VERSION_UID = 4127926987256387680L;

    /** @exclude
     */
    @Override
    public void writeExternal(ObjectOutput output) throws java.io.IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // Enumerated values go out as their getStringValue() strings, or null when unset, which
        // readVersion4127926987256387680L converts back.
        output.writeObject(((lifeCycleState == null) ? null : lifeCycleState.getStringValue()));
        output.writeObject(((variation1 == null) ? null : variation1.getStringValue()));
        output.writeObject(((variation2 == null) ? null : variation2.getStringValue()));
        output.writeObject(viewRef);

        // The boolean comes last; readVersion4127926987256387680L reads the five fields in exactly
        // this order.
        output.writeBoolean(workingIncluded);


    }

    /** @exclude
     */
    @Override
    public void readExternal(ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
        long vuid = input.readLong();
        // Both flags are false; the current-version reader ignores them anyway.
        readVersion((WTPartStandardConfigSpec) this, input, vuid, false, false);
    }

    /** @exclude
     */
    @Override
    public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
        // Datastore columns take each enumerated value's toString(), whereas the stream path
        // writes getStringValue().
        output.setString("lifeCycleState", (java.lang.String)((lifeCycleState == null) ? null : lifeCycleState.toString()));
        output.setString("variation1", (java.lang.String)((variation1 == null) ? null : variation1.toString()));
        output.setString("variation2", (java.lang.String)((variation2 == null) ? null : variation2.toString()));
        output.writeObject("viewRef", this.viewRef, wt.vc.views.ViewReference.class, false);


        output.setBoolean("workingIncluded", this.workingIncluded);

    }

    /** @exclude
     */
    @Override
    public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
        java.lang.String lifeCycleStateValue;
        lifeCycleStateValue = input.getString("lifeCycleState");
        // A null column skips conversion and leaves the field unchanged, so a value already on
        // this object survives the read.
        if(lifeCycleStateValue != null) {
            // Tries the constrained-enum lookup for this class and field first; if that gives
            // null, State.toState converts the raw string.
            this.lifeCycleState = (State)ClassInfo.getConstrainedEnum(this.getClass(), "lifeCycleState", lifeCycleStateValue);
            if( this.lifeCycleState == null ) this.lifeCycleState = State.toState(lifeCycleStateValue);
        }
        java.lang.String variation1Value;
        variation1Value = input.getString("variation1");
        if(variation1Value != null) {
            // Same two-step conversion as lifeCycleState, ending in Variation1.toVariation1.
            this.variation1 = (Variation1)ClassInfo.getConstrainedEnum(this.getClass(), "variation1", variation1Value);
            if( this.variation1 == null ) this.variation1 = Variation1.toVariation1(variation1Value);
        }
        java.lang.String variation2Value;
        variation2Value = input.getString("variation2");
        if(variation2Value != null) {
            // Same two-step conversion, ending in Variation2.toVariation2.
            this.variation2 = (Variation2)ClassInfo.getConstrainedEnum(this.getClass(), "variation2", variation2Value);
            if( this.variation2 == null ) this.variation2 = Variation2.toVariation2(variation2Value);
        }
        this.viewRef = (wt.vc.views.ViewReference)input.readObject("viewRef", this.viewRef, wt.vc.views.ViewReference.class, false);


        // Read as a primitive boolean, so there is no null case.
        this.workingIncluded = input.getBoolean("workingIncluded");

    }

    boolean readVersion4127926987256387680L(ObjectInput input, long vuid, boolean passThrough)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        Object temp;
        // Each enumerated field arrives as the String written by writeExternal, and the casts
        // below rely on that.
        temp = input.readObject();
        try
        {
            // EnumeratedTypeUtil.toEnumeratedType is tried first; if it throws
            // WTInvalidParameterException, State.toState gets the same string.
            this.lifeCycleState = (State)EnumeratedTypeUtil.toEnumeratedType((String)temp);
        }
        catch(WTInvalidParameterException wtipe)
        {
            this.lifeCycleState = State.toState((String)temp);
        }
        temp = input.readObject();
        try
        {
            // Same fallback pattern, with Variation1.toVariation1 as the second attempt.
            this.variation1 = (Variation1)EnumeratedTypeUtil.toEnumeratedType((String)temp);
        }
        catch(WTInvalidParameterException wtipe)
        {
            this.variation1 = Variation1.toVariation1((String)temp);
        }
        temp = input.readObject();
        try
        {
            // Same fallback pattern, with Variation2.toVariation2 as the second attempt.
            this.variation2 = (Variation2)EnumeratedTypeUtil.toEnumeratedType((String)temp);
        }
        catch(WTInvalidParameterException wtipe)
        {
            this.variation2 = Variation2.toVariation2((String)temp);
        }
        // The view reference is read as a plain object, matching its position in writeExternal.
        this.viewRef = (wt.vc.views.ViewReference)input.readObject();

        this.workingIncluded = input.readBoolean();

        return true;
    }

    /** @exclude
     */
    protected boolean readVersion(WTPartStandardConfigSpec localObj, ObjectInput input, long vuid, boolean passThrough, boolean skip)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // The current version goes to readVersion4127926987256387680L with skip passed as
        // passThrough, a flag that reader does not use.
        if (vuid == EXTERNALIZATION_VERSION_UID)
            return readVersion4127926987256387680L( input, vuid, skip ) ;

        if (vuid == 4127926987256387680L)
            return ((WTPartStandardConfigSpec) this).readVersion4127926987256387680L( input, vuid, skip ) ;

        // An older stream version is delegated to the matching reader on WTPartStandardConfigSpec.
        if (vuid == -7014225605540829912L)
            return ((WTPartStandardConfigSpec) this).readVersion_7014225605540829912L( input, vuid, skip) ;

        // Any other version reaches readOldVersion, which throws InvalidClassException, so the
        // rewrite request runs only if it returns.
        boolean okSoFar = readOldVersion(input, vuid, passThrough, skip);
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return okSoFar ;
    }

    /**
     * Rejects a stream version this class does not know.
     * @throws InvalidClassException always
     */
    boolean readOldVersion( ObjectInput input, long vuid, boolean passThrough, boolean skip)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Example: a stream carrying 7 fails with stream value 7 and local value
        // 4127926987256387680.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: " +
                    "stream classdesc externalizationVersionUID=" + vuid +
                    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}

/*
 * Holds a part configuration that extends Simple and combines several sub-configurations
 * (standard, baseline, effectivity, promotion notice, sandbox, as-matured, lot baseline), each
 * paired with a boolean active flag, plus an ownership. It moves this state between memory, a Java
 * object stream and a datastore row. Each writer first delegates to Simple and then writes the
 * fields in one fixed alphabetical order, which the matching reader must repeat. readVersion
 * accepts the current stream version and two older version numbers, delegating the older ones to
 * methods of WTPartConfigSpec. Any other number reaches readOldVersion, which throws.
 */
package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.enterprise.Simple;
import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.lotbaseline.LotBaselineConfigSpec;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.sandbox.SandboxConfigSpec;
import wt.util.WTStringUtilities;
import wt.vc.config.PersistableConfigSpec;

/** 
 *  PartConfigSpec
 *
 */

public abstract class _WTPartConfigSpec
    extends Simple
    implements Ownable,
               PersistableConfigSpec,
               Externalizable
{

    static final long serialVersionUID = 1;
    /** Standard resource property ID. */
    static final String RESOURCE = "wt.part.partResource";
    /** Classname. */
    static final String CLASSNAME = WTPartConfigSpec.class.getName();

				

	/**
	 * Attribute names such as this one are the column keys used by the datastore writer and
	 * reader.
	 */
	public static final String BASELINE_ACTIVE = "baselineActive";
    /** DB storage for attribute. */
    boolean baselineActive;
    /**
     * @return Returns the baselineActive.
     **/
    public boolean isBaselineActive()
    { return baselineActive; }
    /**
     * @param _baselineActive The baselineActive to set.
     **/
    public void setBaselineActive( boolean _baselineActive )
    {
        // Setters here assign directly with no validation hook, so any value is accepted.
        baselineActive = _baselineActive;
    }

				

	public static final String EFFECTIVITY_ACTIVE = "effectivityActive";
    /** DB storage for attribute. */
    boolean effectivityActive;
    /**
     * @return Returns the effectivityActive.
     **/
    public boolean isEffectivityActive()
    { return effectivityActive; }
    /**
     * @param _effectivityActive The effectivityActive to set.
     **/
    public void setEffectivityActive( boolean _effectivityActive )
    {
        effectivityActive = _effectivityActive;
    }

				

	public static final String PROMOTION_NOTICE_ACTIVE = "promotionNoticeActive";
    /** DB storage for attribute. */
    boolean promotionNoticeActive;
    /**
     * @return Returns the promotionNoticeActive.
     **/
    public boolean isPromotionNoticeActive()
    { return promotionNoticeActive; }
    /**
     * @param _promotionNoticeActive The promotionNoticeActive to set.
     **/
    public void setPromotionNoticeActive( boolean _promotionNoticeActive )
    {
        promotionNoticeActive = _promotionNoticeActive;
    }

				

	/**
	 * Unlike the other active flags, which start false, this one starts true on a freshly
	 * constructed object.
	 */
	public static final String STANDARD_ACTIVE = "standardActive";
    /** DB storage for attribute. */
    boolean standardActive = true;
    /**
     * @return Returns the standardActive.
     **/
    public boolean isStandardActive()
    { return standardActive; }
    /**
     * @param _standardActive The standardActive to set.
     **/
    public void setStandardActive( boolean _standardActive )
    {
        standardActive = _standardActive;
    }

				

	public static final String SANDBOX_ACTIVE = "sandboxActive";
    /** DB storage for attribute. */
    boolean sandboxActive;
    /**
     * @return Returns the sandboxActive.
     **/
    public boolean isSandboxActive()
    { return sandboxActive; }
    /**
     * @param _sandboxActive The sandboxActive to set.
     **/
    public void setSandboxActive( boolean _sandboxActive )
    {
        sandboxActive = _sandboxActive;
    }

				

	/**
	 * Unlike the other sub-configurations, the sandbox is stored as a small object rather than
	 * through writeObject, as the datastore methods below show.
	 */
	public static final String SANDBOX = "sandbox";
    /** DB storage for attribute. */
    SandboxConfigSpec sandbox;
    /**
     * @return Returns the sandbox.
     **/
    public SandboxConfigSpec getSandbox()
    { return sandbox; }
    /**
     * @param _sandbox The sandbox to set.
     **/
    public void setSandbox( SandboxConfigSpec _sandbox )
    {
        // Setting a sub-configuration does not change its paired active flag; the two are kept
        // independently.
        sandbox = _sandbox;
    }

				

	public static final String STANDARD = "standard";
    /** DB storage for attribute. */
    WTPartStandardConfigSpec standard;
    /**
     * @return Returns the standard.
     **/
    public WTPartStandardConfigSpec getStandard()
    { return standard; }
    /**
     * @param _standard The standard to set.
     **/
    public void setStandard( WTPartStandardConfigSpec _standard )
    {
        standard = _standard;
    }

				

	public static final String BASELINE = "baseline";
    /** DB storage for attribute. */
    WTPartBaselineConfigSpec baseline;
    /**
     * @return Returns the baseline.
     **/
    public WTPartBaselineConfigSpec getBaseline()
    { return baseline; }
    /**
     * @param _baseline The baseline to set.
     **/
    public void setBaseline( WTPartBaselineConfigSpec _baseline )
    {
        baseline = _baseline;
    }

				

	public static final String EFFECTIVITY = "effectivity";
    /** DB storage for attribute. */
    WTPartEffectivityConfigSpec effectivity;
    /**
     * @return Returns the effectivity.
     **/
    public WTPartEffectivityConfigSpec getEffectivity()
    { return effectivity; }
    /**
     * @param _effectivity The effectivity to set.
     **/
    public void setEffectivity( WTPartEffectivityConfigSpec _effectivity )
    {
        effectivity = _effectivity;
    }

				

	public static final String PROMOTION_NOTICE = "promotionNotice";
    /** DB storage for attribute. */
    WTPartPromotionNoticeConfigSpec promotionNotice;
    /**
     * @return Returns the promotionNotice.
     **/
    public WTPartPromotionNoticeConfigSpec getPromotionNotice()
    { return promotionNotice; }
    /**
     * @param _promotionNotice The promotionNotice to set.
     **/
    public void setPromotionNotice( WTPartPromotionNoticeConfigSpec _promotionNotice )
    {
        promotionNotice = _promotionNotice;
    }

				

	public static final String AS_MATURED_ACTIVE = "asMaturedActive";
    /** DB storage for attribute. */
    boolean asMaturedActive;
    /**
     * @return Returns the asMaturedActive.
     **/
    public boolean isAsMaturedActive()
    { return asMaturedActive; }
    /**
     * @param _asMaturedActive The asMaturedActive to set.
     **/
    public void setAsMaturedActive( boolean _asMaturedActive )
    {
        asMaturedActive = _asMaturedActive;
    }

				

	public static final String AS_MATURED = "asMatured";
    /** DB storage for attribute. */
    WTPartAsMaturedConfigSpec asMatured;
    /**
     * @return Returns the asMatured.
     **/
    public WTPartAsMaturedConfigSpec getAsMatured()
    { return asMatured; }
    /**
     * @param _asMatured The asMatured to set.
     **/
    public void setAsMatured( WTPartAsMaturedConfigSpec _asMatured )
    {
        asMatured = _asMatured;
    }

				

	public static final String LOT_BASELINE_ACTIVE = "lotBaselineActive";
    /** DB storage for attribute. */
    boolean lotBaselineActive;
    /**
     * @return Returns the lotBaselineActive.
     **/
    public boolean isLotBaselineActive()
    { return lotBaselineActive; }
    /**
     * @param _lotBaselineActive The lotBaselineActive to set.
     **/
    public void setLotBaselineActive( boolean _lotBaselineActive )
    {
        lotBaselineActive = _lotBaselineActive;
    }

				

	public static final String LOT_BASELINE = "lotBaseline";
    /** DB storage for attribute. */
    LotBaselineConfigSpec lotBaseline;
    /**
     * @return Returns the lotBaseline.
     **/
    public LotBaselineConfigSpec getLotBaseline()
    { return lotBaseline; }
    /**
     * @param _lotBaseline The lotBaseline to set.
     **/
    public void setLotBaseline( LotBaselineConfigSpec _lotBaseline )
    {
        lotBaseline = _lotBaseline;
    }
    /** Persistent role storage. **/
    Ownership ownership;

    public Ownership getOwnership()
    {
        return ownership;
    }

    public void setOwnership( Ownership _ownership )
    {
        ownership = _ownership;
    }

    public String getConceptualClassname()
    {
        // Subclasses report the WTPartConfigSpec name unless they override this method.
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Returns the display name of the class, or the unqualified class name if introspection fails.
     **/
    public String getType()
    {
        try {
            // Display name from introspection metadata; on WTIntrospectionException the catch
            // falls back to the text after the last '.' of the conceptual name.
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException exc) {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    



    public _WTPartConfigSpec ()
    {
        super();
    }

    /**
     * @serial Externalization version.
     **/
    public static final long EXTERNALIZATION_VERSION_UID = -5278769157377629257L;
    
    public void writeExternal(ObjectOutput output)
        throws IOException 
    {
                      
        // The version number is written before the Simple portion, so readExternal can read it
        // first and pick a reader.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

	// The superclass's fields come before this class's fields, and the version-specific reader
	// reads them in the same order.
	super.writeExternal(output);
        // Fields follow alphabetical order (asMatured through standardActive); each object is
        // followed by its active flag, and the reader mirrors this sequence exactly.
        output.writeObject(asMatured);
        output.writeBoolean(asMaturedActive);
        output.writeObject(baseline);
        output.writeBoolean(baselineActive);
        output.writeObject(effectivity);
        output.writeBoolean(effectivityActive);
        output.writeObject(lotBaseline);
        output.writeBoolean(lotBaselineActive);
        output.writeObject(ownership);
        output.writeObject(promotionNotice);
        output.writeBoolean(promotionNoticeActive);
        output.writeObject(sandbox);
        output.writeBoolean(sandboxActive);
        output.writeObject(standard);
        output.writeBoolean(standardActive);
    }
    
    /**
     * Writes only the superclass's part of the external form.
     **/
    protected void super_writeExternal_WTPartConfigSpec(ObjectOutput output)
        throws IOException
    {
        // Writes only the Simple portion, without this class's version number or fields, so a
        // subclass can compose its own layout.
        super.writeExternal(output);
    }
    
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException 
    {
        long classVersionUID = input.readLong();

        // The cast requires the runtime object to be a WTPartConfigSpec; ignoreThis is false, so
        // the superclass portion is read as well.
        readVersion((WTPartConfigSpec) this, input, classVersionUID, false, false);
    }
        
    /**
     * Reads only the superclass's part of the external form.
     **/
    protected void super_readExternal_WTPartConfigSpec(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        // Reads only the Simple portion, which is the counterpart of
        // super_writeExternal_WTPartConfigSpec.
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException 
    {
	// The superclass's columns are written first; the reader calls super in the same position.
	super.writeExternal(store);
        store.writeObject(AS_MATURED, asMatured, WTPartAsMaturedConfigSpec.class, false);
        store.setBoolean(AS_MATURED_ACTIVE, asMaturedActive);
        store.writeObject(BASELINE, baseline, WTPartBaselineConfigSpec.class, false);
        store.setBoolean(BASELINE_ACTIVE, baselineActive);
        store.writeObject(EFFECTIVITY, effectivity, WTPartEffectivityConfigSpec.class, false);
        store.setBoolean(EFFECTIVITY_ACTIVE, effectivityActive);
        store.writeObject(LOT_BASELINE, lotBaseline, LotBaselineConfigSpec.class, false);
        store.setBoolean(LOT_BASELINE_ACTIVE, lotBaselineActive);
        // Uses the literal key with the flag set to true, unlike the sub-configurations, which
        // pass false; the reader uses the same key and flag.
        store.writeObject("ownership", ownership, Ownership.class, true);
        store.writeObject(PROMOTION_NOTICE, promotionNotice, WTPartPromotionNoticeConfigSpec.class, false);
        store.setBoolean(PROMOTION_NOTICE_ACTIVE, promotionNoticeActive);
        // The sandbox goes through setSmallObject, and the reader retrieves it with
        // getSmallObject; changing one requires changing the other.
        store.setSmallObject(SANDBOX, sandbox);
        store.setBoolean(SANDBOX_ACTIVE, sandboxActive);
        store.writeObject(STANDARD, standard, WTPartStandardConfigSpec.class, false);
        store.setBoolean(STANDARD_ACTIVE, standardActive);
    }

    public void readExternal(PersistentRetrieveIfc retrieve)
        throws SQLException, DatastoreException 
    {
	// Superclass columns are read before this class's fields, matching the write order.
	super.readExternal(retrieve);
        asMatured = (WTPartAsMaturedConfigSpec) retrieve.readObject(AS_MATURED, asMatured,
                                               WTPartAsMaturedConfigSpec.class, false);
        asMaturedActive = retrieve.getBoolean(AS_MATURED_ACTIVE);
        baseline = (WTPartBaselineConfigSpec) retrieve.readObject(BASELINE, baseline,
                                               WTPartBaselineConfigSpec.class, false);
        baselineActive = retrieve.getBoolean(BASELINE_ACTIVE);
        effectivity = (WTPartEffectivityConfigSpec) retrieve.readObject(EFFECTIVITY, effectivity,
                                               WTPartEffectivityConfigSpec.class, false);
        effectivityActive = retrieve.getBoolean(EFFECTIVITY_ACTIVE);
        lotBaseline = (LotBaselineConfigSpec) retrieve.readObject(LOT_BASELINE, lotBaseline,
                                               LotBaselineConfigSpec.class, false);
        lotBaselineActive = retrieve.getBoolean(LOT_BASELINE_ACTIVE);
        ownership = (Ownership) retrieve.readObject("ownership", ownership,
                                               Ownership.class, true);
        promotionNotice = (WTPartPromotionNoticeConfigSpec) retrieve.readObject(PROMOTION_NOTICE, promotionNotice,
                                               WTPartPromotionNoticeConfigSpec.class, false);
        promotionNoticeActive = retrieve.getBoolean(PROMOTION_NOTICE_ACTIVE);
        // The small object is cast to SandboxConfigSpec, so a stored value of another type throws
        // ClassCastException.
        sandbox = (SandboxConfigSpec) retrieve.getSmallObject(SANDBOX);
        sandboxActive = retrieve.getBoolean(SANDBOX_ACTIVE);
        standard = (WTPartStandardConfigSpec) retrieve.readObject(STANDARD, standard,
                                               WTPartStandardConfigSpec.class, false);
        standardActive = retrieve.getBoolean(STANDARD_ACTIVE);
    }
   
    /**
     * Version-specific de-externalizer.
     **/
     boolean readVersion_5278769157377629257L(ObjectInput input, long classVersionUID, boolean ignoreThis)
         throws IOException, ClassNotFoundException 
     {
        // When ignoreThis is true, the Simple portion is skipped and reading starts directly at
        // this class's first field, assuming the caller has already consumed it.
        if (!ignoreThis)
        {
            super.readExternal(input);
        }
        // The reads repeat writeExternal's order one for one; inserting or reordering a field on
        // only one side shifts every later value.
        asMatured = (WTPartAsMaturedConfigSpec) input.readObject();
        asMaturedActive = input.readBoolean();
        baseline = (WTPartBaselineConfigSpec) input.readObject();
        baselineActive = input.readBoolean();
        effectivity = (WTPartEffectivityConfigSpec) input.readObject();
        effectivityActive = input.readBoolean();
        lotBaseline = (LotBaselineConfigSpec) input.readObject();
        lotBaselineActive = input.readBoolean();
        ownership = (Ownership) input.readObject();
        promotionNotice = (WTPartPromotionNoticeConfigSpec) input.readObject();
        promotionNoticeActive = input.readBoolean();
        sandbox = (SandboxConfigSpec) input.readObject();
        sandboxActive = input.readBoolean();
        standard = (WTPartStandardConfigSpec) input.readObject();
        standardActive = input.readBoolean();
        // Always returns true; any failure is thrown instead.
        return true;
     }

     /**
      * Default-dependent de-externalizer.
      **/
    protected boolean readVersion(WTPartConfigSpec object,
                                  ObjectInput input,
                                  long classVersionUID,
                                  boolean ignoreThis,
                                  boolean superSuperOverrideOmissions)
        throws IOException, ClassNotFoundException 
    {
        boolean result = true;

        // Three stream versions are recognised. The current one is read here; the two listed older
        // numbers are handed to readers on WTPartConfigSpec; anything else falls through to
        // readOldVersion.
        if (classVersionUID == EXTERNALIZATION_VERSION_UID)
        {
            // The superSuperOverrideOmissions argument is passed into the reader's ignoreThis
            // position, so it controls whether the Simple portion is read.
            return readVersion_5278769157377629257L(input, classVersionUID, superSuperOverrideOmissions);
        }
        else if (classVersionUID == 1190597049873292629L)
        {
            return ((WTPartConfigSpec) this).readVersion1190597049873292629L(input, classVersionUID,
                    superSuperOverrideOmissions);
        }
        else if (classVersionUID == -5366828040797622042L)
            {
                return ((WTPartConfigSpec) this).readVersion_5366828040797622042L(input, 
	         	classVersionUID, 
	         	superSuperOverrideOmissions);
            }
        
        else 
        {
            result = readOldVersion(input, classVersionUID, ignoreThis, superSuperOverrideOmissions);

            // The rewrite request for PDSObjectInput is reached only if an override of
            // readOldVersion returns; the version in this class always throws.
            if (input instanceof PDSObjectInput)
            {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        
        
        return result;
    }
    
    
    /**
     * Delegates to the superclass's version-dependent de-externalizer.
     **/
    protected boolean super_readVersion_WTPartConfigSpec(_WTPartConfigSpec object,
                                  ObjectInput input,
                                  long classVersionUID,
                                  boolean ignoreThis,
                                  boolean overrideOmissions)
        throws IOException, ClassNotFoundException
    {
        // Runs Simple's readVersion, so a subclass can read the superclass portion under its own
        // version dispatch.
        return super.readVersion(object, input, classVersionUID, ignoreThis, overrideOmissions);
    }

    boolean readOldVersion(ObjectInput input, long classVersionUID, boolean ignoreThis, boolean overrideOmissions)
        throws IOException, ClassNotFoundException
    {
        // The exception message includes both the stream's and the local version numbers.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible:"
                                        + " stream classdesc "
                                        + "externalizationVersionUID="
                                        + classVersionUID
                                        + " local class "
                                        + "externalizationVersionUID="
                                        +  EXTERNALIZATION_VERSION_UID);
        
    }
}

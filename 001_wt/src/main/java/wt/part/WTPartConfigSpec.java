package wt.part;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.enterprise.Simple;
import wt.fc.InvalidAttributeException;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.lotbaseline.LotBaselineConfigSpec;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.sandbox.SandboxConfigSpec;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;
import wt.vc.config.PersistableConfigSpec;

/**
 * <p>WTPartConfigSpec provides a container to hold and activate various config 
 * rules. At most one of the held config specs is active at a time.
 * </p>
 *
 */
@GenAsPersistable(superClass = Simple.class, interfaces = {Ownable.class, PersistableConfigSpec.class}, versions = {1190597049873292629L,
	-5366828040797622042L}, properties = {
	@GeneratedProperty(name = "baselineActive", type = boolean.class, supportedAPI = SupportedAPI.PUBLIC, javaDoc = "If true, the WTPartBaselineConfigSpec is active.", accessors = @PropertyAccessors(setExceptions = {})),
	@GeneratedProperty(name = "effectivityActive", type = boolean.class, supportedAPI = SupportedAPI.PUBLIC, javaDoc = "If true, the WTPartEffectivityConfigSpec is active.", accessors = @PropertyAccessors(setExceptions = {})),
	@GeneratedProperty(name = "promotionNoticeActive", type = boolean.class, supportedAPI = SupportedAPI.PUBLIC, javaDoc = "If true, the WTPartPromotionNoticeConfigSpec is active.", accessors = @PropertyAccessors(setExceptions = {})),
	@GeneratedProperty(name = "standardActive", type = boolean.class, initialValue = "true", supportedAPI = SupportedAPI.PUBLIC, javaDoc = "If true, the WTPartStandardConfigSpec is active.", accessors = @PropertyAccessors(setExceptions = {})),
	@GeneratedProperty(name = "sandboxActive", type = boolean.class, supportedAPI = SupportedAPI.PUBLIC, javaDoc = "If true, the SandboxConfigSpec is active.", accessors = @PropertyAccessors(setExceptions = {})),
	@GeneratedProperty(name = "sandbox", type = SandboxConfigSpec.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setExceptions = {}), columnProperties = @ColumnProperties(columnType = ColumnType.SMALL_BLOB)),
	@GeneratedProperty(name = "standard", type = WTPartStandardConfigSpec.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setExceptions = {})),
	@GeneratedProperty(name = "baseline", type = WTPartBaselineConfigSpec.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setExceptions = {})),
	@GeneratedProperty(name = "effectivity", type = WTPartEffectivityConfigSpec.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setExceptions = {})),
	@GeneratedProperty(name = "promotionNotice", type = WTPartPromotionNoticeConfigSpec.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setExceptions = {})),
	@GeneratedProperty(name = "asMaturedActive", type = boolean.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setExceptions = {})),
	@GeneratedProperty(name = "asMatured", type = WTPartAsMaturedConfigSpec.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setExceptions = {})),
	@GeneratedProperty(name = "lotBaselineActive", type = boolean.class, supportedAPI = SupportedAPI.PUBLIC, javaDoc = "If true, the LotBaselineConfigSpec is active.", accessors = @PropertyAccessors(setExceptions = {})),
	@GeneratedProperty(name = "lotBaseline", type = LotBaselineConfigSpec.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setExceptions = {}))
}, tableProperties = @TableProperties(compositeUnique1 = "+NVL(NULLIF(ownership.owner.key.id,0), idA2A2)"), iconProperties = @IconProperties(standardIcon = "wt/clients/images/configspec.gif", openIcon = "wt/clients/images/configspec.gif"))
public class WTPartConfigSpec extends _WTPartConfigSpec {
	static final long serialVersionUID = 1;

	public WTPartConfigSpec() {
	}
/**
 * Sets the <i>baselineActive</i> property to the given value. If the baseline
 * is active, all other config specs will be deactivated.
 * @param activeBaseline - the value to which the <i>baselineActive</i> property will be set.
 **/
	@Override
	public void setBaselineActive(boolean activeBaseline) {
		// Setting false clears only this flag, so all flags can end up false; setting true clears
		// the other six, which keeps at most one spec active.
		baselineActive = activeBaseline;
		if (baselineActive) {
			standardActive = false;
			effectivityActive = false;
			promotionNoticeActive = false;
			sandboxActive = false;
			asMaturedActive = false;
			this.lotBaselineActive = false;
		}
	}

/**
 * Sets the <i>effectivityActive</i> property to the given value. If the 
 * Effectivity is active, all other config specs will be deactivated.
 * @param activeEffectivity The new value for the <i>effectivityActive</i> property.
 **/
	@Override
	public void setEffectivityActive(boolean activeEffectivity) {
		  // Same rule as setBaselineActive: true clears every other flag, and false leaves all of
		  // them untouched.
		  effectivityActive = activeEffectivity;
                  if ( effectivityActive ) {
			standardActive = false;
			baselineActive = false;
			promotionNoticeActive = false;
			sandboxActive = false;
			asMaturedActive = false;
			this.lotBaselineActive = false;
		}
	}

/**
 * Sets the <i>promotionNoticeActive</i> property to the given value. If the 
 * PromotionNotice is active, all other config specs will be deactivated.
 * @param activePromotionNotice - The new value for the <i>promotionNoticeActive</i> property.
 **/
	@Override
	public void setPromotionNoticeActive(boolean activePromotionNotice) {
		promotionNoticeActive = activePromotionNotice;
		if (promotionNoticeActive) {
			standardActive = false;
			baselineActive = false;
			effectivityActive = false;
			sandboxActive = false;
			asMaturedActive = false;
			this.lotBaselineActive = false;
		}
	}

/**
 * Sets the <i>standardActive</i> property to the given value. If the standard
 * is active, all other config specs will be deactivated.
 * @param activeStandard The new value for the <i>standardActive</i> property.  
 **/
	@Override
	public void setStandardActive(boolean activeStandard) {
		standardActive = activeStandard;
		if (standardActive) {
			baselineActive = false;
			effectivityActive = false;
			promotionNoticeActive = false;
			sandboxActive = false;
			asMaturedActive = false;
			this.lotBaselineActive = false;
		}
	}

/**
 * Sets the <i>sandboxActive</i> property to the given value. If the 
 * sandbox is active, all other config specs will be deactivated.
 * @param activeSandbox - The new value for the <i>sandboxActive</i> property.
 **/
	@Override
	public void setSandboxActive(boolean activeSandbox) {
		sandboxActive = activeSandbox;
		if (sandboxActive) {
			standardActive = false;
			baselineActive = false;
			effectivityActive = false;
			promotionNoticeActive = false;
			asMaturedActive = false;
			this.lotBaselineActive = false;
		}
	}

/**
 * Sets the <i>asMaturedActive</i> property to the given value. If the 
 * asMatured is active, all other config specs will be deactivated.
 * @param activeasMatured - The new value for the <i>asMaturedActive</i> property.
**/
	@Override
	public void setAsMaturedActive(boolean activeasMatured) {
		asMaturedActive = activeasMatured;
		if (asMaturedActive) {
			standardActive = false;
			baselineActive = false;
			effectivityActive = false;
			promotionNoticeActive = false;
			sandboxActive = false;
			this.lotBaselineActive = false;
		}
	}

	/**
	 * Sets the <i>lotBaselineActive</i> property to the given value. If the 
	 * LotBaseline is active, all other config specs will be deactivated.
	 * @param active - The new value for the <i>lotBaselineActive</i> property.
	**/
	@Override
	public void setLotBaselineActive(boolean active) {
		this.lotBaselineActive = active;
		if (lotBaselineActive) {
			standardActive = false;
			baselineActive = false;
			effectivityActive = false;
			promotionNoticeActive = false;
			sandboxActive = false;
			asMaturedActive = false;
		}
	}


    /**
     * Returns the active configSpec, or null if none is active.
     * @return ConfigSpec.
     **/
      public ConfigSpec getActive() {
		// The setters keep only one flag true, but deserialization writes the fields directly, so
		// the order of checks decides which spec wins if several are set. The spec is returned
		// even when it is null.
		if (isEffectivityActive()) {
			return getEffectivity();
		} else if (isStandardActive()) {
			return getStandard();
		} else if (isBaselineActive()) {
			return getBaseline();
		} else if (isPromotionNoticeActive()) {
			return getPromotionNotice();
		} else if (isSandboxActive()) {
			return getSandbox();
		} else if (isAsMaturedActive()) {
			return getAsMatured();
		} else if (isLotBaselineActive()) {
			return this.getLotBaseline();
		}

		return null;
	}


//  public factories

  /**
   * Creates a new empty WTPartConfigspec
   *@throws WTException
   **/
  public static WTPartConfigSpec newWTPartConfigSpec() throws WTException {
    WTPartConfigSpec wt_WTPartConfigSpec = new WTPartConfigSpec();
    // Only the domain is set here. standardActive starts true from its property declaration, but
    // standard is null, so queries fall through to the no-op branch.
    wt_WTPartConfigSpec.initialize();
    return wt_WTPartConfigSpec;
  }

  /**
   * Creates a new WTPartConfigSpec with the given input.
   *@throws WTException
   **/
  public static WTPartConfigSpec newWTPartConfigSpec(WTPartBaselineConfigSpec wt_WTPartBaselineConfigSpec) throws WTException {
    WTPartConfigSpec wt_WTPartConfigSpec = new WTPartConfigSpec();
    wt_WTPartConfigSpec.initialize(wt_WTPartBaselineConfigSpec);
    return wt_WTPartConfigSpec;
  }

  protected void initialize(WTPartBaselineConfigSpec wt_WTPartBaselineConfigSpec) throws WTException {
    initialize();
    // The spec is stored before its flag is raised, so getActive never sees the flag true without
    // it.
    setBaseline(wt_WTPartBaselineConfigSpec);
    setBaselineActive(true);
  }

  /**
   * Creates a new WTPartConfigSpec with the given input.
   *@throws WTException
   **/
  public static WTPartConfigSpec newWTPartConfigSpec(WTPartEffectivityConfigSpec wt_WTPartEffectivityConfigSpec) throws WTException {
    WTPartConfigSpec wt_WTPartConfigSpec = new WTPartConfigSpec();
    wt_WTPartConfigSpec.initialize(wt_WTPartEffectivityConfigSpec);
    return wt_WTPartConfigSpec;
  }

  protected void initialize(WTPartEffectivityConfigSpec wt_WTPartEffectivityConfigSpec) throws WTException {
    initialize();
    setEffectivity(wt_WTPartEffectivityConfigSpec);
    setEffectivityActive(true);
  }

  /**
   * Creates a new WTPartConfigSpec with the given input.
   *@throws WTException
   **/
  public static WTPartConfigSpec newWTPartConfigSpec(WTPartPromotionNoticeConfigSpec wt_WTPartPromotionNoticeConfigSpec) throws WTException {
    WTPartConfigSpec wt_WTPartConfigSpec = new WTPartConfigSpec();
    wt_WTPartConfigSpec.initialize(wt_WTPartPromotionNoticeConfigSpec);
    return wt_WTPartConfigSpec;
  }

  protected void initialize(WTPartPromotionNoticeConfigSpec wt_WTPartPromotionNoticeConfigSpec) throws WTException {
    initialize();
    setPromotionNotice(wt_WTPartPromotionNoticeConfigSpec);
    setPromotionNoticeActive(true);
  }

  /**
   * Creates a new WTPartConfigSpec with the given input.
   *@throws WTException
   **/
  public static WTPartConfigSpec newWTPartConfigSpec(WTPartStandardConfigSpec wt_WTPartStandardConfigSpec) throws WTException {
    WTPartConfigSpec wt_WTPartConfigSpec = new WTPartConfigSpec();
    wt_WTPartConfigSpec.initialize(wt_WTPartStandardConfigSpec);
    return wt_WTPartConfigSpec;
  }

  protected void initialize(WTPartStandardConfigSpec wt_WTPartStandardConfigSpec) throws WTException {
    initialize();
    setStandard(wt_WTPartStandardConfigSpec);
    setStandardActive(true);
  }

  /**
   * Creates a new WTPartConfigSpec with the given input.
   *@throws WTException
   **/
  public static WTPartConfigSpec newWTPartConfigSpec(WTPartBaselineConfigSpec wt_WTPartBaselineConfigSpec, WTPartEffectivityConfigSpec wt_WTPartEffectivityConfigSpec, WTPartStandardConfigSpec wt_WTPartStandardConfigSpec) throws WTException {
    WTPartConfigSpec wt_WTPartConfigSpec = new WTPartConfigSpec();
    wt_WTPartConfigSpec.initialize(wt_WTPartBaselineConfigSpec, wt_WTPartEffectivityConfigSpec, wt_WTPartStandardConfigSpec);
    return wt_WTPartConfigSpec;
  }

  // The spec objects are stored but no flag is touched, so standardActive keeps its initial value
  // true and the standard spec is the one used.
  protected void initialize(WTPartBaselineConfigSpec wt_WTPartBaselineConfigSpec, WTPartEffectivityConfigSpec wt_WTPartEffectivityConfigSpec, WTPartStandardConfigSpec wt_WTPartStandardConfigSpec) throws WTException {
    initialize();
    setBaseline(wt_WTPartBaselineConfigSpec);
    setEffectivity(wt_WTPartEffectivityConfigSpec);
    setStandard(wt_WTPartStandardConfigSpec);
  }

  /**
   * Creates a new WTPartConfigSpec with the given input.
   *@throws WTException
   **/
  public static WTPartConfigSpec newWTPartConfigSpec(WTPartBaselineConfigSpec wt_WTPartBaselineConfigSpec, WTPartEffectivityConfigSpec wt_WTPartEffectivityConfigSpec, WTPartPromotionNoticeConfigSpec wt_WTPartPromotionNoticeConfigSpec, WTPartStandardConfigSpec wt_WTPartStandardConfigSpec) throws WTException {
    WTPartConfigSpec wt_WTPartConfigSpec = new WTPartConfigSpec();
    wt_WTPartConfigSpec.initialize(wt_WTPartBaselineConfigSpec, wt_WTPartEffectivityConfigSpec, wt_WTPartPromotionNoticeConfigSpec, wt_WTPartStandardConfigSpec);
    return wt_WTPartConfigSpec;
  }

  protected void initialize(WTPartBaselineConfigSpec wt_WTPartBaselineConfigSpec, WTPartEffectivityConfigSpec wt_WTPartEffectivityConfigSpec, WTPartPromotionNoticeConfigSpec wt_WTPartPromotionNoticeConfigSpec, WTPartStandardConfigSpec wt_WTPartStandardConfigSpec) throws WTException {
    // As in the three-spec variant, the promotion notice spec is stored but not activated;
    // standard stays active.
    initialize();
    setBaseline(wt_WTPartBaselineConfigSpec);
    setEffectivity(wt_WTPartEffectivityConfigSpec);
    setPromotionNotice(wt_WTPartPromotionNoticeConfigSpec);
    setStandard(wt_WTPartStandardConfigSpec);
  }

  public static WTPartConfigSpec newWTPartConfigSpec(wt.sandbox.SandboxConfigSpec wt_SandboxConfigSpec) throws WTException {
    WTPartConfigSpec wt_WTPartConfigSpec = new WTPartConfigSpec();
    wt_WTPartConfigSpec.initialize(wt_SandboxConfigSpec);
    return wt_WTPartConfigSpec;
  }

  protected void initialize(wt.sandbox.SandboxConfigSpec wt_SandboxConfigSpec) throws WTException {
    initialize();
    setSandbox(wt_SandboxConfigSpec);
    setSandboxActive(true);
  }

  public static WTPartConfigSpec newWTPartConfigSpec(wt.part.WTPartAsMaturedConfigSpec wt_WTPartAsMaturedConfigSpec) throws WTException {
    WTPartConfigSpec wt_WTPartConfigSpec = new WTPartConfigSpec();
    wt_WTPartConfigSpec.initialize(wt_WTPartAsMaturedConfigSpec);
    return wt_WTPartConfigSpec;
  }


  protected void initialize(wt.part.WTPartAsMaturedConfigSpec wt_WTPartAsMaturedConfigSpec) throws WTException {
    initialize();
    setAsMatured(wt_WTPartAsMaturedConfigSpec);
    setAsMaturedActive(true);
  }

	
	/**
	 * Creates a new WTPartConfigSpec with the given LotBaselineConfigSpec
	 * as its active config spec.
	 *
	 * @throws WTException
	 **/
	public static WTPartConfigSpec newWTPartConfigSpec
		(wt.lotbaseline.LotBaselineConfigSpec wt_LotBaselineConfigSpec) throws WTException { 
		WTPartConfigSpec wt_WTPartConfigSpec = new WTPartConfigSpec();
		wt_WTPartConfigSpec.initialize(wt_LotBaselineConfigSpec);
		return wt_WTPartConfigSpec;
	}


	protected void initialize
	(wt.lotbaseline.LotBaselineConfigSpec wt_LotBaselineConfigSpec) throws WTException {
		initialize();
		setLotBaseline(wt_LotBaselineConfigSpec);
		setLotBaselineActive(true);
	}


	/**
	 * Duplicates this Persistable.
	 * @return the copy of this persistable.
	 **/
	@Override
	public WTObject duplicate() throws WTException {
		return super.duplicate();
	}

	 /**
     * Method to append search criteria to the QuerySpec. The method used is
     * dependant upon the active ConfigSpec. If none is active, a clone of the
     * given QuerySpec is returned.
     *
     *@param query The QuerySpec to which search criteria is appended.
     *@return QuerySpec The modified QuerySpec.
     **/
	@Override
	public QuerySpec appendSearchCriteria(QuerySpec query) throws WTException, QueryException {
		// An active flag whose spec is null is skipped, and the next candidate is tried.
		// Effectivity is checked first, as in getActive.
		if (isEffectivityActive() && getEffectivity() != null) {
			return getEffectivity().appendSearchCriteria(query);
		} else if (isStandardActive() && getStandard() != null) {
			return getStandard().appendSearchCriteria(query);
		} else if (isBaselineActive() && getBaseline() != null) {
			return getBaseline().appendSearchCriteria(query);
		} else if (isPromotionNoticeActive() && getPromotionNotice() != null) {
			return getPromotionNotice().appendSearchCriteria(query);
		} else if (isSandboxActive() && getSandbox() != null) {
			return getSandbox().appendSearchCriteria(query);
		} else if (isAsMaturedActive() && getAsMatured() != null) {
			return getAsMatured().appendSearchCriteria(query);
		} else if (isLotBaselineActive() && getLotBaseline() != null) {
			return getLotBaseline().appendSearchCriteria(query);
		}

		// Returning a clone means the caller's QuerySpec is never modified when no spec applies.
		return (wt.query.QuerySpec) query.clone();
	}

    /**
     * Method to process the QueryResult. A QueryResult is usually obtained from
     * the find method which uses the appendSearchCriteria method. If none is
     * active, a new QueryResult over the same objects is returned.
     *
     *@param result The QueryResult which has to be processed.
     *@return QueryResult The modified QueryResult.
     **/
	@Override
	public QueryResult process(QueryResult result) throws WTException {
		if (isEffectivityActive() && getEffectivity() != null) {
			return getEffectivity().process(result);
		} else if (isStandardActive() && getStandard() != null) {
			return getStandard().process(result);
		} else if (isBaselineActive() && getBaseline() != null) {
			return getBaseline().process(result);
		} else if (isPromotionNoticeActive() && getPromotionNotice() != null) {
			return getPromotionNotice().process(result);
		} else if (isSandboxActive() && getSandbox() != null) {
			return getSandbox().process(result);
		} else if (isAsMaturedActive() && getAsMatured() != null) {
			return getAsMatured().process(result);
		} else if (isLotBaselineActive() && getLotBaseline() != null) {
			return getLotBaseline().process(result);
		}

		// A null result yields a QueryResult built over null rather than throwing here.
		return new QueryResult(result != null ? result.getObjectVectorIfc() : null);
    }
	/**
	 * Read the contents of this persistent object from the java data input
	 * stream.
	 * @param input The java input stream to read from.
	 * @param serialVersionUID The serial version uid that this stream was
	 * serialized under.
	 **/
    boolean readVersion1190597049873292629L(ObjectInput input, long serialVersionUID, boolean passThrough) throws IOException, java.lang.ClassNotFoundException {
        // When passThrough is true, superclass fields are not read here and the stream is assumed
        // positioned at this class's fields.
        if ( !passThrough )
          super_readExternal_WTPartConfigSpec(input);
        // Reads must follow the field order the stream was written in. asMatured and lotBaseline
        // are absent from this layout, so they keep their defaults.
        this.baseline = (wt.part.WTPartBaselineConfigSpec) input.readObject();
        this.baselineActive = input.readBoolean();
        this.effectivity = (wt.part.WTPartEffectivityConfigSpec) input.readObject();
        this.effectivityActive = input.readBoolean();
        this.ownership = (Ownership) input.readObject();
        this.promotionNotice = (wt.part.WTPartPromotionNoticeConfigSpec) input.readObject();
        this.promotionNoticeActive = input.readBoolean();
        this.sandbox = (wt.sandbox.SandboxConfigSpec) input.readObject();
        this.sandboxActive = input.readBoolean();
        this.standard = (wt.part.WTPartStandardConfigSpec) input.readObject();
        this.standardActive = input.readBoolean();
        return true;
    }

	/**
	 * Read the contents of this persistent object from the java data input
	 * stream.
	 * @param input The java input stream to read from.
	 * @param serialVersionUID The serial version uid that this stream was
	 * serialized under.
	 **/
    boolean readVersion_5366828040797622042L(ObjectInput input, long serialVersionUID, boolean passThrough) throws IOException, java.lang.ClassNotFoundException {
        if ( !passThrough )
          super_readExternal_WTPartConfigSpec(input);
        // This older layout has no promotionNotice fields, so promotionNotice and its flag keep
        // their defaults.
        this.baseline = (wt.part.WTPartBaselineConfigSpec) input.readObject();
        this.baselineActive = input.readBoolean();
        this.effectivity = (wt.part.WTPartEffectivityConfigSpec) input.readObject();
        this.effectivityActive = input.readBoolean();
        this.ownership = (Ownership) input.readObject();
        this.sandbox = (wt.sandbox.SandboxConfigSpec) input.readObject();
        this.sandboxActive = input.readBoolean();
        this.standard = (wt.part.WTPartStandardConfigSpec) input.readObject();
        this.standardActive = input.readBoolean();
        return true;
    }

    /**
     * Returns the relational config spec of the active configspec
     * @return RelationalConfigSpec.
     **/
      @Override
      public Object getRelationalConfigSpec() throws WTException {
      // If no active spec is available, there is no relational config spec.
      ConfigSpec active = getActive();
      return active != null ? active.getRelationalConfigSpec() : null;
    }

	/**
	 * Method responsible for setting the default domain of this configuration
	 * object.
	 **/
  @Override
  protected void initialize() throws wt.util.WTException {
	// Every factory calls this before storing a spec, so each new config spec lands in the user
	// domain.
	setDomainRef(AdminDomainRef.newAdminDomainRef(AdministrativeDomainHelper.manager.getDomain(AdministrativeDomainHelper.USER_DOMAIN)));
  }
  
  
	public void checkAttributes() throws InvalidAttributeException {
		if (effectivity != null) {
			// This runs only when an effectivity spec is held, even if another spec is active; the
			// effectivity spec is given the active one to check against.
			effectivity.checkAttributes(getActive());
		}
	}
}

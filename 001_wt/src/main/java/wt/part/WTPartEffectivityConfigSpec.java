/*
 * Selects part revisions by effectivity: a date, a unit number with its effectivity type, and an
 * effectivity context, which is a configuration item, a product master or a product instance,
 * optionally narrowed by view and variations. The setters keep these fields consistent with one
 * another. Setting a date marks the type DATE, setting a unit clears a DATE type, and a unit is
 * reformatted through EffFormatHelper whenever both a context and a type are present.
 * appendSearchCriteria validates the instance and builds an EffConfigSpecGroup of
 * PersistableEffConfigSpecs chosen from the context and type, then lets that group add the query
 * criteria. process then filters the results by view and passes them through LatestConfigSpec.
 * Dates are stored at UTC midnight unless the includeTimeInDateEffectivity preference is on, in
 * which case the full timestamp is kept.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;

import wt.eff.DateEffGroupRangeDelegate;
import wt.eff.EffConfigSpecGroup;
import wt.eff.EffContext;
import wt.eff.EffHelper;
import wt.eff.LeftFilledStringEffRange;
import wt.eff.PersistableEffConfigSpec;
import wt.eff.form.EffFormHelper;
import wt.eff.format.EffDateFormatHelper;
import wt.eff.format.EffFormatHelper;
import wt.eff.format.EffRangeValues;
import wt.eff.format.EffState;
import wt.eff.format.EffType;
import wt.effectivity.ConfigurationItem;
import wt.effectivity.DatedEffectivity;
import wt.effectivity.EffectivityType;
import wt.effectivity.WTIncorporationDate;
import wt.effectivity.WTLotEffectivity;
import wt.effectivity.WTProductInstance;
import wt.effectivity.WTSerialNumberedEffectivity;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.InvalidAttributeException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.introspection.PropertyDisplayName;
import wt.org.WTUser;
import wt.preference.PreferenceHelper;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;
import wt.vc.config.RelationalConfigSpec;
import wt.vc.config.RelationalConfigSpecBridge;
import wt.vc.config.ViewConfigSpec;
import wt.vc.config.ViewManageableOrderByVariation1Primitive;
import wt.vc.config.ViewManageableOrderByVariation2Primitive;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.View;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;

/**
 * The generated properties declare the fields this class reads and writes directly (effectiveDate,
 * effectiveUnit, effectiveContextRef, viewRef, variation1, variation2, effType). The two listed
 * versions match the two readVersion methods further down.
 */
@GenAsObjectMappable(

        interfaces={ConfigSpec.class },

        versions={2439911398243154438L, -2444886883263310700L},

        properties={

                @GeneratedProperty(name="effectiveDate",

                        type=Timestamp.class,

                        javaDoc="Effective revisions will have an effective date range which includes this date.  @see wt.effectivity.Effectivity",

                        supportedAPI=SupportedAPI.PUBLIC),

                @GeneratedProperty(name="effectiveUnit",

                        type=String.class,

                        javaDoc="Effective revisions will have a unit number range which inclues this number.  @see wt.effectivity.Effectivity",

                        supportedAPI=SupportedAPI.PUBLIC),

                @GeneratedProperty(name="effectiveContextRef",

                        type= ObjectReference.class,

                        javaDoc="Internal representation of a ConfigurationItem.  Effective revisions will have effectivity which specifies this ConfigurationItem.  @see wt.effectivity.Effectivity",

                        supportedAPI=SupportedAPI.PRIVATE,

                        accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE, setExceptions = {

                        })

                ),

                @GeneratedProperty(

                        name="viewRef",

                        type=ViewReference.class, supportedAPI=SupportedAPI.PRIVATE,

                        javaDoc="A reference to a View object.",

                        accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE, setExceptions = {

                        })

                ),

                @GeneratedProperty(

                        name="variation1",

                        type=Variation1.class, supportedAPI=SupportedAPI.PUBLIC,

                        javaDoc="If set, only those objects assigned to the variation1 are returned. If no WTParts match the variation1, other variation1s are checked from the bottom of the hierarchy up(until there is either at least one match or no parent). WTParts with null variation1 are checked last. If this is not set only WTParts with null variation1 will be returned."

                ),

                @GeneratedProperty(

                        name="variation2",

                        type=Variation2.class, supportedAPI=SupportedAPI.PUBLIC,

                        javaDoc="If set, only those objects assigned to the variation2 are returned. If no WTParts match the variation2, other variation2s are checked from the bottom of the hierarchy up(until there is either at least one match or no parent). WTParts with null variation2 are checked last. If this is not set only WTParts with null variation2 will be returned."

                ),

                @GeneratedProperty(name="effType", type=String.class, supportedAPI=SupportedAPI.PUBLIC)

        }

)

public class WTPartEffectivityConfigSpec extends _WTPartEffectivityConfigSpec {

	// Property name used in the display name and change event of setView's vetoes.
	public static final String VIEW = "view";

	// Property name shown in the veto messages of setEffectiveContext.
	public static final String EFFECTIVE_CONTEXT = "effectiveContext";

	// Used as the property name in the change events of setEffectiveContext's vetoes, even though
	// those vetoes name EFFECTIVE_CONTEXT in their message arguments.
	public static final String EFFECTIVE_CONFIG_ITEM = "effectiveConfigItem";

	public static final String EFFECTIVITY_TYPE = "effectivityType"; 

	static final long serialVersionUID = 1;	 

	// Starts true and is set to false by appendSearchCriteria when the query's primary class is
	// not ViewManageable. process reads it to decide whether to apply the view filter, so it only
	// takes effect once appendSearchCriteria has run on this instance.
	private boolean isPrimaryClassViewManageable;

	public WTPartEffectivityConfigSpec() {   

		isPrimaryClassViewManageable = true;  

	}

	// Resource bundle for the veto and validation messages keyed "6", "7", "40" and "41".
	private static final String EFFECTIVITYRESOURCE = "wt.effectivity.effectivityResource";

	private static final java.util.TimeZone timezoneUTC = java.util.TimeZone.getTimeZone("UTC");

	// Static calendar in UTC that isAtUTCMidnight reuses by resetting its time on every call.
	private static final java.util.Calendar calUTC = java.util.Calendar.getInstance(timezoneUTC);

	// The five accepted effType strings. setEffType, getEffTypeClass and getEffTypeFromStr all
	// compare against them without regard to case.
	private static final String EFFECTIVITY_TYPE_DATE = "DATE";

	private static final String EFFECTIVITY_TYPE_SERIAL = "SERIAL_NUMBER";

	private static final String EFFECTIVITY_TYPE_LOT = "LOT_NUMBER";

	private static final String EFFECTIVITY_TYPE_MSN = "MSN";

	private static final String EFFECTIVITY_TYPE_BLOCK = "BLOCK";

	// One shared delegate performs every UTC-midnight and local-midnight conversion in this class.
	private static final DateEffGroupRangeDelegate degrd = new DateEffGroupRangeDelegate();
	

	// Read once when the class loads. When set, appendSearchCriteria prints toString() before
	// building criteria and again when it fails.
	private static final boolean VERBOSE;

	static {

		try {

			// Any failure here is rethrown as ExceptionInInitializerError, so the class cannot be
			// loaded at all without this property lookup succeeding.
			VERBOSE = WTProperties.getLocalProperties().getProperty("wt.method.verboseServer", false);

		} catch (Throwable e) {

			System.err.println("wt.part.WTPartEffectivityConfigSpec: Error reading wt.server.verboseServer");

			e.printStackTrace(System.err);

			throw new ExceptionInInitializerError(e);

		}

	}


	// Builds the multi-line text printed in verbose logs. The date shown comes from
	// getEffectiveDate, so it reflects today's substitute date and the current preference rather
	// than the raw stored field.
	public String toString () {

		String effectiveDateText;

		if (getEffectiveDate() != null ) {

			effectiveDateText = "effectiveDate: " + getEffectiveDate().toString() + "\n";

		} else {

			effectiveDateText = "effectiveDate is null\n";

		}

		String effectiveUnitText;

		if (getEffectiveUnit() != null ) {

			// An empty unit is reported separately from a null unit, since only null counts as "no
			// unit" elsewhere in this class.
			if ( getEffectiveUnit().length() == 0 ) {

				effectiveUnitText = "effectiveUnit is an empty string\n";

			} else {

				effectiveUnitText =  "effectiveUnit: " + getEffectiveUnit().toString() + "\n";

			}

		} else {

			effectiveUnitText = "effectiveUnit is null\n";

		}

		String effectivityTypeText = null;

		if (getEffType() == null) {

			effectivityTypeText = "effectivityType: null\n";

		} else {

			// getEffTypeDisplay yields a single space when the stored type maps to no effectivity
			// class.
			effectivityTypeText = "effectivityType: " + getEffTypeDisplay() + "\n";

		}

		String effectiveContextText = null;

		if (getEffectiveContext() != null) {

			effectiveContextText = "effectiveContext " + getEffectiveContext().getIdentity() + "\n";

		} else {

			effectiveContextText = "effectiveContext is null\n";

		}

		String viewText;

		if (getView() != null) {

			viewText = "view: " + getView().getName() + "\n";

		} else {

			viewText = "view is null";

		}

		return getConceptualClassname() + "\n" + effectiveDateText +

				effectiveUnitText + effectivityTypeText +

				effectiveContextText + viewText;

	}


	// Returns a date in local terms, computed from the stored value. The preference is read on
	// every call, so changing it alters what an existing instance returns.
	public Timestamp getEffectiveDate() {

		// Note that the value of effectiveDate here is in local time
		Timestamp localResult = null;
		// With time included, the stored timestamp is returned unchanged, and the current instant
		// stands in when none is stored.
		if ( isIncludeTimeInDateEffectivityPreferenceOn() ) {
			// covers case if both time and date option to consider for date-effectivity

			if ( effectiveDate == null ) {
				
				localResult = new Timestamp(System.currentTimeMillis());
				
			} else {
				
				localResult = effectiveDate;
				
			}
		} else {
			// covers case if only date option to consider for date-effectivity
			
			if ( effectiveDate != null ) {
				// turn the stored UTC midnight into local midnight
				
				localResult = degrd.toLocalMidnight(effectiveDate);
				
			} else {
				
				// With no stored date, the current instant is first cut to UTC midnight and then
				// converted, so the result matches what a stored date of today would give.
				localResult = degrd.toLocalMidnight( degrd.toUTCMidnight(new Timestamp(System.currentTimeMillis())));
				
			}
		}
		return localResult;
	}

	// A non-null date is normalised by getTimeStamp and forces the type to DATE, overriding any
	// unit type set earlier. A null date clears only the date and leaves effType as it was.
	public void setEffectiveDate(Timestamp value) throws WTPropertyVetoException {

		if (value != null) {

			effectiveDate = getTimeStamp (value);
			setEffType(EFFECTIVITY_TYPE_DATE);

		} else {

			effectiveDate = null;
		}
	}

	// Normalises a caller's date before it is stored. Only the date-only mode changes the value.
	private Timestamp getTimeStamp (Timestamp value){
		//convert to GMT if not in that format
		Timestamp result = null;
		if ( isIncludeTimeInDateEffectivityPreferenceOn() ) {
			// covers case if both time and date option to consider for date-effectivity

			result = value;

		} else {
			// covers case if only date option to consider for date-effectivity

			if ( isAtUTCMidnight(value) ) {		         
				
				// A value already at exactly 00:00:00.000 UTC is kept as is, so a stored midnight
				// passed back in is not converted a second time.
				result = value;
				
			} else{
			result = degrd.toUTCMidnight(value);
			}
		}
		return result;
	}


	// Looks up the boolean preference for the session principal in the WINDCHILL domain. A missing
	// value or a WTException both count as off, so date-only behaviour is the default.
	private boolean isIncludeTimeInDateEffectivityPreferenceOn () {

		try {

			Boolean PreferenceFlag = new Boolean(false);    			

			PreferenceFlag = (Boolean) PreferenceHelper.service.

					getValue(

							(WTUser) SessionHelper.getPrincipal(),

							"Effectivity/includeTimeInDateEffectivity",

							"WINDCHILL"

							);

			if ( PreferenceFlag != null && PreferenceFlag.booleanValue() ) {

				return true;

			} else {

				return false;

			}

		} catch (WTException wte ) {

			wte.printStackTrace();

			return false;

		}

	}


	// Checks run in this order: reject a unit when the context is a product instance (key 40);
	// reject clearing the unit when a configuration item of a non-date type has no product
	// instance (key 41); apply the generated validation; format; store; and finally drop a DATE
	// type. A product instance carries its own serial number, which is why it refuses a separate
	// unit.
	public void setEffectiveUnit(String value) throws WTPropertyVetoException {

		if (value != null && getEffectiveProductInstance() != null ) {

			throw new WTPropertyVetoException(EFFECTIVITYRESOURCE,

					"40",

					null,

					new PropertyChangeEvent(this, "effectiveUnit", this.effectiveUnit, value));

		}

		if (value == null && getEffectiveProductInstance() == null &&

				getEffectiveConfigItem() != null &&

				getEffectivityType() != null &&

				getEffectivityType() != EffectivityType.DATE ){

			throw new WTPropertyVetoException(EFFECTIVITYRESOURCE,

					"41",

					null,

					new PropertyChangeEvent(this, "effectiveUnit", this.effectiveUnit, value));

		}


		// Called before formatting, so the unit is validated as the caller wrote it.
		effectiveUnitValidate(value);

		if ( value != null &&

				effectiveContextRef != null &&

				effType != null

				) {

			// Formatting needs both a context, for its container, and a type, for the expected
			// format. Without either, the unit is stored exactly as given.
			value = formatUnitNumber( value );

		}  

		effectiveUnit = value;

		// A unit and a DATE type are kept mutually exclusive, so a unit set after a date turns the
		// date-type selection off again.
		if (effType != null && effType.equalsIgnoreCase(EFFECTIVITY_TYPE_DATE) ) {
			setEffType(null);
		}

	}

	// Returns the effectivity type for the current context. A product instance resolves through
	// getEffectiveConfigItem to its configuration item's type, a product master gives null, and no
	// context at all gives DATE.
	public EffectivityType getEffectivityType(){
		ConfigurationItem configItem = getEffectiveConfigItem();
		if ( configItem != null ) {

			return configItem.getEffectivityType();

		} else if ( getEffectiveProduct() != null ) {

			return null;

		} else {

			return EffectivityType.DATE;

		}
	}

	// Resolves the stored reference on each call. Returns null only when no reference is held.
	public EffContext getEffectiveContext() {

		if ( effectiveContextRef == null ) {
			return null;
		}

		return (EffContext)effectiveContextRef.getObject();

	}

	// Changes the context and keeps the unit consistent with it. Clearing the context also clears
	// the unit, and because the configuration item is already gone at that point, the key-41 check
	// cannot fire.
	public void setEffectiveContext(EffContext value) throws WTPropertyVetoException {

		if ( value == null ) {

			effectiveContextRef = null;

			setEffectiveUnit( null );

			return;

		}

		// Only persisted objects can be referenced, so a transient context is vetoed with key 6
		// before the reference is replaced.
		if ( !PersistenceHelper.isPersistent(value) ) {

			Object[] args = { new wt.introspection.PropertyDisplayName(CLASSNAME, EFFECTIVE_CONTEXT) };

			throw new WTPropertyVetoException(EFFECTIVITYRESOURCE,

					"6",

					args,

					new PropertyChangeEvent(this,

							EFFECTIVE_CONFIG_ITEM,

							effectiveContextRef == null ? null : effectiveContextRef.getObject().getIdentity(),

							value.getIdentity()));

		}

		try {

			// If the reference cannot be created, a veto with key 7 is raised and the previous
			// reference stays.
			effectiveContextRef = ObjectReference.newObjectReference( value );

		} catch (WTException wte) {

			Object[] args = { new wt.introspection.PropertyDisplayName(CLASSNAME, EFFECTIVE_CONTEXT) };

			throw new WTPropertyVetoException(EFFECTIVITYRESOURCE,

					"7",

					args,

					new PropertyChangeEvent(this,

							EFFECTIVE_CONFIG_ITEM,

							effectiveContextRef == null ? null : effectiveContextRef.getObject().getIdentity(),

							value.getIdentity()));

		}

		// The stored unit is reformatted for the new context's container and type. Because this
		// goes through setEffectiveUnit, that method's vetoes are checked against the new context.
		if ( effectiveUnit != null &&

				effectiveContextRef != null &&

				effType != null

				) {

			setEffectiveUnit( formatUnitNumber( effectiveUnit ) );    	      

		} 

	}

	// A product master yields null. A configuration item is returned itself. Any other context is
	// treated as a product instance and yields that instance's configuration item.
	public ConfigurationItem getEffectiveConfigItem(){

		if (effectiveContextRef != null &&

				effectiveContextRef.getObject() != null &&

				!(effectiveContextRef.getObject() instanceof WTPartMaster)) {

			if ( effectiveContextRef.getObject() instanceof ConfigurationItem) {

				return (ConfigurationItem) effectiveContextRef.getObject();  

			} else {

				WTProductInstance pi = (WTProductInstance) effectiveContextRef.getObject();

				return pi.getConfigItem();

			}

		} else {

			return null;

		}

	}



	// Setting a configuration item is simply setting it as the context.
	public void setEffectiveConfigItem(ConfigurationItem value) throws WTPropertyVetoException{

		setEffectiveContext( value );

	}



	public WTProductInstance getEffectiveProductInstance() {

		if (effectiveContextRef != null &&

				effectiveContextRef.getObject() instanceof WTProductInstance) {

			return (WTProductInstance) effectiveContextRef.getObject();

		} else {

			return null;

		}

	}



	// The unit is cleared after the context changes. A null unit passes both veto checks in
	// setEffectiveUnit once a product instance is the context.
	public void setEffectiveProductInstance(WTProductInstance value) throws WTPropertyVetoException{

		setEffectiveContext( value );

		setEffectiveUnit( null );

	}



	public WTPartMaster getEffectiveProduct() {

		if (effectiveContextRef != null &&

				effectiveContextRef.getObject() instanceof WTPartMaster) {

			return (WTPartMaster) effectiveContextRef.getObject();

		} else {

			return null;

		}

	}



	// A product master is stored as the context like any other. getEffectiveProduct and
	// getEffectiveConfigItem then tell the cases apart by runtime type.
	public void setEffectiveProduct(WTPartMaster value) throws WTPropertyVetoException {

		setEffectiveContext( value );

	}


	public View getView() {

		return viewRef == null ? null : (View) viewRef.getObject();

	}

	// Null clears the view. A non-persistent view is vetoed with partResource key 1, and a failure
	// to create the reference is also reported as a veto, leaving the old reference in place.
	public void setView(View value) throws WTPropertyVetoException {

		if ( value != null && !PersistenceHelper.isPersistent(value) ) {

			Object[] args = { new wt.introspection.PropertyDisplayName(CLASSNAME, VIEW)};

			throw new WTPropertyVetoException("wt.part.partResource",

					"1",

					args,

					new java.beans.PropertyChangeEvent(this,

							"view",

							viewRef == null ? null : viewRef.getObject().getIdentity(),

									value.getIdentity()));

		}

		try {

			viewRef = (value == null) ? null : ViewReference.newViewReference(value);

		} catch (WTException wte) {

			Object[] args = { new PropertyDisplayName(CLASSNAME, VIEW)};

			throw new WTPropertyVetoException("wt.part.partResource",

					wte.getLocalizedMessage(),

					args,

					new java.beans.PropertyChangeEvent(this,

							"view",

							viewRef == null ? null : viewRef.getObject().getIdentity(),

									value.getIdentity()));

		}

	}

	// The generated validation runs first. After that, only null or one of the five constants (in
	// any letter case) is accepted, and anything else fails with IllegalArgumentException rather
	// than a veto. The value is stored exactly as given, for example "lot_number" stays in
	// lowercase, so every reader compares it ignoring case.
	public void setEffType(String value) throws WTPropertyVetoException {

		effTypeValidate(value);

		if ( value == null ) {

			effType = null;

		} else {

			if ( !value.equalsIgnoreCase(EFFECTIVITY_TYPE_DATE) &&

					!value.equalsIgnoreCase(EFFECTIVITY_TYPE_SERIAL) &&

					!value.equalsIgnoreCase(EFFECTIVITY_TYPE_LOT) &&

					!value.equalsIgnoreCase(EFFECTIVITY_TYPE_MSN) &&

					!value.equalsIgnoreCase(EFFECTIVITY_TYPE_BLOCK) ) {

				throw new IllegalArgumentException(value);

			}

			effType = value;

		}

	}



	// Each factory creates an instance through the public constructor and then calls the matching
	// initialize overload.
	public static WTPartEffectivityConfigSpec newWTPartEffectivityConfigSpec() throws WTException {

		WTPartEffectivityConfigSpec instance = new WTPartEffectivityConfigSpec();

		instance.initialize();

		return instance;

	}



	// Intentionally left with no work for the no-argument factory.
	protected void initialize() throws WTException {

	}



	public static WTPartEffectivityConfigSpec newWTPartEffectivityConfigSpec (Timestamp _date) throws WTException {

		WTPartEffectivityConfigSpec instance = new WTPartEffectivityConfigSpec();

		instance.initialize(_date);

		return instance;

	}



	// Any veto from setEffectiveDate is rethrown as a WTException.
	protected void initialize(Timestamp date) throws WTException {

		try {

			setEffectiveDate(date);

		} catch (WTPropertyVetoException wtpve) {

			throw new wt.util.WTException(wtpve);

		}

	}



	public static WTPartEffectivityConfigSpec newWTPartEffectivityConfigSpec (

			ConfigurationItem _effectiveContextConfigItem,

			String _effectiveUnit,

			Timestamp _effectiveDate) throws WTException {

		WTPartEffectivityConfigSpec instance = new WTPartEffectivityConfigSpec();

		instance.initialize(_effectiveContextConfigItem, _effectiveUnit, _effectiveDate);

		return instance;

	}



	// The context is set before the unit because setEffectiveUnit checks and formats against it.
	// The date comes last, so a non-null date leaves the type as DATE even when a unit was also
	// given.
	protected void initialize(

			ConfigurationItem effectiveContextConfigItem,

			String effectiveUnit,

			Timestamp effectiveDate) throws WTException {

		try {

			setEffectiveConfigItem(effectiveContextConfigItem);

			setEffectiveUnit( effectiveUnit );

			setEffectiveDate( effectiveDate );

		} catch (WTPropertyVetoException wtpve) {

			throw new wt.util.WTException(wtpve);

		}

	}



	public static WTPartEffectivityConfigSpec newWTPartEffectivityConfigSpec (

			WTPartMaster _effectiveContextPartMaster,

			String _effectiveUnit,

			Timestamp _effectiveDate) throws WTException {

		WTPartEffectivityConfigSpec instance = new WTPartEffectivityConfigSpec();

		instance.initialize(_effectiveContextPartMaster, _effectiveUnit, _effectiveDate);

		return instance;

	}



	// The same order as the configuration-item variant, with a product master as the context.
	protected void initialize(

			WTPartMaster effectiveContextPartMaster,

			String effectiveUnit,

			Timestamp effectiveDate) throws WTException {

		try {

			setEffectiveProduct( effectiveContextPartMaster );

			setEffectiveUnit( effectiveUnit );

			setEffectiveDate( effectiveDate );

		} catch (WTPropertyVetoException wtpve) {

			throw new wt.util.WTException(wtpve);

		}

	}



	public static WTPartEffectivityConfigSpec newWTPartEffectivityConfigSpec (

			WTProductInstance _effectiveContextProductInstance,

			Timestamp _effectiveDate) throws WTException {

		WTPartEffectivityConfigSpec instance = new WTPartEffectivityConfigSpec();

		instance.initialize(_effectiveContextProductInstance, _effectiveDate);

		return instance;

	}



	// The product instance path takes no unit, since setEffectiveProductInstance clears it.
	protected void initialize(

			WTProductInstance effectiveContextProductInstance,

			Timestamp effectiveDate) throws WTException {

		try {

			setEffectiveProductInstance( effectiveContextProductInstance );

			setEffectiveDate( effectiveDate );

		} catch (WTPropertyVetoException wtpve) {

			throw new wt.util.WTException(wtpve);

		}

	}

	/*

     * @see wt.vc.config.ConfigSpec#appendSearchCriteria(wt.query.QuerySpec)

     */

	public QuerySpec appendSearchCriteria(QuerySpec querySpec)	throws WTException, QueryException {

		if ( VERBOSE ) {

			System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");

			System.out.println( toString() );

			System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");

		}

		// Rejects combinations that the setters veto but that may still arrive, for example
		// through deserialization or setEffectiveContextRef.
		validateInstance();

		try {

			Class cls = querySpec.getPrimaryClass();

			if ( !ViewManageable.class.isAssignableFrom(cls) ) {

				// Remembered so that process skips view filtering for primary classes that have no
				// view.
				isPrimaryClassViewManageable = false;

			}

			// Note that the value of effectiveDate here is in local time
			Timestamp effectiveDateLocalTime = getEffectiveDate();
			if (isIncludeTimeInDateEffectivityPreferenceOn() ) {
				// when the preference includes time, the date is used as it is
				WTContext.getContext();

				java.util.Calendar cal = java.util.Calendar.getInstance(EffDateFormatHelper.getTimeZone(),

						EffDateFormatHelper.getLocale());

				cal.setTime(effectiveDateLocalTime);

			}
			else {

				// In date-only mode, the local date is brought back to UTC midnight so it compares
				// with stored dated effectivity.
				effectiveDateLocalTime = degrd.toUTCMidnight(effectiveDateLocalTime);

			}

			String unitNumber = LeftFilledStringEffRange.leftFill(getEffectiveUnit());

			EffConfigSpecGroup effConfig = EffConfigSpecGroup.newEffConfigSpecGroup(getView(), getVariation1(), getVariation2());
			// Added to avoid reading date effectivity objects multiple times
			boolean isDateEffAdded = false;
			// These flags record whether the product master branch already added a dated or unit
			// spec. They decide whether the context-less dated spec is added at the end.
			boolean isUnitEffAdded = false;

			// Effectivity class of the requested type, or null if no type is set

			Class theEffTypeClass = getEffTypeClass();

			// Add Incorporation effectivity, if possible

			if (getEffectiveProductInstance() != null &&
					getEffectiveProductInstance().getBuildDate() != null &&
					(getEffectiveProductInstance().getBuildDate().before(effectiveDateLocalTime) ||
							getEffectiveProductInstance().getBuildDate().equals(effectiveDateLocalTime))) {

				// A product instance built on or before the requested date is matched by
				// incorporation date. Every later spec then uses the build date in place of the
				// requested date.
				effConfig.add(PersistableEffConfigSpec.newPersistableEffConfigSpec(getEffectiveProductInstance(),
						WTIncorporationDate.class,
						effectiveDateLocalTime));
				// 	 Change the Effective Date to the Product Instances Build Date

				effectiveDateLocalTime = getEffectiveProductInstance().getBuildDate();
			}

			// Add effectivity defined directly within the product master, if possible

			if (getEffectiveProduct() != null) {

				// The product master always contributes a ProductDateEffectivity spec. For
				// example, with unit "5" and no type, four unit specs follow, five in total. With
				// type LOT_NUMBER only one follows, two in total.
				effConfig.add(PersistableEffConfigSpec.newPersistableEffConfigSpec(getEffectiveProduct(),
						ProductDateEffectivity.class,
						effectiveDateLocalTime));
				if (unitNumber != null) {

					// If the EffType has not been set, then add all possible EffCSs

					if ( theEffTypeClass == null ) {

						effConfig.add(PersistableEffConfigSpec.newPersistableEffConfigSpec(getEffectiveProduct(),
								ProductSerialNumberEffectivity.class,
								unitNumber));
						effConfig.add(PersistableEffConfigSpec.newPersistableEffConfigSpec(getEffectiveProduct(),
								ProductLotNumberEffectivity.class,
								unitNumber));
						effConfig.add(PersistableEffConfigSpec.newPersistableEffConfigSpec(getEffectiveProduct(),
								ProductBlockEffectivity.class,
								unitNumber));
						effConfig.add(PersistableEffConfigSpec.newPersistableEffConfigSpec(getEffectiveProduct(),
								ProductMSNEffectivity.class,
								unitNumber));
					} else {        	  // Otherwise add a single EffCS of the specified type

						effConfig.add(PersistableEffConfigSpec.newPersistableEffConfigSpec(getEffectiveProduct(),
								theEffTypeClass,
								unitNumber));
					}
					// Added to avoid reading unit effectivity objects multiple times
					isUnitEffAdded = true;
				} else {	        // Add a dated effectivity if there is no unit number specified

					// Without a unit, a DatedEffectivity spec on the master is added as well,
					// which suppresses the context-less fallback.
					effConfig.add(PersistableEffConfigSpec.newPersistableEffConfigSpec(getEffectiveProduct(),
							DatedEffectivity.class,
							effectiveDateLocalTime));
					isDateEffAdded = true;
				}
			}

			// Add effectivity defined with in the config item, if possible

			if (getEffectiveConfigItem() != null ) {

				// For a product instance, its own serial number is used as the unit. Otherwise the
				// left-filled unit is used.
				String effContextSerialNumber =

						(getEffectiveProductInstance() != null)

						? getEffectiveProductInstance().getSerialNumber()

								: unitNumber;

						if (effContextSerialNumber != null) {

							// A null effectivity type on the configuration item admits both the
							// serial and the lot spec. A SERIAL_NUMBER or LOT_NUMBER type admits
							// only the matching one.
							if (getEffectivityType() == null ||

									getEffectivityType().equals( EffectivityType.SERIAL_NUMBER )) {

								effConfig.add(PersistableEffConfigSpec.newPersistableEffConfigSpec(getEffectiveConfigItem(),

										WTSerialNumberedEffectivity.class,

										effContextSerialNumber));

							}

							if (getEffectivityType() == null ||

									getEffectivityType().equals( EffectivityType.LOT_NUMBER )) {

								effConfig.add(PersistableEffConfigSpec.newPersistableEffConfigSpec(getEffectiveConfigItem(),

										WTLotEffectivity.class,

										effContextSerialNumber));

							}

						}

						// A dated spec on the configuration item is added whether or not a unit
						// was given.
						effConfig.add(PersistableEffConfigSpec.newPersistableEffConfigSpec(getEffectiveConfigItem(),

								DatedEffectivity.class,

								effectiveDateLocalTime));

			}
			// Both flags are only set in the product master branch. So a configuration item or
			// product instance context, or no context at all, also receives this dated spec with a
			// null context.
			if(isDateEffAdded == false && isUnitEffAdded == false){
				effConfig.add(PersistableEffConfigSpec.newPersistableEffConfigSpec(null,

						DatedEffectivity.class,

						effectiveDateLocalTime));
			}

			return effConfig.appendSearchCriteria(querySpec);

		} catch (WTPropertyVetoException wtpve) {

			if (VERBOSE) {

				System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");

				System.out.println( toString() );

				System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");

			}

			// Any veto raised while building the specs is reported as a PartException with key 15,
			// and the original exception is not passed on.
			throw new PartException("wt.part.partResource", "15", null );

		}

	}



	/* (non-Javadoc)

     * @see wt.vc.config.ConfigSpec#process(wt.fc.QueryResult)

     */

	public QueryResult process(QueryResult results) throws WTException {

		try {

			// View filtering uses the same view and variations as the criteria, and it applies
			// only when appendSearchCriteria found a view-manageable primary class.
			if (isPrimaryClassViewManageable && getView() != null) {

				ViewConfigSpec vcs = ViewConfigSpec.newViewConfigSpec(getView(), getVariation1(), getVariation2());

				results = vcs.process(results);

			}

			LatestConfigSpec lcs = new LatestConfigSpec();

			// LatestConfigSpec is applied to every result set, whether or not the view filter ran.
			results = lcs.process(results);

			return results;

		} catch (WTPropertyVetoException wtpve) {

			throw new WTException( wtpve );

		}

	}



	/* (non-Javadoc)

     * @see wt.vc.config.GenericConfigSpec#readVersion2439911398243154438L(java.io.ObjectInput, long, boolean)

     */

	boolean readVersion2439911398243154438L(ObjectInput input, long serialVersionUID, boolean calledExternally) throws IOException, ClassNotFoundException {

		// Fields are read in the exact order of the newer stream layout. Reordering these reads
		// would misassign every following field.
		effType = (String)input.readObject();

		effectiveContextRef = (ObjectReference) input.readObject();

		effectiveDate = (Timestamp) input.readObject();

		effectiveUnit = (String) input.readObject();

		String v1Name = (String)input.readObject();

		try{

			// A variation name that EnumeratedTypeUtil rejects is resolved instead through the
			// variation's own lookup.
			this.variation1 = (Variation1)EnumeratedTypeUtil.toEnumeratedType(v1Name);

		}catch(WTInvalidParameterException e){

			this.variation1 = wt.vc.views.Variation1.toVariation1(v1Name);

		}



		String v2Name = (String)input.readObject();

		try{

			variation2 = (Variation2)EnumeratedTypeUtil.toEnumeratedType(v2Name);

		}catch(WTInvalidParameterException e){

			variation2 = wt.vc.views.Variation2.toVariation2(v2Name);

		}



		viewRef = (ViewReference) input.readObject();

		return true;

	}



	/* (non-Javadoc)

     * @see wt.vc.config.GenericConfigSpec#readVersion_2444886883263310700L(java.io.ObjectInput, long, boolean)

     */

	boolean readVersion_2444886883263310700L( ObjectInput input, long serialVersionUID, boolean calledFromExternal ) throws java.io.IOException, java.lang.ClassNotFoundException {

		// The older layout carries only four fields. effType and the variations keep whatever
		// values they already held.
		effectiveContextRef = (ObjectReference) input.readObject();

		effectiveDate = (Timestamp) input.readObject();

		effectiveUnit = (String) input.readObject();

		viewRef = (ViewReference) input.readObject();

		return true;

	}



	/* (non-Javadoc)

     * @see wt.vc.config.ConfigSpec#getRelationalConfigSpec()

     */

	public RelationalConfigSpec getRelationalConfigSpec() throws WTException {

		// Builds a relational spec whose ordering and criteria come from this instance.
		RelationalConfigSpec result = new RelationalConfigSpec() {

			private static final long serialVersionUID = 1L;

			public OrderBy[] getOrder(QuerySpec querySpec) throws WTException {

				RelationalConfigSpecBridge bridge = new RelationalConfigSpecBridge(WTPartEffectivityConfigSpec.this);

				OrderBy[] result = bridge.getOrder(querySpec);

				int extraOrderByCount = 0;

				if (variation1 != null) extraOrderByCount++;

				if (variation2 != null) extraOrderByCount++;

				// The variation orderings are inserted right after the first bridge entry. For
				// example, bridge [A, B] with both variations set becomes [A, V1, V2, B], giving
				// length 2 + 2 = 4.
				OrderBy[] result1 = new OrderBy[result.length + extraOrderByCount];

				int v = 0;

				for (int i = 0; i < result.length; i++) {

					result1[v++] = result[i];

					if (i == 0) {

						if (variation1 != null) result1[v++] = new ViewManageableOrderByVariation1Primitive(variation1).getOrderBy(true);

						if (variation2 != null) result1[v++] = new ViewManageableOrderByVariation2Primitive(variation2).getOrderBy(true);

					}

				}

				return result1;

			}

			public QuerySpec append(QuerySpec original, int index, QuerySpec querySpec) throws WTException {

				// The original query and the index are ignored, and the criteria are added to the
				// given querySpec.
				return WTPartEffectivityConfigSpec.this.appendSearchCriteria(querySpec);

			}

			// This anonymous spec neither writes nor reads any state of its own.
			public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {



			}

			public void writeExternal(ObjectOutput out) throws IOException {



			}

		};

		return result;

	}



	/**

	 * Validate the instance, thrown WTException will prohibit the use of this instance.

	 *

	 * @throws WTException

	 */

	private void validateInstance()	throws WTException {

		// The same two rules that setEffectiveUnit vetoes, keys 40 and 41, are checked here
		// against the current field values.
		if ( getEffectiveProductInstance() != null &&

				getEffectiveUnit() != null ) {

			throw new WTException(EFFECTIVITYRESOURCE,

					"40",

					null);

		}

		if ( getEffectiveProductInstance() == null &&

				getEffectiveConfigItem() != null &&

				getEffectivityType() != null &&

				getEffectivityType() != EffectivityType.DATE &&

				getEffectiveUnit() == null) {

			throw new WTException(EFFECTIVITYRESOURCE,

					"41",

					null);

		}

	}



	/* (non-Javadoc)

     * @see wt.vc.config.ConfigSpec#checkAttributes(wt.vc.config.ConfigSpec)

     */

	public void checkAttributes(ConfigSpec configSpec) throws InvalidAttributeException {

		try {

			// The argument only decides whether the check runs. It is this instance that is
			// validated, and a failure is reported with the WTException's localized message.
			if (configSpec instanceof WTPartEffectivityConfigSpec) {

				validateInstance();

			}

		} catch (WTException e) {

			throw new InvalidAttributeException(e.getLocalizedMessage());

		}

	}

	private static boolean isAtUTCMidnight( Timestamp time ) {
		// Every field from hour down to millisecond must be zero in UTC. For example, 00:00:00.001
		// UTC does not count.
		calUTC.setTime(time);
		return ( calUTC.get( java.util.Calendar.HOUR_OF_DAY ) == 0 &&
				calUTC.get( java.util.Calendar.MINUTE ) == 0 &&
				calUTC.get( java.util.Calendar.SECOND ) == 0 &&
				calUTC.get( java.util.Calendar.MILLISECOND ) == 0 );
	}
	/**
	 * ==================================================================================
	 * Accessor support
	 * ================================================================================== 
	 */
	/** returns raw date without any conversion to Local time zone**/
	public Timestamp getRawEffectiveDate(){
		// Returns the stored field as is, unlike getEffectiveDate, which converts it and
		// substitutes today when it is null.
		return effectiveDate;
	}

	public void setRawEffectiveDate(Timestamp value) throws WTPropertyVetoException {
		// set the value to given timestamp without applying any logic like converting to UTC time
		this.effectiveDate = value;
		// Unlike setEffectiveDate, the value is not normalised, and the type becomes DATE even
		// when the value is null.
		setEffType(EFFECTIVITY_TYPE_DATE);
	}


	/**
	 * Returns the effectivity class matching the effectivity type, or null if none matches
	 */
	public Class getEffTypeClass() {
		// Maps the stored type to the class that appendSearchCriteria queries. Both DATE and no
		// type give null behaviour as follows: no type means every unit class is added, while DATE
		// selects DatedEffectivity.
		if (effType != null) {
			if (effType.equalsIgnoreCase(EFFECTIVITY_TYPE_DATE)) {
				return DatedEffectivity.class;
			} else if (effType.equalsIgnoreCase(EFFECTIVITY_TYPE_SERIAL)) {
				return ProductSerialNumberEffectivity.class;
			} else if (effType.equalsIgnoreCase(EFFECTIVITY_TYPE_LOT)) {
				return ProductLotNumberEffectivity.class;
			} else if (effType.equalsIgnoreCase(EFFECTIVITY_TYPE_MSN)) {
				return ProductMSNEffectivity.class;
			} else if (effType.equalsIgnoreCase(EFFECTIVITY_TYPE_BLOCK)) {
				return ProductBlockEffectivity.class;
			}
		}

		return null;
	}

	/**
	 * Returns a displayable representation of the type
	 */
	public String getEffTypeDisplay() {
		// Looks up the form class registered for the effectivity class and returns its display
		// name.
		if (getEffTypeClass() != null) {
			java.lang.Class formClass = EffHelper.getEffFormClass(getEffTypeClass());
			return EffFormHelper.getFormDisplayName(formClass);
		} else {
			return " ";
		}
	}

	public ObjectReference getEffectiveContextRef() {
		return effectiveContextRef;
	}

	/**
	 * Using direct setting of refs can confuse any derived types and the EffType/EffCS can be put into an invalid state.
	 */
	public void setEffectiveContextRef(ObjectReference effectiveContext) throws WTPropertyVetoException, WTRuntimeException {
		// The given reference is only a carrier. setEffectiveContext dereferences it, checks that
		// it is persistent and replaces it with a new reference, and a null reference also clears
		// the unit.
		this.effectiveContextRef = effectiveContext;
		if (this.effectiveContextRef != null) {
			setEffectiveContext((EffContext) this.effectiveContextRef.getObject());
		} else {
			setEffectiveContext((EffContext) null);
		}
	}


	/**
	 * Formats the unitNumber of the EffectiveUnit client facing property to the format expected by the effectivity objects
	 * @param unit the unit number which is currently a string type on the configspec
	 * @return the formatted range start value for the unit number
	 * @throws WTPropertyVetoException if the unit cannot be formatted
	 */
	private String formatUnitNumber(String unit) throws WTPropertyVetoException {
		// Get the container reference that will help determine how to handle formatting; a context
		// that is not contained (a config item or product instance) has none
		WTContainerRef theContRef = effectiveContextRef.getObject() instanceof WTContained ? ((WTContained) effectiveContextRef.getObject()).getContainerReference() : null;

		// Handle looking up the EffType only once
		EffType theEffType = getEffTypeFromStr();

		// Create the state of the expected format
		EffState state = new EffState(theEffType, null, theContRef);

		// Create a range value for passing into the formatRangeValues method of the EffFormatHelper
		EffRangeValues range = new EffRangeValues(unit);

		// This initial value is always either replaced by the formatted start value or abandoned
		// when the veto is thrown.
		String formatted = "";

		try {
			// A failed format vetoes the unit, so the caller's unit is neither replaced nor queried
			// unformatted.
			formatted = EffFormatHelper.service.formatRangeValues(range, state).getStartValue();
		} catch (WTException e) {
			// The formatting failure is wrapped in a veto that carries the stored unit and the
			// rejected one.
			throw new WTPropertyVetoException(e, e.getLocalizedMessage(), new PropertyChangeEvent(this, "effectiveUnit", effectiveUnit, unit));
		}

		return formatted;
	}

	/**
	 * Returns the EffType from the string value of the configspec's getEffType method
	 * @return the matching EffType, or null if none matches
	 */
	private EffType getEffTypeFromStr() {
		// Maps the stored string onto the formatter's type. MSN corresponds to
		// MANUFACTURING_SEQUENCE_NUMBER, and any unmatched string gives null.
		if (effType != null) {
			if (effType.equalsIgnoreCase(EFFECTIVITY_TYPE_DATE)) {
				return EffType.DATE;
			} else if (effType.equalsIgnoreCase(EFFECTIVITY_TYPE_SERIAL)) {
				return EffType.SERIAL_NUMBER;
			} else if (effType.equalsIgnoreCase(EFFECTIVITY_TYPE_LOT)) {
				return EffType.LOT_NUMBER;
			} else if (effType.equalsIgnoreCase(EFFECTIVITY_TYPE_MSN)) {
				return EffType.MANUFACTURING_SEQUENCE_NUMBER;
			} else if (effType.equalsIgnoreCase(EFFECTIVITY_TYPE_BLOCK)) {
				return EffType.BLOCK;
			}
		}

		return null;
	}
}

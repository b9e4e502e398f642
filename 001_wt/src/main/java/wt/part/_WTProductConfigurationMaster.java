/*
 * Holds the stored state of a configuration master that points at a configured part master, plus a
 * series string, and reads and writes that state through Java externalization and through a
 * persistent store. The product number, name, default unit and organization values are not stored
 * here: each getter resolves configurationForReference, casts the result to WTPartMaster and asks
 * it, returning null when the chain hits a null. Setters run a validate method before assigning,
 * which raises WTPropertyVetoException for a missing or wrongly typed reference or for a series
 * too long for storage. Both serialization paths write superclass state first and then the
 * reference and the series in a fixed order that the matching read must follow. Stream data starts
 * with a version long, and any other version is rejected.
 */
package wt.part;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.configuration.BaselineConfigurationMaster;
import wt.configuration.ConfiguredMaster;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.OrganizationOwned;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _WTProductConfigurationMaster extends WTObject implements BaselineConfigurationMaster, OrganizationOwned, Externalizable {

	final static long serialVersionUID = 1L;

	final static String RESOURCE = "wt.part.partResource";

	final static String CLASSNAME = WTProductConfigurationMaster.class.getName();

	/**
	 * Property path strings naming values reached through the configurationFor reference; the
	 * getters below resolve the same values in code.
	 */
	public static final String PRODUCT_NUMBER = "configurationFor>number";
	public static final String PRODUCT_NAME = "configurationFor>name";
	public static final String PRODUCT_DEFAULT_UNIT = "configurationFor>defaultUnit";

	/**
	 * With no reference set, getConfigurationFor returns null, the cast passes, and calling
	 * getNumber throws the NullPointerException caught here, so the result is null; a referenced
	 * master that is not a WTPartMaster still raises ClassCastException.
	 */
	public String getProductNumber() {
		try {
			return ((WTPartMaster)getConfigurationFor()).getNumber();
		} catch (NullPointerException npe) {
			return null;
		}
	}

	public String getProductName() {
		try {
			return ((WTPartMaster)getConfigurationFor()).getName();
		} catch (NullPointerException npe) {
			return null;
		}
	}

	public QuantityUnit getProductDefaultUnit() {
		try {
			return ((WTPartMaster)getConfigurationFor()).getDefaultUnit();
		} catch (NullPointerException npe) {
			return null;
		}
	}

	/**
	 * Organization is also taken from the referenced part master; this object keeps no
	 * organization field of its own.
	 */
	public static final String ORGANIZATION = "configurationFor>organization";
	public static final String ORGANIZATION_REFERENCE = "configurationFor>organizationReference";

	@Override
	public WTOrganization getOrganization() {
		try {
			return ((WTPartMaster)getConfigurationFor()).getOrganization();
		} catch (NullPointerException npe) {
			return null;
		}
	}

	@Override
	public WTPrincipalReference getOrganizationReference() {
		try {
			return ((WTPartMaster)getConfigurationFor()).getOrganizationReference();
		} catch (NullPointerException npe) {
			return null;
		}
	}

	/**
	 * The sole stored link to the configured master; getConfigurationFor dereferences it through
	 * getObject on each call, and it stays null until a setter or a read assigns it.
	 */
	ObjectReference configurationForReference;

	@Override
	public ConfiguredMaster getConfigurationFor() {
		return configurationForReference != null ? (ConfiguredMaster)configurationForReference.getObject() : null;
	}

	public ObjectReference getConfigurationForReference() {
		return configurationForReference;
	}

	public void setConfigurationFor(ConfiguredMaster configurationFor) throws WTPropertyVetoException, WTException {
		// Null becomes a null reference, which the validator then rejects, so the link cannot be
		// cleared this way; a non-null argument must be a WTPartMaster or the cast throws
		// ClassCastException.
		setConfigurationForReference(
			configurationFor == null ? null : ObjectReference.newObjectReference((WTPartMaster)configurationFor));
	}

	public void setConfigurationForReference(ObjectReference configurationForReference) throws WTPropertyVetoException {
		configurationForReferenceValidate(configurationForReference);
		this.configurationForReference = configurationForReference;
	}

	void configurationForReferenceValidate(ObjectReference aVal) throws WTPropertyVetoException {
		// A null reference, or one with no referenced class, is vetoed with message key 22; the
		// event carries the current value as both old and new because nothing changes.
		if (aVal == null || aVal.getReferencedClass() == null) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME,"configurationForReference") }, new PropertyChangeEvent(this, "configurationForReference", configurationForReference, configurationForReference));
		}
		// A reference to a class not assignable to ConfiguredMaster is vetoed with key 35, so only
		// configured masters are accepted.
		if (aVal != null && aVal.getReferencedClass() != null && !ConfiguredMaster.class.isAssignableFrom(aVal.getReferencedClass())) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource","35",new Object[]{new PropertyDisplayName(CLASSNAME,"configurationForReference"),"ObjectReference"}, new PropertyChangeEvent(this,"configurationForReference",configurationForReference,configurationForReference));
		}
	}

	/**
	 * Shared by all instances; -1 marks the limit as not yet loaded, and seriesValidate fills it
	 * on first use.
	 */
	static int SERIES_UPPER_LIMIT = -1;

	String series;

	@Override
	public String getSeries() {
		return series;
	}

	@Override
	public void setSeries(String series) throws WTPropertyVetoException {
		seriesValidate(series);
		this.series = series;
	}

	void seriesValidate(String aVal) throws WTPropertyVetoException {
		// The limit comes from the UpperLimit introspection value of the series property, or 200
		// on WTIntrospectionException; a loaded value below 1 would be fetched again on the next
		// call.
		if(SERIES_UPPER_LIMIT < 1) {
			try {
				SERIES_UPPER_LIMIT = (Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("series").getValue("UpperLimit");
			} catch ( WTIntrospectionException e ) {
				SERIES_UPPER_LIMIT = 200;
			}
		}
		// A null series always passes; the veto message reports the smaller of the loaded limit
		// and DB_MAX_SQL_STRING_SIZE divided by DB_MAX_BYTES_PER_CHAR.
		if (aVal != null && !PersistenceHelper.checkStoredLength(aVal.toString(), SERIES_UPPER_LIMIT, true)) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource","20",new Object[] { new PropertyDisplayName(CLASSNAME,"series"), String.valueOf( Math.min( SERIES_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR ) ) }, new PropertyChangeEvent(this, "series", series, aVal));
		}
	}

	@Override
	public String getOrganizationUniqueIdentifier() {
		try {
			// Goes through getOrganization, which itself comes from the part master, so a missing
			// reference, organization or identifier yields null.
			return ((OrganizationOwned)this).getOrganization().getOrganizationIdentifier().getUniqueIdentifier();
		} catch (NullPointerException npe) {
			return null;
		}
	}

	@Override
	public String getOrganizationCodingSystem() {
		try {
			return ((OrganizationOwned)this).getOrganization().getOrganizationIdentifier().getCodingSystem();
		} catch (NullPointerException npe) {
			return null;
		}
	}

	@Override
	public String getOrganizationName() {
		try {
			// Uses the organization reference rather than the organization object;
			// getOrganizationReference returns null without a configuration reference, and calling
			// getName on that null is caught here.
			return getOrganizationReference().getName();
		} catch (NullPointerException npe) {
			return null;
		}
	}

	@Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	@Override
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	@Override
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch ( WTIntrospectionException e ) {
			// When introspection fails, the type name is derived from the conceptual class name
			// instead of the display name.
			return WTStringUtilities.tail(getConceptualClassname(),'.');
		}
	}

	/**
	 * Written first on every stream write and compared on read; a stream carrying a different
	 * value ends in readOldVersion's exception.
	 */
	public final static long EXTERNALIZATION_VERSION_UID = 4869743409573000056L;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// The order here must match readVersion4869743409573000056L: version, superclass fields,
		// reference, then series.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(configurationForReference);
		output.writeObject(series);
	}

	/**
	 * Lets subclasses run the superclass stream write directly, without this class's version
	 * prefix and fields.
	 */
	protected void super_writeExternal_WTProductConfigurationMaster(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		// The version long is already consumed here, so the dispatched read starts at the
		// superclass data.
		readVersion((WTProductConfigurationMaster)this,input,version,false,false);
	}

	protected void super_readExternal_WTProductConfigurationMaster(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	@Override
	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
		super.writeExternal(store);
		// The database path has no version prefix; values are stored under the names
		// configurationForReference and series, after the superclass columns.
		store.writeObject("configurationForReference",configurationForReference,ObjectReference.class,true);
		store.setString("series",series);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc store) throws SQLException, DatastoreException {
		super.readExternal(store);
		configurationForReference = (ObjectReference)store.readObject("configurationForReference",configurationForReference,ObjectReference.class,true);
		series = (String)store.getString("series");
	}

	boolean readVersion4869743409573000056L(ObjectInput input, long version, boolean superDone) throws IOException,ClassNotFoundException {
		// superDone tells whether the superclass part was already read by a caller; reading it
		// twice would misalign every later field.
		if (!superDone) {
			super.readExternal(input);
		}
		configurationForReference = (ObjectReference)input.readObject();
		series = (String)input.readObject();
		return true;
	}

	protected boolean readVersion(WTProductConfigurationMaster thisObj, ObjectInput input, long version, boolean passMeThrough, boolean superDone) throws IOException,ClassNotFoundException {
		int version_8 = 1;
		if (version == EXTERNALIZATION_VERSION_UID) {
			return readVersion4869743409573000056L(input, version, superDone);
		}
		if (version == 4869743409573000056L) {
			return ((WTProductConfigurationMaster)this).readVersion4869743409573000056L(input, version, superDone);
		}
		// Any version other than the current one goes to readOldVersion, which throws
		// InvalidClassException naming both version numbers.
		boolean superDoneVer = readOldVersion(input, version, passMeThrough, superDone);
		if (input instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return superDoneVer;
	}

	protected boolean super_readVersion_WTProductConfigurationMaster(_WTProductConfigurationMaster thisObj, ObjectInput input, long version, boolean passMeThrough, boolean superDone) throws IOException,ClassNotFoundException {
		return super.readVersion(thisObj, input, version, passMeThrough, superDone);
	}

	boolean readOldVersion(ObjectInput input, long version, boolean passMeThrough, boolean superDone) throws IOException,ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);	}

}

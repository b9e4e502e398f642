package wt.part;

import com.ptc.windchill.annotations.metadata.Changeable;
import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainerNamespace;
import wt.inf.container.WTContainerRef;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.OrganizationOwnedIdentificationObjectNamespace;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The <code>WTPartMasterIdentity</code> class holds the identifying values of a
 * part master. Each <code>WTPartMasterIdentity</code> object has as values for
 * its field number and its field name the number and the name of a
 * corresponding part master.
 */
@GenAsUnPersistable
		(
				superClass = IdentificationObject.class,
				interfaces = {OrganizationOwnedIdentificationObjectNamespace.class,
						WTContainerNamespace.class,
						Externalizable.class},
				extendable = true,
				versions = -1918304478361300836L,
				properties = {
						@GeneratedProperty
								(
										name = "number",
										type = String.class,
										constraints = @PropertyConstraints
												(
														changeable = Changeable.VIA_OTHER_MEANS,
														upperLimit = 40
												)
								),

						@GeneratedProperty(
								name = "name",
								type = String.class,
								constraints = @PropertyConstraints
										(
												upperLimit = 60,
												required = true
										)
						)
				}
		)
public class WTPartMasterIdentity extends _WTPartMasterIdentity {
	// -------------------------------------------------------------------------
	// --- Public static variables
	// -------------------------------------------------------------------------
	static final long serialVersionUID = 1L;
	/**
	 * Field for representing Number
	 */
	public static final String NUMBER = "number";

	/**
	 * Field for representing Name
	 */
	public static final String NAME = "name";

	// -------------------------------------------------------------------------
	// --- Private static variables
	// -------------------------------------------------------------------------

	/**
	 * Maximum length for Number
	 */
	private static int NUMBER_UPPER_LIMIT = -1;

	/**
	 * Maximum length for name
	 */
	private static int NAME_UPPER_LIMIT = -1;

	/**
	 * Sets the value of the field Number of this <code>WTPartMasterIdentity</code>
	 * to the specified string, converted to upper case.
	 *
	 */
	@Override
	public void setNumber(String number) throws WTPropertyVetoException {
		// The limit is read once from the introspected "number" property of WTPartMaster and
		// cached in a static field. -1 means not yet loaded, and any value below 1 triggers the
		// lookup again.
		if (NUMBER_UPPER_LIMIT < 1) {
			try {
				NUMBER_UPPER_LIMIT = ((Integer) WTIntrospector.
						getClassInfo(WTPartMaster.class.getName()).
						getPropertyDescriptor(NUMBER).getValue(
								"UpperLimit")).intValue();
			} catch (WTIntrospectionException wtie) {
				// This fallback is used only when introspection fails. It is cached, so the lookup
				// is not retried on later calls.
				NUMBER_UPPER_LIMIT = 32;
			}
		}
		// The length check runs on the value as given, before upper-casing. A null number skips
		// the check and clears the field.
		if ((number != null) &&
				!PersistenceHelper.checkStoredLength(number, NUMBER_UPPER_LIMIT)) {
			Object args[] = {new PropertyDisplayName(WTPartMaster.class.getName(), NUMBER),
					String.valueOf(NUMBER_UPPER_LIMIT)};
			// Resource key "20" is the same length message used for name. The event carries both
			// the old and the rejected value.
			throw new WTPropertyVetoException("wt.fc.fcResource", "20",
					args, new PropertyChangeEvent(this, NUMBER, this.number,
					number));
		}

		// The number is stored upper case in the default locale, so "ab-1" is kept as "AB-1".
		this.number = number != null ? number.toUpperCase() : null;
	}

	/**
	 * Sets the name of this <code>WTPartMasterIdentity</code> to the
	 * specified string. The name must not be <code>null</code> or blank.
	 *
	 */
	@Override
	public void setName(String name) throws WTPropertyVetoException {
		// Null, empty and whitespace-only names are rejected before any limit lookup. A name that
		// passes is stored untrimmed.
		if ((name == null) || (name.trim().length() == 0)) {
			Object args[] = {new PropertyDisplayName(WTPartMaster.class.getName(), NAME)};
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", args, new PropertyChangeEvent(this, NAME, this.name, name));
		}
		if (NAME_UPPER_LIMIT < 1) {
			try {
				NAME_UPPER_LIMIT = ((Integer) WTIntrospector.
						getClassInfo(WTPartMaster.class.getName()).
						getPropertyDescriptor(NAME).getValue(
								"UpperLimit")).intValue();
			} catch (WTIntrospectionException wtie) {
				// The fallback equals the upperLimit of 60 declared for name on this class.
				NAME_UPPER_LIMIT = 60;
			}
		}
		if ((name != null) &&
				!PersistenceHelper.checkStoredLength(name, NAME_UPPER_LIMIT)) {
			Object args[] = {new PropertyDisplayName(WTPartMaster.class.getName(), NAME),
					String.valueOf(NAME_UPPER_LIMIT)};
			throw new WTPropertyVetoException("wt.fc.fcResource", "20",
					args, new PropertyChangeEvent(this, NAME, this.name,
					name));
		}
		// The name is kept exactly as passed, with no trimming or case change, unlike number.
		this.name = name;
	}

	/**
	 * Constructs and returns a <code>WTPartMasterIdentity</code> <code>i</code>
	 * corresponding to the specified part master. The field values in <code>i</code>
	 * represent the number and the name of this part master.
	 *
	 */

	public static WTPartMasterIdentity newWTPartMasterIdentity(WTPartMaster partMaster)
			throws WTException {
		WTPartMasterIdentity identity = new WTPartMasterIdentity();
		identity.initialize(partMaster);
		return identity;
	}

	/**
	 * Initializes this <code>WTPartMasterIdentity</code> object from
	 * a corresponding part master specified as parameter.
	 *
	 */
	protected void initialize(WTPartMaster partMaster)
			throws WTException {
		// Superclass state is set first. Number is then set before name, so a veto on number
		// leaves name unset.
		super.initialize(partMaster);
		try {
			setNumber(partMaster.getNumber());
			setName(partMaster.getName());
		} catch (WTPropertyVetoException wtpve) {
			// Vetoes are rethrown as WTException so callers only handle the checked exception
			// declared here.
			throw new WTException(wtpve);
		}
	}

	/*Returns the key class name wt.part.WTPartMasterKey*/
	protected String getKeyClassName() {
		return "wt.part.WTPartMasterKey";
	}

	/**
	 * Sets the fields of the part master specified in parameter to the values
	 * of the corresponding fields of this <code>WTPartMasterIdentity</code>.
	 *
	 */

	protected void setToObject(Identified identified) {
		try {
			((WTPartMaster) identified).setNumber(getNumber());
			((WTPartMaster) identified).setName(getName());
		} catch (WTPropertyVetoException e) {
		}
	}

	// The identity string is the number alone; the name does not take part.
	@Override
	public String getIdentity() {
		return getNumber();
	}

	/**
	 * Reads the version <code>-1918304478361300836L</code>
	 * from <code>ObjectInput</code> for deserialization.
	 *  
	 */

	@Override
	boolean readVersion_1918304478361300836L(ObjectInput input, long version, boolean isOriginalPersistent)
			throws IOException, ClassNotFoundException {
		
		// Reads must follow the write order exactly. Superclass fields are present only in streams
		// that are not original-persistent.
		if (!isOriginalPersistent)
			super_readExternal_WTPartMasterIdentity(input);

		this.name = ((String) input.readObject());
		this.namespaceReference = ((WTContainerRef) input.readObject());
		this.number = ((String) input.readObject());
		this.organizationReference = ((WTPrincipalReference) input.readObject());
		// PDS input ends after organizationReference. The two container fields are read only from
		// other streams.
		if ((input instanceof PDSObjectInput))
			return true;
		this.containedIdentified = ((WTContainedIdentified) input.readObject());
		this.containerReference = ((WTContainerRef) input.readObject());
		return true;	}
}

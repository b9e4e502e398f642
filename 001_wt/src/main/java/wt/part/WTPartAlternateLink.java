/*
 * Defines the persistent binary link between two part masters that carries an
 * AlternatesReplacementType and is unique per pair of role ids, along with the readers that
 * restore it from older externalized forms. Each reader reads the superclass state unless
 * readSuper says it has already been read. It then reads, in the stream's fixed order, the domain
 * reference, the inherited-domain flag and the replacement type as a string, followed in some
 * layouts by security labels.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * The link that makes one part master (alternates) an alternate of another (alternateFor): a part
 * that may replace it in every assembly.
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class, interfaces = { wt.access.SecurityLabeled.class, wt.access.PolicyAccessControlled.class, wt.type.TypeManaged.class, wt.iba.value.IBAHolder.class, WTPartAlternateLinkTypeInterface.class },
		roleA = @GeneratedRole(name = "alternateFor", type = WTPartMaster.class), roleB = @GeneratedRole(name = "alternates", type = WTPartMaster.class),
		properties = @GeneratedProperty(name = "replacementType", type = AlternatesReplacementType.class),
		tableProperties = @TableProperties(tableName = "WTPartAlternateLink", compositeUnique1 = "roleAObjectRef.key.id+roleBObjectRef.key.id"))
public class WTPartAlternateLink extends _WTPartAlternateLink {
	static final long serialVersionUID = 1;

	// This factory sets only the two roles through initialize, not the replacement type.
	public static WTPartAlternateLink newWTPartAlternateLink(WTPartMaster alternateFor, WTPartMaster alternates) throws WTException {
		WTPartAlternateLink link = new WTPartAlternateLink();
		link.initialize(alternateFor, alternates);
		return link;
	}

	// The readers of the older stream layouts, which _WTPartAlternateLink.readVersion dispatches
	// to: none has the administrative lock or the type info; the oldest has no security labels.
	boolean readVersion_2507122210649487553L(java.io.ObjectInput input, long readSerialVersionUID, boolean readSuper) throws java.io.IOException, ClassNotFoundException {
		// When readSuper is true the caller has already consumed the superclass fields, and
		// reading them again would misalign the stream.
		if (!readSuper)
			super_readExternal_WTPartAlternateLink(input);
		domainRef = (wt.admin.AdminDomainRef) input.readObject();
		inheritedDomain = input.readBoolean();
		// The replacement type comes in as a string and is converted by readReplacementType.
		readReplacementType((String) input.readObject());
		// In this layout the labels are one serialized SecurityLabels object, read directly.
		securityLabels = (wt.access.SecurityLabels) input.readObject();
		return true;
	}

	boolean readVersion_4454219559842479213L(java.io.ObjectInput input, long readSerialVersionUID, boolean readSuper) throws java.io.IOException, ClassNotFoundException {
		if (!readSuper)
			super_readExternal_WTPartAlternateLink(input);
		domainRef = (wt.admin.AdminDomainRef) input.readObject();
		inheritedDomain = input.readBoolean();
		readReplacementType((String) input.readObject());
		try {
			// Here the labels arrive first as a string and are rebuilt by newSecurityLabels; a
			// WTException is rethrown unchecked, because the method may throw only IO and
			// class-not-found errors.
			securityLabels = wt.access.SecurityLabels.newSecurityLabels((String) input.readObject());
		} catch (WTException wte) {
			throw new wt.util.WTRuntimeException(wte);
		}
		// the serialized labels object that follows is read past
		if (!(input instanceof wt.pds.PDSObjectInput))
			input.readObject();
		return true;
	}

	// This reads exactly the same fields in the same order as the reader above.
	boolean readVersion4360721350996506322L(java.io.ObjectInput input, long readSerialVersionUID, boolean readSuper) throws java.io.IOException, ClassNotFoundException {
		if (!readSuper)
			super_readExternal_WTPartAlternateLink(input);
		domainRef = (wt.admin.AdminDomainRef) input.readObject();
		inheritedDomain = input.readBoolean();
		readReplacementType((String) input.readObject());
		try {
			securityLabels = wt.access.SecurityLabels.newSecurityLabels((String) input.readObject());
		} catch (WTException wte) {
			throw new wt.util.WTRuntimeException(wte);
		}
		// the serialized labels object that follows is read past
		if (!(input instanceof wt.pds.PDSObjectInput))
			input.readObject();
		return true;
	}

	boolean readVersion1299047649239798031L(java.io.ObjectInput input, long readSerialVersionUID, boolean readSuper) throws java.io.IOException, ClassNotFoundException {
		if (!readSuper)
			super_readExternal_WTPartAlternateLink(input);
		domainRef = (wt.admin.AdminDomainRef) input.readObject();
		inheritedDomain = input.readBoolean();
		readReplacementType((String) input.readObject());
		return true;
	}

	private void readReplacementType(String value) {
		try {
			// The string is first tried as a full enumerated-type form; if EnumeratedTypeUtil
			// rejects it as invalid, it is taken as a plain AlternatesReplacementType value.
			replacementType = (AlternatesReplacementType) wt.fc.EnumeratedTypeUtil.toEnumeratedType(value);
		} catch (wt.util.WTInvalidParameterException e) {
			replacementType = AlternatesReplacementType.toAlternatesReplacementType(value);
		}
	}
}

/*
 * Persistent link that records the configuration specification a derived image was made with. The
 * factory puts the spec in role A and the image in role B. The typed getters cast those roles
 * back.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.vc.config.PersistableConfigSpec;
import wt.util.WTException;

/**
 * Links the configuration specification (role A, "derivedFromConfigSpec") to the derived image that was made with it (role B,
 * "derivedImage").
 */
@GenAsBinaryLink(
	superClass = ObjectToObjectLink.class,
	roleA = @GeneratedRole(name = "derivedFromConfigSpec", type = PersistableConfigSpec.class),
	roleB = @GeneratedRole(name = "derivedImage", type = DerivedImage.class)
)
public class DerivedFromConfigSpecLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;

	/**
	 * The argument order matters: the source goes to role A and the image to role B, matching the
	 * getters below.
	 */
	public static DerivedFromConfigSpecLink newDerivedFromConfigSpecLink(PersistableConfigSpec source, DerivedImage image) throws WTException {
		DerivedFromConfigSpecLink link = new DerivedFromConfigSpecLink();
		link.setRoleAObject(source);
		link.setRoleBObject(image);
		return link;
	}

	public PersistableConfigSpec getDerivedFromConfigSpec() {
		// The cast holds while role A holds a PersistableConfigSpec, as the factory sets it. Any
		// other object here throws ClassCastException.
		return (PersistableConfigSpec) getRoleAObject();
	}

	public DerivedImage getDerivedImage() {
		return (DerivedImage) getRoleBObject();
	}

	/**
	 * Returns this class's name as a literal, so a subclass also reports this class unless it
	 * overrides this method as well.
	 */
	@Override
	public String getConceptualClassname() {
		return DerivedFromConfigSpecLink.class.getName();
	}
}

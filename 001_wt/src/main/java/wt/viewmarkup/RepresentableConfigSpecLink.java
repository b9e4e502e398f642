/*
 * Persistent link from the configuration specification used to configure a representable to the
 * representation made of it. The factory fills both roles through the inherited initialize. The
 * getters cast role A and role B back to their types.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.representation.Representation;
import wt.util.WTException;
import wt.vc.config.PersistableConfigSpec;

/**
 * Links the configuration specification by which the representable was configured (role A,
 * "representableConfigSpec") to the representation made of it (role B, "representation").
 */
@GenAsBinaryLink(
	superClass = ObjectToObjectLink.class,
	roleA = @GeneratedRole(name = "representableConfigSpec", type = PersistableConfigSpec.class),
	roleB = @GeneratedRole(name = "representation", type = Representation.class)
)
public class RepresentableConfigSpecLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;

	/**
	 * Either argument type mismatch shows up later, as a ClassCastException in the getters.
	 */
	public static RepresentableConfigSpecLink newRepresentableConfigSpecLink(PersistableConfigSpec configSpec, Representation representation)
			throws WTException {
		RepresentableConfigSpecLink link = new RepresentableConfigSpecLink();
		// The spec is passed first and the representation second, because the getters read the
		// spec as role A and the representation as role B.
		link.initialize(configSpec, representation);
		return link;
	}

	public PersistableConfigSpec getRepresentableConfigSpec() {
		// The cast succeeds only while role A holds a PersistableConfigSpec.
		return (PersistableConfigSpec) getRoleAObject();
	}

	public Representation getRepresentation() {
		return (Representation) getRoleBObject();
	}

	/**
	 * Returns this class's name as a literal, so subclasses also report this class unless they
	 * override it.
	 */
	@Override
	public String getConceptualClassname() {
		return RepresentableConfigSpecLink.class.getName();
	}
}

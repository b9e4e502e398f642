/*
 * Persistent link from the navigation criteria used to navigate a representable to the
 * representation made of it. The factory fills both roles through the inherited initialize, with
 * the criteria as role A and the representation as role B. The typed getters cast them back.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.representation.Representation;
import wt.util.WTException;
import wt.filter.NavigationCriteria;

/**
 * Links the navigation criteria by which the representable was navigated (role A,
 * "representableNavCriteria") to the representation made of it (role B, "representation").
 */
@GenAsBinaryLink(
	superClass = ObjectToObjectLink.class,
	roleA = @GeneratedRole(name = "representableNavCriteria", type = NavigationCriteria.class),
	roleB = @GeneratedRole(name = "representation", type = Representation.class)
)
public class RepresentableNavCriteriaLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;

	public static RepresentableNavCriteriaLink newRepresentableNavCriteriaLink(NavigationCriteria criteria, Representation representation)
			throws WTException {
		RepresentableNavCriteriaLink link = new RepresentableNavCriteriaLink();
		// The argument order must match the getters: the criteria as role A and the representation
		// as role B.
		link.initialize(criteria, representation);
		return link;
	}

	public NavigationCriteria getRepresentableNavCriteria() {
		// Throws ClassCastException if role A holds anything other than NavigationCriteria.
		return (NavigationCriteria) getRoleAObject();
	}

	public Representation getRepresentation() {
		return (Representation) getRoleBObject();
	}

	/**
	 * Returns this class's name as a literal, so subclasses report it too unless they override
	 * this method.
	 */
	@Override
	public String getConceptualClassname() {
		return RepresentableNavCriteriaLink.class.getName();
	}
}

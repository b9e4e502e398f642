/*
 * Persistent link that records the navigation criteria a derived image was made with. The factory
 * puts the criteria in role A and the image in role B. The typed getters cast those roles back.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.filter.NavigationCriteria;
import wt.util.WTException;

/**
 * Links the navigation criteria (role A, "derivedFromNavCriteria") to the derived image that was made with it (role B,
 * "derivedImage").
 */
@GenAsBinaryLink(
	superClass = ObjectToObjectLink.class,
	roleA = @GeneratedRole(name = "derivedFromNavCriteria", type = NavigationCriteria.class),
	roleB = @GeneratedRole(name = "derivedImage", type = DerivedImage.class)
)
public class DerivedFromNavCriteriaLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;

	/**
	 * The criteria must be set as role A and the image as role B, because the getters read them
	 * back in that order.
	 */
	public static DerivedFromNavCriteriaLink newDerivedFromNavCriteriaLink(NavigationCriteria source, DerivedImage image) throws WTException {
		DerivedFromNavCriteriaLink link = new DerivedFromNavCriteriaLink();
		link.setRoleAObject(source);
		link.setRoleBObject(image);
		return link;
	}

	public NavigationCriteria getDerivedFromNavCriteria() {
		// Throws ClassCastException if role A holds anything other than NavigationCriteria.
		return (NavigationCriteria) getRoleAObject();
	}

	public DerivedImage getDerivedImage() {
		return (DerivedImage) getRoleBObject();
	}

	/**
	 * Returns this class's name as a literal, so subclasses report it too unless they override
	 * this method.
	 */
	@Override
	public String getConceptualClassname() {
		return DerivedFromNavCriteriaLink.class.getName();
	}
}

/*
 * Persistent link from a markup, in role A, to the viewable it marks up, in role B. The factory
 * sets both roles through the typed setters. The getters cast the roles back. The role name
 * constants repeat the names given in the annotation.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Links a markup (role A, "theMarkUp") to the viewable it marks up (role B, "theViewable").
 */
@GenAsBinaryLink(
	superClass = ObjectToObjectLink.class,
	roleA = @GeneratedRole(name = "theMarkUp", type = MarkUp.class),
	roleB = @GeneratedRole(name = "theViewable", type = Viewable.class)
)
public class TheMarkUpTheViewable extends ObjectToObjectLink {

	static final long serialVersionUID = 1;

	/**
	 * Must match the roleA name in the GenAsBinaryLink annotation, or lookups by role name will
	 * miss this role.
	 */
	public static final String THE_MARK_UP_ROLE = "theMarkUp";

	/**
	 * Must match the roleB name in the annotation.
	 */
	public static final String THE_VIEWABLE_ROLE = "theViewable";

	public static TheMarkUpTheViewable newTheMarkUpTheViewable(MarkUp markUp, Viewable viewable) throws WTException {
		TheMarkUpTheViewable link = new TheMarkUpTheViewable();
		// The markup is set before the viewable. If setting the markup is vetoed, the viewable is
		// never set.
		try {
			link.setMarkUp(markUp);
			link.setViewable(viewable);
		}
		catch (WTPropertyVetoException e) {
			// Wraps the veto so that the factory throws only WTException, with the veto kept as
			// the cause.
			throw new WTException(e);
		}
		return link;
	}

	public MarkUp getMarkUp() {
		return (MarkUp) getRoleAObject();
	}

	/**
	 * Any veto raised by setRoleAObject passes to the caller unchanged.
	 */
	public void setMarkUp(MarkUp markUp) throws WTPropertyVetoException {
		setRoleAObject(markUp);
	}

	public Viewable getViewable() {
		return (Viewable) getRoleBObject();
	}

	public void setViewable(Viewable viewable) throws WTPropertyVetoException {
		setRoleBObject(viewable);
	}

	@Override
	public String getConceptualClassname() {
		return TheMarkUpTheViewable.class.getName();
	}
}

package wt.recent;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainer;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.session.SessionHelper;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

/**
 * One entry of a user's recent list: the reference string of the visited object, the list it is
 * kept in, its name at the time, its owner, and for an iteration the reference to its master.
 */
@GenAsPersistable(properties = {
	@GeneratedProperty(name = "businessObjectRef", type = String.class, constraints = @PropertyConstraints(upperLimit = 200)),
	@GeneratedProperty(name = "ownerRef", type = WTPrincipalReference.class),
	@GeneratedProperty(name = "recentObjectMasterRef", type = ObjectReference.class),
	@GeneratedProperty(name = "listKeyName", type = String.class, constraints = @PropertyConstraints(upperLimit = 200)),
	@GeneratedProperty(name = "name", type = String.class, constraints = @PropertyConstraints(upperLimit = 200)) })
public class RecentUpdate extends _RecentUpdate {

	static final long serialVersionUID = 1;

	/**
	 * A new entry of the given list for the object, owned by the session user.
	 */
	public static RecentUpdate newRecentUpdate(Persistable obj, String listKeyName) throws WTException {
		RecentUpdate ru = new RecentUpdate();
		try {
			// Each setter may veto; a veto is rethrown as a WTException, so callers handle only
			// one exception type.
			ru.setBusinessObjectRef(toRefString(obj));
			ru.setListKeyName(listKeyName);
			ru.setName(getName(obj));
			// The owner is the principal of the current session, not the owner of the visited
			// object.
			ru.setOwnerRef(SessionHelper.manager.getPrincipalReference());
			// Only iterations get a master reference; for other objects it is not set here.
			if (obj instanceof Iterated)
				ru.setRecentObjectMasterRef(((Iterated) obj).getMasterReference());
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return ru;
	}

	/**
	 * The string under which an object is kept: the object identifier of a principal, the
	 * reference string of any other object.
	 */
	public static String toRefString(Persistable obj) throws WTException {
		if (obj instanceof WTPrincipal)
			return PersistenceHelper.getObjectIdentifier(obj).toString();
		return new ReferenceFactory().getReferenceString(obj);
	}

	/**
	 * The name shown for an object: a container's name, else its display identifier.
	 */
	public static String getName(Persistable obj) throws WTException {
		if (obj instanceof WTContainer)
			return ((WTContainer) obj).getName();
		LocalizableMessage identifier = IdentityFactory.getDisplayIdentifier(obj);
		// Without a display identifier the name falls back to toString; otherwise it is localized
		// in the session locale, so the stored name depends on who made the entry.
		return (identifier == null) ? obj.toString() : identifier.getLocalizedMessage(SessionHelper.getLocale());
	}

	/**
	 * Whether the other entry is of the same object, list and owner; the names are compared too
	 * when compareName is true.
	 */
	public boolean equals(RecentUpdate other, boolean compareName) {
		if (other == null)
			return false;
		// Owners are compared by reference key, so two reference objects to the same principal
		// match, and two entries with no owner match each other.
		return same(getBusinessObjectRef(), other.getBusinessObjectRef()) && same(getListKeyName(), other.getListKeyName())
				&& same(ownerKey(this), ownerKey(other)) && (!compareName || same(getName(), other.getName()));
	}

	private static Object ownerKey(RecentUpdate ru) {
		return (ru.getOwnerRef() == null) ? null : ru.getOwnerRef().getKey();
	}

	private static boolean same(Object a, Object b) {
		// Two nulls count as equal; a null never equals a non-null value.
		return (a == null) ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return getListKeyName() + ":" + getBusinessObjectRef() + " (" + getName() + ")";
	}
}

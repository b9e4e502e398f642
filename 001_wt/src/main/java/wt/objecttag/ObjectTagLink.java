package wt.objecttag;

import wt.fc.ObjectToObjectLink;
import wt.util.WTPropertyVetoException;

/**
 * The link from a tagged object (role A) to one of its tags (role B). Each kind of tag has its
 * own subclass, which its tag link service names.
 */
public abstract class ObjectTagLink extends ObjectToObjectLink {
	static final long serialVersionUID = 1;

	public ObjectTaggable getTaggedBy() {
		// A role A object that is not ObjectTaggable makes this cast throw ClassCastException.
		return (ObjectTaggable) getRoleAObject();
	}

	public void setTaggedBy(ObjectTaggable taggedBy) throws WTPropertyVetoException {
		// The tagged object is always role A; the tag is role B.
		setRoleAObject(taggedBy);
	}
}

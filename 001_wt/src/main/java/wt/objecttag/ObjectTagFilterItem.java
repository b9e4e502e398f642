package wt.objecttag;

import java.io.Serializable;

import wt.fc.ObjectReference;

/**
 * One item of an object tag filter: a tag that the filtered objects must carry.
 */
public class ObjectTagFilterItem implements Serializable {
	private static final long serialVersionUID = 1;

	/**
	 * Set only by the constructor, which also accepts null.
	 */
	private final ObjectReference tag;

	public ObjectTagFilterItem(ObjectReference tag) {
		this.tag = tag;
	}

	public ObjectReference getTag() {
		return tag;
	}
}

package wt.objecttag;

/**
 * A navigation filter that keeps the objects that carry the tags of its items.
 */
public class ObjectTagFilter extends _ObjectTagFilter {
	/**
	 * Fixed so the serialized form does not change when the class is rebuilt.
	 */
	static final long serialVersionUID = 1;
}

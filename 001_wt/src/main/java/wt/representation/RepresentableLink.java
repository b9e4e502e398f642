package wt.representation;

/**
 * A link between a Representation and a Representable.
 */
public class RepresentableLink extends _RepresentableLink {
	/**
	 * Changing this value makes links serialized under the old value unreadable.
	 */
	static final long serialVersionUID = 1;
}

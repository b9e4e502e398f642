package wt.representation;

import wt.util.WTException;

/**
 * A failure of the representation service, with a message of representationResource.
 */
public class RepresentationException extends WTException {

	static final long serialVersionUID = 1;

	/**
	 * The message is looked up by key in the named bundle, and the inserts fill its placeholders.
	 */
	public RepresentationException(String resource, String key, Object[] inserts) {
		super(resource, key, inserts);
	}
}

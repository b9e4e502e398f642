package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * How a derived image came to be: published from its source by the visualization engine, or
 * uploaded as it is.
 */
@GenAsEnumeratedType
public class DerivationType extends _DerivationType {

	static final long serialVersionUID = 1;

	/**
	 * Codes must equal the value entries in DerivationTypeRB. DerivationTypeRB marks PUBLISHED as
	 * the default.
	 */
	public static final DerivationType PUBLISHED = toDerivationType("published");

	public static final DerivationType UPLOADED = toDerivationType("uploaded");
}

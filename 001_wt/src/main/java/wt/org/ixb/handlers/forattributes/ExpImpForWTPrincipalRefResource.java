package wt.org.ixb.handlers.forattributes;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the import and export of principal references.
 */
@RBUUID("wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalRefResource")
public class ExpImpForWTPrincipalRefResource extends WTListResourceBundle {

	@RBEntry("Identity based principal search")
	public static final String BAC_PRINCIPAL_SEARCH_DISPLAY							= "BAC_PRINCIPAL_SEARCH_DISPLAY";

	/**
	 * {0} is the name of the preference.
	 */
	@RBEntry("Unable to read the \"{0}\" preference.")
	public static final String UNABLE_TO_FETCH_PREFERENCE_FOR_IDENTITY_BASED_PRINCIPAL_SEARCH							= "UNABLE_TO_FETCH_PREFERENCE_FOR_IDENTITY_BASED_PRINCIPAL_SEARCH";

	/**
	 * {0} names the attribute given, {1} the attribute missing with it, {2} its valid values.
	 */
	@RBEntry("\"{0}\" is given without \"{1}\"; valid values of \"{1}\": {2}.")
	public static final String MISSING_REQUIRED_ATTRIBUTE							= "MISSING_REQUIRED_ATTRIBUTE";
}

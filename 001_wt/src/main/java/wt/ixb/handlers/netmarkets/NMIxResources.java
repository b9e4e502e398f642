/*
 * Localized message texts of container template import and export, looked up by key through
 * WTMessage under the bundle name given in RBUUID. OrgStructureIXHandler passes this same name to
 * ProjectIXUtils.postFeedback.
 */
package wt.ixb.handlers.netmarkets;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of container template imports and exports.
 */
@RBUUID("wt.ixb.handlers.netmarkets.NMIxResources")
public class NMIxResources extends WTListResourceBundle {

	/**
	 * The key of each entry is the string value of its constant, not the constant's name: MSG_0 is
	 * looked up as "0". The placeholders {0} and {1} are filled from the params array in order.
	 */
	@RBEntry("The template has no <{0}> element.")
	public static final String MSG_0 = "0";

	@RBEntry("Expected the tag <{0}>, found <{1}>.")
	public static final String MSG_1 = "1";

	@RBEntry("There is no container to import into.")
	public static final String MSG_9 = "9";

	@RBEntry("The element has no category.")
	public static final String MSG_14 = "14";

	@RBEntry("Importing {0}...")
	public static final String MSG_20 = "20";

	@RBEntry("Imported {0}.")
	public static final String MSG_21 = "21";

	/**
	 * Takes two params in order; for example {"Folder", "Docs"} gives "Importing Folder Docs...".
	 */
	@RBEntry("Importing {0} {1}...")
	public static final String MSG_22 = "22";

	@RBEntry("Imported {0} {1}.")
	public static final String MSG_23 = "23";

	@RBEntry("Groups")
	public static final String MSG_24 = "24";

	@RBEntry("The import is complete.")
	public static final String MSG_27 = "27";

	@RBEntry("The template text is empty.")
	public static final String MSG_53 = "53";

	@RBEntry("The start of the template text was not found.")
	public static final String MSG_54 = "54";

	@RBEntry("The end of the template text was not found.")
	public static final String MSG_55 = "55";

	@RBEntry("The template content could not be read.")
	public static final String MSG_57 = "57";

	@RBEntry("The template content is empty.")
	public static final String MSG_58 = "58";

	@RBEntry("The template has no text or file element.")
	public static final String MSG_70 = "70";

	@RBEntry("The template has no zip entry.")
	public static final String MSG_80 = "80";

	@RBEntry("Only a container administrator can import this template.")
	public static final String MSG_84 = "84";

	/**
	 * Filled with the domain path that AdministrativeDomainHelper could not find in the target
	 * container; GROUP_NOT_FOUND likewise takes the group name.
	 */
	@RBEntry("Domain \"{0}\" does not exist in the container.")
	public static final String DOMAIN_NOT_FOUND = "DOMAIN_NOT_FOUND";

	@RBEntry("Group \"{0}\" does not exist.")
	public static final String GROUP_NOT_FOUND = "GROUP_NOT_FOUND";

	/**
	 * The params are the rule's domainName then its typeName, so {1} is the type and {0} the
	 * domain. Either may be null when the rule element lacks that value.
	 */
	@RBEntry("The access rule for \"{1}\" in domain \"{0}\" was not applied.")
	public static final String ACL_RULE_NOT_APPLIED = "ACL_RULE_NOT_APPLIED";

}

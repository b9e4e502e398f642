/*
 * Declares English message patterns that describe the identity of preference categories,
 * definitions, clients, single- and multi-valued instances, and category or client definition
 * links. Each key constant equals its own name, so callers look the pattern up by constant, and
 * the numbered placeholders are filled positionally in the order shown.
 */
package wt.preference.bac;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.preference.bac.bacPreferenceIdentityResource")
public class bacPreferenceIdentityResource extends WTListResourceBundle {

	@RBEntry("Category: [Name: {0}, Display name: {1}]")
	public static final String PREFERENCE_CATEGORY_IDENTITY = "PREFERENCE_CATEGORY_IDENTITY";

	@RBEntry("Definition: [Name: {0}, Display name: {1}, default value: {2}]")
	public static final String PREFERENCE_DEFINITION_IDENTITY = "PREFERENCE_DEFINITION_IDENTITY";

	@RBEntry("Client: [Name: {0}, Display name: {1}]")
	public static final String PREFERENCE_CLIENT_IDENTITY = "PREFERENCE_CLIENT_IDENTITY";

	/**
	 * The user and container instance patterns have the same eight slots and differ only in {6},
	 * so the caller chooses the key by whether the instance belongs to a user or a container.
	 */
	@RBEntry("Instance: [Definition Name: {0}, Display name: {1}, value: {2}, locked: {3}, Client: {4}, Client display name: {5}, user: {6}, Comments: {7}]")
	public static final String PREFERENCE_INSTANCE_USER_IDENTITY = "PREFERENCE_INSTANCE_USER_IDENTITY";

	@RBEntry("Instance: [Definition Name: {0}, Display name: {1}, value: {2}, locked: {3}, Client: {4}, Client display name: {5}, Container: {6}, Comments: {7}]")
	public static final String PREFERENCE_INSTANCE_CONTAINER_IDENTITY = "PREFERENCE_INSTANCE_CONTAINER_IDENTITY";

	/**
	 * Multi-valued patterns take six arguments, with the user or container in {3}, followed by a
	 * key in {4} and a value in {5}.
	 */
	@RBEntry("Multi-Valued Instance: [Definition Name: {0}, locked: {1}, Client: {2}, user: {3}, key: {4}, value: {5}]")
	public static final String MV_PREFERENCE_INSTANCE_USER_IDENTITY = "MV_PREFERENCE_INSTANCE_USER_IDENTITY";

	@RBEntry("Multi-Valued Instance: [Definition Name: {0}, locked: {1}, Client: {2}, container: {3}, key: {4}, value: {5}]")
	public static final String MV_PREFERENCE_INSTANCE_CONTAINER_IDENTITY = "MV_PREFERENCE_INSTANCE_CONTAINER_IDENTITY";

	@RBEntry("Category Definition Link: [Category name: {0}, Definition name: {1}]")
	public static final String PREFERENCE_CATEGORY_DEFINITION_IDENTITY = "PREFERENCE_CATEGORY_DEFINITION_IDENTITY";

	@RBEntry("Client Definition Link: [Client name: {0}, Definition name: {1}]")
	public static final String PREFERENCE_CLIENT_DEFINITION_IDENTITY = "PREFERENCE_CLIENT_DEFINITION_IDENTITY";

}

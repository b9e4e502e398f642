/*
 * Persistent link from a PreferenceDefinition (role A, named definition) to a PreferenceCategory
 * (role B, named category), generated from the GenAsBinaryLink annotation into its own table and
 * carrying a category role type.
 */
package wt.preference;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Link from a PreferenceDefinition to a PreferenceCategory that shows it, with the role the
 * category plays for the definition (display by default).
 */
@GenAsBinaryLink(
	    superClass = ObjectToObjectLink.class,
	    roleA = @GeneratedRole(name = "definition", type = PreferenceDefinition.class),
	    roleB = @GeneratedRole(name = "category", type = PreferenceCategory.class),
	    tableProperties = @TableProperties( tableName = "PreferenceCategoryDefinition" ),
	    versions = -6646800918441490079L
	)
public class PreferenceCategoryDefinition extends _PreferenceCategoryDefinition
{
	static final long serialVersionUID = 1L;

	/**
	 * Builds the link on both ends, then sets the default role type, which
	 * PreferenceCategoryRoleTypeRB marks as DISPLAY. A veto from that setter is wrapped in a
	 * WTException, so callers handle only one exception type.
	 */
	public static PreferenceCategoryDefinition newPreferenceCategoryDefinition(PreferenceDefinition definition,
	        PreferenceCategory category) throws WTException
	{
		PreferenceCategoryDefinition link = new PreferenceCategoryDefinition();
		link.initialize(definition, category);
		try {
			link.setCategoryRoleType(PreferenceCategoryRoleType.getPreferenceCategoryRoleTypeDefault());
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return link;
	}
}

/*
 * Declares the persistable markup type as an interface, and its @GenAsPersistable annotation lists
 * the capabilities it takes on: formatted content, locking, supporting material, federation and
 * navigation-criteria ownership.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import wt.change2.SupportingMaterial;
import wt.content.FormatContentHolder;
import wt.filter.NavigationCriteriaOwner;
import wt.locks.Lockable;
import wt.ufid.Federatable;

/**
 * Only name and MarkUpType are required; name is capped at 60 characters, and description and
 * additionalInfo at 2000 each.
 */
@GenAsPersistable(interfaces = {
		FormatContentHolder.class, Lockable.class, SupportingMaterial.class, Federatable.class, NavigationCriteriaOwner.class
}, properties = {
		@GeneratedProperty(name = "description", type = String.class, supportedAPI = SupportedAPI.PUBLIC, constraints = @PropertyConstraints(upperLimit = 2000)),
		@GeneratedProperty(name = "additionalInfo", type = String.class, constraints = @PropertyConstraints(upperLimit = 2000)),
		@GeneratedProperty(name = "name", type = String.class, constraints = @PropertyConstraints(upperLimit = 60, required = true)),
		@GeneratedProperty(name = "MarkUpType", type = MarkUpType.class, constraints = @PropertyConstraints(required = true))
})

public interface MarkUp extends _MarkUp {
	@Override
	public String getIdentity();
}

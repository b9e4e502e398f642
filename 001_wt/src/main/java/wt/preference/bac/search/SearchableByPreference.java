/*
 * Marks a persistable type as searchable by the preference definition it belongs to, through a
 * required definition name and id plus an optional visibility.
 */
package wt.preference.bac.search;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

/**
 * Only the definition name has a length cap, 450 characters; the id and the visibility declare
 * none.
 */
@GenAsPersistable(
        properties = {
                        @GeneratedProperty(name = "visibility", type = String.class, constraints = @PropertyConstraints(required = false)),
                        @GeneratedProperty(name = "definitionName", type = String.class, constraints = @PropertyConstraints(required = true, upperLimit = 450)),
        @GeneratedProperty(name = "definitionId", type = String.class, constraints = @PropertyConstraints(required = true))
        }
)
public interface SearchableByPreference extends _SearchableByPreference {

}

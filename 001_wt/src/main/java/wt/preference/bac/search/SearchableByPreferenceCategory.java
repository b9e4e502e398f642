/*
 * Marks a persistable type as searchable by preference category, holding the category's name and
 * id, both required.
 */
package wt.preference.bac.search;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

/**
 * The category name is capped at 450 characters, while the id declares no upper limit.
 */
@GenAsPersistable(
        properties = {
                        @GeneratedProperty(name = "categoryName", type = String.class, constraints = @PropertyConstraints(required = true, upperLimit = 450)),
        @GeneratedProperty(name = "categoryId", type = String.class, constraints = @PropertyConstraints(required = true))
        }
)
public interface SearchableByPreferenceCategory extends _SearchableByPreferenceCategory{

}

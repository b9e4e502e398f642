package wt.preference.bac.search;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

/**
 * SearchableByPreferenceInstance with an additional required String attribute 'valueKey'.
 */
@GenAsPersistable(
        interfaces = { SearchableByPreferenceInstance.class },
        properties = {
                @GeneratedProperty(name = "valueKey", type = String.class, constraints = @PropertyConstraints(required = true, upperLimit = 1200))
        }
)
public interface SearchableByMultiValuedPreferenceInstance extends _SearchableByMultiValuedPreferenceInstance {

}

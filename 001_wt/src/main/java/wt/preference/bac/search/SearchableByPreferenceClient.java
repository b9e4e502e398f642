/*
 * Marks a persistable type as searchable by preference client through a required client name and
 * id.
 */
package wt.preference.bac.search;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

/**
 * The client name takes the same 450-character cap as the definition and category names; the id
 * sets no limit.
 */
@GenAsPersistable(
        properties = {
                @GeneratedProperty(name = "clientName", type = String.class, constraints = @PropertyConstraints(required = true, upperLimit = 450)),
          @GeneratedProperty(name = "clientId", type = String.class, constraints = @PropertyConstraints(required = true))
        }
)
public interface SearchableByPreferenceClient extends _SearchableByPreferenceClient {

}

/*
 * Marks a persistable type as searchable by preference instance, recording a required instance
 * type plus optional user and container fields.
 */
package wt.preference.bac.search;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

/**
 * Only instanceType must be set; the email is capped at 256 characters, the UFID and container
 * path at 4000, and userName declares no limit.
 */
@GenAsPersistable(
        properties = {
                @GeneratedProperty(name = "instanceType", type = String.class, constraints = @PropertyConstraints(required = true)),
                @GeneratedProperty(name = "userName", type = String.class, constraints = @PropertyConstraints(required = false)),
                  @GeneratedProperty(name = "userEmail", type = String.class, constraints = @PropertyConstraints(required = false, upperLimit = 256)),
                @GeneratedProperty(name = "userUfid", type = String.class, constraints = @PropertyConstraints(required = false, upperLimit = 4000)),
                @GeneratedProperty(name = "containerPath", type = String.class, constraints = @PropertyConstraints(required = false, upperLimit = 4000))
        }
)
public interface SearchableByPreferenceInstance extends _SearchableByPreferenceInstance {

}

package wt.supersede;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import wt.fc.ObjectReference;

/**
 * One change of a supersede group, as its history keeps it: the master added to or removed from
 * the group (its reference, number and name) and the kind of change.
 */
@GenAsObjectMappable(properties = {
        @GeneratedProperty(name = "supersedeNumber", type = String.class, constraints = @PropertyConstraints(upperLimit = 200)),
        @GeneratedProperty(name = "supersedeName", type = String.class, constraints = @PropertyConstraints(upperLimit = 200)),
        @GeneratedProperty(name = "supersedeRef", type = ObjectReference.class),
        @GeneratedProperty(name = "supersedeChangeEvent", type = SupersedeChangeEvent.class) })
public class SupersedeChangeRecord extends _SupersedeChangeRecord {

    // Number and name are stored beside the reference, each limited to 200 characters by its
    // constraint.
    static final long serialVersionUID = 1L;
}

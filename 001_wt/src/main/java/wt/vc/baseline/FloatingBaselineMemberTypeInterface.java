/*
 * Contract that gives each implementing type a required, non-persisted
 * typeInfoFloatingBaselineMember property holding a FloatingBaselineMemberTypeInfo; it starts as a
 * fresh instance made with the plain constructor rather than the factory, and its setter declares
 * no checked exceptions.
 */
package wt.vc.baseline;

import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

@GenAsUnPersistable(
		properties = {
			@GeneratedProperty(
						name = "typeInfoFloatingBaselineMember",
						type = wt.vc.baseline.FloatingBaselineMemberTypeInfo.class,
						initialValue = "new FloatingBaselineMemberTypeInfo()",
						accessors=@PropertyAccessors(setExceptions={}),
						constraints = @PropertyConstraints(required=true)
			)
		}
)
public interface FloatingBaselineMemberTypeInterface  extends _FloatingBaselineMemberTypeInterface {
}

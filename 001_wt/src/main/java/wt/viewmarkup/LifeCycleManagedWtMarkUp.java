/*
 * Lifecycle-managed markup whose generated properties describe an interference. These are a
 * required user severity starting at 0, an additionalProperties string of at most 2000 characters,
 * a required currentlyDetected flag that starts true, and the time it was last detected. Foreign
 * keys link it to an assigned principal and to three masters named masterRoleA, masterRoleB and
 * masterCommonParent. newLifeCycleManagedWtMarkUp is the factory. getContainerReference takes the
 * container from the object the markup is attached to instead of storing one.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;

import java.sql.Timestamp;

import wt.enterprise.Master;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleManaged;
import wt.org.WTPrincipal;
import wt.util.WTException;

@GenAsPersistable(superClass = WTMarkUp.class, interfaces = {LifeCycleManaged.class},serializable=Serialization.EXTERNALIZABLE_BASIC,
properties = { @GeneratedProperty(name = "userSeverity", type = Integer.class, initialValue = "0", constraints = @PropertyConstraints(required=true), columnProperties=@ColumnProperties(defaultValue="0"),
				javaDoc = "The user severity of an interference."),
				@GeneratedProperty(name = "additionalProperties", type = String.class, constraints = @PropertyConstraints(upperLimit=2000), javaDoc = "Additional properties of the Interference"),
			@GeneratedProperty(name = "currentlyDetected", type = boolean.class, initialValue = "true", constraints = @PropertyConstraints(required=true), columnProperties=@ColumnProperties(defaultValue="1"), javaDoc = "This field records whether a inteference is currently being detected."),
			@GeneratedProperty(name = "lastDetected", type = Timestamp.class, javaDoc = "Date the last time the inteference was detected") },
	foreignKeys = { @GeneratedForeignKey(myRoleIsRoleA=false, foreignKeyRole = @ForeignKeyRole(name = "assignedTo", type = WTPrincipal.class),
			myRole = @MyRole(name="lcmMarkUp")),
			@GeneratedForeignKey(foreignKeyRole = @ForeignKeyRole(name = "masterRoleA", type = Master.class)),
            @GeneratedForeignKey(foreignKeyRole = @ForeignKeyRole(name = "masterRoleB", type = Master.class)),
			@GeneratedForeignKey(foreignKeyRole = @ForeignKeyRole(name="masterCommonParent",type= Master.class))
	})
public class LifeCycleManagedWtMarkUp extends _LifeCycleManagedWtMarkUp
{
	static final long serialVersionUID = 1;

	public static LifeCycleManagedWtMarkUp newLifeCycleManagedWtMarkUp() throws WTException
	{
		// The factory runs initialize after construction; creating an instance with the bare
		// constructor skips that step.
		LifeCycleManagedWtMarkUp instance = new LifeCycleManagedWtMarkUp();
		instance.initialize();
		return instance;
	}

	// Looks up the viewable for this markup through ViewMarkUpHelper.service on every call and
	// then reads that viewable's container. The WTContained test comes first, so the DerivedImage
	// branch only handles derived images that are not WTContained. Any other viewable, or none,
	// gives null.
	public WTContainerRef getContainerReference() throws WTException {
		WTContainerRef container = null;
		Viewable viewable = ViewMarkUpHelper.service.getViewable(this);
		if (viewable instanceof WTContained) {
			container = ((WTContained)viewable).getContainerReference();
		} else if (viewable instanceof DerivedImage) {
			container = ((DerivedImage)viewable).getContainerReference();
		}
		return container;
	}
}

/*
 * Holds navigation criteria as a persistent object: a name, an optional reference to an owning
 * object, and a list of config specs. The specs are kept as one serialized small object rather
 * than as separate rows. Two pairs of externalization methods carry the same three values, one
 * pair over Java object streams and one pair to and from the datastore. Each read method must
 * consume the values in the order its write method produced them.
 */
package wt.filter;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.PersistableConfigSpec;

/**
 * The criteria of a navigation of a structure: the configuration specifications that select the
 * iterations of the children. Stored criteria have a name and may be owned by an object (a
 * NavigationCriteriaOwner, such as a markup or a derived image); the specifications are kept with
 * them.
 */
@GenAsPersistable(superClass = WTObject.class, properties = {
		@GeneratedProperty(name = "name", type = String.class, constraints = @PropertyConstraints(upperLimit = 200)),
		@GeneratedProperty(name = "ownerReference", type = ObjectReference.class),
		@GeneratedProperty(name = "configSpecs", type = ArrayList.class, columnProperties = @ColumnProperties(columnType = ColumnType.SMALL_BLOB))
})
public class NavigationCriteria extends WTObject implements Serializable {
	private static final long serialVersionUID = 1;

	// Starts as an empty list, so new criteria hold no specs. setConfigSpecs can replace it with
	// any list, null included.
	private List configSpecs = new ArrayList();
	private String name;
	private ObjectReference ownerReference;

	public static NavigationCriteria newNavigationCriteria() {
		return new NavigationCriteria();
	}

	public List getConfigSpecs() {
		return configSpecs;
	}

	public void setConfigSpecs(List configSpecs) {
		this.configSpecs = configSpecs;
	}

	/** The first stored configuration specification of the criteria, or null when there is none. */
	public PersistableConfigSpec getConfigSpec() {
		// Scans in list order and skips entries that are not persistable specs. For a list [A, B]
		// where only B is a PersistableConfigSpec, B is returned.
		for (Object spec : configSpecs) {
			if (spec instanceof PersistableConfigSpec)
				return (PersistableConfigSpec) spec;
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public NavigationCriteriaOwner getOwner() {
		// Resolves the reference on every call and casts the result, so the referenced object must
		// implement NavigationCriteriaOwner.
		return ownerReference == null ? null : (NavigationCriteriaOwner) ownerReference.getObject();
	}

	public ObjectReference getOwnerReference() {
		return ownerReference;
	}

	public void setOwner(NavigationCriteriaOwner owner) throws WTException {
		// The owner is cast to Persistable to build the reference, so only persistable owners can
		// be set; null clears the owner.
		ownerReference = owner == null ? null : ObjectReference.newObjectReference((Persistable) owner);
	}

	// Returns this class's name whatever the runtime subclass is.
	public String getConceptualClassname() {
		return NavigationCriteria.class.getName();
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		// The stream order is configSpecs, then name, then ownerReference; readExternal reads them
		// back in exactly this order.
		output.writeObject(configSpecs);
		output.writeObject(name);
		output.writeObject(ownerReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		configSpecs = (List) input.readObject();
		name = (String) input.readObject();
		ownerReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString("name", name);
		output.writeObject("ownerReference", ownerReference, ObjectReference.class, true);
		// Stores a fresh ArrayList copy of the specs as the small object, whatever List type the
		// field holds. A null list is stored as null.
		output.setSmallObject("configSpecs", configSpecs == null ? null : new ArrayList(configSpecs));
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString("name");
		ownerReference = (ObjectReference) input.readObject("ownerReference", ownerReference, ObjectReference.class, true);
		List specs = (List) input.getSmallObject("configSpecs");
		// A stored null comes back as an empty list, so criteria just read from the datastore have
		// a non-null spec list.
		configSpecs = specs == null ? new ArrayList() : specs;
	}
}

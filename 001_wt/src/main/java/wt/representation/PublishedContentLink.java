/*
 * Records that a content holder's content was published for a representable, and carries two
 * string properties besides the two roles. The factory method fills only the roles;
 * representationName and pclID are set afterwards through their setters. Both strings travel in
 * two forms: Java serialization through ObjectOutput and ObjectInput, and database rows through
 * PersistentStoreIfc and PersistentRetrieveIfc. Each form handles the superclass state first and
 * then the two strings.
 */
package wt.representation;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.content.ContentHolder;
import wt.fc.ObjectToObjectLink;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Links a content holder whose content was published (role A, "publishedContentHolder") to the
 * representable it was published for (role B, "representable"), naming the representation made
 * and the publishing job's link id.
 */
@GenAsBinaryLink(
	superClass = ObjectToObjectLink.class,
	roleA = @GeneratedRole(name = "publishedContentHolder", type = ContentHolder.class),
	roleB = @GeneratedRole(name = "representable", type = Representable.class),
	properties = {
		@GeneratedProperty(name = "representationName", type = String.class, constraints = @PropertyConstraints(upperLimit = 60)),
		@GeneratedProperty(name = "pclID", type = String.class, constraints = @PropertyConstraints(upperLimit = 200))
	}
)
public class PublishedContentLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;
	// These equal the property names declared in the annotation and serve as the column keys in
	// the persistent store and retrieve methods.
	public static final String REPRESENTATION_NAME = "representationName";
	public static final String PCL_ID = "pclID";

	private String representationName;
	private String pclID;

	public static PublishedContentLink newPublishedContentLink(ContentHolder publishedContentHolder, Representable representable)
			throws WTException {
		PublishedContentLink link = new PublishedContentLink();
		link.initialize(publishedContentHolder, representable);
		return link;
	}

	public ContentHolder getPublishedContentHolder() {
		return (ContentHolder) getRoleAObject();
	}

	public Representable getRepresentable() {
		return (Representable) getRoleBObject();
	}

	public String getRepresentationName() {
		return representationName;
	}

	public void setRepresentationName(String representationName) throws WTPropertyVetoException {
		this.representationName = representationName;
	}

	public String getPclID() {
		return pclID;
	}

	public void setPclID(String pclID) throws WTPropertyVetoException {
		this.pclID = pclID;
	}

	@Override
	public String getConceptualClassname() {
		return PublishedContentLink.class.getName();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// The superclass state is written before the two strings, and the matching readExternal
		// reads in this same order. Changing one order without the other misreads the stream.
		super.writeExternal(output);
		output.writeObject(representationName);
		output.writeObject(pclID);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		// A null name or id written as an object reads back as null.
		representationName = (String) input.readObject();
		pclID = (String) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		// Each value is stored under its constant's name, and the persistent readExternal fetches
		// by the same names, so renaming a constant changes which column is read.
		super.writeExternal(output);
		output.setString(REPRESENTATION_NAME, representationName);
		output.setString(PCL_ID, pclID);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		representationName = input.getString(REPRESENTATION_NAME);
		pclID = input.getString(PCL_ID);
	}
}

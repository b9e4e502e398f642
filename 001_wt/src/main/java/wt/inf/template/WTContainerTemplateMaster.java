/*
 * Shared master of container template iterations. It holds the template name and the class name of
 * the containers the template makes. It can be written as a Java object stream, prefixed by a
 * version number that reading checks first, or as datastore columns keyed by the NAME and
 * CONTAINER_CLASS_NAME constants. In both forms the superclass state comes before the two fields.
 */
package wt.inf.template;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.enterprise.Master;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

/**
 * The master of container templates: the name and the class of the containers (e.g. a project)
 * that their versions share.
 */
@GenAsPersistable
public class WTContainerTemplateMaster extends Master {
    static final long serialVersionUID = 1;

    /**
     * Plain factory: name and container class stay null until their setters are called.
     */
    public static WTContainerTemplateMaster newWTContainerTemplateMaster() {
        return new WTContainerTemplateMaster();
    }

    public static final String NAME = "name";
    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public static final String CONTAINER_CLASS_NAME = "containerClassName";
    String containerClassName;

    public String getContainerClassName() {
        return containerClassName;
    }

    public void setContainerClassName(String containerClassName) throws WTPropertyVetoException {
        this.containerClassName = containerClassName;
    }

    /**
     * Written ahead of all other stream data; a stream carrying any other value is rejected on
     * read.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2710480264537601L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The stream is positional, so the order here (version, superclass, name,
        // containerClassName) must match readExternal exactly.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(containerClassName);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // Checked before anything else is read, so an incompatible stream fails with
        // InvalidClassException before the superclass reads any data.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        name = (String) input.readObject();
        containerClassName = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // Uses the same key constants that the datastore readExternal reads back.
        output.setString(NAME, name);
        output.setString(CONTAINER_CLASS_NAME, containerClassName);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        containerClassName = input.getString(CONTAINER_CLASS_NAME);
    }
}

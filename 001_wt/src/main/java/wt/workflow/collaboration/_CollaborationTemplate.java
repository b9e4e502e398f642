/*
 * Generated base for collaboration templates. It holds a name, an optional description, an XML
 * structure lob and a reference to the owning container, and each setter validates its value
 * before storing it. Name and description lengths are checked against upper limits that are read
 * once from introspection metadata and cached in static fields shared by all instances. Two
 * serialization paths exist: a stream form headed by a version number and read back through
 * readVersion, and a named-column datastore form. Both write the four fields after the superclass
 * state.
 */
package wt.workflow.collaboration;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.Item;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.xml.XMLLob;

/**
 * CollaborationTemplate this class represent the definition for a CollaborationContainer.
 **/

public abstract class _CollaborationTemplate extends Item
        implements WTContained, Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.collaboration.collaborationResource";
    static final String CLASSNAME = CollaborationTemplate.class.getName();
    /**
     * <CODE>name</CODE> stores the name of the template.
     **/
    public static final String NAME = "name";
    /**
     * Starts below 1 so that the first nameValidate call loads the limit from introspection; every
     * later call, on any instance, reuses the cached value.
     */
    static int NAME_UPPER_LIMIT = -1;
    String name;
    /**
     * <CODE>description</CODE> contains textual information associated with the template.
     **/
    public static final String DESCRIPTION = "description";
    static int DESCRIPTION_UPPER_LIMIT = -1;
    String description;
    /**
     * <CODE>structure</CODE> contains the xml definition that must be used when instantiating
     * DiscussionForum objects for this template.
     **/
    public static final String STRUCTURE = "structure";
    XMLLob structure;
    /**
     * Values read back from a stream or the datastore are not validated; only
     * setContainerReference checks this field.
     */
    WTContainerRef containerReference;
    public static final long EXTERNALIZATION_VERSION_UID = 6981182632498803143L;

    /**
     * Gets the template name
     *
     * @return java.lang.String the name of the template.
     **/
    public String getName()
    {
        return name;
    }

    /**
     * Sets the template name
     *
     * @param name a java.lang.String object representing the name of the template.
     **/
    public void setName(java.lang.String name)
            throws WTPropertyVetoException
    {
        // Validation runs before assignment, so a vetoed value leaves the previous name in place.
        nameValidate(name);
        this.name = name;
    }

    void nameValidate(java.lang.String name)
            throws WTPropertyVetoException
    {
        // Null, empty and whitespace-only names are all refused; for example, "  " trims to length
        // 0.
        if (name == null || name.trim().length() == 0)
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]{
                new PropertyDisplayName(CLASSNAME, "name")

            }, new PropertyChangeEvent(this, "name", this.name, name));
        if (NAME_UPPER_LIMIT < 1) {
            try {
                // The descriptor's UpperLimit value is cast to Integer; if introspection throws,
                // the limit becomes 200 instead.
                Object propertyUpperLimit = WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("name").getValue("UpperLimit");
                NAME_UPPER_LIMIT = ((Integer)propertyUpperLimit).intValue();
            } catch (WTIntrospectionException ex) {
                NAME_UPPER_LIMIT = 200;
            }
        }
        // PersistenceHelper checks the length against the cached limit. The veto message reports
        // the smaller of that limit and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR; for
        // example, a limit of 200 and a quotient of 1000 reports 200.
        if (name != null && !PersistenceHelper.checkStoredLength(name.toString(), NAME_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]{
                new PropertyDisplayName(CLASSNAME, "name")

                ,String.valueOf(Math.min(NAME_UPPER_LIMIT,
                                         PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))

            },
                                          new PropertyChangeEvent(this, "name", this.name, name));
    }

    /**
     * Gets the template definition description
     *
     * @return java.lang.String a description of the template definition
     **/
    public String getDescription()
    {
        return description;
    }

    /**
     * Sets the template definition description
     *
     * @param description a java.lang.String object that the the description for the template definition
     **/
    public void setDescription(java.lang.String description)
            throws WTPropertyVetoException
    {
        descriptionValidate(description);
        this.description = description;
    }

    void descriptionValidate(java.lang.String description)
            throws WTPropertyVetoException
    {
        // Loads the limit lazily as for name, in its own static field with the same fallback of
        // 200.
        if (DESCRIPTION_UPPER_LIMIT < 1) {
            try {
                Object propertyUpperLimit = WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("description").getValue("UpperLimit");
                DESCRIPTION_UPPER_LIMIT = ((Integer)propertyUpperLimit).intValue();
            } catch (WTIntrospectionException ex) {
                DESCRIPTION_UPPER_LIMIT = 200;
            }
        }
        // Unlike name, a null or blank description is accepted; only non-null values are
        // length-checked.
        if (description != null && !PersistenceHelper.checkStoredLength(description.toString(), DESCRIPTION_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]{
                new PropertyDisplayName(CLASSNAME, "description")

                ,String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT,
                                         PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))

            },
                                          new PropertyChangeEvent(this, "description", this.description, description));
    }

    /**
     * Gets the XML formatted string that describes the structural hierarchy representing the
     * Template
     *
     * @return XMLLob XML string that describes the template hierarchy
     **/

    public XMLLob getStructure()
    {
        return structure;
    }

    /**
     * Sets the XML formatted string that describes the structural hierarchy representing the
     * Template
     *
     * @param structure an XMLLob object that represents the XML string that describes the template
     *                  hierarchy
     **/
    public void setStructure(XMLLob structure)
            throws WTPropertyVetoException
    {
        structureValidate(structure);
        this.structure = structure;
    }

    void structureValidate(XMLLob structure)
            throws WTPropertyVetoException
    {
        // Structure has no length limit; the only rule is that it must be present.
        if (structure == null)
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]{
                new PropertyDisplayName(CLASSNAME, "structure")

            },
                                              new PropertyChangeEvent(this, "structure", this.structure, structure));
    }

    public String getContainerName()
    {
        String s = null;
        // With no container reference set, the NullPointerException is caught and null is
        // returned.
        try {
            s = getContainerReference().getName();
        } catch (NullPointerException e) {
            // no container reference set
        }
        return s;
    }

    public wt.inf.container.WTContainer getContainer()
    {
        // Resolves the referenced object on every call; returns null when no reference is set.
        return (containerReference != null) ? (wt.inf.container.WTContainer)containerReference.getObject() : null;
    }

    public wt.inf.container.WTContainerRef getContainerReference()
    {
        return containerReference;
    }

    public void setContainer(wt.inf.container.WTContainer container)
            throws WTPropertyVetoException, WTException
    {
        // Passing null forwards a null reference, which containerReferenceValidate refuses, so
        // this method cannot clear the container.
        setContainerReference((container == null) ? null : WTContainerRef.newWTContainerRef(container));
    }

    public void setContainerReference(wt.inf.container.WTContainerRef containerRef)
            throws WTPropertyVetoException
    {
        containerReferenceValidate(containerRef);
        containerReference = containerRef;
    }

    void containerReferenceValidate(wt.inf.container.WTContainerRef containerRef)
            throws WTPropertyVetoException
    {
        // A reference whose referenced class is unknown is refused the same way as a missing
        // reference.
        if (containerRef == null || containerRef.getReferencedClass() == null) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[]{
                new PropertyDisplayName(CLASSNAME, "containerReference")

            },
                                              new PropertyChangeEvent(this, "containerReference", containerReference, containerRef));
        }
        // The reference must point at a WTContainer type; a reference to any other class is vetoed
        // under a different message key.
        if (containerRef != null && containerRef.getReferencedClass() != null && !wt.inf.container.WTContainer.class.isAssignableFrom(containerRef.getReferencedClass()))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[]{
                new PropertyDisplayName(CLASSNAME, "containerReference")

                ,"WTContainerRef"

            },
                                              new PropertyChangeEvent(this, "containerReference", containerReference, containerRef));
    }

    /**
     * Useful abstractions.
     **/

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
            throws WTIntrospectionException
    {
        // Keyed by the concrete CollaborationTemplate class name, not by this abstract base.
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType()
    {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * External methods
     **/

    public void writeExternal(ObjectOutput output)
            throws IOException
    {
        // Writes the version number, then the superclass state, then the four fields.
        // readVersion6981182632498803143L reads them back in exactly this order, so any change
        // here needs a matching change there and in the subclass readers.
        output.writeLong(6981182632498803143L);
        super.writeExternal(output);
        output.writeObject(containerReference);
        output.writeObject(description);
        output.writeObject(name);
        output.writeObject(structure);
    }

    /**
     * Gives subclasses a path to Item's writeExternal without the version number and fields
     * written above.
     */
    protected void super_writeExternal_CollaborationTemplate(ObjectOutput output)
            throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException
    {
        long externalizationVersion = input.readLong();
        // The cast lets the CollaborationTemplate override of readVersion take the call; both
        // flags are false, so the superclass state is still unread.
        readVersion((CollaborationTemplate)this, input, externalizationVersion, false, false);
    }

    /**
     * CollaborationTemplate.readVersion uses this to read Item's state without re-entering
     * readExternal, which would consume a second version number.
     */
    protected void super_readExternal_CollaborationTemplate(ObjectInput input)
            throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output)
            throws SQLException, DatastoreException
    {
        super.writeExternal(output);
        // Each field is stored under a column name, and readExternal below reads it back under the
        // same name.
        output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
        output.setString("description", description);
        output.setString("name", name);
        output.writeObject("structure", structure, XMLLob.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input)
            throws SQLException, DatastoreException
    {
        super.readExternal(input);
        containerReference = (WTContainerRef)input.readObject("containerReference", containerReference, WTContainerRef.class, true);
        description = input.getString("description");
        name = input.getString("name");
        structure = (XMLLob)input.readObject("structure", structure, XMLLob.class, true);
    }

    boolean readVersion6981182632498803143L(ObjectInput input, long externalizationVersion, boolean primaryVersionSet)
            throws IOException, ClassNotFoundException
    {
        // Skipped when primaryVersionSet is true, because the caller has already consumed the
        // superclass state.
        if (!primaryVersionSet)
            super.readExternal(input);
        containerReference = (WTContainerRef)input.readObject();
        description = (String)input.readObject();
        name = (String)input.readObject();
        structure = (XMLLob)input.readObject();
        return true;
    }

    protected boolean readVersion(CollaborationTemplate classInstance, ObjectInput input, long externalizationVersion, boolean isDBOnlyExtern, boolean primaryVersionSet)
            throws IOException, ClassNotFoundException
    {
        boolean clusterable = true;
        // A matching version reads the current layout; any other number falls through to
        // readOldVersion.
        if (externalizationVersion == 6981182632498803143L)
            return readVersion6981182632498803143L(input, externalizationVersion, primaryVersionSet);
        if (externalizationVersion == 6981182632498803143L)
            return ((CollaborationTemplate)this).readVersion6981182632498803143L(input, externalizationVersion, primaryVersionSet);
        clusterable = readOldVersion(input, externalizationVersion, isDBOnlyExtern, primaryVersionSet);
        // Runs only when readOldVersion returns normally and the input came from the datastore,
        // and then asks EvolvableHelper for a rewrite of the evolved blobbed object.
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return clusterable;
    }

    /**
     * Exposes Item's readVersion to subclasses.
     */
    protected boolean super_readVersion_CollaborationTemplate(_CollaborationTemplate classInstance, ObjectInput input, long externalizationVersion, boolean isDBOnlyExtern, boolean primaryVersionSet)
            throws IOException, ClassNotFoundException
    {
        return super.readVersion(classInstance, input, externalizationVersion, isDBOnlyExtern, primaryVersionSet);
    }

    boolean readOldVersion(ObjectInput input, long externalizationVersion, boolean isDBOnlyExtern, boolean primaryVersionSet)
            throws IOException, ClassNotFoundException
    {
        // As declared here, any unknown version is rejected, and the message includes both the
        // stream's number and the local EXTERNALIZATION_VERSION_UID.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + externalizationVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}

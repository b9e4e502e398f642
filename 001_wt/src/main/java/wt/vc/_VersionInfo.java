/*
 * Holds the single VersionIdentifier of a version record and moves it through two persistence
 * paths: Java externalization with ObjectOutput/ObjectInput, and the datastore store/retrieve
 * interfaces under the name "identifier". The stream form is a long version UID followed by the
 * identifier object. readExternal reads that UID first and passes it to readVersion, which picks
 * the reader for the matching layout or rejects the stream. setIdentifier runs identifierValidate
 * before assigning, so a null identifier never replaces the current one through the setter.
 */
package wt.vc;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _VersionInfo
    implements ObjectMappable, Externalizable
{
    public VersionIdentifier getIdentifier()
    {
        return identifier;
    }

    protected void setIdentifier(VersionIdentifier identifier)
        throws WTPropertyVetoException
    {
        identifierValidate(identifier);
        this.identifier = identifier;
    }

    /**
     * Vetoes null with a WTPropertyVetoException built from key "22" in wt.fc.fcResource. The
     * attached PropertyChangeEvent carries the current field as the old value and the rejected
     * null as the new value. Any non-null identifier passes.
     */
    void identifierValidate(VersionIdentifier identifier)
        throws WTPropertyVetoException
    {
        if(identifier == null)
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] {new PropertyDisplayName(CLASSNAME, "identifier")}, new PropertyChangeEvent(this, "identifier", this.identifier, identifier));
        else
            return;
    }

    /**
     * Gives the class name constant rather than the identifier value, so printed instances do not
     * show which version they hold.
     */
    public String toString()
    {
        return getConceptualClassname();
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    /**
     * Looks up metadata by getConceptualClassname, which here yields the VersionInfo class name
     * rather than the runtime subclass name.
     */
    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // The UID must come first: readExternal consumes exactly one long before the identifier,
        // and readVersion compares it with EXTERNALIZATION_VERSION_UID to choose the layout.
        out.writeLong(8468761321422772882L);
        out.writeObject(identifier);
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        long classVersionUID = in.readLong();
        // The cast requires this object to be a VersionInfo. blob and block are both false for
        // plain stream reads.
        readVersion((VersionInfo)this, in, classVersionUID, false, false);
    }

    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException
    {
        // readExternal(PersistentRetrieveIfc) must use the same name and type, or the value will
        // not round-trip.
        store.writeObject("identifier", identifier, VersionIdentifier.class, true);
    }

    public void readExternal(PersistentRetrieveIfc retrieve)
        throws SQLException, DatastoreException
    {
        identifier = (VersionIdentifier)retrieve.readObject("identifier", identifier, VersionIdentifier.class, true);
    }

    /**
     * Reads the current layout, which is one object cast to VersionIdentifier, so a stream holding
     * another type fails with ClassCastException. skipSuper is not consulted because there is no
     * inherited state to read.
     */
    boolean readVersion8468761321422772882L(ObjectInput in, long classVersionUID, boolean skipSuper)
        throws IOException, ClassNotFoundException
    {
        identifier = (VersionIdentifier)in.readObject();
        return true;
    }

    protected boolean readVersion(VersionInfo thisObject, ObjectInput in, long classVersionUID, boolean blob, boolean block)
        throws IOException, ClassNotFoundException
    {
label0:
        {
            // A matching UID decodes the current layout and returns before any rewrite request.
            if(classVersionUID != 8468761321422772882L)
                break label0;
            return readVersion8468761321422772882L(in, classVersionUID, block);
        }
        if(classVersionUID == 8468761321422772882L)
            return ((VersionInfo)this).readVersion8468761321422772882L(in, classVersionUID, block);
        // Any other UID goes to readOldVersion. The rewrite request for PDS-backed input is
        // reached only when that call returns normally, which the version in this class never
        // does.
        boolean result = readOldVersion(in, classVersionUID, blob, block);
        if(in instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return result;
    }

    boolean readOldVersion(ObjectInput in, long classVersionUID, boolean blob, boolean block)
        throws IOException, ClassNotFoundException
    {
        // For example, a stream whose first long is 5 fails with a message naming 5 as the stream
        // value and EXTERNALIZATION_VERSION_UID as the local one.
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(classVersionUID).append(" local class externalizationVersionUID=").append(8468761321422772882L).toString());
    }

    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.vc.vcResource";
    static final String CLASSNAME = VersionInfo.class.getName();
    public static final String IDENTIFIER = "identifier";
    /**
     * Package-private and assigned directly by both readers, which bypass identifierValidate.
     */
    VersionIdentifier identifier;
    public static final long EXTERNALIZATION_VERSION_UID = 8468761321422772882L;
}

/*
 * Persistent binary link from an iteration to a master, with typed getters and setters that cast
 * and store the role A and role B objects of ObjectToObjectLink. Serialization prefixes the
 * superclass state with a long externalization version, and reading checks it. Version 1 reads the
 * superclass state. Any other value ends in InvalidClassException, after a rewrite request when
 * the input comes from the persistence layer.
 */
package wt.vc.struct;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectToObjectLink;
import wt.pds.PDSObjectInput;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;

/**
 * A link by which an iteration (role A, "referencedBy") refers to a master (role B, "references").
 */
@GenAsBinaryLink(
        superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "referencedBy", type = Iterated.class),
        roleB = @GeneratedRole(name = "references", type = Mastered.class),
        versions = 1L
)
public abstract class IteratedReferenceLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;
    /**
     * Returned by getConceptualClassname, so any subclass that does not override that method
     * reports this abstract class's name.
     */
    static final String CLASSNAME = IteratedReferenceLink.class.getName();

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    public Iterated getReferencedBy() {
        return (Iterated) getRoleAObject();
    }

    public void setReferencedBy(Iterated object) throws WTPropertyVetoException {
        setRoleAObject(object);
    }

    public Mastered getReferences() {
        // The cast throws ClassCastException if role B holds something other than a Mastered.
        return (Mastered) getRoleBObject();
    }

    public void setReferences(Mastered object) throws WTPropertyVetoException {
        setRoleBObject(object);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        // Written ahead of the superclass state, since readExternal reads this long first.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // superRead false has readVersion read the superclass state itself; the boolean result is
        // not used because a mismatch throws.
        readVersion(this, input, version, false, false);
    }

    protected boolean readVersion(IteratedReferenceLink thisObject, ObjectInput input, long version, boolean superRead, boolean inPlace)
            throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID) {
            // Callers that have already read the superclass state pass superRead true so the same
            // bytes are not read twice.
            if (!superRead)
                super.readExternal(input);
            return true;
        }
        // Example: a stored version 2 read through persistence-layer input requests that the
        // stored object be rewritten, and the read then fails with InvalidClassException anyway.
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}

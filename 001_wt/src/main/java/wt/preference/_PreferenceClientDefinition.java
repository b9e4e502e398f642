/*
 * Persists the link that makes a preference definition available to a client, and it stores
 * nothing beyond the two link ends held by ObjectToObjectLink. Reading goes from readExternal to
 * readVersion, which dispatches on the stream version: the current number reads the superclass
 * state, and any other number goes to readOldVersion, which here always throws.
 */
package wt.preference;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectToObjectLink;
import wt.pds.PDSObjectInput;
import wt.util.WTException;

/**
 * Link from a PreferenceClient (role A, "client") to a PreferenceDefinition (role B,
 * "definition"): the definition is available to the client. It adds no fields, so its stream
 * form is the version long followed by the superclass fields.
 */
public abstract class _PreferenceClientDefinition extends ObjectToObjectLink implements java.io.Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.preference.preferenceResource";
    static final String CLASSNAME = PreferenceClientDefinition.class.getName();

    public static final String CLIENT_ROLE = "client";
    public static final String DEFINITION_ROLE = "definition";

    public static final long EXTERNALIZATION_VERSION_UID = 2538346186404157511L;

    /**
     * Role A of the link, cast to the client type; a role A object of another type fails with
     * ClassCastException.
     */
    public PreferenceClient getClient() {
        return (PreferenceClient) getRoleAObject();
    }

    public PreferenceDefinition getDefinition() {
        return (PreferenceDefinition) getRoleBObject();
    }

    protected void initialize(PreferenceClient client, PreferenceDefinition definition) throws WTException {
        super.initialize(client, definition);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // Both flags are false, so the current-version path reads the superclass fields.
        readVersion((PreferenceClientDefinition) this, input, version, false, false);
    }

    /**
     * Lets subclasses read the superclass state directly, skipping the version long and its check.
     */
    protected void super_readExternal_PreferenceClientDefinition(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * With reset true nothing is read; readVersion passes its forceRead argument here as reset, so
     * forceRead true skips the superclass fields. The method returns true in both cases.
     */
    boolean readVersion2538346186404157511L(ObjectInput input, long version, boolean reset) throws IOException, ClassNotFoundException {
        if (!reset)
            super.readExternal(input);
        return true;
    }

    protected boolean readVersion(PreferenceClientDefinition instance, ObjectInput input, long version, boolean reset, boolean forceRead)
            throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion2538346186404157511L(input, version, forceRead);
        boolean ret = readOldVersion(input, version, reset, forceRead);
        // Reached only when readOldVersion returns: if the stream is a datastore blob
        // (PDSObjectInput), EvolvableHelper is asked to rewrite the evolved blobbed object.
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return ret;
    }

    boolean readOldVersion(ObjectInput input, long version, boolean reset, boolean forceRead) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}

/*
 * Defines a persistable link whose role A holds a ProductBlockEffectivity and whose role B holds
 * the WTPartMaster it applies to, with typed accessors over ForeignKeyLink's role storage. For
 * stream serialization, writeExternal puts a version long ahead of the ForeignKeyLink state.
 * readExternal reads that long first and passes it to readVersion: a matching value reads the
 * parent state, and any other value goes to readOldVersion, which throws InvalidClassException.
 * Datastore reads and writes pass straight to ForeignKeyLink with no version header.
 */
package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _PPBlockEffectivitiy extends ForeignKeyLink implements Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
    static final String CLASSNAME = PPBlockEffectivitiy.class.getName();

    /**
     * Role names for the effectivity side (A) and the part master side (B) of the link.
     */
    public static final String EFF_ROLE = "eff";
    public static final String EFF_CONTEXT_ROLE = "effContext";

    public ProductBlockEffectivity getEff() {

        // The cast accepts whatever role A holds, so an object of another type stored there fails
        // here with ClassCastException.
        return (ProductBlockEffectivity) getRoleAObject();
    }

    public void setEff(ProductBlockEffectivity eff)
                    throws WTPropertyVetoException {

        setRoleAObject(eff);
    }

    public WTPartMaster getEffContext() {

        return (WTPartMaster) getRoleBObject();
    }

    public void setEffContext(WTPartMaster effContext)
                    throws WTPropertyVetoException {

        setRoleBObject(effContext);
    }

    public String getConceptualClassname() {

        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
                    throws WTIntrospectionException {

        return WTIntrospector
                        .getClassInfo(getConceptualClassname());
    }

    public java.lang.String getType() {

        // Prefers the introspected display name; if ClassInfo cannot be loaded, it falls back to
        // WTStringUtilities.tail of the conceptual class name at '.', so no
        // WTIntrospectionException escapes.
        String isScalar = null;
        try {
            isScalar = getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            isScalar = WTStringUtilities.tail(
                            getConceptualClassname(), '.');
        }
        return isScalar;
    }

    /**
     * Written as the first long of every stream form. readVersion needs an exact match, so
     * changing this value makes streams written with the old one fail in readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The version must go before the parent state because readExternal reads it first.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    /**
     * Writes ForeignKeyLink state with no version long, so this class's readExternal cannot read a
     * stream written this way.
     */
    protected void super_writeExternal_PPBlockEffectivitiy(ObjectOutput output)
                    throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException,
                    ClassNotFoundException {
        long version = input.readLong();
        // Both flags are false here, so a matching version always reads the parent state; the
        // boolean result is discarded.
        readVersion((PPBlockEffectivitiy) this, input, version, false, false);
    }

    protected void super_readExternal_PPBlockEffectivitiy(ObjectInput input)
                    throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc storeman)
                    throws SQLException, DatastoreException {
        super.writeExternal(storeman);
    }

    public void readExternal(PersistentRetrieveIfc retrieveman)
                    throws SQLException, DatastoreException {
        super.readExternal(retrieveman);
    }

    boolean readVersion2454203546147727912L(ObjectInput input, long version,
                    boolean disallowPersistent) throws IOException,
                    ClassNotFoundException {
        if (!disallowPersistent) {
            super.readExternal(input);
        }
        return true;
    }

    protected boolean readVersion(PPBlockEffectivitiy cn, ObjectInput input,
                    long version, boolean inner, boolean disallowPersistent)
                    throws IOException, ClassNotFoundException {
        int result = 1;
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion2454203546147727912L(input, version,
                            disallowPersistent);
        // Any other version, such as 0, reaches readOldVersion, which throws InvalidClassException
        // naming both UIDs. The lines below run only if a same-package subclass overrides it to
        // return.
        boolean shouldExtReplace = readOldVersion(input, version, inner,
                        disallowPersistent);
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return shouldExtReplace;
    }

    /**
     * Goes straight to ForeignKeyLink.readVersion and skips this class's version check.
     */
    protected boolean super_readVersion_PPBlockEffectivitiy(_PPBlockEffectivitiy cn, ObjectInput input, long version,
                    boolean inner, boolean disallowPersistent)
                    throws IOException, ClassNotFoundException {
        return super.readVersion(cn, input, version, inner, disallowPersistent);
    }

    boolean readOldVersion(ObjectInput input, long version, boolean inner,
                    boolean disallowPersistent) throws IOException,
                    ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME,
                        "Local class not compatible: stream classdesc externalizationVersionUID="
                                        + version
                                        + " local class externalizationVersionUID="
                                        + EXTERNALIZATION_VERSION_UID);
    }

}

/*
 * Link object that joins a Mastered object (role A) to one of its Iterated objects (role B), built
 * on ForeignKeyLink, which holds both roles. It adds no fields of its own. Stream serialization
 * writes its version UID and then delegates to the superclass, and store serialization delegates
 * entirely. readExternal reads the UID back and readVersion either reads the superclass state or
 * rejects the stream. The super_* methods let subclasses that override these methods still reach
 * the ForeignKeyLink versions.
 */
package wt.vc;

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

public abstract class _MasterIteration extends ForeignKeyLink implements Externalizable {
    static final long serialVersionUID = 1;
    static final String CLASSNAME = MasterIteration.class.getName();
    static final String RESOURCE = "wt.vc.vcResource";

    public static final String MASTER_ROLE = "master";
    public Mastered getMaster() {
        // The cast throws ClassCastException if role A holds an object that is not Mastered.
        return (Mastered) getRoleAObject();
    }

    /**
     * Public, unlike setIteration, so callers outside subclasses and the package can repoint the
     * master role.
     */
    public void setMaster(Mastered _master) throws WTPropertyVetoException {
        setRoleAObject(_master);
    }

    public static final String ITERATION_ROLE = "iteration";
    public Iterated getIteration() {
        return (Iterated) getRoleBObject();
    }

    protected void setIteration(Iterated _iteration) throws WTPropertyVetoException {
        setRoleBObject(_iteration);
    }

        @Override
        public String getConceptualClassname() {
            return CLASSNAME;
        }

        @Override
        public ClassInfo getClassInfo() throws WTIntrospectionException {
            return WTIntrospector.getClassInfo(getConceptualClassname());
        }

        /**
         * Prefers the introspected display name. If introspection fails, it falls back to the tail
         * of the class name cut at '.'.
         */
        public String getType() {
            try {
                return getClassInfo().getDisplayName();
            } catch (WTIntrospectionException ie) {
                return WTStringUtilities.tail(getConceptualClassname(), '.');
            }
        }

    /**
     * Written before the superclass data so readVersion can check the layout first.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

        @Override
        public void writeExternal(ObjectOutput output) throws IOException {
            output.writeLong(EXTERNALIZATION_VERSION_UID);
            // Must come after the UID write, because readExternal consumes the long before any
            // superclass state.
            super.writeExternal(output);
        }

        protected void super_writeExternal_MasterIteration(ObjectOutput output) throws IOException {
            super.writeExternal(output);
        }

        @Override
        public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
            long version = input.readLong();
            readVersion((MasterIteration) this, input, version, false, false);
        }

        /**
         * Lets subclasses read ForeignKeyLink's stream state directly, bypassing this class's
         * version check.
         */
        protected void super_readExternal_MasterIteration(ObjectInput input) throws IOException, ClassNotFoundException {
            super.readExternal(input);
        }

        @Override
        public void writeExternal(PersistentStoreIfc pstore) throws SQLException, DatastoreException {
            super.writeExternal(pstore);
        }

        @Override
        public void readExternal(PersistentRetrieveIfc pstore) throws SQLException, DatastoreException {
            super.readExternal(pstore);
        }

        /**
         * The version matches, and the only remaining data belongs to the superclass. It is read
         * unless the flag says to skip it.
         */
        boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean skipSuperClasses)
             throws IOException, ClassNotFoundException {
            if (!skipSuperClasses) {
                super.readExternal(input);
            }
            return true;
        }

        /**
         * An exact UID match reads normally. Any other version goes to readOldVersion, and for
         * PDSObjectInput a blob rewrite is also requested.
         */
        protected boolean readVersion(MasterIteration root, ObjectInput input, long version, boolean skipSuperClasses, boolean retrieveLater)
             throws IOException, ClassNotFoundException {

            if (version == EXTERNALIZATION_VERSION_UID) {
                return readVersion2454203546147727912L(input, version, retrieveLater);
            }
            else {
                boolean ret = readOldVersion(input, version, skipSuperClasses, retrieveLater);
                if (input instanceof PDSObjectInput)
                    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();  // there was an older version, so we need to rewrite the blob
                return ret;
            }
        }

        /**
         * Exposes ForeignKeyLink's version dispatch to subclasses.
         */
        protected boolean super_readVersion_MasterIteration(_MasterIteration root, ObjectInput input, long version, boolean skipSuperClasses, boolean retrieveLater)
             throws IOException, ClassNotFoundException {
            return super.readVersion(root, input, version, skipSuperClasses, retrieveLater);
        }

        /**
         * Throws InvalidClassException reporting both the stream's UID and the local UID.
         */
        boolean readOldVersion(ObjectInput input, long version, boolean skipSuperClasses, boolean retrieveLater)
            throws IOException, ClassNotFoundException {
                throw new InvalidClassException(CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID=" + version
                    + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
}

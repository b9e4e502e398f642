/*
 * Holds a one-off version id string together with a series and a persisted flag. It serializes
 * these either to Java object streams or to a persistent store. Only the id string reaches the
 * store and persistent-store blob streams; other object streams also carry persisted and series.
 * Stream reads start with a version UID that readVersion checks before any field is read.
 */
package wt.vc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.series.Series;
import wt.util.WTPropertyVetoException;

public abstract class _OneOffVersionIdentifier implements ObjectMappable, Externalizable {
    static final long serialVersionUID = 1;
    static final String CLASSNAME = OneOffVersionIdentifier.class.getName();
    static final String RESOURCE = "wt.vc.vcResource";

    public static final String PERSISTED = "persisted";
    /**
     * Starts true for new instances. Only full object streams save and restore it.
     */
    boolean persisted = true;
    protected boolean isPersisted() {
        return persisted;
    }

    protected void setPersisted(boolean _persisted) throws WTPropertyVetoException {
        persistedValidate( _persisted );
        persisted = _persisted;
    }

    /**
     * Accepts every value; the setter still runs it before assigning.
     */
    void persistedValidate(boolean _persisted) throws WTPropertyVetoException {
    }

    public static final String ONE_OFF_VERSION_ID = "oneOffVersionId";
    static int ONE_OFF_VERSION_ID_UPPER_LIMIT = -1;
      /**
       * Has no accessors here. It is set only by the read methods and saved under the
       * ONE_OFF_VERSION_ID column or in the stream.
       */
      String oneOffVersionId;
    public static final String SERIES = "series";
      /**
       * Travels only in non-PDS object streams and is never written to the persistent store.
       */
      Series series;

        /**
         * Returns the conceptual class name, not the id.
         */
        @Override
        public String toString() {
            return getConceptualClassname();
        }

        @Override
        public String getConceptualClassname() {
            return CLASSNAME;
        }

        public ClassInfo getClassInfo() throws WTIntrospectionException {
            return WTIntrospector.getClassInfo(getConceptualClassname());
        }

    public static final long EXTERNALIZATION_VERSION_UID = 5072877698806010356L;

        /**
         * Writes the UID, then the id. persisted and then series follow only when the output is
         * not a PDSObjectOutput; the reader relies on this order.
         */
        @Override
        public void writeExternal(ObjectOutput output) throws IOException {
            output.writeLong(EXTERNALIZATION_VERSION_UID);
            
            output.writeObject(oneOffVersionId);

            if ( ! (output instanceof PDSObjectOutput) ) {
                output.writeBoolean(persisted);
                output.writeObject(series);
            }
        }

        @Override
        public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
            long version = input.readLong();
            readVersion((OneOffVersionIdentifier) this, input, version, false, false);
        }

        /**
         * Only the id string has a column. persisted and series are not stored.
         */
        @Override
        public void writeExternal(PersistentStoreIfc pstore) throws SQLException, DatastoreException {
            pstore.setString(ONE_OFF_VERSION_ID, oneOffVersionId);
        }

        /**
         * Leaves persisted and series at their current values.
         */
        @Override
        public void readExternal(PersistentRetrieveIfc pstore) throws SQLException, DatastoreException {
            oneOffVersionId = pstore.getString(ONE_OFF_VERSION_ID);
        }

        /**
         * Mirrors writeExternal(ObjectOutput). It uses the PDSObjectInput test to decide whether
         * persisted and series follow the id, and returns true.
         */
        boolean readVersion5072877698806010356L(ObjectInput input, long version, boolean skipSuperClasses)
            throws IOException, ClassNotFoundException {

            oneOffVersionId = (String) input.readObject();

            if ( !(input instanceof PDSObjectInput ) ) {
                persisted = input.readBoolean();
                series = (Series) input.readObject();
            }

            return true;
        }

        /**
         * A known UID reads the fields. Any other value goes to readOldVersion, and for
         * PDSObjectInput a blob rewrite is also requested.
         */
        protected boolean readVersion(OneOffVersionIdentifier root, ObjectInput input, long version, boolean skipSuperClasses, boolean retrieveLater)
             throws IOException, ClassNotFoundException {

            if (version == EXTERNALIZATION_VERSION_UID) {
                return readVersion5072877698806010356L(input, version, retrieveLater);
            }
            else
            if (version == 5072877698806010356L) {
                return readVersion5072877698806010356L(input, version, retrieveLater);
            }
            else {
                boolean ret = readOldVersion(input, version, skipSuperClasses, retrieveLater);
                if (input instanceof PDSObjectInput)
                    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();  // there was an older version, so we need to rewrite the blob
                return ret;
            }
        }

        /**
         * Throws InvalidClassException naming the stream's UID and the local UID, so an unknown
         * version stops the read.
         */
        boolean readOldVersion(ObjectInput input, long version, boolean skipSuperClasses, boolean retrieveLater)
            throws IOException, ClassNotFoundException {
                throw new InvalidClassException(CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID=" + version
                    + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
}

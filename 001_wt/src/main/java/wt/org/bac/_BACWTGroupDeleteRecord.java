/*
 * Holds the name and domainPath fields of the group delete record, validates them, and moves them
 * through Java object streams and the persistence store. Setters validate before assigning, so a
 * rejected value leaves the old one in place. Stream writes put a version id first, then
 * superclass state, then domainPath and name. Reads check that id and read in the same order, so
 * the write and read methods must change together.
 */
package wt.org.bac;

import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.search.SearchableByContainer;
import com.ptc.windchill.bac.search.SearchableByDomain;
import com.ptc.windchill.bac.search.SearchableByName;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _BACWTGroupDeleteRecord extends BACDeleteRecord implements SearchableByContainer, SearchableByName, SearchableByDomain, Externalizable {

    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.org.bac.bacResource";

    static final String CLASSNAME = BACWTGroupDeleteRecord.class.getName();

    /**
     * Cached maximum stored length for name. Any value below 1 means not yet resolved. It is
     * static, so all instances share it.
     */
    static int NAME_UPPER_LIMIT = -1;

    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {

        nameValidate(name);
        this.name = name;
    }

    /**
     * Rejects null or whitespace-only names, then checks the stored length against
     * NAME_UPPER_LIMIT. The limit is read once from the introspected "UpperLimit" value of the
     * name property, or set to 200 if introspection fails; later calls reuse the cached value.
     * Each veto carries a PropertyChangeEvent from the current name to the proposed one.
     */
    void nameValidate(String _name)
            throws WTPropertyVetoException {
        if (_name == null || _name.trim().length() == 0) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] {

                    new PropertyDisplayName(CLASSNAME, "name")
            }, new PropertyChangeEvent(this, "name", name, _name));
        }
        if (NAME_UPPER_LIMIT < 1) {
            try {

                NAME_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("name").getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException wtie) {
                NAME_UPPER_LIMIT = 200;
            }
        }
        // The message reports the smaller of the limit and DB_MAX_SQL_STRING_SIZE divided by
        // DB_MAX_BYTES_PER_CHAR. For instance, a limit of 200 with a quotient of 1333 reports 200,
        // while a quotient of 150 would report 150.
        if (_name != null && !wt.fc.PersistenceHelper.checkStoredLength(_name.toString(), NAME_UPPER_LIMIT, true)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {

                    new PropertyDisplayName(CLASSNAME, "name"), String.valueOf(Math.min(NAME_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, "name", name, _name));
        }
    }

    static int DOMAIN_PATH_UPPER_LIMIT = -1;

    String domainPath;

    public String getDomainPath() {
        return domainPath;
    }

    public void setDomainPath(String _domainPath)
            throws WTPropertyVetoException {
        domainPathValidate(_domainPath);
        domainPath = _domainPath;
    }

    /**
     * Applies the same rules as nameValidate, with its own cached DOMAIN_PATH_UPPER_LIMIT and the
     * same fallback of 200.
     */
    void domainPathValidate(String _domainPath)
            throws WTPropertyVetoException {
        if (_domainPath == null || _domainPath.trim().length() == 0) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] {

                    new PropertyDisplayName(CLASSNAME, "domainPath")
            }, new PropertyChangeEvent(this, "domainPath", domainPath, _domainPath));
        }
        if (DOMAIN_PATH_UPPER_LIMIT < 1) {
            try {

                DOMAIN_PATH_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("domainPath").getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException wtie) {
                DOMAIN_PATH_UPPER_LIMIT = 200;
            }
        }
        if (_domainPath != null && !wt.fc.PersistenceHelper.checkStoredLength(_domainPath.toString(), DOMAIN_PATH_UPPER_LIMIT, true)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {

                    new PropertyDisplayName(CLASSNAME, "domainPath"), String.valueOf(Math.min(DOMAIN_PATH_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, "domainPath", domainPath, _domainPath));
        }
    }

    /**
     * Returns the concrete class name, which serves as the introspection key for getClassInfo.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
            throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * When introspection fails, falls back to the text after the last dot of the class name, for
     * example BACWTGroupDeleteRecord from wt.org.bac.BACWTGroupDeleteRecord.
     */
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
        }
        return WTStringUtilities.tail(getConceptualClassname(), '.');
    }

    /**
     * Written first by writeExternal(ObjectOutput) and compared in readVersion; a stream carrying
     * any other value is rejected.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 6906157177293367709L;

    /**
     * The order is id, superclass state, domainPath, then name. readVersion6906157177293367709L
     * reads in exactly this order.
     */
    public void writeExternal(ObjectOutput output)
            throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(domainPath);
        output.writeObject(name);
    }

    /**
     * Exposes the superclass stream write so subclasses can chain to it.
     */
    protected void super_writeExternal_BACWTGroupDeleteRecord(ObjectOutput output)
            throws IOException {
        super.writeExternal(output);
    }

    /**
     * Reads the leading version id and passes false for both flags, so the superclass state is
     * read along with the two fields.
     */
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
        long readVersionID = input.readLong();
        readVersion(((BACWTGroupDeleteRecord) this), input, readVersionID, false, false);
    }

    protected void super_readExternal_BACWTGroupDeleteRecord(ObjectInput input)
            throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * Stores the two fields under the column names domainPath and name after the superclass state.
     * readExternal(PersistentRetrieveIfc) must use the same names.
     */
    public void writeExternal(PersistentStoreIfc store)
            throws SQLException, DatastoreException {

        super.writeExternal(store);
        store.setString("domainPath", domainPath);

        store.setString("name", name);
    }

    public void readExternal(PersistentRetrieveIfc retrieve)
            throws SQLException, DatastoreException {

        super.readExternal(retrieve);
        domainPath = retrieve.getString("domainPath");

        name = retrieve.getString("name");
    }

    /**
     * When check_only is false, the superclass state is read before domainPath and name.
     * readVersion passes its doNotChainRead flag in this position.
     */
    boolean readVersion6906157177293367709L(ObjectInput input, long readVersionID, boolean check_only)
            throws IOException, ClassNotFoundException {
        if (!check_only) {
            super.readExternal(input);
        }
        domainPath = (String) input.readObject();

        name = (String) input.readObject();
        return true;
    }

    /**
     * A matching id reads the current layout and returns true; any other id goes to
     * readOldVersion.
     */
    protected boolean readVersion(BACWTGroupDeleteRecord thisObject, ObjectInput input, long readVersionID, boolean check_only, boolean doNotChainRead)
            throws IOException, ClassNotFoundException {
        boolean fileHasMoreData = false;
        if (readVersionID == EXTERNALIZATION_VERSION_UID) {
            return readVersion6906157177293367709L(input, readVersionID, doNotChainRead);
        }
        fileHasMoreData = readOldVersion(input, readVersionID, check_only, doNotChainRead);
        if (input instanceof PDSObjectInput) {
            wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return fileHasMoreData;
    }

    protected boolean super_readVersion_BACWTGroupDeleteRecord(_BACWTGroupDeleteRecord thisObject, ObjectInput input, long readVersionID, boolean check_only, boolean doNotChainRead)
            throws IOException, ClassNotFoundException {
        return super.readVersion(thisObject, input, readVersionID, check_only, doNotChainRead);
    }

    /**
     * Accepts no older layout: it throws an InvalidClassException that names both the stream's id
     * and the local one.
     */
    boolean readOldVersion(ObjectInput input, long readVersionID, boolean check_only, boolean doNotChainRead)
            throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc " + "externalizationVersionUID=" + readVersionID + " " + "local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}

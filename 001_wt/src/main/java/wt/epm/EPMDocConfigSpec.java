/*
 * Wraps another config spec, given to the factory, and passes both query steps to it:
 * appendSearchCriteria adds its criteria, and process filters the results. The wrapped spec is
 * written and read in both serialization forms, object streams and the datastore's small object
 * "active". A stored or sent instance therefore behaves like the spec it wraps.
 */
package wt.epm;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.QueryResult;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

/**
 * Config spec for CAD documents: it applies the config spec it is made with.
 */
public class EPMDocConfigSpec extends wt.fc.WTObject implements wt.vc.config.PersistableConfigSpec {
    static final long serialVersionUID = 1;

    /**
     * Null until the factory or one of the readExternal methods sets it; appendSearchCriteria and
     * process need it set.
     */
    private ConfigSpec active;

    public static EPMDocConfigSpec newEPMDocConfigSpec(ConfigSpec active) throws WTException {
        EPMDocConfigSpec instance = new EPMDocConfigSpec();
        instance.initialize();
        instance.active = active;
        return instance;
    }

    public QuerySpec appendSearchCriteria(QuerySpec query) throws WTException, QueryException {
        return active.appendSearchCriteria(query);
    }

    public QueryResult process(QueryResult results) throws WTException {
        return active.process(results);
    }

    public boolean isBaselineActive() {
        // True only when the wrapped spec is a WTPartBaselineConfigSpec (or a subclass);
        // getBaseline returns it cast in that case and null otherwise.
        return active instanceof wt.part.WTPartBaselineConfigSpec;
    }

    public wt.part.WTPartBaselineConfigSpec getBaseline() {
        return isBaselineActive() ? (wt.part.WTPartBaselineConfigSpec) active : null;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(active);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        active = (ConfigSpec) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // The key "active" must be the same as the one readExternal reads back.
        output.setSmallObject("active", active);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        active = (ConfigSpec) input.getSmallObject("active");
    }
}

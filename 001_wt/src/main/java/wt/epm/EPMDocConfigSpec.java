package wt.epm;

import java.io.Serializable;

import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

/**
 * Config spec for CAD documents: it applies the config spec it is made with.
 */
public class EPMDocConfigSpec extends wt.fc.WTObject implements wt.vc.config.PersistableConfigSpec {
    static final long serialVersionUID = 1;

    private ConfigSpec active;

    public static EPMDocConfigSpec newEPMDocConfigSpec(ConfigSpec active) throws WTException {
        EPMDocConfigSpec instance = new EPMDocConfigSpec();
        instance.initialize();
        // The wrapped spec is set only here; no setter changes it afterwards.
        instance.active = active;
        return instance;
    }

    public QuerySpec appendSearchCriteria(QuerySpec query) throws WTException, QueryException {
        // Both the search criteria and the processing of results come from the same wrapped spec,
        // so the two stay consistent.
        return active.appendSearchCriteria(query);
    }

    public QueryResult process(QueryResult results) throws WTException {
        return active.process(results);
    }

    public boolean isBaselineActive() {
        // A null wrapped spec is no baseline, so getBaseline then answers null.
        return active instanceof wt.part.WTPartBaselineConfigSpec;
    }

    public wt.part.WTPartBaselineConfigSpec getBaseline() {
        return isBaselineActive() ? (wt.part.WTPartBaselineConfigSpec) active : null;
    }
}

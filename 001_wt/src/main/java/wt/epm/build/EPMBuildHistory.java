/*
 * A link recording that a build target (role B, "built") was built from a persistable source (role
 * A, "builtBy"). It adds only a factory to BuildHistory.
 */
package wt.epm.build;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.build.BuildHistory;
import wt.build.BuildTarget;
import wt.fc.Persistable;
import wt.util.WTException;

/**
 * Records that an iteration (role B, "built") was built from a CAD document iteration (role A,
 * "builtBy").
 */
@GenAsBinaryLink(superClass = BuildHistory.class,
        roleA = @GeneratedRole(name = "builtBy", type = Persistable.class),
        roleB = @GeneratedRole(name = "built", type = BuildTarget.class),
        tableProperties = @TableProperties(tableName = "EPMBuildHistory"))
public class EPMBuildHistory extends BuildHistory {

    static final long serialVersionUID = 1;

    /**
     * The target is cast to Persistable for initialize, so a BuildTarget that is not Persistable
     * fails here with ClassCastException.
     */
    public static EPMBuildHistory newEPMBuildHistory(Persistable builtBy, BuildTarget built) throws WTException {
        EPMBuildHistory link = new EPMBuildHistory();
        link.initialize(builtBy, (Persistable) built);
        return link;
    }
}

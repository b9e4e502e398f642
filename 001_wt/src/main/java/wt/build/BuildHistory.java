/*
 * Persistent link recording that a build target was built from a source object. The factory sets
 * the source as role A and the target as role B, and the two getters read those roles back,
 * casting role B to BuildTarget.
 */
package wt.build;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.util.WTException;

/**
 * Records that an iteration (role B, "built") was built from a source (role A, "builtBy").
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "builtBy", type = Persistable.class),
        roleB = @GeneratedRole(name = "built", type = BuildTarget.class),
        tableProperties = @TableProperties(tableName = "BuildHistory"))
public class BuildHistory extends ObjectToObjectLink {

    static final long serialVersionUID = 1;

    public static BuildHistory newBuildHistory(Persistable builtBy, BuildTarget built) throws WTException {
        BuildHistory link = new BuildHistory();
        // The cast is needed because initialize takes Persistable objects; if the BuildTarget
        // passed in is not also Persistable, it fails here with a ClassCastException.
        link.initialize(builtBy, (Persistable) built);
        return link;
    }

    public Persistable getBuiltBy() {
        return getRoleAObject();
    }

    public BuildTarget getBuilt() {
        return (BuildTarget) getRoleBObject();
    }
}

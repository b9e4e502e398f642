package wt.epm.build;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.build.BuildTarget;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.util.WTException;

/**
 * The rule that the latest iteration of a target (role B, "buildTarget") is built from a CAD
 * document (role A, "buildSource").
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "buildSource", type = Persistable.class),
        roleB = @GeneratedRole(name = "buildTarget", type = BuildTarget.class),
        tableProperties = @TableProperties(tableName = "EPMBuildRule"))
public class EPMBuildRule extends ObjectToObjectLink {

    static final long serialVersionUID = 1;

    public static EPMBuildRule newEPMBuildRule(Persistable buildSource, BuildTarget buildTarget) throws WTException {
        EPMBuildRule link = new EPMBuildRule();
        link.initialize(buildSource, (Persistable) buildTarget);
        return link;
    }

    public Persistable getBuildSource() {
        return getRoleAObject();
    }

    public BuildTarget getBuildTarget() {
        return (BuildTarget) getRoleBObject();
    }
}

/*
 * A link from a build source (role A) to a build target (role B) that also records what kind of
 * build rule it is. The kind is kept as the name of a BuildRuleType constant and turned back into
 * the constant when read. It is saved both to an object stream and to the persistent store, in
 * each case after the superclass link state.
 */
package wt.epm.build;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.build.BuildTarget;
import wt.epm.structure.EPMStructureService.BuildRuleType;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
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

    /**
     * Column name under which the kind of rule is stored.
     */
    public static final String BUILD_TYPE = "buildType";

    /** The kind of the rule (a BuildRuleType name); a rule made without one builds the structure. */
    String buildType = BuildRuleType.STRUCTURE.name();

    /**
     * As in the build-history factory, a target that is not also Persistable fails the cast with
     * ClassCastException.
     */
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

    /**
     * The stored name is converted with Enum.valueOf, so a null name gives null and a name that
     * matches no constant throws IllegalArgumentException.
     */
    public BuildRuleType getBuildType() {
        return buildType == null ? null : BuildRuleType.valueOf(buildType);
    }

    /**
     * Stores the constant's name, or null for a null argument, which clears the STRUCTURE default.
     */
    public void setBuildType(BuildRuleType buildType) {
        this.buildType = buildType == null ? null : buildType.name();
    }

    /**
     * The kind is written after the superclass state; readExternal reads it back in the same
     * position.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(buildType);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        buildType = (String) input.readObject();
    }

    /**
     * In the store form the kind goes into the buildType column as a plain string.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(BUILD_TYPE, buildType);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        buildType = input.getString(BUILD_TYPE);
    }
}

/*
 * Models the stored association between navigation criteria and a persistent config spec as a
 * binary link, with the criteria on role A and the spec on role B. The factory fills both roles
 * through initialize, and the two getters read them back by casting the role objects.
 */
package wt.filter;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.util.WTException;
import wt.vc.config.PersistableConfigSpec;

/**
 * Links stored navigation criteria (role A, "navCriteria") to a stored configuration
 * specification (role B, "configSpec") that they use.
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "navCriteria", type = NavigationCriteria.class),
        roleB = @GeneratedRole(name = "configSpec", type = PersistableConfigSpec.class),
        tableProperties = @TableProperties(tableName = "NavCriteriaConfigSpecLink"))
public class NavCriteriaConfigSpecLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;

    /**
     * Creates an unstored link. The argument order matters, because getNavCriteria reads role A
     * and getConfigSpec reads role B.
     */
    public static NavCriteriaConfigSpecLink newNavCriteriaConfigSpecLink(NavigationCriteria navCriteria, PersistableConfigSpec configSpec)
            throws WTException {
        NavCriteriaConfigSpecLink link = new NavCriteriaConfigSpecLink();
        link.initialize(navCriteria, configSpec);
        return link;
    }

    public NavigationCriteria getNavCriteria() {
        return (NavigationCriteria) getRoleAObject();
    }

    public PersistableConfigSpec getConfigSpec() {
        return (PersistableConfigSpec) getRoleBObject();
    }
}

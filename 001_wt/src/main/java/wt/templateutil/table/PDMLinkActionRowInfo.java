package wt.templateutil.table;

import java.util.List;

/**
 * The actions of the action row of a standard HTML table: whether they are shown, the navigation
 * section they come from (or its list of NavigationTreeNode) and the style class of their labels.
 */
public class PDMLinkActionRowInfo {

    /**
     * False by default, so a new instance shows no actions.
     */
    private boolean enabled;
    private String navigationSectionName;
    /**
     * Both this and the section name start null; either may name the actions.
     */
    private List navigationSectionList;
    /**
     * Null until set, giving the labels no style class.
     */
    private String navigationSectionStyleClass;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getNavigationSectionName() {
        return navigationSectionName;
    }

    public void setNavigationSectionName(String navigationSectionName) {
        this.navigationSectionName = navigationSectionName;
    }

    public List getNavigationSectionList() {
        return navigationSectionList;
    }

    public void setNavigationSectionList(List navigationSectionList) {
        this.navigationSectionList = navigationSectionList;
    }

    public String getNavigationSectionStyleClass() {
        return navigationSectionStyleClass;
    }

    public void setNavigationSectionStyleClass(String navigationSectionStyleClass) {
        this.navigationSectionStyleClass = navigationSectionStyleClass;
    }
}

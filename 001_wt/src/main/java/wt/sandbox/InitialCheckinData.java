package wt.sandbox;

import java.io.Serializable;

import wt.folder.Folder;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.team.TeamTemplateReference;
import wt.vc.views.ViewReference;

/**
 * What a user gives for an object created in a project sandbox when it is first checked in to the
 * PDM system: the target container and folder, the number and name (and CAD name) to take, the
 * life cycle, team template and view, and whether it may be renumbered when its number is taken.
 * Null values leave the object's own values in place.
 */
public class InitialCheckinData implements Serializable {
    static final long serialVersionUID = 1;

    private WTContainerRef targetContainerRef;
    /**
     * Unlike the container, life cycle, team template and view, the folder is held as an object
     * rather than a reference.
     */
    private Folder folder;
    private String number;
    private String name;
    private String cadName;
    private LifeCycleTemplateReference lifeCycleTemplateRef;
    private TeamTemplateReference teamTemplateRef;
    private ViewReference view;
    /**
     * A primitive, so unlike the other fields it cannot be null and defaults to false.
     */
    private boolean renumberIfRequired;

    public WTContainerRef getTargetContainerRef() {
        return targetContainerRef;
    }

    public void setTargetContainerRef(WTContainerRef targetContainerRef) {
        this.targetContainerRef = targetContainerRef;
    }

    public Folder getFolder() {
        return folder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCadName() {
        return cadName;
    }

    public void setCadName(String cadName) {
        this.cadName = cadName;
    }

    public LifeCycleTemplateReference getLifeCycleTemplateRef() {
        return lifeCycleTemplateRef;
    }

    public void setLifeCycleTemplateRef(LifeCycleTemplateReference lifeCycleTemplateRef) {
        this.lifeCycleTemplateRef = lifeCycleTemplateRef;
    }

    public TeamTemplateReference getTeamTemplateRef() {
        return teamTemplateRef;
    }

    public void setTeamTemplateRef(TeamTemplateReference teamTemplateRef) {
        this.teamTemplateRef = teamTemplateRef;
    }

    public ViewReference getView() {
        return view;
    }

    public void setView(ViewReference view) {
        this.view = view;
    }

    public boolean isRenumberIfRequired() {
        return renumberIfRequired;
    }

    public void setRenumberIfRequired(boolean renumberIfRequired) {
        this.renumberIfRequired = renumberIfRequired;
    }
}

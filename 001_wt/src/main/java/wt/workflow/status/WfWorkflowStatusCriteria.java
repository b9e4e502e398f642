package wt.workflow.status;

import java.io.Serializable;
import java.sql.Timestamp;

import wt.workflow.definer.WfProcessTemplate;

/**
 * What a search of workflow processes asks for: the template, the primary business object (as a
 * reference string), the creator's name, the state, when they were initiated or modified, whether
 * closed processes are left out, and a filter: a numeric option of the process administration
 * (filterOption, 0 for all) or a named one of the status service (filterOption1, e.g. "ALL").
 */
public class WfWorkflowStatusCriteria implements Serializable {
    /**
     * Fixed at 1; changing it breaks reading criteria that were serialized before.
     */
    static final long serialVersionUID = 1;

    private WfProcessTemplate processTemplate;
    private String primaryBussinessObject;
    private String creator;
    private String state;
    /**
     * initiatedFrom and initiatedTo bound the initiation time; both start null.
     */
    private Timestamp initiatedFrom;
    private Timestamp initiatedTo;
    private Timestamp modifiedOn;
    /**
     * False by default, so closed processes are kept unless a caller asks otherwise.
     */
    private boolean excludeCompleted;
    /**
     * Defaults to 0, the option for all processes, so a caller that never sets it gets every
     * process.
     */
    private Integer filterOption = Integer.valueOf(0);
    /**
     * Independent of filterOption; setting one filter leaves the other as it was.
     */
    private String filterOption1 = "ALL";

    public WfProcessTemplate getProcessTemplate() {
        return processTemplate;
    }

    public void setProcessTemplate(WfProcessTemplate processTemplate) {
        this.processTemplate = processTemplate;
    }

    public String getPrimaryBussinessObject() {
        return primaryBussinessObject;
    }

    public void setPrimaryBussinessObject(String primaryBussinessObject) {
        this.primaryBussinessObject = primaryBussinessObject;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Timestamp getInitiatedFrom() {
        return initiatedFrom;
    }

    public void setInitiatedFrom(Timestamp initiatedFrom) {
        this.initiatedFrom = initiatedFrom;
    }

    public Timestamp getInitiatedTo() {
        return initiatedTo;
    }

    public void setInitiatedTo(Timestamp initiatedTo) {
        this.initiatedTo = initiatedTo;
    }

    public Timestamp getModifiedOn() {
        return modifiedOn;
    }

    public void setModifiedOn(Timestamp modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public boolean isExcludeCompleted() {
        return excludeCompleted;
    }

    public void setExcludeCompleted(boolean excludeCompleted) {
        this.excludeCompleted = excludeCompleted;
    }

    public Integer getFilterOption() {
        return filterOption;
    }

    /**
     * Accepts null, which replaces the default of 0.
     */
    public void setFilterOption(Integer filterOption) {
        this.filterOption = filterOption;
    }

    public String getFilterOption1() {
        return filterOption1;
    }

    public void setFilterOption1(String filterOption1) {
        this.filterOption1 = filterOption1;
    }
}

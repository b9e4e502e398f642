package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.fc.ObjectReference;
import wt.util.WTException;

/**
 * The master of a workflow process template: the name and description its iterations share. As a
 * process definition it stands for the latest iteration.
 */
@GenAsPersistable
public class WfProcessTemplateMaster extends _WfProcessTemplateMaster {
    static final long serialVersionUID = 1;

    public static WfProcessTemplateMaster newWfProcessTemplateMaster() throws WTException {
        return new WfProcessTemplateMaster();
    }

    /**
     * Returns the latest iteration of the template.
     */
    public WfProcessTemplate getProcessTemplate() throws WTException {
        return WfDefinerHelper.service.getLatestIteration(this);
    }

    public ObjectReference getProcessTemplateReference() throws WTException {
        return ObjectReference.newObjectReference(getProcessTemplate());
    }
}

package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.fc.ObjectReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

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
        // Resolved through the definer service on each call, so it follows newer iterations.
        return WfDefinerHelper.service.getLatestIteration(this);
    }

    /**
     * Renames the master, and so all its iterations.
     */
    public void setIdentity(String name) throws WTException {
        // A vetoed name is rethrown as a WTException.
        try {
            setName(name);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    /**
     * Takes the new identity (the name) from the identity object.
     */
    public void setIdentificationObject(WfProcessTemplateMasterIdentity identity) throws WTException {
        setIdentity(identity.getIdentity());
    }

    public ObjectReference getProcessTemplateReference() throws WTException {
        // Refers to the iteration that is latest at the time of the call, and does not follow
        // later ones.
        return ObjectReference.newObjectReference(getProcessTemplate());
    }
}

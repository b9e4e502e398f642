package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * The light weight copy of a workflow process: its name, state, times and creator, without its steps.
 */
@GenAsPersistable(superClass = wt.fc.WTObject.class, interfaces = { LWWfProcessIfc.class }, versions = -8618961884749420697L)
public class LWWfProcess extends _LWWfProcess {
    static final long serialVersionUID = 1;

    public static LWWfProcess newLWWfProcess() {
        return new LWWfProcess();
    }

    public WTReference getBusinessObjectReference(ReferenceFactory refFac) {
        // The interface method declares no checked exception, so a failure of the factory is
        // rethrown wrapped in WTRuntimeException. With no stored reference it returns null.
        try {
            return businessObjReference == null ? null : refFac.getReference(businessObjReference);
        } catch (WTException wte) {
            throw new WTRuntimeException(wte);
        }
    }
}

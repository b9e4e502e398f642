/*
 * Abstract base for workflow activities carried out by server code instead of a person. It hooks
 * the START state change to hand the activity to the engine service's robot work, and subclasses
 * supply the work itself through run.
 */
package wt.workflow.robots;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.util.WTException;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfEngineServerHelper;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfTransition;

@GenAsPersistable( superClass = WfActivity.class, versions = {-3969772285737390732L} )
public abstract class WfRobotActivity extends _WfRobotActivity {
    static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return getClass().getName() + ": " + getName();
    }

    @Override
    protected WfExecutionObject changeState(WfTransition transition, boolean saveBegin, boolean saveEnd)
            throws WTException {
        // The object returned by the superclass, not this, is passed on, so the robot work sees
        // the state just produced by the transition.
        WfRobotActivity result = (WfRobotActivity) super.changeState(transition, saveBegin, saveEnd);
        // Only the START transition triggers robot work; every other transition just returns the
        // result.
        if (transition.equals(WfTransition.START)) {
            WfEngineServerHelper.service.doRobotWork(result);
        }
        return result;
    }

    public abstract void run() throws WTException;

    @Override
    boolean readVersion_3969772285737390732L(ObjectInput input, long readSerialVersionUID, boolean superDone)
            throws IOException, ClassNotFoundException {
        // Superclass fields are read here only when the caller has not already read them.
        if (!superDone) {
            super_readExternal_WfRobotActivity(input);
        }
        return true;
    }

}

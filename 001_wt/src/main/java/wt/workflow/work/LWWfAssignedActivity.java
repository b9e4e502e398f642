/*
 * Declares a persistable class generated from its annotation, with WTObject as superclass and
 * LWWfAssignedActivityIfc as interface.
 */
package wt.workflow.work;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

/**
 * The light weight copy of an assigned activity.
 */
@GenAsPersistable(superClass = wt.fc.WTObject.class, interfaces = { LWWfAssignedActivityIfc.class }, versions = -6287722571791186635L)
public class LWWfAssignedActivity extends _LWWfAssignedActivity {
    static final long serialVersionUID = 1;

    // Unlike the other factories, this one calls no initialize method.
    public static LWWfAssignedActivity newLWWfAssignedActivity() {
        return new LWWfAssignedActivity();
    }
}

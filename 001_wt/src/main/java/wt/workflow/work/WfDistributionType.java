package wt.workflow.work;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * How the work items of an activity are distributed among its assignees.
 */
@GenAsEnumeratedType
public class WfDistributionType extends _WfDistributionType {
    /**
     * Kept at 1 so that serialized values stay readable.
     */
    static final long serialVersionUID = 1;
}

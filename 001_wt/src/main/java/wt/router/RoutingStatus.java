package wt.router;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The status of a routed item: still to do, or done.
 */
@GenAsEnumeratedType
public class RoutingStatus extends _RoutingStatus {
    static final long serialVersionUID = 1;

    public static final RoutingStatus TODO = toRoutingStatus("TODO");
    public static final RoutingStatus DONE = toRoutingStatus("DONE");
}

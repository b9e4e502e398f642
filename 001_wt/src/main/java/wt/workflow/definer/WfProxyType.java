package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * Which iteration of a process template a proxy (sub process) runs: the one current when it was defined, or the latest.
 */
@GenAsEnumeratedType
public class WfProxyType extends _WfProxyType {
    static final long serialVersionUID = 1;

    /**
     * Each name matches a value key in WfProxyTypeRB.
     */
    public static final WfProxyType CURRENT = toWfProxyType("CURRENT");

    public static final WfProxyType LATEST = toWfProxyType("LATEST");
}

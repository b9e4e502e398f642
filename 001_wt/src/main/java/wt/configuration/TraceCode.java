package wt.configuration;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * How serial numbered instances of a part are traced: untraced, by serial number or by lot.
 */
@GenAsEnumeratedType
public class TraceCode extends _TraceCode {
    static final long serialVersionUID = 1;

    /**
     * Resolved through toTraceCode, so the string must match a value in TraceCodeRB.
     */
    public static final TraceCode UNTRACED = toTraceCode("UNTRACED");
}

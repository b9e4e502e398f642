package wt.configuration;

import wt.fc.BinaryLink;

/**
 * A link that carries a trace code, categorizing how its child is traced in configurations.
 */
public interface TraceableLink extends BinaryLink {

    /**
     * Tells how this link's child is traced, for example TraceCode.UNTRACED.
     */
    public TraceCode getTraceCode();
}

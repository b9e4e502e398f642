package wt.ixb.handlers.netmarkets;

/**
 * Sends feedback messages of an import to the user.
 */
public class JSPFeedback {
}

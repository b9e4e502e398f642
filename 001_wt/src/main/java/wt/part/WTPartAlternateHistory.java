package wt.part;

/**
 * A record of a change of an alternate link: the event, who made it, and the replacement type
 * before the change.
 */
public class WTPartAlternateHistory extends _WTPartAlternateHistory {
	static final long serialVersionUID = 1;
}

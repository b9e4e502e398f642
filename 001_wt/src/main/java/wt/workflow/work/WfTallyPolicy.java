package wt.workflow.work;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Counts the ballots cast on an activity against the rule of a tally type. Each ballot holds the
 * events its voter chose; a ballot counts once for every distinct event on it.
 */
public class WfTallyPolicy implements Serializable {
    static final long serialVersionUID = 1;
    private static final String CLASSNAME = WfTallyPolicy.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    private WfTallyType name;
    /**
     * Never null through this class: the setter replaces null with an empty list, so the tallies
     * call size() directly.
     */
    private Vector ballotList = new Vector();

    public static WfTallyPolicy newWfTallyPolicy() {
        return new WfTallyPolicy();
    }

    public WfTallyType getName() {
        return name;
    }

    public void setName(WfTallyType name) throws WTPropertyVetoException {
        this.name = name;
    }

    public Vector getBallotList() {
        return ballotList;
    }

    /**
     * The list holds WfBallot objects; null is taken as no ballots.
     */
    public void setBallotList(Vector ballotList) throws WTPropertyVetoException {
        this.ballotList = (ballotList == null) ? new Vector() : ballotList;
    }

    /**
     * True when at least one ballot carries the event.
     */
    public boolean tallyAny(String event) throws WTException {
        return countVotes(event) > 0;
    }

    /**
     * True when there are ballots and every one of them carries the event.
     */
    public boolean tallyAll(String event) throws WTException {
        // With no ballots, countVotes is 0 and equals the size 0. The emptiness check keeps an
        // empty list from passing.
        return !ballotList.isEmpty() && countVotes(event) == ballotList.size();
    }

    /**
     * True when the event has votes and no other event has more.
     */
    public boolean tallyPlurality(String event) throws WTException {
        // Counts every event, not just this one, so it can be compared against the others.
        Map<Object, Integer> counts = countAllVotes();
        Integer votes = counts.get(event);
        // An event nobody voted for never wins, even when no other event has any votes.
        if (votes == null || votes.intValue() == 0) {
            return false;
        }
        for (Integer other : counts.values()) {
            // Ties pass: with counts A=2 and B=2, both A and B are a plurality.
            if (other.intValue() > votes.intValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The complement of tallyPlurality.
     */
    public boolean tallyNotPlurality(String event) throws WTException {
        return !tallyPlurality(event);
    }

    /**
     * Compares the share of ballots (0-100) carrying the event with the level, using one of the
     * WfTally relations (GT, LT, EQ, GTE, LTE). With no ballots the share is 0.
     */
    public boolean tallyPercent(String relation, int level, String event) throws WTException {
        int ballots = ballotList.size();
        // For example, 3 of 4 ballots give 75.0. The share is a double, so EQ compares exactly: 1
        // of 3 gives 33.33..., which never equals 33.
        double percent = (ballots == 0) ? 0.0 : (100.0 * countVotes(event)) / ballots;
        return compare(relation, percent, level);
    }

    /**
     * Compares the number of ballots carrying the event with the level.
     */
    public boolean tallyNumber(String relation, int level, String event) throws WTException {
        return compare(relation, countVotes(event), level);
    }

    /**
     * Takes a double so that percentages and counts share one comparison.
     */
    private boolean compare(String relation, double value, int level) throws WTException {
        boolean result;
        if (WfTally.GT.equals(relation)) {
            result = value > level;
        } else if (WfTally.LT.equals(relation)) {
            result = value < level;
        } else if (WfTally.EQ.equals(relation)) {
            result = value == level;
        } else if (WfTally.GTE.equals(relation)) {
            result = value >= level;
        } else if (WfTally.LTE.equals(relation)) {
            result = value <= level;
        } else {
            // An unknown or null relation is an error, not a false result.
            throw new WTException("Unknown tally relation: " + relation);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(name + " tally: " + value + " " + relation + " " + level + " -> " + result);
        }
        return result;
    }

    private int countVotes(String event) {
        int count = 0;
        for (Enumeration e = ballotList.elements(); e.hasMoreElements();) {
            Vector events = ((WfBallot) e.nextElement()).getEventList();
            // Matched with equals. A ballot counts once however often the event repeats on it, and
            // a ballot with no event list counts as no vote.
            if (events != null && events.contains(event)) {
                count++;
            }
        }
        return count;
    }

    private Map<Object, Integer> countAllVotes() {
        // Keyed by the event objects as they appear on the ballots.
        Map<Object, Integer> counts = new HashMap<Object, Integer>();
        for (Enumeration e = ballotList.elements(); e.hasMoreElements();) {
            Vector events = ((WfBallot) e.nextElement()).getEventList();
            if (events == null) {
                continue;
            }
            // Events already counted for this ballot, so a repeated event adds only one vote.
            Vector distinct = new Vector();
            for (Object event : events) {
                if (!distinct.contains(event)) {
                    distinct.add(event);
                    Integer count = counts.get(event);
                    counts.put(event, (count == null) ? 1 : count + 1);
                }
            }
        }
        return counts;
    }
}

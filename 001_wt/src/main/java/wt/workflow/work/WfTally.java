package wt.workflow.work;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.workflow.WfException;

/**
 * A class that implements activity member voting, counting,
 * and group decisions.
 */
public class WfTally implements java.io.Externalizable {

    private static final String RESOURCE =
						"wt.workflow.work.workResource";

    private static final String CLASSNAME = WfTally.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * These are the relation strings that percent and number pass to tally as relation.
     */
    public static final String GT = ">";
    public static final String LT = "<";
    public static final String EQ = "=";
    public static final String GTE = ">=";
    public static final String LTE = "<=";

	/**
	 * This is used by Java serialization for class compatibility. The externalized content itself
	 * is versioned separately by the UIDs below.
	 */
	static final long serialVersionUID = 1;
	/**
	 * This value is written ahead of the content of every stream. Changing it sends streams
	 * already stored through readOldVersion, where they fail unless they match
	 * OLD_FORMAT_VERSION_UID.
	 */
	public static final long EXTERNALIZATION_VERSION_UID =
	 957977401221134810L;
	protected static final long OLD_FORMAT_VERSION_UID =
	 -4841393143868160566L;

	public void writeExternal(java.io.ObjectOutput output)
		throws java.io.IOException
	{
		// Only the version is written, because this class carries no state. If fields are added
		// here, readVersion957977401221134810L must read them back in the same order, and
		// EXTERNALIZATION_VERSION_UID must change.
		output.writeLong (EXTERNALIZATION_VERSION_UID);
	}

	public void readExternal(java.io.ObjectInput input)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		long version = input.readLong();
		readVersion(this, input, version, false, false);
	}

	protected boolean readVersion(WfTally thisObject,
		java.io.ObjectInput input, long version, boolean rootCall,
		boolean superCalled)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		boolean rvValue = true;
		// The version long is always the first item in the stream. Only an exact match with
		// EXTERNALIZATION_VERSION_UID reads the current format; every other value goes through
		// readOldVersion.
		if (version == EXTERNALIZATION_VERSION_UID)
		{
			return readVersion957977401221134810L(input, version,
				superCalled);
		}
		else
		{
			rvValue = readOldVersion(input, version, rootCall,
				superCalled);
			// The rewrite request is made only after an older stream has been read successfully,
			// and only for PDSObjectInput streams. Other streams take the old format without it,
			// and a version that fails the check throws before this point.
			if (input instanceof wt.pds.PDSObjectInput)
			{
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
			return(rvValue);
		}
	}

	private boolean readOldVersion(java.io.ObjectInput input,
		long version, boolean rootCall, boolean superCalled)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		boolean rvValue = true;
		// OLD_FORMAT_VERSION_UID is the one older layout still accepted, and it has no fields to
		// read. Any other version ends in InvalidClassException, so the object cannot be restored
		// from it.
		if (version == OLD_FORMAT_VERSION_UID)
		{
			return(rvValue);
		}
		else
		{
			throw new java.io.InvalidClassException(CLASSNAME,
				"Local class not compatible: " +
				"stream classdesc externalizationVersionUID=" + version +
				" local class externalizationVersionUID=" +
				EXTERNALIZATION_VERSION_UID);
		}
	}

  /**
   * Setting of events for the WfTallyType ANY voting instrument.
   * @param votes  The Vector being used to hold WfAssignedActivity vote
   * key Strings.  Changes are made through side effect.
   * @param event  The event key of the vote.
   * @exception  WfException  Any Workflow Exception.
   */
  public static void setEvents(Vector votes, String event)
    throws WfException {

    // Control vote totaling double counting.
    if (votes.indexOf(event) < 0) 
      votes.addElement(event);

    // votes is changed in place and holds each event key at most once, so calling this again with
    // the same event has no effect.
    return;
  }

  /**
   * Counts the events of all assignments of the activity that match
   * <code>eventToMatch</code>.
   */
  public static int count(ObjectReference self, String eventToMatch)
  throws WTException {
    // The isDebugEnabled guard avoids building the concatenated message when debug is off.
    if (logger.isDebugEnabled()) {
      logger.debug("IN WfTally.tallyCondition self:" +self +"eventToMatch:" +eventToMatch);   
    }
    
    int totalCount = 0;
    Vector votes = new Vector ();

    WfAssignedActivity assignedActivity = (WfAssignedActivity)(self.getObject());
    // With no activity behind the reference, the count is 0 and no exception is raised.
    if( assignedActivity==null) {
      if(logger.isDebugEnabled()){
        logger.debug("IN WfTally.tallyCondition assignedActivity is null.");
      }

      return totalCount;
    }
    
    // Events from every assignment are joined together and are not de-duplicated. For example,
    // assignments holding [A, B] and [A] give a count of 2 for "A". This differs from setEvents,
    // which keeps each key once.
    Vector eventVector = getAllAssignmentsEvent(assignedActivity.getAssignments());
    totalCount = getMatchingEventCount(eventVector,eventToMatch);
    if(logger.isDebugEnabled()){
      logger.debug("IN WfTally.tallyCondition eventCounter" +totalCount);
    }
    
    return totalCount;
  }
    
    
    /**
     * Calculate the count of the matched event based on role of activity
     * @param self  The ObjectReference of the WfAssignedActivity being counted.
     * @param eventToMatch  The event to count.
     * @param assigneeRole  The role whose assignment is counted.
     * @param locale  The locale used to resolve the role.
     * @return  The number of matching events; 0 if there is no activity or assignment.
     * @throws WTException
     */    
  public static int count(ObjectReference self, String eventToMatch
   , String assigneeRole, Locale locale)
   throws WTException
  {
      if(logger.isDebugEnabled()){
        logger.debug("IN WfTally.tallyCondition self:" +self +"eventToMatch:" +eventToMatch +"assigneeRole::" +assigneeRole);
        
      }
    int totalCount = 0;
    Vector votes = new Vector ();
    
    WfAssignedActivity assignedActivity = (WfAssignedActivity)(self.getObject());
    if( assignedActivity==null)
    {
      
      if(logger.isDebugEnabled()){
        logger.debug("IN WfTally.tallyCondition assignedActivity is null.");
      }
      return totalCount;
    }


    // Only the assignment found for this role and locale is counted, not the events of the whole
    // activity.
    WfAssignment wfAssignment = assignedActivity.getAssignmentForRole(assigneeRole,locale);
    if(logger.isDebugEnabled()){
      logger.debug("IN WfTally.tallyCondition wfAssignment:" +wfAssignment);
    }
    //Check for null condition
    if( wfAssignment == null) {
      return totalCount;
    }
    
    Vector eventVector = wfAssignment.getAssignmentEvent();
    totalCount = getMatchingEventCount(eventVector,eventToMatch);
      
    if(logger.isDebugEnabled()){
      logger.debug("IN WfTally.tallyCondition eventCounter" +totalCount);
    }
    return totalCount;
  }

  
  private static Vector getAllAssignmentsEvent(Enumeration assignments )
    throws WTException
  {
    if (logger.isDebugEnabled()){
      logger.debug("IN WfTally.getAllAssignmentsEvent");
      
    }

    Vector allEventVector = new Vector ();
    while( assignments.hasMoreElements()) {
      // Each element must be a WfAssignment, or the cast throws ClassCastException. The
      // enumeration is used up by this loop, so it cannot be reused afterwards.
      WfAssignment wfAssignment = (WfAssignment)assignments.nextElement();

      Vector eventVector = wfAssignment.getAssignmentEvent();
      allEventVector.addAll(eventVector);
    }

    if(logger.isDebugEnabled()){
      logger.debug("OUT WfTally.getAllAssignmentsEvent");
    }

    return allEventVector;
    
  }
  
  private static int getMatchingEventCount(Vector eventVector , String eventToMatch ){
    
    if(logger.isDebugEnabled()){
      logger.debug("IN WfTally.matchEventCountCondition eventVector:" +eventVector +"eventToMatch:" +eventToMatch);
    }

    // Matching uses equals(), so the same string from different assignments counts each time. With
    // [A, B, A] and "A" the result is 2. A null eventToMatch counts null entries.
    int eventCountCounter = Collections.frequency(eventVector,eventToMatch);
    if(logger.isDebugEnabled()){
      logger.debug("IN WfTally.matchEventCountCondition eventCounter" +eventCountCounter);
    }
    
    return eventCountCounter;
  }

  /**
   * Setting of events for a set of of WfTallyType ANY voting instruments.
   * @param votes  The Vector being used to hold WfAssignedActivity vote 
   * key Strings.
   * @param events The set of event key Strings.
   * @exception  WfException  Any Workflow Exception.
   */
  public static void setEvents(Vector votes , Vector events) 
    throws WfException {
    // Each event goes through the single-event setEvents. An event repeated within events, or
    // already in votes, is added only once, and keys stay in order of first appearance. An empty
    // events vector leaves votes unchanged.
    int size = events.size();
    for(int i = 0; i < size; i++) {
      WfTally.setEvents(votes, (String)events.elementAt(i));
    }
    return;
  }

  /** 
   * WfTallyType.ANY vote tallying.
   * @param self  The ObjectReference of the WfAssignedActivity being tallied.
   * @param eventToMatch  The event to match in <code>self</code> set of votes.
   * @param alternative   The alternative value to return of no vote matches.
   * @return  Returns  	If self contains a vote key that matches 
   * 			eventToMatch, then return eventToMatch; 
   *			otherwise return alternative value.
   * @exception  WfException  Any Workflow Exception.
   */
  public static String any(ObjectReference self, String eventToMatch
   , String alternative)
   throws WfException
  {

    WfAssignedActivity assignedActivity = (WfAssignedActivity)(self.getObject());
    // ANY, ALL, PLURALITY and notPLURALITY pass a null relation and a zero level. Only PERCENT and
    // NUMBER supply them.
    if( assignedActivity.tally(assignedActivity, WfTallyType.ANY, null, 0, eventToMatch)) {
      return eventToMatch;
    }

    return alternative;
  }

  /** 
   * WfTallyType.ANY vote tallying.
   * @param self  The ObjectReference of the WfAssignedActivity being tallied.
   * @param eventsToMatch  A list of events to search for in <code>self</code>
   * @return  Returns  the set of events that were voted.
   * @exception  WfException  Any Workflow Exception.
   */
  public static Vector any(ObjectReference self, Vector eventsToMatch) 
    throws WfException {

    Vector resultEvents = new Vector ();

    WfAssignedActivity assignedActivity = (WfAssignedActivity)(self.getObject());
    // Each event is tallied on its own with one tally call, so the result can hold several events.
    // It keeps the order of eventsToMatch and is empty when eventsToMatch is empty. An event
    // listed twice that passes appears twice.
    Enumeration enu = eventsToMatch.elements();
    String eventToMatch = null;
    while(enu.hasMoreElements()) {
      eventToMatch = (String)enu.nextElement();
      if( assignedActivity.tally(
	assignedActivity,WfTallyType.ANY, null, 0, eventToMatch)) {
	resultEvents.addElement(eventToMatch);
      }
    }
    
    return resultEvents;
  }


  /** 
   * WfTallyType.ALL vote tallying.
   * @param self  The ObjectReference of the WfAssignedActivity being tallied.
   * @param eventToMatch  The event to match in <code>self</code> set of votes.
   * @param alternative   The alternative value to return of no vote matches.
   * @return  Returns   If all votes match eventToMatch, then return
   *			eventToMatch; otherwise return alternative value.
   * @exception  WfException  Any Workflow Exception.
   */
  public static String all(ObjectReference self, String eventToMatch
    , String alternative) 
    throws WfException {

    Vector votes = new Vector ();

    WfAssignedActivity assignedActivity = (WfAssignedActivity)(self.getObject());
    if(assignedActivity.tally(assignedActivity, WfTallyType.ALL, null, 0, eventToMatch)) {
      return eventToMatch;
    }

    return alternative;
  }

  /** 
   * WfTallyType.ALL vote tallying.
   * @param self  The ObjectReference of the WfAssignedActivity being tallied.
   * @param eventsToMatch A list of events to search for in <code>self</code>
   * @return  Returns  	the set of events that were voted.
   * @exception  WfException  Any Workflow Exception.
   */
  public static Vector all(ObjectReference self, Vector eventsToMatch) 
    throws WfException {

    Vector resultEvents = new Vector ();

    WfAssignedActivity assignedActivity = (WfAssignedActivity)(self.getObject());
    // Every event must pass the ALL tally on its own to be included. The result keeps the input
    // order, and an empty input gives an empty result.
    Enumeration enu = eventsToMatch.elements();
    String eventToMatch = null;
    while(enu.hasMoreElements()) {
      eventToMatch = (String)enu.nextElement();
      if(assignedActivity.tally(assignedActivity, WfTallyType.ALL, null, 0, eventToMatch)) {
	resultEvents.addElement(eventToMatch);
      }
    }
    
    return resultEvents;
  }


  /** 
   * WfTallyType.PLURALITY vote tallying.
   * @param self  The ObjectReference of the WfAssignedActivity being tallied.
   * @param eventToMatch  The event to match in <code>self</code> set of votes.
   * @param alternative   The event to be returned if eventToMatch does not
   * 			obtain a plurality of the vote.
   * @return  WfTallyType.PLURALITY vote tally.
   * @exception  WfException  Any Workflow Exception.
   */
  public static String plurality(ObjectReference self, String eventToMatch
    , String alternative) 
    throws WfException {

    Vector votes = new Vector ();

    WfAssignedActivity assignedActivity = (WfAssignedActivity)(self.getObject());
    if( assignedActivity.tally(assignedActivity, WfTallyType.PLURALITY, 
				 null, 0, eventToMatch)) {
      return eventToMatch;
    }

    return alternative;
  }


    /**
     * WfTallyType.notPLURALITY vote tallying.
     * @param self  The ObjectReference of the WfAssignedActivity being
     * tallied.
     * @param eventToMatch  The event to match in <code>self</code> set of votes.
     * @param alternative   The event to be returned if eventToMatch obtains a plurality.
     * @return  WfTallyType.notPLURALITY vote tally.
     * @exception  WfException  Any Workflow Exception.
     */
    public static String notPlurality(ObjectReference self, String eventToMatch,
            String alternative)
            throws WfException {

        Vector votes = new Vector ();

        WfAssignedActivity assignedActivity = (WfAssignedActivity)(self.getObject());
        if( assignedActivity.tally(assignedActivity, WfTallyType.notPLURALITY,
				 null, 0, eventToMatch)) {
            return eventToMatch;
        }

        return alternative;
    }

    /**
   * WfTallyType.PLURALITY vote tallying.
   * @param self  The ObjectReference of the WfAssignedActivity being tallied.
   * @param eventsToMatch  A list of events to search for in <code>self</code>
   * @return  Returns	 the set of events that had a plurality of votes.
   * @exception  WfException  Any Workflow Exception.
   */
  public static Vector plurality(ObjectReference self, Vector eventsToMatch) 
    throws WfException {

    Vector resultEvents = new Vector ();

    WfAssignedActivity assignedActivity = (WfAssignedActivity)(self.getObject());
    // Each event is checked for a plurality independently of the others. The result keeps the
    // order of eventsToMatch.
    Enumeration enu = eventsToMatch.elements();
    String eventToMatch = null;
    while(enu.hasMoreElements()) {
      eventToMatch = (String)enu.nextElement();
      if( assignedActivity.tally(
	assignedActivity,WfTallyType.PLURALITY, null, 0, eventToMatch)) {
	resultEvents.addElement(eventToMatch);
      }
    }
    
    return resultEvents;
  }
    
    

    /**
   * WfTallyType.notPLURALITY vote tallying.
   * @param self  The ObjectReference of the WfAssignedActivity being tallied.
   * @param eventsToMatch  A list of events to search for in <code>self</code>
   * @return  Returns	 the set of events that did not have a plurality of votes.
   * @exception  WfException  Any Workflow Exception.
   */
    public static Vector notPlurality(ObjectReference self, Vector eventsToMatch)
            throws WfException {

        Vector resultEvents = new Vector ();

        WfAssignedActivity assignedActivity = (WfAssignedActivity)(self.getObject());
        // This is the per-event complement of the Vector plurality method. Each event is tallied
        // separately, in input order.
        Enumeration enu = eventsToMatch.elements();
        String eventToMatch = null;
        while(enu.hasMoreElements()) {
            eventToMatch = (String)enu.nextElement();
            if( assignedActivity.tally(
                    assignedActivity,WfTallyType.notPLURALITY, null, 0, eventToMatch)) {
                resultEvents.addElement(eventToMatch);
            }
        }

        return resultEvents;
    }

    /** 
   * WfTallyType.PERCENT vote tallying.  PERCENT relational validation
   * is done by doing a relation operation on the percent of the number
   * of votes that <code>eventToMatch</code> contains in
   * <code>self</code> relative to threshold.  This would be most
   * frequently used to compute plurality in the form of
   *
   * percent(self,WfTally.GT,50,"yes","no")
   *
   * @param self  The ObjectReference of the WfAssignedActivity being tallied.
   * @param relation Relational operator "=", ">", "<", ">=", "<="
   * @param level Percentage of votes to be satisfied by eventToMatch in order
   * to be accepted
   * @param eventToMatch  The event to match in <code>self</code> set of votes.
   * @param alternative   The event to be returned if eventToMatch does not
   * 			satisfy the relation.
   * @return  WfTallyType.PERCENT vote tally.
   * @exception  WfException  Any Workflow Exception.
   */
  public static String percent(ObjectReference self, String relation, int level
    , String eventToMatch, String alternative) 
    throws WfException {

    Vector votes = new Vector ();

    WfAssignedActivity assignedActivity = (WfAssignedActivity)(self.getObject());
    // level is a whole-number percentage, so 80 means 80 percent and fractions cannot be
    // expressed. relation should be one of the GT, LT, EQ, GTE or LTE strings.
    if( assignedActivity.tally(assignedActivity, WfTallyType.PERCENT, 
				 relation,  level,  eventToMatch)) {
      return eventToMatch;
    }

    return alternative;
  }

  /** 
   * WfTallyType.PERCENT vote tallying.
   * PERCENT relational validation is done by doing a relation
   * operation on the percent of the number of votes that each event
   * property value contains in <code>self</code> relative to
   * threshold.  This would be used to test for proportions of votes
   * reaching levels such as "80 % non passage"
   * <p>
   * percent(self,WfTally.GTE,80,events)
   * <p>
   * The return value is the Vector all event property values that satisfy the
   * proportional relationship.
   *
   * @param self  The ObjectReference of the WfAssignedActivity being tallied.
   * @param relation Relational operator "=", ">", "<", ">=", "<="
   * @param level Percentage of votes to be satisfied by eventToMatch in order
   * to be accepted
   * @param eventsToMatch A list of events to search for in <code>self</code>
   * @return  Returns the set of events whose percentage of votes satisfies
   * <code>relation</code> with respect to <code>level</code>
   * @exception  WfException  Any Workflow Exception.
   */
  public static Vector percent(ObjectReference self, String relation, int level
    , Vector eventsToMatch) 
    throws WfException {

    Vector resultEvents = new Vector ();

    WfAssignedActivity assignedActivity = (WfAssignedActivity)(self.getObject());
    // The same relation and level are applied to every event. Several events can pass at once, for
    // example with LT.
    Enumeration enu = eventsToMatch.elements();
    String eventToMatch = null;
    while(enu.hasMoreElements()) {
      eventToMatch = (String)enu.nextElement();

      if( assignedActivity.tally(
	  assignedActivity,WfTallyType.PERCENT, relation, level, eventToMatch)) {
	resultEvents.addElement(eventToMatch);
      }
    }
    
    return resultEvents;
  }


  /** 
   * WfTallyType.NUMBER vote tallying.
   * NUMBER relational validation is done by doing a relation operation on the
   * number of votes that 
   * <code>eventToMatch</code> contains in <code>self</code> relative to
   * <code>level</code>.
   * This would be most frequently used to compute the presence of a
   * minimum amount of a given vote as in
   *
   * number(self,WfTally.GT,1,"yes","no")
   *
   * @param self  The ObjectReference of the WfAssignedActivity being tallied.
   * @param relation Relational operator "=", ">", "<", ">=", "<="
   * @param level Number of votes to be satisfied by eventToMatch in order
   * to be accepted
   * @param eventToMatch  The event to match in <code>self</code> set of votes.
   * @param alternative   The event to be returned if eventToMatch does not
   * 			satisfy the relation.
   * @return  Returns  WfTallyType.NUMBER vote tally given <code>eventToMatch</code>.
   * @exception  WfException  Any Workflow Exception.
   */
  public static String number(ObjectReference self, String relation, int level
    , String eventToMatch, String alternative) 
    throws WfException {

    Vector votes = new Vector ();

    WfAssignedActivity assignedActivity = (WfAssignedActivity)(self.getObject());
    // Here level is a number of votes rather than a percentage.
    if(assignedActivity.tally(assignedActivity, WfTallyType.NUMBER, relation, level, eventToMatch)) {
      return eventToMatch;
    }

    return alternative;
  }


  /** 
   * WfTallyType.NUMBER vote tallying.
   * 
   * NUMBER relational validation is done by
   * doing a relation operation on the number of votes that each event
   * property value contains in <code>self</code> relative to
   * <code>level</code>.  This would be used to test for constraints
   * such as criteria like "2 no votes results in non passage"
   * <p>
   * number(self,WfTally.GTE,2,events)
   * <p>
   * The return value is the Vector of all event property values that satisfy the
   * cardinal relationship.
   *
   * @param self  The ObjectReference of the WfAssignedActivity being tallied.
   * @param relation Relational operator "=", ">", "<", ">=", "<="
   * @param level Number of votes to be satisfied by eventToMatch in order
   * to be accepted
   * @param eventsToMatch  A list of events to search for in <code>self</code>
   * @return  Returns 	the set of events whose number of votes satisfies
   * <code>relation</code> with respect to <code>level</code>
   * @exception  WfException  Any Workflow Exception.
   */
  public static Vector number(ObjectReference self, String relation, int level
    , Vector eventsToMatch) 
    throws WfException {

    Vector resultEvents = new Vector ();

    WfAssignedActivity assignedActivity = (WfAssignedActivity)(self.getObject());
    // The same relation and level are applied to each event. The result keeps the input order and
    // is empty when no event qualifies.
    Enumeration enu = eventsToMatch.elements();
    String eventToMatch = null;
    while(enu.hasMoreElements()) {
      eventToMatch = (String)enu.nextElement();
      if( assignedActivity.tally(
	 assignedActivity,WfTallyType.NUMBER, relation, level, eventToMatch)) {
	resultEvents.addElement(eventToMatch);
      }
    }
    
    return resultEvents;
  }

	// The current format carries no fields beyond the version.
	private boolean readVersion957977401221134810L(java.io.ObjectInput input,
		long version, boolean superCalled)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		return true;
	}

}

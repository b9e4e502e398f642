/*
 * Configuration specification that picks, for each master, the newest iteration that entered one
 * of a ranked list of lifecycle states no later than a cutoff derived from an as-matured date. The
 * states are stored as a single comma-joined string and split back into a list on every read.
 * appendSearchCriteria narrows a caller's query in the database with a subselect over lifecycle
 * history. process then rechecks each returned iteration's history in memory and keeps one
 * iteration per master. Both steps compute their cutoff with getAdjustedAsMaturedDate and match
 * history records on LCH_ACTION.
 */
package wt.vc.config;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.beans.PropertyChangeEvent;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.identity.IdentityFactory;
import wt.introspection.PropertyDisplayName;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleHistory;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.ObjectHistory;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.TimeZoneHelper;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.DateExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VcComparator;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * The annotation declares the two stored properties, asMaturedDate and asMaturedLifeCycleStates;
 * the list-based state methods below read and write the comma-joined string form.
 */
@GenAsObjectMappable(
        interfaces={ConfigSpec.class},
        properties={@com.ptc.windchill.annotations.metadata.GeneratedProperty(name="asMaturedDate", type=Timestamp.class, supportedAPI= SupportedAPI.PUBLIC),
                    @GeneratedProperty(name="asMaturedLifeCycleStates", type=String.class, supportedAPI=SupportedAPI.PUBLIC)
                    })
public class AsMaturedConfigSpec extends _AsMaturedConfigSpec {

    static final long serialVersionUID = 1L;

    // History action that marks entry into a lifecycle phase; both the query filter and the
    // in-memory filter match on it.
    private static final String LCH_ACTION = "Enter_Phase";
    private static final Logger logger = LogR.getLogger(AsMaturedConfigSpec.CLASSNAME);

    // Builds an instance and applies initialize, so a null date or null state list surfaces here
    // as a WTPropertyVetoException.
    public static AsMaturedConfigSpec newAsMaturedConfigSpec(Timestamp asMaturedDate, List<String> asMaturedLifeCycleStates) throws WTPropertyVetoException {
        AsMaturedConfigSpec instance = new AsMaturedConfigSpec ();

        instance.initialize(asMaturedDate, asMaturedLifeCycleStates);

        return instance;
    }

    // The date is stored before the state list is checked, so a null list vetoes only after the
    // date has already been set on the throwaway instance.
    protected void initialize(Timestamp asMaturedDate, List<String> asMaturedLifeCycleStates) throws WTPropertyVetoException {
        if ( asMaturedDate == null )
            throw new WTPropertyVetoException ("wt.fc.fcResource", "22", new Object[] {new PropertyDisplayName(CLASSNAME, "asMaturedDate")}, new PropertyChangeEvent(this, "asMaturedDate", null, null));

        setAsMaturedDate(asMaturedDate);

        if ( asMaturedLifeCycleStates == null )
            throw new WTPropertyVetoException ("wt.fc.fcResource", "22", new Object[] {new PropertyDisplayName(CLASSNAME, "asMaturedLifeCycleStates")}, new PropertyChangeEvent(this, "asMaturedLifeCycleStates", null, null));

        // An empty list passes the null check but leaves the stored state string untouched,
        // because setLifecycleStates only writes for non-empty lists.
        setLifecycleStates(asMaturedLifeCycleStates);

        if (logger.isDebugEnabled()) {
			logger.debug("AsMatured Date - " + asMaturedDate.toString());
	        if ( asMaturedLifeCycleStates != null && !asMaturedLifeCycleStates.isEmpty()) {
	            logger.debug("AsMatured LifeCycleStates....");
	            for ( int i = 0; i < asMaturedLifeCycleStates.size(); i++ )
	                logger.debug("LifeCycle State: " + asMaturedLifeCycleStates.get(i));
	        } else
	            logger.debug("AsMatured LifeCycleStates:  No states specified");
		}
    }

   // Joins the states with commas, so ["RELEASED","PROTOTYPE"] becomes "RELEASED,PROTOTYPE"; the
   // order is kept because it ranks the states later in process.
   public void setLifecycleStates(List<String> states) throws WTPropertyVetoException {

       StringBuilder sb = new StringBuilder();
       boolean firstItem = true;
       // A null or empty list does nothing, so the previously stored string remains in effect.
       if ( states != null && !states.isEmpty()) {
           for ( int i = 0; i < states.size(); i++) {

               if ( firstItem ) {
                   sb.append(states.get(i));
                   firstItem = false;
               } else {
                   sb.append(",");
                   sb.append(states.get(i));
               }
           }
           // getLifecycleStates splits on the same comma, so a list round-trips as long as no
           // state name itself contains a comma.
           setAsMaturedLifeCycleStates(sb.toString());
       }
    }

   // Returns a new list on each call; a null stored string gives an empty list, while an empty
   // string gives one empty entry, because String.split returns the whole input.
   public List<String> getLifecycleStates() {

       List states = new ArrayList();

       String lifecycleStates = getAsMaturedLifeCycleStates();

       if ( lifecycleStates != null ) {
           String values[] = lifecycleStates.split(",");
           for ( int i = 0; i < values.length; i++ )
        	   states.add(i, values[i]);
       }
       return states;
    }

    /**  Restricts the query to latest iterations of branches that entered one of the
         configured lifecycle states before the adjusted as-matured date.
     */
    @Override
    public QuerySpec appendSearchCriteria(QuerySpec searchCriteria) throws WTException, QueryException {

        // Both checks inspect only class index 0, which is the class the subselect and the outer
        // conditions are built against.
        if (searchCriteria == null || !LifeCycleManaged.class.isAssignableFrom(searchCriteria.getClassAt(0))) {
            throw new WTInvalidParameterException("wt.vc.config.configResource", "0", new Object[] { LifeCycleManaged.class.getName() });
        }

        if (searchCriteria == null || !Iterated.class.isAssignableFrom(searchCriteria.getClassAt(0))) {
            throw new ConfigException("wt.vc.config.configResource", "0", new Object[] { Iterated.class.getName() });
        }

        Class clazz = searchCriteria.getClassAt(0);
        int mainSpecIndex = 0;

        // Works on a clone so the caller's QuerySpec is not modified.
        QuerySpec querySpec = (QuerySpec) searchCriteria.clone();

        // An AND is added only when existing conditions end in a closing parenthesis; otherwise
        // the new branch condition is appended without a preceding AND.
        if ((querySpec.getConditionCount() > 0) && (querySpec.getWhere().endsWith(String.valueOf(')')))) {
            querySpec.appendAnd();
        }
        querySpec.setAdvancedQueryEnabled(true);

        // sub select returning the branch ids that matured in time
        QuerySpec subSelectSpec = new QuerySpec();
        try {
            // The "B" alias prefix keeps the subselect's table aliases from colliding with those
            // of the outer query. A veto here is swallowed, so the subselect proceeds with the
            // default settings.
            subSelectSpec.getFromClause().setAliasPrefix("B");
            subSelectSpec.setDescendantQuery(false);
        } catch (WTPropertyVetoException wtpve) {
        }

        // Indexes returned by addClassList are what the int arrays passed to appendWhere refer to,
        // so each condition is bound to the right table.
        final int ITERATED_CLASS_INDEX = subSelectSpec.addClassList(clazz, false);
        final int OBJECT_HISTORY_CLASS_INDEX = subSelectSpec.addClassList(ObjectHistory.class, false);
        final int LIFECYCLE_HISTORY_CLASS_INDEX = subSelectSpec.addClassList(LifeCycleHistory.class, false);

        // The subselect returns only branch ids, which the outer query matches with IN.
        ClassAttribute selectBranchID = new ClassAttribute(subSelectSpec.getClassAt(ITERATED_CLASS_INDEX), "iterationInfo.branchId");
        int[] iterationSelect = {ITERATED_CLASS_INDEX};
        subSelectSpec.appendSelect(selectBranchID, iterationSelect, false);

        // Joins each lifecycle history row through ObjectHistory to the iterated object, with
        // history on role B and the object on role A.
        subSelectSpec.appendWhere(new SearchCondition(LifeCycleHistory.class, "thePersistInfo.theObjectIdentifier.id",
                ObjectHistory.class, "roleBObjectRef.key.id"), new int[]{LIFECYCLE_HISTORY_CLASS_INDEX, OBJECT_HISTORY_CLASS_INDEX});
        subSelectSpec.appendAnd();
        subSelectSpec.appendWhere(new SearchCondition(clazz, "thePersistInfo.theObjectIdentifier.id",
                ObjectHistory.class, "roleAObjectRef.key.id"), new int[]{ITERATED_CLASS_INDEX, OBJECT_HISTORY_CLASS_INDEX});
        subSelectSpec.appendAnd();

        Date asMaturedDateAtMidnightClientZone = getAdjustedAsMaturedDate();

        // Strictly earlier than the adjusted cutoff; process instead accepts stamps equal to the
        // cutoff.
        subSelectSpec.appendWhere(new SearchCondition(new ClassAttribute(LifeCycleHistory.class,
                "thePersistInfo.createStamp"), "<",
                DateExpression.newExpression(asMaturedDateAtMidnightClientZone)), new int[]{LIFECYCLE_HISTORY_CLASS_INDEX});
        subSelectSpec.appendAnd();
        subSelectSpec.appendWhere(new SearchCondition(LifeCycleHistory.class, "action", "=", LCH_ACTION), new int[]{LIFECYCLE_HISTORY_CLASS_INDEX});

        // The configured states feed the IN list below in stored order, though order has no effect
        // on the SQL.
        List configuredLCStates  = this.getLifecycleStates();

        // convert List to String array
        String[] lcStates = new String[configuredLCStates.size()];
        lcStates = (String[]) configuredLCStates.toArray(lcStates);

        subSelectSpec.appendAnd();
        // The state column is qualified with the subselect's own alias for the history table.
        ClassAttribute ca = new ClassAttribute(LifeCycleHistory.class, "state", subSelectSpec.getFromClause().getAliasAt(LIFECYCLE_HISTORY_CLASS_INDEX));
        subSelectSpec.appendWhere(new SearchCondition(ca, "IN", new ArrayExpression(lcStates)), new int[]{LIFECYCLE_HISTORY_CLASS_INDEX});

        ClassAttribute branchID = new ClassAttribute(querySpec.getClassAt(0), "iterationInfo.branchId");
        int[] mainWhere = {mainSpecIndex};

        SubSelectExpression subSelectExpression = new SubSelectExpression(subSelectSpec);
        // Selects every iteration whose branch entered a configured state in time; the extra
        // condition from VersionControlHelper is then applied to the main class at index 0.
        querySpec.appendWhere(new SearchCondition(branchID, "IN", subSelectExpression), mainWhere);
        querySpec.appendAnd();
        querySpec.appendWhere(VersionControlHelper.getSearchCondition(clazz, true), mainWhere);
        if (logger.isDebugEnabled() ) {
            logger.debug("QuerySpec - " + querySpec.toString());
        }
        return querySpec;
    }

    // The stored asMaturedDate is read as a UTC local date-time, shifted to the server zone,
    // then taken as the same local time in the client zone and moved forward by one day.
    private Date getAdjustedAsMaturedDate() throws WTException {

        // The server zone comes from the current WTContext and the client zone from
        // TimeZoneHelper; both feed the shifts below.
        ZoneId serverZone =  WTContext.getContext().getTimeZone().toZoneId();
        ZoneId clientZone =  TimeZoneHelper.getTimeZone().toZoneId();
        ZoneId timezoneUTC = ZoneId.of("UTC");

        if ( logger.isDebugEnabled() ) {
            logger.debug("The serverZone is: " + serverZone);
            logger.debug("The clientZone is: " + clientZone);
        }

        // Takes the wall-clock fields of the stored Timestamp and labels them UTC, without
        // converting them.
        ZonedDateTime asMaturedDateEnteredAdjustedToUTC = this.getAsMaturedDate().toLocalDateTime().atZone(timezoneUTC);
        ZonedDateTime asMaturedDateEnteredAdjustedToRemoteServerZone = asMaturedDateEnteredAdjustedToUTC.withZoneSameInstant(serverZone);
        // Example: stored 00:00 read as 00:00 UTC becomes 02:00 in a UTC+2 server zone, is
        // relabelled 02:00 in a UTC-5 client zone (07:00 UTC), and is then moved to the next day.
        ZonedDateTime asMaturedDateEnteredAdjustedToMidnightAtLocalZone = asMaturedDateEnteredAdjustedToRemoteServerZone.withZoneSameLocal(clientZone).plusDays(1L);

        // The Date carries the instant of the client-zone value, so the query and process compare
        // stamps against the same point in time.
        Date asMaturedDateAtMidnightClientZone = Date.from(asMaturedDateEnteredAdjustedToMidnightAtLocalZone.toInstant());
        if ( logger.isDebugEnabled() ) {
            logger.debug("original asMaturedDate: " + asMaturedDateEnteredAdjustedToUTC);
            logger.debug("original AsMaturedDate in server zone: " + asMaturedDateEnteredAdjustedToRemoteServerZone);
            logger.debug("asMaturedDateAtMidnightClientZone: " + asMaturedDateEnteredAdjustedToMidnightAtLocalZone);
            logger.debug("adjustedAsMaturedDate: " + asMaturedDateAtMidnightClientZone);
        }

        return asMaturedDateAtMidnightClientZone;
    }

    @Override
    public QueryResult process(QueryResult queryResult) throws WTException {

        // A null or empty result is returned as is, without computing the cutoff.
        if (queryResult == null || !queryResult.hasMoreElements()) {
            return queryResult;
        }

        // Read once, so the debug check does not repeat inside the selection loop.
        boolean logMessages = logger.isDebugEnabled();

        //  Latest time at which entering one of the configured states still counts.
        Date lastEnterPhaseDate = getAdjustedAsMaturedDate();

        // Hash map with the master as the key,
        // and the value is a hash map whose key is the lc state,
        // and value is a list of Iterateds with that same state
        // and the same master.
        Map<Mastered, Map<String, ArrayList<Iterated>>> masterToIterationsMap = new HashMap();

        // Collects one chosen iteration per master and becomes the returned QueryResult.
        ObjectVector resultVector = new ObjectVector();

        Enumeration resultsEnum = queryResult.getEnumeration();
        Object resultObj = null;

        while (resultsEnum.hasMoreElements()) {
            resultObj = resultsEnum.nextElement();

            // Any element that is not both Iterated and LifeCycleManaged aborts the whole call
            // with a ConfigException.
            if (!(resultObj instanceof Iterated) || !(resultObj instanceof LifeCycleManaged) )
                throw new ConfigException("wt.vc.config.configResource", "1", new Object[] { "results", Iterated.class.getName() + ", " + LifeCycleManaged.class.getName()});

            if (WorkInProgressHelper.isWorkingCopy((Workable) resultObj)) {
                // working copies are skipped
                continue;
            }
            //  Got this object, it is an Iterated and not a working copy,  check its states

            QueryResult historiesEnum;
           
            // For every configured state the full history is fetched again, so each result costs
            // one service call per state.
            ListIterator listIter = this.getLifecycleStates().listIterator();

            while (listIter.hasNext()) {
                String state = (String) listIter.next();
                historiesEnum = LifeCycleHelper.service.getHistory((LifeCycleManaged) resultObj);
             
                if ( historiesEnum != null && historiesEnum.size() > 0 ) {
                    while (historiesEnum.hasMoreElements()) {
                        // Get the LifeCycleHistory object
                        LifeCycleHistory history = (LifeCycleHistory) historiesEnum.nextElement();

                        // Get the historical (target) state name
                        State targetState = history.getState();

                        // Get the createStamp date of this historical record
                        Timestamp createStamp = history.getPersistInfo().getCreateStamp();

                        // A record qualifies when its state name equals the configured state, its
                        // action is Enter_Phase, and its create stamp is not after the cutoff.
                        if (( targetState != null ) && ( state.equals(targetState.toString()) ) &&
                                (LCH_ACTION.equals(history.getAction()) ) &&
                                (createStamp !=  null ) &&
                                (!createStamp.after(lastEnterPhaseDate))) {
                            // The break stops after the first qualifying record, so an iteration
                            // is filed at most once per state, though it can appear under several
                            // states.
                            addIterationToMasterToIterationsMap(masterToIterationsMap,(Iterated) resultObj, state);
                            break;
                        }
                    }
                }
            }
        }

        // For each master, keep the latest iteration of the first configured state that has any

        for (Map.Entry<Mastered, Map<String, ArrayList<Iterated>>> currentMasterWithIterations : masterToIterationsMap.entrySet()) {

            // Maps each state to the qualifying iterations of this master.
            Map<String, ArrayList<Iterated>> maturityStatesForIterations = currentMasterWithIterations.getValue();

            // states are tried in the order they were configured

            ListIterator listIter = this.getLifecycleStates().listIterator();

            // States earlier in the configured list win: with "RELEASED,PROTOTYPE", a master
            // holding A.2 under PROTOTYPE and A.1 under RELEASED yields A.1.
            while (listIter.hasNext()) {
                String matureLCState = (String) listIter.next();

                // Masters that reach this loop always have at least one non-empty list, because
                // entries are created only when an iteration is added.
                ArrayList iterationsWithCurrentMatureState = maturityStatesForIterations.get(matureLCState);

                // found the latest Iteration for this part which has this state
                if ((iterationsWithCurrentMatureState != null) && (!iterationsWithCurrentMatureState.isEmpty())) {
                    // newest iteration first
                    Collections.sort(iterationsWithCurrentMatureState, new VcComparator.Descending());
                    // After the descending sort, the element at index 0 is the newest qualifying
                    // iteration for this state.
                    Iterated latestIteration = (Iterated) iterationsWithCurrentMatureState.get(0);
                    resultVector.addElement(latestIteration);
                    if ( logMessages )
                    	logger.debug("Found latest iteration " + IdentityFactory.getDisplayIdentifier(latestIteration) + " with maturity state "
                            + ((LifeCycleManaged) latestIteration).getState().getState()
                            + " at or prior to maturity date " + this.getAsMaturedDate() + " for part master "
                            + IdentityFactory.getDisplayIdentifier(currentMasterWithIterations.getKey()));
                    // The break keeps each master to a single result.
                    break;
                }
            }
        }

        // Result order follows HashMap iteration over masters, so it is not defined.
        return new QueryResult(resultVector);
    }

    // Groups the iteration first by its master and then by the state it entered, creating the
    // inner map and list on first use.
    private void addIterationToMasterToIterationsMap(Map<Mastered, Map<String, ArrayList<Iterated>>> masterToIterationsMap,
            Iterated newIteration, String enteredState) {

        // Iterations of the same master share one entry only as far as their Mastered objects
        // compare equal as map keys.
        Mastered mastered = newIteration.getMaster();
        Map<String, ArrayList<Iterated>> currentInfoStates = masterToIterationsMap.get(mastered);

        if (currentInfoStates == null) {
            currentInfoStates = new HashMap();
            currentInfoStates.put(enteredState, new ArrayList<Iterated>());
            currentInfoStates.get(enteredState).add(newIteration);
            masterToIterationsMap.put(mastered, currentInfoStates);
        } else {
            // An existing list is appended to, so several iterations of one master can accumulate
            // under the same state.
            if (currentInfoStates.containsKey(enteredState)) {
                currentInfoStates.get(enteredState).add(newIteration);
            } else {
                currentInfoStates.put(enteredState, new ArrayList<Iterated>());
                currentInfoStates.get(enteredState).add(newIteration);
            }
        }

        if ( logger.isDebugEnabled() ) {
            logger.debug("Found iteration " + IdentityFactory.getDisplayIdentifier(newIteration) + " with maturity state "
                    + ((LifeCycleManaged) newIteration).getState().getState() + " at or prior to maturity date "
                    + this.getAsMaturedDate() + " for part master " + IdentityFactory.getDisplayIdentifier(mastered));
        }
    }

    // Returns null, so this spec provides no relational form.
    public Object getRelationalConfigSpec() throws WTException {
        return null;
    }

    // Converts the configured state names to State values in list order through State.toState.
    public State[] getMatureLCStatesAsArray() {
        List states = this.getLifecycleStates();
        State[] matureLCStates = new State[states.size()];
        final ListIterator listIter = states.listIterator();
        // The inner loop consumes every name on its first pass, so the outer loop body runs only
        // once and an empty list yields an empty array.
        while (listIter.hasNext()) {
            for (int i = 0; i < matureLCStates.length; i++)
                matureLCStates[i] = State.toState((String) listIter.next());
        }
        return matureLCStates;
    }
}

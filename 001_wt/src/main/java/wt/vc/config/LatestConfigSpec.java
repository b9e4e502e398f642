/*
 * Picks, for each master, one iteration fit for the session principal, in two stages.
 * appendSearchCriteria narrows a query with a version-control condition, drops private working
 * copies unless they are already filtered, and lets each registered InUseDelegate add a condition
 * for the caller. process then reduces the rows to one iteration per master reference. It uses
 * delegate in-use answers to decide which rows are eligible, and shouldReplace to rank the rest.
 * The spec has no fields, so its externalized form is only a version number.
 */
package wt.vc.config;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.org.WTPrincipal;
import wt.pds.PDSObjectInput;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.series.Series;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

public final class LatestConfigSpec
    implements ConfigSpec, Externalizable
{

    private static final String RESOURCE = "wt.vc.config.configResource";
    private static final String CLASSNAME = LatestConfigSpec.class.getName();

    /**
     * @serial
     */
    static final long serialVersionUID = 1L;

    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    protected static final long OLD_FORMAT_VERSION_UID = 5568152704980317675L;

    /* Externalization infrastructure */
    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // Only the version is written, because the class has no fields. Both accepted versions
        // therefore read nothing after it.
        long serialVerUID = EXTERNALIZATION_VERSION_UID;
        output.writeLong(serialVerUID);
     }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long serialVerUID = input.readLong();
        readVersion(this, input, serialVerUID, false, false);
    }

    /**
     * The current version reads nothing more. Any other version goes through readOldVersion. For a
     * PDSObjectInput stream, a rewrite of the stored blob is then requested.
     */
    protected boolean readVersion(LatestConfigSpec theLatestConfigSpec, ObjectInput input, long serialVerUID, boolean forceReadOfVersion, boolean superAlreadyRead)
        throws IOException, ClassNotFoundException
    {
        if (serialVerUID == EXTERNALIZATION_VERSION_UID) //957977401221134810
        {
            return readVersion957977401221134810L(input, serialVerUID, superAlreadyRead);
        }

        boolean skip = readOldVersion(input, serialVerUID, forceReadOfVersion, superAlreadyRead);
        if(input instanceof PDSObjectInput)
        {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return skip;
    }

    /**
     * The old format also has no field data, so it is accepted as is. Any other version throws
     * InvalidClassException.
     */
    private boolean readOldVersion(ObjectInput input, long serialVerUID, boolean forceReadOfVersion, boolean superAlreadyRead)
        throws IOException, ClassNotFoundException
    {
        if (serialVerUID == OLD_FORMAT_VERSION_UID) //5568152704980317675
        {
           return true;
        }

        throw new InvalidClassException(CLASSNAME, (new StringBuilder("Local class not compatible: stream classdesc externalizationVersionUID=")).append(serialVerUID).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }

    /* End version control infrastructure */


    private static final String CLOSE_PAREN;
    /**
     * appendSearchCriteria uses this to see whether the existing where clause ends with a closed
     * group of conditions.
     */
    static
    {
        CLOSE_PAREN = String.valueOf(')');
    }

    /**
     * Requires a non-null search whose first class is Iterated; otherwise it throws
     * ConfigException with key "0" and the Iterated class name. Conditions are added to a clone of
     * search, and the clone is returned.
     */
    public QuerySpec appendSearchCriteria(QuerySpec search)
        throws WTException, QueryException
    {
        Class iterClass = search != null ? search.getClassAt(0) : null;
        if(search != null && Iterated.class.isAssignableFrom(iterClass))
        {
            QuerySpec configSpecsearch = (QuerySpec)search.clone();
            // An AND is placed before the new condition only when conditions already exist and the
            // where text ends in a closing parenthesis.
            if(configSpecsearch.getConditionCount() > 0 && configSpecsearch.getWhere().endsWith(CLOSE_PAREN))
                configSpecsearch.appendAnd();
            SearchCondition sc = VersionControlHelper.getSearchCondition(iterClass, true);
            configSpecsearch.appendSearchCondition(sc);
            // For Workable classes, private working copies are excluded unless ConfigHelper
            // reports that the query already filters them.
            if(Workable.class.isAssignableFrom(configSpecsearch.getClassAt(0)) && !ConfigHelper.hasFilteredPrivateWorkingCopies(configSpecsearch))
            {
                configSpecsearch.appendAnd();
                sc = WorkInProgressHelper.getSearchCondition(configSpecsearch.getClassAt(0), WorkInProgressState.PRIVATE_WORKING, false);
                configSpecsearch.appendWhere(sc, new int[] {
                    0
                });
            }
            // Each delegate for the queried class adds its own condition for the caller after an
            // AND, so all of those conditions must hold together. With no delegates, no condition
            // is added.
            WTPrincipal caller = SessionHelper.manager.getPrincipal();
            InUseDelegate delegates[] = (new InUseDelegateFactory()).getInUseDelegates(iterClass);
            InUseDelegate delegateList[] = delegates;
            int delegateCount = delegateList.length;
            for(int index = 0; index < delegateCount; index++)
            {
                InUseDelegate delegate = delegateList[index];
                configSpecsearch.appendAnd();
                delegate.filterInUseByPrincipal(configSpecsearch, caller);
            }

            return configSpecsearch;
        } else
        {
            throw new ConfigException("wt.vc.config.configResource", "0", new Object[] {
                Iterated.class.getName()
            });
        }
    }


    /**
     * Null or empty input is returned as given. Otherwise every element must be Iterated, or the
     * cast fails. The result holds one iteration per master reference, in HashMap value order
     * rather than input order.
     */
    public QueryResult process(QueryResult config)
        throws WTException
    {
      if (config == null) {
        return config;
      }
      else if (!config.hasMoreElements()) {
        return config;
      }
      else {
        // The capacity is chosen so that config.size() entries fit under the default 0.75 load
        // factor; 30 results give 30/0.75+1 = 41.
        Map nidToApplicableCheckedInObjectMap = new HashMap((int)((double)config.size() / 0.75D + 1.0D));
        WTPrincipal caller = SessionHelper.manager.getPrincipal(); //get the caller (user here)
        Map classToInUseDelegatesMap = new HashMap();
        Iterated checkedIn;
        ObjectReference nid;
        while (config.hasMoreElements()) {
          checkedIn = (Iterated)config.nextElement();
          nid = checkedIn.getMasterReference();
          // Each entry holds the best candidate so far for the master, followed by that
          // candidate's in-use flag and its in-use-by-caller flag.
          Object [] applicableApobjinfo = (Object [])nidToApplicableCheckedInObjectMap.get(nid);
          boolean useStoredValue;
          Iterated storedObject;
          boolean storedIterationIsInUseValue;
          boolean storedIterationIsInUseByPrincipalValue;

          if (applicableApobjinfo != null) {
            useStoredValue = true;
            storedObject = (Iterated)applicableApobjinfo[0];
            storedIterationIsInUseValue = ((Boolean)applicableApobjinfo[1]).booleanValue();
            storedIterationIsInUseByPrincipalValue = ((Boolean)applicableApobjinfo[2]).booleanValue();
          }
          else {
            useStoredValue = false;
            storedObject = null;
            storedIterationIsInUseValue = false;
            storedIterationIsInUseByPrincipalValue = false;
          }
          // Delegate arrays are cached by concrete class for this call only, so the factory lookup
          // runs once per class present in the result.
          InUseDelegate inUseDelegate[] = (InUseDelegate[])classToInUseDelegatesMap.get(checkedIn.getClass());
          if (inUseDelegate == null) { //only get delegates for this class type once
            InUseDelegateFactory imidelegatefactory = new InUseDelegateFactory();
            inUseDelegate = imidelegatefactory.getInUseDelegates(checkedIn);
            classToInUseDelegatesMap.put(checkedIn.getClass(), inUseDelegate); //cache the delegate by class type
          }

          //check to see all the iterations inUseInfo
          boolean checkedInIterationIsInUseByPrincipal = false;
          boolean checkedInIterationIsInUseValue = false;
          // In-use answers are ORed together, and the caller check starts at the first delegate
          // that reports in use. With delegates A then B where only B reports in use, A is never
          // asked about the caller.
          for (int i = 0; i < inUseDelegate.length; i++) {
            checkedInIterationIsInUseValue = checkedInIterationIsInUseValue || inUseDelegate[i].iterationIsInUse(checkedIn); //is this iteration in use
            if (checkedInIterationIsInUseValue) {
              checkedInIterationIsInUseByPrincipal = checkedInIterationIsInUseByPrincipal || inUseDelegate[i].iterationIsInUseByPrincipal(checkedIn, caller); //is this iteration in use by the caller
            }
          }

          // if the stored iteration is in use by the caller and the checkedIn is not, skip
          if (storedIterationIsInUseByPrincipalValue && !checkedInIterationIsInUseByPrincipal) {
            continue;
          }
          // if the checkedIn is in use by another, skip
          if (checkedInIterationIsInUseValue && !checkedInIterationIsInUseByPrincipal) {
            continue;
          }
          // compare with the stored iteration unless only the checkedIn is in use by the caller
          if (useStoredValue && (!checkedInIterationIsInUseByPrincipal || storedIterationIsInUseByPrincipalValue)) {
            // shouldReplace gets the stored iteration first and returns true when it ranks below
            // checkedIn, so the higher-ranked iteration stays in the map.
            if (shouldReplace(storedObject, checkedIn)) {
              nidToApplicableCheckedInObjectMap.put(nid, new Object[] {
                  checkedIn,
                  new Boolean(checkedInIterationIsInUseValue),
                  new Boolean(checkedInIterationIsInUseByPrincipal)
              });
            }
          } else {
            // This branch runs for the first row of a master. It also runs when the row is in use
            // by the caller but the stored one is not, and then the caller's iteration wins
            // whatever the version order.
            nidToApplicableCheckedInObjectMap.put(nid, new Object[] {
                checkedIn,
                new Boolean(checkedInIterationIsInUseValue),
                new Boolean(checkedInIterationIsInUseByPrincipal)
            });
          }
        }

        config.reset();
        ObjectVector applicableCheckedIn = new ObjectVector();
        Object objInfo[];
        // The loop body is empty: each step adds, in the update clause, only the iteration from
        // the stored array and drops its flags.
        for (Iterator iterator = nidToApplicableCheckedInObjectMap.values().iterator(); iterator.hasNext(); applicableCheckedIn.addElement(objInfo[0])) {
          objInfo = (Object [])iterator.next();
        }

        return new QueryResult(applicableCheckedIn);
      }
    }

    /**
     * Each call wraps this spec in a new RelationalConfigSpecBridge.
     */
    public RelationalConfigSpecBridge getRelationalConfigSpec()
        throws WTException
    {
        return new RelationalConfigSpecBridge(this);
    }

    /**
     * Returns true when testIt ranks below objInMapAtNid. For Versioned objects, version series is
     * compared first. At the same version, for OneOffVersioned objects, a non-one-off ranks below
     * a one-off, and two one-offs compare by one-off series. Iteration series is compared next,
     * then creation time. testIt is cast to the type that objInMapAtNid was checked against, so
     * the two must be of matching kinds.
     */
    static boolean shouldReplace(Iterated testIt, Iterated objInMapAtNid)
        throws WTException
    {
        if(objInMapAtNid instanceof Versioned)
        {
            Series storedObjectIterationSeries = ((Versioned)objInMapAtNid).getVersionIdentifier().getSeries();
            Series testSeries = ((Versioned)testIt).getVersionIdentifier().getSeries();
            if(testSeries.lessThan(storedObjectIterationSeries))
                return true;
            if(!testSeries.equals(storedObjectIterationSeries))
                return false;
            if(objInMapAtNid instanceof OneOffVersioned)
            {
                boolean storedIsAOneOff = VersionControlHelper.isAOneOff((OneOffVersioned)objInMapAtNid);
                boolean testIsAOneOff = VersionControlHelper.isAOneOff((OneOffVersioned)testIt);
                if(storedIsAOneOff && !testIsAOneOff)
                    return true;
                if(testIsAOneOff && !storedIsAOneOff)
                    return false;
                if(testIsAOneOff && storedIsAOneOff)
                {
                    storedObjectIterationSeries = ((OneOffVersioned)objInMapAtNid).getOneOffVersionIdentifier().getSeries();
                    testSeries = ((OneOffVersioned)testIt).getOneOffVersionIdentifier().getSeries();
                    if(testSeries.lessThan(storedObjectIterationSeries))
                        return true;
                    if(!testSeries.equals(storedObjectIterationSeries))
                        return false;
                }
            }
        }
        // Example: testIt at iteration 2 and objInMapAtNid at iteration 3 of the same version
        // gives true.
        Series storedObjectOneOffIterationSeries = objInMapAtNid.getIterationIdentifier().getSeries();
        Series testOneOffSeries = testIt.getIterationIdentifier().getSeries();
        if(testOneOffSeries.lessThan(storedObjectOneOffIterationSeries))
            return true;
        if(!testOneOffSeries.equals(storedObjectOneOffIterationSeries))
        {
            return false;
        } else
        {
            Timestamp storedObjectCreateStamp = PersistenceHelper.getCreateStamp(objInMapAtNid);
            java.sql.Timestamp testCreateStamp = PersistenceHelper.getCreateStamp(testIt);
            // When iteration series are equal, the earlier creation stamp ranks lower.
            if(testCreateStamp.before(storedObjectCreateStamp))
                return true;
            if(testCreateStamp.after(storedObjectCreateStamp))
                return false;
            // When the stamps are equal too, testIt ranks lower only if it is objInMapAtNid's
            // predecessor. When there is no predecessor, the result is false.
            return VersionControlHelper.hasPredecessor(objInMapAtNid) && objInMapAtNid.getIterationInfo().getPredecessor().getObjectId().equals(PersistenceHelper.getObjectIdentifier(testIt));
        }
    }

    /**
     * The current format carries no fields, so nothing is read.
     */
    private boolean readVersion957977401221134810L(ObjectInput input, long serialVerUID, boolean superAlreadyRead)
        throws IOException, ClassNotFoundException
    {
        return true;
    }

}

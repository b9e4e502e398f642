/*
 * Reduces Iterated query results to the iteration with the greatest iteration series on each
 * branch. With checkedOutFiltered set, both the query and the post-processing also drop originals
 * that the session principal has replaced. These are originals with a working copy the principal
 * has checked out, or with a session-edited successor the principal owns, so the principal's own
 * edit shows in their place. appendSearchCriteria shapes the database query, and process filters
 * the returned rows in memory. The flag is the only state, and it is externalized after the
 * version number.
 */
package wt.vc.config;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.query.ExistsExpression;
import wt.query.KeywordExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.TableExpression;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

public class MultipleOwnershipIndependentLatestConfigSpec
    implements ConfigSpec, Externalizable
{
    private static final String RESOURCE = "wt.vc.config.configResource";
    private static final String CLASSNAME = MultipleOwnershipIndependentLatestConfigSpec.class.getName();

    private boolean checkedOutFiltered;

    /**
     * @serial
     */
    static final long serialVersionUID = 1L;

    public static final long EXTERNALIZATION_VERSION_UID = 1092628114237359580L;

    protected static final long OLD_FORMAT_VERSION_UID = -1975095844451924876L;

    /* Externalization infrastructure */
    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // The layout is the version as a long, then the flag as a boolean; both accepted versions
        // read the boolean back.
        long serialVerUID = EXTERNALIZATION_VERSION_UID;
        output.writeLong(serialVerUID);
        output.writeBoolean(checkedOutFiltered);
     }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long serialVerUID = input.readLong();
        readVersion(this, input, serialVerUID, false, false);
    }

    /**
     * The current version reads the flag directly. Any other version goes through readOldVersion.
     * For a PDSObjectInput stream, a rewrite of the stored blob is then requested.
     */
    protected boolean readVersion(MultipleOwnershipIndependentLatestConfigSpec theMultipleOwnershipIndependentLatestConfigSpec, ObjectInput input, long serialVerUID, boolean forceReadOfVersion, boolean superAlreadyRead)
        throws IOException, ClassNotFoundException
    {
        if (serialVerUID == EXTERNALIZATION_VERSION_UID) //1092628114237359580
        {
            return readVersion1092628114237359580L(input, serialVerUID, superAlreadyRead);
        }

        boolean skip = readOldVersion(input, serialVerUID, forceReadOfVersion, superAlreadyRead);
        if(input instanceof PDSObjectInput)
        {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return skip;
    }

    /**
     * The old format has the same single-boolean layout, so it also restores the flag. Any other
     * version throws InvalidClassException and leaves the flag unchanged.
     */
    private boolean readOldVersion(ObjectInput input, long serialVerUID, boolean forceReadOfVersion, boolean superAlreadyRead)
        throws IOException, ClassNotFoundException
    {
        if (serialVerUID == OLD_FORMAT_VERSION_UID) //-1975095844451924876
        {
            checkedOutFiltered = input.readBoolean();
            return true;
        }

        throw new InvalidClassException(CLASSNAME, (new StringBuilder("Local class not compatible: stream classdesc externalizationVersionUID=")).append(serialVerUID).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }

    /* End version control infrastructure */

    public boolean isCheckedOutFiltered()
    {
        return checkedOutFiltered;
    }

    /**
     * Both appendSearchCriteria and process read this flag, so changing it between those two calls
     * makes them filter differently.
     */
    public void setCheckedOutFiltered(boolean checkedOutFiltered)
    {
        this.checkedOutFiltered = checkedOutFiltered;
    }

    /**
     * Used to detect an existing where clause that ends with a closed group and needs an AND
     * before more conditions.
     */
    private static final String CLOSE_PAREN;
    static
    {
        CLOSE_PAREN = String.valueOf(')');
    }

    /**
     * Requires a non-null search whose first class is Iterated; otherwise it throws
     * ConfigException with key "0". Conditions go onto a clone of search, and the clone is
     * returned.
     */
    public QuerySpec appendSearchCriteria(QuerySpec search)
        throws WTException, QueryException
    {
        if(search != null && Iterated.class.isAssignableFrom(search.getClassAt(0)))
        {
            QuerySpec configSpecsearch = (QuerySpec)search.clone();
            if(configSpecsearch.getConditionCount() > 0 && configSpecsearch.getWhere().endsWith(CLOSE_PAREN))
                configSpecsearch.appendAnd();
            // The version condition is built for Iterated and applied to the class at index 0,
            // whatever subclass is queried.
            SearchCondition sc = VersionControlHelper.getSearchCondition(Iterated.class, true);
            configSpecsearch.appendWhere(sc, new int[] {
                0
            });
            if(Workable.class.isAssignableFrom(configSpecsearch.getClassAt(0)) && !ConfigHelper.hasFilteredPrivateWorkingCopies(configSpecsearch))
            {
                configSpecsearch.appendAnd();
                sc = WorkInProgressHelper.getSearchCondition(configSpecsearch.getClassAt(0), WorkInProgressState.PRIVATE_WORKING, false);
                configSpecsearch.appendWhere(sc, new int[] {
                    0
                });
            }
            // The checked-out filter is driven by the primary class, while the earlier conditions
            // use the class at index 0.
            Class iterClass = search.getPrimaryClass();
            // Workable is tested first, so a class that is both Workable and
            // SessionEditedIteration gets only the lock condition.
            if(isCheckedOutFiltered() && (Workable.class.isAssignableFrom(iterClass) || SessionEditedIteration.class.isAssignableFrom(iterClass)))
            {
                configSpecsearch.appendAnd();
                if(Workable.class.isAssignableFrom(iterClass))
                {
                    SearchCondition newSC = null;
                    // Adds NOT (locker id = principal id AND checkout state = CHECKED_OUT). This
                    // hides the originals that the session principal has checked out.
                    configSpecsearch.appendNot();
                    configSpecsearch.appendOpenParen();
                    newSC = new SearchCondition(Workable.class, "lock.locker.key.id", "=", PersistenceHelper.getObjectIdentifier(SessionHelper.getPrincipal()).getId());
                    configSpecsearch.appendWhere(newSC, new int[] {
                        0
                    });
                    configSpecsearch.appendAnd();
                    newSC = new SearchCondition(Workable.class, "checkoutInfo.state", "=", WorkInProgressState.CHECKED_OUT);
                    configSpecsearch.appendWhere(newSC, new int[] {
                        0
                    });
                    configSpecsearch.appendCloseParen();
                } else
                {
                    // Builds NOT EXISTS over a subquery, which is why advanced query mode is
                    // turned on first. The subquery finds rows of the same class whose predecessor
                    // is the outer row and whose session owner is the principal. Outer iterations
                    // that the principal is editing in session are hidden this way.
                    configSpecsearch.setAdvancedQueryEnabled(true);
                    configSpecsearch.appendNot();
                    QuerySpec subquery = new QuerySpec();
                    subquery.appendClassList(iterClass, false);
                    try
                    {
                        // The "anti" alias prefix keeps the inner table of the same class apart
                        // from the outer one.
                        subquery.getFromClause().setAliasPrefix("anti");
                    }
                    catch (WTPropertyVetoException e)
                    {
                        // A veto of the alias prefix is rethrown as WTException.
                        throw new WTException(e);
                    }
                    // The inner table takes the outer table's descendant setting, so both cover
                    // the same subclasses.
                    subquery.getFromClause().getTableExpressionAt(0).setDescendantsIncluded(configSpecsearch.getFromClause().getTableExpressionAt(0).isDescendantsIncluded());
                    // EXISTS tests only whether a row exists, so the subquery selects NULL.
                    subquery.appendSelect(KeywordExpression.NULL, 0, true);
                    TableExpression tex[] = {
                        subquery.getFromClause().getTableExpressionAt(0), configSpecsearch.getFromClause().getTableExpressionAt(0)
                    };
                    String alias[] = {
                        subquery.getFromClause().getAliasAt(0), configSpecsearch.getFromClause().getAliasAt(0)
                    };
                    // The first table and alias are the inner ones, so the condition reads: inner
                    // predecessor id equals outer object id.
                    SearchCondition predecessorCondition = new SearchCondition(iterClass, "iterationInfo.predecessor.key.id", iterClass, "thePersistInfo.theObjectIdentifier.id");
                    subquery.appendWhere(predecessorCondition, tex, alias);
                    subquery.appendAnd();
                    TableExpression subqueryTables[] = {
                        subquery.getFromClause().getTableExpressionAt(0)
                    };
                    String subqueryAliases[] = {
                        subquery.getFromClause().getAliasAt(0)
                    };
                    // The owner condition is bound to the inner table only.
                    SearchCondition sessionOwnerCondition = new SearchCondition(iterClass, "sessionOwner.key.id", "=", PersistenceHelper.getObjectIdentifier(SessionHelper.getPrincipal()).getId());
                    subquery.appendWhere(sessionOwnerCondition, subqueryTables, subqueryAliases);
                    configSpecsearch.appendWhere(new ExistsExpression(subquery), new int[] {
                        0
                    });
                }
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
     * Null or empty input is returned as given. Rows are grouped by branch identifier, and the
     * greatest iteration series is kept. For iterations 1, 3, 2 on one branch, 3 remains. On equal
     * series, the row seen first stays.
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
        // Sized for the default 0.75 load factor; 3 results give 3/0.75+1 = 5.
        Map nidToApplicableCheckedInObjectMap = new HashMap((int)((double)config.size() / 0.75D + 1.0D));
        while (config.hasMoreElements()) {
          Iterated checkedIn = (Iterated)config.nextElement();
          Long nid;
          nid = new Long(checkedIn.getBranchIdentifier());
          Iterated storedObject = (Iterated)nidToApplicableCheckedInObjectMap.get(nid);
          if (storedObject == null) //no object was found, to save the checkedIn
            nidToApplicableCheckedInObjectMap.put(nid, checkedIn);
          else //then need to check to see is this checkedin should replace the current stored one
            if (storedObject.getIterationIdentifier().getSeries().lessThan(checkedIn.getIterationIdentifier().getSeries()))
              nidToApplicableCheckedInObjectMap.put(nid, checkedIn);
        }

        config.reset();
        if (isCheckedOutFiltered()) {
          WTPrincipalReference sessionUserRef = SessionHelper.manager.getPrincipalReference();
          WTPrincipal sessionUser = SessionHelper.manager.getPrincipal();
          // Indexes each kept iteration by its object identifier, with the branch map entry as the
          // value. A predecessor key can then be traced back to the branch that must be removed.
          Map oidToApplicableCheckedInObjectMap = new HashMap((int)((double)nidToApplicableCheckedInObjectMap.size() / 0.75D + 1.0D));
          java.util.Map.Entry entry;
          // The put happens in the update clause, after the entry for each step has been fetched.
          for (Iterator branchEntryIterator = nidToApplicableCheckedInObjectMap.entrySet().iterator(); branchEntryIterator.hasNext(); oidToApplicableCheckedInObjectMap.put(PersistenceHelper.getObjectIdentifier((Iterated)entry.getValue()), entry)) {
            entry = (java.util.Map.Entry)branchEntryIterator.next();
          }

          // drop the predecessor of each working copy or session iteration owned by the session user
          java.util.Map.Entry entryToRemove = null;
          for (Iterator iterator = oidToApplicableCheckedInObjectMap.values().iterator(); iterator.hasNext();) {
            entry = (java.util.Map.Entry)iterator.next();
            Iterated testObj = (Iterated)entry.getValue();
            // If the predecessor of a working copy the session user has checked out is itself a
            // kept iteration, that predecessor's branch is removed. Removal happens only in the
            // branch map, so the iterator over the identifier map is not disturbed.
            if ((testObj instanceof Workable) && WorkInProgressHelper.isWorkingCopy((Workable)testObj) && WorkInProgressHelper.isCheckedOut((Workable)testObj, sessionUser) && oidToApplicableCheckedInObjectMap.containsKey(testObj.getIterationInfo().getPredecessor().getKey())) {
              entryToRemove = (java.util.Map.Entry)oidToApplicableCheckedInObjectMap.get(testObj.getIterationInfo().getPredecessor().getKey());
              nidToApplicableCheckedInObjectMap.remove(entryToRemove.getKey());
              // A working copy that matched skips the session-edited check.
              continue;
            }
            // A session-edited iteration whose session owner is the session user removes its kept
            // predecessor's branch in the same way.
            if ((testObj instanceof SessionEditedIteration) && sessionUserRef.equals(((SessionEditedIteration)testObj).getSessionOwner()) && oidToApplicableCheckedInObjectMap.containsKey(testObj.getIterationInfo().getPredecessor().getKey())) {
              entryToRemove = (java.util.Map.Entry)oidToApplicableCheckedInObjectMap.get(testObj.getIterationInfo().getPredecessor().getKey());
              nidToApplicableCheckedInObjectMap.remove(entryToRemove.getKey());
            }
          }

        }
        // The result order follows HashMap values, not the input order.
        ObjectVector applicableCheckedIn = new ObjectVector();
        Object testObj;
        for (Iterator applicableIterator = nidToApplicableCheckedInObjectMap.values().iterator(); applicableIterator.hasNext(); applicableCheckedIn.addElement(testObj)) {
          testObj = applicableIterator.next();
        }

        return new QueryResult(applicableCheckedIn);
      }
    }

    public MultipleOwnershipIndependentLatestConfigSpec()
    {

    }

    /**
     * Resets the flag to false and then sets it through the setter, which leaves it equal to the
     * argument.
     */
    public MultipleOwnershipIndependentLatestConfigSpec(boolean checkedOutFiltered)
    {
        this.checkedOutFiltered = false;
        setCheckedOutFiltered(checkedOutFiltered);
    }

    /**
     * The current format is a single boolean for the flag.
     */
    private boolean readVersion1092628114237359580L(ObjectInput input, long serialVerUID, boolean superAlreadyRead)
        throws IOException, ClassNotFoundException
    {
        checkedOutFiltered = input.readBoolean();
        return true;
    }

    /**
     * Returns this same instance, so later changes to the flag are seen through the returned
     * object.
     */
    public MultipleOwnershipIndependentLatestConfigSpec getRelationalConfigSpec()
        throws WTException
    {
        return this;
    }
}

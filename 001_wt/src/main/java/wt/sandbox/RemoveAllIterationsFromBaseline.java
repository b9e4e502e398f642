/*
 * Removes the given iterations' entries from a container's sandbox baseline, creating that
 * baseline if none exists yet, and in the same transaction clears the baseline member reference on
 * the container's share records that match those entries. execute starts the transaction, gets or
 * creates the baseline, locks it, looks up the matching entries with access enforcement turned
 * off, removes them, and then runs one batch update on SharedContainerMap rows. The rows to update
 * come from constructQuerySpec, which matches shares by target container and by branch id. Any
 * failure before commit rolls back every step.
 */
package wt.sandbox;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.SharedContainerMap;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ClassViewExpression;
import wt.query.ConstantExpression;
import wt.query.KeywordExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.baseline.BaselineHelper;
import wt.vc.baseline.Baselineable;

class RemoveAllIterationsFromBaseline
{
  private static final Logger logger;

  static
  {
    try {
      logger = LogR.getLogger(RemoveAllIterationsFromBaseline.class.getName());
    }
    catch (Exception ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  static void execute(WTCollection toBeRemoved, WTContainerRef container, boolean return_iterations, SandboxBaseline baseline)
    throws WTException
  {
    // A null or empty collection returns before any transaction starts or any baseline is created.
    if ((toBeRemoved == null) || (toBeRemoved.isEmpty())) {
      return;
    }
    // trx is set to null after commit, so the finally block rolls back only when an exception
    // escaped first.
    Transaction trx = new Transaction();
    try {
      trx.start();

      SandboxBaseline sbb = null;
      if (baseline != null)
      {
        sbb = baseline;
      }
      else
      {
        sbb = getOrCreateSandboxBaseline(container);
      }
      // The baseline is locked before its entries are read and removed.
      PersistenceServerHelper.manager.lock(sbb, true);
      WTCollection baselineEntries = getCorrespondingBaselineEntries(toBeRemoved, sbb.getPersistInfo().getObjectIdentifier().getId(), return_iterations, true);
      // When no entries match, neither the removal nor the share update runs.
      if (!baselineEntries.isEmpty())
      {
        BaselineHelper.service.removeFromBaseline(baselineEntries, sbb);

        clearBaselineMemberRefsFromShares(baselineEntries, container);
      }
      trx.commit();
      trx = null;
    } finally {
      if (trx != null)
        trx.rollback();
    }
  }

  private static SandboxBaseline getOrCreateSandboxBaseline(WTContainerRef container) throws WTException
  {
    // An existing baseline is returned at once, without opening a transaction.
    SandboxBaseline sbb = SandboxHelper.service.getSandboxBaseline(container);
    if (sbb != null)
    {
      return sbb;
    }

    Transaction trx = new Transaction();

    try
    {
      trx.start();

      WTContainer containerObj = Utilities.getContainer(container, true);
      // The container is locked before the new baseline is created and stored in it.
      PersistenceServerHelper.manager.lock(containerObj);

      sbb = SandboxBaseline.newSandboxBaseline();
      sbb.setContainerReference(container);
      sbb = (SandboxBaseline)PersistenceHelper.manager.store(sbb);
      trx.commit();
      trx = null;
    }
    catch (WTPropertyVetoException ex)
    {
      throw new WTException(ex);
    }
    finally {
      if (trx != null)
      {
        trx.rollback();
      }
    }
    return sbb;
  } 
  private static WTCollection getCorrespondingBaselineEntries(WTCollection theIterations, long baselineId, boolean returnSingleIteration, boolean use_branch_id) throws WTException {
    // setAccessEnforced returns the previous setting, and the finally block restores it even if
    // the lookup throws.
    boolean access_enforced = SessionServerHelper.manager.setAccessEnforced(false);
    try
    {
      // The entries come from the values of the collection returned by GetBaselineEntries.
      return GetBaselineEntries.get(theIterations, baselineId, returnSingleIteration, false).wtValues();
    }
    finally
    {
      SessionServerHelper.manager.setAccessEnforced(access_enforced);
    }
  } 
  /**
   * The start time is taken on every call, but the elapsed time is logged only at trace level.
   */
  private static void clearBaselineMemberRefsFromShares(WTCollection theEntries, WTContainerRef container) throws WTException { logger.trace("Entering clearBaselineMemberRefsFromShares ...");
    long startTimestamp = System.currentTimeMillis();
    QuerySpec qs = constructQuerySpec(theEntries, container);
    if (logger.isDebugEnabled()) {
      logger.debug("query spec to find the shares is " + qs);
    }

    UpdateBatchSpec ubspec = new UpdateBatchSpec();

    try
    {
      ubspec.setTarget(new ClassTableExpression(SharedContainerMap.class));

      // Only share rows whose id is returned by the subquery from constructQuerySpec are updated.
      ubspec.setWhere(new SearchCondition(new ClassAttribute(SharedContainerMap.class, "thePersistInfo.theObjectIdentifier.id"), "IN", new SubSelectExpression(qs)));

      // Setting the id to 0 and the class name to NULL together clears the baselineMemberRef
      // reference.
      UpdateColumnExpression uce1 = new UpdateColumnExpression(new ClassAttribute(SharedContainerMap.class, "baselineMemberRef.key.id"), new ConstantExpression(Long.valueOf(0L)));

      UpdateColumnExpression uce2 = new UpdateColumnExpression(new ClassAttribute(SharedContainerMap.class, "baselineMemberRef.key.classname"), KeywordExpression.Keyword.NULL.newKeywordExpression(String.class));

      ubspec.setUpdateColumns(new UpdateColumnExpression[] { uce1, uce2 });
    }
    catch (WTPropertyVetoException e)
    {
      throw new WTException(e);
    }
    // The update runs as one batch statement.
    PersistenceServerHelper.manager.execute(ubspec);
    if (logger.isTraceEnabled()) {
      long endTimestamp = System.currentTimeMillis();
      logger.trace("clearBaselineMemberRefsFromShares: method finished in [" + (endTimestamp - startTimestamp) + "] ms");
    }
  }

  private static QuerySpec constructQuerySpec(WTCollection theEntries, WTContainerRef container)
    throws QueryException
  {
    // A version-foreign-key collection yields ids that are compared directly with the share's
    // branch id; any other key mask yields object ids that must first be joined to their
    // iteration's branch id.
    boolean returnMasters = theEntries.getKeyMask() == CollectionsHelper.VERSION_FOREIGN_KEY;
    int[] conditionCount = { 0 };
    QuerySpec qs = new QuerySpec();
    qs.appendClassList(SharedContainerMap.class, false);
    qs.appendSelect(new ClassAttribute(SharedContainerMap.class, "thePersistInfo.theObjectIdentifier.id"), false);

    // conditionCount {0} binds this condition to SharedContainerMap, the first class in the from
    // list.
    qs.appendWhere(new SearchCondition(SharedContainerMap.class, "targetContainerRef.key.id", "=", ((ObjectIdentifier)container.getKey()).getId()), conditionCount);

    // The AND is always needed here, because the container condition above is always present.
    qs.appendAnd();
    ClassAttribute ca = new ClassAttribute(SharedContainerMap.class, "sharedVersionRef.key.branchId");
    if (returnMasters) {
      qs.appendWhere(new SearchCondition(ca, "IN", new ArrayExpression(theEntries.toIdArray())), conditionCount);
    }
    else
    {
      // Match shares by branch id of the given iterations
      ClassViewExpression cve = new ClassViewExpression(Baselineable.class);
      try
      {
        cve.setWhere(new SearchCondition(QueryUtil.getOidAttr(), "IN", new ArrayExpression(theEntries.toIdArray())));
      }
      catch (WTPropertyVetoException e)
      {
        logger.error(e.getStackTrace());
      }
      // appendFrom returns the from-list index of the Baselineable view, which the join below
      // needs.
      int newCount = qs.appendFrom(cve);

      // The index pair binds the share's branch id to from-list index 0 and the iteration branch
      // id to the view, so the join is built on these two entries.
      qs.appendWhere(new SearchCondition(ca, "=", new ClassAttribute(Iterated.class, "iterationInfo.branchId")), new int[] { 0, newCount });
    }

    return qs;
  }
}

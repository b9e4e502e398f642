/*
 * Deletes sandbox working copies, together with their iterations, when a transaction finishes. The
 * set of copies is shared through the transaction's global map under the key passed to the
 * constructor, so whoever registers this listener must store the set under that same key before
 * the transaction completes. Only finishTransaction does any work; the other callbacks are empty.
 */
package wt.sandbox;

import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.delete.MarkForDeleteAccessController;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.IterationState;
import wt.vc.VersionControlHelper;

public class UndoCheckinHandler implements TransactionCommitListener
{
   /**
    * Key used to look up the set of working copies in Transaction.getGlobalMap().
    */
   private final Object deletion_key;

   private static Logger logger = LogR.getLogger(UndoCheckinHandler.class.getName());

   public UndoCheckinHandler(Object pData_key)
   {
      this.deletion_key = pData_key;
   }

   /**
    * Turns a property veto into a WTException, so callers see only the exception type the listener
    * declares.
    */
   public void finishTransaction() throws WTException
   {
      try
      {
         finishTransactionInternal();
      }
      catch (WTPropertyVetoException wpve)
      {
         throw new WTException(wpve);
      }
   }

   private void finishTransactionInternal() throws WTException,
      WTPropertyVetoException
   {
      WTSet sandboxCopies = (WTSet) Transaction.getGlobalMap().get(deletion_key);

      if (logger.isDebugEnabled())
         logger.debug("DeletedCheckinImplicitUndoer: sandboxCopiesSet: " + sandboxCopies);

      // Refresh the set with lock, dropping objects that were already deleted.
      CollectionsHelper.manager.refresh(sandboxCopies,
         Utilities.REFRESH_LOCK_REMOVE_DELETED_NO_ACL_SPEC);

      // Nothing is left to delete when every copy was already removed earlier.
      if (sandboxCopies.isEmpty())
         return;

      // Find all non-latest iterations of those sandboxCopies
      WTSet allNonLatestSandboxIterations = new WTHashSet();

      // Records whether the mark-for-delete bypass was already on, so the finally block clears it
      // only if this method turned it on.
      boolean markforDeleteAccessControllerSetting =
         MarkForDeleteAccessController.isBypassMarkforDeleteController();
      boolean oldAccessEnforced = SessionServerHelper.manager.setAccessEnforced(
         false);
      try
      {
         MarkForDeleteAccessController.setBypassMarkforDeleteController();

         // Iterations are queried one class at a time because iterationsOf takes a single class;
         // copies whose class is not Iterated contribute no iterations and are deleted only as
         // copies below.
         for (Iterator obj_class_iter = sandboxCopies.classIterator();
              obj_class_iter.hasNext();)
         {
            Class obj_class = (java.lang.Class) obj_class_iter.next();
            if (Iterated.class.isAssignableFrom(obj_class))
            {
               QueryResult iterations =
                  VersionControlHelper.service.iterationsOf(sandboxCopies, obj_class, false);
               while (iterations.hasMoreElements())
               {
                  Iterated iteration = (Iterated) iterations.nextElement();
                  try
                  {
                     // Mark the iteration as uncontrolled before deleting it
                     iteration.getIterationInfo().setState(IterationState.toIterationState("unctrld"));
                  }
                  catch (WTPropertyVetoException wpve)
                  {
                     throw new WTException(wpve);
                  }
                  allNonLatestSandboxIterations.add(iteration);
               }
            }
         }

         if (logger.isDebugEnabled())
            logger.debug("allNonLatestSandboxIterations:  " + allNonLatestSandboxIterations);

         // Delete the non-latest iterations of all those sandboxCopies
         PersistenceHelper.manager.delete(allNonLatestSandboxIterations);

         // delete the sandboxCopies themselves
         PersistenceHelper.manager.delete(sandboxCopies);
      }
      finally
      {
         // Restores the caller's access setting whether or not the deletions failed.
         SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
         if (markforDeleteAccessControllerSetting == false)
            MarkForDeleteAccessController.clearMarkforDeleteBypassController();
      }
   }

   public void beforeCompletion() throws WTException
   {
   }

   public void notifyCommit()
   {
   }

   public void notifyRollback()
   {
   }
}

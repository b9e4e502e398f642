package wt.fc.collections;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

/**
 * How the members of a collection are refreshed: with a lock, with access checks disabled, and
 * whether objects already held are fetched again.
 */
public class RefreshSpec implements Serializable {

   static final long serialVersionUID = 1;

   /**
    * By default: no lock, access checks on, held objects kept, and every action 0.
    */
   private boolean lock;
   private boolean disableAccess;
   private boolean forceRefresh;
   private int deleteAction;
   private int linkAction;
   private int staleAction;

   public boolean isLock() {
      return lock;
   }

   /**
    * None of these setters vetoes; the exception is only declared.
    */
   public void setLock(boolean lock) throws WTPropertyVetoException {
      this.lock = lock;
   }

   public boolean isDisableAccess() {
      return disableAccess;
   }

   public void setDisableAccess(boolean disableAccess) throws WTPropertyVetoException {
      this.disableAccess = disableAccess;
   }

   /** What to do with members found deleted: one of the callers' action codes, 0 for none. */
   public int getDeleteAction() {
      return deleteAction;
   }

   public void setDeleteAction(int deleteAction) throws WTPropertyVetoException {
      this.deleteAction = deleteAction;
   }

   /** What to do with links among the members: one of the callers' action codes, 0 for none. */
   public int getLinkAction() {
      return linkAction;
   }

   public void setLinkAction(int linkAction) throws WTPropertyVetoException {
      this.linkAction = linkAction;
   }

   /** What to do with members found stale: one of the callers' action codes, 0 for none. */
   public int getStaleAction() {
      return staleAction;
   }

   public void setStaleAction(int staleAction) throws WTPropertyVetoException {
      this.staleAction = staleAction;
   }

   public boolean isForceRefresh() {
      return forceRefresh;
   }

   /**
    * StandardCollectionsManager also fetches again when lock is set, even if this is false.
    */
   public void setForceRefresh(boolean forceRefresh) throws WTPropertyVetoException {
      this.forceRefresh = forceRefresh;
   }
}

package wt.fc;

import wt.introspection.LinkInfo;
import wt.util.WTPropertyVetoException;

/**
 * Collects the links read when expanding a persistable: each row holds the object at the other
 * side and, when selected, the link. The persistable expanded from and that object are set
 * on the link, so its role objects need no fetch; the link is kept.
 */
public class LinkVector extends ObjectVector {

   static final long serialVersionUID = 1;

   private final Persistable source;
   private final boolean sourceIsRoleA;
   private final LinkRoleIndicator indicator;

   /**
    * @param sourceIsRoleA whether the persistable plays role A of the links
    * @param link the links' class information
    * @param mapping the role navigated to
    */
   public LinkVector(Persistable source, boolean sourceIsRoleA, LinkInfo link, String mapping) {
      this.source = source;
      // the persistable plays the role that is not the one navigated to
      this.sourceIsRoleA = link != null && mapping != null ? !link.isRoleA(mapping) : sourceIsRoleA;
      // With no indicator, every link puts the source on the same fixed side.
      this.indicator = null;
   }

   /**
    * @param indicator tells for each link on which side the other object is
    */
   public LinkVector(Persistable source, boolean sourceIsRoleA, LinkRoleIndicator indicator) {
      this.source = source;
      this.sourceIsRoleA = sourceIsRoleA;
      this.indicator = indicator;
   }

   public void addElement(Object row) {
      // a row holds the object at the other side (class 0 of the query), then the link (class 1)
      // when it is selected
      Object[] columns = row instanceof Object[] ? (Object[]) row : new Object[] { row };
      // Without a link column, only the object is kept, as it is.
      if (columns.length < 2 || !(columns[1] instanceof BinaryLink)) {
         super.addElement(columns[0]);
         return;
      }
      BinaryLink link = (BinaryLink) columns[1];
      Persistable other = (Persistable) columns[0];
      // The source plays the side opposite the other object; the indicator decides this per link.
      boolean roleA = indicator == null ? sourceIsRoleA : !indicator.isOtherSideRoleA(link);
      try {
         if (roleA) {
            link.setRoleAObject(source);
            // A null other object leaves that role as it was.
            if (other != null)
               link.setRoleBObject(other);
         }
         else {
            link.setRoleBObject(source);
            if (other != null)
               link.setRoleAObject(other);
         }
      }
      catch (WTPropertyVetoException e) {
         // addElement cannot throw checked exceptions, so a veto is rethrown unchecked.
         throw new wt.util.WTRuntimeException(e);
      }
      // The link is kept rather than the other object, which is reachable through it.
      super.addElement(link);
   }
}

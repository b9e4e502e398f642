/*
 * Runs a single query when the manifest is processed: it selects rows of the referencing class
 * whose referencing attribute is among the target ids. Any match aborts processing with a
 * localized WTException. The ids are fixed when the directive is built, so objects added to the
 * collection later are not checked.
 */
package wt.fc.manifest;

import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.fcResource;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Checks that no row of a class still refers, through one of its attributes, to any of the
 * given objects (typically objects deleted in the transaction).
 */
class ForeignKeyExistenceDirective implements ManifestDirective {

   private final Class referencingClass;
   private final String referencingAttribute;
   private final Class targetClass;
   private final long[] targetIds;
   private final String messageKey;

   ForeignKeyExistenceDirective(Class referencingClass, String referencingAttribute, Class targetClass, long[] targetIds, String messageKey) {
      this.referencingClass = referencingClass;
      this.referencingAttribute = referencingAttribute;
      this.targetClass = targetClass;
      this.targetIds = targetIds;
      this.messageKey = messageKey;
   }

   public void process() throws WTException {
      // With no targets there is nothing that could be referenced, so no query is run.
      if (targetIds.length == 0)
         return;
      QuerySpec qs = new QuerySpec(referencingClass);
      qs.appendWhere(new SearchCondition(referencingClass, referencingAttribute, targetIds, false), new int[] { 0 });
      QueryResult qr = PersistenceServerHelper.manager.query((StatementSpec) qs);
      // The message arguments are the referencing class name, the attribute, the target class name
      // and the first referencing row found; the remaining matches are not reported.
      if (qr.size() > 0)
         throw new WTException(fcResource.class.getName(), messageKey,
               new Object[] { referencingClass.getName(), referencingAttribute, targetClass.getName(), qr.nextElement() });
   }
}

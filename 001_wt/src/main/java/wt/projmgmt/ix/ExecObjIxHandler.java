/*
 * Shared base for the project-management import handlers: it sets the import priority to 80 and
 * never matches an element to an existing object, so each import creates a new one. Post-store
 * attribute import is a no-op here, and getOid returns null for a null object instead of failing.
 */
package wt.projmgmt.ix;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.util.WTException;

public abstract class ExecObjIxHandler extends ClassExporterImporterTemplate {

   public ExecObjIxHandler() {
      super();
   }

   public int getImportPriority() throws WTException {
      return 80;
   }

   public Object findAmongExistingObjectsInternal( IxbElement root, Importer importer)
   throws WTException {
      return null;
   }

   protected static ObjectIdentifier getOid( Object obj) {
      return ( obj == null ? null : PersistenceHelper.getObjectIdentifier( (Persistable) obj));
   }

   public Object importObjectAttributesAfterStore(Object obj, IxbElement root,
                         Importer importer)
   throws WTException {
      return obj;
   }
}

package wt.fc.manifest;

import wt.fc.collections.WTCollection;
import wt.services.ServiceFactory;

/**
 * Adds directives to manifests, and gives the manifest service.
 */
public class ManifestServerHelper {

   /**
    * Resolved once, when this class is initialized.
    */
   public static final ManifestService service = ServiceFactory.getService(ManifestService.class);

   /**
    * Adds a directive that, when the manifest is processed, fails with the message key if a row
    * of referencingClass refers through referencingAttribute to any of the targets (rows of
    * targetClass, identified by targetAttribute, their object id).
    */
   public static void addQueryAdhocForeignKeyExistenceDirective(Class referencingClass, String referencingAttribute, Class targetClass,
         String targetAttribute, WTCollection targets, Manifest manifest, String messageKey) {
      // Only targets of targetClass are kept. Their ids are taken now, so objects added to the
      // collection later are not checked.
      manifest.addDirective(new ForeignKeyExistenceDirective(referencingClass, referencingAttribute, targetClass,
            targets.subCollection(targetClass, false).toIdArray(), messageKey));
   }
}

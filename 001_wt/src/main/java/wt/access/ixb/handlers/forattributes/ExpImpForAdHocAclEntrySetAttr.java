package wt.access.ixb.handlers.forattributes;

import java.util.Enumeration;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.access.AccessControlServerHelper;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.util.WTException;

/**
 * Imports the ad hoc access entries of an object: each AdHocAclEntry element under the object's
 * element names a principal (its WTPrincipalReference element) and the permissions granted to it
 * (as "READ,MODIFY,..."), which are added to the object under the access control key.
 */
@ExportableType(handlerType = "Attribute", className = AdHocControlled.class, generateCode = false)
public class ExpImpForAdHocAclEntrySetAttr extends AttributeExporterImporterTemplate {

   public static final String ADHOC_ACL_ENTRY_NAME = "AdHocAclEntry";

   public Object importAttribute(Object object, IxbElement element, Importer importer) throws WTException {
      // Objects that are not AdHocControlled are returned unchanged.
      if (!(object instanceof AdHocControlled))
         return object;
      AdHocControlled controlled = (AdHocControlled) object;
      for (Enumeration entries = element.getElements(ADHOC_ACL_ENTRY_NAME); entries.hasMoreElements();) {
         IxbElement entry = (IxbElement) entries.nextElement();
         IxbElement principal = entry.getElement("WTPrincipalReference");
         // An entry with no WTPrincipalReference element, or whose principal resolves to null,
         // gets no permissions.
         WTPrincipalReference ref = principal == null ? null
               : ExpImpForWTPrincipalReferenceAttr.getPrincipalReference(principal, importer, false, true);
         AccessPermissionSet permissions = AccessPermissionSet.parse(entry.getValue("permissions"));
         // Entries with no permissions or an empty set are skipped. The object returned by
         // addPermissions replaces the current one, so later entries and the caller use it.
         if (ref != null && permissions != null && !permissions.isEmpty())
            controlled = AccessControlServerHelper.manager.addPermissions(controlled, ref, permissions, AdHocAccessKey.WNC_ACCESS_CONTROL);
      }
      // This is the last object returned by addPermissions, or the input when no entry was added.
      return controlled;
   }
}

package wt.ixb.handlers.netmarkets;

import java.util.Enumeration;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.facade.ixb.IxbElement;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.org.OrganizationServicesHelper;
import wt.util.WTException;

/**
 * Exports and imports the organization structure of a container template: its folders
 * (Folder/path), domains (Domain/path, Domain/parentPath), groups (Group/name) and access
 * rules (AccessControlRule). Folders are created where missing; domains and groups must be there
 * (they are looked up, and reported when missing); access rules are reported, not applied.
 */
public class OrgStructureIXHandler {

   private static final String RESOURCE = "wt.ixb.handlers.netmarkets.NMIxResources";

   /** Writes the container the structure belongs to; the folders are written by their exporters. */
   public static void exportOrgStructure(IxbElement element, boolean withAccessRules, Exporter exporter)
         throws WTException {
      // With no source container the containerPath value is left out, so the importer has to cope
      // with its absence.
      WTContainerRef ref = exporter.getSourceContainerRef();
      if (ref != null)
         element.addValue("containerPath", wt.inf.container.WTContainerHelper.getPath(ref));
      // Written as the text "true" or "false".
      element.addValue("withAccessRules", withAccessRules);
   }

   /**
    * The import must have a target container; the reference is dereferenced without a null check.
    */
   public static void importFolderStructure(IxbElement element, Importer importer) throws WTException {
      WTContainerRef ref = importer.getTargetContainerRef();
      // Every folder goes into the target container's default domain, whatever domain it had in
      // the source.
      AdminDomainRef domain = ref.getReferencedContainer().getDefaultDomainReference();
      for (Enumeration en = element.getElements("Folder"); en.hasMoreElements();) {
         String path = ((IxbElement) en.nextElement()).getValue("path");
         // Folder elements without a path are skipped without feedback.
         if (path != null)
            FolderHelper.service.createSubFolder(path, domain, ref);
      }
   }

   public static void importDomainStructure(IxbElement element, Importer importer) throws WTException {
      for (Enumeration en = element.getElements("Domain"); en.hasMoreElements();) {
         String path = ((IxbElement) en.nextElement()).getValue("path");
         // Domains are only looked up, never created. A missing one is reported at severity 1 and
         // the import goes on.
         if (path != null && AdministrativeDomainHelper.manager.getDomain(path, importer.getTargetContainerRef()) == null)
            ProjectIXUtils.postFeedback(importer, RESOURCE, "DOMAIN_NOT_FOUND", new Object[] { path }, 1);
      }
   }

   public static void importOrgGroups(IxbElement element, Importer importer) throws WTException {
      for (Enumeration en = element.getElements("Group"); en.hasMoreElements();) {
         String name = ((IxbElement) en.nextElement()).getValue("name");
         // Groups are looked up by name alone; the target container plays no part in the lookup.
         if (name != null && OrganizationServicesHelper.manager.getGroup(name) == null)
            ProjectIXUtils.postFeedback(importer, RESOURCE, "GROUP_NOT_FOUND", new Object[] { name }, 1);
      }
   }

   public static void importACLRules(IxbElement element, Importer importer) throws WTException {
      // Each rule gives one message with its domain and type names, even when both are absent.
      for (Enumeration en = element.getElements("AccessControlRule"); en.hasMoreElements();) {
         IxbElement rule = (IxbElement) en.nextElement();
         ProjectIXUtils.postFeedback(importer, RESOURCE, "ACL_RULE_NOT_APPLIED",
               new Object[] { rule.getValue("domainName"), rule.getValue("typeName") }, 1);
      }
   }
}

/*
 * Static helpers shared by container template import and export. Import code checks element tags,
 * reads roles and the two team flags from the Importer's generalContext, resolves principals and
 * reports messages through the application import handler. Export code writes roles and plan
 * references, and packs objects into a jar: they are exported through an Exporter, then the
 * documents and content it collected become jar entries.
 */
package wt.ixb.handlers.netmarkets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import wt.doc.WTDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.WTObject;
import wt.folder.Folder;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforapps.ApplicationExportHandlerTemplate;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.execution.ProjectPlan;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Helpers of container template imports and exports: tags, roles, principals, feedback and the
 * export of objects to jar files.
 */
public class ProjectIXUtils {

   /** Stops when the element is not the expected tag. */
   public static void checkTag(IxbElement element, String tag) throws WTException {
      // Fails with a WTException when the element is null or its tag differs, e.g. "Expected
      // <Team>, found <Role>" or "found nothing".
      if (element == null || !tag.equals(element.getTag()))
         throw new WTException("Expected <" + tag + ">, found " + (element == null ? "nothing" : "<" + element.getTag() + ">"));
   }

   public static void addRoleElem(IxbElement element, Role role) {
      // Writes the role's toString under Role, the form that getRole reads back through
      // Role.toRole.
      element.addValue("Role", role.toString());
   }

   /** The role a member element (or a Role element itself) names. */
   public static Role getRole(IxbElement element, WTContainer container) throws WTException {
      // A Role element supplies its own text, and any other element its Role child. The name is
      // trimmed, and a missing or blank name gives null instead of a role.
      String name = "Role".equals(element.getTag()) ? element.getValue() : element.getValue("Role");
      return name == null || name.trim().length() == 0 ? null : Role.toRole(name.trim());
   }

   /** Whether the import may change the team (generalContext "updateTeam", true unless set false). */
   public static boolean canUpdateTeam(Importer importer) {
      // An absent value or Boolean.TRUE both allow the update; only Boolean.FALSE stops it, so a
      // String "false" would not.
      return !Boolean.FALSE.equals(importer.generalContext.get("updateTeam"));
   }

   /** Whether the import changes the shared team of the container (generalContext "modifySharedTeam"). */
   public static boolean modifySharedTeam(Importer importer) {
      // Unlike updateTeam, this defaults to false: only Boolean.TRUE turns it on.
      return Boolean.TRUE.equals(importer.generalContext.get("modifySharedTeam"));
   }

   public static WTPrincipal getPrincipalByDN(String dn) throws WTException {
      return OrganizationServicesHelper.manager.getPrincipalByDN(dn);
   }

   public static WTUser getUserByDN(String dn) throws WTException {
      WTPrincipal p = getPrincipalByDN(dn);
      // A DN that names a group, another non-user principal or nothing gives null.
      return p instanceof WTUser ? (WTUser) p : null;
   }

   public static WTPrincipal getPrincipalByName(WTContainerRef containerRef, String name) throws WTException {
      return OrganizationServicesHelper.manager.getPrincipal(name);
   }

   public static WTObject getProjectPlan(Project2 project) throws WTException {
      return project.getProjectPlan();
   }

   public static void exportReference(ProjectPlan plan, IxbElement element, Exporter exporter) throws WTException {
      // Writes the plan's object id image under the local id tag, together with the plan's name,
      // so an import can map the plan to the object it makes.
      element.addValue(IxbHndHelper.LOCAL_ID_TAG, IxbHndHelper.getObjectIdImage(plan));
      element.addValue("name", plan.getName());
   }

   /** Reports a message of the import to its application and, when verbose, to the console. */
   public static void postFeedback(Importer importer, String resource, String key, Object[] params, int severity)
         throws WTException {
      // The message is stored only when the import has an application handler. The console copy
      // depends only on VERBOSE, so both, one or neither may happen.
      if (importer.getApplicationImportHandler() != null)
         importer.getApplicationImportHandler().storeLogMessage(resource, key, params, severity);
      if (NMImportProperties.VERBOSE)
         System.out.println(WTMessage.getLocalizedMessage(resource, key, params));
   }

   /** The encoding an XML text declares, or UTF-8. */
   public static String getEncoding(String xml) {
      // Matches only a declaration at the start of the trimmed text: <?xml version="1.0"
      // encoding="ISO-8859-1"?> gives ISO-8859-1. Null, no declaration or no encoding attribute
      // gives UTF-8.
      Matcher m = Pattern.compile("^<\\?xml[^>]*encoding=[\"']([^\"']+)[\"']").matcher(xml == null ? "" : xml.trim());
      return m.find() ? m.group(1) : "UTF-8";
   }

   public static void copyStream(InputStream in, OutputStream out) throws WTException {
      try {
         // Copies until the end of in; neither stream is closed here.
         IOUtils.copy(in, out);
      }
      catch (IOException e) {
         throw new WTException(e);
      }
   }

   // ---- export to jar files

   public static File exportDocumentToJarFile(WTContainerRef containerRef, WTDocument doc, File file) throws WTException {
      return exportToJarFile(containerRef, java.util.Collections.singletonList(doc), file);
   }

   public static File exportFolderStructureToJarFile(WTContainerRef containerRef, Folder folder, File file)
         throws WTException {
      return exportToJarFile(containerRef, java.util.Collections.singletonList(folder), file);
   }

   public static File exportProductStructureToJarFile(WTContainerRef containerRef, List parts, File file)
         throws WTException {
      return exportToJarFile(containerRef, parts, file);
   }

   /** Exports the objects and writes their documents and content into a jar file. */
   private static File exportToJarFile(WTContainerRef containerRef, List objects, File file) throws WTException {
      // A handler with only the template's behaviour, used to collect what the export produces:
      // getDocuments supplies the XML texts and getContents the content bytes.
      ApplicationExportHandlerTemplate handler = new ApplicationExportHandlerTemplate() {
      };
      Exporter exporter = new Exporter(handler, containerRef, file.getName(), null);
      // Every object is exported and the export is finalized before the handler's maps are read
      // into the jar.
      for (Object o : objects)
         exporter.doExport(o);
      exporter.finalizeExport();
      // The jar is written to the same file, replacing any existing one. XML documents come first
      // as UTF-8 bytes, then content, each entry named by its map key. A name used twice makes
      // JarOutputStream throw a ZipException, which is caught below.
      try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
         for (Map.Entry<String, String> d : handler.getDocuments().entrySet()) {
            jar.putNextEntry(new JarEntry(d.getKey()));
            jar.write(d.getValue().getBytes("UTF-8"));
            jar.closeEntry();
         }
         for (Map.Entry<String, byte[]> c : handler.getContents().entrySet()) {
            jar.putNextEntry(new JarEntry(c.getKey()));
            jar.write(c.getValue());
            jar.closeEntry();
         }
      }
      catch (IOException e) {
         LogHelper.devExc(e, "exportToJarFile: " + file);
         throw new WTException(e);
      }
      // Returns the file it was given.
      return file;
   }
}

/*
 * Server-side report template helpers. They register the view and criteria listeners and merge
 * reportView elements into a template's QML through an XSL stylesheet. They also look up a
 * template by name and container path under a chosen principal, and build an unsaved template from
 * a QML resource on the classpath. The stylesheet is compiled once into a Templates object held by
 * a nested holder class, and each merge creates its own Transformer from it.
 */
package wt.query.template;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URISyntaxException;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.services.ManagerService;
import wt.session.SessionContext;
import wt.session.SessionMgr;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.xml.jaxp.JAXPFactories;
import wt.util.xml.xpath.XPathFactory;
import wt.util.xml.xslt.DOMXMLSource;

public class ReportTemplateServerHelper {

   private static final Logger logger =
         LogR.getLogger("wt.query.template");

   public static void registerListeners(ManagerService manager) {
      // The view helper registers before the criteria helper.
      ReportTemplateViewHelper.registerListeners(manager);
      ReportCriteriaHelper.registerListeners(manager);
   }

   /**
    * An XPath test checks whether any reportView element exists; with none, the source is returned
    * as is. Otherwise the node is transformed with the template passed as the topReportTemplate
    * parameter. The output is written to a string and parsed again into a new DOM source.
    */
   public static DOMXMLSource getMergedQml(ReportTemplate template,
         DOMXMLSource source)
         throws WTException, TransformerConfigurationException,
         TransformerException, SAXException {
      Node node = source.getNode();
      boolean hasViews = ((Boolean) XPathFactory.createNewFactoryInstance()
            .newXPath("boolean(//reportView)").evaluate(node)).booleanValue();

      if (hasViews) {
         Transformer transformer =
               ReportTemplateServerHelper.MergeStylesheetHolder.getInstance().getTemplates().newTransformer();
         transformer.setParameter("topReportTemplate", template);
         DOMResult result = new DOMResult();
         StringWriter sw = new StringWriter();
         transformer.transform(new DOMSource(node), new StreamResult(sw));
         String qml = sw.toString();
         if (logger.isDebugEnabled())
            logger.debug("getMergedQml(): result=" + qml);
         return ReportTemplateHelper.convertToDOM(ReportTemplateHelper.convertToReader(qml));
      } else {
         return source;
      }
   }

   public static DOMXMLSource getMergedQml(DOMXMLSource source)
         throws WTException, TransformerConfigurationException,
         TransformerException, SAXException {
      // The merge needs a top template, so an unsaved one is named and placed in the exchange
      // container. A property veto is rethrown as WTException.
      ReportTemplate template = ReportTemplate.newReportTemplate();
      try {
         template.setName("Temporary Report");
         template.setContainer(WTContainerHelper.getExchangeRef().getReferencedContainer());
      } catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }
      return getMergedQml(template, source);
   }

   public static DOMXMLSource getMergedQml(ReportTemplate template)
         throws WTException, TransformerConfigurationException,
         TransformerException, SAXException {
      // Parses the template's own XML into a DOM, then merges its views.
      return getMergedQml(template, ReportTemplateHelper.convertToDOM(template.getXMLSource()));

   }

   /**
    * Serializes a node through a transformer created without a stylesheet, which copies the input
    * unchanged.
    */
   private static String toString(Node node)
         throws TransformerConfigurationException, TransformerException {
      StreamResult r = new StreamResult(new StringWriter());
      TransformerFactory tfactory =
            new JAXPFactories().getTransformerFactory();
      tfactory.newTransformer().transform(new DOMSource(node), r);
      return r.getWriter().toString();
   }

   /**
    * The instance is built when the class is first initialized, which is on the first getInstance
    * call. A failure to load the stylesheet is logged and rethrown as ExceptionInInitializerError.
    */
   private static final class MergeStylesheetHolder {
      private static final MergeStylesheetHolder instance;
      static {
         try {
            instance = new MergeStylesheetHolder();
         } catch (final Exception e) {
            logger.error("Failed to create MergeStylesheetHolder instance", e);
            throw new ExceptionInInitializerError(e);
         }
      }

      static MergeStylesheetHolder getInstance() {
         return instance;
      }

      private final Templates templates;
      
      private MergeStylesheetHolder()
            throws TransformerConfigurationException, URISyntaxException {
         TransformerFactory tfactory =
               new JAXPFactories().getTransformerFactory();
         StreamSource source =
               new StreamSource(MergeStylesheetHolder.class.getResource("mergeReportViews.xsl").toURI().toString());
         templates = tfactory.newTemplates(source);
      }

      Templates getTemplates() {
         return templates;
      }
   }

   /**
    * Builds the file URI of wt.home/codebase/wt/query/qml/qml.dtd from the local wt.home property.
    */
   public static String getQmlDTDFileURI()
         throws IOException {
      File codebase =
            new File(WTProperties.getLocalProperties().getProperty("wt.home"),
                  File.separator + "codebase" + File.separator + "wt" +
                  File.separator + "query" + File.separator + "qml" + File.separator);

      return new File(codebase, "qml.dtd").toURI().toString();
   }

   public static String getContainerPath(ReportTemplate template)
         throws WTException {
      return WTContainerHelper.getPath(template.getContainerReference());
   }

   /**
    * Chooses the principal for the lookup. The modifier is used if one is assigned, otherwise the
    * creator name. With a null template the lookup runs under the current session.
    */
   public static ReportTemplate getReportTemplate(ReportTemplate template,String name, String containerPath)
         throws WTException {
      String creator = null;
   	if (template != null) {
         WTPrincipalReference modifier = template.getModifier();
         if (modifier == null || modifier.getObjectId().isNotAssigned()) {
            creator = template.getCreatorName();
         } else {
            creator = modifier.getName();
         }
      }
      return getReportTemplate(creator, name, containerPath);
   }

   private static ReportTemplate getReportTemplate(String creator, String name, String containerPath)
      throws WTException {
      if (creator != null) {
         // Sets the creator as principal inside the context from newContext. The finally block
         // hands that same returned context back to setContext, even when the lookup throws.
         SessionContext context = SessionContext.newContext();
         try {
            SessionMgr.setPrincipal(creator);
            return getReportTemplate(name, containerPath);
         } finally {
            SessionContext.setContext(context);
         }
      } else {
         return getReportTemplate(name, containerPath);
      }
   }

   private static ReportTemplate getReportTemplate(String name, String containerPath)
         throws WTException {

      // Resolves the path to a container reference and searches only that container, without its
      // parents.
      return ReportTemplateQueryHelper.find(name,WTContainerHelper.service.getByPath(containerPath),false);
   }

   public static ReportTemplate getReportTemplate(String resourceName) {
      try {
         String qml = getQmlString(resourceName);
         ReportTemplate report = ReportTemplate.newReportTemplate();
         // The XML is set with access enforcement off, and the previous setting is restored in
         // finally. A WTException leaves as a RuntimeException that carries only its message.
         boolean enforce  = SessionServerHelper.manager.setAccessEnforced(false);
         try {
            report.setXml(qml);
         } catch (WTPropertyVetoException e) {
            throw new WTException(e);
         } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
         }
         return report;
      } catch (WTException e) {
         throw new RuntimeException(e.getMessage());
      }
   }

   /**
    * Reads the resource from the system class loader as UTF-8 text, one character at a time. The
    * stream is wrapped in a buffer unless it is already buffered or backed by a byte array. The
    * reader is closed before the stream, and an IOException is wrapped in WTException.
    */
   private static String getQmlString(String resourceName) throws WTException {
      try {
         InputStream in = null;
         Reader reader = null;
         try {
            in = ClassLoader.getSystemResourceAsStream(resourceName);
            if (!(in instanceof BufferedInputStream) && !(in instanceof ByteArrayInputStream))
               in = new BufferedInputStream(in);
            reader = new InputStreamReader(in, "UTF-8");
            Writer out = new StringWriter();
            int c = 0;
            while((c = reader.read()) != -1) {
               out.write(c);
            }
            return out.toString();
         } finally {
            if(reader != null) {
               reader.close();
            }
            if(in != null) {
               in.close();
            }
         }
      } catch (IOException e) {
         throw new WTException(e);
      }
   }
   
}

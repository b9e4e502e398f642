/*
 * Imports product container templates from import/export XML; exporting one always throws.
 * createObject builds an unsaved template from the name, description and enabled values. It places
 * the template in the target container, or in that container's parent when the target is a
 * product, and findAmongExistingObjectsInternal searches the same place. storeObject creates the
 * template and attaches its XML inside one transaction. finalizeImportObject either records the
 * element's local id for the new template or replaces an existing template with a checked-in new
 * iteration. The template XML comes from a load-path file, inline text or a zip entry; for zip
 * entries, referenced content is copied under a per-container, per-template directory and its ids
 * are rewritten to match.
 */
package wt.pdmlink;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fv.FvProperties;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerTemplate;
import wt.inf.container.WTContainerTemplateRef;
import wt.inf.template.ContainerTemplateHelper;
import wt.inf.template.DefaultWTContainerTemplate;
import wt.inf.template.upload.UploadBusinessXMLFromXMLFileRequest;
import wt.ixb.handlers.netmarkets.ImportHandler;
import wt.ixb.handlers.netmarkets.NMHandler;
import wt.ixb.handlers.netmarkets.NMImportProperties;
import wt.ixb.handlers.netmarkets.ProjectIXUtils;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.tuner.Tuner;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.xml.XMLLob;

/**
 * Binds this handler to the ProductTemplate root tag with PDMLinkProduct as the handled class, and
 * asks for no generated code.
 */
@ExportableType(handlerType = "Class",
		className = PDMLinkProduct.class,
		rootTag = "ProductTemplate",
		generateCode = false)
public class ProductTemplateIXHandler extends _ProductTemplateIXHandler {

	/**
	 * Set once in the static initializer from wt.admin.systemDomain, falling back to "System" when
	 * the property is absent.
	 */
	private static String SYSTEM_FOLDER;
	/**
	 * Resource bundle for the localized exceptions thrown below, under keys "0", "70" and "80".
	 */
	private static final String _rb = "wt.ixb.handlers.netmarkets.NMIxResources";
	private static final PDMProductConstants.ProductTemplateInfo tags;
	private static final PDMProductConstants.ProductConfigInfo projConfigTags;

	private static final int FROM_INDICES[] = new int[]{0, 1};
	/**
	 * Content ids already copied to disk by this handler instance; nothing here clears it, so a
	 * repeated id is skipped for as long as the instance lives.
	 */
	private List fileNameList = new ArrayList();

	static {
		try {
			tags = new PDMProductConstants.ProductTemplateInfo();
			projConfigTags = new PDMProductConstants.ProductConfigInfo();
			WTProperties p = WTProperties.getLocalProperties();
			SYSTEM_FOLDER = p.getProperty("wt.admin.systemDomain", "System");
		} catch (Throwable t) {
			// Any failure reading properties is wrapped in ExceptionInInitializerError, which
			// leaves the class unusable rather than half-initialized.
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}

	public void exportObject(Object object, Exporter exporter) throws WTException {
		// Export of product templates is not supported, so every call fails with message key "0"
		// and the argument ProductTemplate.
		throw new WTException(_rb, "0",
				new Object[]{"ProductTemplate"});
	}

	@Override
	public Object createObject(IxbElement topElement, Importer imp)	throws WTException {

		System.out.println("ProductTemplateIXHandler.createObject\n\ttopElement=" + topElement +"\n\timp=" + imp);

		DefaultWTContainerTemplate taskTemplate = null;

		// The returned template is not yet persisted; storeObject later creates it and attaches
		// its XML.
		taskTemplate = populateAttributes(topElement, imp);
		return taskTemplate;
	}

	private DefaultWTContainerTemplate populateAttributes(IxbElement el, Importer imp) throws WTException {

		try {
			String s = el.getValue("name");
			// A missing or all-blank name is rejected before anything is built; otherwise
			// surrounding spaces are stripped.
			if(s == null || s.trim().length() == 0)
				throw new WTException("Templates must have a name");
			s = s.trim();

			WTContainer container = imp.getTargetContainerRef().getContainer();

			// The template is typed for PDMLinkProduct containers, not for the container it is
			// stored in.
			DefaultWTContainerTemplate template = DefaultWTContainerTemplate.newDefaultWTContainerTemplate(s, PDMLinkProduct.class.getName());
			template = populateAttributes(template, el, imp);

			// a product's template belongs to the product's parent container
			WTContainer targetContainer = null;
			if(container instanceof PDMLinkProduct) {
				targetContainer = (WTContainer) container.getContainer();
			} else {
				targetContainer = container;
			}
			WTContainerHelper.setContainer(template, WTContainerRef.newWTContainerRef(targetContainer));
			return template;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	/**
	 * Shared by creation and by the new-iteration path. A missing description leaves the current
	 * one unchanged, while a missing enabled value always sets the template to disabled.
	 */
	private DefaultWTContainerTemplate populateAttributes(DefaultWTContainerTemplate template, IxbElement el, Importer imp)
	throws WTException {
		try {
			String s = el.getValue("description");
			if(s != null)
				template.setDescription(s.trim());

			Boolean b = el.getBooleanValue("enabled");
			if(b == null)
				template.setEnabled(false);
			else
				template.setEnabled(b.booleanValue());
			return template;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	private DefaultWTContainerTemplate importLob(DefaultWTContainerTemplate template,
                                                 IxbElement el, Importer imp) throws WTException {
		final IxbElement lobTag = getLobTag(el);
		// getLobTag only returns a loadPath, xmlText or zipEntry element, checked in that order,
		// so one of the first three branches handles it.
		if(lobTag.getTag().equals("loadPath"))
			return importXMLFromLoadPath(template, lobTag);
		else if(lobTag.getTag().equals("zipEntry"))
			return importXMLFromZipEntry(template, lobTag, imp);
		else if(lobTag.getTag().equals("xmlText"))
			return importTextLob(template, lobTag);
		else
			throw new WTException(_rb, "70", new Object[0]);
	}

	private DefaultWTContainerTemplate importXMLFromZipEntry(DefaultWTContainerTemplate template,
															 IxbElement lobElement, Importer imp)
			throws WTException {

		// Read before the try so both catch blocks can name the output directory to clean up.
		final WTContainerRef targetContainerRef = imp.getTargetContainerRef();

		try {
			ProjectIXUtils.checkTag(lobElement, "zipEntry");
			final ImportHandler iHandler = (ImportHandler) imp.getApplicationImportHandler();
			// The element's text names an XML entry in the import archive, which the application
			// import handler opens as a stream.
			InputStream is = iHandler.getXMLEntryAsInputStream(lobElement.getValue());
			IxbDocument doc = IxbHelper.newIxbDocument(is, true);
			is.close();

			Enumeration en;
			IxbElement element;

			// Each loop assigns the next element in its body and copies that element's content in
			// the update clause, so one write follows each nextElement.
			for(en = doc.getElements("DocumentTemplate");
				en.hasMoreElements();
				writeContentToFileSystem(targetContainerRef.getName(), template.getName(), element, iHandler) ) {

				element = (IxbElement)en.nextElement();

			}

			for(en = doc.getElements("TemplateDocument");
				en.hasMoreElements();
				writeContentToFileSystem(targetContainerRef.getName(), template.getName(), element, iHandler) ) {

				element = (IxbElement)en.nextElement();
			}

			// Only WTDocument elements directly under ProductStructure are scanned, and only when
			// that element exists.
			IxbElement structure = doc.getElement("ProductStructure");
			if(structure != null) {
				for(en = structure.getElements("WTDocument");
					en.hasMoreElements();
					writeContentToFileSystem(targetContainerRef.getName(), template.getName(), element, iHandler) ) {

					element = (IxbElement)en.nextElement();
				}
			}

			// The tuner prefixes each contentId with containerName and templateName joined by the
			// platform separator. For container Demo and template T1, id c12 becomes Demo/T1/c12,
			// which matches the file written under the output directory.
			Tuner tuner = generateTuner(targetContainerRef.getName(), template.getName());

			final String xml = tuner.tuneXMLFile(doc).store(IxbHelper.STANDARD_DTD);

			XMLLob lob = XMLLob.newXMLLob();
			lob.setContents(xml);
			template.setXml(lob);
			// The template is saved with the rewritten XML, and the persisted instance replaces
			// the argument.
			template = (DefaultWTContainerTemplate) PersistenceHelper.manager.save(template);

			return template;
		} catch (IOException e) {
			// Only IOException and veto failures reach this cleanup; a WTException from the
			// content writes propagates directly.
			cleanupContentDirectory(targetContainerRef.getName(), template.getName());
			throw new WTException(e);
		} catch (WTPropertyVetoException e) {
			cleanupContentDirectory(targetContainerRef.getName(), template.getName());
			throw new WTException(e);
		}
	}

	/**
	 * cleans up the output directory in case of an exception
	 * @param containerName
	 * @param templateName
	 */
	private void cleanupContentDirectory(String containerName, String templateName) {
		try {
			// generateOutputDir creates missing directories, so cleanup may create the directory
			// only to delete it again.
			File opdir = generateOutputDir(containerName, templateName);
			if(opdir.exists()) {
				// Only files directly inside the template directory are deleted, and then the
				// directory itself.
				String[] files = opdir.list();
				for (int i = 0; i < files.length; i++) {
					File f = new File(opdir, files[i]);
					f.delete();
				}
				opdir.delete();
			}
		} catch (WTException e) {
			// just give up
		}
	}

	/**
	 * writes the content to a local file system
	 */
	private void writeContentToFileSystem(String containerName, String templateName, IxbElement el, ImportHandler iHandler)
			throws WTException {
		try {
			IxbElement wtDocument = null;
			String tagName = el.getTag();
			// A WTDocument element is used as is; any other element (DocumentTemplate,
			// TemplateDocument) is searched for a nested WTDocument.
			if (tagName.equals("WTDocument")) {
				wtDocument = el;
				if(NMImportProperties.VERBOSE)System.out.println("Processing WTDocument" + wtDocument.getValue("name"));
			}
			else {
				wtDocument = el.getElement("WTDocument");
			}

			// Elements without a WTDocument or without a contentItem produce no file.
			if (wtDocument == null) {
				return;
			}
			IxbElement contentItem = wtDocument.getElement("contentItem");
			if (contentItem == null) {
				return;
			}

			String contentId = contentItem.getValue("contentId");
			// Duplicate content ids are copied only once, even when they appear in different
			// sections of the document.
			if (!fileNameList.contains(contentId)) {
				File opdir = generateOutputDir(containerName, templateName);
				// The id becomes a file name inside the output directory, and ids that would
				// resolve outside it are rejected before anything is written.
				File target = resolveContentFile(opdir, contentId);
				InputStream is = iHandler.getContentAsInputStream(contentId);
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(target));
				// Copies the content stream in chunks of FvProperties.READ_BUFFER_SIZE bytes until
				// read returns -1.
				byte[] buf = new byte[FvProperties.READ_BUFFER_SIZE];
				int num = 0;
				while(-1 != (num = is.read(buf)))
					bos.write(buf, 0, num);
				bos.flush();
				bos.close();
				is.close();
				// The id is recorded only after the copy finished, so a failed copy is attempted
				// again for the next element with that id.
				fileNameList.add(contentId);
			} else {
				if(NMImportProperties.VERBOSE)System.out.println("Ignoring redundant contentId " + contentId);
			}

		} catch (IOException io) {
			throw new WTException(io);
		}
	}

	/**
	 * resolves a content file inside the given output directory
	 */
	private static File resolveContentFile(File opdir, String contentId) throws IOException, WTException {
		File f = new File(opdir, contentId);
		// Both paths are made canonical so that ".." and symbolic links are resolved before
		// comparing. With opdir /c/Demo/T1, id "../../x" resolves to /c/x, which lacks the
		// /c/Demo/T1/ prefix and is rejected; an id that resolves to the directory itself also
		// fails.
		String base = opdir.getCanonicalPath();
		String path = f.getCanonicalPath();
		if (!path.startsWith(base + File.separator))
			throw new WTException("Invalid content id: " + contentId);
		return f;
	}

	private DefaultWTContainerTemplate importTextLob(DefaultWTContainerTemplate template,
             IxbElement el)	throws WTException {

		ProjectIXUtils.checkTag(el, "xmlText");

		final String s = el.getValue();
		// With no inline text the existing XML is kept, but the template is still saved.
		if(s != null) {
			XMLLob lob = XMLLob.newXMLLob();
			lob.setContents(s);
			try {
				template.setXml(lob);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
		}

		template =  (DefaultWTContainerTemplate) PersistenceHelper.manager.save(template);
		return template;
	}

	private IxbElement getLobTag(IxbElement lobElement) throws WTException {

		ProjectIXUtils.checkTag(lobElement, "ProductTemplate");

		// If several source tags are present, loadPath wins over xmlText, and xmlText wins over
		// zipEntry.
		IxbElement e = lobElement.getElement("loadPath");
		if(e != null)
			return e;
		e = lobElement.getElement("xmlText");
		if(e != null)
			return e;

		e = lobElement.getElement("zipEntry");
		if(e != null)
			return e;

		throw new WTException(_rb, "80", new Object[0]);
	}

	private DefaultWTContainerTemplate importXMLFromLoadPath(DefaultWTContainerTemplate template,
	         IxbElement el) throws WTException {

		ProjectIXUtils.checkTag(el, "loadPath");

		String s = null;
		if(el != null)
			s = el.getValue();

		String dest = null;
		// With no path the default template file is used. Otherwise the text from the last ".xml"
		// onward is dropped, the rest is trimmed, and ".xml" is appended under the default load
		// path. For example, " prod.xml" becomes DEFAULT_LOAD_PATH/prod.xml.
		if(s == null) {
			if(NMImportProperties.VERBOSE)System.out.println("Using default project template");
			dest = NMImportProperties.DEFAULT_TEMPLATE_FILE;
		} else {
			int idx = s.lastIndexOf(".xml");
			if(idx != -1)
				s = s.substring(0, idx);
			s = s.trim();
			dest = NMImportProperties.DEFAULT_LOAD_PATH + File.separator + s + ".xml";
		}

		File f = new File(dest);
		// Only a given path is checked, and only for staying inside the load path; the resolved
		// file is not used afterwards.
		if(s != null) {
			try {
				resolveContentFile(new File(NMImportProperties.DEFAULT_LOAD_PATH), s + ".xml");
			} catch (IOException e) {
				throw new WTException(e);
			}
		}
		UploadBusinessXMLFromXMLFileRequest upload = new UploadBusinessXMLFromXMLFileRequest(f);
		WTContainerTemplateRef ref = WTContainerTemplateRef.newWTContainerTemplateRef(template);
		// The file is uploaded as the template's business XML, and the service's returned template
		// is the result.
		return (DefaultWTContainerTemplate) ContainerTemplateHelper.service.addBusinessXML(ref, upload);

	}

	public int getImportPriority() throws WTException {
		return 42;
	}

	public Object findAmongExistingObjectsInternal(IxbElement element, Importer imp) throws WTException {

		String name = element.getValue("name").trim();
		// Matches templates whose master has the same trimmed name, limited to latest iterations.
		QuerySpec qs = new QuerySpec(DefaultWTContainerTemplate.class);
		qs.appendWhere(new SearchCondition(DefaultWTContainerTemplate.class, "master>name", "=", name), 0);
		qs.appendAnd();
		qs.appendWhere(VersionControlHelper.getSearchCondition(DefaultWTContainerTemplate.class, true), 0);

		WTContainerRef tcr = imp.getTargetContainerRef();
		WTContainer container = tcr.getContainer();
		// Applies the same product-to-parent rule as creation, so the lookup searches the
		// container where createObject would place the template.
		if(container instanceof PDMLinkProduct)
			tcr = WTContainerRef.newWTContainerRef((WTContainer) container.getContainer());

		qs.appendAnd();
		qs.appendWhere(WTContainerHelper.getWhereContainerIs(tcr), 0);

		QueryResult res = PersistenceHelper.manager.find(qs);
		// The first match is returned; null tells the caller that no existing template was found.
		if(!res.hasMoreElements())
			return null;
		else
			return res.nextElement();
	}

	@Override
	public Object finalizeImportObject(boolean createNew, Object object, IxbElement el,	Importer imp)
			throws WTException {
		DefaultWTContainerTemplate template = (DefaultWTContainerTemplate)object;
		// A freshly created template only needs its local id mapping recorded.
		if(createNew || object == null) {
			storeHashReference(el, template, imp);
			return template;
		}

		try {
			if(NMImportProperties.VERBOSE) System.out.println("Creating a new iteration of existing template.");

			SessionHelper.getPrincipal();

			// The existing template is checked out, updated and given new XML on the working copy,
			// and checking in creates the new iteration.
			template = (DefaultWTContainerTemplate) WorkInProgressHelper.service.checkout(template, null, "Adding new iteration from ixb").getWorkingCopy();
			template = populateAttributes(template, el, imp);
			template = importLob(template, el, imp);

			template = (DefaultWTContainerTemplate)WorkInProgressHelper.service.checkin(template, "Updated by the XML loader");
			if(NMImportProperties.VERBOSE)System.out.println("New iteration created.");

			return template;
		} catch (WTPropertyVetoException | WTException e) {
			// On failure the checkout is undone if still in place, and then the original error is
			// rethrown, wrapped only when it is not already a WTException.
			try {
				if(WorkInProgressHelper.isCheckedOut(template))
					WorkInProgressHelper.service.undoCheckout(template);
			} catch (WTPropertyVetoException e1) {
				e1.printStackTrace(System.err);
				throw new WTException(e1);
			}
			throw e instanceof WTException ? (WTException) e : new WTException(e);
		}
	}

	private void storeHashReference(IxbElement el,	WTContainerTemplate template,
                                    Importer imp) throws WTException {

		ProjectIXUtils.checkTag(el, "ProductTemplate");
		// Elements without an ObjectID or without a localId are skipped. Otherwise the local id is
		// mapped to the persisted template's identifier so later elements can resolve it.
		IxbElement oid = el.getElement("ObjectID");
		if(oid == null)
			return;

		String s = oid.getValue("localId");
		if(s == null)
			return;

		ObjectIdentifier oid2 = PersistenceHelper.getObjectIdentifier(template);
		NMHandler iHandler = (NMHandler) imp.getApplicationImportHandler();
		iHandler.setObjectIdentifier(s, oid2.toString());
	}

	private File generateOutputDir(String containerName, String templateName)
			throws WTException {
		try {
			// Builds content root/containerName/templateName; mkdir creates one level at a time
			// and its result is not checked, so the content root must already exist.
			String opdir = NMImportProperties.DEFAULT_CONTENT_PATH;
			File rootDir = new File(opdir);
			File contDir = new File(rootDir, containerName);
			if(!contDir.exists())
				contDir.mkdir();

			File finalDir = new File(contDir, templateName);
			if(!finalDir.exists())
				finalDir.mkdir();

			if(NMImportProperties.VERBOSE)System.out.println("Created directory " + finalDir.getCanonicalPath());
			return finalDir;
		} catch (IOException io) {
			throw new WTException(io);
		}
	}

	/**
	 * builds a tuner that maps content ids to the container/template output directory
	 */
	private Tuner generateTuner(String containerName, String templateName)
			throws WTException {
		IxbDocument doc = IxbHelper.newIxbDocument();
		doc.createRootElement("systemSettings");
		// The single COPY_AS rule targets contentId values under /contentItem, with "*" matching
		// any value and standing for it in the replacement.
		IxbElement rule = doc.addElement("mappingRules").addElement("COPY_AS");
		rule.addValue("path", "/contentItem");
		rule.addValue("tag", "contentId");
		rule.addValue("value", "*");
		rule.addValue("newValue", containerName + File.separator + templateName + File.separator + "*");
		return new Tuner(doc, null);
	}

	public Object storeObject(Object object, IxbElement element, Importer imp) throws WTException {
		DefaultWTContainerTemplate template = (DefaultWTContainerTemplate)object;
		Transaction t = new Transaction();
		try {
			// Template creation and XML import share one transaction; clearing t after commit lets
			// the finally block roll back only when a step failed.
			t.start();

			template = (DefaultWTContainerTemplate)ContainerTemplateHelper.service.createContainerTemplate(
					template.getContainerReference(), template);

			template = (DefaultWTContainerTemplate) importLob(template, element, imp);
			t.commit();
			t = null;
			return template;
		} finally {
			if(t != null)
				t.rollback();
		}
	}

}

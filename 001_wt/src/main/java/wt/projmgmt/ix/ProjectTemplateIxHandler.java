package wt.projmgmt.ix;

import com.ptc.core.lwc.common.view.PropertyHolderHelper;
import com.ptc.core.lwc.common.view.TypeDefinitionReadView;
import com.ptc.core.lwc.server.TypeDefinitionServiceHelper;
import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.IllegalFormatException;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.runtime.server.impl.TypeRuntimeUtilities;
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
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fv.FvProperties;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerTemplate;
import wt.inf.container.WTContainerTemplateRef;
import wt.inf.template.ContainerTemplateHelper;
import wt.inf.template.DefaultWTContainerTemplate;
import wt.inf.template.UploadTemplateRequest;
import wt.inf.template.upload.UploadBusinessXMLFromXMLLob;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.ixb.handlers.netmarkets.ImportHandler;
import wt.ixb.handlers.netmarkets.NMHandler;
import wt.ixb.handlers.netmarkets.NMImportProperties;
import wt.ixb.handlers.netmarkets.ProjectIXUtils;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.tuner.Tuner;
import wt.pom.Transaction;
import wt.projmgmt.admin.Project2;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.xml.XMLLob;

/**
 * Registered as import-only under the ProjectTemplate root tag; LEGAL_TAGS and computeClassName
 * also let ContainerTemplate elements through the same code path.
 */
@ExportableType(handlerType = "Class", generateCode = false, isOnlyImport = true,  rootTag = "ProjectTemplate")
public class ProjectTemplateIxHandler extends _ProjectTemplateIxHandler
{
    /**
     * Content ids already copied to disk by writeContentToFileSystem on this handler instance; it
     * is never cleared, so an id seen once is not copied again by later entries or later elements.
     */
    private List fileNameList = new ArrayList();

	/**
	 * Empty insert array for resource messages that take no arguments.
	 */
	private static final Object[] DEF_PARAMS = new Object[] {};

    private static final int[] FROM_INDICES = new int[] { 0, 1 };

    private static String SYSTEM_FOLDER;
    /**
     * The two root tags that checkTags accepts in getLobTag, storeHashReference and
     * computeClassName.
     */
    private static String[] LEGAL_TAGS;
    private static final String RESOURCE = "wt.projmgmt.ix.ProjMgmtIxResource";
    /**
     * When true, the methods print their entry and exit traces to System.out; read from
     * wt.projmgmt.ix.verbose, default false.
     */
    private static final boolean VERBOSE;
    /**
     * The logical IdentifierFactory service, used to turn class or type names into
     * TypeIdentifiers.
     */
    private static final IdentifierFactory IDENTIFIER_FACTORY = (IdentifierFactory)DefaultServiceProvider.getService(IdentifierFactory.class, "logical");
    /**
     * Type identifier of WTContainer; computeClassName accepts a containerClassName only if its
     * type descends from this one.
     */
    private static TypeIdentifier WTCONTAINER;
    static
    {
        // Any failure in this block is rethrown as ExceptionInInitializerError, so the class
        // cannot load at all if the WTContainer type or the local properties cannot be read.
        try
        {
            WTCONTAINER = (TypeIdentifier)IDENTIFIER_FACTORY.get(WTContainer.class.getName());
        }
        catch (IllegalFormatException illegalformatexception)
        {
            throw new ExceptionInInitializerError(illegalformatexception);
        }
        try
        {
            SYSTEM_FOLDER = WTProperties.getLocalProperties().getProperty("wt.admin.systemDomain", "System");
            LEGAL_TAGS = new String[2];
            LEGAL_TAGS[0] = "ProjectTemplate";
            LEGAL_TAGS[1] = "ContainerTemplate";
            // LEGAL_TAGS is filled here, before any handler method can call checkTags with it.
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.projmgmt.ix.verbose", false);
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace(System.err);
            throw new ExceptionInInitializerError(throwable);
        }
    }

    /** Export is not supported for project templates. */
    public void exportObject(Object obj, Exporter exporter)
        throws WTException
    {
		// Message 0 takes the type name as its only insert; the method has no path that returns
		// normally.
		final Object[] args = {"ProjectTemplate"};
		throw new WTException(RESOURCE, "0", args);
    }

    /** Imports a ProjectTemplate. */
    public Object createObject(IxbElement ixbElem, Importer importer)
        throws WTException
    {
        // The returned template is not yet persisted; storeObject saves it later.
        return populateAttributes(ixbElem, importer);
    }

    /**
     * Builds the bare template from name and class, copies the element's attributes onto it,
     * assigns its container, and then runs the duplicate check, which needs that container.
     */
    private DefaultWTContainerTemplate populateAttributes(IxbElement ixbElem, Importer importer)
        throws WTException
    {
		if ( VERBOSE ) System.out.println ( "=> ProjectTemplateIXHandler.populateAttributes; " + ixbElem.getTag() );
        DefaultWTContainerTemplate template;
        try
        {

            // This runs before the flags are read below because the four-argument
            // populateAttributes resets OVERWRITE_EXISTING in generalContext from the element's
            // updateIf child.
            template = populateAttributes(initializeTemplate(ixbElem, importer), ixbElem, importer);
            WTContainer ixb_context = importer.getTargetContainerRef().getReferencedContainer();
            // An Exchange or Org target container is used as is; any other target is mapped to its
            // organization container, so the template is always scoped to an org or the exchange.
            WTContainer org = ((ixb_context instanceof ExchangeContainer) || (ixb_context instanceof OrgContainer) ? ixb_context : WTContainerHelper.service.getOrgContainer(ixb_context));
			WTContainerRef org_ref = WTContainerRef.newWTContainerRef(org);
            WTContainerHelper.setContainer(template,org_ref );
            // UPDATE_EXISTING wins when present; OVERWRITE_EXISTING is consulted only when
            // UPDATE_EXISTING is absent, and a missing flag counts as false.
            Boolean flag = (Boolean)importer.generalContext.get("UPDATE_EXISTING");
            if(flag == null)
            {
                flag = (Boolean)importer.generalContext.get("OVERWRITE_EXISTING");
            }
            boolean update = (flag != null ? flag.booleanValue() : false);
            // Passes when no template with the same org, name, class and locale exists, or when
            // updating was requested; otherwise falls to the error branch.
            if((!(templateExists(org_ref, template))) || (update))
            {
				if ( VERBOSE ) System.out.println("   populateAttributes - OUT: " + getIdStr(template));
            }
            else
            {
                String class_name = computeClassName(ixbElem);
                String template_name = template.getName();
                String org_name = org.getName();
                // The type's display name comes from its class info; the com.ptc.Program type
                // instead uses localized message 19 in the session locale.
                String displayName = WTIntrospector.getClassInfo(((WCTypeIdentifier)IDENTIFIER_FACTORY.get(class_name)).getClassnameFromTypename()).getDisplayName();
                if(class_name.equals("com.ptc.Program"))
                {
                    displayName = (new WTMessage(RESOURCE, "19", null)).getLocalizedMessage(SessionHelper.getLocale());
                }
                // Class info of the container the template was just assigned, whose display name
                // is the fourth insert of message 15.
                ClassInfo docInfo = template.getContainer().getClassInfo();
                final Object[] args = {
                    displayName, 
                    template_name, 
                    org_name, 
                    docInfo.getDisplayName()
                };
                // Message 15 inserts: template type display name, template name, org name, and the
                // owning container's class display name.
                throw new WTException(RESOURCE, "15", args);
            }
        }
        catch(WTPropertyVetoException wtpropertyvetoexception)
        {
            throw new WTException(wtpropertyvetoexception);
        }

        return template;
    }
    /* 
     * Find out if a template with the same ORG, name, type and locale
     * already exists
     */
    private boolean templateExists(WTContainerRef org, DefaultWTContainerTemplate template)
        throws WTException
    {
        // All four values form the lookup key, so templates named alike but differing in class or
        // locale do not count as duplicates.
        String name = template.getName();
        String type = template.getContainerClassName();
        String locale = template.getLocale();
        DefaultWTContainerTemplate result = (DefaultWTContainerTemplate)ContainerTemplateHelper.service.getContainerTemplate(org, name, type, false, locale);
        return (result == null) ? false : true;
    }

    private DefaultWTContainerTemplate initializeTemplate(IxbElement ixbElem, Importer importer)
        throws WTException
    {
        DefaultWTContainerTemplate template = null;
        // A TEMPLATE_NAME in generalContext overrides the element, so a missing name element only
        // fails when this key is absent.
        String name = (String)importer.generalContext.get("TEMPLATE_NAME");
        if(name == null)
        {
            name = computeTemplateName(ixbElem);
        }
        String class_name = computeClassName(ixbElem);
        String state_class_name = (String)importer.generalContext.get("TEMPLATE_TYPE");
        // A non-blank TEMPLATE_TYPE requires the element's class to be an instance of it; a blank
        // or missing value skips the check.
        if((state_class_name != null) && (!state_class_name.trim().isEmpty()) && (!(TypedUtility.isInstanceOf(class_name, state_class_name))))
        {
            TypeIdentifier tobject = TypeIdentifierUtility.getTypeIdentifierFromPersistedType(class_name);
			tobject = TypeRuntimeUtilities.getValidTypeIdentifier(tobject);
            // Both type names are resolved to valid type identifiers and read back as display
            // names in the session locale, giving the expected and actual values for message 21.
            TypeDefinitionReadView view = TypeDefinitionServiceHelper.service.getTypeDefView(tobject);
            String value = PropertyHolderHelper.getDisplayName(view, SessionHelper.getLocale());
			TypeIdentifier tvalue = TypeIdentifierUtility.getTypeIdentifierFromPersistedType(state_class_name);
			tvalue = TypeRuntimeUtilities.getValidTypeIdentifier(tvalue);
            view = TypeDefinitionServiceHelper.service.getTypeDefView(tvalue);
            String expected_value = PropertyHolderHelper.getDisplayName(view, SessionHelper.getLocale());
            Object args[] = {
                expected_value, 
                value
            };
            throw new WTException(RESOURCE, "21", args);
        } else
        {
            // Only name and class are set here; every other attribute comes from
            // populateAttributes.
            template = DefaultWTContainerTemplate.newDefaultWTContainerTemplate(name, class_name);
            return template;
        }
    }
    
    /*
     * Given an importing IxbElement (in this case a ProjectTemplate)
     * calculate the contained name, throw an exception if not found
     */
    private String computeTemplateName(IxbElement ixbElem)
        throws WTException
    {
        // The name is trimmed, so "  Alpha  " becomes "Alpha"; a missing or all-blank name raises
        // message 13.
        String name = ixbElem.getValue("name");
        if(name != null && name.trim().length() != 0)
        {
            name = name.trim();
            return name;
        } else
        {
            throw new WTException("wt.projmgmt.ix.ProjMgmtIxResource", "13", DEF_PARAMS);
        }
    }
    
    private DefaultWTContainerTemplate populateAttributes(DefaultWTContainerTemplate template, IxbElement ixbElement, Importer importer)
        throws WTException
    {
    	// Passes false so the name chosen by initializeTemplate is kept.
    	return populateAttributes(template, ixbElement, importer, false);
    }

    /**
     * Called with false during creation and with true from finalizeImportObject, where the
     * element's name may rename an existing template.
     */
    protected DefaultWTContainerTemplate populateAttributes(DefaultWTContainerTemplate template, IxbElement ixbElem, Importer importer, boolean expectDifferentName)
        throws WTException
    {
        String name_attrib;
        try
        {
            String desc_attrib;
            if(expectDifferentName)
            {
                desc_attrib = computeTemplateName(ixbElem);
                // computeTemplateName already trims, so a rename happens only when the trimmed
                // names differ, and the stored name is trimmed.
                if(!template.getName().equals(desc_attrib.trim()))
                    template.setName(desc_attrib);
            }
            desc_attrib = ixbElem.getValue("description");
            if(desc_attrib != null)
            {
                desc_attrib = desc_attrib.trim();
                // The description is stored trimmed and replaced only when it differs ignoring
                // surrounding whitespace or when none is set yet.
                if(template.getDescription() == null || !desc_attrib.trim().equals(template.getDescription().trim()))
                    template.setDescription(desc_attrib);
            }
            // OVERWRITE_EXISTING lives in the importer's shared context, so it is cleared per
            // element and set only when this element has an updateIf child; storeObject and the
            // caller read it later.
            importer.generalContext.remove("OVERWRITE_EXISTING");
            if(ixbElem.getElement("updateIf") != null)
            {
                importer.generalContext.put("OVERWRITE_EXISTING", Boolean.TRUE);
            }
            importer.generalContext.remove("OVERWRITE_EXISTING");
            if(ixbElem.getElement("updateIf") != null)
            {
                importer.generalContext.put("OVERWRITE_EXISTING", Boolean.TRUE);
            }
            // A missing enabled value disables the template.
            Boolean enabled = ixbElem.getBooleanValue("enabled");
            if(enabled == null)
            {
                template.setEnabled(false);
            } else
            {
                template.setEnabled(enabled.booleanValue());
            }
            // TEMPLATE_ENABLE overrides the element either way: enabled=true in the element with
            // TEMPLATE_ENABLE false leaves the template disabled.
            enabled = (Boolean)importer.generalContext.get("TEMPLATE_ENABLE");
            if(enabled != null)
            {
                template.setEnabled(enabled.booleanValue());
            }
            // TEMPLATE_DESCRIPTION overrides the element's description and is stored without
            // trimming.
            desc_attrib = (String)importer.generalContext.get("TEMPLATE_DESCRIPTION");
            if(desc_attrib != null)
            {
                template.setDescription(desc_attrib);
            }
            // The locale is set untrimmed and only when non-blank; otherwise the template keeps
            // its default.
            name_attrib = ixbElem.getValue("locale");
            if(name_attrib != null && name_attrib.trim().length() > 0)
            {
                template.setLocale(name_attrib);
            }
        }
        catch(WTPropertyVetoException wtvetoexception)
        {
            throw new WTException(wtvetoexception);
        }
        return template;
    }
    
    private UploadTemplateRequest getUploadRequest(DefaultWTContainerTemplate template, IxbElement ixbElem, Importer importer)
        throws WTException
    {
        // getLobTag picks the child in the order loadPath, xmlText, zipEntry, so one of these
        // branches handles it.
        IxbElement lobTag = getLobTag(ixbElem);
        if(lobTag.getTag().equals("loadPath"))
        {
            return getUploadRequestFromLoadPath(lobTag, importer);
        }
        if(lobTag.getTag().equals("zipEntry"))
        {
            return getUploadRequestFromZipEntry(template, lobTag, importer);
        }
        if(lobTag.getTag().equals("xmlText"))
        {
            return getUploadRequestFromText(lobTag, importer);
        } else
        {
            throw new WTException("wt.projmgmt.ix.ProjMgmtIxResource", "6", DEF_PARAMS);
        }
    }

    private UploadTemplateRequest getUploadRequestFromLoadPath(IxbElement ixbElem, Importer importer)
        throws WTException
    {
        ProjMgmtIxUtils.checkTag(ixbElem, "loadPath");
        String loadPath = null;
        if(ixbElem != null)
        {
            loadPath = ixbElem.getValue();
        }
        String baseName = null;
        File uploadedFile;
        if(loadPath == null || loadPath.trim().length() == 0)
        {
			if ( VERBOSE ) System.out.println("Using default project template");
            Object args[] = {
                "loadPath"
            };
            throw new WTException(RESOURCE, "14", args);
        }
        // Everything from the last ".xml" on is cut and ".xml" re-added: "General.xml" and
        // "General" both give General.xml, and "a.xml.bak" gives a.xml.
        int fileIndex = loadPath.lastIndexOf(".xml");
        if(fileIndex != -1)
        {
            baseName = loadPath.substring(0, fileIndex).trim();
        } else
        {
            baseName = loadPath.trim();
        }
        // The path is always resolved under NMImportProperties.DEFAULT_LOAD_PATH, even when
        // loadPath holds subdirectories.
        loadPath = NMImportProperties.DEFAULT_LOAD_PATH + File.separator + baseName + ".xml";
        uploadedFile = new File(loadPath);
        return ContainerTemplateHelper.service.getUploadRequest(uploadedFile);
    }

   
    /*
     * Prefixes each content id with the org and template directories and
     * replaces missing values with a null marker.
     */ 
	private void updateContentId(IxbElement element, String orgname, String templatename ) 
		throws WTException
	{
		if(VERBOSE) System.out.println ( "ProjectTemplateIxHandler.updateContentId - IN : ");
		// For each contentItem, a real contentId gets the org and template directories as a
		// prefix, and each other child is rewritten with its value or the marker " ((null))"; with
		// org "Demo" and template "T1", contentId "a.doc" becomes Demo/T1/a.doc on a
		// slash-separated file system.
		for(Enumeration contentItems = element.getElements ( "contentItem" ); contentItems.hasMoreElements();) {
			IxbElement contentItem = (IxbElement)contentItems.nextElement();
			for(Enumeration elements = contentItem.getElements (); elements.hasMoreElements();) {
				IxbElement value = (IxbElement)elements.nextElement();
				if(value.getTag().equals("contentId")) {
					// Ids already holding the marker are left unprefixed.
					if(!value.getValue().equals(" ((null))")) {
						String contentId = orgname + File.separator + templatename + File.separator + value.getValue();
						contentItem.setValue("contentId", contentId);
						if(VERBOSE) System.out.println("contentId updated to=>" + contentId);
					}
				} else {
					if(value.getValue() == null) {
						
						// A valueless child is removed and added back holding the marker string,
						// so the stored document keeps the item with an explicit value.
						value.getParent().removeChildElement(value);
						contentItem.addValue(value.getTag(), " ((null))");
					} else {
						contentItem.setValue(value.getTag(), value.getValue());
					}
				}
			}
		}
		if(VERBOSE) System.out.println ( "ProjectTemplateIxHandler.updateContentId - OUT : ");
	}


    /**
     * Copies the content of every document in the zip entry's XML to disk, rewrites their content
     * ids, and returns the edited XML as the upload request.
     */
    private UploadTemplateRequest getUploadRequestFromZipEntry(DefaultWTContainerTemplate template, IxbElement root, Importer importer)
        throws WTException
    {
        WTContainerRef org = importer.getTargetContainerRef();
		// Access enforcement is switched off for the package reads and file writes below; the
		// finally block restores the previous setting on every exit.
		boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
		try{

        ImportHandler handler;
		ProjMgmtIxUtils.checkTag(root, "zipEntry");
        // The application import handler supplies both the XML entry and each content stream from
        // the import package.
        handler = (ImportHandler)importer.getApplicationImportHandler();

		String xml_entry = root.getValue();
		InputStream istream = handler.getXMLEntryAsInputStream(xml_entry);
        IxbDocument doc;
		doc = IxbHelper.newIxbDocument(istream, true);
		istream.close();
		Enumeration elements;
		// The returned directory is DEFAULT_CONTENT_PATH/org/template; content files are written
		// straight into it.
		File directory = generateOutputDir(org.getName(),template.getName());

		// Write each document's content to the output directory and
		// point its content ids there
		for(elements = doc.getElements ( "DocumentTemplate" );
			elements.hasMoreElements();) {
			IxbElement entry = (IxbElement)elements.nextElement();
			IxbElement wtDocument = entry.getElement ( "WTDocument" );
			if(wtDocument != null) {
				// Content is written before the id is rewritten because writeContentToFileSystem
				// fetches the stream and names the file by the original id; the rewritten
				// org/template/id then matches the file's place under DEFAULT_CONTENT_PATH.
				writeContentToFileSystem ( directory, wtDocument, handler );
                updateContentId(wtDocument,org.getName(),template.getName());
			}
		}

		// TemplateDocument entries are handled the same way as DocumentTemplate entries, each
		// through its WTDocument child.
		for(elements = doc.getElements ( "TemplateDocument" );
			elements.hasMoreElements();) {
			IxbElement entry = (IxbElement)elements.nextElement();
			IxbElement wtDocument = entry.getElement ( "WTDocument" );
			if(wtDocument != null) {
				writeContentToFileSystem ( directory, wtDocument, handler );
                updateContentId(wtDocument,org.getName(),template.getName());
			}
		}
		
        // Under ProductStructure, the WTDocument, EPMDocument, EPMSepFamilyTable and WTPart
        // elements are themselves the entries, with no wrapping element.
        IxbElement prodIxb = doc.getElement ( "ProductStructure" );
		if(prodIxb!= null)
		{
			for(elements = prodIxb.getElements ( "WTDocument" );
				elements.hasMoreElements();) {
				IxbElement entry = (IxbElement)elements.nextElement();
				writeContentToFileSystem ( directory, entry, handler );
				updateContentId(entry,org.getName(),template.getName());
			}

			for(elements = prodIxb.getElements
				( "EPMDocument" );
				elements.hasMoreElements();) {
				IxbElement entry = (IxbElement)elements.nextElement();
				writeContentToFileSystem ( directory, entry, handler );
				updateContentId(entry,org.getName(),template.getName());
			}

			for(elements = prodIxb.getElements ( "EPMSepFamilyTable" );
				elements.hasMoreElements();) {
				IxbElement entry = (IxbElement)elements.nextElement();
				writeContentToFileSystem ( directory, entry, handler );
				updateContentId(entry,org.getName(),template.getName());
			}

			for(elements = prodIxb.getElements ( "WTPart" );
				elements.hasMoreElements();) {
				IxbElement entry = (IxbElement)elements.nextElement();
				writeContentToFileSystem ( directory, entry, handler );
                updateContentId(entry,org.getName(),template.getName());
			}
		}  

		// The whole edited document, rewritten ids included, is serialized and becomes the
		// business XML; its encoding is detected from the text.
		String xml = doc.store ( IxbHelper.STANDARD_DTD );
		XMLLob xmlLob = XMLLob.newXMLLob();
		xmlLob.setContents ( xml );
		xmlLob.setEncoding(ProjectIXUtils.getEncoding(xml));
		return new UploadBusinessXMLFromXMLLob(xmlLob);
		}catch(IOException e) {
            cleanupContentDirectory(org.getName(),template.getName());
            throw new WTException (e);
        }
		catch(WTPropertyVetoException e) {
            cleanupContentDirectory(org.getName(),template.getName());
            throw new WTException (e);
        } finally {
			SessionServerHelper.manager.setAccessEnforced(enforced);
		}
    }

    /**
     * Deletes the files directly inside the template's content directory and then the directory
     * itself; generateOutputDir's exceptions are ignored so cleanup never replaces the error being
     * reported.
     */
    private void cleanupContentDirectory( String orgName, String templateName) {
        try {
            File contentDirectory = generateOutputDir(orgName,templateName);
            if(contentDirectory.exists()) {
                String[] items = contentDirectory.list();
                for( int i=0;i<items.length;i++) {
                    File content = new File(contentDirectory,items[i]);
                    content.delete();
                }
                contentDirectory.delete();
            }
        } catch (WTException e) {}
    }

    /**
     * Only ApplicationData items with a contentId are copied, each to a file named by that id
     * inside the directory; other content types are left alone.
     */
    private void writeContentToFileSystem(File directory, IxbElement entry, ImportHandler handler) 
        throws WTException
    {
		if ( VERBOSE ) System.out.println ( "=> writeContentToFileSystem: dir = " + directory.getName() + ", tag = " + entry.getTag() + ", name = " + entry.getValue("name") );
        try
        {
            for(Enumeration contentItems = entry.getElements("contentItem"); contentItems.hasMoreElements();)
            {
                IxbElement contentItem = (IxbElement)contentItems.nextElement();
                String id = contentItem.getValue("contentId");
				if(id != null)
                {
					if ( VERBOSE ) System.out.println ( "   content id = " + id );
					// On an id already written, the method returns at once, so no later content
					// item of this entry is examined.
					if ( fileNameList.contains(id) )
					{
						if ( VERBOSE ) System.out.println ( "   writeContentToFileSystem - OUT: ignoring redundant contentId" );
						return;
					}
                    String type = contentItem.getValue("contentType");
                    if(type != null && type.equals("ApplicationData"))
                    {
						InputStream istream = handler.getContentAsInputStream(id);
						// resolveInDirectory throws IOException for any id whose path would leave
						// the directory, which the catch below turns into a WTException.
						BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(resolveInDirectory(directory, id)));
						int bytes_read = 0;
						// Bytes are copied in chunks of FvProperties.READ_BUFFER_SIZE until read
						// returns -1.
						byte buffer[] = new byte[FvProperties.READ_BUFFER_SIZE];
						while ( (bytes_read = istream.read(buffer)) != -1 ) os.write(buffer, 0, bytes_read);
						os.flush();
						os.close();
						istream.close();
						// The id is recorded only after its file has been fully written and
						// closed.
						fileNameList.add(id);
                    }
                }
            }
        }
        catch(IOException ioexception)
        {
            throw new WTException(ioexception);
        }

		if ( VERBOSE ) System.out.println ( "   writeContentToFileSystem - OUT" );
		return;
    }

    /**
     * Returns the file for name under directory, or throws IOException if its canonical path lies
     * outside it.
     */
    private static File resolveInDirectory(File directory, String name)
        throws IOException
    {
        File target = new File(directory, name);
        String base = directory.getCanonicalPath();
        if(!base.endsWith(File.separator))
        {
            // The trailing separator keeps a sibling from passing the prefix test: without it,
            // /c/org/T2/x would start with /c/org/T.
            base = base + File.separator;
        }
        // With directory /c/org/T, the name "../x" resolves to /c/org/x, which lacks the /c/org/T/
        // prefix and is rejected.
        if(!target.getCanonicalPath().startsWith(base))
        {
            throw new IOException("Content id " + name + " resolves outside of " + directory.getPath());
        }
        return target;
    }

    private UploadTemplateRequest getUploadRequestFromText(IxbElement ixbElem, Importer importer)
        throws WTException
    {
        ProjMgmtIxUtils.checkTag(ixbElem, "xmlText");
        String xmlString = ixbElem.getValue();
        XMLLob xmlLob = XMLLob.newXMLLob();
        try
        {
            // Non-null text becomes the business XML with an encoding detected from the text
            // itself; missing text yields a request holding a fresh empty lob.
            if(xmlString != null)
            {
                xmlLob = XMLLob.newXMLLob();
                xmlLob.setContents(xmlString);
                String encoding = ProjectIXUtils.getEncoding(xmlString);
                xmlLob.setEncoding(encoding);
                return new UploadBusinessXMLFromXMLLob(xmlLob);
            }
            xmlLob.setEncoding("UTF-8");
            return new UploadBusinessXMLFromXMLLob(XMLLob.newXMLLob());
        }
        catch(IOException e)
        {
            throw new WTException(e);
        }
        catch(WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
    }

    private IxbElement getLobTag(IxbElement ixbElem)
        throws WTException
    {
        // The root tag must be ProjectTemplate or ContainerTemplate before any child is looked up.
        ProjMgmtIxUtils.checkTags(ixbElem, LEGAL_TAGS);
        IxbElement lob;
        lob = ixbElem.getElement("loadPath");
        if(lob != null)
        {
            return lob;
        }
        lob = ixbElem.getElement("xmlText");
        if(lob != null)
        {
            return lob;
        }
        lob = ixbElem.getElement("zipEntry");
        if(lob != null)
        {
            return lob;
        } else
        {
            // None of the three children present raises message 7.
            throw new WTException("wt.projmgmt.ix.ProjMgmtIxResource", "7", DEF_PARAMS);
        }
    }

    /*
     * Existing templates are not matched here.
     */
    public Object findAmongExistingObjectsInternal(IxbElement ixbElem, Importer importer)
        throws WTException
    {
        // Duplicate detection instead runs by org, name, class and locale in populateAttributes
        // and storeObject.
        return null;
    }

    public int getImportPriority()
        throws WTException
    {
        return 42;
    }
    
    /*
     * Finish the import: replace the business XML of an existing template,
     * or record the identifier of a newly created one.
     */
    @Override
    public Object finalizeImportObject(boolean newlyCreated, Object existing, IxbElement ixbElem, Importer importer)
        throws WTException
    {
        DefaultWTContainerTemplate template = (DefaultWTContainerTemplate)existing;
        // A template that was found rather than created gets its attributes refreshed, with
        // renaming allowed, and its business XML replaced from the element's upload child.
        if(!newlyCreated && existing != null)
        {
			if ( VERBOSE ) System.out.println("...Creating a new iteration of existing template.");
            populateAttributes(template, ixbElem, importer, true);
            UploadTemplateRequest f_request = getUploadRequest(template, ixbElem, importer);
			WTContainerTemplateRef ctRef = WTContainerTemplateRef.newWTContainerTemplateRef(template);
            DefaultWTContainerTemplate newIteration = (DefaultWTContainerTemplate)ContainerTemplateHelper.service.replaceBusinessXML(ctRef, f_request);
			if ( VERBOSE ) System.out.println("...New iteration created.");
            // The result is the template read back through the reference built before the
            // replacement.
            return ctRef.getTemplate();
        } else
        {
            // A newly created template keeps its attributes; only its identifier is recorded.
            storeHashReference(ixbElem, template, importer);
            return template;
        }
    }

    /**
     * Maps the element's ObjectID localId to the template's object identifier string in the
     * application import handler; a missing ObjectID element or localId makes this a no-op.
     */
    private void storeHashReference(IxbElement ixbElem, WTContainerTemplate template, Importer importer) throws WTException {
        ProjMgmtIxUtils.checkTags(ixbElem, LEGAL_TAGS);
        IxbElement tag = ixbElem.getElement ( "ObjectID" );
        if(tag == null) {
            return;
        }
        String localId = tag.getValue ( "localId" );
        if(localId == null) {
            return;
        }
        ObjectIdentifier id = PersistenceHelper.getObjectIdentifier ( template );
        NMHandler handler = (NMHandler)importer.getApplicationImportHandler();
        handler.setObjectIdentifier(localId,id.toString());
	}


    /**
     * Creates DEFAULT_CONTENT_PATH/org/template and an empty CONTENTS subdirectory, one level per
     * mkdir, and returns the template directory, not CONTENTS.
     */
    private File generateOutputDir( String orgName, String templateName ) throws WTException {
		if ( VERBOSE ) System.out.println ( "=> generateOutputDir: org = " + orgName + ", template name = " + templateName );

        try
        {
            // The base content path itself is not created here, so each mkdir below depends on its
            // parent already existing.
            String inputDirectoryName = NMImportProperties.DEFAULT_CONTENT_PATH;
            File inputDirectory = new File(inputDirectoryName);
            File org_dir = new File(inputDirectory, orgName);
            if(!org_dir.exists()) {
                 org_dir.mkdir();
            }
            File template_dir = new File(org_dir, templateName);
            if(!template_dir.exists()) {
                 template_dir.mkdir();
            }
            File content_dir = new File(template_dir, "CONTENTS");
            if(!content_dir.exists()) {
                 content_dir.mkdir();
            }
            if ( VERBOSE ) System.out.println("   generateOutputDir - OUT: " + template_dir.getCanonicalPath());
            return template_dir;
        }
        catch(IOException ioexception)
        {
            throw new WTException(ioexception);
        }
    }
    
    /**
     * ProjectTemplate elements always map to the Project2 class; ContainerTemplate elements must
     * name a WTContainer subtype in containerClassName, which is returned as its persisted type
     * name.
     */
    private String computeClassName(IxbElement ixbElem) 
        throws WTException
    {
        ProjMgmtIxUtils.checkTags(ixbElem, LEGAL_TAGS);
        if(ixbElem.getTag().equals("ProjectTemplate"))
        {
            return Project2.class.getName();
        }
            String class_name = ixbElem.getValue("containerClassName");
        if(class_name == null || class_name.trim().length() == 0)
        {
            // A missing or blank containerClassName raises message 10.
            throw new WTException("wt.projmgmt.ix.ProjMgmtIxResource", "10", DEF_PARAMS);
        }
        try
        {
            
            TypeIdentifier tid = (TypeIdentifier)IDENTIFIER_FACTORY.get(class_name);
            if(tid.isDescendedFrom(WTCONTAINER))
            {
                return TypedUtility.getPersistedType(class_name);
            }
            Object args[] = {
                class_name
            };
            throw new WTException("wt.projmgmt.ix.ProjMgmtIxResource", "12", args);
        }
        catch(WTException wtexception)
        {
            Object args[] = {
                class_name
            };
            throw new WTException("wt.projmgmt.ix.ProjMgmtIxResource", "11", args);
        }
    }

    /**
     * Builds a tuner document with one COPY_AS rule that maps every contentId under contentItem,
     * matched by "*", to org/template/ followed by the same value, the same prefixing
     * updateContentId does by hand.
     */
    private Tuner generateTuner ( String orgName, String templateName )
        throws WTException
    {
        IxbDocument tuner_doc = IxbHelper.newIxbDocument();
        tuner_doc.createRootElement("systemSettings");
        IxbElement mapping_rules = tuner_doc.addElement("mappingRules");
        IxbElement copy_blocks = mapping_rules.addElement("COPY_AS");
        copy_blocks.addValue("path", "/contentItem");
        copy_blocks.addValue("tag", "contentId");
        copy_blocks.addValue("value", "*");
        copy_blocks.addValue("newValue", orgName + File.separator + templateName + File.separator + "*");
        return new Tuner(tuner_doc, null);
    }
    
    /*
     * Create the template, or replace the business XML of an existing one
     * when overwriting is requested.
     */
    public Object storeObject(Object obj, IxbElement ixbElem, Importer importer)
        throws WTException
    {
		// Saves the template built by createObject and returns the stored template.
		if ( VERBOSE ) System.out.println ( "=> storeObject" );
        DefaultWTContainerTemplate ctElement = (DefaultWTContainerTemplate)obj;
        DefaultWTContainerTemplate ctNew = null;
        // Everything below runs in one transaction; trx is set to null only after commit, so the
        // finally block rolls back on any exception.
        Transaction trx = new Transaction();
        Boolean flag;
        try
        {
            trx.start();
            // The upload request is built first, so a bad or missing upload child fails before
            // anything is stored.
            UploadTemplateRequest f_request = getUploadRequest(ctElement, ixbElem, importer);
            WTContainerRef orgRef = importer.getTargetContainerRef();
            // A template passed in already persisted is refused with message 16.
            if(PersistenceHelper.isPersistent(ctElement.getPersistInfo()))
            {
                throw new WTException("wt.projmgmt.ix.ProjMgmtIxResource", "16", null);
            }
            flag = (Boolean)importer.generalContext.get("UPDATE_EXISTING");
            boolean update = (flag != null ? flag.booleanValue() : false);
            flag = (Boolean)importer.generalContext.get("OVERWRITE_EXISTING");
            boolean overwrite = (flag != null ? flag.booleanValue() : false);
            // Overwriting needs both the OVERWRITE_EXISTING flag, set from the element's updateIf
            // child, and an existing template with the same key; otherwise a new template is
            // created, passing the update flag to the service.
            if((overwrite) && (templateExists(orgRef, ctElement)))
            {
                String name = ctElement.getName();
                String type = ctElement.getContainerClassName();
                String locale = ctElement.getLocale();
                if(VERBOSE) System.out.println("-> Overwriting template name= " + name + ", className=" + type + ", locale=" + locale);
                // The persisted template is looked up again by the same org, name, class and
                // locale, and its business XML is replaced instead of a new template being
                // created.
                ctElement = (DefaultWTContainerTemplate)ContainerTemplateHelper.service.getContainerTemplate(importer.getTargetContainerRef(), name, type, false, locale);
                WTContainerTemplateRef ctRef = ContainerTemplateHelper.service.getContainerTemplateRef(ctElement);
                ctNew = (DefaultWTContainerTemplate)ContainerTemplateHelper.service.replaceBusinessXML(ctRef, f_request);
            }
            else
            {
                ctNew = (DefaultWTContainerTemplate)ContainerTemplateHelper.service.createContainerTemplate(orgRef, ctElement, f_request, update );
            }
            // The default values assignment runs inside the same transaction, so its failure rolls
            // back the create or replace too.
            ctNew = assignTemplateToProfile(ctNew, ixbElem, importer);
            trx.commit();
            trx = null;
            if(VERBOSE) System.out.println("   storeObject - OUT: " + getIdStr(ctNew));
            return ctNew;
        }
        finally
        {
            if(trx != null)
            {
                trx.rollback();
            }
        }
    }
    private DefaultWTContainerTemplate assignTemplateToProfile(DefaultWTContainerTemplate template, IxbElement ixbElem, Importer importer)
        throws WTException
    {
        // A defaultValuesRule value is passed as is to assignDefaultValuesSpec; without it the
        // template is returned unchanged.
        String contextDescriptor = ixbElem.getValue("defaultValuesRule");
		if(contextDescriptor != null)
        {
			WTContainerTemplateRef ctRef = WTContainerTemplateRef.newWTContainerTemplateRef(template);
        	template = (DefaultWTContainerTemplate)ContainerTemplateHelper.service.assignDefaultValuesSpec(ctRef, contextDescriptor);
        }
        return template;
    }
    
    /**
     * Text for the verbose traces: "null" for null, the object identifier for a persisted object,
     * otherwise the class name.
     */
    private String getIdStr ( Object object ) throws WTException {
        if(object == null) {
            return "null";
        }
        if(object instanceof Persistable && PersistenceHelper.isPersistent((Persistable)object)) {
            return PersistenceHelper.getObjectIdentifier((Persistable)object).toString();
        }
        return object.getClass().getName();
    }
}

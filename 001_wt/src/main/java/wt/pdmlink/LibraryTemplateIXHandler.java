/*
 * Imports library container templates through the import framework; it does not export them.
 * createObject builds an unsaved DefaultWTContainerTemplate from the element's name, description
 * and enabled flag. findAmongExistingObjectsInternal looks for a template with the same name in
 * the container where that new template would be placed. storeObject creates a new template and
 * attaches its XML in one transaction; for an existing match, finalizeImportObject checks the
 * template out, reapplies attributes and XML, and checks it in. The XML comes from a load-path
 * file, inline text, or a zip entry whose content files are extracted to a per-container,
 * per-template directory and whose contentIds are rewritten to point there.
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
import wt.inf.library.WTLibrary;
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
import wt.vc.wip.Workable;
import wt.xml.XMLLob;

/**
 * Registers this handler for the LibraryTemplate root tag, with WTLibrary as the class name, and
 * with no generated code.
 */
@ExportableType(handlerType = "Class", className = WTLibrary.class, generateCode = false, rootTag = "LibraryTemplate")
public class LibraryTemplateIXHandler extends _LibraryTemplateIXHandler {
    /**
     * Resource bundle holding the keyed messages of the WTExceptions thrown below.
     */
    private static final String _rb = "wt.ixb.handlers.netmarkets.NMIxResources";
    private static final PDMProductConstants.LibraryTemplateInfo tags;
    private static final PDMProductConstants.LibraryConfigInfo projConfigTags;
    private static String SYSTEM_FOLDER;
    private static final int[] FROM_INDICES = new int[] { 0, 1 };
    /**
     * contentIds already written to disk by writeContentToFileSystem on this handler instance. The
     * list is never cleared, so it spans every import made with the same instance, and a contentId
     * seen again is not copied a second time.
     */
    private List fileNameList = new ArrayList();
    
    
    static {
        // Any failure here is printed and rethrown as ExceptionInInitializerError, so the class
        // fails to load rather than leaving its final fields unset.
        try {
            tags = new PDMProductConstants.LibraryTemplateInfo();
            projConfigTags = new PDMProductConstants.LibraryConfigInfo();
            SYSTEM_FOLDER = WTProperties.getLocalProperties ().getProperty ("wt.admin.systemDomain", "System");
        } catch (Throwable t) {
            t.printStackTrace (System.err);
            throw new ExceptionInInitializerError (t);
        }
    }
    
    public LibraryTemplateIXHandler()
    {
    }

    /**
     * Builds a new library template from the attributes of the given element.
     * The template's XML content is imported later, when the object is stored.
     * @param topElement IxbElement for this object's content.  
     *          This is for the exact business class that extends this helper.
     *          At the time this is called, double dispatch will have occured
     *          so that this will be for the exact business object.
     * @param imp The source of the objects.
     *
     * @return the constructed object.
     */
    public java.lang.Object createObject(IxbElement topElement, Importer imp) throws WTException
    {
        System.out.println ("LibraryTemplateIXHandler.createObject\n\ttopElement=" + topElement + "\n\timp=" + imp);
        Object obj = null;

        // Instantiate the business object without content.
        return populateAttributes (topElement, imp);
    }

    
    
    /**
     * Requires a non-blank name, which is trimmed, so "  Lib A " becomes "Lib A". The template is
     * given the import target as its container, or the target's own parent container when the
     * target is a library.
     */
    private DefaultWTContainerTemplate populateAttributes(IxbElement ixbElement, Importer imp) throws WTException{
    	DefaultWTContainerTemplate dwc_template = null;
    	String templateName = null;
		try {
		  templateName = ixbElement.getValue("name");
		
		  // A missing or blank name fails here, before any template object is built.
		  if (templateName == null || templateName.trim().length() == 0) {
		        throw new WTException("Templates must have a name");
		  }
	      
		  templateName = templateName.trim();
	      WTContainerRef folderRef = imp.getTargetContainerRef();
	      WTContainer targetContainer = folderRef.getContainer();

	      // The second argument records WTLibrary as the container class this template is for.
	      dwc_template = DefaultWTContainerTemplate.newDefaultWTContainerTemplate(templateName,WTLibrary.class.getName());
	      populateAttributes(dwc_template, ixbElement, imp);
	      // A template imported into a library is owned by the library's parent container
	      WTContainer parentContainer = null;
	      if (targetContainer instanceof WTLibrary){
	           parentContainer = ((WTLibrary)targetContainer).getContainer();
	      }
	      else{
	      		parentContainer = targetContainer;
	      }
	      WTContainerHelper.setContainer(dwc_template,WTContainerRef.newWTContainerRef(parentContainer));
		} catch (WTPropertyVetoException e) {
			throw new WTException (e);
		}
		return dwc_template;
    }
    
    /**
     * Shared by new templates and by the checked-out working copy in finalizeImportObject. The
     * description is set only when present, and a missing enabled value sets the template to
     * disabled.
     */
    private DefaultWTContainerTemplate populateAttributes(DefaultWTContainerTemplate temp, IxbElement ixbElement, Importer imp) throws WTException{
		try {
			     String dwc_template_desc = ixbElement.getValue("description");
			     if (dwc_template_desc != null) {
			             temp.setDescription(dwc_template_desc.trim());  
			     }
			     Boolean enabled = ixbElement.getBooleanValue("enabled");
			     if (enabled == null) {
			            temp.setEnabled(false);
			     } else {
			            temp.setEnabled(enabled.booleanValue());	     		     	
			     }
		} catch (WTPropertyVetoException e) {
			throw new WTException (e);
		}
		return temp;
    }

    /**
     * Picks the XML source from the tag returned by getLobTag; each branch saves or updates the
     * template and returns the resulting object.
     */
    private DefaultWTContainerTemplate importLob(DefaultWTContainerTemplate temp, IxbElement topElement, Importer iImporter) throws WTException{
    	IxbElement lobTag = getLobTag(topElement);
    	if (lobTag.getTag().equals("loadPath")) {
    		return importXMLFromLoadPath(temp,lobTag);
    	} else if (lobTag.getTag().equals("zipEntry")) {
    		return importXMLFromZipEntry(temp,lobTag,iImporter);
    	} else if (lobTag.getTag().equals("xmlText")) {
    		return importTextLob(temp,lobTag); 		
    	} else {
    		throw new WTException(_rb, "70", new Object[ 0 ]);
    	}
    }
    
    
    /**
     * Checks the children in a fixed order: loadPath, then xmlText, then zipEntry. An element that
     * has both loadPath and xmlText is therefore imported from the load path, and an element with
     * none of the three raises the "80" message.
     */
    private IxbElement getLobTag(IxbElement ixbElement) throws WTException{
    	ProjectIXUtils.checkTag(ixbElement, "LibraryTemplate");
    	IxbElement obj = null;
    	obj = ixbElement.getElement("loadPath");
    	if (obj != null){
    	  return obj;
    	}
    	obj = ixbElement.getElement("xmlText");
    	if (obj != null){
    	  return obj;
    	}
    	obj = ixbElement.getElement("zipEntry");
    	if (obj == null){
    		throw new WTException(_rb, "80", new Object[0]);// no lob tag
    	}
    	return obj;
    }
    
    
    /**
     * Uploads a file as the template's business XML. With no file name, the default template file
     * is used. Otherwise everything from the last ".xml" on is cut off, the rest is trimmed and
     * ".xml" is added back: "lib.xml " gives "lib.xml", and "a.xml.bak" gives "a.xml".
     */
    private DefaultWTContainerTemplate importXMLFromLoadPath(DefaultWTContainerTemplate temp, IxbElement ixbElement) throws WTException{
    	ProjectIXUtils.checkTag(ixbElement, "loadPath");
    	String fileName = null;
    	if (ixbElement != null){
    		fileName = ixbElement.getValue();
    	}
        String filePath = null;

        if (fileName == null) {
            if (NMImportProperties.VERBOSE) {
                System.out.println("Using default project template");
            }
            filePath = NMImportProperties.DEFAULT_TEMPLATE_FILE;
        }
        else {
            int xmlindex = fileName.lastIndexOf(".xml");
            if (xmlindex != -1) {
                fileName = fileName.substring(0, xmlindex).trim();
            } else {
                fileName = fileName.trim();
            }

            try {
                // The file is resolved below the default load path; a name whose canonical path
                // falls outside that directory raises a WTException.
                filePath = resolveContentFile(new File(NMImportProperties.DEFAULT_LOAD_PATH), fileName + ".xml").getPath();
            } catch (IOException ioe) {
                throw new WTException(ioe);
            }
        }
        File file = new File(filePath);
        UploadBusinessXMLFromXMLFileRequest ubreq = new UploadBusinessXMLFromXMLFileRequest(file);
        WTContainerTemplateRef ref = WTContainerTemplateRef.newWTContainerTemplateRef(temp);
        // addBusinessXML returns the updated template, and the method returns that object rather
        // than the one passed in.
        temp = (DefaultWTContainerTemplate) ContainerTemplateHelper.service.addBusinessXML(ref, ubreq);
        return temp;
    }
    
    
    /**
     * Reads the named XML entry from the import archive and writes the content of each
     * DocumentTemplate, TemplateDocument and ProductStructure/WTDocument element to the template's
     * content directory. It then rewrites the contentIds and saves the resulting XML on the
     * template. An IOException or property veto removes the files written for this template before
     * rethrowing.
     */
    private DefaultWTContainerTemplate importXMLFromZipEntry(DefaultWTContainerTemplate temp, IxbElement ixbElement, Importer iImp) throws WTException {        	
    	WTContainerRef containerRef = iImp.getTargetContainerRef();
    	try{
    	ProjectIXUtils.checkTag(ixbElement, "zipEntry");
		ImportHandler importHandler = (ImportHandler) iImp.getApplicationImportHandler();
    	InputStream zis = importHandler.getXMLEntryAsInputStream(ixbElement.getValue());
		// The stream is closed right after parsing; the rest of the method works on the parsed
		// document in memory.
		IxbDocument xmlDocument = IxbHelper.newIxbDocument(zis, true);
		zis.close();
		Enumeration el = xmlDocument.getElements("DocumentTemplate");
		while(el.hasMoreElements()){
			IxbElement element =(IxbElement) el.nextElement();
			writeContentToFileSystem(containerRef.getName(),temp.getName(),element,importHandler);
		}
		el = xmlDocument.getElements("TemplateDocument");
		while(el.hasMoreElements()){
			IxbElement element =(IxbElement) el.nextElement();
			writeContentToFileSystem(containerRef.getName(),temp.getName(),element,importHandler);
		}
		IxbElement element = xmlDocument.getElement("ProductStructure");
		if (element != null){
			el = element.getElements("WTDocument");
			while(el.hasMoreElements()){
				IxbElement element1 = (IxbElement) el.nextElement();
				writeContentToFileSystem(containerRef.getName(),temp.getName(),element1,importHandler);
			}
		}
		
		// The tuner makes the stored contentIds refer to the files just written under the
		// container and template folders.
		Tuner tuner = generateTuner(containerRef.getName(),temp.getName());
		// Produces the tuned document as a string with the standard DTD, which becomes the
		// template's XML content.
		String theXML = tuner.tuneXMLFile(xmlDocument).store(IxbHelper.STANDARD_DTD);
                
                // xml doc as lob
		XMLLob xmlLob = XMLLob.newXMLLob();
		xmlLob.setContents(theXML);
 		temp.setXml(xmlLob);
 		// Saving persists the template together with its new XML.
 		temp = (DefaultWTContainerTemplate) PersistenceHelper.manager.save(temp);
 		return temp;
    		
    	}catch(IOException ioe){
    	    cleanupContentDirectory(containerRef.getName(),temp.getName());
    		throw new WTException(ioe);
    	}catch(WTPropertyVetoException e){
    	    cleanupContentDirectory(containerRef.getName(),temp.getName());
    		throw new WTException (e);
    	}
    }
    
    
	// removes any content written for this import
    private void cleanupContentDirectory(String containerName, String templateName)
    {
        
       // generateOutputDir creates the directory if it is missing, so cleanup may create a folder
       // only to delete it. A WTException from it is swallowed, so cleanup never raises an error
       // of its own.
       try {
           File destinationFolder = generateOutputDir(containerName,templateName);
           if (destinationFolder.exists())
           {
               // Only direct files are deleted. File.delete reports failure by returning false, so
               // a subfolder left inside makes the folder delete fail silently, and the
               // container-level folder is always kept.
               String[] fileList = destinationFolder.list();
           
               for (int i = 0; i < fileList.length; i++)
               {
                   File f = new File(destinationFolder, fileList[i]);
                   f.delete();
               }
            destinationFolder.delete();
           }
       }catch (WTException e) {
           // do nothing
       }
    }
    /**
     * Accepts either a WTDocument element or a wrapper element with a WTDocument child. It returns
     * quietly when there is no document or no contentItem, so elements without content add nothing
     * to the content directory.
     */
    private void writeContentToFileSystem(String folderName,String templateName,IxbElement element, ImportHandler importHndl) throws WTException{
	    String fName = null;
	    
	    try{	    
			IxbElement wtDoc = null;
			if (element.getTag().equals("WTDocument")){
			  wtDoc = element;
			  if (NMImportProperties.VERBOSE) {
			      System.out.println("Processing WTDocument" + wtDoc.getValue("name")) ;
			  }
			}
			else{
				wtDoc = element.getElement("WTDocument");
			}
			if (wtDoc == null){
				return;
			}
			IxbElement cItem = wtDoc.getElement("contentItem");
			if (cItem == null){
				return;
			}
			// Check if we have not already exported this content file. ( Contents maybe reused)
			fName =	cItem.getValue("contentId");
			// Content may be shared by several documents, so each contentId is copied at most once
			// per handler instance.
			if(fileNameList.contains(fName) == false){
				    File destinationFolder = generateOutputDir(folderName,templateName);
					// Keeps the written file inside the template's directory; a contentId that
					// resolves outside it raises an IOException, which is rethrown as a
					// WTException.
					File contentFile = resolveContentFile(destinationFolder, fName);
					InputStream is = importHndl.getContentAsInputStream(fName);
					BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(contentFile));
					// Copies in chunks of the file-vault read buffer size until read returns -1.
					byte[] bytes = new byte[FvProperties.READ_BUFFER_SIZE];
					int total = 0;
					int bytec = 0;
					while (-1 != (bytec = is.read(bytes))) {
						os.write(bytes, 0, bytec);
					}
					os.flush();
					os.close();
					is.close();
					// The contentId is recorded only after its file has been fully written and
					// closed.
					fileNameList.add(fName);
			}
			else{
				if ( NMImportProperties.VERBOSE) {
				      System.out.println("Ignoring redundant contentId " + fName);
				}
			}
	    }catch(IOException  ioe){
	    	throw new WTException(ioe);
        } 	
    }

    // Resolves a content file name below the given folder
    private static File resolveContentFile(File folder, String name) throws IOException {
        // Compares canonical paths, so "..", "." and symbolic links are resolved before the check.
        // A trailing separator is added to the base so that a folder such as /data/content2 does
        // not count as being inside /data/content. A name that resolves to the folder itself is
        // also rejected, because its path lacks that trailing separator.
        File target = new File(folder, name);
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!target.getCanonicalPath().startsWith(base)) {
            throw new IOException("Content file is not within the content directory: " + name);
        }
        return target;
    }

    /**
     * When the xmlText element has no value, the template is still saved, but no XML is set on it.
     */
    private DefaultWTContainerTemplate importTextLob(DefaultWTContainerTemplate temp, IxbElement topElement) throws WTException {
        ProjectIXUtils.checkTag(topElement, "xmlText");
    	String xmlText = topElement.getValue();
    	if (xmlText != null) {
    		XMLLob xmlLob = XMLLob.newXMLLob();
    	    xmlLob.setContents(xmlText);
    	    try{
    	       temp.setXml(xmlLob);
    	    } catch (WTPropertyVetoException e) {
    		   throw new WTException(e);
    	    } 
        }
    	temp = (DefaultWTContainerTemplate) PersistenceHelper.manager.save(temp);
    	return temp;    	
    }

    /**
	* Find the object in the persistent store that corresponds to this object.
	* Must return null if there is not a match.
	* This method should not modify the database.
    *
	* @param ixbElement IxbElement for this object's content.The current
	*			element points to a Library Template that will be matched on template name.
	* @param imp The source of the objects.
	*
	* @return the match object or null if there was none
	*/
    public java.lang.Object findAmongExistingObjectsInternal(IxbElement ixbElement, Importer imp) throws WTException {
    	// Look for the latest iteration of a template in this importer's container
		// that matches this object on the basis of templateName.
    	String templateName = ixbElement.getValue("name").trim();
    	// Matches on the master's name and restricts the search to the latest iteration.
    	QuerySpec qs = new QuerySpec(DefaultWTContainerTemplate.class);
        SearchCondition sc = new SearchCondition(DefaultWTContainerTemplate.class, "master>name", "=", templateName);
        qs.appendWhere(sc, 0);
        qs.appendAnd();
        qs.appendWhere(VersionControlHelper.getSearchCondition(DefaultWTContainerTemplate.class, true), 0);
        WTContainerRef targetRef = imp.getTargetContainerRef();
        WTContainer targetContainer = targetRef.getContainer();
        // Applies the same library-to-parent mapping as populateAttributes, so the lookup searches
        // the container where createObject would place a new template.
        if (targetContainer instanceof WTLibrary) {
            targetRef = WTContainerRef.newWTContainerRef(((WTLibrary) targetContainer).getContainer());
        }
        qs.appendAnd();
        qs.appendWhere(WTContainerHelper.getWhereContainerIs(targetRef), 0);
        QueryResult qr = PersistenceHelper.manager.find(qs);
        if (qr.hasMoreElements() == false) {
             return null;
        }
    	// When several templates match, the query's first result is returned.
    	return qr.nextElement();
    }
    
    public Object finalizeImportObject(boolean newObjectFlag, Object dbObject, IxbElement theXML, Importer imp) throws WTException{
    	DefaultWTContainerTemplate dbObjectTemplate = (DefaultWTContainerTemplate)dbObject;
    	// A new template was already created and given its XML by storeObject, so only the
    	// local-id mapping remains to be recorded.
    	if (newObjectFlag || dbObject == null) {
	        storeHashReference(theXML,dbObjectTemplate,imp);    
	    	return dbObject;
    	} else {
	     	// Existing template: create a new iteration
    		try {
	     	   if (NMImportProperties.VERBOSE)
	     	      System.out.println("Creating a new iteration of existing template.");
	     	   SessionHelper.getPrincipal();
	      	   Workable workableIteration = (Workable) dbObjectTemplate;
	      	   // Attributes and XML are applied to the checked-out working copy; the checkin below
	      	   // then makes them the template's new iteration.
	      	   workableIteration = (Workable) WorkInProgressHelper.service.checkout(workableIteration, null, "Adding new iteration from ixb").getWorkingCopy();
	      	   dbObjectTemplate = (DefaultWTContainerTemplate) workableIteration;	
	     	   dbObjectTemplate = populateAttributes(dbObjectTemplate, theXML, imp);
	    	   dbObjectTemplate = importLob(dbObjectTemplate,theXML,imp);
	     	   dbObjectTemplate = (DefaultWTContainerTemplate)WorkInProgressHelper.service.checkin(dbObjectTemplate, "Updated by the XML loader");
	     	   if (NMImportProperties.VERBOSE)
	     	       System.out.println("New iteration created.");
    		} catch (WTPropertyVetoException | WTException e) {
    			// On failure the checkout is undone if the template is still checked out, and the
    			// original exception is rethrown. If the undo itself is vetoed, that veto is
    			// thrown instead.
    			try {
					if (WorkInProgressHelper.isCheckedOut(dbObjectTemplate))
					    WorkInProgressHelper.service.undoCheckout(dbObjectTemplate);
				} catch (WTPropertyVetoException e1) {
					e1.printStackTrace(System.err);
					throw new WTException(e1);
				}
    			throw e instanceof WTException ? (WTException) e : new WTException(e);
    		}
	     	
    	}
    	return dbObjectTemplate;
    }
    
    /*
     * Store reference for this object and Container from Xml file/db
     */
    private void storeHashReference(IxbElement ixbElement, WTContainerTemplate dwc_template, Importer imp) throws WTException {
    	// Records the element's ObjectID localId against the stored template's object identifier
    	// in the application import handler. When there is no ObjectID or no localId, nothing is
    	// recorded.
    	ProjectIXUtils.checkTag(ixbElement, "LibraryTemplate");
        IxbElement objectIDElement = ixbElement.getElement("ObjectID");
        
        if (objectIDElement == null) {
            // Without an object id there is no reference to record;
            // the object itself was still imported.
            return;
        }
        
        String localId = objectIDElement.getValue("localId");
        if (localId == null) {
            return;
        }
        ObjectIdentifier objId = PersistenceHelper.getObjectIdentifier(dwc_template);
        NMHandler nmHandler = (NMHandler) imp.getApplicationImportHandler();
        nmHandler.setObjectIdentifier(localId, objId.toString());

    }
    
    
    /**
     * Returns DEFAULT_CONTENT_PATH/containerName/templateName, creating each level with mkdir, not
     * mkdirs. The base content path must already exist; otherwise the later file writes fail with
     * an IOException, since mkdir results are not checked.
     */
    private File generateOutputDir(String containerName,String templateName) throws WTException{
    	String folderPath = null;
    	File outputDirectory = null;
    	try{
	    	folderPath = NMImportProperties.DEFAULT_CONTENT_PATH;
	    	File projContDirectory = new File(folderPath);
	        File projWorkspaceDir = new File(projContDirectory,containerName);
	        if (projWorkspaceDir.exists() == false) {
	               projWorkspaceDir.mkdir();
	        }
	        outputDirectory = new File(projWorkspaceDir,templateName);
	        if (outputDirectory.exists() == false) {
	               outputDirectory.mkdir();
	        }
	        if (NMImportProperties.VERBOSE) {
	               System.out.println ("Created directory " + outputDirectory.getCanonicalPath()) ;
	        }
	        return outputDirectory;
    	}catch(IOException ioe){
    		throw new WTException(ioe);
    	}
    }
    
    // Maps each contentId to its location below the container/template content directory
    private Tuner generateTuner(String containerName,String templateName) throws WTException{
        IxbDocument xmlDoc = IxbHelper.newIxbDocument();
        xmlDoc.createRootElement("systemSettings");
        IxbElement mappingRules = xmlDoc.addElement("mappingRules");
        IxbElement copy = mappingRules.addElement("COPY_AS");
        copy.addValue("path", "/contentItem");
        copy.addValue("tag", "contentId");
        copy.addValue("value", "*");
        // For container "Lib1", template "T" and contentId "a.doc", the stored contentId becomes
        // "Lib1/T/a.doc" (using the platform separator), matching where writeContentToFileSystem
        // put the file.
        copy.addValue("newValue", containerName + File.separator + templateName + File.separator + "*");
        return new Tuner(xmlDoc, null);
    }
    
    public int getImportPriority() throws WTException {
        return 42;
    }
    
    /**
     * Creates the template in its container and imports its XML content,
     * both within one transaction.
     * @param object The template built by createObject.
     * @param ixbElement The IxbElement for this object's content.  This is for
     * the exact business class that extends this helper.  At the time this is
     * called, double dispatch will have occurred so that this will be for the
     * exact business object.
     * @param imp The source of the objects.
     * @return the object persisted in the database.
     */
    public Object storeObject(Object object, IxbElement ixbElement, Importer imp) throws WTException {
    	
    	DefaultWTContainerTemplate dwc_template = (DefaultWTContainerTemplate) object;
        
        // tx is set to null only after a successful commit, so the finally block rolls back
        // exactly when the create step or the XML import threw.
        Transaction tx = new Transaction();
        try {
            tx.start();
            // Creates the template in the container that populateAttributes assigned to it.
            dwc_template = (DefaultWTContainerTemplate) ContainerTemplateHelper.service.createContainerTemplate(
                    dwc_template.getContainerReference(), dwc_template);
            dwc_template = importLob(dwc_template, ixbElement, imp);
            tx.commit();
            tx = null;
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
        return dwc_template;
    }
    
    
    // Export of library templates is not supported
    public void exportObject(Object o, Exporter e) throws WTException{
        // Always fails, with the "0" message and the tag name as its argument.
        throw new WTException(_rb, "0", new Object[] {"LibraryTemplate"});
    }

}

/*
 * Manages notebooks on the server: it creates them from templates and links them to their
 * subjects, saves folders and bookmarks, deletes notebooks and folder trees, and finds or builds
 * default templates per container. The static initializer reads properties once at class load and
 * fixes the template XML file paths, adding a locale suffix when the server's locale is installed.
 * In createNotebook, a working copy or iteration is first turned into its latest iteration. The
 * notebook is then stored, filled from the template and linked through addNotebook, all in one
 * transaction. At startup the service registers its event branches and a PRE_DELETE listener,
 * which deletes the children of any CollaborationContainer that is being deleted. The folder
 * helpers flatten trees into pre-order lists, which getFolders returns and deleteFolder walks
 * backwards.
 */
package wt.workflow.notebook;

import com.ptc.windchill.instassm.IAException;
import com.ptc.windchill.instassm.InstalledLocale;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Level;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.events.KeyedEvent;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fv.uploadtocache.CachedContentDescriptor;
import wt.httpgw.EncodingConverter;
import wt.inf.container.LookupSpec;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.HTMLEncoder;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.version.WindchillVersion;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.workflow.collaboration.CollaborationContainer;
import wt.workflow.collaboration.CollaborationHelper;
import wt.xml.XMLLob;

/**
 * Callers get an instance from newStandardNotebookService, which runs initialize before returning
 * it. Static fields are shared by every instance and are fixed when the class loads.
 */
public class StandardNotebookService extends wt.services.StandardManager implements NotebookService, java.io.Serializable
{

    /**
     * Resource bundle that createNotebookForUser uses to look up the localized default notebook
     * name under key "1".
     */
    private final static String RESOURCE = "wt.workflow.notebook.notebookResource";
    /**
     * Returned by getConceptualClassname and used as the name of the PRE_DELETE listener adapter.
     */
    private static final String CLASSNAME = StandardNotebookService.class.getName();
    private static final org.apache.log4j.Logger logger =
        wt.log4j.LogR.getLogger(CLASSNAME);
    /**
     * Read from wt.workflow.notebook.verbose. When true, the initializer raises the logger to
     * DEBUG and locale-loading failures print their stack traces.
     */
    private static boolean VERBOSE;
    private static boolean PDMLINK;
    /**
     * Name given to the template that getDefaultObjectTemplate creates when a container has none.
     * It falls back to a fixed English name when the property is unset.
     */
    private static final String NOTEBOOKTEMPLATE_NAME;
    
    private static final String WT_HOME;
    /**
     * Directory for the template XML files. It defaults to the loadXMLFiles folder under wt.home
     * unless wt.xmlLoadFileDirectory overrides it.
     */
    private static final String XML_LOAD_FILE_DIR;
    /**
     * Full paths of the two template files that getNotebookTemplateStructure reads. Each one is
     * either taken from its own property or built from the directory, a base name and the locale
     * suffix.
     */
    private static final String NOTEBOOKTEMPLATE_XML_FILE;
    private static final String OBJECT_NOTEBOOKTEMPLATE_XML_FILE;
    /**
     * Retry count and sleep value passed to every lock call in deleteFolder, so a locked component
     * is retried instead of failing at once.
     */
    private static final int NRETRIES = 10;
    private static final int SLEEPTIME = 1;
   
    // The local server available locales to service notebook template getDefaultObjectTemplate.
    private static List<String> AVAILABLE_LOCALES = new ArrayList<String>();
    
    static {
        // Any Throwable here is logged and rethrown as ExceptionInInitializerError, so the class
        // fails to load. The final fields can only be left unassigned if this block throws.
        try
           {
                WTProperties props = WTProperties.getLocalProperties();
                VERBOSE = props.getProperty("wt.workflow.notebook.verbose",
                                              false);
                PDMLINK = props.getProperty("com.ptc.netmarkets.showPLMLink", false);
                
                NOTEBOOKTEMPLATE_NAME = props.getProperty("wt.workflow.notebook.defaultNotebookTemplate",
                		"Default Notebook Template");
                
                WT_HOME = props.getProperty("wt.home");
                XML_LOAD_FILE_DIR = props.getProperty("wt.xmlLoadFileDirectory", WT_HOME + File.separator + "loadXMLFiles");
            
                // A failure to read the installed locales is only logged. The list then stays
                // empty or partly filled, and the lookup below falls back to the unsuffixed file
                // names.
                try {
					InstalledLocale[] locales = WindchillVersion.getInstalledLocales();
					for (int i = 0; i < locales.length; i++) {
						String localeString = locales[i].getLocaleCode();
						// Pseudo locale resource are used as japan, hence return ja;
						if ("pseudo".equals(localeString)) {
							localeString = "ja";
						}
						AVAILABLE_LOCALES.add(localeString);
					}
				} catch (IAException e) {
					logger.error("Failed to load installed locales.");
					if (VERBOSE) {
						e.printStackTrace();
					}
				}
                
				// The key is the language code, for example "de" for de_DE. Chinese uses the whole
				// locale string, for example "zh_CN", so that the Chinese variants map to
				// different files.
				String key = WTContext.getContext().getLocale().getLanguage();
				if ("zh".equals(key)) {
					key = WTContext.getContext().getLocale().toString();
				}
				
				// Example: key "de" found in the list gives "_de" and notebookTemplate_de.xml. A
				// key not in the list keeps "" and gives notebookTemplate.xml.
				String localeCode = "";
				if (AVAILABLE_LOCALES.contains(key)) {
					localeCode = "_" + key;
				}
                
				logger.debug("Using locale code=" + localeCode);
				
                // get the file names based on local code
                NOTEBOOKTEMPLATE_XML_FILE = props.getProperty("wt.notebook.notebookTemplateXMLFile",
                                                                 XML_LOAD_FILE_DIR + File.separator + "notebookTemplate" +
                                                                 localeCode + ".xml");
                // Built the same way as the notebook file path, with the same locale suffix, but
                // for the object template file that getDefaultObjectTemplate(false) reads.
                OBJECT_NOTEBOOKTEMPLATE_XML_FILE = props.getProperty("wt.notebook.object_notebookTemplateXMLFile",
                                                                 XML_LOAD_FILE_DIR + File.separator + "object_notebookTemplate" +
                                                                 localeCode +".xml");
                logger.debug("NOTEBOOKTEMPLATE_XML_FILE="+NOTEBOOKTEMPLATE_XML_FILE);

                // Turns debug logging on only when the property asks for it and DEBUG is not
                // already enabled.
                if (VERBOSE) {
                    if (!logger.isDebugEnabled()) {
                        logger.setLevel(Level.DEBUG);
                    }
                }
            } catch (Throwable t) {
                logger.error("Error initializing " + StandardNotebookService.class.getName(), t);
                throw new ExceptionInInitializerError(t);        
            }
    }
    public String getConceptualClassname() {
        return CLASSNAME;
    }
    /**
     * Declares the three NotebookServiceEvent branches so that events with these keys can be
     * dispatched and listened to. Of the three, dispatchEvent is only called with
     * NEW_NOTEBOOKCOMPONENT by the code in this class.
     */
    public void registerEvents(ManagerService manager)
    {
        manager.addEventBranch(NotebookServiceEvent.generateEventKey(NotebookServiceEvent.class, "NEW_NOTEBOOKCOMPONENT"), NotebookServiceEvent.class.getName(), "NEW_NOTEBOOKCOMPONENT");
        manager.addEventBranch(NotebookServiceEvent.generateEventKey(NotebookServiceEvent.class, "NOTEBOOKCOMPONENT_DELETED"),NotebookServiceEvent.class.getName(),"NOTEBOOKCOMPONENT_DELETED");
        manager.addEventBranch(NotebookServiceEvent.generateEventKey(NotebookServiceEvent.class,"NOTEBOOKCOMPONENT_MODIFIED"),NotebookServiceEvent.class.getName(),"NOTEBOOKCOMPONENT_MODIFIED");
 
    }
    /**
     * The superclass startup runs first, then the PRE_DELETE listener is added, so cascading
     * deletes only work after startup has finished.
     */
    protected void performStartupProcess() throws ManagerException
    {
        super.performStartupProcess();
        registerAsListener();
    }
    /**
     * Factory method: a plain constructor call would skip initialize.
     */
    public static StandardNotebookService newStandardNotebookService() throws WTException {
        StandardNotebookService instance = new StandardNotebookService();
        instance.initialize();
        return instance;
    }

    public Notebook saveStructuredReference(SubjectOfNotebook subject, Notebook link)
        throws WTException {
        return null;
    }
    /**
     * Uses the classic container reference. The four-argument overload replaces a null reference
     * with the exchange container.
     */
    public Notebook createNotebook(NotebookTemplate template, String name, SubjectOfNotebook subject)
        throws WTException {
            return createNotebook(template, name, subject, WTContainerHelper.service.getClassicRef());
    }
    public Notebook createNotebook(String namespace, String name, SubjectOfNotebook subject)
        throws WTException {
            return null;
    }

    /**
     * Links the notebook to its subject with a link object inserted through the server persistence
     * helper. The debug message casts the notebook to Notebook and the subject to Persistable, so
     * when debug is on the arguments must be of those types. Any WTException is wrapped in a new
     * WTException.
     */
    public void addNotebook(NotebookIfc notebook, SubjectOfNotebook subject, boolean flag)
        throws WTException {
        if (logger.isDebugEnabled())  logger.debug("===> Enter SNS.addNotebook; notebook : "+ ((wt.workflow.notebook.Notebook)notebook).getName() + " subject : " + ((wt.fc.Persistable) subject).getPersistInfo().getObjectIdentifier());
        try
            {
                 // An iterated subject is linked through IteratedNotebookSubjectLink to its latest
                 // iteration, which is looked up again here. Any other subject gets a plain
                 // NotebookSubjectLink.
                 if(subject instanceof Iterated){
                    IteratedNotebookSubjectLink iteratedNotebookSubjectLink = 
                      IteratedNotebookSubjectLink.newIteratedNotebookSubjectLink(notebook,(IteratedSubjectOfNotebook) VersionControlHelper.getLatestIteration((Iterated) subject));
                    PersistenceServerHelper.manager.insert(iteratedNotebookSubjectLink);
                    if (logger.isDebugEnabled())  logger.debug("IteratedNotebookSubjectLink Persisted in the Database");
                }
                  else
                    {
                    NotebookSubjectLink notebookSubjectLink = 
                        NotebookSubjectLink.newNotebookSubjectLink(notebook, subject);
                    PersistenceServerHelper.manager.insert(notebookSubjectLink);
                    if (logger.isDebugEnabled()) logger.debug(" NotebookSubjectLink Persisted");
                }
           
                return;
            }
        catch(wt.util.WTException wte) {
            throw new wt.util.WTException(wte);
        }
    }
    public Enumeration getNotebooks(WTObject subject)
        throws WTException {
        return getNotebooks(subject, true);
    }
    /**
     * Returns the notebooks of a subject, or every Notebook when the subject is null. The
     * getAllNotebooks flag is passed unchanged as the last argument of expand. deleteNotebook
     * passes false to the same call and then checks the results for NotebookSubject link objects.
     */
    public Enumeration getNotebooks(WTObject wtObject, boolean getAllNotebooks) throws WTException {

        logger.debug(" ===>Enter SNS.getNotebooks() method \n ");
        QueryResult qr;

        // Passed as the second argument of getLatestIteration in the Iterated branch.
        Boolean latest_iteration  = new Boolean(true);

        QuerySpec qs;

        if (wtObject != null)
        {
                // The working-copy test must come before the Iterated test, because a working copy
                // is also Iterated. Its notebooks are found through the latest iteration of the
                // original copy.
                if (wtObject instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable) wtObject))
                {
                    wtObject = (WTObject) VersionControlHelper
                                   .getLatestIteration((Iterated) WorkInProgressHelper.service
                                       .originalCopyOf((Workable) wtObject));
                }
                else if (wtObject instanceof Iterated)
                {
                    wtObject = (WTObject) VersionControlHelper
                                   .getLatestIteration((Iterated) wtObject, latest_iteration
                                       .booleanValue());
                }

                // Follows NotebookSubject links from the resolved subject towards the "notebook"
                // role.
                qr = PersistenceServerHelper.manager
                         .expand(wtObject, "notebook", NotebookSubject.class, getAllNotebooks);
            
        }

        else
        {
            // With no subject, a query over the whole Notebook class returns every notebook.
            qs = new QuerySpec(Notebook.class);
            qr = PersistenceHelper.manager.find(qs);

        }
 
        if (logger.isDebugEnabled()) logger.debug("qr.size() == " + qr.size());

        logger.debug(" ===>Exit SNS.getNotebooks() method \n ");
        // The QueryResult is returned as the Enumeration; its size was only read for logging.
        return qr;

    }
    /**
     * A folder that is already persistent is restored and then updated, and no event is sent. A
     * new folder is inserted first and then announced with a vetoable NEW_NOTEBOOKCOMPONENT event.
     * An exception thrown by a listener reaches the caller after the insert has already been made.
     */
    public NotebookFolder saveFolder(NotebookFolder folder)
        throws WTException
    {
    	if(PersistenceHelper.isPersistent(folder))
    	{
    		Persistable temp = PersistenceServerHelper.manager.restore(folder);
    		PersistenceServerHelper.manager.update(folder);
    	}
    	else
    	{
            if (logger.isDebugEnabled()) logger.debug("This is a new Folder");
            PersistenceServerHelper.manager.insert(folder);
            if (logger.isDebugEnabled()) logger.debug("Parent Subscriptons Copied ");
            dispatchEvent("NEW_NOTEBOOKCOMPONENT", folder);
            if (logger.isDebugEnabled()) logger.debug("NEW_NOTEBOOKCOMPONENT DESPATCHED");
    	}
    	return folder;
    }
    /**
     * Same save pattern as saveFolder: an update for a persistent bookmark, or an insert followed
     * by the NEW_NOTEBOOKCOMPONENT event for a new one.
     */
    public Bookmark saveBookmark(Bookmark bookmark)
        throws WTException
    {
    	if(PersistenceHelper.isPersistent(bookmark))
    	{
    		Persistable temp = PersistenceServerHelper.manager.restore(bookmark);
    		PersistenceServerHelper.manager.update(bookmark);
    	}
    	else
    	{
            PersistenceServerHelper.manager.insert(bookmark);
            dispatchEvent("NEW_NOTEBOOKCOMPONENT", bookmark);
    	}
    	return bookmark;
    }
    /**
     * Deletes the notebook only when it has at most one subject link. In that case its children
     * are deleted first, then the first NotebookSubject link found on the subject, then the
     * notebook. A notebook shared by several subjects is left as it is and the method returns
     * quietly.
     */
    public void deleteNotebook(Notebook notebook, SubjectOfNotebook subject)
        throws WTException {
        QueryResult queryresult;
        queryresult = PersistenceServerHelper.manager.expand(notebook, "subject", NotebookSubject.class, true);
        // Example: a notebook linked only to this subject gives size 1 and is deleted; one linked
        // to two subjects gives size 2 and is kept.
        if (queryresult.size() <= 1) {
            for(Enumeration enumeration = notebook.getChildren().elements(); enumeration.hasMoreElements();) {
                wt.fc.Persistable persistable = (wt.fc.Persistable)enumeration.nextElement();
                PersistenceHelper.manager.delete(persistable);
            }
            QueryResult subjectLinks = PersistenceServerHelper.manager.expand(subject, "notebook", NotebookSubject.class, false);
            if (logger.isDebugEnabled())
                logger.debug("Found " + queryresult.size() + " associations for notebook and object");
            // The loop stops after the first NotebookSubject it deletes, so at most one link is
            // removed.
            while (subjectLinks.hasMoreElements()) {
                Object link = subjectLinks.nextElement();
                if (link instanceof NotebookSubject)
                {
                    PersistenceHelper.manager.delete((wt.fc.Persistable) link);
                    break;
                }
            }
            PersistenceHelper.manager.delete(notebook);
        }
        else
        {
            logger.debug(" The notebook cannot be deleted as it is being shared by other object(s)");
            return;
        }
    }

    /**
     * getAllChildrenOfFolder returns the subtree in pre-order, with each folder placed before its
     * contents. Walking that list backwards deletes contents before their folders. Example: folder
     * F holding folder A (which holds x) and item b gives [A, x, b], which is deleted in the order
     * b, x, A, then F.
     */
    public void deleteFolder(NotebookFolder folder)
        throws WTException {
        Vector v = getAllChildrenOfFolder(folder);
        NotebookComponent all = null;
        for(int i = v.size()-1; i >=0; i--){
            all = (NotebookComponent) v.elementAt(i);
            if(all!=null)
            {
            	// Each component is locked with retries and then restored, so the delete works on
            	// the freshly read, locked copy rather than on the copy held in the list.
            	PersistenceServerHelper.manager.lock(all,NRETRIES,SLEEPTIME);
            	Persistable unlocked = PersistenceServerHelper.manager.restore(all); 
                PersistenceHelper.manager.delete(unlocked);
            }
        }
        // The root folder goes last, after all of its descendants have been removed.
        PersistenceServerHelper.manager.lock(folder,NRETRIES,SLEEPTIME);
        NotebookFolder unlocked = (NotebookFolder) PersistenceServerHelper.manager.restore(folder);
        PersistenceHelper.manager.delete(unlocked);
    }
    /**
     * Decodes the URL, takes the oid parameter out of it and resolves that to an object. A
     * WfBookmark holding the decoded URL and a reference to that object is inserted only if the
     * object is persistent. Otherwise nothing is saved and no error is raised. A malformed URL is
     * wrapped in a WTException.
     */
    public void saveWindchillBookmark(String name, String wcurl, CollaborationContainer cc)
        throws WTException
    {   
      
        try{
  	  
        if (logger.isDebugEnabled())logger.debug(" URL before elimination of unallowed characters"+wcurl + "\n");
  	    
        EncodingConverter ec = new EncodingConverter();
	    // Decoding comes first, so both the oid extraction and the stored URL use the decoded
	    // text.
	    String urlwithoutunallowedcharacters = (String)ec.decode(wcurl);

        if (logger.isDebugEnabled())logger.debug(" URL after elimination of unallowed characters"+urlwithoutunallowedcharacters + "\n");
        String s_oidString = getOidString(urlwithoutunallowedcharacters);
        ReferenceFactory factory = new ReferenceFactory(); 
        WTReference wtreference = factory.getReference(s_oidString);
        Persistable persistable = wtreference.getObject();
        
        if(PersistenceHelper.isPersistent(persistable))
  	    {
            if (logger.isDebugEnabled())logger.debug("The Referenced Object already exist in the database;so a windchillbookmark can be created\n");
            ObjectReference objectReference = ObjectReference.newObjectReference(persistable);
            // new URL can throw MalformedURLException here, which the outer catch turns into a
            // WTException.
            WfBookmark  wfBookmark = WfBookmark.newWfBookmark(name,new URL(urlwithoutunallowedcharacters),objectReference,cc);
            
            if (logger.isDebugEnabled())logger.debug("A windchill bookmark "+wfBookmark.getName()+ " has been created in the database"+ "\n");
            if (logger.isDebugEnabled())logger.debug("The URL of the windchill bookmark "+wfBookmark.getName()+ " is "+ wfBookmark.getUrl().toString()+"\n");
            if (logger.isDebugEnabled())logger.debug("The Object Reference of the Windchill Object that this windchill bookmark is pointing to is "+ wfBookmark.getObjectReference().toString()+"\n");
           
  	        
   	        PersistenceServerHelper.manager.insert(wfBookmark);
  	    }
        else
        {
            if (logger.isDebugEnabled())logger.debug("The Referenced Object does not exist in the database;so a windchillbookmark cannot be created\n");
        }
     }
	 catch(MalformedURLException mue)
 	 {
         throw new WTException(mue);
	 }
           


     }
    
    public Enumeration getChildren(Notebook notebook)
        throws WTException {
        return notebook.getChildren().elements();
    }
    /**
     * The result depends only on containerRef: getTemplate returns the first NotebookTemplate the
     * container lookup finds, or null.
     */
    public NotebookTemplate getDefaultTemplate(WTObject wtobject, WTContainerRef containerRef)
        throws WTException {
        logger.debug(" StandardNotebookService.getDefaultTemplate() : IN");
        NotebookTemplate notebookTemplate = null;
        notebookTemplate = getTemplate(containerRef);
       
        return notebookTemplate;
    }

    /**
     * Returns every NotebookFolder under the container in pre-order. A folder is listed before its
     * subfolders, and non-folder children are skipped. The private overload fills the same vector
     * as it recurses. Example: folders A (holding A1) and B give [A, A1, B].
     */
    public Vector getFolders(CollaborationContainer cc) throws WTException {
        Vector v = new Vector();
        Vector folderv = new Vector();
        Vector tempv = cc.getChildren();
        NotebookComponent tempcomponent = null;

        for (int i = 0; i < tempv.size(); i++) {
            tempcomponent = (NotebookComponent) tempv.elementAt(i);

            if (tempcomponent instanceof NotebookFolder) {
                NotebookFolder tempfolder = (NotebookFolder) (tempcomponent);

                if (tempfolder.getChildren().isEmpty()) {
                    folderv.add(tempfolder);
                } else {
                    folderv.add(tempfolder);

                    // The recursive call appends to folderv itself, so its return value is not
                    // needed.
                    Vector tempfolderv = getFolders(tempfolder, folderv);
                }
            } else continue;
        }

        v = folderv;

        return v;
    }

    /**
     * Returns the container's first NotebookTemplate. If there is none, it builds a template from
     * the notebook or object XML file, chosen by isNotebook, and saves it. isNotebook therefore
     * only matters when a new template has to be created.
     */
    public NotebookTemplate getDefaultObjectTemplate(boolean isNotebook, WTContainerRef containerRef)
        throws WTException {
        logger.debug(" StandardNotebookService.getDefaultObjectTemplate(): IN");
        NotebookTemplate defaultTemp = null;
        defaultTemp = getObjectTemplate(containerRef);
        if(defaultTemp == null)
        {
          // setEffectivePrincipal returns the previous principal, so the save runs as the
          // administrator. The finally block restores the caller's principal even if reading the
          // file or saving fails.
          WTPrincipal  principal = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
         
          try
          { 
              XMLLob xmllob = XMLLob.newXMLLob();
              xmllob.setContents(getNotebookTemplateStructure(isNotebook));
              defaultTemp = NotebookTemplate.newNotebookTemplate(NOTEBOOKTEMPLATE_NAME,null,xmllob,containerRef);
              CollaborationHelper.service.saveTemplate(defaultTemp);
          }
          finally
          {
              SessionContext.setEffectivePrincipal(principal);
    	  }
        }
        return defaultTemp;
    }
    public NotebookTemplate getDefaultTemplate(WTContainerRef containerRef)
        throws WTException {
        NotebookTemplate notebookTemplate = null;
        notebookTemplate = getTemplate(containerRef);
    
        return notebookTemplate;
    }
    /**
     * Adds the string s as SECONDARY content on contentHolder inside one transaction. The holder
     * is locked, the content is updated and the holder is refreshed. A WTException passes through
     * unchanged, and any other exception is wrapped.
     */
    public ApplicationData getApplicationData(String s, ContentHolder contentHolder, CachedContentDescriptor CachedContentDescriptor)
        throws WTException
    {
        ApplicationData appdata = null;
        logger.debug("\n StandardNmBookmarkService.getApplicationData() : IN");
        appdata = ApplicationData.newApplicationData(contentHolder);
        Transaction trx = new Transaction();
        try
         {
	        trx.start();
            // The stored file name is derived from s, while the content identity below is an
            // encoded form of the whole string.
            appdata.setFileName(ContentServerHelper.getFileName(s));
            // Semicolons are replaced before the ASCII conversion and JavaScript encoding. For
            // example "a;b.txt" becomes "a*b.txt" first.
            appdata.setContentIdentity(HTMLEncoder.encodeForJavascript(wt.util.EncodingConverter.unicodeToAscii(s.replace(";","*"))));
	        appdata.setRole(ContentRoleType.SECONDARY);
            PersistenceServerHelper.manager.lock(contentHolder);
            appdata = (ApplicationData)ContentServerHelper.service.updateContent(contentHolder, appdata, CachedContentDescriptor);
	        PersistenceHelper.manager.refresh(contentHolder,false,true);
            trx.commit();
            // Setting trx to null marks the commit as done, so the finally block rolls back only
            // when an exception skipped the commit.
            trx=null;
         }
     
        catch(WTPropertyVetoException cve)
        {
            throw new WTException(cve);
        }
        catch (Exception e)
        {
            if(e instanceof WTException)
                throw (WTException) e;
            if (logger.isDebugEnabled()) e.printStackTrace();
            throw new WTException(e);
        }
        finally
        {
            // Rollback failures are only printed in debug mode, so they never replace the
            // exception that is already on its way out.
            try
            {
                if(trx!=null)
                    trx.rollback();
            }
            catch (Exception e)
            {
                if (logger.isDebugEnabled()) e.printStackTrace();
            }
        }
        return appdata;
        
    }
    /**
     * Creates a notebook only for a user who has none yet, and returns null when the user already
     * has one. The name comes from resource key "1" in the session locale. The template is looked
     * up in the classic container, but the notebook is stored in the exchange container.
     */
    public Notebook createNotebookForUser(WTUser user)
        throws WTException {
        Enumeration enumeration = getNotebooks(user);
        Notebook notebook = null;
        if(!enumeration.hasMoreElements())
        {
            WTUser wtobject = user;
            
            String name = WTMessage.getLocalizedMessage(RESOURCE, "1", null, SessionHelper.getLocale());
            notebook = createNotebook(getDefaultTemplate(user, WTContainerHelper.service.getClassicRef()), name, wtobject, WTContainerHelper.service.getExchangeRef());
        }
        return notebook;
    }
    public NotebookTemplate getDefaultTemplate(WTObject object) throws WTException
    {
        return  getDefaultTemplate(object,WTContainerHelper.service.getClassicRef());
    }
    
    public NotebookTemplate getDefaultTemplate() throws WTException
    {
        return  getDefaultTemplate(WTContainerHelper.service.getClassicRef());
    }
    
    public NotebookTemplate getDefaultObjectTemplate(boolean isNotebook) throws WTException
    {
        return getDefaultObjectTemplate(isNotebook, WTContainerHelper.service.getClassicRef());
    }
    
    /**
     * A null container becomes the exchange container. Working copies and iterations are turned
     * into their latest iteration before anything is stored. Storing, filling from the template
     * and linking all run in one transaction, which is rolled back in the finally block if any
     * step throws.
     */
    public Notebook createNotebook(NotebookTemplate notebookTemplate,
								 String name,
								 SubjectOfNotebook subject,
								 WTContainerRef containerRef)
    throws WTException
    {
    	if (logger.isDebugEnabled())
    		logger.debug("===> Enter SNS.createNotebook; template : "+ notebookTemplate + 
    				"==> subject : "+subject+"==> name : "+name);
    	
   	     if (containerRef == null)
         {
             containerRef = WTContainerHelper.service.getExchangeRef();
         }
    	
        // As in getNotebooks, the working-copy test has to come before the Iterated test.
        if(subject instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable)subject))
        {
          subject = (SubjectOfNotebook)VersionControlHelper.getLatestIteration((Iterated)(SubjectOfNotebook)WorkInProgressHelper.service.originalCopyOf((Workable)subject));
        }
        else if(subject instanceof Iterated){
          subject = (SubjectOfNotebook) VersionControlHelper.getLatestIteration((Iterated) subject);
        }
        
        Notebook notebook = null;
        Transaction trx = new Transaction();
        try
        {
	        trx.start();
	        wt.workflow.notebook.Notebook fdrNotebook = wt.workflow.notebook.Notebook.newNotebook(name, subject, containerRef);	
	        // store returns the persisted object, and only that returned instance is passed on to
	        // the template population step.
	        wt.workflow.notebook.Notebook notebooker = (wt.workflow.notebook.Notebook) PersistenceHelper.manager.store(fdrNotebook);	

	        // Populates the stored notebook's contents according to the template.
	        notebook = (Notebook)(new NotebookTemplateHandlerDelegate()).populateContainer(notebooker, notebookTemplate);
	        
	        if(logger.isDebugEnabled()) logger.debug("==> createNotebook successful ==== "+notebook);
	        // The link is inserted inside the same transaction, so if linking fails the stored
	        // notebook is rolled back as well.
	        addNotebook(notebook,subject,true);
	        trx.commit();
	        trx=null;
	        logger.debug("===> Exit SNS.createNotebook");
	        return notebook;
        }
        finally
        {
        	if(trx!=null)
                trx.rollback();
        }
    }
    /**
     * Sends the event as vetoable under its own event key, so a listener can stop the operation by
     * throwing a WTException.
     */
    private void dispatchEvent(String event, Object object)throws WTException
    {
        NotebookServiceEvent notebookserviceevent = new NotebookServiceEvent(this, event, object);
        getManagerService().dispatchVetoableEvent(notebookserviceevent, notebookserviceevent.getEventKey());
    }
    /**
     * The listener is called before any persistence delete. When the deleted object is a
     * CollaborationContainer, its children are deleted first. For a NotebookTemplate the event is
     * only logged, and other objects are ignored.
     */
    private void registerAsListener()
        throws ManagerException
    {
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableEvent(Object event)
                throws WTException
            {
                Object eventTarget = ((KeyedEvent)event).getEventTarget();
                if(eventTarget instanceof CollaborationContainer)
                {
    	                if(logger.isDebugEnabled())
    	                {
    	                  if(eventTarget instanceof Notebook)
    	                  {
    	                        logger.debug(" ==> SNS.registerAsListener()... PRE_DELETE for "+ ((Notebook)eventTarget).getName() );
    	                  }
    	                  else if(eventTarget instanceof Bookmark)
    	                  {
                              logger.debug(" ==> SNS.registerAsListener()... PRE_DELETE for "+ ((Bookmark)eventTarget).getName() );
    	                  }
    	                } 
              
                      // Each child delete fires PRE_DELETE again, so containers nested inside the
                      // container are emptied in turn before they are deleted.
                      Enumeration cderw = ((CollaborationContainer)eventTarget).getChildren().elements();
                      if(logger.isDebugEnabled())
    	        	  { 
                        logger.debug("==>SNS.registerAsListener... children.hasMoreElements == "+cderw.hasMoreElements());
    	        	  }
                        if (cderw.hasMoreElements()) propogateDelete(cderw);
                  }
                else if(eventTarget instanceof NotebookTemplate)
                {
                      logger.debug(" ==> SNS.registerAsListener()... PRE_DELETE for NotebookTemplate" );
                }
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
    }
    /**
     * Deletes each element of the enumeration in order, using the full persistence manager so that
     * each delete raises its own events.
     */
    public void propogateDelete(Enumeration cderw) throws WTException 
    {
        logger.debug("==> Enter SNS.propogateDelete()");

         while(cderw.hasMoreElements()) {
             wt.fc.Persistable persistable = (wt.fc.Persistable)cderw.nextElement();
             PersistenceHelper.manager.delete(persistable);
         }
   }
	/**
	 * Returns the text after "&oid=" up to the next "&", or up to the end when no "&" follows.
	 * Example: "x=1&oid=ABC&y=2" gives "ABC".
	 */
	public String getOidString(String urlString) {
		 logger.debug(" Enter getOidString() method in Notebook \n");
		 //remove leading and trailing white space
		 urlString=urlString.trim();
		 int idx;
		 String st;
		 if(logger.isDebugEnabled()) logger.debug(" THE URLOIDINDEX IS "	+ urlString.indexOf("&oid") + "\n");
		 // The offset of 5 skips the four characters of "&oid" and the following "=".
		 st = urlString.substring(urlString.indexOf("&oid") + 5);
		 if(logger.isDebugEnabled()) logger.debug(" THE OID SUBString IS "	+ st + "\n");
		 idx = st.indexOf("&");
		 if(logger.isDebugEnabled()) logger.debug(" THE OIDINDEX IS " + idx + "\n");

		 if (idx != -1) {
			st = st.substring(0, idx);
		 }
		 if(logger.isDebugEnabled()) 
		 {logger.debug(" THE OID IS " + st + "\n");
		 logger.debug(" Exit getOidString() method in Notebook\n");
		 }
		 return st;
		 }
	
	/**
	 * Reads the notebook or object template file, chosen by isNotebook, using the encoding that
	 * XMLUtilities detects, and returns its contents as one string. A missing or unreadable file
	 * becomes a WTException.
	 */
	private static String getNotebookTemplateStructure(boolean isNotebook) throws WTException
    {
        String xmlDocumentAsString = new String();
        logger.debug("StandardNotebookService.getNotebookTemplateStructure : IN ");
        
        String templateFileName = null;
        
        StringWriter sw = null;
        BufferedWriter bw = null;
        FileInputStream fis = null;
        Reader reader = null;
        BufferedReader br = null;
        
        if (isNotebook) {
            templateFileName = NOTEBOOKTEMPLATE_XML_FILE;
        } else {
            templateFileName = OBJECT_NOTEBOOKTEMPLATE_XML_FILE;
        }
        
        String str;
        
        try
        {
            File xmlFile = new File(templateFileName);
            fis = new FileInputStream(xmlFile);
            String encoding = wt.util.xml.XMLUtilities.getEncoding(xmlFile);
            reader = new InputStreamReader(fis, encoding);
            br = new BufferedReader(reader);
            sw =  new StringWriter();
            bw = new BufferedWriter(sw);
            str = null;
            // readLine drops line endings and none are written back, so the lines are joined
            // directly. Example: "<a>", "<b/>", "</a>" becomes "<a><b/></a>".
            while((str = br.readLine()) != null) 
            {
            	bw.write(str);
            }
            // The streams are closed and set to null here, so the finally block does not close
            // them a second time.
            br.close();
            br=null;
            bw.close();
            bw=null;
            xmlDocumentAsString=sw.toString();
            if(logger.isDebugEnabled()) logger.debug(" ++++++++++++++++++++++  Contents == \n"+xmlDocumentAsString);
            xmlDocumentAsString=sw.toString();
        }
       catch(java.io.FileNotFoundException fnfe)
       {
        throw new WTException(fnfe);
       }
       catch(java.io.IOException ioe)
       {
            throw new WTException(ioe);
       }
       finally {
            // Only the outermost open stream is closed: closing the BufferedReader also closes the
            // InputStreamReader and FileInputStream it wraps.
            try {
                if (br != null) { 
                    br.close();
                } else if (reader != null) {
                    reader.close();
                } else if (fis != null) {
                    fis.close();
                }
            } catch (java.io.IOException ex) {
                logger.error("Notebook load xml file: Failed to close reader or input stream.");
            }
            try {   
                if (bw != null) { 
                    bw.close();
                } else if (sw != null) {
                    sw.close();
                }
            } catch (java.io.IOException ex) {
                logger.error("Notebook load xml file: Failed to close writer.");
            }
        }
        return xmlDocumentAsString;
    }
    
    
    /**
     * Looks up NotebookTemplate objects in the container with first-match-only set. It returns the
     * first result, or null when there is none.
     */
    private NotebookTemplate getTemplate(WTContainerRef containerRef) throws WTException
    {
        logger.debug(" StandardNotebookService.getTemplate() : IN");
        NotebookTemplate template = null;
        LookupSpec lkSpecTemplate = null;
        QuerySpec qs_objectTemplate = new QuerySpec(NotebookTemplate.class);
        
        lkSpecTemplate = new LookupSpec(qs_objectTemplate, containerRef);
        try {
            lkSpecTemplate.setFirstMatchOnly(true);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        QueryResult qr_template = WTContainerHelper.service.lookup(lkSpecTemplate);
    
        if(qr_template.hasMoreElements())
        {
            template = (NotebookTemplate) qr_template.nextElement();
        }
        return template;
    }

    
    /**
     * Same lookup as getTemplate, except that a null container is replaced by the exchange
     * container before the query is built.
     */
    public NotebookTemplate getObjectTemplate(WTContainerRef containerRef) 
    throws WTException{
        logger.debug(" StandardNotebookService.getObjectTemplate(): IN");
        NotebookTemplate objectTemplate = null; 
        LookupSpec lkSpecTemplate = null;
         
        if (containerRef == null)
        	containerRef = WTContainerHelper.service.getExchangeRef();
         
        QuerySpec qs_objectTemplate = new QuerySpec(NotebookTemplate.class);
        

        lkSpecTemplate = new LookupSpec(qs_objectTemplate,containerRef);
        
        try
        {
            lkSpecTemplate.setFirstMatchOnly(true);
        }
        catch (WTPropertyVetoException e)
        {
          throw new WTException(e);
        }
      
        QueryResult qr_template = WTContainerHelper.service.lookup(lkSpecTemplate);           
        if(qr_template.hasMoreElements())
        {
          objectTemplate = (NotebookTemplate)qr_template.nextElement();
        }

        return objectTemplate;    
    }
    /**
     * Recursive helper for getFolders. It appends folders in pre-order to the shared folderv
     * vector and returns that same vector.
     */
    private Vector getFolders(CollaborationContainer cc, Vector folderv)
        throws WTException
    {

        Vector returnv = cc.getChildren();
        NotebookComponent tempcomponent = null;

        for(int i = 0; i < returnv.size(); i++)
        {
            tempcomponent = (NotebookComponent)returnv.elementAt(i);

            if(tempcomponent instanceof NotebookFolder)
            {
                NotebookFolder tempfolder = (NotebookFolder)tempcomponent;

                if(tempfolder.getChildren().isEmpty())
                {
                    folderv.add(tempfolder);
                } else
                {
                    folderv.add(tempfolder);

                    Vector tempfolderv = getFolders(tempfolder, folderv);
                }
            }
        }

        return folderv;
    }
    /**
     * Flattens everything under the folder, folders and other components alike, in pre-order,
     * without including the folder itself. deleteFolder relies on this order when it walks the
     * list backwards.
     */
    public Vector getAllChildrenOfFolder(NotebookFolder folder) throws WTException {
		Vector v = new Vector();
		Vector folderv = new Vector();
		Vector tempv = folder.getChildren();
		NotebookComponent tempcomponent = null;

		for (int i = 0; i < tempv.size(); i++) {
			tempcomponent = (NotebookComponent) tempv.elementAt(i);

			if (tempcomponent instanceof NotebookFolder) {
				NotebookFolder tempfolder = (NotebookFolder) (tempcomponent);

				// Both branches add the folder. Only a non-empty folder is recursed into, since
				// recursing into an empty one would add nothing.
				if (tempfolder.getChildren().isEmpty()) {
					folderv.add(tempfolder);
				} else {
					folderv.add(tempfolder);

					Vector tempfolderv = getAllChildrenOfFolder(tempfolder,
							folderv);
				}
			} else {
				folderv.add(tempcomponent);
			}
		}

		v = folderv;

		return v;
	}
    
    /**
     * Accumulator overload of getAllChildrenOfFolder. Each level appends its children to folderv,
     * and the recursive result is ignored because it is the same vector.
     */
    private Vector getAllChildrenOfFolder(NotebookFolder ncl, Vector folderv) throws WTException   
    {

        Vector returnv = ncl.getChildren();
        NotebookComponent tempcomponent = null;

        for(int i = 0; i < returnv.size(); i++)
        {
            tempcomponent = (NotebookComponent)returnv.elementAt(i);

            if(tempcomponent instanceof NotebookFolder)
            {
                NotebookFolder tempfolder = (NotebookFolder)tempcomponent;

                if(tempfolder.getChildren().isEmpty())
                {
                    folderv.add(tempfolder);
                } 
                else
                {
                    folderv.add(tempfolder);
                 
                    Vector tempfolderv = getAllChildrenOfFolder(tempfolder, folderv);
                }
            }
            else
            {
                 
                 folderv.add(tempcomponent);
            }
        }

        return folderv;
    }
}

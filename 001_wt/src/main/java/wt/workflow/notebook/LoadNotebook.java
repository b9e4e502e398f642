/*
 * Provides load-step entry points that take (Hashtable, Hashtable, Vector) and return true when
 * they finish without an exception. The static block reads the verbose flag, the template name and
 * the XML load-file locations from the local properties. createNotebookTemplate asks the notebook
 * service for the default template in the exchange container. createNotebook gives the
 * administrator a notebook: it keeps the first one found, or else builds one from the default
 * template in the load's target container.
 */
package wt.workflow.notebook;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.load.LoadServerHelper;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 *  Loads Notebooks and Notebook Templates
 */



public class LoadNotebook {
    
    private static boolean VERBOSE = false;
	private static final String NOTEBOOKTEMPLATE_NAME;
    private static final String WT_HOME;
    private static final String XML_LOAD_FILE_DIR;
    private static final String NOTEBOOKTEMPLATE_XML_FILE;    

    private static final Logger logger = LogR.getLogger(LoadNotebook.class.getName());
    private static final String NOTEBOOKRESOURCE = "wt.workflow.notebook.notebookResource";

    
    static {
        try {	
            WTProperties localProperties = WTProperties.getLocalProperties();
            VERBOSE = localProperties.getProperty("wt.workflow.notebook.verbose", false);
            NOTEBOOKTEMPLATE_NAME = localProperties.getProperty("wt.workflow.notebook.defaultNotebookTemplate",
                            "Default Notebook Template");				
            WT_HOME = localProperties.getProperty("wt.home");
            // Without the property, the directory is derived from wt.home. For example, with
            // wt.home set to /opt/wt it becomes /opt/wt/loadXMLFiles.
            XML_LOAD_FILE_DIR = localProperties.getProperty("wt.xmlLoadFileDirectory",WT_HOME + File.separator + "loadXMLFiles");
            // This defaults to notebookTemplate.xml inside the load directory worked out above.
            NOTEBOOKTEMPLATE_XML_FILE = localProperties.getProperty("wt.notebook.object_notebookTemplateXMLFile",XML_LOAD_FILE_DIR + File.separator + "notebookTemplate.xml");

        }catch (Throwable exception) {
            logger.error("Error reading notebook tasks from wt.properties",exception);
            // Any failure reading the properties prevents the class from loading, so no load
            // method can run.
            throw new ExceptionInInitializerError(exception);
        }
    }


	/**
	 * Loads the default notebook template.
	 */

	public static boolean createNotebookTemplate(Hashtable hashtable, 
			                                     Hashtable map,
		                                         Vector vector) throws WTException {
        
		// The final argument 1 makes "isUser" optional. When it is absent the flag is true, and
		// any value other than a case-insensitive "true" is false.
		final boolean is_for_user =
			getBoolean("isUser", hashtable, map, 1,
					true);

		WTContainerRef exchangeRef =
			WTContainerHelper.service.getExchangeRef();

		// The returned template is discarded, so this step's outcome depends only on whether the
		// call throws.
		NotebookHelper.service.getDefaultObjectTemplate(is_for_user, exchangeRef);
		return true;
	}

	/**
	 * Loads the default notebook.
	 */

	public static boolean createNotebook(Hashtable hashtable, Hashtable map,
			Vector vector) throws WTException {

		WTContainerRef exchangeRef = null;
		Notebook notebook = null;
	
	    exchangeRef =
		WTContainerHelper.service.getExchangeRef();
	
	    WTPrincipal subjectPrin =
		SessionHelper.manager.getAdministrator();
			
	    Enumeration existingNbs =
		NotebookHelper.service.getNotebooks(subjectPrin);
	
	    // When the administrator already has notebooks, the first one enumerated is kept and
	    // nothing is created, so repeating the load does not add notebooks.
	    if (existingNbs.hasMoreElements()) {
		notebook = (Notebook) existingNbs.nextElement();
	    } else {
		NotebookTemplate notebookTemplate =
		    NotebookHelper.service.getDefaultObjectTemplate(true, exchangeRef);
	
		// The notebook name is resource key "1" of the notebook resource bundle, localized to the
		// session locale.
		String nbName =
		    WTMessage.getLocalizedMessage(NOTEBOOKRESOURCE, "1", null,
						  SessionHelper.getLocale());
	
		WTContainerRef tcr =
		    LoadServerHelper.getTargetContainer(hashtable);

		// Loads that name no target container fall back to the exchange container.
		if (tcr == null) { tcr = exchangeRef; }
	
		notebook =
		    NotebookHelper.service.createNotebook(notebookTemplate, nbName,
							  (SubjectOfNotebook) subjectPrin, tcr);	
	    }
		// True is returned whether a notebook was found or created; failures arrive only as
		// exceptions.
		return true;
	}


    /** Convenience method for obtaining a boolean value.
     */
    private static boolean getBoolean(final String key,
                                      final Hashtable is_list_for_user,
                                      final Hashtable map,
                                      final int is_list_for_users,
                                      final boolean ifNull) throws IllegalArgumentException {

        final String value = getString(key, is_list_for_user, map, is_list_for_users);
        // Boolean(String) is true only for "true" in any letter case, so "yes" gives false while
        // null gives ifNull.
        return value != null ? (new Boolean(value)).booleanValue() : ifNull;
    }


   /** Convenience method for obtaining a String value.
     */
    private static String getString(final String key, final Hashtable is_list_for_user, final Hashtable map, final int is_list_for_users) throws IllegalArgumentException {
        final String str = LoadServerHelper.getValue(key, is_list_for_user, map, is_list_for_users);
        if (str == null) {
            // Only a required lookup (last argument 0) turns a missing value into
            // IllegalArgumentException. Optional lookups return null.
            if (is_list_for_users == 0) {
                throw new IllegalArgumentException();
            }
        }
        return str;
    }

    

};

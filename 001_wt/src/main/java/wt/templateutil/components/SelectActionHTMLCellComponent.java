package wt.templateutil.components;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import wt.htmlutil.HtmlUtil;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.services.applicationcontext.ServiceNotFoundException;
import wt.templateutil.navigationbar.NavigationLinkTreePool;
import wt.templateutil.navigationbar.NavigationTreeModel;
import wt.templateutil.navigationbar.NavigationTreeNode;
import wt.templateutil.processor.NavBarURLActionDelegate;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.wildfire.WildfireURLActionDelegate;

/**
 * component for displaying the select list of actions for the current object
 */
public class SelectActionHTMLCellComponent extends DefaultHTMLCellComponent implements ApplicationContextChild {
    private static final int BASE_BUFFER_SIZE = 256;
    private ApplicationContext applicationContext;

    private String actionBarName = null; // if not null will use this over the state lookup...


    private static final String CLASSNAME = SelectActionHTMLCellComponent.class.getName();


    private static final boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME);
    private static final DebugWriter LOG = DebugProperties.getWriter(CLASSNAME);

    /**
     * instantiates the component and assigns the service name
     */
    public SelectActionHTMLCellComponent() {
	// The service name selects which drop-down tree is looked up for the context object.
	this.setServiceName("wt.templateutil.objectPropsActionDropDown");
	this.applicationContext = ApplicationContextFactory.getTypedApplicationContextServices();
    }

   /**
    * This is the base implementation of the showSubcomponents method. It is called after the components init
    * method has been called by the framework. It is responsible for rendering the html for the contents of
    * this Component
    * @param targetedObject the topic of the HTMLComponent
    * @param props Properties used to calculate variations of show(...)
    * @param out the HTML stream to be rendered to.
    * @param l the Locale in which the Object should be rendered
    * @return the String containing the HTML displaying the contents of this Component
    */
    public String showSubComponents(Object targetedObject, Properties props, java.io.OutputStream out, java.util.Locale l) {


	if (DEBUG){
	    Object[] args = {targetedObject, props, l};
	    LOG.report("***********************************************************");
	    LOG.enter(CLASSNAME, " showSubComponents()", args);
	}

	try {
	    // first get the treemodel for this object
	      Map oidcontext = getState().getRequestObj().splitQueryString();
          // The map is copied so building the node list does not change the request's own query
          // map.
          oidcontext =new HashMap(oidcontext);
           // The tree model is taken from a pool and must be checked in again; on an exception it
           // is not returned.
           NavigationTreeModel tm = NavigationLinkTreePool.checkOut( getActionBarName(props) );
           if (DEBUG){
		LOG.report("  the treeModel name is  : " + tm.getName());
		LOG.report("  now calling treeModel.buildSelectedNodeList.... ");
	    }

	    // now build the selectedNodeList
	    tm.buildSelectedNodeList((HashMap)oidcontext,getState().getContextObj());

	    if (DEBUG){
		LOG.report("  treeModel selected Node list was successful: " + tm);
	    }

	    // now get the show version of the drop dow select list
           HTMLSelectComponent sc= new HTMLSelectComponent();
	    // SELECT.NAME is set only while the select component initialises, then removed, so props
	    // is left as it was.
	    props.put( "SELECT.NAME","actionSelect");

		    String id = getIdProp(props);
			if(id == null)
		   {
   				// A trail id is created only when the props carry no id.
   				id = HtmlUtil.createTrailId((String)null, props.getProperty("formName"), "DropDown", (String)null);
	   		}



			if (id != null) {
            	props.put(sc.getTag() + "." +"ID",id);
			}







	    sc.setSelectList ( this.buildSelectedList( tm,l) );
	    sc.init ( null, targetedObject, null, "0", props);
           props.remove( "SELECT.NAME");



	    // now release the nodelist to the pool
	    NavigationLinkTreePool.checkIn(tm,getActionBarName(props));
           tm=null;
           oidcontext=null;




	    String out2 = sc.show(targetedObject, props, out, l);
	    if (DEBUG){LOG.exit(CLASSNAME, "showSubComponents()", out2);}
	    return out2;
	} catch (WTException e){
	    if (DEBUG){e.printStackTrace();}
	    throw new WTRuntimeException(e);
	}
    }

    /**
     *  builds the drop dow select list of valid actions
     */
  protected String[][] buildSelectedList(NavigationTreeModel tree,Locale l){

	if (DEBUG){
		Object [] args = {tree, l};
		LOG.report("***********************************************************");
		LOG.enter(CLASSNAME, " buildSelectedList()", args);
	}

	// we need to get the root node

       NavigationTreeNode rootNode = (NavigationTreeNode)tree.getRoot();

	int count = rootNode.getChildCount();

	// The array is sized for every child; only entries with a URL are filled, and it is trimmed
	// afterwards.
	String[][] tempList  = new String[count][3];



	String url = null, label = null;
	NavBarURLActionDelegate delegate=null;
	int j=0;

	if (DEBUG){
		LOG.report("           The number of actions to check is: " + count);
	}

	// now loop through all of the child nodes and get the action and action delegate
        for (int i=0;i<count; i++) {
	  NavigationTreeNode child =(NavigationTreeNode)rootNode.getChildAt(i);
           delegate = child.getUrlActionDelegate(this.getState().getContextObj());
           delegate.setState(this.getState());

           url = null;
	    try{
		// first check the url delegate and look for a url. if the delegate has a url then we should display it!
		if (DEBUG){
		    LOG.report("           The url action delegate for " + i + " is: " + delegate.getClass().getName());
		}


		// Wildfire delegates also receive the state when building their URL.
		if(delegate instanceof WildfireURLActionDelegate){
		    url = ((WildfireURLActionDelegate)delegate).URL(getState().getContextObj(), getState());

		}else{
		    url = delegate.URL(getState().getContextObj());

		}

		if (DEBUG){
		    LOG.report("           the url returned from the delegate is: " + url);
		}

	    }catch (Throwable t){
		if (DEBUG){t.printStackTrace();}
		url = null;
	    }

	    // An empty or null URL hides the action, so delegates decide which actions appear.
	    if(url != null && url.length()>0 ){  // this check is so that the actionbar can flexibly change based on delegates
		tempList[j][0] =url;
		tempList[j][1] = delegate.getURLLabel(l);
		tempList[j][2] = child.getAction();
		j++;
	    }

        }


	// now tighly cram the selected array
	String[][] returnList = new String[j][3];
	for(int i=0;i<j;i++){
	   returnList[i][0] = tempList[i][0];
	   returnList[i][1] =tempList[i][1];
	   returnList[i][2] =tempList[i][2];
	    }

	if (DEBUG){
		LOG.exit(CLASSNAME, "buildSelectedList()", returnList);
		LOG.report("***********************************************************");
	}

	return returnList;

    }


    // looks up the tree name only once and caches it, since it depends
	//	on the context object only
    public String getActionBarName(Properties props) throws WTException {

    	if (DEBUG){
		    Object[] args = {props};
		    LOG.report("***********************************************************");
		    LOG.enter(CLASSNAME, " getActionBarName()", args);
	    }

	    // Resolved once per instance; later props with a different treeName are ignored.
	    if (this.actionBarName == null)
	    {
			try {
	        if (props.get("treeName") != null)
	        {
		        if (DEBUG){
		        	LOG.report("  the treeName was found in the props object!");
		        }
	        	this.actionBarName = (String)props.get("treeName");

	        } else
	        {
		        if (DEBUG){
			        LOG.report("  looking for the tree name via lookup using....");
			        LOG.report("                               contextObject: " + getState().getContextObj());
			        LOG.report("                               serviceName:   " + getServiceName());
			        LOG.report("                               selector: DROPDOWN");
	    		}

	    		this.actionBarName = ((ApplicationContextServices)this.getApplicationContext()).getServiceImplementationName(this, getState().getContextObj(), this.getServiceName(), "DROPDOWN");
	    	}
	    }
			catch(ServiceNotFoundException e){
		    	e.printStackTrace();
		    	String contextClassName = getState().getContextObj().getClass().getName();
 		    	Object messageArgs[] = {
		        	"CLASSNAME", "DROPDOWN", contextClassName
		    	};
		    	// A missing service is rethrown as a WTException that names DROPDOWN and the
		    	// context object's class.
		    	throw new WTException(e, "wt.templateutil", "2", messageArgs);
			}
		}

		if (DEBUG){LOG.exit(CLASSNAME, "getActionBarName()", this.actionBarName);LOG.report("***********************************************************");

		}

		return (String)this.actionBarName;
    }
    //============Begin Base Class Implementation of <<Interface>> ApplicationContextChild ==================//
    /** @see wt.services.applicationcontext.ApplicationContextChild#getApplicationContext() */
    public ApplicationContext getApplicationContext()
    {
        return applicationContext;
    }

    /** @see wt.services.applicationcontext.ApplicationContextChild#setApplicationContext(ApplicationContext) */
    public void setApplicationContext(ApplicationContext applicationContext)
            throws WTPropertyVetoException
    {
    }
    //============End Base Class Implementation of <<Interface>> ApplicationContextChild =================//

}

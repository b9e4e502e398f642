package wt.replication.unit.htmlGeneration;

import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import wt.enterprise.URLActionDelegate;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.httpgw.GatewayURL;
import wt.introspection.PropertyDisplayName;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
Listener that provides an alternate method to assign to the Listener a Properties object.
<p>
<B>Supported Onvocation Methods:</B>
<ul>
<li>URL
</ul>
**/
public class ListPartsURLActionDelegate extends ListPartsActionDelegate implements URLActionDelegate
{
   /**
    * Shared resource bundle for error message "2" and the label "28".
    */
   private static final   String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";
   private static final   String CLASSNAME = ListPartsURLActionDelegate.class.getName();

   /** 
   The first paramter of the URL string. 
   @serial 
   **/
   private String actionName = null;
   /** 
   The second paramter of the URL string. 
   @serial 
   **/
   private String classURL = null;

   /**  
   Empty Constructor. 
   **/  
    public ListPartsURLActionDelegate()
    {


    }

    /**
    Called by URL Action to get value for its first parameter.
    @return String
    **/
    public String getActionName()
    {
        return actionName;
    }

    /**
    Called by URL Action to assign its first parameter.
    @param actionName
    **/
    public void setActionName( String actionName ) throws WTPropertyVetoException
    {
        actionNameValidate(actionName);
        this.actionName = actionName;
    }

    /**
    Rejects values longer than 200 characters.
    **/
    private void actionNameValidate( String actionName ) throws WTPropertyVetoException
    {
        if (actionName!=null && actionName.length() > 200)
        {
           Object [] args = { new PropertyDisplayName( CLASSNAME, "actionName" ), "200" } ;
           throw new WTPropertyVetoException(
                          "wt.introspection.introspectionResource",
                          "20",
                          args,
                          new PropertyChangeEvent(this,"actionName",this.actionName,actionName) );
        }
    }

    /**
    Called by URL Action to fetch its second parameter.
    @return String
    **/
    public String getClassURL()
    {
        return classURL;
    }

    /**
    Called by URL Action to assign its second parameter.
    @param classURL
    **/
    public void setClassURL( String classURL ) throws WTPropertyVetoException
    {
        classURLValidate(classURL);
        this.classURL = classURL;
    }

    /**
    Rejects values longer than 200 characters.
    **/
    private void classURLValidate( String classURL ) throws WTPropertyVetoException
    {
        if (classURL!=null && classURL.length() > 200)
        {
           Object [] args = { new PropertyDisplayName( CLASSNAME, "classURL" ), "200" } ;
           throw new WTPropertyVetoException(
                          "wt.introspection.introspectionResource",
                          "20",
                          args,
                          new PropertyChangeEvent(this,"classURL",this.classURL,classURL) );
        }
  }

  /**
  Get URL paramters for URL to be built.
  @return String
  **/ 
  public String URL(Object subjObject) throws WTException
  {
     Object[] args={ListPartsURLActionDelegate.class.getName()};
     
     //Test the 'enableable' method to make sure it's true
     Boolean enableable=enableable(subjObject);  
     // A null result from enableable counts as disabled.
     if(enableable ==null || enableable.booleanValue()==false){
        throw new WTException(RESOURCE,  "2", args);
     }
    
      //Make sure subject object is of correct type
      if(!(subjObject instanceof Persistable)) {
        throw new WTException(RESOURCE,  "2", args);
     }
     
     URL url = null;
        
     try {


          // create a url to call the wt.enterprise.URLProcessor
          Properties params = new Properties();
          params.put("action", "ListUnitParts" );
	

          // to pass the subject object OID to the url processing
          ReferenceFactory rf = new ReferenceFactory();
          WTReference wtref = rf.getReference((Persistable) subjObject);
          // The oid is the reference string of the subject object, which the URL processor
          // resolves back into the object.
          params.put("oid", rf.getReferenceString(wtref));


          Class urlclass = Class.forName("wt.enterprise.URLProcessor");
          // This local shadows the actionName field, so the value set through setActionName is not
          // used for this URL.
          String actionName = urlclass.getName();


          url = GatewayURL.buildAuthenticatedURL(actionName, "URLTemplateAction", params);
 
      }
      catch( WTException wex) {
          // Lookup and URL failures are rewrapped under message "2", naming this class, with the
          // original exception kept as the cause.
          throw new WTException(wex, RESOURCE,
                                                "2",
                                                args );
      }
      catch( ClassNotFoundException cex) {
          throw new WTException(cex, RESOURCE,
                                                "2",
                                                args );
      }
                   
     return url.toString();
     

  }

    /**
    Call by getURLActions to return label caption.
    @return String
    @param locale
    **/
    public String getURLLabel(Locale locale) {
        // Label text is entry "28" in the resource bundle, localized for the given locale.
        return WTMessage.getLocalizedMessage("wt.replication.unit.htmlGeneration.htmlGenerationResource",
                                              "28",
                                              null,
                                              locale );
    }

}

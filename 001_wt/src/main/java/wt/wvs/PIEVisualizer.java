package wt.wvs;

import java.applet.Applet;
import java.io.Serializable;

import wt.clients.util.WTJSObject;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.filter.NavigationCriteria;
import wt.inf.container.WTContainer;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.session.SessionHelper;
import wt.util.Encoder;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

/**
 * This utility class is used to launch PIE as well as ProductView Lite.
 */

public class PIEVisualizer {
  private static final WVSLogger logger = WVSLogger.getLogger(PIEVisualizer.class, "wt.wvs.creoview");

  private static final String SERVER_CLASS = "com.ptc.wvs.server.ui.UIHelper";
  
  /**
   * Establishes session scoped key=value pair
   */
  public static String setSessionValue(String key, String value)
  {
    // Arguments are passed by name and signature to UIHelper on the method server, so these types
    // and their order must match the server-side method exactly.
    Class[] argTypes = { String.class, String.class };
    Object[] args = new Object[] { key, value };
    try {
      return (String) RemoteMethodServer.getDefault().invoke("setSessionValue", SERVER_CLASS, null,
          argTypes, args);
    } 
    catch (Exception e) {
      // Failures are logged and swallowed; callers get an empty string rather than an exception.
      logger.error("Unexpected exception", e);
    }
    // Reached only when the remote call throws.
    return "";
  }
    
  /**
   * Asks the server for the URL that launches PIE on the given part structure.
   */
  public static String getPartStructurePIEURL(String sourceRootRef, String startPartRef, String startPathRef, String sessionId, Integer i)
  {
    // The five types must line up one-to-one with the args array below; null start refs are sent
    // as nulls, not omitted.
    Class[] argTypes = { String.class, String.class, String.class, String.class, Integer.class };
    Object[] args = new Object[] { sourceRootRef, startPartRef, startPathRef, sessionId, i };
    try {
      return (String) RemoteMethodServer.getDefault().invoke("getPartStructurePIEURL", SERVER_CLASS, null,
          argTypes, args);
    } 
    catch (Exception e) {
      logger.error("Unexpected exception", e);
    }
    // An empty string here means the remote lookup failed, so callers would open a window with an
    // empty URL.
    return "";
  }

  /**
   * Starts navigation at the root, leaving the start part and start path unset.
   */
  public static String getPartStructurePIEURL(String sourceRootRef, String sessionId, Integer i){
    return getPartStructurePIEURL(sourceRootRef, null, null, sessionId, i);
  }

  /**
   * Returns whether WVS is enabled or not.
   */
  public static boolean isWVSEnabled()
  {
    Class[] argTypes = {  };
    Object[] args = new Object[] {   };

    // Inside the method server the helper is asked directly, which avoids a remote call back to
    // the same server.
    if (RemoteMethodServer.ServerFlag) {
      VisualizationHelperFactory factory = new VisualizationHelperFactory();

      try {
        // With the fallback proxy helper this returns false rather than throwing.
        return factory.getVisHelper().isWVSEnabled();
      } catch (Exception e) {
        logger.error(
            "VisualizationActionDelegate.isWVSEnabled(): Could not access the VisualizationHelper java class specified by the property \"wt.wvs.VisualizationHelper\" in file wt.properties.");
        logger.error(e.getMessage(), e);
      }
    }

    // Also reached on the server when the local helper threw, so the remote call acts as a second
    // attempt.
    try {
      return ((Boolean) RemoteMethodServer.getDefault().invoke("isWVSEnabled", SERVER_CLASS, null, argTypes, args))
          .booleanValue();
    } catch (Exception e) {
      logger.error("Unexpected exception", e);
    }
    // Any failure is reported as WVS being disabled.
    return false;
  }

  /**
   * Return true if ProductView Lite is installed.
   */
  public static boolean isProductViewLiteInstalled()
  {
    Class[] argTypes = {  };
    Object[] args = new Object[] {  };
    
    try {
      return ((Boolean) RemoteMethodServer.getDefault().invoke("isProductViewLiteInstalled", SERVER_CLASS, null, argTypes, args)).booleanValue();
    } catch (Exception e) {
      logger.error("Unexpected exception", e);
    }
    // Any failure is reported as not installed.
    return false;
  }

  /**
   * Return true if PIM Support is installed.
   */
  public static boolean isPIMSupportInstalled()
  {
    Class[] argTypes = {  };
    Object[] args = new Object[] {  };

    try {
      return ((Boolean) RemoteMethodServer.getDefault().invoke("isPIMSupportInstalled", SERVER_CLASS, null, argTypes, args)).booleanValue();
    } catch (Exception e) {
      logger.error("Unexpected exception", e);
    }
    // Any failure is reported as not installed.
    return false;
  }

  /**
   * Starts PIE. This method assumes that the user has permission to call to the intended applet.
   * 
   * @param  applet             the Applet class that is launching PIE. 
   * @param  uob                the WTObject/WTObject to be shown in PIE.
   * @param  configSpec         the ConfigSpec to be used by PIE.
   * @param  visMode            the VisualizationMode used by PIE.
   * @return boolean            true if success, false otherwise.
   * @exception Exception
   */
  public static boolean launchProductView(Applet applet, Object uob, ConfigSpec configSpec,
    int visMode)
    throws Exception
  {
	String uobRef = getReferenceFromObject(uob);
    // A null reference means the object is not persistent or has no reference string; nothing is
    // launched.
    if( uobRef == null)
      return false;
    // A null configSpec is encoded as an empty string, which later skips storing it on the
    // session.
    return launchProductViewRef(applet, uobRef, getEncodedString(configSpec), visMode);
  }
  
  /**
   * Starts PIE. This method assumes that the user has permission to call to the intended applet.
   * 
   * @param  applet             the Applet class that is launching PIE. 
   * @param  uob                the WTObject/WTObject to be shown in PIE.
   * @param  navigationCriteria the NavigationCriteria to be used by PIE.
   * @param  visMode            the VisualizationMode used by PIE.
   * @return boolean            true if success, false otherwise.
   * @exception Exception
   */
  public static boolean launchProductView(Applet applet, Object uob,
		  NavigationCriteria navigationCriteria, int visMode)
    throws Exception
  {
    String uobRef = getReferenceFromObject(uob); 
    if( uobRef == null)
      return false;
    return launchProductViewRef(applet, uobRef, getEncodedString(navigationCriteria), visMode);
  }
  
  /**
   * Starts PIE. This method assumes that the user has permission to call to the intended applet.
   * 
   * @param  applet             the Applet class that is launching PIE. 
   * @param  uobRef             the WTObject/WTObject to be shown in PIE.
   * @param  configSpec         the ConfigSpec to be used by PIE.
   * @param  visMode            the VisualizationMode used by PIE.
   * @return boolean            true if success, false otherwise.
   * @exception Exception
   */
  public static boolean launchProductViewRef(Applet applet, String uobRef, ConfigSpec configSpec,
				    int visMode)
    throws Exception
  {
	return launchProductViewRef(applet, uobRef, getEncodedString(configSpec), visMode);
  }
  
  /**
   * Starts PIE. This method assumes that the user has permission to call to the intended applet.
   * 
   * @param  applet             the Applet class that is launching PIE. 
   * @param  uobRef             the WTObject/WTObject to be shown in PIE.
   * @param  navigationCriteria the NavigationCriteria to be used by PIE.
   * @param  visMode            the VisualizationMode used by PIE.
   * @return boolean            true if success, false otherwise.
   * @exception Exception
   */
  public static boolean launchProductViewRef(Applet applet, String uobRef, NavigationCriteria navigationCriteria, int visMode)
    throws Exception
  {
	return launchProductViewRef(applet, uobRef, getEncodedString(navigationCriteria), visMode);
  }

  /**
   * Starts PIE. This method assumes that the user has permission to call to the intended applet.
   * 
   * @param  applet             the Applet class that is launching PIE.
   * @param  uobRef             the WTObject/WTObject to be shown in PIE.
   * @param  configSpecString   the encoded ConfigSpec to be used by PIE.
   * @param  visMode            the VisualizationMode used by PIE.
   * @return boolean            true if success, false otherwise.
   * @exception Exception
   */
  public static boolean launchProductViewRef(Applet applet, String uobRef, String configSpecString, int visMode)
    throws Exception
  {
    // Launches with no start part or start path, so navigation begins at the root.
    return launchProductViewRef(applet, uobRef, configSpecString, null, null, visMode);
  }

  /**
   * Starts PIE. This method assumes that the user has permission to call to the intended applet.
   * 
   * @param  applet             the Applet class that is launching PIE. 
   * @param  uob                the WTObject/WTObject to be shown in PIE.
   * @param  configSpec         the ConfigSpec to be used by PIE.
   * @param  startPart          the WTPart to be used by PIE to start the navigation.
   * @param  startPath          the EPMOccurrence to be used by PIE to start the navigation.
   * @param  visMode            the VisualizationMode used by PIE.
   * @return boolean            true if success, false otherwise.
   * @exception Exception
   */
  public static boolean launchProductView(Applet applet, Object uob, ConfigSpec configSpec,
		  Object startPart, Object startPath, int visMode) throws Exception
  {
    String uobRef = getReferenceFromObject(uob); 
    if( uobRef == null)
      return false;
    String partRef = null;
    String pathRef = null;
    if (startPart != null)
    {
      partRef = getReferenceFromObject(startPart);
      logger.debug("startPartRef >>" + partRef + "<<");
      // A start path is only resolved when the start part resolved, so a path is never sent
      // without its part.
      if (partRef != null && startPath != null)
      {
        pathRef = getReferenceFromObject(startPath);
        logger.debug("startPathRef >>" + pathRef + "<<");
      }
    }
    // If the start part is not persistent, both part and path refs stay null and PIE starts at the
    // root.
    return launchProductViewRef(applet, uobRef, getEncodedString(configSpec), partRef, pathRef, visMode);
  }
  
  /**
   * Starts PIE. This method assumes that the user has permission to call to the intended applet.
   * 
   * @param  applet             the Applet class that is launching PIE. 
   * @param  uob                the WTObject/WTObject to be shown in PIE.
   * @param  navigationCriteria the NavigationCriteria to be used by PIE.
   * @param  startPart          the WTPart to be used by PIE to start the navigation.
   * @param  startPath          the EPMOccurrence to be used by PIE to start the navigation.
   * @param  visMode            the VisualizationMode used by PIE.
   * @return boolean            true if success, false otherwise.
   * @exception Exception
   */
  public static boolean launchProductView(Applet applet, Object uob,
		  NavigationCriteria navigationCriteria, Object startPart, Object startPath, int visMode) throws Exception
  {
    String uobRef = getReferenceFromObject(uob); 
    if( uobRef == null)
      return false;
    String partRef = null;
    String pathRef = null;
    if (startPart != null)
    {
      partRef = getReferenceFromObject(startPart);
      logger.debug("startPartRef >>" + partRef + "<<");
      // Same rule as the ConfigSpec overload: no path without a resolved part.
      if (partRef != null && startPath != null)
      {
        pathRef = getReferenceFromObject( startPath);
        logger.debug("startPathRef >>" + pathRef + "<<");
      }
    }
    return launchProductViewRef(applet, uobRef, getEncodedString( navigationCriteria), partRef, pathRef,  visMode);
  } 
  
  public static String getWindowOptions()
  {
    String windowOptions = "toolbar=0,location=0,directory=0,menubar=0"
        + ",scrollbars=1,resizable=1,width=";
    // useStandardPVPreference always returns false here, so only the 800 by 650 branch with a
    // status bar is taken.
    if (PIEVisualizer.useStandardPVPreference())
    {
      // Gives "...,width=400,height=105,status=0".
      windowOptions += 400;
      windowOptions += ",height=";
      windowOptions += 105;
      windowOptions += ",status=0";           
    }
    else
    {
      // Gives
      // "toolbar=0,location=0,directory=0,menubar=0,scrollbars=1,resizable=1,width=800,height=650,status=1".
      windowOptions += 800;
      windowOptions += ",height=";
      windowOptions += 650;
      windowOptions += ",status=1"; 
    }
    return windowOptions;
  }

  public static String getWindowName()
  {
    String windowName = "";
    // Always false at present, so the name is always "ProductViewLite".
    if (PIEVisualizer.useStandardPVPreference())
    {
      windowName = "ProductView";
    }
    else
    {
      windowName = "ProductViewLite";
    }
    return windowName;
  }

  public static String getLaunchProductViewRefURL(String uobRef, String configSpecString, String startPartRef, String startPathRef, int visMode) {
	  String urlString = null;
	  
	  // Returns null when WVS is disabled or its check failed; the launcher still passes that null
	  // on to openWindow.
	  if (!isWVSEnabled())
	  {
	    return urlString;
	  }
	  
	    // Establish configSpecString on the session
	  String sessionId = "";
	  // configSpecString must not be null; the launch methods pass "" for a missing spec, which
	  // skips the session step.
	  if (!configSpecString.equals(""))
	  {
	    // Clears any plain config_spec first so the PIE-specific value is the only one left on the
	    // session.
	    setSessionValue("config_spec", null);
	    // The returned session id ties the stored spec to the URL; it stays "" when no spec was
	    // given or the call failed.
	    sessionId = setSessionValue("pie_config_spec", configSpecString);
	    logger.debug("Added configSpecString to SessionContext as pie_config_spec");
	    logger.debug(" sid : "+ sessionId);
	  }
	  // The session value must be set before this call, because the URL carries the session id
	  // returned above.
	  urlString =  getPartStructurePIEURL(uobRef, startPartRef, startPathRef, sessionId, new Integer(visMode));
	  
	  return urlString;

  }

  /**
   * Starts PIE. This method assumes that the user has permission to call to the intended applet.
   * 
   * @param  applet             the Applet class that is launching PIE.
   * @param  uobRef             the WTObject/WTObject to be shown in PIE.
   * @param  configSpecString   the encoded ConfigSpec to be used by PIE.
   * @param  startPartRef       the WTPart to be used by PIE to start the navigation.
   * @param  startPathRef       the EPMOccurrence to be used by PIE to start the navigation.
   * @param  visMode            the VisualizationMode used by PIE.
   * @return boolean            true if success, false otherwise.
   * @exception Exception
   */
  public static boolean launchProductViewRef(Applet applet, String uobRef, String configSpecString, String startPartRef, String startPathRef, int visMode)
    throws Exception
  {
    logger.debug("In launchProductView()");
    // urlString may be null or "" when WVS is off or a remote call failed; it is passed to
    // openWindow unchanged.
    String urlString = getLaunchProductViewRefURL(uobRef, configSpecString, startPartRef, startPathRef, visMode);
    logger.debug("urlString : "+ urlString);
    String windowOptions = getWindowOptions();
    String windowName = getWindowName();
    // Calls the page's JavaScript openWindow(url, name, options); a window name reused from an
    // earlier launch targets the same window.
    WTJSObject.callWithoutReturnValue(applet, "openWindow",
                                      new String[] {urlString,windowName,windowOptions});
    
    logger.debug("Done");
    // Returns true whenever the JavaScript call did not throw, whether or not a URL was obtained.
    return true;
  } 
  
  private static String getReferenceFromObject(Object obj) throws Exception
  {
    String ref = null;
    // Non-persistent objects, including null, give a null reference.
    if (PersistenceHelper.isPersistent(obj))
   {
      ReferenceFactory factory = new ReferenceFactory();
      ObjectReference objref =
        ObjectReference.newObjectReference(((Persistable) obj).getPersistInfo()
          .getObjectIdentifier());
      ref = factory.getReferenceString(objref);
      // An empty reference string is mapped to null so callers need only one check.
      if( ref == null || ref.equals(""))
        ref = null;
   }
   else
   {
     logger.debug( "given non-persistent object " + obj);
   }
   return ref;
  }
  
  private static WTUser getCurrentUserForPreference()
  {
    try
    {
      WTPrincipal wtPrincipal = SessionHelper.manager.getPrincipal();
      // Non-user principals such as groups yield null.
      return !(wtPrincipal instanceof WTUser) 
        ? null
        : (WTUser)wtPrincipal;
    } 
    catch (WTException wte)
    {
    	return null;
    }
  }
  
  /**
   * Determines whether the standard ProductView is used.
   * 
   * @return boolean always false.
   */
  public static boolean useStandardPVPreference()
  {
    return useStandardPVPreference(null);
  }
  
  /**
   * Determines whether the standard ProductView is used.
   * 
   * @return Boolean always false.
   */
  public static Boolean useStandardPVPreference(WTContainer container)
  {
    // The container is ignored; the standard ProductView is never selected.
    return Boolean.FALSE;
  }
  
  private static String getEncodedString(Serializable toBeEncoded) throws Exception{
    String encodedString = "";
    
    // A null input yields "", which callers treat as "no config spec".
    if (toBeEncoded != null) {
      encodedString = Encoder.encode(toBeEncoded);
    }
    
    return encodedString;
  }
}

package wt.sysadm;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.rmi.server.RemoteStub;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.clients.homepage.WindchillHome;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.TemplateName;
import wt.htmlutil.TemplateOutputStream;
import wt.httpgw.GatewayServletHelper;
import wt.httpgw.LanguagePreference;
import wt.httpgw.URLFactory;
import wt.manager.ManagedServer;
import wt.manager.RemoteServerManager;
import wt.manager.ServerLauncher;
import wt.method.RemoteMethodServer;
import wt.util.LocaleUtilities;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/*
  This class assists the sysadm jspFile for the SysAdmin servlet.  The main
  Functionality lies in creating the 2D array for the JSP for tree generation.
*/

public class SAHomePage
{
   private static final String versionID =
 "$Header: /Windchill/current/wt/sysadm/SAHomePage.java 25    8/22/98 3:26p Dev $";

  private static final String RESOURCE = "wt.sysadm.sysadmResource";

  private static final String AUTH_RESOURCE = "wt.auth.authResource";

  protected static final String wt_home;

  protected static final String exec_base;

  protected static final String codebase_location;

  protected static final String logs_dir;

  private static final String thisClassName = SAHomePage.class.getName();

  private static final int view_mode;

  private static final String help_url = "";

  protected static String propWT;

  private static int refresh;

  private static final Vector sysadm_names;

  private static String LINK_STYLE = "#000000";
  public final static String STUB_REF = "ef: [endpoint:["; //used by stop_MS(String port, String codebase)
  private static String JSPLINK = "wtcore/jsp/jmx/serverStatus.jsp";

  static
  {

    try
    {
      WTProperties props = WTProperties.getLocalProperties();
      wt_home = props.getProperty ( "wt.home" );
      LINK_STYLE = props.getProperty ( "wt.html.color.f-navbar", "#000000" );
      codebase_location = props.getProperty ( "wt.codebase.location" );
      // This defaults to 45000 when the property is absent. The value is sent unchanged to the
      // page script and to the refresh-rate writers.
      refresh = props.getProperty ( "wt.sysadm.statusRefresh", 45000 );
      propWT = props.getProperty ( "wt.properties" );
      // findPropWT reads wt_home, so wt.home must be loaded before this line. If wt.properties is
      // found in neither place, the IOException ends in ExceptionInInitializerError, and the class
      // cannot be used afterwards.
      if ( propWT == null )
        propWT = findPropWT();
      exec_base = props.getProperty ( "wt.sysadm.url" );
      // The view mode is 1 unless wt.sysadm.advancedView is set to false.
      view_mode = props.getProperty ( "wt.sysadm.advancedView", true ) ? 1 : 0;
      logs_dir = props.getProperty ( "wt.logs.dir" );

      String temp_admins = props.getProperty ( "wt.sysadm.administrators", "" );
      // StringTokenizer skips empty tokens. For example, "admin, ops,,x" yields "admin", "ops" and
      // "x". A blank property gives an empty list.
      StringTokenizer st = new StringTokenizer ( temp_admins ,"," );
      sysadm_names = new Vector();
      while ( st.hasMoreTokens() )
        sysadm_names.addElement ( st.nextToken().trim() );
      // The default administrator name is used only when no administrators are listed at all.
      if ( sysadm_names.isEmpty() )
      {
        String toogeluser = props.getProperty ( "wt.admin.defaultAdministratorName" );
        if ( toogeluser != null )
        {
          sysadm_names.addElement ( toogeluser.trim() );
        }
      }
    }
    catch ( Throwable t )
    {
      System.err.println (  ("Error initializing " + SAHomePage.class.getName() )  );
      t.printStackTrace ( System.err );
      throw new ExceptionInInitializerError(t);
    }
  }

  /** This constructor is just here to make sure an instance of this
    * class can't be created.
    */
  private SAHomePage()
  {
  }

  /**
   * This redirects to the server status page, or prints out the Html page for sysadm.
   * @param req the GW Request object.
   * @param resp the GW Response object.
  **/
  public static void printSAHomePage ( SysAdminRequest req, SysAdminResponse resp)
      throws IOException,WTException
  {
    // Nothing in this class assigns JSPLINK, so the redirect to the server status JSP is taken and
    // the template branch below is not reached.
    if ( JSPLINK != null)
    {
      URLFactory urlf = new URLFactory();

      String myURL = urlf.getURL(JSPLINK).toExternalForm();
      // 301 is a permanent redirect, so browsers may cache it and skip this servlet on later
      // visits.
      resp.setStatus ( 301 );
      resp.setHeader ( "location", myURL );

    }
    else
    {
      String accept =null;
      accept = req.getProperty ( "cgi.http_accept_language" );
      Vector acceptLang = LanguagePreference.getAcceptLanguagePreferences ( accept );

      HTMLTemplate to = new HTMLTemplate ( TemplateName.getSysadm ("SAHomePage") );
      to.init ( acceptLang );

      String userName =null;
      userName = req.getProperty ( "cgi.remote_user" );

      // A request with no remote user, or one not in sysadm_names, gets the localized
      // authorization error instead of the page.
      if ( sysadm_names.isEmpty() | !sysadm_names.contains ( userName ) )
      {
        throw new WTException ( WTMessage.getLocalizedMessage ( AUTH_RESOURCE,
                "4", null, to.getLocale() ) );
      }
      else
      {
        to.process ( resp.getOutputStream(), null );
      }
    }
  }

  /**
   * Places the base repository into the template.
   */
  public static void createBase(Properties table,Locale locale,OutputStream outputstream)
    throws WTException
  {
    String s=null;

    try
    {
      String temp=WTProperties.getServerCodebase().toExternalForm();
      if (!temp.endsWith("/"))
        temp+="/"; //if not a directory, we MUST put the trailing "/"

      s="<BASE HREF=\"" + temp + "wt/sysadm/" + "\">\r\n";
      PrintWriter pw =  TemplateOutputStream.getPrintWriter(outputstream,locale);
      pw.println(s);
      pw.flush();
    }

    catch(Exception e)
    {
      throw new WTRuntimeException( e,"");
    }
  }


public static void createQBase(Properties table,Locale locale,OutputStream outputstream)
  throws WTException
{
  String s=null;

  try
  {
    String temp=WTProperties.getServerCodebase().toExternalForm();
    if (!temp.endsWith("/"))
      temp+="/"; //if not a directory, we MUST put the trailing "/"

    // The BASE tag is wrapped in single quotes so the template can use it as a script string
    // literal. The script variable lines follow it.
    s="'<BASE HREF=\"" + temp + "wt/sysadm/" + "\">'\r\n";
    PrintWriter pw =  TemplateOutputStream.getPrintWriter(outputstream,locale);
    pw.println(s);

    // script variables for the view mode, refresh rate and help url
    pw.println( "var advanceMod  = " + view_mode + ";" );
    pw.println( "var refreshRate = " + refresh + ";" );
    pw.println( "var help_url    = "   + help_url );

    pw.flush();
  }

  catch(Exception e)
  {
    throw new WTRuntimeException(e,"");
  }
}

  /**
  * This function retrieves the status of the wt servers.
  */
  public static void getServStat(Properties table, Locale locale,
      OutputStream outputstream) throws WTException
  {
    try
    {
      // send the output to the template
      String temps=null;

      temps = getServerStatus ( table, locale );
      PrintWriter pw = TemplateOutputStream.getPrintWriter(outputstream, locale);
      pw.println ( temps );

      pw.flush();
      }
    catch (Exception e)
      {
      throw new WTRuntimeException(e,"");
      }
  }

  /**
   * This gets the internal refresh time so it may be
   * sent to client stubs.
   * wt.sysadm.statusRefresh is the name of the property in wt.properties
  */
  public static void getServerRefreshTime( Properties table, Locale locale,
                                                    OutputStream outputstream)throws WTException
{
    // This plain PrintWriter bypasses the locale-aware template writer. It writes only the digits
    // of refresh, with no newline.
    PrintWriter pw = new PrintWriter( outputstream );
    pw.write(""+refresh);
    pw.flush();
}


  /**
   * helper method that determines status of Servers and sends filtered
   * information back to the template.
 */
  public static String getServerStatus(Properties props, Locale locale)
    throws WTException
  {
    // bit 0: server manager, bit 1: method server
    BitSet wt_active=new BitSet(2);
    wt_active.clear(0);
    wt_active.clear(1);

    try
    {
      // The method server is pinged only after the server manager answers. A manager failure
      // clears both bits, so the method server shows down as well. Exceptions other than
      // RemoteException propagate to the caller.
      RemoteServerManager.getDefault().ping();

      wt_active.set(0);

        try
          {
        RemoteMethodServer.getDefault();
        RemoteMethodServer.ping();
        wt_active.set(1);

          }
        catch (RemoteException re)
          {
          wt_active.clear(1);
          }

    }
      catch (RemoteException re)
      {

        wt_active.clear(0);
        //Clear the bit for the Method server
        wt_active.clear(1);
      }



    String up_msg=WTMessage.getLocalizedMessage (RESOURCE,
                                                   "10",
                                                   null, locale);

    String down_msg=WTMessage.getLocalizedMessage (RESOURCE,
                                                   "11",
                                                   null, locale);

    String sm_header=WTMessage.getLocalizedMessage (RESOURCE,
                                                   "12",
                                                   null, locale);

    String mm_header=WTMessage.getLocalizedMessage (RESOURCE,
                                                   "13",
                                                   null, locale);


    String sm_string=(wt_active.get(0) ? up_msg : down_msg);
    String ms_string=(wt_active.get(1) ? up_msg : down_msg);

    boolean imbedded=false;
    if ( props!=null )
    {
      // when imbedded, the status is written as a quoted script string
      String temp=props.getProperty( "imbedded", "false" );
      if ( temp!=null )
        imbedded=(new Boolean(temp)).booleanValue();
      }

    StringBuffer sb=new StringBuffer(512);
    // When imbedded, the result is a quoted script string followed by CRLF. For example, it could
    // be "'<sm_header><up_msg>  --  <mm_header><down_msg>'\r\n".
    if ( imbedded!=false )
      sb.append( "'" );
    sb.append(sm_header).append(sm_string).append("  --  ");
    sb.append(mm_header).append(ms_string);
    if ( imbedded!= false )
      sb.append("'\r\n");
    String rets=sb.toString();

    return rets;
}

/**
 * This will insert the opening BODY tag into the template.
 */

public static void insertBodyTags(Properties table,Locale locale,OutputStream outputstream)
  throws WTException
 {
    PrintWriter pw=TemplateOutputStream.getPrintWriter(outputstream,locale);

    pw.print("<BODY ");
    pw.print("BGCOLOR=\"#FFFFFF\"");

    pw.println(" >");
    pw.flush();
 }


/**
* This method writes the Windchill server node for use in the JavaScript TREE diagram.
* It does not create the nodes and values of its children.
*/

public static String buildSMTree ( java.util.Properties props, Locale locale, OutputStream os )
       throws wt.util.WTException
    {
    // build a base Tree hierarchy for the SysAdmin
     String tree="WindchillServer";


    try
    {

      String temps=WTProperties.getServerCodebase().toExternalForm();
      if (!temps.endsWith("/"))
        temps+="/";
    }
    catch(Exception e)
    {
      throw new WTRuntimeException(e,"");
    }

    PrintWriter pw = TemplateOutputStream.getPrintWriter(os, locale);

    String server_manager=WTMessage.getLocalizedMessage (RESOURCE,
                                                   "14",
                                                   null, locale);

    // This emits "WindchillServer= new addNode('WindchillServer', '', label, label, 'true');". The
    // variable name is returned so the caller can list it as a child of TreeRoot.
    pw.println ( tree +   "= new addNode( '"
                                        + tree + "', '', '" + server_manager + "', '" + server_manager + "', 'true' );"
        );
    pw.flush();

    return tree;
}


/**
   * This method returns a string printed to the output stream that gives
   * the base.
   */
  public static void getPopSABase(Properties table,Locale locale,OutputStream outputstream)
    throws WTException
  {

    PrintWriter pw =  TemplateOutputStream.getPrintWriter(outputstream,locale);
    // This writes a quoted script string ending in a semicolon: exec_base, this class name and
    // "popSM".
    pw.println("'" + exec_base + "/" + thisClassName + "/popSM';");
    pw.flush();
  }

  public  static String insertProperties( Properties table,Locale locale,OutputStream outputstream )
  throws WTException
  {


    String temps = "";
    String description = "";
    String name = null;
    String sub = "PropertyFileList";
    int created = -1;
    // open the properties file as a properties list and build the tree from here
    Properties allprops;

    Properties tmpprops;
    try
    {
      tmpprops = WTProperties.getLocalProperties();
      allprops = findPropFiles( tmpprops );
    }
    catch ( java.io.IOException ioe )
    {
      throw new WTException( ioe );
    }

    // sort the property file keys by file name
    String[] sortedKeys = sortProps ( allprops );

    int stop = allprops.size();
    PrintWriter pwt= TemplateOutputStream.getPrintWriter(outputstream, locale);

    for ( int j=0; j<stop; j++ )
    {
      String useTheseProps = sortedKeys[j];
      String proper = allprops.getProperty( useTheseProps );
      String url="";
      if ( !proper.equals("false") && !proper.equals("true") )
      {

      // Begin output for non-server specific properties files.
      StringTokenizer stt4url = new StringTokenizer( proper, "\\" );

      // Backslashes become forward slashes for the URL. For example, "C:\w\codebase\wt.properties"
      // becomes "C:/w/codebase/wt.properties".
      while ( stt4url.hasMoreTokens() )
      {
        url+=stt4url.nextToken();
        if ( stt4url.hasMoreTokens() )
          url+="/";
      }

        // The label is the token just before "properties". For example, "wt.properties" gives
        // "wt", and "a.b.properties" gives "b".
        String[] aliases = {"properties"};
        StringTokenizer stt = new StringTokenizer( useTheseProps, "." );
        // grab label for tree diagram here.
        if ( stt.hasMoreTokens() )
          name = stt.nextToken();
        while ( stt.hasMoreTokens() )
        {
          String tmpstr = stt.nextToken();
          if ( tmpstr.equalsIgnoreCase ( aliases[0] ) )
          {
            int thesize = name.length()<4 ? name.length() : 4;
            description = WTMessage.getLocalizedMessage( RESOURCE,
                                                         "24",
                                                  new Object[] { name + "." + tmpstr } , locale );
            break;
          }
          else
          name = tmpstr;
        }

        // Finish url
        created++;
        // Nodes are numbered from 0 in sorted order, counting only keys whose value is neither
        // "true" nor "false".
        String node = "PropertyFile_" + created;
        temps+= node;
        // temps grows as "PropertyFile_0,PropertyFile_1,...". The closing ");" is added only when
        // j is the last sorted index.
        if ( j==stop-1 )
          temps+=");";
        else
          temps+=",";
        int dot = useTheseProps.indexOf( "." );
        int tempi = useTheseProps.lastIndexOf( "." );


        if ( dot == tempi )
          useTheseProps = useTheseProps;
        else
          useTheseProps=useTheseProps.substring( dot+1, useTheseProps.length() );
          pwt.println( node + " = new addNode('" + node + "', '" + exec_base + "/PropFiles/printTopPage?" + url + "'," +
                          " '" + name + "', '" + description + "', 'false' );" );
      }
      }

    String property_manager=WTMessage.getLocalizedMessage (RESOURCE,
                                                   "16",
                                                   null, locale);

    // This addNode call is left open on purpose. temps supplies the child names and the closing
    // ");" that was appended after the last node. The children are printed above it, so their
    // variables exist before the parent uses them.
    pwt.println( sub + "= new addNode( '" + sub + "', '', '" + property_manager +
                                   "', '" + property_manager + "', 'true', " + temps );
    pwt.flush();
  return sub;
}


  public  static String insertLogs( Properties table,Locale locale,OutputStream outputstream )
  throws WTException
  {

    String url="";
    String name = null;
    String temps = "";
    String description = "";
    String sub = "LogFileList";
    int server =-1;
    // open the properties file as a properties list and build the tree from here
    Properties allprops;
    Properties tmpprops;

    try
    {
      tmpprops = WTProperties.getLocalProperties();
      allprops = findLogFiles( tmpprops );
    }
    catch ( java.io.IOException ioe )
    {
      throw new WTException( ioe );
    }
    // sort the log file paths by file name
    String[] sortedKeys = sortLogs ( allprops );

    int stop = allprops.size();

    PrintWriter pwt= TemplateOutputStream.getPrintWriter(outputstream, locale);

    for ( int j=0; j<stop; j++ )
    {
      String url_temp_string = "";
      String useTheseLogs = sortedKeys[j];
      url = useTheseLogs;

      if ( !url.equals("false") && !url.equals("true") )
      {
        File F = new File( url );
        if ( F.exists() )
        {
          if ( temps.length() > 0 )
            temps += ",";
          StringTokenizer stt4url = new StringTokenizer( url, "\\" );

          while ( stt4url.hasMoreTokens() )
          {
            url_temp_string+=stt4url.nextToken();
            if ( stt4url.hasMoreTokens() )
              url_temp_string+="/";
          }

          String[] aliases = {".log"};
          StringTokenizer stt = new StringTokenizer( url_temp_string, "/" );

          if ( stt.hasMoreTokens() )
            name = stt.nextToken();

          while ( stt.hasMoreTokens() )
          {
            String tmpstr = stt.nextToken();
            if ( tmpstr.endsWith( aliases[0] ) )
            {
              // The label is the first path segment ending in ".log", with those four characters
              // removed. For example, "/w/logs/ms.log" gives "ms".
              name = tmpstr.substring( 0, tmpstr.length() - 4);
              description = WTMessage.getLocalizedMessage( RESOURCE,
                                                         "24",
                                                  new Object[] { tmpstr } , locale );
              break;
            }
          }
          // Finish url
          server++;
          String node = "LogFile_" + server;
          temps+=node;

          int dot = useTheseLogs.indexOf( "." );
          int tempi = useTheseLogs.lastIndexOf( "." );
          if ( dot == tempi )
            useTheseLogs = useTheseLogs;
          else
            useTheseLogs = useTheseLogs.substring( dot+1, useTheseLogs.length() );

            pwt.println( node + " = new addNode('" + node + "', '" + exec_base + "/" + LogFiles.class.getName() +
                          "/printTopPage?" +  url_temp_string + "'," +
                          " '" + name + "', '" + description + "', 'false' );" );
        }
      }
    }

    temps+=");";

    String log_manager=WTMessage.getLocalizedMessage (RESOURCE,
                                                   "15",
                                                   null, locale);

    // Like the property list, this addNode is closed by temps, which ends in ");".
    pwt.println( sub + "= new addNode( '" + sub + "', '" + "', '" + "" +
                                       log_manager + "', '" + log_manager + "', 'true', " + temps );
    pwt.flush();

    return sub;
}

public  static String insertQueueMgr( Properties table,Locale locale,OutputStream outputstream )
    throws WTException
  {

      String sub = "QueueManager";

      String queueman_url=  WindchillHome.getPageAsURL("wtcore/jsp/wt/queue/queuemain_0.jsp");

      PrintWriter pwt= TemplateOutputStream.getPrintWriter(outputstream, locale);

      String queueman_traverse=WTMessage.getLocalizedMessage (RESOURCE,
                                                   "29",
                                                   null, locale);

      pwt.println( sub + "= new addNode( '" + sub + "', '" + queueman_url +
                    "', '" + queueman_traverse + "', '" +
                    queueman_traverse + "', 'true' );" );

      pwt.flush();
      return sub;
}


  /**
  * This method creates a hashtable for all the properties files that can be found.
  * the keys are the property file names and the values are the paths string for the properties file.
  */
  private static Properties findPropFiles ( Properties props )
  {
    Properties dfilesi = new Properties();
    String temps = null;
    String temp = null;
    Enumeration elemps = props.propertyNames();

    while ( elemps.hasMoreElements() )
    {
    temps = elemps.nextElement().toString();
    // A key qualifies when "properties" appears after its last dot, as in "wt.properties". Its
    // value must also end in ".properties" to be listed.
    if( temps.indexOf( "properties", temps.lastIndexOf( "." )+1 ) != -1 )
    {

      temp = props.getProperty( temps );
      // A value with no path separator is treated as a file name in the codebase directory. For
      // example, "x.properties" becomes codebase_location + separator + "x.properties".
      if ( temp.indexOf( File.separator ) < 0 )
        temp = codebase_location + File.separator + temp;
      if ( temp.endsWith( ".properties" ) )
      {
        dfilesi.put( temps, temp );
      }
    }
    }

    // wt.properties is always listed, using the path worked out in the static block, even when no
    // property names it.
    if ( !dfilesi.containsKey( "wt.properties" ) )
    dfilesi.put( "wt.properties", propWT );

    return dfilesi;
  }

  /**
  * This method creates a hashtable for all the configured log files.
  * The key names are the property names and the property values equal the log file path string.
  */
  private static Properties findLogFiles ( Properties props )
  {

    Properties dfilesi = new Properties();
    String temps = null;
    String temp = null;
    Enumeration elemps = props.propertyNames();

    while ( elemps.hasMoreElements() )
    {

    temps = elemps.nextElement().toString();

    // Any key containing "log" is looked at, such as "wt.logs.dir". Its trimmed value is kept only
    // if it ends in ".log", so directory settings drop out.
    if( temps.indexOf( "log" ) != -1 )
    {
      temp = props.getProperty( temps );
      temp = temp.trim();
      if ( temp.endsWith( ".log" ) )
        dfilesi.put( temps, temp );
    }
    }
    return dfilesi;
  }

  /** This method locates wt.properties, first in the codebase directory
   * under wt.home, then in wt.home itself.
   */
  private static String findPropWT()
  throws IOException
  {
    char os=File.separatorChar;
    String path = wt_home;
    String windchill = "wt.properties";

    path=replacePathSeparators(path);
    windchill = replacePathSeparators(windchill);

    // The codebase directory under wt_home is tried first, then wt_home itself. The static propWT
    // is assigned as a side effect.
    propWT=path+os+"codebase"+os+windchill;

    if ( new File(propWT).exists() )
    {
      //
      // if we get here, the wt.properties in %wt_home%/codebase
      // has been defined, and does exist.
    }
    else
    {
      propWT = path + os + windchill;

      if ( new File(propWT).exists() )
      {
        //
        // if we get here, the wt.properties is in the %wt_home% directory
      }
      else
      {
        throw new IOException(
          WTMessage.getLocalizedMessage(RESOURCE,"6",null) );
      }
    }

      // show where were going with wt.properties in verbose mode.
    if ( SysAdmin.VERBOSE )
    {
      System.out.println("The wt.properties file can be found at: ");
      System.out.println("   " + propWT);
    }
  return propWT;
  }


  /** This method will change path separators.
   * @param path the path string to convert.
   */
  protected static String replacePathSeparators(String path) throws IOException
  {
    final int bslash = 92;
    final int fslash = 47;
    // Slashes are converted to the platform separator. On Windows "a/b" becomes "a\b"; elsewhere
    // "a\b" becomes "a/b".
    boolean isWin=(File.separatorChar==bslash);
    String temp=path;
    if ( isWin )
    {
      if ( temp.indexOf(fslash)>=0 )
      {
        temp = temp.replace((char)fslash, (char)bslash);
        if ( SysAdmin.VERBOSE )
          System.out.println(path+" had bslashes : "+path);
      }
    }
    else if ( temp.indexOf(bslash)>=0 )
    {
      temp = temp.replace((char)bslash, (char)fslash);
      if ( SysAdmin.VERBOSE )
        System.out.println(path+" had bslashes : "+path);
    }

    if ( SysAdmin.VERBOSE )
      System.out.println("The string "+path+" is now: "+temp);
    return temp;
  }


/**
 *this is a utility function that is used in building the Trees for properties listings.
 * @return the property keys, sorted by their property file names.
  */
  private static String[] sortProps( Properties props )
 {

    String temps = null;

    int sz = props.size();
    String[] aliases = new String[sz];
    String[] tmpkeys = new String[sz];
    int count = 0;
    Enumeration elemps = props.propertyNames();

    while ( elemps.hasMoreElements() )
    {
    tmpkeys[count] = elemps.nextElement().toString();
    String worker = tmpkeys[count];
    StringTokenizer stt = new StringTokenizer( worker, "." );
    // grab a rough-sorted tree list
    if ( stt.hasMoreTokens() )
      temps = stt.nextToken();

    while ( stt.hasMoreTokens() )
    {
      String tmpstr = stt.nextToken();
      if ( tmpstr.equalsIgnoreCase( "properties" ) )
      {
        String aka = temps + '.' + tmpstr;
        aliases[ count++ ] = aka;
      }
      else
        temps = tmpstr;
    }
    }
    Sorter sort = new Sorter();
    aliases = sort.sort( aliases );//The aliases are now sorted
    int tmp = 0;
    int indexer = 0;

    for ( int m=0; m<sz; m++ )
    {
      indexer=0;
      tmp = 0;
      String testin = (String) aliases[m];
      // find the key containing this alias
      while ( tmpkeys[ tmp++ ].indexOf( testin ) ==-1 )
        ;
    indexer=tmp;
    indexer--;
    aliases[m]=tmpkeys[indexer];
  }
  return aliases;
}

/**
 *this is a utility function that is used in building the Trees for log listings.
 * @return the log file paths, sorted by their file names.
  */
  private static String[] sortLogs( Properties props )
  {

    String temps = null;

    int sz = props.size();
    String[] aliases = new String[sz];
    String[] tmpkeys = new String[sz];
    String afalias = "";
    int count = 0;
    Enumeration elemps = props.propertyNames();

    while ( elemps.hasMoreElements() )
    {
    temps=props.getProperty( elemps.nextElement().toString() );
    tmpkeys[count] = temps;
    String worker = temps;
    int last = worker.lastIndexOf( File.separator );
    int end = worker.length();
    if ( last < end )
    {
      afalias = worker.substring( last+1 );
      if ( afalias.endsWith(".log") )
        aliases[ count++ ] = afalias;
    }
    }
    Sorter sort = new Sorter();
    aliases = sort.sort( aliases );//The aliases are now sorted
    int tmp = 0;
    int indexer = 0;

    for ( int m=0; m<sz; m++ )
    {
      indexer=0;
      tmp = 0;
      String testin = (String) aliases[m];
      // find the path containing this file name
      while ( tmpkeys[ tmp++ ].indexOf( testin ) ==-1 )
        ;
     indexer=tmp;
     indexer--;

    if ( !(m==0) )
    {
      if ( !aliases[m-1].equals( tmpkeys[indexer] ) )
      {
        aliases[ m ] = (String) tmpkeys[indexer];
      }
    }
    else
      aliases[ m ] = (String) tmpkeys[indexer];
    }
    return aliases;
  }


  /** This method takes a manipulated events and sends them as Sysadmin actions.
   *  Called when the start/stop/restart buttons are selected.
   *
   * @param req the GW Request object.
   * @param resp the GW Response object.
   * @exception IOException
   */
  public static void popSM ( SysAdminRequest req
                           , SysAdminResponse resp )
      throws java.io.IOException, WTException
  {

    // An "SM" field takes precedence over "MS". Actions match in any case, unknown actions do
    // nothing, and the results of the stop and start calls are discarded.
    Properties props = req.getFormData();
    String server = props.getProperty  ( "SM" );

    if ( server != null )
    {
      //This is the SERVER MANAGER processing area.
      if ( server.equalsIgnoreCase("stop") )
      {
        stop_SM ( props.getProperty ( "Port" ),props.getProperty ( "codebase" ) );
      }
      else if ( server.equalsIgnoreCase ( "start" ) )
      {
        start_SM ( req.getProperty ( "cgi.remote_user" ) );
      }
    else if ( server.equalsIgnoreCase ( "restart" ) )
      {
        restart_SM ( req.getProperty ( "cgi.remote_user" ) );
      }
    }
    else
    {
      //This is the METHOD SERVER processing area.
      server = props.getProperty ( "MS" );
      if ( server != null )
      {
        if ( server.equalsIgnoreCase ( "stop" ) )
        {

          stop_MS ( props.getProperty ( "Port" ), props.getProperty ( "codebase" ) );
        }
        else if ( server.equalsIgnoreCase ( "start" ) )
        {
          start_MS( req.getProperty ( "cgi.remote_user" ) );
        }
        else if ( server.equalsIgnoreCase ( "restart" ) )
        {
          restart_MS( req.getProperty ( "cgi.remote_user" ) );
        }
      }
    }
    // In every case, return the SysAdmin HomePage
    printSAHomePage( req, resp );
  }

  /**
   * This method stops the default server manager.
   */
  private static boolean stop_SM ( )
  {
    RemoteServerManager sm;
    try
    {
      sm = RemoteServerManager.getDefault();
      sm.stop();
      return true;
      }
    catch ( java.rmi.RemoteException re )
    {
      return false;
      }
  }

  /**
   *This method will stop the remote server defined by the port and codebase input parameters.
   *
   * @param port the port of the codebase.
   * @param codebase the codebase of the server to stop.
   */
  private static boolean stop_SM ( String port, String codebase )
  {
    try
    {
      RemoteServerManager sm = RemoteServerManager.getInstance(  new URL(codebase)  );
      sm.stop();
      return true;
    }
    catch ( Exception e )
    {
      return false;
    }
  }

  /**
   * This method will attempt to start the Server Manager.
   */
  private static boolean start_SM ( String s )
  {
    String os = null;
    Properties p = null;
    String ntsn = null;

    try
    {
      // Pending ".next" edits are applied before launching, so the new server reads them. A false
      // result from saveChanges does not stop the launch.
      saveChanges ( s );
      os = System.getProperties().getProperty ( "os.name" ).toLowerCase();
      p = WTProperties.getServerProperties();
      ntsn = p.getProperty ( "wt.manager.ntServiceName" );

      // On Windows, with a service name configured, the server manager is started as that service
      // through "net start". exec never returns null, so true means only that the command was
      // launched. Its exit status is not awaited.
      if ( (os.startsWith ( "windows" )) && (ntsn != null ) && ntsn.length() > 0 ) 
      {
        String arg[] = new String [3];
        arg[0] = "net";
        arg[1] = "start";
        arg[2] = ntsn;
        if ( Runtime.getRuntime().exec ( arg ) != null )
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      else
      {
        ServerLauncher.start();
        return true;
      }
    }
    catch ( IOException ioe)
    {
      ioe.printStackTrace(System.err);
      return false;
    }
    catch ( Exception e )
    {
      e.printStackTrace ( System.err );
      return false;
    }
  }

  /**
   * This method will stop the Server Manager than attempt to start it again.
   *
   * @param user is the remote user viewing the page.
   */
  private static boolean restart_SM ( String user )
  {
    // The return value of stop_SM is ignored, so a start is attempted even if the stop failed.
    stop_SM();
    return start_SM( user );
  }

  /**
   *This method will stop the remote server defined by the port and codebase input parameters
   *
   * @param port is the port of the codebase.
   * @param codebase is the codebase of the server to stop.
   */
  private static boolean stop_MS ( String port, String codebase )
  {
    Vector ret = null;
    try
    {
       // The codebase form field must be a full URL of the target server manager. A malformed
       // value makes the URL constructor throw, and the outer catch turns that into false.
       ret = RemoteServerManager.getInstance( new URL(codebase) ).getAllServers( "MethodServer" );
       // The port must be decimal digits. Anything else throws here and the method returns false.
       int count = new Integer ( port ).intValue();
       String tmp = null;
       String tmp_port = null;

       // Loop through the returned MethodServer objects and find the one that is using
       // the requested port.
       for ( int m = 0;m <ret.size(); m++ )
       {
          tmp = ret.get(m).toString();
          RemoteStub stub = (RemoteStub) ret.get(m);
          try
          {
             int index = -1;
             index = tmp.indexOf ( STUB_REF );
             if ( index >= 0 )
             {
                // The text after STUB_REF should begin "host:port" and end with ']' or ','. For
                // example, "hostA:5001]..." gives endpoint "hostA" and tmp_port "5001". The port
                // ends at whichever of ']' or ',' comes first.
                tmp = tmp.substring( index+STUB_REF.length() );
                //This trims the string down to the actual client representation.
                String endpoint = tmp.substring( 0, tmp.indexOf( ":" ));
                if ( tmp.indexOf( "]" ) < tmp.indexOf( "," ) )
                 tmp_port = tmp.substring( tmp.indexOf( ":" )+1, tmp.indexOf( "]" ) );
                else
                 tmp_port = tmp.substring( tmp.indexOf( ":" )+1, tmp.indexOf( "," ) );
             }
          }
          catch( Exception e )
          {
            //This should not occur.
            e.printStackTrace();
          }
          if ( new Integer ( tmp_port ).intValue() == count )
          {
            // UnmarshalException is a subclass of RemoteException, so its catch must come first or
            // the code will not compile. After either exception the loop goes on to the next
            // server. The method then still returns true at the end.
            try
            {
              ( (ManagedServer) ret.get(m) ).stop();
              return true;
            }
            catch( UnmarshalException ex )
            {
              //The server may go down before replying; this is ignored.
            }
            catch( java.rmi.RemoteException re )
            {
              re.printStackTrace();
            }
          }
      }
      // The result is true whether or not any server had the requested port. Only a failure to
      // reach the manager or to parse the port gives false.
      return true;
    }
      catch ( Exception e )
      {
        e.printStackTrace();
        return false;
      }

    }

    /**
     * This method will attempt to start the Method Server.
     */
    private static boolean start_MS ( String user )
    {
      try
      {
        saveChanges ( user );
        ServerLauncher.start();
        return true;
      }
      catch ( IOException ioe)
      {
        ioe.printStackTrace (System.err);
        return false;
      }
      catch ( Exception e )
      {
        e.printStackTrace ( System.err );
        return false;
      }
    }

    /**
     * This method will stop the Server Manager than attempt to start the Method Server.
     *
     * @param user is the remote user viewing the page.
     */
    private static boolean restart_MS ( String user )
    {
       // This stops the whole default server manager rather than a single method server, then
       // launches through ServerLauncher.
       stop_SM();
       return start_MS( user );
    }

    /**
     * This method saves changes to any properties file modified through the sysadmin interface,
     * moving the ".next" file in place and keeping the old file as ".prev".
     *
     * @param user the user property
     * @exception IOException if the local properties cannot be read.
     */
    private static boolean saveChanges ( String user ) throws IOException
    {

      String renameProp = "";
      File F = null;
      File P = null;
      File T = null;
      // Only files that findPropFiles lists, and that have a sibling "<path>.next", are touched.
      // Each one is swapped into place, and the copy it replaces is kept as "<path>.prev".
      Properties dfilesi = findPropFiles ( WTProperties.getLocalProperties() );

      String[] sortedKeys = sortProps( dfilesi );

      int sz = dfilesi.size();
      // SAVE changes
      for ( int m=0; m< sz; m++ )
      {
          renameProp = dfilesi.getProperty( sortedKeys[m] ) ;

          // Uses the same method as in Property edit to find appropriate files to alter
          F = new File( renameProp+".next" );
          if ( F.exists() )
          {
            P = new File(  renameProp+".prev" );
            T = new File( renameProp );

             // There should be only one copy of a properties file in the archive directory.

            if ( P.exists() )
            {
               // A failed delete stops all further saving and returns false.
               if ( !P.delete() )
               {
                  System.out.println( "Unable to delete " + P );
                  return false;
               }

               // The busy loop spins for up to about three seconds, in three one-second passes,
               // and checks after each pass whether the old ".prev" file is really gone. It holds
               // the calling thread and a CPU the whole time. If the file still exists afterwards,
               // saving stops, and any files already swapped earlier in this loop stay swapped.
               int cnt = 1;
               // wait up to three seconds for the delete to complete
               while ( cnt < 4 )
               {
                  long st_time = System.currentTimeMillis();
                  for ( long last = System.currentTimeMillis(); last - st_time <= 1000L;
                        last = System.currentTimeMillis() )
                  {
                  }
                  if ( !P.exists() )
                     break;
                  cnt++;
               }

               if ( P.exists() )
               {
                  System.out.println( "Timed out on delete of " + P );
                  return false;
               }
            }
            // The current file becomes ".prev" before ".next" is moved into its place. Both
            // renames need their target name to be free, so the order matters. On platforms where
            // renameTo will not replace an existing file, skipping the delete above would make
            // this rename fail.
            if ( !T.renameTo( new File( renameProp + ".prev" ) ) )
            {
               System.out.println( "Unable to rename " + T + " to " + renameProp + ".prev" );

               return false;
            }
            // If this rename fails, the original file is already at ".prev" and nothing remains at
            // the plain name.
            if ( !F.renameTo( new File( renameProp ) ) )
            {
               System.out.println( "Unable to rename " + F + " to " + renameProp );

               return false;
            }
         }
      }

      return true;
   }
 public static String insertHome( Properties table,Locale locale,OutputStream outputstream )
  throws WTException
 {

    String home_manager = WTMessage.getLocalizedMessage (RESOURCE,"19",
                                                          null,
                                                          locale);

    String home_url = "";
    String codebase;
    try
    {
      codebase = WTProperties.getServerCodebase().toExternalForm();
      if ( !codebase.endsWith( "/" ) )
        codebase += "/";
    }
    catch ( Exception e )
    {
      throw new WTException( e, "" );
    }

    // host part of the codebase, up to the Windchill web application
    StringTokenizer stt = new StringTokenizer( codebase, "/" );
    while ( stt.hasMoreTokens() )
    {
      String tmpstr = stt.nextToken();
      if ( tmpstr.equalsIgnoreCase( "WINDCHILL" ) )
        break;
      if ( tmpstr.equals( "http:" ) )
        home_url += tmpstr + "//";
      else
        home_url += tmpstr + "/";
    }

    // The tree node links to the Windchill home URL.
    String home = WindchillHome.getHomeURL();

    String sub = "Home";

    PrintWriter pwt= TemplateOutputStream.getPrintWriter(outputstream, locale);
    pwt.println( sub + "= new addNode( '" + sub + "', '" + home + "', '" + home_manager + "', '" + home_manager + "', 'true' );" );
    pwt.flush();
    return sub;
  }

  public static void getRefreshRate( Properties table, Locale locale, OutputStream outputstream )
    throws WTException
  {
    PrintWriter pw = new PrintWriter( outputstream );
    pw.write(""+refresh);
    pw.flush();
  }

  public static void generateServerStatusLink( Properties table, Locale locale, OutputStream outputstream )
    throws WTException
  {
    URLFactory urlf = new URLFactory();
    urlf.setEncoding( LocaleUtilities.getEncoding( locale ) );
    PrintWriter pw = new PrintWriter( outputstream );
    pw.write( urlf.getHREF( "wtcore/jsp/wt/sysadm/ServerStat.jsp", true ) );
    pw.flush();
  }

  public static void createEmptyLink( Properties table, Locale locale, OutputStream outputstream )
    throws WTException
  {
    URLFactory urlf = new URLFactory();
    urlf.setEncoding( LocaleUtilities.getEncoding( locale ) );
    PrintWriter pw = new PrintWriter( outputstream );
    pw.write( urlf.getHREF( "templates/sysadm/Empty.html", true ) );
    pw.flush();
  }

  public static void generateSAHomeHREF( Properties table, Locale locale, OutputStream outputstream )
    throws WTException
  {
    PrintWriter pw = new PrintWriter( outputstream );
    URLFactory urlf = new URLFactory();
    urlf.setEncoding( LocaleUtilities.getEncoding( locale ) );
    pw.print( SysAdmServletHelper.buildSysAdmHREF( urlf ) );
    pw.flush();
  }

  public static void generateQueueManagerLink( Properties table, Locale locale, OutputStream outputstream )
    throws WTException
  {
    try
    {
      PrintWriter pwt = TemplateOutputStream.getPrintWriter( outputstream, locale );
      String queueman_traverse = WTMessage.getLocalizedMessage( RESOURCE, "18", null, locale );
      URLFactory urlf = new URLFactory();
      urlf.setEncoding( LocaleUtilities.getEncoding( locale ) );
      pwt.print( "*<A HREF=\"" );
      pwt.print( urlf.getHREF( "wtcore/jsp/wt/queue/queuemain_0.jsp", true ) );
      pwt.print( "\" STYLE=\"color: " + LINK_STYLE + "; font-size:10pt; text-decoration:none\" " );
      pwt.print( " TARGET=\"_blank\">" );
      pwt.print( queueman_traverse );
      pwt.print( "</A>" );
      pwt.flush();
    }
    catch ( Exception e )
    {
      // Failures are only printed, and the WTException in the signature is never thrown.
      e.printStackTrace();
    }
  }

  public static void generateHomeLink( Properties table, Locale locale, OutputStream outputstream )
    throws WTException
  {
    try
    {
      PrintWriter pwt = TemplateOutputStream.getPrintWriter( outputstream, locale );
      String home_manager = WTMessage.getLocalizedMessage( RESOURCE, "19", null, locale );
      URLFactory urlf = new URLFactory();
      urlf.setEncoding( LocaleUtilities.getEncoding( locale ) );
      String home = GatewayServletHelper.buildAuthenticatedHREF( urlf );
      pwt.print( "*<A HREF=\"" );
      pwt.print( home );
      pwt.print( "\" STYLE=\"color: " + LINK_STYLE
                 + "; font-size:10pt; text-decoration:none\" onClick=\"javascript:parent.location.replace(\\'" );
      pwt.print( home );
      pwt.print( "\\')\">" );
      pwt.print( home_manager );
      pwt.print( "</A>" );
      pwt.flush();
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
  }

  public static String insertHelp( Properties table,Locale locale,OutputStream outputstream )
  throws WTException
  {
    String help_manager=WTMessage.getLocalizedMessage (RESOURCE,
                                                   "20",
                                                   null, locale);
    String not_impl = "";

    String sub = "Help";

    PrintWriter pwt= TemplateOutputStream.getPrintWriter(outputstream, locale);
    pwt.println( sub + "= new addNode( '" + sub + "', '" + not_impl + "', '" +help_manager + "', '" + help_manager + "', 'true' );" );
    pwt.flush();
    return sub;
  }

  public static void insertNodes( Properties table,Locale locale,OutputStream outputstream )
  throws WTException
  {
    PrintWriter pwt= TemplateOutputStream.getPrintWriter(outputstream, locale);
    String tnode = "TreeRoot = new addNode( 'ROOT', '', '', '', 'true', ";




    // Each helper writes its own node definitions straight to outputstream and returns only the
    // script variable name. pwt writes nothing until the println below. So every child variable is
    // defined before TreeRoot refers to it, and the helpers must stay in front of that println.
    tnode+= buildSMTree( table, locale, outputstream );

    tnode+=", ";
    tnode+= insertProperties( table, locale, outputstream );
    tnode+=", ";
    tnode+= insertLogs( table, locale, outputstream );
    tnode+=", ";
    tnode+= insertHelp( table, locale, outputstream );

    pwt.println ( tnode + " );" );
    pwt.println( "WindchillServer.selectNode();" );
    pwt.flush();
  }

  /*
     Returns a String[][] holding the name, link and tooltip for each properties file
     that will be assesible to be viewed/edited/saved/restored, or null if there is none.
  */
  public static String[][] insertProperties( Locale locale ) throws WTException
  {


    String name = null;
    String description = "";
    // open the properties file as a properties list and build the tree from here
    Properties allprops;

    Properties tmpprops;
    try
    {
      tmpprops = WTProperties.getLocalProperties();
      allprops = findPropFiles( tmpprops );
    }
    catch ( java.io.IOException ioe )
    {
      throw new WTException( ioe );
    }

    // sort the property file keys by file name
    String[] sortedKeys = sortProps ( allprops );

    int stop = allprops.size();

    Vector[] files= new Vector[3];
    for ( int m=0;m<3;m++)
      files[m]=new Vector();


    for ( int j=0; j<stop; j++ )
    {
      String useTheseProps = sortedKeys[j];
      String proper = allprops.getProperty( useTheseProps );
      String url="";
      if ( !proper.equals("false") && !proper.equals("true") )
      {

        // Begin output for non-server specific properties files.
        StringTokenizer stt4url = new StringTokenizer( proper, "\\" );

        while ( stt4url.hasMoreTokens() )
        {
          url+=stt4url.nextToken();
          if ( stt4url.hasMoreTokens() )
             url+="/";
        }

          String[] aliases = {"properties"};
          StringTokenizer stt = new StringTokenizer( useTheseProps, "." );
          // grab label for tree diagram here.
          if ( stt.hasMoreTokens() )
            name = stt.nextToken();
          while ( stt.hasMoreTokens() )
          {
            String tmpstr = stt.nextToken();
            if ( tmpstr.equalsIgnoreCase ( aliases[0] ) )
            {
              int thesize = name.length()<4 ? name.length() : 4;

              description = WTMessage.getLocalizedMessage( RESOURCE,
                                                           "24",
                                                    new Object[] { name + "." + tmpstr } , locale );
             break;
            }
            else
            name = tmpstr;
          }

          // Only files that exist on disk are listed. The three vectors grow together, so index i
          // in each refers to the same file.
          File F = new File( url );
          if ( F.exists() )
          {
            files[0].add( name );
            files[1].add( url );
            files[2].add( description );
          }
        }
     }

    String[][] sa = null;
    // Null is returned rather than empty arrays when nothing qualifies. Otherwise sa[0] holds
    // names, sa[1] links and sa[2] descriptions, all the same length.
    if ( files[0].size() > 0 )
    {
      sa = new String[3][];
      for ( int j=0;j<3;j++ )
      {
        sa[j]=(String[])files[j].toArray( new String[0] );
      }
    }
  return sa;
}

public static String getLocalPropEdit( Locale locale )
{
  return WTMessage.getLocalizedMessage( RESOURCE,
                            "16",
                            null, locale);
}

/*
     Returns a String[][] holding the name, link and tooltip for each existing log file,
     or null if there is none.
  */
public static String[][] insertLogs( Locale locale )throws WTException
  {

    String url="";
    String name = null;
    String description = "";
    // open the properties file as a properties list and build the tree from here
    Properties allprops;
    Properties tmpprops;

    try
    {
      tmpprops = WTProperties.getLocalProperties();
      allprops = findLogFiles( tmpprops );
    }
    catch ( java.io.IOException ioe )
    {
      throw new WTException( ioe );
    }
    // sort the log file paths by file name
    String[] sortedKeys = sortLogs ( allprops );

    int stop = allprops.size();

    Vector[] files= new Vector[3];
    for ( int m=0;m<3;m++)
      files[m]=new Vector();

    for ( int j=0; j<stop; j++ )
    {
      String url_temp_string = "";
      String useTheseLogs = sortedKeys[j];
      url = useTheseLogs;

      if ( !url.equals("false") && !url.equals("true") )
      {
        File F = new File( url );

        // Log files that do not exist are left out. sa[1] holds the slash-converted path.
        if ( F.exists() )
        {
        StringTokenizer stt4url = new StringTokenizer( url, "\\" );

          while ( stt4url.hasMoreTokens() )
          {
            url_temp_string+=stt4url.nextToken();
            if ( stt4url.hasMoreTokens() )
              url_temp_string+="/";
          }

          String[] aliases = {".log"};
          StringTokenizer stt = new StringTokenizer( url_temp_string, "/" );
          if ( stt.hasMoreTokens() )
            name = stt.nextToken();
          while ( stt.hasMoreTokens() )
          {
            String tmpstr = stt.nextToken();
            if ( tmpstr.endsWith( aliases[0] ) )
            {
              name = tmpstr.substring( 0, tmpstr.length() - 4);
              description = WTMessage.getLocalizedMessage( RESOURCE,
                                                           "24",
                                                    new Object[] { tmpstr } , locale );
             break;
            }
          }
            files[0].add( name );
            files[1].add( url_temp_string );
            files[2].add( description );
          }
        }
    }
    String[][] sa = null;

    if ( files[0].size() > 0 )
    {
      sa = new String[3][];
      for ( int j=0;j<3;j++ )
      {
        sa[j]=(String[])files[j].toArray( new String[0]);
      }
    }
  return sa;
}

public  static String getLocalLogEdit( Locale locale )
  {
    return WTMessage.getLocalizedMessage (RESOURCE, "15",
                                                   null, locale);
  }

   /**
    * Stops, starts or restarts the server manager for the action "Stop", "Start" or "Restart".
    */
   public static void popSM ( String action , String user )
    throws java.io.IOException, WTException
   {

      String server = action;

      //This is the SERVER MANAGER processing area.
      if ( server.equals("Stop") )
      {
         stop_SM();
      }
      else if ( server.equals ( "Start" ) )
      {
         start_SM( user );
      }
      else if ( server.equals ( "Restart" ) )
      {
         restart_SM( user );
      }
   }

  /**
  * This function returns the HTML BASE tag for the sysadm directory of the server codebase.
  */
 public static String getBase()
   {
         // Print out current codebase.
   String temps=null;

       try
   {
      temps = WTProperties.getServerCodebase().toExternalForm();
      if (!temps.endsWith("/"))
       temps += "/";
       temps = "<BASE HREF=\"" + temps + "wt/sysadm/" + "\">\r\n";
       return temps;
   }
   catch (Exception e)
     {
     throw new WTRuntimeException (e,"");
     }
   }
}

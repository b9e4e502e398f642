/*
 * Serves the workflow administrator page. handleRequest renders the workflow/WfAdministrator HTML
 * template into the response in the caller's preferred languages and passes this object to the
 * template as its processor. The public create methods each take properties, a locale and an
 * output stream, and each writes one HTML fragment: an applet PARAM tag, or a right-aligned
 * one-cell navigation table that links to the calendar action or to the common search picker for
 * workflow processes. Three settings are read once in the static block. The rb field and the
 * inherited linkPrefix are shared across calls on one instance.
 */
package wt.workflow.definer;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.HtmlUtil;
import wt.httpgw.GatewayURL;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTProperties;

public class WfAdministratorProcessor extends wt.enterprise.BasicTemplateProcessor
{

  private static boolean VERBOSE = false;
  /**
   * Milliseconds added to the current time for the expires header; 0, the default, sends no
   * expires header.
   */
  private static long PAGE_EXPIRATION = 0;
  private static String CODEBASE = "";
  private static final Logger logger = LogR.getLogger(WfAdministratorProcessor.class.getName());

  private static final String DEFINER_RESOURCE = "wt.workflow.definer.definerResource";
  private static final String CALENDAR_RESOURCE = "wt.calendar.calendarResource";
  private static final String WORKLIST_RESOURCE = "wt.workflow.worklist.worklistResource";
  /**
   * Each link method reassigns this to the bundle for its own resource and locale, so it only
   * reflects the most recent call.
   */
  private ResourceBundle rb;

  static
  {
    try
    {
      // Runs once when the class loads; any failure, including a bad property value, becomes
      // ExceptionInInitializerError, and the class then cannot be initialized.
      WTProperties props = WTProperties.getLocalProperties();
      VERBOSE = props.getProperty("wt.workflow.definer.verbose", false);
      PAGE_EXPIRATION = props.getProperty("wt.workflow.definer.pageExpiration", 0);
      CODEBASE = props.getProperty("wt.server.codebase", "");

      // With verbose set, the logger is raised to DEBUG only if debug is not already enabled, so
      // the debug trace lines in this class appear.
      if (VERBOSE && !logger.isDebugEnabled())
      {
        logger.setLevel(Level.DEBUG);
      }
    }

    catch (Throwable ex)
    {
      throw new ExceptionInInitializerError(ex);
    }

  }


  public WfAdministratorProcessor()
  {
  }


  public WfAdministratorProcessor( Object contextObj )
  {
    this.setContextObj( contextObj );
  }


  public HTMLTemplate getTemplate(Vector choices) throws WTException {
	  // Always returns null; handleRequest builds the page template directly instead.
	  return null;
  }
  public void handleRequest(HTTPRequest req, HTTPResponse response) throws WTException
  {
    logger.debug("Entering WfAdministratorProcessor.handleRequest()...");

    HTMLTemplate ht = null;
    String s = "";
    String qString = null;

    try
    {
      // The preference list comes from the Accept-Language header and is handed to the template's
      // init.
      Vector languages = wt.httpgw.LanguagePreference.getAcceptLanguagePreferences( req.getProperty("cgi.http_accept_language") );
      if (PAGE_EXPIRATION != 0)
      {
        // Example: a pageExpiration of 60000 sets expires to one minute after the current time.
        response.setDateHeader("expires", System.currentTimeMillis() + PAGE_EXPIRATION);
      }
      ht = new HTMLTemplate(wt.htmlutil.TemplateName.getWindchill("workflow/WfAdministrator"));
      ht.init(languages);
      // Output goes straight into the response stream, with this processor passed to the template.
      ht.process( response.getOutputStream(), this );
    }

    catch (java.io.IOException ex)
    {
    	// Both IOException and any other Exception are wrapped in WTException, so callers see only
    	// one exception type.
    	throw new WTException(ex);
    }
    
    catch (Exception ex)
    {
    	throw new WTException(ex);
    }
  }


  public void createWfAdministratorApplet(Properties p, java.util.Locale l, OutputStream os) throws WTException
  {

    try
    {
      PrintWriter pw = getPrintWriter( os, l );

      logger.debug("Getting Workflow Administrator Applet");

      // The only output is this single PARAM tag naming the boot class; no other applet markup is
      // written by this method.
      pw.println("<PARAM NAME=\"boot_class\" VALUE=\"wt.clients.workflow.definer.ProcessEditor\">");

      // Flushes so the tag reaches os before the method returns.
      pw.flush();

    }

    catch( Exception ex )
    {
      logger.error("", ex);
      throw new WTException( ex );
    }
  }


  public void createCalendarLink(Properties p, java.util.Locale l, OutputStream os) throws WTException
  {
    Properties urlProps = new Properties();
    // Loads the calendar bundle for the given locale; key "1" supplies the link label.
    rb = ResourceBundle.getBundle(CALENDAR_RESOURCE, l);
    // This property is handed to createNavigationBarEntry as the action properties of the
    // URLTemplateAction link.
    urlProps.put("action","Calendar");
    createNavigationBarEntry(rb.getString("1"), urlProps, p, l, os);
  }

  public void createSearchProcessesLink(Properties p, java.util.Locale l, OutputStream os) throws WTException
  {
    // Has no whereClause, so unlike the three links below the picker gets no preset state filter;
    // the label is key 111 of the worklist bundle.
    String actionURL = "/wtcore/jsp/com/ptc/windchill/search/CommonSearchPicker.jsp?objectType=wt.workflow.engine.WfProcess&useAsReportTool=true";
    rb = ResourceBundle.getBundle(WORKLIST_RESOURCE, l);
    createSearchNavigationBarEntry(rb.getString("111"), actionURL, p, l, os);
  }


  public void createAllProcessesLink(Properties p, java.util.Locale l, OutputStream os) throws WTException
  {
    // Passes an empty parenthesised whereClause; the label is key 103.
    String actionURL = "/wtcore/jsp/com/ptc/windchill/search/CommonSearchPicker.jsp?objectType=wt.workflow.engine.WfProcess&whereClause=()&useAsReportTool=true";
    rb = ResourceBundle.getBundle(WORKLIST_RESOURCE, l);
    createSearchNavigationBarEntry(rb.getString("103"), actionURL, p, l, os);
  }


  public void createRunningProcessesLink(Properties p, java.util.Locale l, OutputStream os) throws WTException
  {
    // Restricts the picker to processes in state OPEN_RUNNING; the label is key 102.
    String actionURL = "/wtcore/jsp/com/ptc/windchill/search/CommonSearchPicker.jsp?objectType=wt.workflow.engine.WfProcess&whereClause=(state='OPEN_RUNNING')&useAsReportTool=true";
    rb = ResourceBundle.getBundle(WORKLIST_RESOURCE, l);
    createSearchNavigationBarEntry(rb.getString("102"), actionURL, p, l, os);
  }


  public void createCompletedProcessesLink(Properties p, java.util.Locale l, OutputStream os) throws WTException
  {
    // Restricts the picker to processes in state CLOSED_COMPLETED_EXECUTED; the label is key 104.
    String actionURL = "/wtcore/jsp/com/ptc/windchill/search/CommonSearchPicker.jsp?objectType=wt.workflow.engine.WfProcess&whereClause=(state='CLOSED_COMPLETED_EXECUTED')&useAsReportTool=true";
    rb = ResourceBundle.getBundle(WORKLIST_RESOURCE, l);
    createSearchNavigationBarEntry(rb.getString("104"), actionURL, p, l, os);
  }


  public void createNavigationBarEntry(String label, Properties actionProperties, Properties navBarProps, java.util.Locale l, OutputStream os) throws WTException
  {
    try
    {
       // The defaults come from the WC color and font settings. navBarProps can override the
       // background through bgcolor or BGCOLOR and the link color through linkcolor or LINKCOLOR,
       // and the lowercase key wins. Example: if both bgcolor=#FFFFFF and BGCOLOR=#000000 are set,
       // #FFFFFF is used.
       String defaultBackgroundColor = getWCColor("bg-navbar");
       String defaultForegroundColor = getWCColor("f-body");
       String altForegroundColor = getWCColor("f-hilite");
       String wcFontFamily = getWCFontFamily();

      if (navBarProps != null)
      {
        if ((navBarProps.get("bgcolor") != null))
        {
          defaultBackgroundColor = (String)navBarProps.get("bgcolor");
        }
        else
        if ((navBarProps.get("BGCOLOR") != null))
        {
          defaultBackgroundColor = (String)navBarProps.get("BGCOLOR");
        }
        if ((navBarProps.get("linkcolor") != null))
        {
          defaultForegroundColor = (String)navBarProps.get("linkcolor");
        }
        else
        if ((navBarProps.get("LINKCOLOR") != null))
        {
          defaultForegroundColor = (String)navBarProps.get("LINKCOLOR");
        }
      }
      // linkPrefix is filled only once, from key 156 of the enterprise resource, in the locale of
      // the first call; later calls reuse it whatever their locale.
      if (linkPrefix == null)
      {
        linkPrefix = wt.util.WTMessage.getLocalizedMessage("wt.enterprise.enterpriseResource",
                                                           "156",
                                                           null, l);
      }

      String currentPage = "";

      if (navBarProps != null)
      {
        currentPage = navBarProps.getProperty("currentPage");
      }

      // useLink styles the anchor; useFont adds a 10pt size for the bold wrapper around the prefix
      // and the link.
      String useLink = "STYLE=\""+
                       "color:"+defaultForegroundColor+";"+
                       " font-family:"+wcFontFamily+
                       "\"";

      String useFont = "STYLE=\""+
                       "color:"+defaultForegroundColor+";"+
                       " font-size:10pt;"+
                       " font-family:"+wcFontFamily+
                       "\"";

      // The link goes through the authenticated gateway to URLProcessor's URLTemplateAction and
      // carries actionProperties, for example action=Calendar.
      String theLink = GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, actionProperties).toExternalForm();
      String theFullLink = HtmlUtil.createLink( theLink ,  useLink ,  label );
      // The result is a table with one right-aligned row and one cell holding the bold prefix and
      // link; it is printed through the locale's writer and then flushed.
      String value = "<B " +useFont+ ">"+  linkPrefix  + theFullLink  + "</B>";
      String theValue = HtmlUtil.addTableEntry("ALIGN=RIGHT", value);
      String newEntry = HtmlUtil.addTableRow("ALIGN=RIGHT BORDER=0 BGCOLOR="+ defaultBackgroundColor,theValue);
      PrintWriter pw =  getPrintWriter(os,l);
      pw.println(HtmlUtil.createTable("BORDER=0 CELLPADDING=2 CELLSPACING=2 ALIGN=RIGHT BGCOLOR="+defaultBackgroundColor,newEntry));
      pw.flush();
    }

    catch( Exception ex )
    {
      // Any failure, including one in the color, message or URL lookups, is logged and rethrown as
      // WTException.
      logger.error("", ex);
      throw new WTException( ex );
    }
  }


  /**
   * Uses the same table layout and color overrides as createNavigationBarEntry. The link, however,
   * is a relative URL turned into an href by the processor state's URL factory, and the anchor
   * attributes add target="mainwindow".
   */
  public void createSearchNavigationBarEntry(String label, String _relativeURL, Properties navBarProps, java.util.Locale l, OutputStream os) throws WTException
  {
    try
    {
       String defaultBackgroundColor = getWCColor("bg-navbar");
       String defaultForegroundColor = getWCColor("f-body");
       String altForegroundColor = getWCColor("f-hilite");
       String wcFontFamily = getWCFontFamily();

      if (navBarProps != null)
      {
        if ((navBarProps.get("bgcolor") != null))
        {
          defaultBackgroundColor = (String)navBarProps.get("bgcolor");
        }
        else if ((navBarProps.get("BGCOLOR") != null))
        {
          defaultBackgroundColor = (String)navBarProps.get("BGCOLOR");
        }
        if ((navBarProps.get("linkcolor") != null))
        {
          defaultForegroundColor = (String)navBarProps.get("linkcolor");
        }
        else if ((navBarProps.get("LINKCOLOR") != null))
        {
          defaultForegroundColor = (String)navBarProps.get("LINKCOLOR");
        }
      }
      if (linkPrefix == null)
      {
        linkPrefix = wt.util.WTMessage.getLocalizedMessage("wt.enterprise.enterpriseResource",
                                                           "156",
                                                           null, l);
      }

      String currentPage = "";

      if (navBarProps != null)
      {
        currentPage = navBarProps.getProperty("currentPage");
      }
      String useLink = "STYLE=\""+
                       "color:"+defaultForegroundColor+";"+
                       " font-family:"+wcFontFamily+"\"; target=\"mainwindow\"";

      String useFont = "STYLE=\""+
                       "color:"+defaultForegroundColor+";"+
                       " font-size:10pt;"+
                       " font-family:"+wcFontFamily+
                       "\"";

      // Resolves the relative picker URL into an href using the URL factory of the current
      // processor state.
      String theLink = getState().getURLFactory().getHREF(_relativeURL);
      String theFullLink = HtmlUtil.createLink( theLink , useLink , label );
      String value = "<B " +useFont+ ">"+  linkPrefix  + theFullLink  + "</B>";
      String theValue = HtmlUtil.addTableEntry("ALIGN=RIGHT", value);
      String newEntry = HtmlUtil.addTableRow("ALIGN=RIGHT BORDER=0 BGCOLOR="+ defaultBackgroundColor,theValue);
      PrintWriter pw =  getPrintWriter(os,l);
      pw.println(HtmlUtil.createTable("BORDER=0 CELLPADDING=2 CELLSPACING=2 ALIGN=RIGHT BGCOLOR="+defaultBackgroundColor,newEntry));
      pw.flush();
    }

    catch( Exception ex )
    {
      logger.error("", ex);
      throw new WTException( ex );
    }
  }


}

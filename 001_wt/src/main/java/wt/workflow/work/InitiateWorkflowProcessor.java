/*
 * Serves the HTML page that starts a workflow process from a process template. handleRequest reads
 * the "oid" query parameter and resolves it to a WfProcessTemplate, which it stores in an instance
 * field. It then processes the InitiateWorkflow HTML template, passing this object, so the
 * template's script calls reach the public output methods below. Those methods read the stored
 * template, so they work only after handleRequest has set it. An instance therefore holds the
 * state of a single request.
 */
package wt.workflow.work;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.enterprise.BasicTemplateProcessor;
import wt.fc.ReferenceFactory;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.TemplateName;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.log4j.LogR;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.workflow.definer.WfProcessTemplate;

/**
 * This template processor generates the HTML web page for a workflow
 * process initialization. An HTTPRequest starting this processor has to specify the oid of a workflow
 * template (object of the subclass WfProcessTemplate) in the query string (oid=<template ref>).
 */
public class InitiateWorkflowProcessor extends wt.enterprise.BasicTemplateProcessor
{

/**
 * Null until handleRequest resolves the oid; appletOid, appletParameter and
 * initiateProcessHeadline read it.
 */
public WfProcessTemplate myProcessTemplate = null;
private static boolean  VERBOSE = false;
/**
 * Milliseconds added to the current time for the expires header; 0 means no header is sent.
 */
private static long PAGE_EXPIRATION = 0 ;

private static final Logger logger = LogR.getLogger(InitiateWorkflowProcessor.class.getName());

private static final String RESOURCE = "wt.workflow.work.workResource";

  static
  {
     try
     {
         WTProperties wtproperties = WTProperties.getLocalProperties();
         VERBOSE = wtproperties.getProperty("wt.workflow.verbose",false);
         PAGE_EXPIRATION = wtproperties.getProperty("wt.workflow.pageExpiration",0);
         if (VERBOSE)
         {
           if (!logger.isDebugEnabled()) logger.setLevel(Level.DEBUG);
         }
      }
     catch (Throwable ex)
     {
          throw new ExceptionInInitializerError(ex);
     }
  }
     
  public InitiateWorkflowProcessor()
  {
  }

  public InitiateWorkflowProcessor(Object obj)
  {
     setContextObj(obj);
  }

  /**
   * @return null
   */
  public HTMLTemplate getTemplate(Vector v) throws WTException
  {
    // handleRequest builds its HTML template itself and does not call this method.
    return null;
  }

  public void handleRequest(HTTPRequest httprequest, HTTPResponse httpresponse) throws WTException
  {
    WTContext wtcontext = null;
    BasicTemplateProcessor basictemplateprocessor = null;
    HTMLTemplate htmltemplate = null;

    logger.debug("Entering InitiateWorkflowProcessor.handleRequest()...");
    Properties properties = httprequest.splitQueryString();
    String workflowTemplateOid = properties.getProperty("oid");

    // A missing oid sets status 400 and throws with message "8" from the context-locale bundle,
    // before any page output.
    if(workflowTemplateOid == null)
    {
      httpresponse.setStatus(400);
      java.util.ResourceBundle rb = java.util.ResourceBundle.getBundle(RESOURCE, (WTContext.getContext()).getLocale());
      logger.info( rb.getString("8"));
      throw new WTException(rb.getString("8"));
    }
    try
    {
      // The browser's Accept-Language list is passed to the template's init below.
      Vector enum1 = LanguagePreference.getAcceptLanguagePreferences(httprequest.getProperty("cgi.http_accept_language"));
      // Example: a setting of 60000 sets expires to one minute after the current time.
      if (PAGE_EXPIRATION != 0L) httpresponse.setDateHeader("expires", System.currentTimeMillis()+ PAGE_EXPIRATION);

      Locale locale = (WTContext.getContext()).getLocale();

      ReferenceFactory rf = new ReferenceFactory();
      // An oid that refers to another type throws a ClassCastException here, which the generic
      // catch wraps as a WTException.
      myProcessTemplate = (WfProcessTemplate) rf.getReference(workflowTemplateOid).getObject();
           
      htmltemplate = new HTMLTemplate(TemplateName.getWindchill("workflow/InitiateWorkflow"));
      htmltemplate.init(enum1);
      
      // Passing this lets the template call back into the output methods of this class.
      htmltemplate.process(httpresponse.getOutputStream(), this);
    }
  catch(IOException ioexception)
    {
      // This catch must stay before the Exception catch, since IOException is a subclass and would
      // otherwise be unreachable.
      throw new WTException(ioexception);
    }
    catch(Exception exception)
    {
      // Every other failure, including a WTException from the lookup, is wrapped in a new
      // WTException.
      throw new WTException(exception);
    }
  }

  /**
   * Writes the containerOid parameter of the query string to the page.
   */
  public void containerOid(Properties properties, Locale locale, OutputStream outputstream) throws WTException
  {
    // The value comes from the base class's query data, not from the properties argument.
    Properties querydata = getQueryData();
    PrintWriter printwriter = getPrintWriter(outputstream, locale);
    printwriter.print(escapeHtml(querydata.getProperty("containerOid")));
    printwriter.flush();
  }

  // escapes request data before it is written into the HTML page
  private static String escapeHtml(String value)
  {
    // A null passes through, and PrintWriter.print then writes the text "null".
    if (value == null)
      return null;
    // Each character is replaced by its HTML entity. Example: a<"b> becomes a&lt;&quot;b&gt;.
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        // Escaping both quote kinds keeps the value inside single-quoted as well as double-quoted
        // attributes.
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
 
  public void appletOid(Properties properties, Locale locale, OutputStream outputstream) throws WTException
  {
    PrintWriter printwriter = getPrintWriter(outputstream, locale);
    ReferenceFactory rf = new ReferenceFactory();
    String refString  = rf.getReferenceString (myProcessTemplate);
    printwriter.print(refString);
    printwriter.flush();
  }

  public void appletParameter(Properties properties, Locale locale, OutputStream outputstream) throws WTException
  {
    PrintWriter printwriter = getPrintWriter(outputstream, locale);
    ReferenceFactory rf = new ReferenceFactory();
    String refString  = rf.getReferenceString (myProcessTemplate);
    // Emits an applet PARAM named Template that carries the same reference string appletOid
    // prints.
    printwriter.println("<PARAM NAME=\"Template\" VALUE=\"" + refString + "\">");
    printwriter.flush();
  }

  public void initiateProcessHeadline(Properties properties, Locale locale, OutputStream outputstream) throws WTException
  {
    PrintWriter printwriter = getPrintWriter(outputstream, locale);
    Object object[]= new Object[ 1 ];
    // The template name is the only argument inserted into message "9" for the headline.
    object[0] = myProcessTemplate.getName();
        
    WTMessage wtmessage = new WTMessage(RESOURCE, "9", object);
    printwriter.println(wtmessage.getLocalizedMessage(locale));
    printwriter.flush();
  }

}

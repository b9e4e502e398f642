/*
 * Builds HTML fragments for workflow pages: table header and data cells, submit buttons, and links
 * to persistent objects. The object-link overloads fill in defaults one after another: a null
 * image, the current context locale, and an empty encoding map. They end in the four-argument
 * createObjectLink, which hands off to createPDMLinkObjectLink whenever the pdmSystem install
 * check succeeded when the class loaded. Each link is built from a properties-page gateway URL
 * keyed by the object's reference string, plus optional primary-content and forum icon links. The
 * display label is HTML encoded unless the caller's map sets encodeLabel to false. All methods
 * share the settings read once in the static initializer; createObjectLinkNoImage instead links a
 * Netmarkets href labelled with the object's encoded name.
 */
package wt.workflow.work;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.change2.WTChangeActivity2;
import wt.change2.WTChangeInvestigation;
import wt.change2.WTChangeIssue;
import wt.change2.WTChangeOrder2;
import wt.change2.WTChangeProposal;
import wt.change2.WTChangeRequest2;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentHtmlUtils;
import wt.content.ContentItem;
import wt.content.FormatContentHolder;
import wt.content.URLData;
import wt.doc.WTDocument;
import wt.enterprise.BasicTemplateProcessor;
import wt.enterprise.Managed;
import wt.epm.EPMDocument;
import wt.facade.netmarkets.NetmarketsHref;
import wt.fc.Named;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.htmlutil.HtmlUtil;
import wt.httpgw.GatewayURL;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.log4j.LogR;
import wt.part.WTPart;
import wt.pdmlink.PDMLinkProduct;
import wt.session.SessionServerHelper;
import wt.util.HTMLEncoder;
import wt.util.InstalledProperties;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.workflow.forum.SubjectOfForum;

/**
 *This class contains utilities for formatting HTML output within
 *tables and for building links to objects. It is meant to be used
 *in conjunction with HtmlUtil.
 **/
public class WfHtmlFormat{

    /**
     * When true, the static initializer raises this class's logger to DEBUG if it is not already
     * debug-enabled.
     */
    private static boolean VERBOSE = false ;
    /**
     * Codebase prefix for the icon URLs built below; when the property is unset it stays empty, so
     * an icon path becomes e.g. "/netmarkets/images/forum.gif".
     */
    protected static String CODEBASE     = "";

    /**
     * Set once in the static initializer; when true, every four-argument createObjectLink call is
     * routed to createPDMLinkObjectLink before anything else is checked.
     */
    private static boolean pdmlPROI = false;

    /**
     * Bundle holding the forum icon's alt text used by createObjectLink.
     */
    private static final String FORUM_RESOURCE = "wt.workflow.forum.forumResource";
     /** Constant that is used to distinguish whether label that need to show on the client needs to be HTML encoded or not.  Value for this constant is "encodeLabel" */
    public static final String ENCODE_LABEL = "encodeLabel";
    protected static final String tableEvenRow = "tableRowSel";
    protected static final String tableHeader  = "tableHdr";
    protected static final String fontHeader   = "tableText";
    /**
     * Colors are looked up once when the class loads; the even-row color is both the data cell
     * BGCOLOR and the background passed to the icon lookup in createObjectLink.
     */
    protected static final String t1bgevenrow = BasicTemplateProcessor.getWCColor("t1-bg-evenrow");
    protected static final String t1bgcolhead = BasicTemplateProcessor.getWCColor("t1-bg-col-head");
    protected static final String t1fcolhead  = BasicTemplateProcessor.getWCColor("t1-f-col-head");
    protected static final String TABLE_ATTRIBUTES
        = " BORDER=0 WIDTH=\"90%\" ALIGN=CENTER CELLPADDING=3 ";
    protected static final String TABLE_HEAD_ATTRIBUTES
        = " class=" + tableHeader + " ALIGN=LEFT VALIGN=TOP ";
    protected static final String TABLE_HEAD_FONT = " class=" + fontHeader + " ";
    /**
     * Every cell built by the tableCell methods gets this same even-row background, left alignment
     * and top vertical alignment.
     */
    protected static final String TABLE_DATA_ATTRIBUTES
        = " BGCOLOR=" + t1bgevenrow + " ALIGN=LEFT VALIGN=TOP ";
    protected static final String TABLE_DATA_FONT = "<font class=" + fontHeader + " >";
    /**
     * Non-breaking space used as the separator between link parts and as the content of empty
     * cells.
     */
    public static final String BLANK_SPACE = "&nbsp;";
    /**
     * Image paths relative to CODEBASE; they are joined to it with a "/" when the IMG tags are
     * built.
     */
    private static String CONTENT_GIF = "wt/clients/images/content.gif";
    private static String CHECKOUT_AND_EDIT_GIF = "wt/clients/images/ckout_edit.gif";
    private static String FORUM_GIF = "netmarkets/images/forum.gif";
    private static String INFO_GIF = "com/ptc/core/ui/images/iconViewDetails.gif";
    /**
     * Bundle for the forum and info icon texts in createPDMLinkObjectLink, read with keys "44" and
     * "45".
     */
    private static final String RESOURCE =
      "wt.workflow.work.workResource";
    private static final Logger logger =
      LogR.getLogger(WfHtmlFormat.class.getName());
    static {
        // Any failure while reading the settings is rethrown as ExceptionInInitializerError, so
        // the class fails to load instead of running with partial settings.
        try {
            WTProperties pr = WTProperties.getLocalProperties();
            VERBOSE = pr.getProperty("wt.workflow.verbose", false);
            CODEBASE = pr.getProperty("wt.server.codebase", "");
            // Decides which link layout createObjectLink produces for the whole life of the class.
            pdmlPROI = InstalledProperties.isInstalled("pdmSystem");
            // Verbose mode switches on debug output even when the logging configuration sets a
            // lower level.
            if (VERBOSE && !logger.isDebugEnabled()){
                logger.setLevel(Level.DEBUG);
            }
        }
        catch (Throwable e){
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Wraps the label in a bold header cell; the label is written exactly as given, with no HTML
     * encoding, so callers must encode it first. An IOException from the writer is logged and
     * rethrown as WTException.
     */
    public static String columnLabel( String label ) throws WTException {
        CharArrayWriter out = new CharArrayWriter(300);
        try{
           out.write("<td class=\"tableHdr\"><strong>"+ label + "</strong></td>\n");
        }
        catch ( IOException ioe ) {
            logger.error("", ioe);
            throw new WTException(ioe);
        }
        return out.toString();
    }

    /**
     * The value is written through string concatenation, so its toString() text lands in the cell;
     * a null value becomes &nbsp;, e.g. tableCell(null) gives a td with the data attributes and
     * &nbsp; as its content.
     */
    public static String tableCell( Object value ) throws WTException {
        CharArrayWriter out = new CharArrayWriter(300);
        try{
          out.write("<td " + TABLE_DATA_ATTRIBUTES + ">" +
                    ((value == null)?"&nbsp;":value) +
                    "</td>\n");
        }
        catch ( IOException ioe ) {
            logger.error("", ioe);
            throw new WTException(ioe);
        }
        return out.toString();
    }

    /**
     * The row span is written unchecked, so rowSpan 3 adds " rowspan=3" to the td tag; null values
     * still render as &nbsp;.
     */
    public static String tableCell( Object value, int rowSpan ) throws WTException {
        CharArrayWriter out = new CharArrayWriter(300);
        try{
          out.write("<td " + TABLE_DATA_ATTRIBUTES +
                       " rowspan="+ rowSpan +">" +
                    ((value == null)?"&nbsp;":value) +
                    "</td>\n");
        }
        catch ( IOException ioe ) {
            logger.error("", ioe);
            throw new WTException(ioe);
        }
        return out.toString();
    }

    /**
     * Same cell as the row-span variant, but the value, or &nbsp; for null, sits inside B tags.
     */
    public static String tableCellBold( Object value, int rowSpan ) throws WTException {
        CharArrayWriter out = new CharArrayWriter(300);
        try{
          out.write("<td " + TABLE_DATA_ATTRIBUTES +
                       " rowspan="+ rowSpan +">" +
                            "<B>" + ((value == null)?"&nbsp;":value)
                             + "</B>" +
                    "</td>\n");
        }
        catch ( IOException ioe ) {
            logger.error("", ioe);
            throw new WTException(ioe);
        }
        return out.toString();
    }

    /**
     * The label becomes the button's value and actionID its name, so the submitted form carries
     * actionID=label for the pressed button; neither is encoded. Unlike the cell helpers, an
     * IOException is not logged before it is wrapped.
     */
    public static String createActionButton(
                              String actionID, String label )
         throws WTException
    {
           CharArrayWriter pw = new CharArrayWriter(300);
           try{
            pw.write("<INPUT type = \"submit\" value = \"" +
                   label  +
                     "\" name = \"" + actionID  +
                           "\">\n");
        }
        catch ( IOException ioe ) {
            throw new WTException(ioe);
        }
        return pw.toString();
    }

    /**
     * No image is passed, so the label link carries only text.
     */
    public static String createObjectLink(WTObject obj) throws WTException{
        return createObjectLink(obj, null);
    }
    /**
     * Uses the locale of the current WTContext.
     */
    public static String createObjectLink(WTObject obj, String imgSrc) throws WTException{
        return createObjectLink(obj,imgSrc,WTContext.getContext().getLocale());
    }

    public static String createObjectLink(WTObject obj, String imgSrc, Locale locale, HashMap<String, Boolean> encParameters) throws WTException{
        // The install check comes before the null test; createPDMLinkObjectLink does its own null
        // check and returns &nbsp; for null.
        if(pdmlPROI)
        {
                return createPDMLinkObjectLink(obj,imgSrc,locale,encParameters);
        }
	    if(obj==null) {return "&nbsp;";}

        // The reference string and the ObjProps action are sent to URLProcessor's
        // URLTemplateAction, giving the properties-page URL used for the final label link.
        Properties p = new Properties();
        p.put("oid", (new ReferenceFactory()).getReferenceString(obj));
        p.put("action", "ObjProps");
        GatewayURL gu = GatewayURL.getAuthenticatedGateway(null);
        URL urlr = gu.getURL("wt.enterprise.URLProcessor", "URLTemplateAction",
            "", p);

        String fileImg = "";
        String fileLink = "";
        String coLink = "";
        String forumLink = "";
        String s = null;
        try{
            // Every step in this try block can fail on its own; any exception is logged and the
            // result is built from whichever parts were already set, the rest staying "".
            fileImg = BasicTemplateProcessor.getObjectIconImgTag(obj, t1bgevenrow);
            if(obj instanceof  FormatContentHolder) { 
                // Contents are loaded through ContentHelper so the primary item and its download
                // URL can be read from the returned holder.
                FormatContentHolder formatcontentholder = (FormatContentHolder)ContentHelper.service.getContents((ContentHolder) obj);
                ContentItem contentItem = ContentHelper.getPrimary(formatcontentholder);
                if(contentItem != null)  {
                  // The primary item's display name becomes the content icon's alt text; both null
                  // and the literal text "null" turn into an empty string.
                  String primaryFileName = (IdentityFactory.getDisplayIdentifier(contentItem).getLocalizedMessage(locale));
    	          if(primaryFileName!=null)
                  {
                    if(primaryFileName.equals("null"))
                    {
                      primaryFileName = "";
                    }
    	          }
                  else
    	          {
                      primaryFileName = "";
                  }
	    
                  // The string starts with ">" and ends after the alt attribute; it is passed as
                  // the second argument of HtmlUtil.createInlineLink, and the forum and info icons
                  // below are built the same way.
                  String altValue = "><IMG SRC=\""+CODEBASE +"/"+CONTENT_GIF+"\" border=\"0\" alt=\""+
                                     HTMLEncoder.encodeAndFormatForHTMLContent(primaryFileName) + "\"";
                  String coTip = null;
                  String fileLinkUrl = null;
                  // For uploaded files the view-content URL is wrapped into a download-launch URL;
                  // for URL content the stored location is used directly, with null turned into
                  // "".
                  if (contentItem instanceof ApplicationData) {
                        ApplicationData appData = (ApplicationData) contentItem;
                        fileLinkUrl = ContentHtmlUtils.getFileDownloadLaunchURL(formatcontentholder, appData, appData.getViewContentURL(formatcontentholder) + "");
                  }
                  else if (contentItem instanceof URLData) {
                        URLData urlData = (URLData) contentItem;
                        fileLinkUrl = urlData.getUrlLocation();
                        if (fileLinkUrl == null) {
                            fileLinkUrl = "";
                        }
                    } else {
                        // shouldn't get here
                        fileLinkUrl = "";
                    }

                  // The content link is followed by a non-breaking space so it stays apart from
                  // the object icon.
                  fileLink  = HtmlUtil.createInlineLink(fileLinkUrl,altValue,"") +
                           BLANK_SPACE;
                 }  
            }
            // The forum icon is added only when the current user has READ access. Its javascript:
            // URL opens the forum href in a window named nmforumdiscuss, so repeated clicks reuse
            // the same window.
            if (obj instanceof SubjectOfForum) {
              if (AccessControlHelper.manager.hasAccess(obj, AccessPermission.READ)) {
                String forumRef = NetmarketsHref.getForumHref(obj);
                String altValue = (new WTMessage(FORUM_RESOURCE, "27", null)).getLocalizedMessage(locale);
                String forumImgSrc = "><IMG SRC=\"" + CODEBASE + "/" + FORUM_GIF + "\" border=\"0\" alt=\"" + altValue + "\"";
                forumRef = "javascript:var forumWindow = window.open('" +
                           forumRef +
                           "','nmforumdiscuss',config='resizable=yes,scrollbars=yes,menubar=yes,toolbar=yes,location=yes,status=yes')";
                forumLink = HtmlUtil.createInlineLink(forumRef,forumImgSrc,"").toString();
              }
            }
        }
        catch (Exception exception) {
            // The error is logged but not rethrown, so a content or forum failure still yields a
            // label link.
            logger.error(" Exception :: "+exception, exception);
        }
        // the label is HTML encoded unless the caller explicitly turns encoding off
        if (encParameters != null && Boolean.FALSE.equals(encParameters.get("encodeLabel"))) {
            // Part order is forum icon, content icon link, object icon, a space, then the
            // properties link with the optional image and the label.
            return forumLink + coLink + fileLink + fileImg + BLANK_SPACE
                +  HtmlUtil.createLink(urlr.toExternalForm(),
                    imgSrc,
                    obj.getDisplayIdentity().getLocalizedMessage(locale) );
        } else {
            return forumLink + coLink + fileLink + fileImg + BLANK_SPACE
                +  HtmlUtil.createLink(urlr.toExternalForm(),
                    imgSrc,
                    HTMLEncoder.encodeAndFormatForHTMLContent(obj.getDisplayIdentity().getLocalizedMessage(locale)) );
        }
    }

    public static String createObjectLink(WTObject obj, String imgSrc, Locale locale) throws WTException{
	    // An empty map means the label is HTML encoded.
	    return createObjectLink(obj,imgSrc,locale,new HashMap<String, Boolean>());
    }

    /*
     * Returns the server codebase URL
     */
    public static final String getBaseURL() throws WTException{
        // Reads the server properties on each call rather than the CODEBASE value cached from the
        // local properties; a failure is wrapped in a WTException.
        try {
            return WTProperties.getServerProperties()
                .getProperty("wt.server.codebase");
        }
        catch (Exception e) {
            throw new WTException(e, "AttachmentsDataUtilityHelper.getBaseURL() error");
        }
    }
    /**
     * PDMLink layout: when the object has primary content, the label links to that content and a
     * separate info icon links to the properties page.
     */
    public static String createPDMLinkObjectLink(WTObject obj, String imgSrc, Locale locale, HashMap<String, Boolean> encParameters) throws WTException{
        // A null object yields a single non-breaking space.
        if(obj == null) {return "&nbsp;";}
        Properties p = new Properties();
        p.put("oid", (new ReferenceFactory()).getReferenceString(obj));
        p.put("action", "ObjProps");
        GatewayURL gu = GatewayURL.getAuthenticatedGateway(null);
        URL urlr = gu.getURL("wt.enterprise.URLProcessor", "URLTemplateAction",
                    "", p);

        String fileImg = "";
        String fileLink = "";
        String coLink = "";
        String forumLink = "";
        String s = "";
	    ContentItem contentItem = null;
        try{
  	       boolean oldAccessEnforced = false;
           FormatContentHolder formatcontentholder = null;
           String coTip = null;
           String fileLinkUrl = null;
           // The icon tag is fetched without a background color, unlike createObjectLink.
           fileImg = BasicTemplateProcessor.getObjectIconImgTag(obj);
           if(obj instanceof  FormatContentHolder) {
                // content is read with access enforcement switched off
                try
                {
                 // setAccessEnforced returns the previous value; the finally block restores it
                 // even if getContents throws, so the session does not stay with enforcement
                 // switched off.
                 oldAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
                 formatcontentholder = (FormatContentHolder)ContentHelper.service.getContents((ContentHolder) obj);
                }
                finally
                {
                   SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
                }
                contentItem = ContentHelper.getPrimary(formatcontentholder);
                if(contentItem != null)  {
                  if (contentItem instanceof ApplicationData) {
                    // The raw view-content URL is used here, whereas createObjectLink wraps it in
                    // a download-launch URL.
                    fileLinkUrl = String.valueOf(((ApplicationData) contentItem).getViewContentURL(formatcontentholder));
                  }
                  else if (contentItem instanceof URLData) {
                    URLData urlData = (URLData) contentItem;
                    //string shd contain url location and used as URL into the anchor
                    fileLinkUrl = urlData.getUrlLocation();
                    if (fileLinkUrl == null) {
                            fileLinkUrl = "";
                    }
                  } else {
                        // shouldn't get here
                        fileLinkUrl = "";
                   }
                  // The content link's text is the object icon followed by the display label, so
                  // icon and name together open the content.
                  String fileLabel = obj.getDisplayIdentity().getLocalizedMessage(locale);
                  // The encoding rule is the same as in the final return below: only an explicit
                  // FALSE under ENCODE_LABEL skips it.
                  if (encParameters == null || !Boolean.FALSE.equals(encParameters.get(ENCODE_LABEL))) {
                      fileLabel = HTMLEncoder.encodeAndFormatForHTMLContent(fileLabel);
                  }
                  fileLink  = HtmlUtil.createInlineLink(fileLinkUrl,"",fileImg + fileLabel ).toString();
                }
           }

           if (obj instanceof SubjectOfForum) {
              if (AccessControlHelper.manager.hasAccess(obj, AccessPermission.READ)) {
                String forumRef = NetmarketsHref.getForumHref(obj);
                // Key "44" gives the text used for both the alt and the title attributes of the
                // forum icon.
                String infoString = WTMessage.getLocalizedMessage(RESOURCE, "44", null, locale);
                String forumImgSrc = "><IMG SRC=\"" + CODEBASE + "/" + FORUM_GIF + "\" border=\"0\" alt=\"" + infoString + "\" title=\"" + infoString + "\"";
                // The window is opened through wfWindowOpen with menu bar, toolbar, location and
                // status turned off, so the page must define that function for the link to work.
                forumRef = "javascript:var forumWindow = wfWindowOpen('" +
                           forumRef +
                           "','nmforumdiscuss',config='resizable=yes,scrollbars=yes,menubar=no,toolbar=no,location=no,status=no')";
                forumLink = HtmlUtil.createInlineLink(forumRef,forumImgSrc,"") + "&nbsp;";
              }
           }
        }
        catch (Exception exception) {
            logger.error("", exception);
        }
	    // With primary content, the result is the info icon linked to the properties page, then
	    // the forum link, then the content link; in this branch imgSrc is not used.
	    if ( contentItem != null)
	    {
              // Key "45" gives the info icon's alt and title text.
              String infoString = WTMessage.getLocalizedMessage(RESOURCE, "45", null, locale);
	          String infoHrefImg =   "><IMG SRC=\"" +
                    CODEBASE +
                       "/" + INFO_GIF +
                       "\" border=\"0\" alt=\""+infoString+"\" title=\"" + infoString + "\"";
              String infoHref = HtmlUtil.createInlineLink (urlr.toExternalForm(),infoHrefImg,"")+"&nbsp;";
		      String returnstring = "";
              returnstring = infoHref + forumLink + coLink + fileLink;
              return returnstring;
        }

        // the label is HTML encoded unless the caller explicitly turns encoding off
        if (encParameters != null && Boolean.FALSE.equals(encParameters.get("encodeLabel"))) {
            // Without primary content, the result has the same shape as createObjectLink's output,
            // minus the content link.
            return forumLink + coLink + fileImg + BLANK_SPACE
                +  HtmlUtil.createLink(urlr.toExternalForm(),
                    imgSrc,
                    obj.getDisplayIdentity().getLocalizedMessage(locale) );
        } else {
            return forumLink + coLink + fileImg + BLANK_SPACE
                +  HtmlUtil.createLink(urlr.toExternalForm(),
                    imgSrc,
                    HTMLEncoder.encodeAndFormatForHTMLContent(obj.getDisplayIdentity().getLocalizedMessage(locale)) );
        }
    }

    public static String createPDMLinkObjectLink(WTObject obj, String imgSrc, Locale locale) throws WTException{
	    // An empty map keeps label encoding on.
	    return createPDMLinkObjectLink(obj,imgSrc,locale,new HashMap<String, Boolean>());
    }

    public static String createObjectLinkNoImage(WTObject obj, String imgSrc) throws WTException{
        // Uses the locale of the current WTContext.
        return createObjectLinkNoImage(obj,imgSrc,WTContext.getContext().getLocale());
    }

    public static String createObjectLinkNoImage(WTObject obj, String imgSrc, Locale locale) throws WTException{
        WTContainerRef wtcRef = null;

        // Only contained objects have a container reference; for all others null is passed on.
        if (obj instanceof WTContained){
          wtcRef = ((WTContained)obj).getContainerReference();
        }

        return WfHtmlFormat.createObjectLinkNoImage(obj,imgSrc,locale,wtcRef);
    }

    public static String createObjectLinkNoImage(WTObject obj, String imgSrc, Locale locale, WTContainerRef wtcRef) throws WTException {
      String fileImg = "";
      // The encoded display identifier is the label for objects that match none of the typed
      // branches, and the plain-text result if building the href fails.
      String fullName = HTMLEncoder.encodeAndFormatForHTMLContent(IdentityFactory.getDisplayIdentifier(obj).getLocalizedMessage(locale));

      if (obj == null) {
        return "&nbsp;";
      }

      try {
        ReferenceFactory rf = new ReferenceFactory();
        // The href is built from a reference resolved from the object's persistent identifier
        // string.
        NetmarketsHref href = new NetmarketsHref(rf.getReference(obj.getPersistInfo().getObjectIdentifier().getStringValue()));
        // The instanceof checks run in order, so the specific types are matched before the broader
        // Managed and Named cases; every branch HTML-encodes the object's name and links it to the
        // same href.
        if(obj instanceof WTPart)
        {
                String name = HTMLEncoder.encodeAndFormatForHTMLContent(((WTPart)obj).getName());
                return HtmlUtil.createInlineLink(new StringBuffer(href.getHref()),null,name).toString();
        }
        else if(obj instanceof WTDocument)
        {
                String name = HTMLEncoder.encodeAndFormatForHTMLContent(((WTDocument)obj).getName());
                return HtmlUtil.createInlineLink(new StringBuffer(href.getHref()),null,name).toString();
        }
        else if(obj instanceof EPMDocument)
        {
                String name = HTMLEncoder.encodeAndFormatForHTMLContent(((EPMDocument)obj).getName());
                return HtmlUtil.createInlineLink(new StringBuffer(href.getHref()),null,name).toString();
        }
        else if(obj instanceof PDMLinkProduct)
        {
                String name = HTMLEncoder.encodeAndFormatForHTMLContent(((PDMLinkProduct)obj).getName());
                return HtmlUtil.createInlineLink(new StringBuffer(href.getHref()),null,name).toString();
        }
        else if(obj instanceof WTLibrary)
        {
                String name = HTMLEncoder.encodeAndFormatForHTMLContent(((WTLibrary)obj).getName());
                return HtmlUtil.createInlineLink(new StringBuffer(href.getHref()),null,name).toString();
        }
        else if(obj instanceof WTChangeIssue)
        {
                String name = HTMLEncoder.encodeAndFormatForHTMLContent(((WTChangeIssue)obj).getName());
                return HtmlUtil.createInlineLink(new StringBuffer(href.getHref()),null,name).toString();
        }
        else if(obj instanceof WTChangeOrder2)
        {
                String name = HTMLEncoder.encodeAndFormatForHTMLContent(((WTChangeOrder2)obj).getName());
                return HtmlUtil.createInlineLink(new StringBuffer(href.getHref()),null,name).toString();
        }
        else if(obj instanceof WTChangeRequest2)
        {
                String name = HTMLEncoder.encodeAndFormatForHTMLContent(((WTChangeRequest2)obj).getName());
                return HtmlUtil.createInlineLink(new StringBuffer(href.getHref()),null,name).toString();
        }
        else if(obj instanceof WTChangeActivity2)
        {
                String name = HTMLEncoder.encodeAndFormatForHTMLContent(((WTChangeActivity2)obj).getName());
                return HtmlUtil.createInlineLink(new StringBuffer(href.getHref()),null,name).toString();
        }
        else if(obj instanceof WTChangeProposal)
        {
                String name = HTMLEncoder.encodeAndFormatForHTMLContent(((WTChangeProposal)obj).getName());
                return HtmlUtil.createInlineLink(new StringBuffer(href.getHref()),null,name).toString();
        }
        else if(obj instanceof WTChangeInvestigation)
        {
                String name = HTMLEncoder.encodeAndFormatForHTMLContent(((WTChangeInvestigation)obj).getName());
                return HtmlUtil.createInlineLink(new StringBuffer(href.getHref()),null,name).toString();
        }
        else if(obj instanceof Managed)
        {
                String name = HTMLEncoder.encodeAndFormatForHTMLContent(((Managed)obj).getName());
                return HtmlUtil.createInlineLink(new StringBuffer(href.getHref()),null,name).toString();
        }
        else if(obj instanceof Named)
        {
                String name = HTMLEncoder.encodeAndFormatForHTMLContent(((Named)obj).getName());
                return HtmlUtil.createInlineLink(new StringBuffer(href.getHref()),null,name).toString();
        }
        else
        {
                // Objects without a name fall back to the encoded display identifier as link text.
                return HtmlUtil.createInlineLink(new StringBuffer(href.getHref()),null,fullName).toString();
        }


      }
      catch (WTException e) {
        // On failure the method logs the error and returns the label without a link instead of
        // throwing.
        logger.error("WfHtmlFormat.createOBjectLinkNoImage failure - Exception follows: ",e);
        return fullName; // fall back to the plain display identifier
      }
    }
}

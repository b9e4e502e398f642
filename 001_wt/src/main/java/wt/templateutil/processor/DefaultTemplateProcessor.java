/*
 * Serves template-driven HTML pages over HTTP and supplies the script methods that templates call
 * while they are processed. handleRequest takes the shared HTTPState from the request, sets an
 * optional expiry header and reads the request context. It then asks a lazily created template
 * factory for the template and processes it with this object as the callback target. The page
 * methods write hidden inputs, query strings, attribute labels and values, and ids through a
 * PrintWriter on the template's output stream. Static helpers keep feedback messages and
 * exceptions in a session cookie, and the serialization methods store the expiry settings and the
 * factory behind a version number.
 */
package wt.templateutil.processor;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.enterprise.BasicTemplateProcessor;
import wt.enterprise.TemplateInfo;
import wt.enterprise.Templateable;
import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.HtmlUtil;
import wt.htmlutil.TemplateOutputStream;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.URLFactory;
import wt.method.MethodContext;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.services.applicationcontext.implementation.UnableToLoadServiceProperties;
import wt.util.HTMLEncoder;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class DefaultTemplateProcessor extends BasicTemplateProcessor 
{
   /**
    * This variable is to hold the resources string, used for localization.
    */
	private static final String RESOURCE =
		"wt.templateutil.processor.processorResource";

   private static final String CLASSNAME =
      DefaultTemplateProcessor.class.getName();

    /**
     * Property key naming where the expiry time is configured; when it is set, getPAGE_EXPIRATION
     * reloads PAGE_EXPIRATION from it on every call.
     */
    private String pageExpirationResource = null;
    /**
     * Page lifetime in milliseconds that handleRequest adds to the current time for the "expires"
     * header; any negative value suppresses the header.
     */
    private int PAGE_EXPIRATION = 0;

	/**
	 * Created on first use by getHtmlTemplateFactory and not written to PDS blobs, so a processor
	 * read back from a blob rebuilds it lazily.
	 */
	private AbstractHTMLTemplateFactory htmlTemplateFactory;  
	static final long serialVersionUID = 1;
	/**
	 * Written first by writeExternal; readVersion compares the stream's value with this to choose
	 * the current layout or an older one.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -4563227011783122582L;
	/**
	 * Marks the older layout, in which the expiry int is followed by the factory and then the
	 * resource key.
	 */
	protected static final long OLD_FORMAT_VERSION_UID = -868189447415587661L;
	protected static boolean VERBOSE  = false;
	/**
	 * Server codebase read once at class load, with "" when the property is absent.
	 */
	protected static String CODEBASE = null; 
	/**
	 * ACTION, CLASS and OID are the context-out entries that writeHiddenContext and
	 * writeQueryStringContext handle specially; they are written under lowercase names.
	 */
	protected static String ACTION = "ACTION";
	protected static String CLASS  = "CLASS";
	protected static String OID    = "OID";

    private static final String FEEDBACK_COOKIE_NAME            = "FeedbackCookie";
    private static final String FEEDBACK_COOKIE_MESSAGES_KEY    = "Messages";
    private static final String FEEDBACK_COOKIE_EXCEPTIONS_KEY  = "Exceptions";
    /**
     * Written into pages by getMessageSeparator.
     */
    public static final String MESSAGE_SEPARATOR                = ";$#";
    public static final String LINE_FEED_DELIMITER              = "^#@";
    /**
     * DISPLAY_LABEL and DISPLAY_VALUE tell getAttributeLabelOrVal whether a label or a value is
     * wanted.
     */
    private static final String DISPLAY_LABEL                   = "DisplayLabel";
    private static final String DISPLAY_VALUE                   = "DisplayValue";

	static 
	{
		try
		{
			// A processor-specific verbose flag overrides the package-wide one, because the first
			// value is the default of the second lookup.
			WTProperties localProperties = WTProperties.getLocalProperties();
			VERBOSE = localProperties.getProperty("wt.templateutil.processor.verbose", false);
			VERBOSE = localProperties.getProperty("wt.templateutil.processor.DefaultTemplateProcessor.verbose", VERBOSE);
			CODEBASE = localProperties.getProperty("wt.server.codebase","");
		}
		catch (Throwable e)
		{
			e.printStackTrace(System.err);
			// Any failure while reading the properties stops the class from initializing instead
			// of leaving it half configured.
			throw new ExceptionInInitializerError(e);
		}
	}

   /**
    * The write order here must match readVersion_4563227011783122582L: version id, superclass
    * state, expiry int, resource key, then the factory for non-PDS streams only.
    */
   public void writeExternal(ObjectOutput output) throws IOException{
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      
      output.writeInt(PAGE_EXPIRATION);
      output.writeObject(
          pageExpirationResource);
      // The template factory is not written to PDS blobs.
      if (!(output instanceof PDSObjectOutput)) {
         output.writeObject(htmlTemplateFactory);
      }
   }
   public void readExternal(ObjectInput input) throws IOException,ClassNotFoundException{
       // The leading long is the version id written by writeExternal; both flags start false, so
       // this is an ordinary top-level read.
       readVersion(this, input, input.readLong(), false, false);
   }

   /**
    * A stream carrying the current id takes the current layout. Any other id goes to
    * readOldVersion, and a PDS blob read that way is flagged to be rewritten in the current
    * layout.
    */
   protected boolean readVersion(DefaultTemplateProcessor persistWithBlobExt, ObjectInput input, long revision, boolean serialReadOldFormatVersionUID, boolean serialReadOldFormatResult)
   throws IOException, ClassNotFoundException{
      if (revision == EXTERNALIZATION_VERSION_UID) {
         return readVersion_4563227011783122582L(input, revision, serialReadOldFormatResult);
      }else{
	      boolean r=readOldVersion(input, revision, serialReadOldFormatVersionUID, 
	                               serialReadOldFormatResult);
	      if (input instanceof PDSObjectInput) {
	         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	      }
	      return r;
      }
  }

   /**
    * Reads a stream whose leading id is not this class's current one. OLD_FORMAT_VERSION_UID gets
    * the older field order. Otherwise, unless a nested read forbids it, the id is taken as the
    * superclass's own version and the superclass reads its part. When that id is not the
    * superclass's current one, a further id for this class's fields is read, and readVersion is
    * called again with serialReadOldFormatResult true. That nested call skips the superclass read,
    * which is already done, and throws if the id matches neither known layout.
    */
   private boolean readOldVersion(ObjectInput input, long revision,
                                          boolean serialReadOldFormatVersionUID, 
                                          boolean serialReadOldFormatResult)
   throws IOException, ClassNotFoundException{
      boolean result = true;
      if (revision == OLD_FORMAT_VERSION_UID) {
         // The older layout stores the factory before the resource key, the reverse of the current
         // layout.
         PAGE_EXPIRATION = input.readInt();
         htmlTemplateFactory = (AbstractHTMLTemplateFactory) input.readObject();
         pageExpirationResource = (String) input.readObject();
      } else {
         // Reached only from a nested read whose id matches neither layout of this class, so the
         // stream cannot be interpreted.
         if (serialReadOldFormatResult)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + revision + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);

         result = super.readVersion(this, input, revision, false, false);
         if (result && !serialReadOldFormatVersionUID)
            if (revision != BasicTemplateProcessor.EXTERNALIZATION_VERSION_UID) {
               readVersion(this, input, input.readLong(), false, true);
            }
      }
      return result;
   }

    
   public String getPageExpirationResource() {
       return pageExpirationResource;
   }

   public void setPageExpirationResource(String pageExpirationResourceKey) {
       this.pageExpirationResource = pageExpirationResourceKey;
   }

   /**
    * When a non-empty resource key is set, the expiry is reloaded from local properties and
    * stored, with -1 (no header) if the key is absent. If the properties cannot be read, the
    * previous value is kept. For example, a key whose property holds 30000 returns 30000. With no
    * key, the stored field is returned, 0 by default.
    */
   public int getPAGE_EXPIRATION() {
   	
		if (getPageExpirationResource() != null 
			&& !getPageExpirationResource().equals("")
			&& getPageExpirationResource().length() != 0)
	     {
	     	try
	        {
	           WTProperties localProperties = WTProperties.getLocalProperties();
	           setPAGE_EXPIRATION(localProperties.getProperty(getPageExpirationResource(), -1));
	        }
	        catch (IOException e)
	        {
	           if (VERBOSE)
	           {
	               System.err.println("DefaultTemplateProcessor - getPAGE_EXPIRATION : Exception Reading the WTProperties");
	               e.printStackTrace();
	           }
	        }
	        return PAGE_EXPIRATION;
	     }
	     return PAGE_EXPIRATION;
   }

   public void setPAGE_EXPIRATION(int pageExp) {
       PAGE_EXPIRATION = pageExp;
   }

   /**
    * The default factory is built once and receives the processor's state as it is at that moment;
    * later state changes reach it only through getTemplate's copyContextFrom.
    */
   public AbstractHTMLTemplateFactory getHtmlTemplateFactory() throws WTException{
      if(htmlTemplateFactory==null) {
          try {
             htmlTemplateFactory = new DefaultHTMLTemplateFactory();
             htmlTemplateFactory.setState(getState());
          } catch(UnableToLoadServiceProperties ext) {
              throw new WTException(ext,
                  "getHtmlTemplateFactory : trying to load the default HTMLTemplateFactory");
          }
      }
      return htmlTemplateFactory;
  }
  
   public void setHtmlTemplateFactory(AbstractHTMLTemplateFactory htmlTemplateFactory) {
      this.htmlTemplateFactory=htmlTemplateFactory;
   }

    /**
     * This method will get the HTML template from a request.
     * @return HTMLTemplate This is an object that implements the HTMLTemplate interface.
     * @exception WTException Trouble looking for the template.
     */
  public HTMLTemplate getTemplate(HTTPRequest request) throws WTException{
      // The context and the request's language preferences are pushed into the factory before the
      // template is looked up, so the lookup sees the current request rather than one from an
      // earlier call.
      AbstractHTMLTemplateFactory htmlTemplateFactory=getHtmlTemplateFactory();
      htmlTemplateFactory.copyContextFrom(this);
      htmlTemplateFactory.setLanguagePreferences(request);
      return htmlTemplateFactory.getHTMLTemplate();
  }
  
  /**
   * Creates the default factory if none exists yet. A name processor can only be set on
   * DefaultHTMLTemplateFactory, so any other factory type raises a WTException.
   */
  public void setNameProcessor(TemplateNameProcessor tnp) throws WTException{
      if(getHtmlTemplateFactory() instanceof DefaultHTMLTemplateFactory) {
          ((DefaultHTMLTemplateFactory)getHtmlTemplateFactory()).setNameProcessor(tnp);
      } else {
          throw new WTException("Tried to set TemplateNameProcessor on HTMLTemplateFactory that does not aggregate one");
      }
  }

  	/**
  	 * Method to set a Property Value from a Context Property Name
  	 * @param propertyName
  	 * @param propertyValue
  	 */    
   public void setContextPropertyValue(String propertyName,
                                       String propertyValue) {
       // Writes into the same Properties object returned by getContextProperties, so the value is
       // visible to every later lookup on this processor.
       getContextProperties().put(propertyName,
                                  propertyValue);
   }
   
   public String getContextPropertyValue(String propertyName) {
       return getContextProperties().getProperty(propertyName);
	}
	
	/**
	 * Reads the current layout in writeExternal's order. When serialReadOldFormatResult is true,
	 * the superclass state has already been read by readOldVersion and is skipped. The factory is
	 * read only from non-PDS streams because writeExternal leaves it out of PDS blobs.
	 */
	private boolean readVersion_4563227011783122582L(ObjectInput input, long revision, boolean serialReadOldFormatResult)
	throws IOException, ClassNotFoundException
	{
		if (!serialReadOldFormatResult) super.readExternal(input);
		PAGE_EXPIRATION = input.readInt();
		pageExpirationResource  = (String) input.readObject();
		if (!(input instanceof PDSObjectInput)) {
			htmlTemplateFactory = (AbstractHTMLTemplateFactory) input.readObject();
		}
		return true;
	}

    //
    // Sets the expiration header, reads the request context and processes
    // the template into the response.
    //
   public void handleRequest(HTTPRequest request, HTTPResponse response)
   throws WTException{
       // The shared state is taken from the request first, because getPAGE_EXPIRATION, readContext
       // and the template factory all depend on it.
       if (request.bizData instanceof HTTPState) {
           setState((HTTPState) request.bizData);
       }

       if (VERBOSE)
       {
           System.out.println("Entering GenericTemplateProcessor.handleRequest()...");
           System.out.println("\nhandleRequest : PAGE_EXPIRATION = " + PAGE_EXPIRATION + "\n");
           System.out.println("\nhandleRequest : PAGE_EXPIRATION again = " + PAGE_EXPIRATION + "\n");
       }

       int pExpiration = getPAGE_EXPIRATION();

       // Zero still sets the header. With the default PAGE_EXPIRATION of 0, expires equals the
       // current time, so the page is stale at once; 60000 would keep it fresh for one minute.
       if (pExpiration > -1)
       {
           response.setDateHeader("expires", System.currentTimeMillis() + pExpiration);
       }

       try {
          // Bad request parameters end processing with HTTP 400 and a localized "Invalid
          // parameters" message; the original exception is not passed on.
          readContext( request );
       } catch ( WTException ext ) {
           response.setStatus(400);
           String localizedMessage = WTMessage.getLocalizedMessage(RESOURCE, "3", new Object[] {
				"Invalid parameters"});
           if (VERBOSE)
              System.out.println(localizedMessage);
           throw new WTException( localizedMessage );
       }


       OutputStream out = null;

       try {
          out = response.getOutputStream();
       } catch (IOException npe) {
           if (VERBOSE)
               System.out.println("Exception: " + npe);
          throw new WTException(npe);
       }

       try {
          HTMLTemplate template = getTemplate(request);
          // The template calls back into the public script methods of this object, such as
          // writeHiddenContext and getAttributes, while it writes to the response stream.
          template.process(out, this);
       } catch (Exception nse ) {
           if (VERBOSE)
               System.out.println("Exception: " + nse);
          throw new WTException(nse);
       }
   }


    //
    // This method writes input tags of type hidden for each entry of the
    // context out list: ACTION, CLASS, OID (the reference string if the
    // context object is a Persistable) and any other context property.
    //
   public void writeHiddenContext(Properties props, Locale locale, OutputStream out)  {
       PrintWriter unlocPw = getPrintWriter(out, locale);
	   if (VERBOSE)
		System.err.println("DefaultTemplateProcessor : Entering writeHiddenContext");
	   String outList[] = getContextListOut();

	   if (outList == null)
	   {
			if (VERBOSE)
				System.err.println("DefaultTemplateProcessor : outList == null");
			return;
	   }

		for (int i = 0; i < outList.length; i++)
		{
			if (VERBOSE)
				System.err.println("DefaultTemplateProcessor : outList["+i+"] = "+ outList[i]);
		
			// Names are compared case-sensitively against the uppercase constants, so an entry
			// "oid" falls through to the generic property lookup.
			if (outList[i].equals(OID))
			{
				if (getContextObj() instanceof Persistable)
				{
					try
					{
						ReferenceFactory rf = new ReferenceFactory();
						String oid = rf.getReferenceString((Persistable)getContextObj());
						unlocPw.println(hiddenContextString(outList[i].toLowerCase(), oid));
					} 
					catch (WTException iiie_ex)
					{
						if (VERBOSE)
							iiie_ex.printStackTrace();
					}
				}
				else if (getContextObj() instanceof Object)
				{
					unlocPw.println(hiddenContextString(outList[i].toLowerCase(), ""));
				}
			}
			else if (outList[i].equals(ACTION))
			{
				unlocPw.println(hiddenContextString(outList[i].toLowerCase(),
													getContextAction()));
			}
			else if (outList[i].equals(CLASS))
			{  
				unlocPw.println(hiddenContextString(outList[i].toLowerCase(),
													getContextClassName()));
			}
			else
			{
				unlocPw.println(hiddenContextString(outList[i].toLowerCase(),
													getContextProperties().getProperty(outList[i])));
			}
		}
		// The PrintWriter may buffer, so it is flushed for the hidden inputs to reach the output
		// stream before the template writes more.
		unlocPw.flush();
}     

   
   /**
    * Builds the same name/value pairs as writeHiddenContext, but as a query string joined with "&"
    * and lowercase names. For example, outList {ACTION, OID} with action "view" and no context
    * object yields "action=view&oid=". An empty list or null yields "".
    */
   public String writeQueryStringContext() 
   {
			String queryString = "";
			String nextToken = "=";
			final String[] outList = getContextListOut();
			if (outList == null)
			{
				return queryString;
			}
			for (int i = 0; i < outList.length; i++)
			{
				// A separator is added before every pair except the first, so the string never
				// starts with "&".
				if (queryString.length() > 0)
				{
					queryString += "&";
				}
				if (outList[i].equals(OID))
				{
					if (getContextObj() == null)
					{
						queryString += outList[i].toLowerCase()
											+ nextToken
											+ "";
					} 
					else if (getContextObj() instanceof Persistable)
					{
						try
						{
							ReferenceFactory rf = new ReferenceFactory();
							String oid = rf.getReferenceString((Persistable)getContextObj());
							queryString += outList[i].toLowerCase()
											+ nextToken
											+ oid;
						} 
						catch (WTException iiie_ex)
						{
							if (VERBOSE)
								iiie_ex.printStackTrace();
						}
					}
					else
					{
						queryString += outList[i].toLowerCase()
										+ nextToken
										+ "";
					}
				}
				else if (outList[i].equals(ACTION))
				{
					queryString += outList[i].toLowerCase()
									+ nextToken
									+ getContextAction();
				}
				else if (outList[i].equals(CLASS))
				{  
					queryString += outList[i].toLowerCase()
									+ nextToken
									+ getContextClassName();
				}
				else
				{
					queryString += outList[i].toLowerCase()
									+ nextToken
									+ getContextProperties().getProperty(outList[i]);
				}
			}
		return queryString;
	}

   	/**
   	 * Builds the attribute text for a hidden input with the value escaped, then lets
   	 * HtmlUtil.addFormInput produce the tag. For example, name "action" and value a"b give
   	 * NAME="action" VALUE="a&quot;b".
   	 */
   	public String hiddenContextString(String name, String value) {
       StringBuffer newTagBuff = new StringBuffer();
       newTagBuff.append("Type=hidden ");
       newTagBuff.append("NAME=\"");
       newTagBuff.append(name);
       newTagBuff.append("\"");
       newTagBuff.append(" VALUE=\"");
       newTagBuff.append(escapeAttributeValue(value));
       newTagBuff.append("\"");
       // Build the hidden form input tag from the attributes above.
       return (HtmlUtil.addFormInput(newTagBuff.toString(), ""));
	}

	/**
	 * Replaces the five characters that could end or break a quoted HTML attribute with entities
	 * and copies every other character as it is. For example, Tom's <b> becomes Tom&#39;s
	 * &lt;b&gt;. Null is returned unchanged.
	 */
	private static String escapeAttributeValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}


   /**
    * Writes one hidden input for the "name" argument, looked up in the context properties under
    * its uppercase form. For example, name "oid" reads property "OID" but names the input "oid".
    */
   public void addHiddenProperty(Properties props, Locale locale, OutputStream out) throws WTException
   {
		PrintWriter unlocPw = getPrintWriter(out, locale);
		String name = props.getProperty("name");
		unlocPw.println(hiddenContextString(name,
		 getContextProperties().getProperty(name.toUpperCase())));
	} 
   
   /**
    * Prints the fully qualified URL of the current request, HTML-attribute encoded. The factory's
    * request URI is swapped for the full request URL only while that URL is built, then put back
    * so later URLs from the shared factory are unchanged.
    */
   public void getCurrentUrl(Properties props, Locale locale, OutputStream out)
   {
		PrintWriter unlocPw = getPrintWriter(out, locale);
		URLFactory urlFactory = getState().getURLFactory();
		String origUri = urlFactory.getRequestURI();
		urlFactory.setRequestURI(getState().getRequestObj().getFullURL());
		unlocPw.println(HTMLEncoder.encodeURIForHTMLAttribute(urlFactory.getFullyQualifiedRequestURI()));
		unlocPw.flush();
		urlFactory.setRequestURI(origUri);
	} 

	/**
	 * Copies every template argument into the MethodContext of the current call, overwriting
	 * entries of the same name; propertyNames also includes any defaults of props. The locale and
	 * output stream are not used.
	 */
	public static void setMethodContextProperty(Properties props, Locale locale, OutputStream out)
	{
		MethodContext mcontext = MethodContext.getContext();

		Properties unlocProps = props;
		for (Enumeration e = unlocProps.propertyNames(); e.hasMoreElements(); )
		{
			String name = (String)e.nextElement();
			mcontext.put(name, unlocProps.getProperty(name));
			if (VERBOSE)
				System.out.println("DefaultTemplateProcessor : setMethodContextProperty - Setting \""+name+
			   "\"=\""+unlocProps.getProperty(name)+
			      "\"");
      }
   }
   
    /**
	 * Static method to add an Exception to the Feedback Cookie used to display
	 * information to the user.
	 * @param exception
	 * @param state
	 */    
	public static void addToFeedbackCookie(Exception exception, HTTPState state) {
	
		// Read-modify-write on the session cookie: the stored exception list is fetched or
		// created, appended to, stored back and saved.
		ServletSessionCookieManager cookieManager = state.getCookieManager();
	
	    ServletSessionCookie feedbackCookie = cookieManager.getCookie(FEEDBACK_COOKIE_NAME);
	
	    // first check for already saved Exceptions
	    Vector existingExceptions = (Vector) feedbackCookie.get(FEEDBACK_COOKIE_EXCEPTIONS_KEY);
	    if (existingExceptions == null) {
	        existingExceptions = new Vector();
	    }
	
	    // now add the new exception
	    existingExceptions.addElement(exception);
	
	    // put the vector of exceptions back into the cookie
	    feedbackCookie.put(FEEDBACK_COOKIE_EXCEPTIONS_KEY, existingExceptions);
	
	    // save the cookie
	    cookieManager.saveCookie(feedbackCookie);
	}
	
	 /**
	  * Static method to add a LocalizableMessage to the Feedback Cookie used to display
	  * information to the user.
	  * @param message
	  * @param state
	  */    
	 public static void addToFeedbackCookie(LocalizableMessage message, HTTPState state) 
	 {
		 // Follows the same read-modify-write steps as the exception variant, under the separate
		 // messages key, so messages and exceptions build up independently in one cookie.
		 ServletSessionCookieManager cookieManager = state.getCookieManager();
		
		 ServletSessionCookie feedbackCookie = cookieManager.getCookie(FEEDBACK_COOKIE_NAME);
		
		 // first check for already saved Messages
		 Vector existingMessages = (Vector) feedbackCookie.get(FEEDBACK_COOKIE_MESSAGES_KEY);
		 if (existingMessages == null) 
		 {
			 existingMessages = new Vector();
		 }
		
		 // now add the new message
		 existingMessages.addElement(message);
		
		 // put the vector of messages back into the cookie
		 feedbackCookie.put(FEEDBACK_COOKIE_MESSAGES_KEY, existingMessages);
		
		 // save the cookie
		 cookieManager.saveCookie(feedbackCookie);
	 }
	
	 /**
	  * Static method to get a copy of the Vector of Exceptions from the Feedback cookie.  The cached
	  * Exception Vector is only cleared if the 'clearCachedExceptions' flag is passed as true.
	  * @param clearCachedExceptions
	  * @param state
	  * @return Vector - Vector of Exceptions (or null if none).
	  */    
	
	public static Vector getFeedbackCookieExceptions(boolean clearCachedExceptions, HTTPState state)
	{
		// Returns a shallow clone, so clearing the stored list afterwards does not empty the
		// caller's copy. Null means nothing was ever stored. A stored but emptied list returns an
		// empty Vector.
		ServletSessionCookieManager cookieManager = state.getCookieManager();
		ServletSessionCookie feedbackCookie = cookieManager.getCookie(FEEDBACK_COOKIE_NAME);
		Vector exceptions = (Vector) feedbackCookie.get(FEEDBACK_COOKIE_EXCEPTIONS_KEY);
		Vector exceptionCopy = null;
		if (exceptions != null)
		{
			exceptionCopy = (Vector) exceptions.clone();
			if (clearCachedExceptions)
			{
				exceptions.removeAllElements();
				feedbackCookie.put(FEEDBACK_COOKIE_EXCEPTIONS_KEY, exceptions);
				cookieManager.saveCookie(feedbackCookie);
			}
		}
		return exceptionCopy;
	}  
	
	 /**
	  * Static method to get a copy of the Vector of Messages from the Feedback cookie.  The cached
	  * Message Vector is only cleared if the 'clearCachedMessages' flag is passed as true.
	  * @param clearCachedMessages
	  * @param state
	  * @return Vector - Vector of Messages (or null if none).
	  */    
	public static Vector getFeedbackCookieMessages(boolean clearCachedMessages, HTTPState state)
	{
		// Works the same way as getFeedbackCookieExceptions, on the messages list.
		ServletSessionCookieManager cookieManager = state.getCookieManager();
		ServletSessionCookie feedbackCookie = cookieManager.getCookie(FEEDBACK_COOKIE_NAME);
		Vector messages = (Vector) feedbackCookie.get(FEEDBACK_COOKIE_MESSAGES_KEY);
		Vector messageCopy = null;
		if (messages != null)
		{
			messageCopy = (Vector) messages.clone();
			if (clearCachedMessages)
			{
				messages.removeAllElements();
				feedbackCookie.put(FEEDBACK_COOKIE_MESSAGES_KEY, messages);
				cookieManager.saveCookie(feedbackCookie);
			}
		}
		return messageCopy;
	} 
	
	/**
	 * Writes the template title and enabled/disabled state of the context object as table
	 * cells, if the context object is templated.
	 * @exception wt.util.WTException
	 */
	public void getTemplateDisplay(Properties props, Locale locale, OutputStream out) throws WTException 
	{
		String label = null;
		String title = null;

		PrintWriter unlocPw = TemplateOutputStream.getPrintWriter(out, locale);

		// The context object must implement Templateable for this cast to succeed; a null context
		// object is passed through and yields no output.
		Templateable currentTemplateable = (Templateable)getContextObj();

		TemplateInfo templateInfo = null;

		if (currentTemplateable != null)
	    {
    		templateInfo = currentTemplateable.getTemplate();
			if (templateInfo != null)
			{
			  if (templateInfo.isTemplated())
			  {
				title = WTMessage.getLocalizedMessage(RESOURCE, "6", null, locale);

				if (templateInfo.isEnabled())
					label = WTMessage.getLocalizedMessage(RESOURCE, "7", null, locale);
				else
					label = WTMessage.getLocalizedMessage(RESOURCE, "8", null, locale);
				unlocPw.println("      <TD ALIGN=RIGHT NOWRAP class=\"propTitle\">");
				unlocPw.println("      " + title + "&nbsp;&nbsp;&nbsp;");
				unlocPw.println("      </TD>");
				unlocPw.println("      <TD ALIGN=LEFT class=\"propValue\">");
				unlocPw.println("      " + label);
				unlocPw.println("      </TD>");

				unlocPw.flush();
			  }
			}

		}
	}

   /**
    * This method writes a String representation of the base Windchill
    * class that the ContextObj is of.
    * @param props java.Util.properties need not have any entries.
    * @exception WTException if there is trouble finding the Windchill type.
    */
	public void getBaseType(Properties props, Locale locale, OutputStream out) throws WTException 
	{
		PrintWriter unlocPw = TemplateOutputStream.getPrintWriter(out, locale);

      Persistable ctxObject = (Persistable) getContextObj();
			String className;
      Class objectsType;

      if( ctxObject == null ) {
         throw new WTException("DefaultTemplateProcessor.getBaseType: Invalid parameter.");
      }

			objectsType = ctxObject.getClass();
			className = objectsType.getName();

			//
			// The following loop sets 'className' to the category of WT class
			// the user chose.
			//
			while ( !className.equals("wt.doc.WTDocument") &&
			  !className.equals("wt.part.WTPart") &&
			  !className.equals("wt.projmgmt.admin.Project2") &&
              !className.equals("com.ptc.windchill.suma.npi.WTPartRequest") &&
			  !className.equals("wt.epm.EPMDocument") 
           )
			{
				objectsType = objectsType.getSuperclass();
				// getSuperclass returns null above Object, which is the only way this loop ends
				// without a match.
				if ( objectsType == null)
				{
					throw new WTException("DefaultTemplateProcessor.getBaseType: Invalid type class " +
						ctxObject.getClass().getName() + 
						" not a subtype of a supported type.");
				}
				className = objectsType.getName();
			}
			//
			// Only the standard Windchill types are handled.
			//
			String base_type = "WCTYPE|" + className;
			if (VERBOSE)
				System.out.println("base_type" + base_type);
			unlocPw.print(base_type);
			unlocPw.flush();
	           
	} 
   /**
    * Lets templates emit the same separator that server-side code uses to split joined messages.
    */
   public void getMessageSeparator(Properties props, Locale locale, OutputStream out) {
		PrintWriter unlocPw = getPrintWriter(out, locale);
		unlocPw.print(DefaultTemplateProcessor.MESSAGE_SEPARATOR);
		unlocPw.flush();
   }
	    
	/**
	* Gets the label of the passed in attributeName.  This is retrieved from the
	* label values present in the TC template for the object or overridden by the
	* values in the soft attribute report template table.
	*/
 	public void displayAttributeLabel(Properties props, Locale locale, OutputStream out) throws WTException {
		if (VERBOSE)
			System.out.println("Entered DefaultTemplateProcessor.displayAttributeLabel");
		
		String value = getAttributeLabelOrVal(DISPLAY_LABEL, props, locale, out);

		if(value != null){

			PrintWriter unlocPw = getPrintWriter(out, locale);

		    unlocPw.print(value);
		    unlocPw.flush();
        }
	}

	/**
	* Gets the value of the passed in attributeName.  This is retrieved from the
	* data values present in the soft attribute local cache object.
	*/
 	public void displayAttributeVal(Properties props, Locale locale, OutputStream out) throws WTException {
		if (VERBOSE)
			System.out.println("Entered DefaultTemplateProcessor.displayAttributeVal");
		
		String value = getAttributeLabelOrVal(DISPLAY_VALUE, props, locale, out);

		if(value != null){

			PrintWriter unlocPw = getPrintWriter(out, locale);

		    unlocPw.print(value);
		    unlocPw.flush();
        }
	}

	/**
	* Determines if the passed in attributeName is a model based or soft attribute.
	* Model based attributes are written directly; for soft attributes the requested
	* label or value is returned.
	*/
	private String getAttributeLabelOrVal(String pDisplayLabelOrValue, Properties props, Locale locale, OutputStream out) throws WTException {
		if (VERBOSE)
			System.out.println("Entered DefaultTemplateProcessor.getAttributeLabelOrVal()");

		String attributeName = null, retrievedValue = null;

		if (props != null) {
				attributeName = props.getProperty("attributeName");
		}

		if (VERBOSE)
			System.out.println("--- attributeName = " + attributeName);

		if (attributeName == null) {
				throw new WTException(
					"You must pass the argument \"attributeName\" to the Windchill script methods \"DefaultTemplateProcessor.displayAttributeLabel()\" and \"DefaultTemplateProcessor.displayAttributeVal()\"");
		}

		try {
				String className = "com.ptc.core.HTMLtemplateutil.server.processors.TypeInstanceAttributesService";

				Class typeInstanceAttributesServiceClass = Class.forName(className);
				Object typeInstanceAttributesServiceObject = typeInstanceAttributesServiceClass.newInstance();

			   String modelAttributeProtocol =  (String) typeInstanceAttributesServiceClass.getMethod("getModelBasedAttributeProtocol", (Class[]) null).invoke(typeInstanceAttributesServiceObject, (Object[]) null);

				if(attributeName.startsWith(modelAttributeProtocol)){
						//Write the model attribute label or value.
						props.setProperty("propertyName", attributeName.substring(modelAttributeProtocol.length()+1));
						if(pDisplayLabelOrValue.equals(DISPLAY_LABEL)){
								this.objectPropertyName(props, locale, out);
						}else{
								this.objectPropertyValue(props, locale, out);
						}
				}else{
						//Retrieve the soft attribute label or value.
   					String propKey = null;
						if(pDisplayLabelOrValue.equals(DISPLAY_LABEL))
								propKey = attributeName + "_displayName";
						else
								propKey = attributeName + "_displayValue";

						// The same Properties object is read again after the service call, so
						// values the service stores in the state's context properties are found
						// without another lookup.
						Properties tmpProps = getState().getContextProperties();
			
						retrievedValue = tmpProps.getProperty(propKey);
						// The service is run only on a cache miss, and only for this one
						// attribute, rather than for every attribute on each display.
						if (retrievedValue == null) {
								// Generate soft attributes again from the model based on the attribute name.
							Vector attrsVector = new Vector();
							attrsVector.add ( attributeName );
		
						ProcessorService typeInstanceAttributesServiceObject1 = (ProcessorService)typeInstanceAttributesServiceObject;
						// The state is set before the call so the service fills the same context
						// properties that are read below.
						typeInstanceAttributesServiceObject1.setState(this.getState());
						
								
							typeInstanceAttributesServiceClass.getMethod("getSoftAttributeLabelsAndValues", 
											new Class[]{Vector.class, Locale.class}).invoke(
												typeInstanceAttributesServiceObject1, 
												new Object[]{attrsVector, locale});
							retrievedValue = tmpProps.getProperty(propKey);
						}
						if(retrievedValue == null){
								System.out.println("--- could not retrieve label or value for attribute " + attributeName);
						}
				}
		} catch (ClassNotFoundException ex) {    
				System.out.println(ex.getMessage());
				if (VERBOSE)
					ex.printStackTrace();
		} catch (InstantiationException ex3) {
				System.out.println(ex3.getMessage());
				if (VERBOSE)
					ex3.printStackTrace();
		} catch (InvocationTargetException ex4) {
				System.out.println(ex4.getMessage());
				if (VERBOSE)
					ex4.printStackTrace();
		} catch (IllegalAccessException ex5) {
				System.out.println(ex5.getMessage());
				if (VERBOSE)
					ex5.printStackTrace();
		} catch (NoSuchMethodException ex6) {
				System.out.println(ex6.getMessage());
				if (VERBOSE)
					ex6.printStackTrace();
		}

		return retrievedValue;
	}

	/**
	 * Uses the TypeInstanceAttributesService class to retrieve the soft attributes indicated
	* by the passed in comma separated "attributeNames"
	*/
	public void getAttributes(Properties props, Locale locale, OutputStream out) throws WTException {

		if (VERBOSE)
			System.out.println("Entered DefaultTemplateProcessor.getAttributes()");
	
		String attrNames = null, attributeName=null;
		
		if(props != null){
            attrNames = props.getProperty("attributeNames");
		}
	
		if (VERBOSE)
			System.out.println("--- attributeNames = " + attrNames);
	
		if (attrNames == null) {
			throw new WTException("You must pass the argument \"attributeNames\" to the Windchill script method \"TypeInstanceAttribtueService.displayAttributes()\"");
		}
	
		StringTokenizer st = new StringTokenizer(attrNames, ",");
		Vector vector = new Vector();
		while(st.hasMoreTokens()){
			attributeName = st.nextToken();
			vector.add(attributeName);
		}
		
		try {
			String className = "com.ptc.core.HTMLtemplateutil.server.processors.TypeInstanceAttributesService";
			Class typeInstanceAttributesServiceClass = Class.forName(className);
			Object typeInstanceAttributesServiceObject = typeInstanceAttributesServiceClass.newInstance();
			// The state must be set before the reflective call so the service writes into this
			// request's context properties.
			ProcessorService typeInstanceAttributesServiceObject1 = (ProcessorService)typeInstanceAttributesServiceObject;
			typeInstanceAttributesServiceObject1.setState(this.getState());
		
			typeInstanceAttributesServiceClass.getMethod("getSoftAttributeLabelsAndValues", 
							new Class[]{Vector.class, Locale.class}).invoke(
								typeInstanceAttributesServiceObject1, 
								new Object[]{vector, locale});
		} catch (ClassNotFoundException ex) {
			System.out.println(ex.getMessage());
			if (VERBOSE)
				ex.printStackTrace();
		} catch (InstantiationException ex3) {
			System.out.println(ex3.getMessage());
			if (VERBOSE)
				ex3.printStackTrace();
		} catch (InvocationTargetException ex4) {
			System.out.println(ex4.getMessage());
			if (VERBOSE)
				ex4.printStackTrace();
		} catch (IllegalAccessException ex5) {
			System.out.println(ex5.getMessage());
			if (VERBOSE)
				ex5.printStackTrace();
		} catch (NoSuchMethodException ex6) {
			System.out.println(ex6.getMessage());
			if (VERBOSE)
				ex6.printStackTrace();
		}
	} 

	/**
	 * Writes the id of the "Check All" checkbox in "Display Attributes of object" and "Display attributes of collection".
	 * The id is written as "<id_prefix>_<action>".
	 */
	public void getCheckboxAllId(Properties props, Locale locale, OutputStream out) {
		try {
		    String idprefix = props.getProperty("idprefix");
		
		    if (idprefix == null) {
	            idprefix = "";
	        }
	
		    idprefix = getState().getContextProperties().getProperty("idprefix", idprefix);
		
	        idprefix = idprefix + "_" + getContextAction();
		    getPrintWriter(out, locale).print(idprefix);
			
		    getPrintWriter(out, locale).flush();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
}

/*
 * Builds the opening HTML tag and link attributes for an object shown in a template table cell,
 * choosing the kind of link from the object's type. startComponent unwraps attribute and tree-node
 * wrappers, then sends documents and other objects to getObjectLink, primary content to
 * getDataUrl, users to a mailto link, and URL content to a link with a target window. It then
 * wraps the result in the current tag and adds an ID. The tag field is instance state that a
 * render without a link clears and a render with a link restores. The two getVisualizationLink
 * overloads build viewer links through a helper each instance creates lazily, and the second one
 * caches a template in a static field shared by all instances.
 */
package wt.templateutil.components;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.FormatContentHolder;
import wt.content.URLData;
import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.fc.ObjectReference;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.httpgw.GatewayServletHelper;
import wt.part.WTPartAlternateLink;
import wt.part.WTPartSubstituteLink;
import wt.prefs.PreferenceHelper;
import wt.prefs.WTPreferences;
import wt.representation.Representable;
import wt.templateutil.processor.HTTPState;
import wt.templateutil.processor.PageContext;
import wt.templateutil.table.TreeTableNode;
import wt.templateutil.table.WTAttribute;
import wt.util.WTException;
import wt.wvs.VisualizationHelperFactory;
import wt.wvs.VisualizationHelperIfc;

public
class PDMLinkDefaultLinkComponent extends DefaultLinkComponent {



	 /**
	  * Element name written before the link attributes; startComponent sets it to "" when no link
	  * is built and back to "A" on the next render that builds one.
	  */
	 private String tag = "A";


        private static String ID = ".ID";
        private static String PRODUCTSTRUCTURETABLE_ID = "ProductStructureTable";
        public static final String ROOT_FOR_PREFERENCE  = "/wt/part";
        private static final String DISPLAY_PRODUCT_VIEW_LINK_PREFERENCE = "display_product_view_link";
        /**
         * Evaluates to "true", so the product view preference counts as enabled when it has no
         * stored value.
         */
        private static final String TRUE_STRING = new Boolean(true).toString();
        /**
         * Shared by both getVisualizationLink overloads; getObjectLink creates its own factory
         * instead.
         */
        private static ReferenceFactory rf = new ReferenceFactory();
        VisualizationHelperFactory visualizationHelperFactory = null;
        VisualizationHelperIfc visualizationHelper = null;
        /**
         * Static, so the first WVS-enabled call to the locale overload fixes the template, in that
         * call's locale, for every instance.
         */
        private static String visualizationLinkTemplate = null;


		/**
		 * Returns a leading space followed by "<TAG attributes>" with an ID inserted, or just " "
		 * when no link applies; for example, a user with email a@b gives " <A href="mailto:a@b">"
		 * before insertID runs.
		 */
		public String startComponent(Object targetedObject, Properties props, OutputStream os, Locale l) {



			 StringBuffer sb = new StringBuffer(50); //empty string
			 String link = null;

			 sb.append(" ");
			 int level = 0;
              Object contextObj = null;
			 // look up the context object of the page
       		 String key = props.getProperty("PageContext");
		     HTTPState httpstate = null;
     	     // The context object is set only when props name a PageContext key that has a
     	     // registered context; otherwise it stays null, and ApplicationData is then handled by
     	     // the final object-link branch.
     	     if(key != null && PageContext.getContext(key) != null) {
 	 			httpstate = (HTTPState)PageContext.getContext(key).get("HTTPSTATE");
 	 			contextObj = httpstate.getContextObj();
			 }
			 Object enterpriseObject = targetedObject;
   			 // An attribute cell links to the object that owns the attribute, not to the attribute
   			 // wrapper.
   			 if (enterpriseObject instanceof WTAttribute)
            	enterpriseObject = ((WTAttribute)enterpriseObject).getSource();
			 // Check to see if this is a WTTreeNodeObject or not.
  		     if (enterpriseObject instanceof TreeTableNode) {
      	 	 	if (((TreeTableNode)enterpriseObject).getParent() == null) { // only series components have nulls as parent nodes.
      	    		level = Integer.parseInt("1"); // series nodes are 1 level deep
      		 	}
      		 	// From here on, a tree row is handled as the central object it represents.
      		 	enterpriseObject = TreeTableNode.getCentralObject((TreeTableNode)enterpriseObject);
      		 }


			    if (enterpriseObject instanceof WTDocument) {
					link = getObjectLink(enterpriseObject, os,l);
			    }else
			    if (enterpriseObject instanceof FormatContentHolder) {

			    	wt.content.ContentItem cItem  = null;
                    try {
                    // A failed content lookup is ignored, which leaves cItem null so the holder
                    // falls back to an object-properties link.
                    cItem  = (wt.content.ContentItem)getPrimary((FormatContentHolder)enterpriseObject);
                    } catch (WTException e){ }

					// EPM documents never get a link, even when they have primary content, so
					// their tag is cleared below.
					if ( enterpriseObject instanceof EPMDocument){

						link = null;
					} else if (cItem != null ){
						link = getDataUrl((FormatContentHolder)enterpriseObject, cItem, os,l);
			    	} else {
						link = getObjectLink(enterpriseObject,os,l);
			   		}
				} else if (enterpriseObject instanceof Representable) {
					link = getObjectLink(enterpriseObject, os,l);
		  		} else if (enterpriseObject instanceof wt.org.WTUser) {
				    wt.org.WTUser user = (wt.org.WTUser) enterpriseObject ;
					try {
			   			// A null email leaves link null and no tag is written; an empty email
			   			// leaves link as "", which still produces a bare "<A >" tag with no href.
			   			link = user.getEMail();
						if (link != null && !link.equals(""))
						link = "href=\"mailto:"+escapeAttribute(link)+"\"";
					} catch ( wt.util.WTException e) {
						e.printStackTrace();

		    }
		}else
               if (enterpriseObject instanceof ApplicationData &&   contextObj instanceof ContentHolder   )
                {
 				   // Application data is linked only when the page's context object is the content
 				   // holder that owns it.
 				   link = getApplicationDataLink((ApplicationData)enterpriseObject, (ContentHolder)contextObj, os,l);
                


                }else if (enterpriseObject instanceof URLData) {
				   // The escaped URL location also serves as the target window name, so each
				   // distinct URL opens in its own named window.
				   link = getURLDataLink((URLData)enterpriseObject,  os,l) + " target=\"" +  escapeAttribute(((URLData)enterpriseObject).getUrlLocation()) + "\""  ;

	   			}  else {
		 			link = getObjectLink(enterpriseObject,os,l);
		}

     if (link != null){
			// Restores the default tag after an earlier render of this instance cleared it.
			if ("".equals(getTag())) {
				setTag("A");
			}
			sb.append("<");
			sb.append(getTag());
            sb.append(" ");
			sb.append(link);
			sb.append(">");
			} else	{
                // Clearing the tag changes this instance until a later rendering by the same
                // instance builds a link again.
                setTag("");
			}


			   String result = sb.toString();

         if (link != null) {

	         	// The ID is derived from this component's ID and the object, but a TrailID
	         	// property overrides it; it is stored with setID before insertID is applied.
	         	String ID = getIDForLink(getID(), enterpriseObject);
		 		String id = props.getProperty("TrailID");

				if (id != null) {
	   	 			ID = id;
				}
				setID(ID);
				result = insertID(result);
		}
			    return result;
		}





	   /**
	    * Any other content item type returns "", which is not null, so startComponent still writes
	    * a bare tag.
	    */
	   protected String getDataUrl(ContentHolder contentHolder, ContentItem content, OutputStream os, Locale l){
	   	if ( content instanceof ApplicationData )
	   	 {
 			return ( getApplicationDataLink((ApplicationData) content, contentHolder, os,l ) );
	   	 }
	   	else if (content instanceof URLData) {
 			return ( getURLDataLink((URLData)content, os,l));
		 }
	    	 else
	     	 return ("");
	    }









   /**
    * Returns the first element of the helper's product view and thumbnail HTML only when the
    * /wt/part preference display_product_view_link is true and WVS is enabled; otherwise it
    * returns "", and any helper failure prints the stack trace and also returns "".
    */
   public String getVisualizationLink(Persistable persistable) throws WTException
   {



       String globalPrefEnabled = getPreference(DISPLAY_PRODUCT_VIEW_LINK_PREFERENCE, TRUE_STRING);
                try {
      String thumbNailAndInfoForView[] = new String[2];

      if (Boolean.valueOf(globalPrefEnabled).booleanValue() && getVisualizationHelper().isWVSEnabled()  ) {

        WTReference persistableRef = rf.getReference(persistable);
        return getVisualizationHelper().getPartStructurePVandViewThumbnailLinkHTML(persistableRef)[0];
       }
                } catch (ClassNotFoundException e) {
      e.printStackTrace();
      return "";
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      return "";
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
      return "";
    } catch (InvocationTargetException e) {
      e.printStackTrace();
      return "";
    } catch (IOException e) {
      e.printStackTrace();
      return "";
    } catch (WTException e) {
      e.printStackTrace();
      return "";
    }
    return "";
  }

  /**
   * Builds a JavaScript call by appending the object's quoted reference string to the cached
   * template, giving template('refString'); it returns "" when WVS is disabled or a helper call
   * fails.
   */
  public String getVisualizationLink(Persistable persistable, Locale locale) throws WTException
  {
      String visualizationLinkText= "";

      try {

      if ( visualizationLinkTemplate == null) {
        // While WVS is disabled the template stays null, so the lookup is attempted again on every
        // call.
        if ( getVisualizationHelper().isWVSEnabled() ) {
          String visualizationFormHTMLWithJSfunction[] = getVisualizationHelper().getPartStructureFormHTML( null, new java.lang.Integer(-1), new java.lang.Integer(-1),  locale );   //Passing invalid referece data object id (to avoid launching iframe before object is known result value)
          visualizationLinkTemplate = visualizationFormHTMLWithJSfunction[2]; //cache this only once
        }
      }

       if ( visualizationLinkTemplate != null ) {
         // The reference is built from the persistent object identifier and quoted as a single
         // JavaScript string argument.
         String jsObjId = rf.getReferenceString(ObjectReference.newObjectReference(persistable.getPersistInfo().getObjectIdentifier()));
         visualizationLinkText = visualizationLinkTemplate + "('" + jsObjId + "')";
       }
      } catch (ClassNotFoundException e) {
          e.printStackTrace();
      } catch (IllegalAccessException e) {
          e.printStackTrace();
      } catch (NoSuchMethodException e) {
          e.printStackTrace();
      } catch (InvocationTargetException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      } catch (WTException e) {
          e.printStackTrace();
      }

          return visualizationLinkText;

  }





    /**
   * overridden to pass in WTPartAlternateLinks and
   * WTPartSubstituteLinks as appropriate
   */
  public String getObjectLink(Object targetedObject, OutputStream os, Locale l) {
    Properties p2 = new Properties();
    String url = null;
    String action = "ObjProps";

    try {
      if (p2 == null) {
        p2 = new Properties();
      }
      // p2 is always empty at this point, so params starts empty and the action is always
      // ObjProps.
      HashMap params=new HashMap(p2);

      // in SM cases we do not have enough information from the model to render
      // the relationship between a partMaster and the parts in it
      // in these cases the targetedObject may be a WTPartAlternateLink or
      // a WTPartSubstituteLink instead of a WTPart depending on the request
      // (of course, we lose the knowledge that a standard part comes from an alternate
      // standard part or older revision in a substitutable context, but that's ok)
	 if (p2.get("action") == null) {
          params.put("action", action);
      }

      if (targetedObject != null) {
        if (targetedObject instanceof WTPartAlternateLink) {
          // The link row is replaced by the object returned from getAlternates or getSubstitutes,
          // so the page opens that object instead of the link.
          targetedObject = ((WTPartAlternateLink)targetedObject).getAlternates();
        } else if (targetedObject instanceof WTPartSubstituteLink) {
          targetedObject = ((WTPartSubstituteLink) targetedObject).getSubstitutes();
        }

        ReferenceFactory rf2 = new ReferenceFactory();
        String roid = null;

          // The target must be Persistable; any other type fails the cast, and that exception is
          // not caught here.
          roid = rf2.getReferenceString(rf2.getReference((Persistable) targetedObject));

        params.put("oid", roid);
      }

      url = GatewayServletHelper.buildAuthenticatedHREF(getURLFactory(), "wt.enterprise.URLProcessor", "URLTemplateAction", null, params);
    } 
	catch (WTException e) {
		 e.printStackTrace();
    }
    //to fix javascript launching, the javascript commands must be enclosed in
    // ""
    url = "javascript:launchOnTopWindow('" + url +"')";
    StringBuffer sb = new StringBuffer(50);
    sb.append(" href=\"");
    sb.append(url);
    sb.append("\"");



    return sb.toString();
  }













 	/*
	* true when the component is rendered in the product structure table
	*/

    private boolean useConfigSpec (Properties props) {
		 // Reads the ".ID" property and compares it to ProductStructureTable ignoring case; a
		 // missing property gives false.
		 String key = props.getProperty(ID);
		 boolean  returnValue = false;
		 if (key != null) {
		 	if (key.equalsIgnoreCase(PRODUCTSTRUCTURETABLE_ID)) {
		 		returnValue = true;
		}
		 }
		return returnValue;

	}


   /**
    * Creates the factory and helper once per instance; reflection and IO failures pass to the
    * callers, which catch them and return "".
    */
   private VisualizationHelperIfc getVisualizationHelper() throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IOException, IllegalAccessException {

    if (visualizationHelper == null) {
      visualizationHelperFactory = new VisualizationHelperFactory();
      visualizationHelper = visualizationHelperFactory.getHelper();
    }
    return visualizationHelper;
  }








	public String getTag() {
		return tag;
	}

	/**
	 * Replaces &, <, >, double quote and single quote with entities so the value can sit inside a
	 * quoted attribute; for example, a"b becomes a&quot;b, and null stays null.
	 */
	private static String escapeAttribute(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	public void setTag(String tag) {
		this.tag = tag;
	}


    protected String getPreference(String path, String key, String dfault) {
        WTPreferences wtpreferences = (WTPreferences) WTPreferences.root();
        WTPreferences wtpreferences1 = (WTPreferences) wtpreferences.node(path);
        // The context mask is set before the read so the value is resolved for the current
        // preference context; dfault is returned when the key has no value.
        wtpreferences1.setContextMask(PreferenceHelper.createContextMask());
        return	wtpreferences1.get(key, dfault);
    }


    protected String getPreference(String key, String dfault) {
        return getPreference(ROOT_FOR_PREFERENCE, key, dfault);
    }







     /**
      * Returns the first content item in the PRIMARY role, or null when the query result is null
      * or empty.
      */
     private ContentItem getPrimary(FormatContentHolder formatcontentholder)
        throws WTException
    {
        ContentItem contentitem = null;
        QueryResult queryresult = ContentHelper.service.getContentsByRole(formatcontentholder, ContentRoleType.PRIMARY);
        if(queryresult != null)
        {
            ObjectVectorIfc objectvectorifc = queryresult.getObjectVectorIfc();

          
           contentitem = (ContentItem)(objectvectorifc.isEmpty() ? null : objectvectorifc.firstElement()); 
        }
        return contentitem;
    }





}

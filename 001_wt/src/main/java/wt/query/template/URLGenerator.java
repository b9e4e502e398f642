package wt.query.template;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.httpgw.URLFactory;
import wt.org.OrganizationServicesManager;
import wt.org.WTUser;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTProperties;

public class URLGenerator {

	// tags
	public final static String TYPE = "type";
	public final static String OBJECT_ID = "objectId";
	public final static String BRANCH_ID = "branchId";
	public static final String EMAIL	= "email";

	// attributes
	public static final String HREF		= "href";

	//Hardcoded tag names - due to multi depth Hyperlinks
	public static final String NAVIGATION_OID = "navigation" + TableModelSAXSource.META_SEPARATOR_STRING + OBJECT_ID;
	public static final String NAVIGATION_BRANCHID = "navigation" + TableModelSAXSource.META_SEPARATOR_STRING + BRANCH_ID;
	public static final String NAVIGATION_TYPE = "navigationtype";

	public static final String MAILTO ="mailto:";

	private static final String INFO_PAGE_PATH;

	static {
		String defaultProp = "app/#ptc1/tcomp/infoPage";
		String infoPageProp;
		try {
			infoPageProp = WTProperties.getLocalProperties().getProperty("wt.query.template.infoPagePath", defaultProp);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}

		INFO_PAGE_PATH = infoPageProp;
	}

	/**
	*  @param list The NodeList for the <result> element of the XML.
	*  @param anchorNodes The NodeList whose first node carries the link attributes.
	*  @return The URL for the items.
	**/
	public static String genURL (NodeList list, NodeList anchorNodes)	{
		// The literal "null" is returned when any step fails, so callers always get a string.
		String result = "null";
		try {
			// Only the first anchor node is read; an empty list raises an exception, which is
			// logged and yields "null".
			final NamedNodeMap atts = anchorNodes.item(0).getAttributes();
			AttributesWrapper aw = new AttributesWrapper() {
				@Override
				public String getValue(String qname) {
						Node val = atts.getNamedItem(qname);
						return val == null ? null : val.getNodeValue();
				}
			};

			result = generateHref(null, aw);
		}
		catch( Exception x ) {
				x.printStackTrace();
		}
		return result;
	}

	public static String genURL(URLGenerator ug, NodeList list, NodeList anchorNodes) {
		return URLGenerator.genURL(list, anchorNodes);
	}

	public static String generateHref(String codeBase, AttributesWrapper aw) throws Exception {
		String uri = aw.getValue(HREF);
		// Precedence: an explicit href wins, then an email mailto, then a URL derived from the
		// object type and ids.
		if (uri == null) {
			String val = aw.getValue(EMAIL);
			if (val != null) {
					uri = MAILTO + val;
			}
		}

		if(uri == null) {

			String classname = aw.getValue(URLGenerator.TYPE);
			if (classname == null){
					// The fallback key is "navigationtype", not NAVIGATION_TYPE with "$$",
					// matching the displayed navigation column name.
					classname = aw.getValue(TableModelSAXSource.NAVIGATION_TYPE_COLUMN);
			}

			if(classname != null)	{
				Class theClass = Class.forName(classname);

				String oid = aw.getValue(URLGenerator.OBJECT_ID);
				if (oid == null) {
					oid = aw.getValue(NAVIGATION_OID);
				}
				// A missing object id becomes -1; a non-numeric one throws NumberFormatException
				// to the caller.
				long objectId = oid == null ? -1 : Long.parseLong(oid);

				if( WTUser.class.isAssignableFrom(theClass) )	{
						//User - generate and return the mailto URL using the email address
						uri = genMailToHref(classname, objectId);
				}
				else if ( ApplicationData.class.isAssignableFrom(theClass) ) {
					// App Data - generate a URL to actually view, NOT the Info*Page
					uri = genAppDataHref(classname, objectId);
				}

				else	{
					String branchId;
					branchId = aw.getValue(URLGenerator.BRANCH_ID);
					if (branchId == null) {
						branchId = aw.getValue(NAVIGATION_BRANCHID);
					}
					// A branch id marks a version reference (VR); without one an object reference
					// (OR) is built from the oid.
					if (branchId == null) {
						//No Branchid (null) - therefore it's an Object
						uri = genObjectHref(codeBase, classname, oid);
					}
					else {
						//BranchId - it's a Version
						uri = genVersionHref(codeBase, classname, branchId);
					}
				}
			}
		}


		return uri;
	}

	/**
	*  @param classname the java classname for the type of object
	*  @param id the object id, or the branch id for a version
	*  @param isObjectReference <code>true</code> for an object reference,
	*  <code>false</code> for a version reference
	**/
	 public static String buildInfoPageURL (String classname, String id, boolean isObjectReference) {
		StringBuffer buff = new StringBuffer();
		buff.append(INFO_PAGE_PATH).append("?oid=");

		boolean isVersion = !isObjectReference;

		// "%3A" is the URL-encoded ':', so the oid parameter reads e.g. "OR:classname:123" once
		// decoded.
		buff.append(isVersion ? "VR" : "OR").append("%3A");   // object=OR, version=VR
		buff.append(classname).append("%3A").append(id).append("&u8=1");

		return buff.toString();
	}

	 private static String buildInfoPageURL(String codeBaseURI, String classname, String id, boolean isObjectReference) {
		 String uri = buildInfoPageURL(classname, id,isObjectReference);
		 // Without a code base the relative path is resolved by URLFactory; if that fails, the
		 // unresolved relative path is returned.
		 if (codeBaseURI == null) {
			 try {
				 uri = (new URLFactory().getHREF(uri)).toString();
			 } catch (WTException e) {
				 e.printStackTrace();
			 }
		 }
		 else {

			StringBuffer buff = new StringBuffer();
			buff.append(codeBaseURI);
			buff.append("/").append(uri);
			uri = buff.toString();
		 }
		 return uri;
	 }
	
	public static String genAppDataHref(String appDataClassName, long applicationDataId ) throws Exception {
		ObjectIdentifier auditApplicationDataId = ObjectIdentifier.newObjectIdentifier(Class.forName(appDataClassName), applicationDataId );
		ApplicationData ad = (ApplicationData)PersistenceHelper.manager.refresh(auditApplicationDataId);

		// The content item refers to its holder (the holder-to-content relation of this build).
		// If the application data has no content holder, this line throws NullPointerException.
		ContentHolder ch = (ContentHolder)ad.getHolderReference().getObject();

		String url = null;
		try {
			url = ad.getViewContentURL(ch).toString();
		} catch ( Exception e ) {
			url = "null";
		}
		return url;
	}

	private static String genMailToHref(String classname, long id) throws Exception  {
		//generate and return the mailto URL using the email address
		ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(Class.forName(classname), id);
		OrganizationServicesManager usrMgr = ServiceFactory.getService(OrganizationServicesManager.class);
		WTUser user = (WTUser) usrMgr.getPrincipal(oid);
		// The literal "null" string, not a mailto, is returned when the user has no address.
		if (user.getEMail() == null) {
			return "null";
		} else {
			return MAILTO + user.getEMail();
		}
	}

	private static String genVersionHref(String codeBase, String classname, String branchId) {
		return buildInfoPageURL(codeBase, classname, branchId,false);
	}

	private static String genObjectHref(String codeBase, String classname, String id) {
		return buildInfoPageURL(codeBase, classname, id, true);
	}

	public static interface AttributesWrapper {
		public String getValue(String qname);

	}
}

package wt.wvs;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.admin.DomainAdministered;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.FormatContentHolder;
import wt.content.URLData;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.facade.EPMCommonFacade;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.WTSet;
import wt.fv.FvServerHelper;
import wt.httpgw.URLFactory;
import wt.identity.IdentityFactory;
import wt.intersvrcom.Site;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipal;
import wt.part.WTPart;
import wt.part.WTPartHelper;
import wt.part.WTPartMaster;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.representation.Representable;
import wt.representation.RepresentationHelper;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.ufid.UfidException;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.Mastered;
import wt.vc.config.ConfigHelper;
import wt.vc.config.LatestConfigSpec;
import wt.viewmarkup.AssemblyFeatureBitmask;
import wt.viewmarkup.DerivedImage;
import wt.viewmarkup.Fidelity;
import wt.viewmarkup.MarkUp;
import wt.viewmarkup.MultiFidelityDerivedImage;
import wt.viewmarkup.ViewMarkUpHelper;
import wt.viewmarkup.Viewable;
import wt.viewmarkup.WTMarkUp;
import wt.viewmarkup.multiFidelityDerivedImageLink;

/**
 * Builds diagnostic text about Windchill objects, as plain lines or as HTML with links to
 * listcontent.jsp. It implements RemoteAccess so that getContents and getAcl, when called on a
 * client, can be re-invoked on the method server by name.
 */
public final class WVSLoggerHelper implements RemoteAccess {

	private static final WVSLogger logger = WVSLogger.getLogger(WVSLoggerHelper.class);

	/** A diagnostic flag indicating whether this code is running in 
	 * a server or client. */
	static final boolean SERVER = RemoteMethodServer.ServerFlag;

	private static RemoteMethodServer rms = null;

	/** Name of the System-defined property for the new line character for the local OS */
	private static final String newline = System.getProperty("line.separator");

	/** Name of wvs class housing reflected helper methods, which is used for EDDX support. */
	private final static String STRUCTURE2_FQCN = "com.ptc.wvs.server.util.Structure2";

	/** Name of method in wvs class that reads in the file id header from an EDDX file. */
	private final static String ED_FILE_ID_READ_METHOD_NAME = "getEDFileIdHeader";
	
	/** Cache of the retrieved file id method from wvs.  */
	private static Method ED_FILE_ID_READ_METHOD = null;
	
	
	/**
	 * Get the names and download links for all of the content on a particular content holder. 
	 * 
	 * @param holder the content holder
	 * @return string containing the names and download links separated by new line characters
	 */
	public static String getContents(ContentHolder holder) {
		return getContents(holder, false);
	}
	
	/**
	 * Get the names and download links for all of the content on a particular content holder. 
	 * 
	 * @param holder the content holder
	 * @param buildLinks flag indicating whether to build names as links or plain text
	 * @return string containing the names and download links separated by new line characters
	 */
	public static String getContents(ContentHolder holder, boolean buildLinks) {
		
		StringBuffer result = new StringBuffer("");

		String name = "";
		String link = null;
		
		// The session id is read before the client/server split, but it is only used in the server
		// branch when links are built.
		String sessionId = SessionContext.getContext().getSessionId();
		
		if (holder == null) {
			return result.toString();
		}

		try {
			// On a client, the call is forwarded to the method server by name. The argument types
			// must match this two-argument overload, or a different method would be looked up. The
			// remote result gets one extra newline appended.
			if (!SERVER) {
				WTContext.init((String[]) null);
				rms = RemoteMethodServer.getDefault();
				Class argTypes[] = { ContentHolder.class, boolean.class };
				Object args[] = { holder , new Boolean(buildLinks) };
				String retString = (String) rms.invoke(
						"getContents",
						WVSLoggerHelper.class.getName(),
						null,
						argTypes,
						args);

				result.append(retString + newline);
				return result.toString();
			}

			// The holder is reloaded with its contents. getPrimary and getContentList read from
			// this returned object, not from the argument.
			ContentHolder content = ContentHelper.service.getContents(holder);

			if( content instanceof FormatContentHolder ) {
				ContentItem primary = ContentHelper.getPrimary( (FormatContentHolder) content );
				if( primary instanceof ApplicationData ) {
					ApplicationData ad = (ApplicationData) primary;
					if( buildLinks ) {
						link = ContentHelper.getDownloadURL(content, ad).toString();
						// Same session-id splice as for secondary content: each '?' gains a
						// "/WTSessionId.<id>" prefix. It is skipped when the session id is null or
						// empty.
						if (sessionId != null && sessionId.length() > 0) {
							link = link.replace("?",
									"/WTSessionId." + sessionId + "?");
						}
					}

					//Note that it is assumed here there is only one primary
					//content per EPMDocument.
					String legPart = null;
					// For EPM documents, the line shows the stored file name followed by the
					// facade's derived content name. Only the derived name becomes the link text.
					if( holder instanceof EPMDocument ) {
						String derivedName = EPMCommonFacade.getFacade().getContentName( (EPMDocument) holder, ad );
						if( link != null ) {
							legPart =  escapeHtml(ad.getFileName()) +"/" +
								"<a href=\"" + escapeHtml(link) + "\">" +
								escapeHtml(derivedName) + "</a>";
						}
						else {
							legPart = ad.getFileName() +"/" + derivedName;
						}
					}
					else {
						if( link != null ) {
							legPart = "<a href=\"" + escapeHtml(link) + "\">" + escapeHtml(ad.getFileName()) + "</a>";
						}
						else {
							legPart = ad.getFileName();
						}
					}
					// For example: "CONTENT/<item>: PRIMARY, a.prt/A.PRT, 1024 bytes". The
					// file-vault site name and identity are appended when a site is found.
					name = "CONTENT/" + ad.toString() + ": " + ad.getRole().toString() + ", " + legPart + ", " + ad.getFileSize() + " bytes";
					
					Site site = FvServerHelper.findSite(ad);
					if (site != null) {
						result.append(name + ", " + site.getName() + "/" + site.toString() + newline);
					} else {
						result.append(name + newline);
					}
				} 
				else if( primary instanceof URLData ) {
					URLData ad = (URLData) primary;
					String displayLink = ad.getUrlLocation();
					if( buildLinks ) {
						displayLink =  
							"<a href=\"" + escapeHtml(displayLink) + "\">" + escapeHtml(displayLink) + "</a>";
					}
					name = "URLDATA/" + ad.toString() + ":" + ad.getRole().toString() + ", " + displayLink + ", " + ad.getDisplayName();
					result.append(name + newline);
				}
			}
			
			Vector vContents = ContentHelper.getContentList(content);
			if (!vContents.isEmpty()) {
				for (int i = 0; i < vContents.size(); i++) {
					ContentItem item = (ContentItem)vContents.elementAt(i);
					String displayName = "";
					if( item instanceof ApplicationData ) {
						ApplicationData ad = (ApplicationData) item;
						String fileName = ad.getFileName();
						if( buildLinks ) {
							link = ContentHelper.getDownloadURL(content, ad).toString();
							// String.replace swaps every '?', not just the first. For example,
							// ".../x?u=1" becomes ".../x/WTSessionId.abc?u=1". A URL with no '?'
							// is left unchanged.
							if (sessionId != null && sessionId.length() > 0) {
								link = link.replace("?",
										"/WTSessionId." + sessionId + "?");
							}
							displayName = "<a href=\"" + escapeHtml(link) + "\">" + escapeHtml(fileName) + "</a>";
						}
						else {
							displayName = fileName;
						}
						
						String edFileId = null;
						// The header is read from the stored file itself, so it is only attempted
						// when the session has DOWNLOAD access. Without that access the line
						// simply has no "(id)" suffix.
						if (AccessControlHelper.manager.hasAccess(content, AccessPermission.DOWNLOAD)) {
							edFileId = getEDFileIdHeader(ad);
						}
						// Both null and the "" returned for non-ED roles leave the display name
						// unchanged. The id is escaped only when the output is HTML.
						if (null != edFileId && !edFileId.isEmpty()) {
							displayName += " (" + (buildLinks ? escapeHtml(edFileId) : edFileId) + ")";
						}
										
						name = "CONTENT/" + ad.toString() + ": " + ad.getRole().toString() + ", " + displayName + ", " + ad.getFileSize() + " bytes";
						
						Site site = FvServerHelper.findSite(ad);
						if (site != null) {
							result.append(name + ", " + site.getName() + "/" + site.toString() + newline);
						} else {
							result.append(name + newline);
						}
					}
					else if( item instanceof URLData ) {
						URLData ad = (URLData) item;
						String displayLink = ad.getUrlLocation();
						if( buildLinks ) {
							displayLink =  
								"<a href=\"" + escapeHtml(displayLink) + "\">" + escapeHtml(displayLink) + "</a>";
						}
						name = "URLDATA/" + ad.toString() + ":" + ad.getRole().toString() + ", " + displayLink + ", " + ad.getDisplayName();
						result.append(name + newline);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Unexpected exception", e);
		}
		return result.toString();
	}
	
	/**
	 * Encodes text for inclusion in HTML content or attribute values.
	 * @param text the text to encode
	 * @return the encoded text, or null if the input is null
	 */
	private static String escapeHtml( String text ) {
		// Null passes through, so callers can escape optional values without a check.
		if( text == null ) {
			return null;
		}
		// Escapes the five HTML-significant characters. For example, a<b & "c" becomes a&lt;b
		// &amp; &quot;c&quot;.
		StringBuilder sb = new StringBuilder(text.length());
		for( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt(i);
			switch( c ) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the file id header for a particular content item or an empty string
	 * if the content item is not in one of the ProductView ED roles.
	 * 
	 * @param applicationData the content item
	 * @return the file id header, or an empty string
	 */
	private static String getEDFileIdHeader( ApplicationData applicationData ) {
		String fileIdHeader = "";
		ContentRoleType role = applicationData.getRole();
		// Only the three ProductView ED roles are read. Any other role returns "" without opening
		// a content stream.
		if( ContentRoleType.PRODUCT_VIEW_ED.equals(role)
				|| ContentRoleType.PRODUCT_VIEW_EDP.equals(role)
				|| ContentRoleType.PRODUCT_VIEW_EDM.equals(role) ) {
			try {
				Method readMethod = getEDFileIdHeaderReadMethod();
				if( readMethod != null ) {
					InputStream is = ContentServerHelper.service.findContentStream( applicationData );
					if( is != null ) {
						// The reflected method is static, hence the null target. Its result must
						// be a String or the cast throws; that exception is caught and logged
						// below, and the empty default is returned.
						fileIdHeader = (String) readMethod.invoke(null, is);
					}
				}
			}
			catch( Exception ex ) {
				logger.error(ex);
			}
		}
		return fileIdHeader;
	}

	/**
	 * Gets the method used to read the EDDX file id header from the
	 * input stream passed in.
	 * @return reflected EDDX file header ID read method
	 */
	private static Method getEDFileIdHeaderReadMethod() {
		if( ED_FILE_ID_READ_METHOD == null ) {
			// Double-checked lookup keyed on a class-wide constant, so the reflective search
			// normally runs once. If loading fails, the field stays null and the lookup is tried
			// again on the next call; callers then treat null as "no header".
			synchronized( STRUCTURE2_FQCN ) {
				if( ED_FILE_ID_READ_METHOD == null ) {
					try {
						// The class is loaded by name, so this file compiles and runs without it
						// on the classpath. When it can't be loaded or lacks the method,
						// getEDFileIdHeader returns an empty string.
						Class structureClass = Class.forName( STRUCTURE2_FQCN );
						ED_FILE_ID_READ_METHOD = structureClass.getMethod( ED_FILE_ID_READ_METHOD_NAME, new Class[] { java.io.InputStream.class } );
					}
					catch( Exception ex ) {
						logger.error(ex);
					}
				}
			}
		}
		return ED_FILE_ID_READ_METHOD;
	}
	
	/**
	 * Get the access control log file for a particular content holder. 
	 * 
	 * @param object the object
	 * @return string containing the log file
	 */
	public static String getAcl(AccessControlled object) {
		StringBuffer result = new StringBuffer("");

		if (object == null) {
			return result.toString();
		}

		try {
			// Read access gates the detail listing. Without it, only the user and the "false" line
			// are returned.
			if (SERVER) {
				WTPrincipal pr = SessionHelper.manager.getPrincipal();
				result.append("ACL Current User : " + pr.getName() + newline);

				if (AccessControlHelper.manager.hasAccess(object,
						AccessPermission.READ)) {
					result.append("ACL Read Access : true" + newline);
					ArrayList details = AccessControlServerHelper.manager
							.logAccessDetails(pr, object);
					for (int i = 0; i < details.size(); i++) {
						result.append((String) details.get(i) + newline);
					}
				} else {
					result.append("ACL Read Access : false" + newline);
					return result.toString();
				}
			} else {
				// The client path forwards to the server overload, and the remote result gets one
				// extra newline appended.
				WTContext.init((String[]) null);
				rms = RemoteMethodServer.getDefault();
				Class argTypes[] = { AccessControlled.class };
				Object args[] = { object };
				String retString = (String) rms.invoke(
						"getAcl",
						WVSLoggerHelper.class.getName(),
						null,
						argTypes,
						args);

				result.append(retString + newline);
				return result.toString();
			}
		} catch (Exception e) {
			logger.error("Unexpected exception", e);
		}

		return result.toString();
	}
	
	/**
	 * Get general information about a particular persistable object. 
	 * 
	 * @param object the persistable
	 * @return string containing the information separated by new line characters
	 */
	public static String getGeneralInfo(Persistable object) {
		return getGeneralInfo(object, false);
	}
	
	/**
	 * Get general information about a particular persistable object. 
	 * 
	 * @param object the persistable
	 * @param buildLinks flag indicating whether to build hyperlinks instead of plain text
	 * @return string containing the information separated by new line characters
	 */
	public static String getGeneralInfo(Persistable object, boolean buildLinks) {
		StringBuffer result = new StringBuffer("");

		// The object must not be null, because its identity, class and persist info are read with
		// no check.
		String display = IdentityFactory.getDisplayIdentity(object).toString();
		String className = object.getClass().getName();
		String objectString = object.toString();
		
		result.append("GENERALINFO Display Identity : " + display + newline);
		result.append("GENERALINFO Class Name : " + className + newline);
		if( object instanceof DomainAdministered ) {
			result.append("GENERALINFO Admin Domain : " + ((DomainAdministered) object).getDomainRef() + newline);
		}
		// A UFID failure is logged, and the remaining lines are still produced.
		if (Federatable.class.isInstance(object)) {
			try {
				Federatable fObject = (Federatable) object;
				Ufid ufid = FederatableServerHelper.service.getUfid(fObject);
				if (ufid != null) {
					result.append("GENERALINFO UFID : " + ufid.toString() + newline);
				}
			} catch (UfidException e) {
				logger.error("Unexpected UFID exception", e);
			}
		}

		String updateCount = String.valueOf(object.getPersistInfo().getUpdateCount());

		result.append("GENERALINFO UpdateCount : " + updateCount + newline);
		if( buildLinks ) {
			// The object's toString is used as the oid parameter of the listing link.
			objectString = "<a href=\"" + getListContentsURL(objectString ) + "\">" + objectString + "</a>";
		}
		result.append("GENERALINFO Object toString : " + objectString + newline);
		return result.toString();
	}
	

	
	/**
	 * Get information about a particular derived image.
	 * @param image the derived image
	 * @return string containing the information separated by new lines
	 */
	public static String getDerivedImageInfo(DerivedImage image) {
		return getDerivedImageInfo(image, false, false);
	}
	
	/**
	 * Get information about a particular derived image, optionally including links and the 
	 * derived image octree.
	 * @param image the derived image
	 * @param buildLinks flag indicating whether to include links in the list contents url
	 * @param exposeOctree flag indicating whether to include octree data
	 * @return string containing the information separated by new lines
	 */
	public static String getDerivedImageInfo(DerivedImage image, boolean buildLinks, boolean exposeOctree) {
		return getDerivedImageInfo(image, buildLinks, exposeOctree, false);
	}
	
	/**
	 * Get information about multi-fidelity derived images, optionally including links
	 * the octree and the impact list. 
	 * @param dImg the derived image
	 * @param buildLinks flag indicating whether to include links in the list contents url
	 * @param exposeOctree flag indicating whether to include octree data
	 * @param showImpactList flag indicating whether to include impact list toggle
	 * @return string containing the information separated by new lines
	 */
	public static String getDerivedImageInfo(DerivedImage dImg,
			boolean buildLinks, boolean exposeOctree, boolean showImpactList) {
		StringBuffer result = new StringBuffer("");
		
		String clsStr = dImg instanceof MultiFidelityDerivedImage ? "MULTIFIDELITYDERIVEDIMAGE" : "DERIVEDIMAGE";
		
		// Representation name
		 String dimName = dImg.getName() ;
		 
		// Representation type
		String type = dImg.getRepresentationType().toString();
		
		// Determine if the representation is the default
		boolean defaultRep = dImg.isDefaultRepresentation();
		
		// Attribute to show number of times object has been updated
		int updateCount = dImg.getPersistInfo().getUpdateCount();
		
		// Bounding box information
		float[] bBox = null;
		// The octree is fetched only when it is to be shown. The "Has Octree" line below still
		// reports its presence either way.
		BoundingBox[] octreeBoxes = null;		
		if( dImg.isHasBoundingBox() ) {
			bBox = dImg.getBoundingBox();
		}
		if( exposeOctree ) {
			if( dImg.isHasOctree() ) {
				octreeBoxes = dImg.getOctree();
			}				
		}
		result.append( clsStr + " Name : " + dimName+ newline );
		result.append( clsStr + " Type : " + type + newline );
		result.append( clsStr + " Derivation Type: "  + dImg.getDerivationType() + newline  );
		result.append( clsStr + " Default Rep : " + defaultRep + newline);
		result.append( clsStr + " Owner : " + dImg.getOwnership().toString() + newline );
		result.append( clsStr + " Update Count : " + updateCount + newline );
		result.append(clsStr  + " Marked Out Of Date: " + dImg.isOutOfDate() + newline );
		
		try {
			// A missing value prints as "null" and is never linked. A value whose toString is
			// literally "null" is treated the same way.
			String temp = dImg.getRepresentableConfigSpec() == null ? "null"
					: dImg.getRepresentableConfigSpec().toString();
			if (buildLinks && !temp.equals("null")) {
				temp = "<a href=\""
						+ getListContentsURL(temp, exposeOctree, showImpactList)
						+ "\">" + temp + "</a>";
			}
			result.append(clsStr + " Representable Config Spec: " + temp
					+ newline);

			temp = dImg.getRepresentableNavigationCriteria() == null ? "null"
					: dImg.getRepresentableNavigationCriteria().toString();
			if (buildLinks && !temp.equals("null")) {
				temp = "<a href=\""
						+ getListContentsURL(temp, exposeOctree, showImpactList)
						+ "\">" + temp + "</a>";
			}
			result.append(clsStr + " Representable Navigation Filter: " + temp
					+ newline);

			temp = dImg.getDerivedFromConfigSpec() == null ? "null" : dImg
					.getDerivedFromConfigSpec().toString();
			if (buildLinks && !temp.equals("null")) {
				temp = "<a href=\""
						+ getListContentsURL(temp, exposeOctree, showImpactList)
						+ "\">" + temp + "</a>";
			}
			result.append(clsStr + " Derived From Config Spec: " + temp
					+ newline);

			temp = dImg.getDerivedFromNavigationCriteria() == null ? "null"
					: dImg.getDerivedFromNavigationCriteria().toString();
			if (buildLinks && !temp.equals("null")) {
				temp = "<a href=\""
						+ getListContentsURL(temp, exposeOctree, showImpactList)
						+ "\">" + temp + "</a>";
			}
			result.append(clsStr + " Derived From Navigation Filter: " + temp
					+ newline);

		} catch (WTException e) {
			e.printStackTrace();
		}
		// Unlike the other references, the representable has no null check before toString.
		String temp = dImg.getRepresentable().toString();
		if( buildLinks ) {
			temp = "<a href=\"" + 
			getListContentsURL(temp, exposeOctree, showImpactList) + 
			"\">" + temp + 
			"</a>";
		}
		result.append( clsStr + " Representable : " + temp + newline);
		temp = dImg.getDerivedFrom() == null ? "null" : dImg.getDerivedFrom().toString();
		if( buildLinks && !temp.equals("null") ) {
				temp = "<a href=\"" + 
				getListContentsURL(temp, exposeOctree,showImpactList) + 
				"\">" + temp + 
				"</a>";

		} 
		result.append( clsStr + " Derived From : " + temp + newline );
		
		AssemblyFeatureBitmask assemblyFeatureMask = dImg.getAssemblyFeatureBitmask();
		
		// Assembly Feature Bit Mask
		if (assemblyFeatureMask != null) {
			// The numeric mask is always shown. The binary form appears only when the features are
			// known.
			result.append( clsStr + " AssemblyFeatureBitmask : " + assemblyFeatureMask.intValue() );
			if (!assemblyFeatureMask.isAssemblyFeatureUnknown()) {
				result.append(" | Bits value : " + assemblyFeatureMask.toBinaryString());				
			}			
			result.append(" | Message : " + assemblyFeatureMask.toString() + newline);
			// add link to show impact list
			if (buildLinks && !assemblyFeatureMask.isAssemblyFeatureUnknown() && assemblyFeatureMask.hasAnyAssemblyFeatures()) {
				result.append( clsStr + " ImpactListToggle :" +
						getImpactListToggle(dImg, buildLinks, exposeOctree, showImpactList) + newline);
			}			
		}
		// Assembly feature impact list
		if (showImpactList) {
			result.append(clsStr + " :  Impact list : {" +  newline);
			result.append(getImpactList(dImg, buildLinks, exposeOctree, showImpactList));
			result.append(" } " +  newline);
		}
	
		if (bBox != null) {
			// The six floats are read as two corners: indices 0–2, then 3–5. The array must hold
			// at least six values.
			result.append( clsStr + " Bounding Box : defined {" +
					"(" + bBox[0] + "," +
						  	bBox[1] + "," +
						  	bBox[2] + ")," +
						  	"(" + bBox[3] + "," +
				  				bBox[4] + "," +
				  				bBox[5] + ")}" + newline);
		}
		else {
			result.append( clsStr + " Bounding Box : not defined" + newline );
		}
		if( dImg.isHasOctree() ) {
			result.append( clsStr + " Has Octree : defined " +
					getShowOctreeToggle(dImg, buildLinks, exposeOctree, showImpactList)+ newline );
			if( exposeOctree ) {
				if( octreeBoxes != null ) {
					result.append( clsStr + " Octree : {" + "" + newline );
					// These points are reused for every box. Each line is the upper corner then
					// the lower corner, with doubles narrowed to float.
					Point3d upper = new Point3d();
					Point3d lower = new Point3d();
					for ( BoundingBox oct : octreeBoxes) {
						oct.getUpper(upper);
						oct.getLower(lower);
						result.append( "(" + new Double(upper.getX()).floatValue() + "," +
							  new Double(upper.getY()).floatValue() + "," +
							  new Double(upper.getZ()).floatValue() + "), " );
						result.append( "(" + new Double(lower.getX()).floatValue() + "," +
							  new Double(lower.getY()).floatValue() + "," +
							  new Double(lower.getZ()).floatValue() + ")" +  newline );					
						
					}
					result.append("}" + newline);
				}
			}
		}
		else {
			result.append( 	clsStr + " Octree : not defined" + newline );
		}
		result.append( clsStr + " Additional Info: " + dImg.getAdditionalInfo() + newline );

		return result.toString();
	}
	
	/**
	 * Gets the start table tag. 
	 * 
	 * @return html start table tag
	 */
	public static String startTable() {
		StringBuffer result = new StringBuffer("");
		result.append("<table>" + newline);
		return result.toString();
	}
	
	/**
	 * Gets the closing table tag. 
	 * 
	 * @return html end table tag
	 */
	public static String endTable() {
		StringBuffer result = new StringBuffer("");
		// Emits a row holding only "}" before the closing tag.
		result.append("<tr><td>}</td></tr>" + newline);
		result.append("</table>" + newline);
		return result.toString();
	}
	
	/**
	 * Get information about a particular part. 
	 * 
	 * @param part the part
	 * @return string containing the information separated by new line characters
	 */
	public static String getWTPartInfo(WTPart part) {
		
		StringBuffer result = new StringBuffer("");

		String partName = part.getName();
		String partNumber = part.getNumber();
		
		
		result.append("WTPART Name : " + partName + newline);
		result.append("WTPART Number : " + partNumber + newline);

		return result.toString();
	}
	

	/**
	 * Get information about a particular EPM document. 
	 * 
	 * @param document the EPM document
	 * @return string containing the information separated by new line characters
	 */
	public static String getEPMDocumentInfo(EPMDocument document) {
		return getEPMDocumentInfo(document, false);
	}
	
	/**
	 * Get information about a particular EPM document. 
	 * 
	 * @param document the EPM document
	 * @param buildLinks flag indicating whether to build rep name as link or plain text
	 * @return string containing the information separated by new line characters
	 */
	public static String getEPMDocumentInfo(EPMDocument document, boolean buildLinks) {
		
		StringBuffer result = new StringBuffer("");

		String documentName = document.getName();
		String documentNumber = document.getNumber();
		String authoringApp = document.getAuthoringApplication().toString();
		
		VisualizationHelperFactory factory = new VisualizationHelperFactory();
		Representable rep = null;
		try {
			// If the lookup fails, it is logged and the representable is shown as "null" without a
			// link.
			rep = factory.getVisHelper().findRepresentable(document);
		} catch (Exception e) {
			logger.error("Unexpected exception", e);
		}
		
		
		result.append("EPMDOC Name : " + documentName + newline);
		result.append("EPMDOC Number : " + documentNumber + newline);
		result.append("EPMDOC Authoring App : " + authoringApp + newline);
		String temp = rep == null ? "null" : rep.toString();
		if( buildLinks && rep != null ) {
			temp = "<a href=\"" + getListContentsURL(temp ) + "\">" + temp + "</a>";
		}
		result.append("EPMDOC Representable : " +  temp + newline);
		
		return result.toString();
	}
	
	/**
	 * Get information about the EPM document associations where the EPM document parameter
	 * is either the reference master or the describing document master.
	 * @param doc the EPM document
	 * @param buildRefLinks boolean indicating whether to build links for reference 
	 * master objects
	 * @return the association information
	 * @throws WTPropertyVetoException
	 * @throws WTException
	 */
	public static String getEPMDocumentAssociations(EPMDocument doc, boolean buildRefLinks) throws WTPropertyVetoException, WTException {
		StringBuffer result = new StringBuffer("");
		VisualizationHelperFactory factory = new VisualizationHelperFactory();
		for(ListContentAssociation association : factory.getVisHelper().getEPMDocumentAssociations(doc) ) {
			result.append(association.toString(buildRefLinks) + newline);
		}
		return result.toString();
	}
	
	/**
	 * Get information about a particular WTMarkUp. 
	 * 
	 * @param markUp the markUp
	 * @return string containing the information separated by new line characters
	 */
	public static String getWTMarkUpInfo(WTMarkUp markUp) {
		
		StringBuffer result = new StringBuffer("");

		String markUpName = markUp.getName();
		String markUpDescription = markUp.getDescription();
		String additionalInfo = markUp.getAdditionalInfo();
		
		
		result.append("WTMARKUP Name : " + markUpName + newline);
		result.append("WTMARKUP Description : " + markUpDescription + newline);
		// Turns &lt; and &gt; back into < and >; other entities are left as they are. For example,
		// "&lt;b&gt;" becomes "<b>". A null additional info is passed to WTStringUtilities
		// unchanged.
		result.append("WTMARKUP Additional Info : " + 
				WTStringUtilities.replaceAll(
						WTStringUtilities.replaceAll(additionalInfo, "&lt;", "<"),
							"&gt;", ">") +  newline);

		return result.toString();
	}
	

	/**
	 * Get information about related objects depending on the type of the input object. 
	 * 
	 * @param object the input object
	 * @return string containing the information separated by new line characters
	 */
	public static String getRelatedObjects(Persistable object) {
		return getRelatedObjects(object, false);
	}
	
	/**
	 * Get information about related objects depending on the type of the input object. 
	 * 
	 * @param object the input object
	 * @param buildLinks flag indicating whether to build related object names as 
	 * links or plain text
	 * @return string containing the information separated by new line characters
	 */
	public static String getRelatedObjects(Persistable object, boolean buildLinks) {
		
		StringBuffer result = new StringBuffer("");
		
		try {
			// Logic to display Fidelities that reference an multi-fidelity DerivedImage
			if(object instanceof MultiFidelityDerivedImage) {
				QueryResult qr =  PersistenceHelper.manager.navigate( object, "fidelity", multiFidelityDerivedImageLink.class, true);
				while( qr.hasMoreElements() ) {
					Object obj = qr.nextElement();
					String temp = obj.toString();
					if( buildLinks ) {
						temp = "<a href=\"" + getListContentsURL(temp ) + "\">" + temp + "</a>";
					}
					result.append("FIDELITY OBJECT : " + 
							IdentityFactory.getDisplayIdentity(obj).toString() +
							"(" + temp  + ")" + newline );
				}
			}
			
			// Logic to display Multi-fidelity DerivedImages referenced by a Fidelity
			if(object instanceof Fidelity) {
				QueryResult qr =  PersistenceHelper.manager.navigate( object, "multiFidelityDerivedImage", multiFidelityDerivedImageLink.class);
				while( qr.hasMoreElements() ) {
					Object obj = qr.nextElement();
					String temp = obj.toString();
					if( buildLinks ) {
						temp = "<a href=\"" + getListContentsURL(temp ) + "\">" + temp + "</a>";
					}
					result.append("RELATED OBJECT : " + 
							IdentityFactory.getDisplayIdentity(obj).toString() +
							"(" + temp + ")" + newline );
				}
			}
			
			if( object instanceof WTPart ) {
				QueryResult qr = 
					WTPartHelper.service.getDescribedByDocuments( (WTPart) object );
				while( qr.hasMoreElements() ) {
					Object obj = qr.nextElement();
					String temp = obj.toString();
					if( buildLinks ) {
						temp = "<a href=\"" + getListContentsURL(temp ) + "\">" + temp + "</a>";
					}
					result.append("RELATED OBJECT : " + 
						IdentityFactory.getDisplayIdentity(obj).toString() +
						"(" + temp + ")" + newline );
				}
			}
			if( object instanceof Representable ) {
				QueryResult qr = 
					RepresentationHelper.service.getRepresentations((Representable) object);
				while( qr.hasMoreElements() ) {
					// Every representation is cast to DerivedImage. Any other type throws, and the
					// catch below ends the listing with what was built so far.
					DerivedImage dImg = (DerivedImage) qr.nextElement();
					String temp = dImg.toString();
					if( buildLinks) {
						temp = "<a href=\"" + getListContentsURL(temp ) + 
							"\">" + temp + "</a>";
					}
					result.append("RELATED OBJECT : " + 
						IdentityFactory.getDisplayIdentity(dImg).toString() + 
							"(" + temp + ")" + newline );
				}
			}
			if( object instanceof Viewable ) {
				QueryResult qr = 
					ViewMarkUpHelper.service.getMarkUps((Viewable) object);
				while( qr.hasMoreElements() ) {
					MarkUp markUp = (MarkUp) qr.nextElement();
					String temp = markUp.toString();
					if (buildLinks) {
						temp = "<a href=\"" + getListContentsURL(temp ) + "\">" + temp + "</a>";
					}
					result.append("RELATED OBJECT : " + 
							IdentityFactory.getDisplayIdentity(markUp).toString() + 
								"(" + temp + ")" + newline );
				}
			}
			if( object instanceof MarkUp ) {
				Viewable viewable = 
					ViewMarkUpHelper.service.getViewable((MarkUp) object);
					// A markup with no viewable adds no line.
					if( viewable != null ) {
						String temp = viewable.toString();
						if (buildLinks) {
							temp = "<a href=\"" + getListContentsURL(temp ) + "\">" + temp + "</a>";
						}
						result.append("RELATED OBJECT : " +
							IdentityFactory.getDisplayIdentity(viewable).toString() + "(" + temp + ")" + newline);
					}
			}
			
		} catch (Exception e) {
			logger.error("Unexpected exception", e);
		}
		return result.toString();
	}
	
	
	/**
	 * Gets the link to display contents for a particular object whose identifier is provided as a parameter
	 * @param oid the identifier of the object whose contents are to be viewed
	 * @param exposeOctree flag indicating whether to include bounding box and octree data
	 * @param showImpactList flag indicating whether to include impact list data
	 * @return new link to a jsp that will display contents for a particular object
	 */	
	private static String getListContentsURL(String oid,  boolean exposeOctree, boolean showImpactList ) {
		String vmUrl = "/wtcore/jsp/wvs/listcontent.jsp";
		String args = "showlinks=1";
		if( exposeOctree ) {
			args = args + "&showoctree=1";
		}
		if( showImpactList ) {
			args = args + "&showimpactlist=1";
		}
		// For example, with both flags set:
		// "/wtcore/jsp/wvs/listcontent.jsp?showlinks=1&showoctree=1&showimpactlist=1&oid=X". The
		// oid is appended as given.
		String longUrl = vmUrl + '?' + (args + "&oid=" + oid);
		String urlHREF = "";

		try {
			URLFactory urlFac = new URLFactory();
			urlHREF = urlFac.getHREF(longUrl);
		} catch (WTException e) {
			logger.error("Unexpected exception", e);
		}

		// Returns "" if URLFactory fails, so the href is empty rather than absent.
		return urlHREF;
	}

	/**
	 * Gets the link to display contents for a particular object without exposing 
	 * the bounding box or octree data.
	 * @param oid the identifier of the object whose contents are to be viewed
	 * @return new link to a jsp that will display contents for a particular object
	 */
	private static String getListContentsURL(String oid) {
		String vmUrl = "/wtcore/jsp/wvs/listcontent.jsp";
		// Same page without the octree or impact-list flags. The result is "" when building the
		// href fails.
		String args = "showlinks=1&oid=" + oid;
		String longUrl = vmUrl + '?' + args;
		String urlHREF = "";

		try {
			URLFactory urlFac = new URLFactory();
			urlHREF = urlFac.getHREF(longUrl);
		} catch (WTException e) {
			logger.error("Unexpected exception", e);
		}

		return urlHREF;
	}
	
	/**
	 * Builds a toggle string used to hide or show the octree information.  Always indicates 
	 * the opposite toggle of the input parameter.  
	 * @param object object for octree data
	 * @param buildLinks boolean indicating whether the toggle is an hyper link or plain text
	 * @param octreeShown boolean indicating whether the octree data is currently exposed 
	 * @param impactShown boolean indicating whether the impact list is currently exposed
	 * @return string for toggling octree information
	 */
	private static String getShowOctreeToggle(Persistable object, boolean buildLinks, boolean octreeShown, boolean impactShown) {
		String octreeToggle = "";
		String unknownState = "unkown";
		// Returns "" when links are off. Otherwise it links to the same page with the octree flag
		// inverted and the impact-list flag kept.
		if( buildLinks) {
			if (octreeShown) {
				octreeToggle = "<a href=\"" +
			 		getListContentsURL(object.toString(), false, impactShown) +
			 			"\">"  + "Hide Octree" +"</a>";
			} else {
				 octreeToggle = "<a href=\"" +
					 getListContentsURL(object.toString(), true, impactShown) +
					 	"\">"  + "Show Octree" +"</a>";
			}
		}
		return octreeToggle;

	}

	/**
	 * Builds a toggle string used to hide or show the assembly feature impact list.
	 * @param object object for impact list data
	 * @param buildLinks boolean indicating whether the toggle is an hyper link or plain text
	 * @param showOctree boolean indicating whether the octree data is currently exposed
	 * @param impactListShown boolean indicating whether the impact list is currently exposed 
	 * @return string for toggling impact list information
	 */
	private static String getImpactListToggle(Persistable object, boolean buildLinks, boolean showOctree, boolean impactListShown) {
		String impactlistToggle = "";
		String unknownState = "unkown";
		// Mirrors the octree toggle: it inverts the impact-list flag and keeps the octree flag. It
		// returns "" when links are off.
		if( buildLinks) {
			if (impactListShown) {
				impactlistToggle = "<a href=\"" + 
						getListContentsURL(object.toString(), showOctree,false) +
						 "\">"  + "Hide ImpactList" + "</a>";
			} else {
				 impactlistToggle = "<a href=\"" +
		 			getListContentsURL(object.toString(),  showOctree, true) +
					"\">" + "Show ImpactList" +"</a>";
			}
		}
		return impactlistToggle;
	}

	/**
	 * Builds the list of references affected by the assembly features of a derived image,
	 * one per line.
	 * @param derivedImage the derived image
	 * @param buildLinks boolean indicating whether the entries are hyper links or plain text
	 * @param showOctree boolean indicating whether the octree data is currently exposed 
	 * @param impaclistShown boolean indicating whether the impact list is currently exposed 
	 * @return string containing the impact list
	 */
	private static String getImpactList(DerivedImage derivedImage, boolean buildLinks, boolean showOctree, boolean impaclistShown) {

		String assemblyFeatureImpactList = "";
		VisualizationHelperFactory factory = new VisualizationHelperFactory();
		WTSet affectedDerivedImages = null;

		try {
			affectedDerivedImages = factory.getVisHelper().getAssemblyFeatureImpactList(derivedImage, true, true);
		} catch (Exception e) {
			logger.error("Unexpected exception", e);
		}

		WTReference[] wtRefArray = new WTReference[affectedDerivedImages.size()];
		affectedDerivedImages.toArray(wtRefArray);		
		// One entry per line. Links carry the current octree and impact flags, so the listed pages
		// open in the same view.
		for (WTReference wtRef : wtRefArray) {
			if (buildLinks) {
				assemblyFeatureImpactList += "<a href=\"" +
					getListContentsURL(wtRef.toString(), showOctree, impaclistShown) +
					"\">" +wtRef.toString() +"</a>" +  newline;
			} else {
				assemblyFeatureImpactList += wtRef.toString() + newline;
			}
		}
		return assemblyFeatureImpactList;
	}

	


	/**
	 * One build association row, printed by toString(boolean) for the list-contents page. The
	 * class name and timestamp must be non-null, because toString dereferences both.
	 */
	public static class ListContentAssociation {
		public ListContentAssociation (WTReference ref, boolean isPrimary, long rule, int mask, String className, Timestamp ts ) {
			mBuildObjectRef = ref;
			mIsPrimaryOwner = isPrimary;
			mBuildRuleId = rule;
			mBuildType = mask;
			mLinkClassName = className;
			mCreateTimestamp = ts;
		}
		
		public String toString(boolean buildRefLinks) {
			String temp = mBuildObjectRef.toString();
			ReferenceFactory refFac;
			String refString = null;
			try {
				refFac = new ReferenceFactory();
				// If the reference string can't be built, the reference's toString is used as the
				// link oid instead.
				refString = refFac.getReferenceString(mBuildObjectRef);
			} catch (Exception e) {
				logger.error(e);
			}
			if( refString == null ) {
				refString = temp;
			}
			 
			if( buildRefLinks ) {
				temp =  "<a href=\"" + getListContentsURL(refString ) + 
				"\">" + temp + "</a>";
			}
			// Bit 1 is single, bit 2 assembly and bit 4 rollup. For example, mask 5 gives "SR";
			// mask 7 gives "SAR".
			boolean isSingle = (mBuildType & 1) == 1;
			boolean isAssembly = (mBuildType & 2) == 2;
			boolean isRollup = (mBuildType & 4) == 4;
			// Ownership is shown only when all three bits are set (mask & 7 == 7). Any other mask
			// prints NON-OWNER.
			boolean isPrimary = isSingle && isAssembly && isRollup;
			// A build-rule link class is labelled BUILD-RULE whatever the mask says.
			if( mLinkClassName.equals("wt.epm.build.EPMBuildRule")) {
				temp += " BUILD-RULE";
			}
			else if( !isPrimary ) {
				temp += " NON-OWNER";
			}
			else {
				temp += " " + 
					(mIsPrimaryOwner ? "PRIMARY_OWNER" : "NON-PRIMARY_OWNER" );
			}			
			String buildTypeStr = "";
			if( isSingle ) {
				buildTypeStr += "S";
			}
			if( isAssembly ) {
				buildTypeStr += "A";
			}
			if( isRollup ) {
				buildTypeStr += "R";
			}
			temp +=  " BuildType=" + buildTypeStr +	" BuildRuleID=" + mBuildRuleId;
			temp += " Created=" + mCreateTimestamp.toString();
			temp += " LinkClass=" + mLinkClassName;
			
			return temp;
		}
		
		
		

		private WTReference mBuildObjectRef = null;
		private boolean mIsPrimaryOwner = false;

		private long mBuildRuleId = -1;
		private int mBuildType = 0;
		private String mLinkClassName = "";
		private Timestamp mCreateTimestamp  = null;
	}
	
	
    
    /**
     * Maps a part name to an object identifier string.
     * Only the first master that matches the name is used,
     * and the latest iteration of that master is returned.
     * 
     * @param partNumber the part name
     * @return WTPart object identifier as String, or null if none was found
     */
	public static String getWTPartOIDByName( String partNumber )  {
		String oid = null;
		// The parameter is matched against the master's name attribute, not its number. Returns
		// null when nothing matches or the lookup fails.
		WTPart pt =  getWTPartByName(partNumber);
		if(pt!=null) {
			oid = pt.getPersistInfo().getObjectIdentifier().toString();
		}
        return oid;
	}
	
    /**
     * Maps a document name to an object identifier string.
     * Only the first master that matches the name is used,
     * and the latest iteration of that master is returned.
     * 
     * @param docNumber the document name
     * @return WTDocument object identifier as String, or null if none was found
     */
	public static String getWTDocumentOIDByName( String docNumber )  {
		String oid = null;
		WTDocument doc =  getWTDocumentByName( docNumber );
		if(doc!=null) {
			oid = doc.getPersistInfo().getObjectIdentifier().toString();
		}
        return oid;
	}
	
    /**
     * Maps an EPM document name to an object identifier string.
     * Only the first master that matches the name is used,
     * and the latest iteration of that master is returned.
     * 
     * @param docNumber the EPM document name
     * @return EPMDocument object identifier as String, or null if none was found
     */
	public static String getEPMDocumentOIDByName( String docNumber )  {
		String oid = null;
		EPMDocument doc =  getEPMDocumentByName( docNumber );
		if(doc!=null) {
			oid = doc.getPersistInfo().getObjectIdentifier().toString();
		}
        return oid;
	}
	
    /**
     * Maps a name to an EPMDocument.
     * The latest iteration of the first matching master is the one retrieved.
     * 
     * @param partNumber the EPM document name
     * @return the EPMDocument, or null if none was found
     */
	@SuppressWarnings("deprecation")
	private static EPMDocument getEPMDocumentByName( String partNumber ) {
		EPMDocument retDoc = null;
		try {
			LatestConfigSpec csl = new LatestConfigSpec();
			
			QuerySpec qsMaster = new QuerySpec(EPMDocumentMaster.class);
			
			SearchCondition sc = new SearchCondition(
					EPMDocumentMaster.class,
					"name",
					"=",
					partNumber);
			// Index 0 refers to the master class, the only class in this query.
			qsMaster.appendWhere(sc, new int[] { 0, -1 });
			
			QueryResult qrMaster =
				PersistenceHelper.manager.find((StatementSpec) qsMaster);
			
			// When several masters share the name, only the first row returned is used. Which one
			// comes first depends on the database order.
			if (qrMaster.hasMoreElements()) {
				Mastered partMaster = (Mastered) qrMaster.nextElement();
				
				// The latest config spec narrows the iterations to the latest one. Only the first
				// element is taken.
				QueryResult qrLatestPart = 
					ConfigHelper.service.filteredIterationsOf(partMaster, csl);
				
				if ( qrLatestPart.hasMoreElements()) {
					retDoc = (EPMDocument) qrLatestPart.nextElement();
				}
			}
		} catch (WTException e) {
			logger.error("Unexpected exception", e);
		}
		return retDoc;
	}
	
    /**
     * Maps a name to a part.
     * The latest iteration of the first matching master is the one retrieved.
     * 
     * @param partNumber the part name
     * @return the WTPart, or null if none was found
     */
	@SuppressWarnings("deprecation")
	private static WTPart getWTPartByName( String partNumber ) {
		WTPart retPart = null;
		try {
			LatestConfigSpec csl = new LatestConfigSpec();
			
			QuerySpec qsMaster = new QuerySpec(WTPartMaster.class);
			
			SearchCondition sc = new SearchCondition(
					WTPartMaster.class,
					"name",
					"=",
					partNumber);
			// Same single-class condition as the EPM lookup, here on the part master.
			qsMaster.appendWhere(sc, new int[] { 0, -1 });
			
			QueryResult qrMaster =
				PersistenceHelper.manager.find((StatementSpec) qsMaster);
			
			// Only the first master with this name is used. The others are ignored.
			if (qrMaster.hasMoreElements()) {
				Mastered partMaster = (Mastered) qrMaster.nextElement();
				
				QueryResult qrLatestPart = 
					ConfigHelper.service.filteredIterationsOf(partMaster, csl);
				
				if ( qrLatestPart.hasMoreElements()) {
					retPart = (WTPart) qrLatestPart.nextElement();
				}
			}
		} catch (WTException e) {
			logger.error("Unexpected exception", e);
		}
		return retPart;
	}
	
    /**
     * Maps a name to a document.
     * The latest iteration of the first matching master is the one retrieved.
     * 
     * @param partNumber the document name
     * @return the WTDocument, or null if none was found
     */
	@SuppressWarnings("deprecation")
	private static WTDocument getWTDocumentByName( String partNumber ) {
		WTDocument retDoc = null;
		try {
			LatestConfigSpec csl = new LatestConfigSpec();
			
			QuerySpec qsMaster = new QuerySpec(WTDocumentMaster.class);
			
			SearchCondition sc = new SearchCondition(
					WTDocumentMaster.class,
					"name",
					"=",
					partNumber);
			// Same single-class condition as the EPM lookup, here on the document master.
			qsMaster.appendWhere(sc, new int[] { 0, -1 });
			
			QueryResult qrMaster =
				PersistenceHelper.manager.find((StatementSpec) qsMaster);
			
			// Only the first master with this name is used. A failure or no match returns null.
			if (qrMaster.hasMoreElements()) {
				Mastered partMaster = (Mastered) qrMaster.nextElement();
				
				QueryResult qrLatestPart = 
					ConfigHelper.service.filteredIterationsOf(partMaster, csl);
				
				if ( qrLatestPart.hasMoreElements()) {
					retDoc = (WTDocument) qrLatestPart.nextElement();
				}
			}
		} catch (WTException e) {
			logger.error("Unexpected exception", e);
		}
		return retDoc;
	}
	
	
	
}

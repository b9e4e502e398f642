/*
 * Builds and reads the XML manifest that describes a replication unit and the content attached to
 * it. Content and metadata are attached to the wrapped unit as secondary ApplicationData. The
 * description "content" or "metadata" tells them apart, and uploadedFromPath holds a stream id or
 * a descriptor; every lookup joins HolderToContent links from the unit and filters on those
 * fields. createManifestDomTree gathers that secondary content into a DOM tree, gives each stream
 * a ufid, and stores the tree as the unit's primary content after deleting any earlier primary
 * content. The stored manifest is later parsed back, either for the unit's description and team
 * template or as an enumeration of content entries. Each write locks and refreshes the unit inside
 * a transaction and replaces the unit field with the refreshed copy.
 */
package wt.replication.unit;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import wt.content.ApplicationData;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.HolderToContent;
import wt.content.Streamed;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fv.FvHelper;
import wt.fv.StreamIdentity;
import wt.fv.UniquelyIdentifiedContent;
import wt.httpgw.WTURLEncoder;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class Manifest implements Serializable
{
	/**
	 * Resource bundle used only to localize the static initializer's failure message under key
	 * "5".
	 */
	private static final String RESOURCE = "wt.replication.unit.unitResource";
	private static final String CLASSNAME = Manifest.class.getName();
	/**
	 * The unit that every query and write is scoped to; methods that lock the unit reassign this
	 * field to the refreshed object, so later calls on this Manifest see that copy.
	 */
	private WTUnit unit;

	/****************************************************************************************************/

	// Strings that will help me create and navigate the DOM structure derived from the manifest document
	public static final String DOCTYPE_TAG = "UnitManifest";
	/**
	 * Element names in the manifest. UNIT_METADATA and UNIT_CONTENT also serve as the
	 * ApplicationData description values that separate metadata from content, and
	 * UNIT_METADATA_URL and UNIT_CONTENT_URL get a running number appended, e.g. content_url1,
	 * content_url2.
	 */
	public static final String UNIT_TAG = "unit";
	public static final String UNIT_NAME = "name";
	public static final String UNIT_NUMBER = "number";
	public static final String UNIT_CREATED = "created";
	public static final String UNIT_CREATED_AT = "at";
	public static final String UNIT_CREATED_BY = "by";
	public static final String UNIT_METADATA = "metadata";
	public static final String UNIT_METADATA_URL = "metadata_url";
	public static final String UNIT_CREATOR = "creator_name";
	public static final String UNIT_VERSION = "version";
	public static final String UNIT_CONTENT = "content";
	public static final String UNIT_CONTENT_URL = "content_url";
	public static final String UNIT_MANIFEST = "manifest";
	public static final String UNIT_DESCRIPTION = "description";
	public static final String UNIT_TEAMTEMPLATE_NAME = "teamTemplate_name";
	public static final String UNIT_TEAMTEMPLATE_DOMAIN = "domain_name";
	public static final String MANIFEST_FILENAME = "manifest.xml";
	public static final String UFID = "ufid";
	/**
	 * Directory for the manifest.xml file written by createManifestDomTree, taken from the wt.temp
	 * system property and otherwise from the system property whose key is ".".
	 */
	public static final String MANIFEST_DIR = System.getProperty("wt.temp", System.getProperty("."));

	/****************************************************************************************************/

	private static final String shifts[] = { "",
			"  ",
			"    ",
			"      ",
			"        ",
			"          " };
	/**
	 * Counters that number the metadata_url and content_url elements; they belong to the instance
	 * and are not reset, so a second createManifestDomTree call on the same Manifest continues
	 * numbering where the first stopped.
	 */
	private int numMetadataEl = 0;
	private int numContentEl = 0;

	/* Properties and fields */
	private static WTProperties properties = null;
	private static String CODEBASE;
	/* Debugging flag, set after initial context fetch */
	private static boolean VERBOSE;

	/**
	 * Loads the local WTProperties once per class load; any failure is printed with a localized
	 * message and rethrown as ExceptionInInitializerError, so the class cannot be used without
	 * these properties.
	 */
	static
	{
		try
		{
			properties = WTProperties.getLocalProperties();
			// wt.replication.verbose, default false, gates every diagnostic println in this class.
			VERBOSE = properties.getProperty("wt.replication.verbose", false);
			CODEBASE = properties.getProperty("wt.server.codebase", "");
		}
		catch (Throwable o)
		{
			Object[] extargs = { Manifest.class.getName() };
			System.err.println(WTMessage.getLocalizedMessage(RESOURCE, "5", extargs));
			o.printStackTrace(System.err);
			throw new ExceptionInInitializerError(o);
		}
	}

	/**
	 * Constructor for Manifest.java.
	 * 
	 */
	public Manifest(WTUnit unit)
	{
		super();

		this.unit = unit;
	}

	/**
	 * Delegates to the two-argument addContent with the item's own file name, so the item must be
	 * an ApplicationData or the cast throws ClassCastException; returns the stream id of the
	 * item's content.
	 */
	public long addContent(ContentItem contentItem) throws WTException,
			WTPropertyVetoException

	{
		ApplicationData
				.newApplicationData(unit);

		return addContent(contentItem, ((ApplicationData) contentItem).getFileName());
	}

	/**
	 * Stores the stream as new secondary content on the unit, described as "metadata", with the
	 * descriptor kept as both file name and uploadedFromPath, the field getMetadata matches on.
	 * Returns the Streamed object behind the stored content.
	 */
	public Streamed addMetadata(InputStream stream, String descriptor)
			throws WTException, PropertyVetoException, FileNotFoundException,
			IOException
	{
		// now write the stream to the new content
		ApplicationData newApplicationData = ApplicationData
				.newApplicationData(unit);

		newApplicationData.setRole(ContentRoleType.SECONDARY);
		newApplicationData.setDescription(Manifest.UNIT_METADATA);
		newApplicationData.setUploadedFromPath(descriptor);
		newApplicationData.setFileName(descriptor);

		Transaction trx = new Transaction();

		ApplicationData finalApplicationData = null;

		try
		{
			trx.start();
			// The unit is locked and refreshed inside the transaction before its content changes,
			// and the field now points at the refreshed unit.
			unit = (WTUnit) WTUnitUtil.lockAndRefreshPersistentObject(unit);
			finalApplicationData = ContentServerHelper.service.updateContent(unit, newApplicationData, stream);

			trx.commit();
			// Clearing trx marks success; the finally block rolls back only when commit was never
			// reached, for example when updateContent threw.
			trx = null;
		}
		finally
		{
			if (trx != null)
			{
				trx.rollback();
			}
		}

		// this should return the newly created object of type wt.database.Streamed

		Streamed streamed = (Streamed) (finalApplicationData.getStreamData()
				.getObject());
		return streamed;
	}

	/**
	 * Resolves the content item whose uploadedFromPath holds this stream id, as written by
	 * addContent, and returns its Streamed object, or null when the unit holds no such item.
	 */
	public Streamed getContentItem(long streamID) throws WTException
	{
		ApplicationData contentData = getApplicationDataByStreamId(streamID);

		if (contentData != null)
		{
			return (Streamed) (contentData.getStreamData().getObject());
		}

		return null;
	}

	/**
	 * Returns the descriptors, that is the uploadedFromPath values, of the unit's metadata items.
	 * The query rows are read into a DescriptorEnumerator at once, so content added later does not
	 * appear in an enumeration already returned.
	 */
	public Enumeration getMetadataList() throws WTException
	{
		// Find the HolderContentLink object where the holder (ie roleAObjectRef=) is
		//    the same as this.unit and the ApplicationData is described as metadata

		QuerySpec querySpec = new QuerySpec();
		// ApplicationData is selectable and HolderToContent is only joined; the returned indexes
		// address the classes within each result row.
		int aobjectClassIndex = querySpec.addClassList(ApplicationData.class, true);
		int bobjectClassIndex = querySpec.addClassList(HolderToContent.class, false);

		// Keeps only links whose role A is this unit's object id.
		querySpec.appendWhere(new SearchCondition(HolderToContent.class, "roleAObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(unit).getId()), bobjectClassIndex);

		querySpec.appendAnd();

		// Joins each link's role B to the ApplicationData's own id, so only content held by the
		// unit remains.
		querySpec.appendWhere(new SearchCondition(ApplicationData.class, "thePersistInfo.theObjectIdentifier.id", HolderToContent.class, "roleBObjectRef.key.id"), aobjectClassIndex, bobjectClassIndex);

		querySpec.appendAnd();

		querySpec.appendWhere(new SearchCondition(ApplicationData.class, "description", "=", "metadata"), aobjectClassIndex);

		QueryResult queryResult = PersistenceHelper.manager.find(querySpec);

		return new DescriptorEnumerator(queryResult);
	}

	/**
	 * Rebuilds the unit's manifest from its secondary content. Any existing primary content is
	 * deleted, and the new document is stored as the unit's primary "manifest" content. If the DOM
	 * class cannot be loaded, the method only prints the error and returns; if the temp file cannot
	 * be opened, it prints the error and throws the IOException. In either case no new manifest is
	 * stored.
	 */
	public void createManifestDomTree() throws WTException,
			PropertyVetoException,
			FileNotFoundException,
			IOException
	{
		// Query result of The unit's (this.unit) secondary content
		QuerySpec querySpec = new QuerySpec();
		int aobjectClassIndex = querySpec.appendClassList(ApplicationData.class, true);
		int bobjectClassIndex = querySpec.appendClassList(HolderToContent.class, false);

		querySpec.appendWhere(new SearchCondition(HolderToContent.class, "roleAObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(unit).getId()), bobjectClassIndex);

		querySpec.appendAnd();

		querySpec.appendWhere(new SearchCondition(ApplicationData.class, "thePersistInfo.theObjectIdentifier.id", HolderToContent.class, "roleBObjectRef.key.id"), aobjectClassIndex, bobjectClassIndex);

		querySpec.appendAnd();

		// Only secondary content is listed; the manifest is stored as primary content, so it never
		// lists itself.
		querySpec.appendWhere(new SearchCondition(ApplicationData.class, "role", "=", ContentRoleType.SECONDARY.toString()), aobjectClassIndex);

		QueryResult queryResult = PersistenceHelper.manager.find(querySpec);

		/*****************************************************************************************/

		// Declare the DOM Object. Creats a Manifest document when done. Then, serialize the tree!
		org.w3c.dom.Document doc = null;
		try
		{
			// The Xerces DOM implementation is loaded by class name, so it must be on the runtime
			// classpath; if it is not, the method returns before any ufid is assigned or content
			// is stored.
			doc = (org.w3c.dom.Document) Class.forName("org.apache.xerces.dom.DocumentImpl").newInstance();
		}
		catch (Exception e)
		{
			System.err.println("Exception in creating DOM document new instance: " + e.getMessage());
			e.printStackTrace();
			return;
		}

		/*****************************************************************************************/

		// Create and add over <doctype> tag
		Element docType = (Element) doc.createElement(DOCTYPE_TAG);

		// Create <UNIT_TAG>
		Element unitTag = (Element) doc.createElement(UNIT_TAG);

		// Create <UNIT_NAME>
		Element unitName = (Element) doc.createElement(UNIT_NAME);

		// Name, creator, description, team template name and domain pass through
		// WTURLEncoder.encode before becoming text, while number, creation stamp and version are
		// written unencoded.
		Text unitNameValueTag = doc.createTextNode(WTURLEncoder.encode(unit.getName()));

		unitName.appendChild(unitNameValueTag);
		unitTag.appendChild(unitName);

		// Create <UNIT_NUMBER>
		Element unitNumberTag = (Element) doc.createElement(UNIT_NUMBER);
		Text unitNumberValueTag = doc.createTextNode(unit.getNumber());

		unitNumberTag.appendChild(unitNumberValueTag);
		unitTag.appendChild(unitNumberTag);

		// Create <UNIT_CREATED>
		Element unitCreatedTag = (Element) doc.createElement(UNIT_CREATED);

		// Create <UNIT_CREATED_AT>
		Element unitAtTag = (Element) doc.createElement(UNIT_CREATED_AT);
		Text unitAtTagText = doc.createTextNode(unit.getPersistInfo().getCreateStamp().toString());

		unitAtTag.appendChild(unitAtTagText);
		unitCreatedTag.appendChild(unitAtTag);

		// Create <UNIT_CREATED_BY> and <UNIT_CREATOR>
		Element unitByTag = (Element) doc.createElement(UNIT_CREATED_BY);
		Element unitCreatorTag = (Element) doc.createElement(UNIT_CREATOR);
		WTPrincipalReference wtprinRef = unit.getCreator();
		// Uses the creator's full name, falling back to the principal's name when the full name is
		// null.
		Text unitCreatorValueTag = doc.createTextNode(WTURLEncoder.encode(wtprinRef.getFullName() == null ? wtprinRef.getName() : wtprinRef.getFullName()));

		unitCreatorTag.appendChild(unitCreatorValueTag);
		unitByTag.appendChild(unitCreatorTag);

		// Create <UNIT_VERSION>
		Element unitVersionTag = (Element) doc.createElement(UNIT_VERSION);
		Text unitVersionTagText = doc.createTextNode(unit.getVersionIdentifier().getValue());

		unitVersionTag.appendChild(unitVersionTagText);

		// The version element sits inside the by element next to creator_name, giving the path
		// unit/created/by/version.
		unitByTag.appendChild(unitVersionTag);
		unitCreatedTag.appendChild(unitByTag);
		unitTag.appendChild(unitCreatedTag);

		// Create <UNIT_DESCRIPTION>
		Element unitDescription = (Element) doc.createElement(UNIT_DESCRIPTION);
		String desc = unit.getDescription();
		// A null description becomes an empty element instead of being left out, so the unit
		// element always has the same six children in the same order.
		desc = desc == null ? "" : desc;

		Text unitDescriptionValue = doc.createTextNode(WTURLEncoder.encode(desc));

		unitDescription.appendChild(unitDescriptionValue);
		unitTag.appendChild(unitDescription);

		// Create <UNIT_TEAMTEMPLATE_NAME>
		Element ttnElement = (Element) doc.createElement(UNIT_TEAMTEMPLATE_NAME);
		String ttnName = unit.getTeamTemplateName();
		ttnName = ttnName == null ? "" : ttnName;

		Text ttnValue = doc.createTextNode(WTURLEncoder.encode(ttnName));
		ttnElement.appendChild(ttnValue);
		unitTag.appendChild(ttnElement);

		// Create and set on the Unit's domain reference.
		Element dmnElement = (Element) doc.createElement(UNIT_TEAMTEMPLATE_DOMAIN);
		String domain = null;

		// The domain comes from the unit's team template; without a template the domain element is
		// empty.
		TeamTemplate tt = TeamHelper.service.getTeamTemplate(unit);
		if (tt != null)
		{
			domain = tt.getDomainRef().getName();
		}

		if (Manifest.VERBOSE)
		{
			System.out.println("domain = " + domain);
		}
		domain = (domain != null ? domain : "");

		Text dmnValue = doc.createTextNode(WTURLEncoder.encode(domain));
		dmnElement.appendChild(dmnValue);
		unitTag.appendChild(dmnElement);

		/*****************************************************************************************/

		// Add all of the above to the doctype tag
		docType.appendChild(unitTag);

		/*****************************************************************************************/

		// Add <metadata> elements <metadata_urlnumMetadataEl> etc
		Element metaDataTag = (Element) doc.createElement(UNIT_METADATA);
		Element outsideMetadataURL = null;
		Text metaDataURLText = null;

		/////////////////////////////
		// Add <content> elements <content_urlnumContentEl> etc
		Element contentTag = (Element) doc.createElement(UNIT_CONTENT);
		Element outsideContentURL = null;
		Text contentURLText = null;

		while (queryResult.hasMoreElements())
		{
			Persistable[] persistableArray = (Persistable[]) queryResult.nextElement();
			// Each row is a Persistable array, and the ApplicationData sits at the index returned
			// for its class when the query was built.
			ApplicationData ad = (ApplicationData) persistableArray[aobjectClassIndex];

			// Get the content URL of the above ad
			URL urlContent = ad.getViewContentURL(unit, false);
			String urlLocation = urlContent.toExternalForm();

			if (Manifest.VERBOSE)
			{
				System.out.println("persistableArray length = "
						+  persistableArray.length);
				System.out.println("createManifestDomTree() ad = " + ad);
				System.out.println("createManifestDomTree() urlLocation = "
						+ urlLocation);
			}

			// Fetch the ApplicationData-related stream object
			Persistable streamed = ad.getStreamData().getObject();

			// Every secondary item must be backed by UniquelyIdentifiedContent; otherwise the
			// method fails with WTException before the new manifest is stored. Items described as
			// neither metadata nor content still get a ufid but add no element.
			if (streamed instanceof UniquelyIdentifiedContent)
			{
				UniquelyIdentifiedContent uid = (UniquelyIdentifiedContent) streamed;

				long uidStreamId = uid.getStreamId();

				if (Manifest.VERBOSE)
				{
					System.out.println("  AT Manifest...UniquelyIdentifiedContent's getStreamID is "
							+  uidStreamId);
					System.out.println("  AT Manifest...UniquelyIdentifiedContent's Identity is "
							+  ((Streamed) streamed).getIdentity());
				}

				// Get the StreamIdentity object for the stream id, creating it if needed
				StreamIdentity streamIdentity = FvHelper.findStreamIdentity(uidStreamId);

				if (streamIdentity == null)
				{
					streamIdentity = StreamIdentity.newStreamIdentity();
					streamIdentity.setStreamId(uidStreamId);

					streamIdentity = (StreamIdentity) PersistenceHelper.manager.save(streamIdentity);
				}
				else
				{
					if (Manifest.VERBOSE)
					{
						System.out.println("  StreamIdentity found at database for id: "
								+  uidStreamId);
					}
				}

				// create and assign the ApplicationData's corresponding ufid.
				Ufid ufid = FederatableServerHelper.service.getUfid(streamIdentity);

				// When no ufid exists yet, one is generated with setUfid, read back, and stored
				// with the StreamIdentity, so later runs find the same ufid for this stream.
				if (ufid == null)
				{
					boolean cont = true;

					if (cont)
					{
						FederatableServerHelper.service.setUfid(streamIdentity);
					}

					ufid = FederatableServerHelper.service.getUfid(streamIdentity);
					FederatableServerHelper.service.assignAndStoreUfid(streamIdentity, ufid);
				}

				if (Manifest.VERBOSE)
				{
					System.out.println("  AT Manifest...ufid is " + ufid);
				}

				// <metadata_urlnumMetadataEl> elements
				if (ad.getDescription().equals(UNIT_METADATA))
				{
					numMetadataEl++;

					outsideMetadataURL = (Element) doc.createElement(UNIT_METADATA_URL + numMetadataEl);

					outsideMetadataURL.setAttribute("fileName", ad.getFileName());
					outsideMetadataURL.setAttribute("description", ad.getDescription());
					outsideMetadataURL.setAttribute("descriptor", ad.getUploadedFromPath());
					outsideMetadataURL.setAttribute(UFID, ufid.toString());

					metaDataURLText = doc.createTextNode(urlLocation);
					outsideMetadataURL.appendChild(metaDataURLText);

					metaDataTag.appendChild(outsideMetadataURL);
				}
				// <content_urlnumContentEl> elements List
				else if (ad.getDescription().equals(UNIT_CONTENT))
				{
					// Content entries expose uploadedFromPath, which addContent fills with the
					// source stream id, as the streamId attribute.
					numContentEl++;

					outsideContentURL = (Element) doc.createElement(UNIT_CONTENT_URL + numContentEl);

					outsideContentURL.setAttribute("fileName", ad.getFileName());
					outsideContentURL.setAttribute("description", ad.getDescription());

					outsideContentURL.setAttribute(UFID, ufid.toString());

					outsideContentURL.setAttribute("streamId", ad.getUploadedFromPath());
					contentURLText = doc.createTextNode(urlLocation);
					outsideContentURL.appendChild(contentURLText);

					contentTag.appendChild(outsideContentURL);
				}
			}
			else
			{
				throw new WTException("Object type is not wt.fv.UniquelyIdentifiedContent: "
						+ streamed.getClass().getName());
			}
		}

		// Add <metadata> elements Etc
		docType.appendChild(metaDataTag);

		// Add <content> elements Etc
		docType.appendChild(contentTag);

		/*****************************************************************************************/

		// Add all of the above to the document
		doc.appendChild(docType);

		/*****************************************************************************************/

		// Create a new FileWriter
		PrintWriter pWriter = null;
		FileWriter fWriter;
		try
		{
			// The local file is opened before anything is stored, so an IOException here leaves
			// the stored manifest unchanged; opening the FileWriter already truncates any earlier
			// manifest.xml in that directory.
			File fileManifest = new File(MANIFEST_DIR, "manifest.xml");
			fWriter = new FileWriter(fileManifest);

			pWriter = new PrintWriter(fWriter);
		}
		catch (IOException ioe)
		{
			System.err.println("IOException while creating FileWriter: " + ioe.getMessage());
			ioe.printStackTrace();
			throw ioe;
		}

		// The document reaches the content store through the PipedInputStream returned by a
		// ManifestReader built from this Manifest and the tree.
		ManifestReader mReader = new ManifestReader(this, doc);

		PipedInputStream pis = mReader.getInputStream();

		// Create an ApplicationData
		ApplicationData newApplicationData = ApplicationData.newApplicationData(unit);

		newApplicationData.setRole(ContentRoleType.PRIMARY);
		newApplicationData.setDescription(UNIT_MANIFEST);
		newApplicationData.setFileName(Manifest.MANIFEST_FILENAME);

		Transaction trx = new Transaction();

		try
		{
			trx.start();
			// Deleting the old primary content and storing the new manifest share one transaction,
			// so a failure in updateContent also undoes the deletion.
			unit = (WTUnit) WTUnitUtil.lockAndRefreshPersistentObject(unit);

			// Now I have to delete the manifest, if any, from the unit
			QueryResult qr = getManifestQueryResult();
			if (qr.size() > 0)
			{
				deleteManifestFromUnit(qr);
			}

			newApplicationData = (ApplicationData)ContentServerHelper.service.updateContent(unit,	newApplicationData, pis);

			trx.commit();
			trx = null;
		}
		finally
		{
			if (trx != null)
			{
				trx.rollback();
			}
		}
		// Serialize the manifest is written back out to the server! Hack: write it to a file!
		PrintWriter out = new PrintWriter(fWriter);

		// Serialize and write it to file!
		writeDomTreeToManifest(doc, out, 0, false);
		// The local copy is written only after the transaction has committed; if storing throws,
		// the method exits before this point and the truncated file is left empty.
		out.flush();
		out.close();
	}

	/***************************************************************************/

	/**
	 * Serialize a DOM tree to the given writer
	 */
	public void writeDomTreeToManifest(Node node,
																		 PrintWriter out,
																		 int indent,
																		 boolean only)
	{
		// Recursive writer where indent is the element depth, starting at 0 for the root element,
		// and also selects the leading spaces through getShift.
		switch (node.getNodeType())
		{
			// if the node is a DOM root, then just serialize its children

			case Node.DOCUMENT_NODE:
				out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
				// The XML declaration is written, then only the document element is visited, so
				// other top-level nodes such as comments are not written.
				writeDomTreeToManifest(((org.w3c.dom.Document) node).getDocumentElement(),
						out,
						0,
						only);
				break;

			case Node.ELEMENT_NODE:
				String name = node.getNodeName();

				// Known manifest elements at their expected depth get indented
				boolean indentElement = false;

				// Only manifest element names at their expected depth get a leading indent before
				// the start tag, e.g. unit at depth 1 gets two spaces and creator_name at depth 4
				// gets eight; other elements start flush left, while every closing tag is indented
				// by its depth.
				if ((indent == 1) && name.equals(UNIT_TAG))
				{
					indentElement = true;
				}

				if ((indent == 1) && name.equals(UNIT_METADATA))
				{
					indentElement = true;
				}

				if ((indent == 1) && name.equals(UNIT_CONTENT))
				{
					indentElement = true;
				}

				if ((indent == 2) && name.equals(UNIT_NAME))
				{
					indentElement = true;
				}

				if ((indent == 2) && name.equals(UNIT_NUMBER))
				{
					indentElement = true;
				}

				if ((indent == 2) && name.equals(UNIT_CREATED))
				{
					indentElement = true;
				}

				// startsWith is needed because these names carry a running number, e.g.
				// metadata_url3 or content_url12.
				if ((indent == 2) && name.startsWith(UNIT_METADATA_URL))
				{
					indentElement = true;
				}

				if ((indent == 2) && name.startsWith(UNIT_CONTENT_URL))
				{
					indentElement = true;
				}

				// added descriptions
				if ((indent == 2) && name.startsWith(UNIT_DESCRIPTION))
				{
					indentElement = true;
				}

				if ((indent == 2) && name.startsWith(UNIT_TEAMTEMPLATE_NAME))
				{
					indentElement = true;
				}

				if ((indent == 2) && name.startsWith(UNIT_TEAMTEMPLATE_DOMAIN))
				{
					indentElement = true;
				}

				if ((indent == 3) && name.equals(UNIT_CREATED_AT))
				{
					indentElement = true;
				}

				if ((indent == 3) && name.equals(UNIT_CREATED_BY))
				{
					indentElement = true;
				}

				if ((indent == 4) && name.equals(UNIT_CREATOR))
				{
					indentElement = true;
				}

				if ((indent == 4) && name.equals(UNIT_VERSION))
				{
					indentElement = true;
				}

				// If this element is one of the known ones
				// then start by indenting the element
				if (indentElement)
				{
					out.print(getShift(indent));
				}

				// Begin the start tag
				out.print("<");
				out.print(node.getNodeName());

				// Add the element's attributes
				NamedNodeMap attrs = node.getAttributes();
				// Each attribute is written as name="value" using the value exactly as
				// getNodeValue returns it.
				for (int i = 0; i < attrs.getLength(); i++)
				{
					Node attr = attrs.item(i);
					out.print(" " + attr.getNodeName()
							+ "=\""
							+ attr.getNodeValue()
							+ "\"");
				}

				// End the start tag
				out.println(">");

				// Write out each of the children of this element, indented more
				NodeList children = node.getChildNodes();
				if (children != null)
				{
					int len = children.getLength();

					for (int i = 0; i < len; i++)
					{
						// Children are written at depth plus one, so an element's text is indented
						// one level deeper than its tag.
						writeDomTreeToManifest(children.item(i),
								out,
								indent + 1,
								indentElement | only);
					}
				}

				// Finally, write the closing tag.
				out.println();
				out.print(getShift(indent));
				out.print("</");
				out.print(node.getNodeName());
				out.print('>');
				out.println();
				break;

			case Node.TEXT_NODE:
				// Text starts with the indent for its depth, written even before the null check;
				// e.g. the text under root/unit/name is at depth 3 and gets six spaces.
				out.print(getShift(indent++));

				String nodeValue = node.getNodeValue();

				if (nodeValue == null)
				{
					break;
				}

				// Escape ampersands
				StringBuffer sb = new StringBuffer(nodeValue.length() * 2);
				int index = 0;

				// Only '&' is escaped. For example "a&b" becomes "a&amp;b", while '<' and '>' pass
				// through unchanged.
				while ((index = nodeValue.indexOf('&')) != -1)
				{
					sb.append(nodeValue.substring(0, index));
					sb.append("&amp;");
					// Cutting off everything through the '&' lets the next indexOf find the
					// following one; e.g. "a&b&c" emits "a&amp;", then "b&amp;", then "c".
					nodeValue = nodeValue.substring(index + 1);
				}

				sb.append(nodeValue);
				out.print(sb.toString());
				break;

			case Node.ENTITY_REFERENCE_NODE:
				// Entity references are written back as &name; instead of being expanded.
				out.print("&");
				out.print(node.getNodeName());
				out.print(";");
				break;

			case Node.CDATA_SECTION_NODE:
				out.print("<![CDATA[");
				out.print(node.getNodeValue());
				out.print("]]>");
				break;

			// Processing instructions are written as target, one space, then data.
			case Node.PROCESSING_INSTRUCTION_NODE:
				out.print("<?");
				out.print(node.getNodeName());

				String data = node.getNodeValue();
				out.print(" ");
				out.print(data);

				out.print("?>");
				break;
		}
	}

	/**
	 * Finds the metadata item whose uploadedFromPath equals descriptor, the value addMetadata
	 * stored, and returns its Streamed object. Only the first row is used, and null means no
	 * match.
	 */
	public Streamed getMetadata(String descriptor) throws WTException
	{
		// Find the HolderContentLink object where the holder (ie roleAObjectRef=) is
		//    the same as this.unit and the metadata descriptor matches

		QuerySpec querySpec = new QuerySpec();
		int aobjectClassIndex = querySpec.addClassList(ApplicationData.class, true);
		int bobjectClassIndex = querySpec.addClassList(HolderToContent.class, false);

		querySpec.appendWhere(new SearchCondition(HolderToContent.class, "roleAObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(unit).getId()), bobjectClassIndex);
		querySpec.appendAnd();

		querySpec.appendWhere(new SearchCondition(ApplicationData.class, "thePersistInfo.theObjectIdentifier.id", HolderToContent.class, "roleBObjectRef.key.id"), aobjectClassIndex, bobjectClassIndex);
		querySpec.appendAnd();

		querySpec.appendWhere(new SearchCondition(ApplicationData.class, "description", "=", Manifest.UNIT_METADATA), aobjectClassIndex);
		querySpec.appendAnd();

		querySpec.appendWhere(new SearchCondition(ApplicationData.class, "uploadedFromPath", "=", descriptor), aobjectClassIndex);

		QueryResult queryResult = PersistenceHelper.manager.find(querySpec);

		// should only be one
		if (queryResult.hasMoreElements())
		{
			Persistable[] persistableArray = (Persistable[]) queryResult.nextElement();
			return (Streamed) (((ApplicationData) persistableArray[aobjectClassIndex]).getStreamData().getObject());
		}

		return null;
	}

	/**
	 * Enumerates entries parsed from the unit's stored primary manifest by ManifestContentParser.
	 * The enumerator opens the stream while it is being built, so a WTException from retrieving
	 * the stream surfaces from this call.
	 */
	public Enumeration getUnitContentList() throws WTException
	{
		// get the query result
		QueryResult queryResult = getManifestQueryResult();

		// only the first result row is enumerated
		return new UnitContentEnumerator(queryResult, this);
	}

	/****************************************************************************************************************************************************************************/

	/**
	 * Returns the specified indent.
	 * 
	 * @return String
	 */
	private String getShift(int indent)
	{
		// Depths of 5 and above all use the widest shift of ten spaces; a negative depth throws
		// ArrayIndexOutOfBoundsException.
		if (indent < 5)
		{
			return shifts[indent];
		}

		return shifts[5];
	}

	/**
	 * @return QueryResult
	 */
	private QueryResult getManifestQueryResult() throws WTException
	{
		// Query result of the unit's (this.unit) manifest, stored as primary content
		QuerySpec querySpec = new QuerySpec();
		// Same unit-to-content join as the other lookups, filtered on role PRIMARY, the role
		// createManifestDomTree gives the stored manifest.
		int aobjectClassIndex = querySpec.appendClassList(ApplicationData.class, true);
		int bobjectClassIndex = querySpec.appendClassList(HolderToContent.class, false);

		querySpec.appendWhere(new SearchCondition(HolderToContent.class, "roleAObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(unit).getId()), bobjectClassIndex);

		querySpec.appendAnd();

		querySpec.appendWhere(new SearchCondition(ApplicationData.class, "thePersistInfo.theObjectIdentifier.id", HolderToContent.class, "roleBObjectRef.key.id"), aobjectClassIndex, bobjectClassIndex);

		querySpec.appendAnd();

		querySpec.appendWhere(new SearchCondition(ApplicationData.class, "role", "=", ContentRoleType.PRIMARY.toString()), aobjectClassIndex);

		return PersistenceHelper.manager.find(querySpec);
	}

	/**
	 * @param qr
	 */
	public void deleteManifestFromUnit(QueryResult qr) throws WTException
	{
		// should only be one here - I assume that the old ones were deleted
		// BUT If there are more, they might as well be deleted (maybe update)
		while (qr.hasMoreElements())
		{
			// Every element of every row is cast to ApplicationData and deleted. The result is
			// consumed as it goes, so a QueryResult that was already iterated deletes nothing.
			Persistable[] persistableArray = (Persistable[]) qr.nextElement();
			for (int i = 0; i < persistableArray.length; i++)
			{
				ApplicationData applicationData = (ApplicationData) persistableArray[i];
				PersistenceHelper.manager.delete(applicationData);
			}
		}
	}

	/**
	 * Same deletion as the one-argument form, but it runs its own primary-content query; it opens
	 * no transaction itself, so atomicity depends on the caller's transaction.
	 */
	public void deleteManifestFromUnit() throws WTException
	{
		QueryResult qr = getManifestQueryResult();

		// should only be one here - I assume that the old ones were deleted
		// BUT If there are more, they might as well be deleted (maybe update)
		while (qr.hasMoreElements())
		{
			Persistable[] persistableArray = (Persistable[]) qr.nextElement();
			for (int i = 0; i < persistableArray.length; i++)
			{
				ApplicationData applicationData = (ApplicationData) persistableArray[i];
				PersistenceHelper.manager.delete(applicationData);
			} // end for
		} // end while
	} // end deleteManifestFromUnit ..

	/**
	 * Reads the stored manifest back with ManifestBasicParser and applies its description and team
	 * template to the unit; empty values leave the unit as it is. setDescription changes only the
	 * in-memory unit, which this method does not save.
	 */
	public void fillUnitSecondaryFields() throws WTException, WTPropertyVetoException
	{
		// Fill in the secondary fields: unit description, teamTemplateName and teamTemplateDomain
		//    this, I get this from the imported unit

		QueryResult qr = getManifestQueryResult();

		if (qr.hasMoreElements())
		{
			Persistable[] persistableArray = (Persistable[]) qr.nextElement();
			// Only the first element of the first row is read as the manifest.
			ApplicationData placeHolderManifestAD = (ApplicationData) persistableArray[0];

			// get the content-related stream of the specified unit's manifest.
			Streamed manifestStream = (Streamed) (placeHolderManifestAD.getStreamData().getObject());

			// Get the input stream for the Manifest
			InputStream is = manifestStream.retrieveStream();

			ManifestBasicParser mbp = new ManifestBasicParser(is);

			String unitDescription = mbp.getUnitDescription();
			String teamTemplateName = mbp.getUnitTeamTemplateName();
			String teamTemplateDomain = mbp.getUnitTeamTemplateDomain();

			if (Manifest.VERBOSE)
			{
				System.out.println("teamTemplateName = " + teamTemplateName);
				System.out.println("teamTemplateDomain = " + teamTemplateDomain);
			}

			if (unitDescription.length() > 0)
			{
				this.unit.setDescription(unitDescription);
			}

			// The team template is set only when a name is present, and the domain is passed along
			// even when it is empty.
			if (teamTemplateName.length() > 0)
			{
				TeamHelper.service.setTeamTemplate(this.unit, teamTemplateName, teamTemplateDomain);
			}
		}
	}

	/*******************************************************************************************************************************************/

	/*******************************************************************************************************************************************/

	class DescriptorEnumerator implements Enumeration
	{
		/**
		 * count is the next position to hand out; vector holds every descriptor, read eagerly from
		 * the query by the constructor.
		 */
		int count = 0;
		Vector vector = new Vector();

		/**
		 * Constructor for DescriptorEnumerator.
		 */
		DescriptorEnumerator(QueryResult qResult)
		{
			super();

			String descriptor;

			while (qResult.hasMoreElements())
			{
				Persistable[] persistableArray = (Persistable[]) qResult.nextElement();

				for (int i = 0; i < persistableArray.length; i++)
				{
					ApplicationData applicationData = (ApplicationData) persistableArray[i];
					descriptor = applicationData.getUploadedFromPath();
					vector.addElement(descriptor);
				}
			}
		}

		/**
		 * Returns true if there are more elements.
		 * 
		 * @return boolean
		 */
		public boolean hasMoreElements()
		{
			return count < vector.size();
		}

		public Object nextElement()
		{
			Object obj = null;
			synchronized (vector)
			{
				if (count < vector.size())
				{
					obj = vector.elementAt(count);
					// Each slot is nulled as it is handed out, so the vector stops holding
					// returned descriptors and the enumerator cannot be rewound.
					vector.setElementAt(null, count++);
				}
				else
				{
					throw new NoSuchElementException(DescriptorEnumerator.class.getName());
				}
			}
			return obj;
		}
	}

	/*************************************************************************/

	class UnitContentEnumerator implements Enumeration
	{
		/**
		 * persistableArray is the first row of the manifest query, or null when there is no row or
		 * the row is empty; index picks the row element whose stream the current parser reads.
		 */
		Persistable[] persistableArray = null;
		int index = 0;
		ManifestContentParser parser = null;

		UnitContentEnumerator(QueryResult qResult, Manifest manifest) throws WTException
		{
			super();

			// only the first result is retrieved
			if (qResult.hasMoreElements())
			{
				persistableArray = (Persistable[]) qResult.nextElement();

				// An empty row is treated like no row, so hasMoreElements returns false instead of
				// indexing into it.
				if (persistableArray != null && persistableArray.length == 0)
				{
					persistableArray = null;
				}

				initParser();
			}
		}

		/**
		 * Opens the stream of the element at index and wraps it in a fresh ManifestContentParser;
		 * with no row it leaves parser null.
		 */
		private void initParser() throws WTException
		{
			if (persistableArray == null)
			{
				return;
			}
			ApplicationData ad = (ApplicationData) persistableArray[index];

			Streamed streamed = (Streamed) (ad.getStreamData().getObject());

			// Get the input stream for the Manifest
			InputStream is = streamed.retrieveStream();
			parser = new ManifestContentParser(is);
		}

		public synchronized boolean hasMoreElements()
		{
			if (persistableArray == null)
			{
				return false;
			}

			try
			{
				// When the current parser is exhausted, moves to the next element of the row and
				// parses its stream; e.g. a row of two elements yields all entries of the first,
				// then of the second, then false.
				while (!parser.hasMoreElements())
				{
					index++;
					if (index >= persistableArray.length)
					{
						return false;
					}
					initParser();
				}
			}
			catch (WTException e)
			{
				// A failure to open the next stream ends the enumeration instead of throwing,
				// since Enumeration methods cannot throw the checked WTException.
				System.err.println("Exception in creating parser: " + e.getMessage());
				e.printStackTrace();
				return false;
			}
			return true;
		}

		public synchronized Object nextElement()
		{
			if (persistableArray == null)
			{
				throw new NoSuchElementException(UnitContentEnumerator.class.getName());
			}
			// nextElement relies on hasMoreElements to advance to a parser that still has entries
			// before reading from it.
			if (hasMoreElements())
			{
				return parser.nextElement();
			}
			throw new NoSuchElementException(UnitContentEnumerator.class.getName());
		}
	}

	/**
	 * Finds the content item addContent attached for this stream id by matching the decimal string
	 * in uploadedFromPath, e.g. stream id 42 matches "42". Returns the first match or null.
	 */
	public ApplicationData getApplicationDataByStreamId(long streamID) throws WTException
	{
		QuerySpec querySpec = new QuerySpec();
		String streamIdString = new Long(streamID).toString();
		if (Manifest.VERBOSE)
		{
			System.out.println("streamId = "
					+  streamID
					+  " and "
					+  " streamIdStr = "
					+  streamIdString);
		}

		int aobjectClassIndex = querySpec.addClassList(ApplicationData.class, true);
		int bobjectClassIndex = querySpec.addClassList(HolderToContent.class, false);

		querySpec.appendWhere(new SearchCondition(HolderToContent.class,
				"roleAObjectRef.key.id",
				"=",
				PersistenceHelper.getObjectIdentifier(unit).getId()),
				bobjectClassIndex);
		querySpec.appendAnd();

		querySpec.appendWhere(new SearchCondition(ApplicationData.class,
				"thePersistInfo.theObjectIdentifier.id",
				HolderToContent.class,
				"roleBObjectRef.key.id"),
				aobjectClassIndex,
				bobjectClassIndex);
		querySpec.appendAnd();

		querySpec.appendWhere(new SearchCondition(ApplicationData.class, "description", "=", "content"), aobjectClassIndex);
		// This should id the object unmistakably!
		querySpec.appendAnd();

		querySpec.appendWhere(new SearchCondition(ApplicationData.class, "uploadedFromPath", "=", streamIdString), aobjectClassIndex);

		QueryResult queryResult = PersistenceHelper.manager.find(querySpec);

		if (queryResult.hasMoreElements())
		{
			Persistable[] persistableArray = (Persistable[]) queryResult.nextElement();

			if (Manifest.VERBOSE)
			{
				System.out.println("persistableArray length = "
						+  persistableArray.length);
			}

			return (ApplicationData) persistableArray[aobjectClassIndex];
		}

		return null;
	}

	/**
	 * Attaches another item's stream to the unit as secondary content described as "content",
	 * reusing the source item's stream data, size, format and creator, and returns the source
	 * stream id. The override changes only the stored file name.
	 */
	public long addContent(ContentItem contentItem, String overrideContentName) throws WTException,
			WTPropertyVetoException
	{
		ApplicationData newAd = ApplicationData.newApplicationData(unit);
		// contentItem must be an ApplicationData; any other ContentItem type fails this cast.
		ApplicationData fromAd = (ApplicationData) contentItem;

		newAd.setFileName(overrideContentName);
		newAd.setFileSize(fromAd.getFileSize());
		newAd.setRole(ContentRoleType.SECONDARY);
		newAd.setDescription(UNIT_CONTENT);
		newAd.setFormat(fromAd.getFormat());
		newAd.setStreamData(fromAd.getStreamData());

		// The stream id is kept in uploadedFromPath to find the content again
		Streamed streamed = (Streamed) (fromAd.getStreamData().getObject());
		long streamId = streamed.getStreamId();
		newAd.setUploadedFromPath(new Long(streamId).toString());

		newAd.setCreatedBy(contentItem.getCreatedBy());

		Transaction trx = new Transaction();

		try
		{
			trx.start();
			unit = (WTUnit) WTUnitUtil.lockAndRefreshPersistentObject(unit);

			// The ApplicationData is stored before the link so the link can reference it; both
			// stores share the transaction, so a failure in either leaves neither.
			newAd = (ApplicationData) PersistenceHelper.manager.store(newAd);
			// Hack: store this object into a HolderContentLink as roleA.
			HolderToContent hcLink = HolderToContent.newHolderToContent(unit,
					newAd);
			hcLink = (HolderToContent) PersistenceHelper.manager.store(hcLink);

			trx.commit();
			trx = null;
		}
		finally
		{
			if (trx != null)
			{
				trx.rollback();
			}
		}

		// The source stream id is also the key that getContentItem and
		// getApplicationDataByStreamId take to find this item again.
		return streamId;
	}
}

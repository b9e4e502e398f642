/*
 * Turns a collaboration template whose structure is notebook XML into stored notebook folders and
 * bookmarks, and externalizes itself as a version marker only. isValidTemplate parses the
 * structure with DTD validation and either returns true or throws. populateContainer parses it
 * again without validation, attaches the template to the container, and hands the root element's
 * children to populateSubContainer. That method walks them recursively and inserts one row per
 * recognised element. Text of name and url elements comes through getTextNodeValue, which relies
 * on getChildNodes and isOfType to keep only text and CDATA children.
 */
package wt.workflow.notebook;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.ReferenceFactory;
import wt.httpgw.EncodingConverter;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.xml.XMLUtilities;
import wt.workflow.collaboration.CollabTemplateHandlerDelegate;
import wt.workflow.collaboration.CollaborationContainer;
import wt.workflow.collaboration.CollaborationTemplate;
import wt.workflow.collaboration.TemplateEntityResolver;
import wt.workflow.collaboration.TemplateErrorHandler;
import wt.xml.XMLLob;

/**
 * Handles notebook templates behind the collaboration template interface; it has no instance
 * fields, so every instance behaves alike and its externalized form is just a version number.
 */
public class NotebookTemplateHandlerDelegate
    implements CollabTemplateHandlerDelegate, Externalizable
{
    private static final String RESOURCE = "wt.workflow.notebook.notebookResource";
    private static final String CLASSNAME = NotebookTemplateHandlerDelegate.class.getName();
    static final long serialVersionUID = 1L;
    /**
     * Written first by writeExternal and compared on read; a stream carrying this value goes to
     * readVersion957977401221134810L, any other value goes to readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    /**
     * The one earlier format readOldVersion accepts; any other unknown value makes it throw
     * InvalidClassException.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 2925559192768594263L;
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    /**
     * Element and attribute names of the notebook XML; populateSubContainer compares node names
     * against the same literal strings, plus "hotlist", which has no constant here.
     */
    public static final String FOLDER = "folder";
    public static final String NAME = "name";
    public static final String BOOKMARK = "bookmark";
    public static final String WINDCHILLBOOKMARK = "windchill_bookmark";
    public static final String URL = "url";
    public static final String TYPE = "type";
    public static final String WINDCHILLOBJECT = "windchill_object";
    public static final String SKELETONOBJECT = "skeleton_object";
    /**
     * XML_VERSION and DOC_TYPE are the same two lines isValidTemplate prepends when a structure
     * lacks an XML declaration, and DTD_LOCATION is the path given to TemplateEntityResolver in
     * both parse methods.
     */
    public static final String XML_VERSION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    public static final String DTD_LOCATION = "wt/workflow/notebook/notebook.dtd";
    public static final String DOC_TYPE = "<!DOCTYPE Notebook SYSTEM \"wt/workflow/notebook/notebook.dtd\">";

    /**
     * Set once in the static block from a local property; when true it forces the logger to debug
     * level.
     */
    private static boolean VERBOSE;

    /**
     * Externalizable deserialization creates instances through this public no-argument constructor
     * before calling readExternal.
     */
    public NotebookTemplateHandlerDelegate()
    {
    }

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // Only the version marker is written, since the delegate carries no per-instance state.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        // The version is read first so readVersion can choose the matching format; here superDone
        // and passThrough are both false.
        long versionUID = input.readLong();
        readVersion(this, input, versionUID, false, false);
    }

    protected boolean readVersion(NotebookTemplateHandlerDelegate delegate, ObjectInput input, long versionUID, boolean superDone, boolean passThrough)
        throws IOException, ClassNotFoundException
    {


        // For the current version nothing beyond the marker is read, so this branch returns at
        // once without asking for a rewrite.
        if(versionUID == EXTERNALIZATION_VERSION_UID)
            return readVersion957977401221134810L(input, versionUID, passThrough);
        // readOldVersion either returns true or throws, so the rewrite request below is reached
        // only for the accepted old version.
        boolean success = readOldVersion(input, versionUID, superDone, passThrough);
        // When reading from persistent blob storage, an object read in the old format is flagged
        // so its stored form is rewritten with the current marker.
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return success;
    }

    private boolean readOldVersion(ObjectInput input, long versionUID, boolean superDone, boolean passThrough)
        throws IOException, ClassNotFoundException
    {
        boolean success = false;
        // Matching the old marker is enough; the old format has no further data to consume here.
        if(versionUID == OLD_FORMAT_VERSION_UID)
            success = true;
        else
            throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(versionUID).append(" local class externalizationVersionUID=").append(957977401221134810L).toString());
        return success;
    }

    public boolean isValidTemplate(CollaborationTemplate template)
        throws WTException
    {
        logger.debug(" NotebookTemplateHandlerDelegate.isValidTemplate() : In");
        String contents = template.getStructure().getContents();
        byte index = 0;
        String xmlTag = "<?xml version=";
        String docTypeTag = "<!DOCTYPE";
        // The test is a plain text search: "<?xml version=" in all lower or all upper case
        // anywhere in contents counts, and then nothing is prepended, so such a structure must
        // already carry its own DOCTYPE for the DTD to apply.
        if(contents.indexOf(xmlTag) == -1 && contents.indexOf(xmlTag.toUpperCase()) == -1)
        {
            logger.debug("xml version tag doesnt exist, so add one");
            // Prepending the declaration and DOCTYPE gives the validating parser a DTD reference;
            // for example contents "<Notebook>...</Notebook>" become three lines: declaration,
            // DOCTYPE, then the original text.
            contents = (new StringBuilder()).append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n").append("<!DOCTYPE Notebook SYSTEM \"wt/workflow/notebook/notebook.dtd\">\n").append(contents).toString();
        }
        try
        {
            XMLLob lob = new XMLLob();
            lob.setContents(contents);
            InputStreamReader streamReader = new InputStreamReader(lob.getInputStream(lob.getContents()));
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            InputSource source = new InputSource(bufferedReader);
            DOMParser parser = new DOMParser();
            // The resolver is given the same DTD path that the prepended DOCTYPE names as its
            // SYSTEM identifier.
            parser.setEntityResolver(new TemplateEntityResolver(WTContext.getContext(), "wt/workflow/notebook/notebook.dtd"));
            parser.setErrorHandler(new TemplateErrorHandler());
            // Validation is on, so the structure must follow the DTD, while external general
            // entities stay off; any exception from parsing is wrapped in WTException below, so
            // the method only ever returns true or throws.
            parser.setFeature("http://xml.org/sax/features/validation", true);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.parse(source);
        }
        catch(Exception exception)
        {
            throw new WTException(exception);
        }
        logger.debug("Valid structure");
        return true;
    }

    public CollaborationContainer populateContainer(CollaborationContainer container, CollaborationTemplate template)
        throws WTException
    {
        try
        {
            logger.debug("===> Enter NotebookTemplateHandlerDelegate.populateContainer()");
            // The template is set on the container object before any children are created.
            container.setDefinition(template);
            DOMParser parser = new DOMParser();
            // Unlike isValidTemplate, this parse does not validate against the DTD, so any
            // well-formed structure is walked.
            parser.setFeature("http://xml.org/sax/features/validation", false);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            ByteArrayInputStream stream = null;
            try
            {
                String encoding = null;
                // Bytes are produced in the encoding XMLUtilities.getEncoding reports for the
                // text, or UTF-8 when it reports none, so the parser reads them back from the same
                // bytes that encoding produced.
                encoding = XMLUtilities.getEncoding(template.getStructure().getContents());
                if(encoding == null)
                    encoding = "UTF-8";
                byte bytes[] = template.getStructure().getContents().getBytes(encoding);
                stream = new ByteArrayInputStream(bytes);
            }
            catch(IOException ioException)
            {
                throw new WTException(ioException);
            }
            InputSource source = new InputSource(stream);
            parser.setEntityResolver(new TemplateEntityResolver(WTContext.getContext(), "wt/workflow/notebook/notebook.dtd"));
            parser.parse(source);
            Document document = parser.getDocument();
            // Only the root element's direct children are handed over; deeper nesting is reached
            // by the recursion in populateSubContainer.
            NodeList nodes = document.getDocumentElement().getChildNodes();
            if(logger.isDebugEnabled())
                logger.debug((new StringBuilder()).append("NotebookTemplateHandlerDelegate.populateContainer : nodelist.getLength() == ").append(nodes.getLength()).toString());
            populateSubContainer(nodes, container, document);
            return container;
        }
        catch(IOException ioException)
        {
            throw new WTException(ioException);
        }
        catch(SAXException saxException)
        {
            throw new WTException(saxException, "XML Parser does not support the feature of turning off validation.");
        }
        catch(WTPropertyVetoException vetoException)
        {
            throw new WTException(vetoException);
        }
    }

    private boolean readVersion957977401221134810L(ObjectInput input, long versionUID, boolean passThrough)
        throws IOException, ClassNotFoundException
    {
        boolean success = true;
        return success;
    }

    /**
     * Recursive walk over the given nodes in document order: a folder or hotlist element becomes a
     * NotebookFolder, a bookmark element a Bookmark, and a windchill_bookmark of type
     * windchill_object a WfBookmark, each inserted at once under the given container. Other nodes,
     * such as whitespace text or the name and url elements themselves, match no branch and are
     * skipped.
     */
    private void populateSubContainer(NodeList nodes, CollaborationContainer container, Document document)
        throws WTException, WTPropertyVetoException
    {
        logger.debug("===> Enter NotebookTemplateHandlerDelegate.populateSubContainer()\n");
        boolean debugEnabled = logger.isDebugEnabled();
        for(int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if(node.getNodeName().equals("folder") || node.getNodeName().equals("hotlist"))
            {
                if(debugEnabled)
                    logger.debug((new StringBuilder()).append("==> Next node is a ").append("folder").append("\n").toString());
                String folderName = null;
                // Names are found by scanning every name element in the whole document and keeping
                // the first whose parent is this node, so a name belonging to a nested folder is
                // not taken; with no direct name child, folderName stays null.
                NodeList nameNodes = document.getElementsByTagName("name");
                for(int n = 0; n < nameNodes.getLength(); n++)
                {
                    if(!nameNodes.item(n).getParentNode().equals(node))
                        continue;
                    Node nameNode = nameNodes.item(n);
                    // text and CDATA section nodes
                    short textTypes[] = {
                        3, 4
                    };
                    folderName = getTextNodeValue(nameNode, textTypes);
                    break;
                }

                NotebookFolder folder = NotebookFolder.newNotebookFolder(folderName, container);
                // The hotlist flag is the only difference between the two element names.
                if(node.getNodeName().equals("hotlist"))
                    folder.setHotlist(true);
                else
                    folder.setHotlist(false);
                // The folder is inserted before recursing, so it exists when its children are
                // created with it as their container.
                PersistenceServerHelper.manager.insert(folder);
                if(debugEnabled)
                    logger.debug((new StringBuilder()).append("A folder ").append(folder.getName()).append(" has been created in the database").append("\n").toString());
                if(node.hasChildNodes())
                    populateSubContainer(node.getChildNodes(), folder, document);
                continue;
            }
            if(node.getNodeName().equals("bookmark"))
            {
                if(debugEnabled)
                    logger.debug((new StringBuilder()).append("==> Next node is a ").append("bookmark").append("\n").toString());
                String bookmarkName = null;
                // Name lookup works as for folders: first name element whose parent is this node.
                NodeList nameNodes = document.getElementsByTagName("name");
                for(int n = 0; n < nameNodes.getLength(); n++)
                {
                    if(!nameNodes.item(n).getParentNode().equals(node))
                        continue;
                    Node nameNode = nameNodes.item(n);
                    // Same text and CDATA filter as for folder names.
                    short textTypes[] = {
                        3, 4
                    };
                    bookmarkName = getTextNodeValue(nameNode, textTypes);
                    break;
                }

                // url stays null when the bookmark has no direct url child, and url text the URL
                // constructor rejects aborts the whole population with a WTException.
                URL url = null;
                NodeList urlNodes = document.getElementsByTagName("url");
                for(int u = 0; u < urlNodes.getLength(); u++)
                {
                    if(!urlNodes.item(u).getParentNode().equals(node))
                        continue;
                    Node urlNode = urlNodes.item(u);
                    short textTypes[] = {
                        3, 4
                    };
                    String urlText = getTextNodeValue(urlNode, textTypes);
                    try
                    {
                        url = new URL(urlText);
                    }
                    catch(MalformedURLException malformedUrlException)
                    {
                        throw new WTException(malformedUrlException);
                    }
                    break;
                }

                // The Bookmark gets the name and URL found above, either of which may be null.
                Bookmark bookmark = Bookmark.newBookmark(bookmarkName, url, container);
                PersistenceServerHelper.manager.insert(bookmark);
                if(debugEnabled)
                    logger.debug((new StringBuilder()).append("A bookmark ").append(bookmark.getName()).append(" has been created\n").append("URL : ").append(bookmark.getUrl().toString()).toString());
                continue;
            }
            if(node.getNodeName().equals("windchill_bookmark"))
            {
                // The type attribute is read as its first child's text, so the element needs a
                // type attribute; a type other than the two handled below creates nothing.
                String bookmarkType = node.getAttributes().getNamedItem("type").getFirstChild().getNodeValue();
                ObjectReference objectReference = null;
                if(bookmarkType.equals("windchill_object"))
                {
                    if(debugEnabled)
                        logger.debug((new StringBuilder()).append("==> Next node is a ").append("windchill_bookmark").append(" of type ").append(bookmarkType).append("\n").toString());
                    String bookmarkName = null;
                    NodeList nameNodes = document.getElementsByTagName("name");
                    int n = 0;
                    do
                    {
                        if(n >= nameNodes.getLength())
                            break;
                        if(nameNodes.item(n).getParentNode().equals(node))
                        {
                            Node nameNode = nameNodes.item(n);
                            short textTypes[] = {
                                3, 4
                            };
                            bookmarkName = getTextNodeValue(nameNode, textTypes);
                            break;
                        }
                        n++;
                    } while(true);
                    NodeList urlNodes = document.getElementsByTagName("url");
                    ReferenceFactory referenceFactory = null;
                    int u = 0;
                    do
                    {
                        if(u >= urlNodes.getLength())
                            break;
                        if(urlNodes.item(u).getParentNode().equals(node))
                        {
                            Node urlNode = urlNodes.item(u);
                            short textTypes[] = {
                                3, 4
                            };
                            String urlText = getTextNodeValue(urlNode, textTypes);
                            if(debugEnabled)
                                logger.debug((new StringBuilder()).append(" URL before elimination of unallowed characters").append(urlText).append("\n").toString());
                            EncodingConverter encodingConverter = new EncodingConverter();
                            // The text passes through EncodingConverter.decode before the oid is
                            // extracted, and the decoded text is also what the bookmark's URL is
                            // built from.
                            urlText = encodingConverter.decode(urlText);
                            if(debugEnabled)
                                logger.debug((new StringBuilder()).append(" URL after elimination of unallowed characters").append(urlText).append("\n").toString());
                            String oidString = getOidString(urlText);
                            referenceFactory = new ReferenceFactory();
                            // The oid is resolved to an object through ReferenceFactory; a
                            // WfBookmark is created only if that object is persistent.
                            Persistable referencedObject = referenceFactory.getReference(oidString).getObject();
                            if(!PersistenceHelper.isPersistent(referencedObject))
                            {
                                logger.debug("The Referenced Object does not exist in the database; so a windchillbookmark cannot be created\n");
                                // A url whose object is not persistent ends the scan of url
                                // elements for this node, so no WfBookmark is made for it.
                                break;
                            } else
                            {
                                logger.debug("The Referenced Object already exist in the database; so a windchillbookmark can be created\n");
                                URL url;
                                try
                                {
                                    objectReference = ObjectReference.newObjectReference(referencedObject);
                                    url = new URL(urlText);
                                }
                                catch(MalformedURLException malformedUrlException)
                                {
                                    throw new WTException(malformedUrlException);
                                }
                                // After an insert the loop does not stop, so each further direct
                                // url child of the same node is processed the same way and can add
                                // another WfBookmark under the same name.
                                WfBookmark wfBookmark = WfBookmark.newWfBookmark(bookmarkName, url, objectReference, container);
                                PersistenceServerHelper.manager.insert(wfBookmark);
                                if(debugEnabled)
                                    logger.debug((new StringBuilder()).append("A bookmark ").append(wfBookmark.getName()).append(" has been created\n").append("URL : ").append(wfBookmark.getUrl().toString()).append("\n").append("Object Reference : ").append(wfBookmark.getObjectReference().toString()).toString());
                            }
                        }
                        u++;
                    } while(true);
                    continue;
                }
                // Skeleton-object bookmarks are only logged; nothing is stored for them.
                if(bookmarkType.equals("skeleton_object"))
                    if(debugEnabled)
                        logger.debug((new StringBuilder()).append("==> Next node is a ").append("windchill_bookmark").append(" of type ").append(bookmarkType).toString());
            }
        }

    }

    /**
     * Extracts the value following "&oid=" from the given URL, up to the next '&'.
     */
    public String getOidString(String s)
    {
        // Takes the text after "&oid" by skipping five characters, "&oid" and the one after it,
        // then cuts at the next '&'; for example "...?a=1&oid=OR:x:42&b=2" gives "OR:x:42", and
        // with no later '&' the rest of the string is returned.
        String trimmedUrl = s.trim();
        String oid = trimmedUrl.substring(trimmedUrl.indexOf("&oid") + 5);
        int end = oid.indexOf("&");
        if(end != -1)
            oid = oid.substring(0, end);
        if(logger.isDebugEnabled())
            logger.debug((new StringBuilder()).append("NotebookTemplateHandlerDelegate.getOidString(); URL : ").append(trimmedUrl).append("; OID : ").append(oid).toString());
        return oid;
    }

    // Returns the child nodes of the given node whose type is one of includeTypes.
    private NodeList getChildNodes(Node node, final short includeTypes[])
    {
        NodeList children = node.getChildNodes();
        int length = children.getLength();
        // Matching nodes are copied into a list at call time, so the returned NodeList is a fixed
        // snapshot rather than live like the DOM's own lists.
        final ArrayList filteredChildren = new ArrayList(1);
        for(int j = 0; j < length; j++)
        {
            Node child = children.item(j);
            if(isOfType(child, includeTypes))
                filteredChildren.add(child);
        }

        // Only getLength and item are provided; item uses ArrayList indexing, so an index out of
        // range throws rather than returning null as DOM lists do.
        NodeList filteredList = new NodeList() {

            public int getLength()
            {
                return filteredChildren.size();
            }

            public Node item(int index)
            {
                return (Node)filteredChildren.get(index);
            }
        };
        return filteredList;
    }

    private boolean isOfType(Node node, short types[])
    {
        // Linear scan of the small type array; returns true on the first entry equal to the node's
        // type, false if none matches or the array is empty.
        boolean matches = false;
        short nodeType = node.getNodeType();
        for(int i = 0; i < types.length; i++)
        {
            if(nodeType != types[i])
                continue;
            matches = true;
            break;
        }

        return matches;
    }

    private String getTextNodeValue(Node node, short types[])
    {
        NodeList textNodes = getChildNodes(node, types);
        // Exactly one matching child is required: for example "<name>Docs</name>" has one text
        // child and gives "Docs", while an empty element or one with several text or CDATA
        // children gives null.
        if(textNodes.getLength() == 1)
        {
            Node textNode = textNodes.item(0);
            return textNode.getNodeValue();
        } else
        {
            return null;
        }
    }

    static 
    {
        try
        {
            // True is passed as the default, so when the property is absent the logger is forced
            // to debug level even if configuration set it lower, and the debug messages throughout
            // this class are emitted.
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.notebook.verbose", true);
            if(VERBOSE && !logger.isDebugEnabled())
                logger.setLevel(Level.DEBUG);
        }
        catch(Throwable t)
        {
            logger.error((new StringBuilder()).append("Error initializing ").append(NotebookTemplateHandlerDelegate.class.getName()).toString(), t);
            // Rethrowing as ExceptionInInitializerError makes class initialization fail, so the
            // delegate cannot be used if the property cannot be read.
            throw new ExceptionInInitializerError(t);
        }
    }
}

/*
 * Loads an XML configuration of groups, validates it against a fixed schema under WT_HOME, and
 * turns it into Group objects, each holding IBA name/regex pairs and a list of object type names.
 * The constructor calls getDocumentObjectForXMLFile, which parses the file and validates it, and
 * then parse, which builds each group through createGroupElement and createIBAElement. While
 * groups are built, each object type name is checked with isValidWindchillTypeName, and names that
 * fail are collected in numberOfInvalidTypes and invalidTypes. Once all groups are built, any
 * invalid names are reported together in one WTException. setContext pushes one ObjectReference
 * down to every group held at that moment.
 */
package wt.wvs;

import com.ptc.core.meta.common.TypeIdentifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import wt.fc.ObjectReference;
import wt.type.ClientTypedUtility;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class DynamicStructureConfiguration {
    
    private static final WVSLogger logger = WVSLogger.getLogger( DynamicStructureConfiguration.class, "wt.wvs.loader" );
    /**
     * Filled by parse in document order, one Group per group element; replaced wholesale by
     * setListOfGroups.
     */
    List<Group> listOfGroups;
    /**
     * Set to whichever candidate path actually parsed, so it can be the given path or the one
     * resolved under WT_HOME.
     */
    private File fileLocation;
    /**
     * Modification time of fileLocation in milliseconds, as returned by File.lastModified, taken
     * right after a successful parse.
     */
    private Long lastModified;
    private ObjectReference context;
    private static final String XML_SCHEMA_NAME = "CADRepresentedPartConfiguration.xsd";
    private static final String XML_SCHEMA_RELATIVE_FILE_PATH = "codebase" + File.separator + "WEB-INF" + File.separator
	    + "conf" + File.separator;
    /**
     * Example: with WT_HOME "/opt/wt" and "/" as separator this resolves to
     * "/opt/wt/codebase/WEB-INF/conf/CADRepresentedPartConfiguration.xsd".
     */
    private static final String XML_SCHEMA_ABSOLUTE_FILE_PATH;
    /**
     * Base directory used both for the schema path and for the second attempt at locating a
     * relative configuration file.
     */
    private static String WT_HOME;
    private final String resource = "wt.wvs.VisualizationPrefsRB";
    /**
     * Counts every invalid object type across all groups of one parse; createErrorMessage resets
     * it.
     */
    private int numberOfInvalidTypes = 0;
    /**
     * Invalid type names, each followed by a newline, passed as the second message argument.
     */
    private StringBuffer invalidTypes = new StringBuffer();

    static {
	// The wt.home property takes priority, and the WT_HOME environment variable is only consulted
	// when the property is absent.
	WTProperties properties = null;

	try {
	    properties = WTProperties.getLocalProperties();
	} catch (IOException e) {}

	WT_HOME = properties.getProperty("wt.home");

	if (WT_HOME == null) {
	    WT_HOME = System.getenv("WT_HOME");
	}

	// Without a base directory no schema path can be built, so class initialization fails and
	// every later use of this class fails with it.
	if (WT_HOME == null) {
	    logger.error("Error initializing, could not get WT_HOME: " + DynamicStructureConfiguration.class.getName());
	    throw new ExceptionInInitializerError();
	}

	XML_SCHEMA_ABSOLUTE_FILE_PATH = WT_HOME + File.separator + XML_SCHEMA_RELATIVE_FILE_PATH + XML_SCHEMA_NAME;
    }

    /**
     * Rejects a null or empty location before touching the file system; parse and validation
     * failures propagate out of the constructor unchanged.
     */
    public DynamicStructureConfiguration(String xmlFileLocation) throws FileNotFoundException, WTException, SAXException {
	if (xmlFileLocation == null || xmlFileLocation.length() < 1) {
	    logger.error("String for xml file location is null or empty!");
	    throw new FileNotFoundException("String for xml file location is null or empty!");
	}

	Document document = getDocumentObjectForXMLFile(xmlFileLocation);

	parse(document);
    }

    public List<Group> getListOfGroups() {
	return listOfGroups;
    }

    /**
     * Groups supplied here do not receive the current context until setContext is called again.
     */
    public void setListOfGroups(List<Group> listOfGroups) {
	this.listOfGroups = listOfGroups;
    }

    public File getFileLoaction() {
	return this.fileLocation;
    }

    public Long getLastModified() {
	return this.lastModified;
    }

    /**
     * Only groups present in listOfGroups at call time are updated; groups added afterwards keep
     * whatever context they had.
     */
    public void setContext(ObjectReference context) {
	this.context = context;

	if (this.listOfGroups != null) {
	    for (Group group : this.listOfGroups) {
		group.setContext(context);
	    }
	}
    }

    public ObjectReference getContext() {
	return this.context;
    }

    /**
     * getElementsByTagName returns group elements at any depth in document order, so nested groups
     * would also be collected.
     */
    private void parse(Document document) throws WTException {

	NodeList nodes = document.getElementsByTagName("group");

	listOfGroups = new ArrayList<DynamicStructureConfiguration.Group>(nodes.getLength());

	if (nodes != null && nodes.getLength() > 0) {

	    for (int locator = 0; locator < nodes.getLength(); locator++) {
		Group group = createGroupElement(nodes.item(locator), document.getDocumentURI());
		listOfGroups.add(group);
	    }
       // Invalid names are gathered across every group before throwing, so a single exception
       // lists all of them instead of stopping at the first.
       if (numberOfInvalidTypes > 0) {
           String documentUri = document.getDocumentURI();
           // Example: "file:/C:/cfg/groups.xml" becomes "C:/cfg/groups.xml" for the message.
           if (documentUri.startsWith("file:/")) {
        	   documentUri = documentUri.substring( "file:/".length() ); 
           }
           throw new WTException( createErrorMessage(documentUri) ); 
       }
	}

	// Only reached when no invalid types were found, because the throw above ends parsing
	// otherwise.
	if (logger.isDebugEnabled()) {
	    printDebug();
	}
    }

   /**
    * Chooses the singular or plural message key by count; both keys take the document path and the
    * newline-joined invalid names as arguments.
    */
   private WTMessage createErrorMessage(String documentUri) {
      WTMessage errorMessage = null;

      if (numberOfInvalidTypes == 1) {
          errorMessage = new WTMessage(this.resource, // resource_id
                  "DYNAMIC_CONFIGURATION_TYPE_NOT_VALID", // message
            // property
                  new Object[] { documentUri, this.invalidTypes.toString() } // message
            // arguments
          );
         
      } else
         errorMessage = new WTMessage(this.resource, // resource_id
            "DYNAMIC_CONFIGURATION_TYPES_NOT_VALID", // message
            // property
                  new Object[] { documentUri, this.invalidTypes.toString() } // message
            // arguments
         );

      // Resets the accumulators so they start empty on the next parse.
      this.numberOfInvalidTypes = 0;
      this.invalidTypes = new StringBuffer();

      return errorMessage;
   }

    private Group createGroupElement(Node node, String fileName) throws WTException {
	Group element = new Group();

	NamedNodeMap attrs = node.getAttributes();

	Node id = attrs.getNamedItem("id");
	Node name = attrs.getNamedItem("name");
	Node resourceName = attrs.getNamedItem("resource_name");
	Node defaultSetting = attrs.getNamedItem("default");
	Node description = attrs.getNamedItem("description");

	// id and name are dereferenced without null checks, so every group element must carry both
	// attributes; resource_name, default and description stay null when absent.
	element.setId(id.getNodeValue());
	element.setName(name.getNodeValue());
	
	if (resourceName != null) {
	    element.setResourceName(resourceName.getNodeValue());
	}
	
	if (defaultSetting != null) {
	    element.setDefaultPreferenceSetting(defaultSetting.getNodeValue());
	}
	
	if (description != null) {
	    element.setDescription(description.getNodeValue());
	}

	NodeList childNodes = node.getChildNodes();

	List<IBA> listOfIbas = new ArrayList<IBA>();
	List<String> listOfObjectTypes = new ArrayList<String>();

	// Only direct children are examined; whitespace text nodes and other element names match
	// neither branch and are ignored.
	if (childNodes != null && childNodes.getLength() > 0) {
	    for (int locator = 0; locator < childNodes.getLength(); locator++) {
		Node childNode = childNodes.item(locator);

		if (childNode.getNodeName() == "iba") {
		    listOfIbas.add(createIBAElement(childNode));
		} else if (childNode.getNodeName() == "object-type") {
            // The raw text content is checked and stored as it is, so surrounding whitespace
            // becomes part of the type name.
            if ( isValidWindchillTypeName( childNode.getTextContent() ) )
            {
               listOfObjectTypes.add( childNode.getTextContent() );
            } else {
               // An invalid type is left out of the group's list and counted, so the group is
               // still built and parsing continues.
               this.numberOfInvalidTypes++;
               this.invalidTypes.append( childNode.getTextContent() + "\n");
            }
		}
	    }
	}

	element.setListOfIbas(listOfIbas);
	element.setListOfObjectTypes(listOfObjectTypes);

	return element;
    }

   /**
    * A null name is invalid; otherwise the result depends entirely on checkTypeIsInstantiable.
    */
   private boolean isValidWindchillTypeName(String typeName) {
      
      boolean result = true;
      
      
      if( typeName == null )
         result= false;
      else
         result= checkTypeIsInstantiable(typeName);
      
      
      
      return result;
   }

   /**
    * Returns false when the name resolves to no type identifier, when the type is not
    * instantiable, or when the lookup throws WTException.
    */
   private boolean checkTypeIsInstantiable(String typeName) {

      boolean result = true;
      
      try
      {
         TypeIdentifier typeIdentifier = ClientTypedUtility.getTypeIdentifier(typeName);

         if( typeIdentifier == null )
            result = false;
         else if( !(ClientTypedUtility.isInstantiable(typeIdentifier)))
            result = false;
         
      } catch( WTException ex )
      {
         result = false;
      }
      
      return result;
   }

   /**
    * If name or regex appears more than once, the last occurrence wins; a missing child leaves
    * that field null.
    */
   private IBA createIBAElement(Node node) {
	NodeList childNodes = node.getChildNodes();

	IBA iba = new IBA();
	if (childNodes != null && childNodes.getLength() > 0) {

	    for (int locator = 0; locator < childNodes.getLength(); locator++) {
		Node childNode = childNodes.item(locator);

		if (childNode.getNodeName() == "name") {
		    iba.setName(childNode.getTextContent());
		} else if (childNode.getNodeName() == "regex") {
		    iba.setRegex(childNode.getTextContent());
		}

	    }
	}
	return iba;
    }

    private Document getDocumentObjectForXMLFile(String xmlFileLocation) throws FileNotFoundException, SAXException,
	    WTException {
	Document document = null;

	DocumentBuilder documentBuilder = null;
	DocumentBuilderFactory documentBuilderFactory = null;

	try {
	    documentBuilderFactory = DocumentBuilderFactory.newInstance();
	    // Namespace awareness plus the disabled entity and external DTD features below shape how
	    // every configuration file is read.
	    documentBuilderFactory.setNamespaceAware(true);
	    /* Do not resolve external entities or load external DTDs */
	    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    documentBuilderFactory.setExpandEntityReferences(false);
	    documentBuilder = documentBuilderFactory.newDocumentBuilder();
	} catch (ParserConfigurationException e) {
	    logger.error("A ParserConfigurationException occurred while creating the DocumentBuilderFactory for file : "
		    + xmlFileLocation);
	    throw new WTException("Error occurred while creating the document from file : " + xmlFileLocation);
	}
 
	/* Parsing the location of the file and creating the document object */
	try {
	    // First attempt uses the location exactly as given, absolute or relative to the working
	    // directory.
	    this.fileLocation = new File(xmlFileLocation);
	    if (!this.fileLocation.exists() || this.fileLocation.isDirectory()) {
		// A missing file or a directory is raised as FileNotFoundException, an IOException that
		// the empty catch below absorbs so the WT_HOME fallback runs.
		throw new FileNotFoundException();
	    }
	    document = documentBuilder.parse(this.fileLocation);
	    lastModified = this.fileLocation.lastModified();
	} catch (IOException exception) {}
	catch (SAXException | SecurityException exception) {
	    logger.error("Parse error occurred trying to parse the file : " + xmlFileLocation);
	    throw exception;
	}

	// document is null only when the first attempt hit an IOException; example: "codebase/x.xml"
	// is retried as WT_HOME followed by "/codebase/x.xml".
	if (document == null) {
	    try {
		this.fileLocation = new File(WT_HOME + File.separator + xmlFileLocation);
		if (!this.fileLocation.exists() || this.fileLocation.isDirectory()) {
		    throw new FileNotFoundException();
		}
		document = documentBuilder.parse(this.fileLocation);
		lastModified = this.fileLocation.lastModified();
	    } catch (IOException exception) {
		// Failing on both paths is reported as FileNotFoundException naming the WT_HOME-based
		// path.
		logger.error("Error finding location of file as absolute path: " + xmlFileLocation
			+ " or relative a path from " + WT_HOME + File.separator + xmlFileLocation);
		throw new FileNotFoundException("Parse error occurred trying to parse the file from : " + WT_HOME
			+ File.separator + xmlFileLocation);
	    }

	    catch (SAXException | SecurityException exception) {
		logger.error("Parse error occurred trying to parse the file : " + WT_HOME + File.separator
			+ xmlFileLocation);
		throw exception;
	    }
	}

	/* Validating the parsed object with Schema object */
	SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

	// The schema is loaded from disk on every call, always from the fixed path under WT_HOME.
	StreamSource streamSource = new StreamSource(new File(XML_SCHEMA_ABSOLUTE_FILE_PATH));

	Schema schema = null;

	try {
	    schema = factory.newSchema(streamSource);
	} catch (SAXException exception) {
	    logger.error("Error occurred trying to create the XML Schema file : " + XML_SCHEMA_ABSOLUTE_FILE_PATH);
	    throw exception;
	}

	Validator validator = schema.newValidator();
	try {
	    /* Validation of parsed document object */

	    validator.validate(new DOMSource(document));
	} catch (SAXException exception) {
	    logger.error("Validation error occurred trying to validate the file : " + xmlFileLocation
		    + " with xml schema file : " + XML_SCHEMA_ABSOLUTE_FILE_PATH);
	    throw exception;
	} catch (IOException exception) {
	    logger.error("Validation error occurred trying to validate the file : " + xmlFileLocation
		    + " with xml schema file : " + XML_SCHEMA_ABSOLUTE_FILE_PATH);
	    throw new WTException("Error occurred while creating the document from file : " + xmlFileLocation);
	}

	return document;
    }

    /**
     * Logs one line for the file and group count, then each group indented once with its IBAs and
     * object types indented twice.
     */
    private void printDebug() {
	StringBuilder debugBuilder = new StringBuilder();

	debugBuilder.append("Parsing File at " + fileLocation.toString() + ": {" + listOfGroups.size()
		+ "} groups found. \n");

	for (Group group : listOfGroups) {
	    debugBuilder.append("\t" + group.toString() + "\n");

	    for (IBA iba : group.listOfIbas) {
		debugBuilder.append("\t\t" + iba.toString() + "\n");
	    }

	    for (String object : group.listOfObjectTypes) {
		debugBuilder.append("\t\tObject Type: " + object + "\n");
	    }
	}

	logger.debug(debugBuilder);
    }

    /**
     * Inner, non-static class, so every Group is bound to the configuration instance that created
     * it.
     */
    public final class Group {
	private String id;
	private String name;
	private String description;
	private String resourceName;
	private String defaultPreferenceSetting;
	
	/**
	 * Package-visible so printDebug can read it directly; parsing always sets it, possibly to an
	 * empty list.
	 */
	List<IBA> listOfIbas;
	List<String> listOfObjectTypes;
	/**
	 * Never set during parsing, so it stays false unless a caller sets it.
	 */
	private boolean locked;
	/**
	 * Set only through the outer setContext, because its setter is protected.
	 */
	private ObjectReference groupContext;

	public List<IBA> getListOfIbas() {
	    return listOfIbas;
	}

	public void setListOfIbas(List<IBA> listOfIbas) {
	    this.listOfIbas = listOfIbas;
	}

	public List<String> getListOfObjectTypes() {
	    return listOfObjectTypes;
	}

	public void setListOfObjectTypes(List<String> listOfObjectTypes) {
	    this.listOfObjectTypes = listOfObjectTypes;
	}

	public String getId() {
	    return id;
	}

	public void setId(String id) {
	    this.id = id;
	}

	public String getName() {
	    return name;
	}

	public void setName(String name) {
	    this.name = name;
	}

	public String getDescription() {
	    return description;
	}

	public void setDescription(String description) {
	    this.description = description;
	}

	public String getResourceName() {
	    return resourceName;
	}

	public void setResourceName(String resourceName) {
	    this.resourceName = resourceName;
	}

	public String getDefaultPreferenceSetting() {
	    return defaultPreferenceSetting;
	}

	public void setDefaultPreferenceSetting(String defaultPreferenceSetting) {
	    this.defaultPreferenceSetting = defaultPreferenceSetting;
	}

	@Override
	public String toString() {
	    // Leaves out resource name, default setting and the lists; printDebug prints the lists
	    // separately.
	    return "Group id: " + id + " : " + name + ": Description: " + description;
	}

        public boolean isLocked() {
           return locked;
        }

        public void setLocked(boolean locked) {
           this.locked = locked;
        }

        public ObjectReference getContext() {
           return groupContext;
        }

        protected void setContext(ObjectReference context) {
           this.groupContext = context;

        }

    }

    /**
     * One name/regex pair read from an iba element; the regex is kept as text and is not compiled
     * here.
     */
    public final class IBA {
	private String name;
	private String regex;

	public String getName() {
	    return name;
	}

	public void setName(String name) {
	    this.name = name;
	}

	public String getRegex() {
	    return regex;
	}

	public void setRegex(String regex) {
	    this.regex = regex;
	}

	@Override
	public String toString() {
	    return "IBA: " + name + " : " + regex;
	}
    }
}

package wt.vc.views;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import wt.fc.ObjectIdentifier;
import wt.fc.util.PersistedProperty;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.xml.jaxp.JAXPFactories;

/**
 * This class is used to identify if a container is multi-level or single-level
 * revision-label mode. It caches and returns that information.
 */
public class RevisionModeCache {
    private static XMLProcessor xmlProcessor = new XMLProcessor();
    private static final String CLASS_NAME = RevisionModeCache.class.getName();
    private static final String SINGLE = "single";
    private static final String MULTI = "multi";
    private static final String MODE = "mode";
    private static final String CONTAINER = "container";
    private static final String REVISION_LEVEL_MODES = "revisionLevelModes";

    // Name of the persisted property that holds the revision mode xml string in the DB.
    static final String XML_PROPERTY_STRING_NAME = CLASS_NAME;

    // The container cache. When true container is in single level revision-label mode.
    // When false container is in multi-level revision-label mode.
    private static Map<ObjectIdentifier, Boolean> localCache = null;
    private static Object cacheSynchronizer = new Object();

    private static final Logger logger = LogR.getLogger(CLASS_NAME);

    /**
     * Drops the local cache so that it is rebuilt on the next query.
     */
    static void clearRevisionModeCache() {
        logger.debug("Clearing RevisionMode cache.");
        // The null check runs outside the lock, so a cache being published by another thread at
        // that moment may survive this call.
        if (localCache != null) {
            synchronized (cacheSynchronizer) {
                localCache = null;
            }
        }
    }

    /**
     * Returns the RevisionModeCache. If not yet initialized, this will store the local cache
     * list of revision label modes, querying the database if necessary.
     */
    protected static Map<ObjectIdentifier, Boolean> getRevisionModeCache() throws WTException {
        // The first check runs without the lock so lookups after initialization skip
        // synchronization; the second check inside the lock stops two threads from both
        // rebuilding.
        if (localCache == null) {
            synchronized (cacheSynchronizer) {
                if (localCache == null) {
                    logger.debug("RevisionMode cache is null, start initializing...");

                    // The map is filled completely before it is published to localCache, so a
                    // reader that skips the lock never sees a half-built cache.
                    Map<ObjectIdentifier, Boolean> tmpCache =
                        Collections.synchronizedMap(new HashMap<ObjectIdentifier, Boolean>());
                    initializeRevisionModeCache(tmpCache);
                    localCache = tmpCache;

                    if (logger.isDebugEnabled()) {
                        printCacheContent();
                    }
                }
            }
        }
        return localCache;
    }

    /**
     * Fills the given map from the xml stored in the database, creating and saving
     * the xml first if it does not exist yet.
     */
    private static void initializeRevisionModeCache(Map<ObjectIdentifier, Boolean> cache) throws WTException {
        try {
            if (cache == null) {
                return;
            }

            cache.clear();
            // When the property is missing, a new document holding only the site container is
            // built and saved, so later calls find it and parse it.
            String xmlString = (String) PersistedProperty.queryValue(XML_PROPERTY_STRING_NAME);
            logger.debug("The xml in the database is " + xmlString);
            if (xmlString == null) {
                xmlString = createXML();
                logger.debug("Saving the following xml " + xmlString);
                PersistedProperty.save(XML_PROPERTY_STRING_NAME, xmlString);
            }

            logger.debug("Processing xml string.");
            xmlProcessor.parse(new InputSource(new StringReader(xmlString)));
            // Walk through DOM filling the map
            NodeList containers = xmlProcessor.getDocument().getElementsByTagName(CONTAINER);
            for (int i = 0; i < containers.getLength(); i++) {
                Element container = (Element)containers.item(i);
                String mode = container.getAttribute(MODE);
                // Each container element is expected to have a text node as its first child
                // holding the identifier string; an empty element or one starting with another
                // node type fails here and is rethrown as WTException.
                ObjectIdentifier oid =
                    ObjectIdentifier.newObjectIdentifier(((Text)container.getFirstChild()).getData());
                // Any mode other than exactly "multi", including a missing attribute (read as an
                // empty string), is cached as single level (true).
                if (mode.equals(MULTI)) {
                    cache.put(oid, false);
                } else {
                    cache.put(oid, true);
                }
            }
        } catch (Throwable t) {
            // Every failure, including runtime errors, leaves this method as a WTException; a
            // WTException is rethrown as it is rather than wrapped again.
            if (t instanceof WTException) {
                throw (WTException) t;
            } else {
                throw new WTException(t);
            }
        }
        return;
    }

    /**
     * Creates and returns a new xml string holding the site container's mode.
     *
     */
    private static String createXML() throws Exception {
        logger.debug("Creating new xml string.");

        Document document = xmlProcessor.createDomDocument();
        Element siteContainer = document.createElement(CONTAINER);
        String siteMode = calculateSiteMode();
        siteContainer.setAttribute(MODE, siteMode);
        // The text content is the key of the site container reference, the same form later parsed
        // back by ObjectIdentifier.newObjectIdentifier.
        Text siteOrgRefIdText = document.createTextNode(WTContainerHelper.service.getExchangeRef().getKey().toString());
        siteContainer.appendChild(siteOrgRefIdText);
        Element topRootElement = document.createElement(REVISION_LEVEL_MODES);
        topRootElement.appendChild(siteContainer);
        document.appendChild(topRootElement);

        return xmlProcessor.transformDomDocumentToString(document);
    }

    /**
     * Returns {@code "multi"} if the property already exists in the DB (a migrated system),
     * otherwise {@code "single"}.
     */
    private static String calculateSiteMode() throws WTException {
        // Reached only after queryValue returned null, so an existing property here means a stored
        // null value; that case is treated as a migrated system and gets "multi".
        boolean exists = PersistedProperty.exists(XML_PROPERTY_STRING_NAME);
        if (!exists) {
            logger.debug("The property is not stored in the DB.");
            return SINGLE;
        } else {
            logger.debug("The property exists, so this must be a migrated system.");
        }
        return MULTI;
    }

    /**
     * Save the passed in xml in the persisted property. This will clear the cache and set it on next query.
     * @param xmlString The xmlString to save.
     */
    static void saveRevisionModeCacheXML(String xmlString) throws WTException {
        PersistedProperty.save(XML_PROPERTY_STRING_NAME, xmlString);
        clearRevisionModeCache();
    }


    /**
     * Identifies if the passed in container is in a single-level revision-label mode.
     * A null reference stands for the site container. A container not found in the cache
     * takes the site container's mode; a site container not found defaults to multi-level.
     */
    static Boolean isSingleLevelRevisionLabelMode(WTContainerRef wtOrgRef) throws WTException {
        boolean siteOrg = false;
        if (logger.isDebugEnabled()) {
            printCacheContent();
        }
        if (wtOrgRef == null) {
            logger.debug("ContainerRef is null, looking for site container.");
            wtOrgRef = WTContainerHelper.service.getExchangeRef();
            siteOrg = true;
        }
        //Is this the site level container
        boolean isSiteLevel = siteOrg || ExchangeContainer.class.isAssignableFrom(wtOrgRef.getReferencedClass());

        // A container missing from the cache is resolved once and its result stored, so later
        // lookups for it skip the site container check.
        Boolean result = getRevisionModeCache().get((ObjectIdentifier) wtOrgRef.getKey());
        if (result == null) {
            if (isSiteLevel) {
                logger.debug("Didn't find site container in cache.");
                result = Boolean.FALSE;
            } else {
                logger.debug("Didn't find container in cache, checking site container.");
                // Falls back to the site container; that call caches the site result under the
                // site key as well.
                result = isSingleLevelRevisionLabelMode(WTContainerHelper.service.getExchangeRef());
            }
            // The cache is fetched again here and may be a different map if it was cleared or
            // rebuilt during the recursive call.
            getRevisionModeCache().put( (ObjectIdentifier) wtOrgRef.getKey(), result);
        }

        return result;
    }

    /**
     * Change the passed in container to single level revision label mode
     */
    static void changeContainerToSingleMode(WTContainerRef wtOrgRef) throws WTException {
        logger.debug("Changing " + wtOrgRef + " to single level mode.");
        // Containers that already report single mode, including those that only inherit it from
        // the site container, are left out of the xml.
        if (isSingleLevelRevisionLabelMode(wtOrgRef)) {
            logger.debug("Already at single level mode.");
            return;
        }

        // Assumes the property already exists, which the call above guarantees by building the
        // cache first.
        String xmlString = (String) PersistedProperty.queryValue(XML_PROPERTY_STRING_NAME);
        xmlProcessor.parse(new InputSource(new StringReader(xmlString)));
        Document document = xmlProcessor.getDocument();
        Element newSingle = document.createElement(CONTAINER);
        newSingle.setAttribute(MODE, SINGLE);
        newSingle.appendChild(document.createTextNode(wtOrgRef.getKey().toString()));
        document.getDocumentElement().appendChild(newSingle);

        String newXmlString = xmlProcessor.transformDomDocumentToString(document);
        logger.debug("Saving the following xml " + newXmlString);
        // Saving also clears the cache, so the next lookup rebuilds it from the xml that now holds
        // the new container.
        saveRevisionModeCacheXML(newXmlString);
    }

    /*
     * Prints all the containers in the local cache HashMap
     */
    static void printCacheContent() throws WTException {
        // Rebuilds the cache when it is empty so the loop always has a map to walk.
        if (localCache == null) {
            getRevisionModeCache();
        }
        for (Map.Entry<ObjectIdentifier, Boolean> entry : localCache.entrySet()) {
            logger.info(entry.getKey() + " : " + entry.getValue());
        }
    }

    /**
     * Holds one builder and the last parsed document in shared static state; parse and getDocument
     * are used as a pair by callers.
     */
    static class XMLProcessor {
        private Document document;
        private DocumentBuilder builder;

        public Document getDocument() {
            return document;
        }

        /**
         * Creates an XML DOM document builder
         *
         */
        private DocumentBuilder getBuilder() throws ParserConfigurationException {
            // The builder is created lazily on first use and then reused for every parse and new
            // document.
            if (builder == null) {
                builder = new JAXPFactories().getDocumentBuilderFactory().newDocumentBuilder();
            }
            return builder;
        }

        private Document createDomDocument() throws WTException {
            logger.debug("Creating dom document.");
            DocumentBuilder builder = null;
            try {
                builder = getBuilder();
                return builder.newDocument();
            } catch (ParserConfigurationException pce) {
                logger.error("Unable to create new RevisionMode XML file.");
                throw new WTException(pce);
            }
        }

        private String transformDomDocumentToString(Document doc) throws WTException {
            logger.debug("Transforming Dom Doc to string.");
            TransformerFactory transFactory = null;
            try {
                transFactory = TransformerFactory.newInstance();
                Transformer transformer = transFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                DOMSource source = new DOMSource(doc);
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                transformer.transform(source, result);
                return writer.toString();
              } catch (TransformerException e) {
                  throw new WTException(e);
              }
        }

        private void parse(InputSource input) throws WTException {
            Document doc = null;

            try {
                doc = getBuilder().parse(input);
            } catch (ParserConfigurationException e) {
                logger.error("Unable to create parser to read FileBasedSeries XML file.");
                throw new WTException(e);
            } catch (SAXException e) {
                logger.error("Error parsing FileBasedSeries XML file.");
                throw new WTException(e);
            } catch (IOException e) {
                logger.error("Error reading from FileBasedSeries file.");
                throw new WTException(e);
            }
            // The document is replaced only after a successful parse; on failure the previous
            // document stays.
            document = doc;
        }
    }
}

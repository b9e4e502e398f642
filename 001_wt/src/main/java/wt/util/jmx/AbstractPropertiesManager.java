package wt.util.jmx;

import com.ptc.windchill.structconf.GetPropertiesDefaultValues;
import com.ptc.windchill.structconf.GetPropertyValues;
import com.ptc.windchill.structconf.StructConfManager;
import com.ptc.windchill.structconf.StructConfManagerCommand;
import com.ptc.windchill.structconf.xconf.Paths;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

import wt.httpgw.WTContextBeanHandler;
import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.XMLDumper;
import wt.jmx.core.mbeans.Emailer;
import wt.jmx.core.mbeans.FileViewer;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;
import wt.manager.jmx.MethodServerMProxy;

public abstract
class AbstractPropertiesManager extends FileViewer implements AbstractPropertiesManagerMBean {

  private static final String DEFAULT_CMP_CLUSTER_PROPS_XSLT_STYLESHEET = AbstractPropertiesManager.class.getPackage().getName().replace('.', '/') + "/cmpClusterPropsAsHtml.xsl";
  private String cmpClusterPropsStylesheet = DEFAULT_CMP_CLUSTER_PROPS_XSLT_STYLESHEET;

  private static final String DEFAULT_CMP_DEFAULT_PROP_VALUE_XSLT_STYLESHEET = AbstractPropertiesManager.class.getPackage().getName().replace('.', '/') + "/cmpDefPropValuesAsHtml.xsl";
  private String cmpDefPropValuesStylesheet = DEFAULT_CMP_DEFAULT_PROP_VALUE_XSLT_STYLESHEET;

  private static final ObjectName METHOD_SERVER_MPROXY_OBJECT_NAME = MBeanRegistry.createObjectName(MethodServerMProxy.OBJECT_NAME_PROPS);

  protected static final ResourceBundle RESOURCE = ResourceBundle.getBundle(jmxResource.class.getName());
  protected final Logger logger;

  private GetPropertiesDefaultValues defaultValuesGetter = null;

  /**
   * Constructor.
   */
  public AbstractPropertiesManager() throws NotCompliantMBeanException {
    // Defaults to site.xconf under the wt.home directory as the file shown by the viewer.
    this(AbstractPropertiesManagerMBean.class, new File(MBeanUtilities.getProperties().getProperty("wt.home"), "site.xconf"));
  }


  /**
   * @param xmlFileToDisplay xml file to display.
     */
  public AbstractPropertiesManager( final File xmlFileToDisplay) throws NotCompliantMBeanException {
    this(AbstractPropertiesManagerMBean.class, xmlFileToDisplay);
  }

  /**
   * Constructor.  Container classes should call this one when extending AbstractPropertiesManager.
   */
  public AbstractPropertiesManager( final Class mbeanInterface, final File xmlFileToDisplay) throws NotCompliantMBeanException {
    super(mbeanInterface, xmlFileToDisplay);
    // The logger is named after PropertiesManager, not the concrete subclass, so all subclasses
    // share one logger and its level.
    logger = LogR.getLogger(PropertiesManager.class.getName());
  }


  /**
   * @return name of the logger used by this utility.
     */
  @Override
  public String getLogger() {

    return logger.getName();
  }


  /**
   * @return the current Log4J logger logging level.
     */
  @Override
  public String getLogLevel() {

    return (Log4jUtilities.getLevelAsString(logger));
  }


  /**
   * Sets the current Log4J logging level for this utility.
   *
   * @param logLevel logging level.
     */
  @Override
  public void setLogLevel(final String logLevel) {

    Log4jUtilities.setLoggerLevel(logger, logLevel);
  }

  /**
   * @return get location of stylesheet being used.
     */
  @Override
  public String getCmpClusterPropsStyleSheet() {
    return cmpClusterPropsStylesheet;
  }


  /**
   * @param styleSheet location of stylesheet to use.
     */
  @Override
  public void setCmpClusterPropsStyleSheet( final String styleSheet) {
    this.cmpClusterPropsStylesheet = styleSheet;
  }

  @Override
  public String getCmpDefaultPropValuesStylesheet() {
    return cmpDefPropValuesStylesheet;
  }

  @Override
  public void setCmpDefaultPropValuesStylesheet( final String styleSheet) {
    this.cmpDefPropValuesStylesheet = styleSheet;
  }

  /**
   * Emails a file.
   *
   * @param addresses    list of e-mail addresses separated by commas and/or whitespace.
   * @param fileToEmail  the file to send
   */
  @Override
  public void emailFile( final String addresses, final String fileToEmail) throws IOException {
    // Zero for both limits passes no range to emailTextFile.
    emailTextFile(addresses, fileToEmail, 0L, 0L);
  }


  /**
   * Returns the named Windchill property as a "name = value" entry.  Secured properties
   * have their value masked.
   *
   * @param propName the name of the property.
   * @return single element array holding "name = value".
   * @throws Exception if the property value could not be retrieved.
     */
  @Override
  public String[] getProperty( final String propName) throws Exception {

    // check first if we have a secured property, just return
    if (isSecuredProperty(propName)) {
      return new String[] {propName + " = " + RESOURCE.getString("8")};
    }

    try {
      return new String[] {propName + " = " + getPropertyValue(propName)};
    }
    catch (Exception e) {
      // The original cause is dropped; only the formatted message with the property name is kept.
      throw new Exception(MBeanUtilities.formatMessage(RESOURCE.getString("0"), new Object[] {propName}));
    }
  }

  /**
   * Returns the value of a Windchill property described by name.
   *
   * @param propName the name of the property.
   * @return the value of the property.
   * @throws Exception
     */
  public String getPropertyValue( final String propName) throws Exception {

    final GetPropertyValues cmd = new GetPropertyValues();
    // A full property read runs on every call; only the requested name is picked out, and an
    // unknown name yields null.
    Paths.initThreadLocal(new File(MBeanUtilities.getProperties().getProperty("wt.home")));
    new StructConfManager().execute(new StructConfManagerCommand[] {cmd});

    return ((String) cmd.getPropertyValues().get(propName));
  }


  /**
   * @return resource bundle associated with desired properties manager related command.
     */
  public ResourceBundle getRESOURCE() {
    return RESOURCE;
  }

  /**
   * Collects properties from across cluster and emails results of comparison of properties.
   *
   * @param recipients list of email addresses of compare results recipients separated by spaces and/or commas.
   * @throws Exception if encounter errors while retrieving properties or sending email.
     */
  @Override
  public void emailClusterPropertyComparison( final String recipients) throws Exception {
    final String xml = generateCmpClusterPropsXml(collectClusterProperties());
    emailXmlData(recipients, RESOURCE.getString("28"), xml, cmpClusterPropsStylesheet);
  }

  /**
   * Sends email containing the contents of the given XML data, stylesheeted into HTML if
   * possible.  If any problems encountered during stylesheeting, then the raw XML is sent instead.
   *
   * @param recipients delimited list of recipient email addresses formatted for Emailer.
   * @param emailTitle meta data of email.
   * @param xml        xml data.
   * @param stylesheet pathname of XSL stylesheet to use for transformation.
   */
  private void emailXmlData( final String recipients, final String emailTitle, final String xml, final String stylesheet) {
    Emailer.SimpleTextProvider content;
    try {
      // Any transform failure, including a missing or empty stylesheet, falls back to emailing the
      // untransformed XML rather than failing the send.
      content = transformXml(xml, stylesheet);
    }
    catch (Exception e) {
      logger.error("Error transforming XML data", e);
      content = new Emailer.SimpleTextProvider(xml, "text/xml; charset=UTF-8");
    }

    final Emailer emailer = Emailer.getInstance(this, true);
    emailer.sendEmailToAddressesOrList(recipients, emailTitle, content);
  }


  /**
   * Collects active properties from each of the cluster nodes.
   * Returned propMaps maps as follows:
   *   - keys: node name.
   *   - values: a map where:
   *       - keys: a property file name
   *       - values: a map where:
   *           - keys: a property name,
   *           - values: their associated property values.
   *
   * @return  node name map of specified cluster.
   * @throws  JMException  upon problems collecting JMX metadata.
     */
  private Map<String, Map<String, Map<String, String>>> collectClusterProperties() throws JMException, IOException {
    Map<String, Map<String, Map<String, String>>> propMaps = null;

    // The context handler only spans acquiring the local server manager connector.
    final WTContextBeanHandler contextHandler = new WTContextBeanHandler();
    // The failure is kept so destroy can see whether acquiring the connector threw; it is rethrown
    // unchanged.
    Throwable ei = null;
    final JMXConnector serverManagerConnector;
    try {
      serverManagerConnector = JmxConnectUtil.getDefaultServerManagerLocalConnector();
    }
    catch (Throwable t) {
      ei = t;
      throw t;
    } finally {
      // The context handler is released right after the connector is obtained, whether or not that
      // succeeded, so it does not span the remote invocation below.
      contextHandler.destroy(ei);
    }

    try {
      MBeanServerConnection mbeanServerConnection = serverManagerConnector.getMBeanServerConnection();
      if (mbeanServerConnection != null) {
        try {
          // Asks every server manager in the cluster to run collectProperties on this MBean; the
          // result is keyed by node name as described above. If the connection is null, propMaps
          // stays null and callers receive null.
          propMaps = (Map<String, Map<String, Map<String, String>>>)mbeanServerConnection.invoke(
          METHOD_SERVER_MPROXY_OBJECT_NAME, "invokeInAllServerManagers",
          new Object[] {getObjectName(), "collectProperties", null, null}, MethodServerMProxy.JMX_INVOKE_SIGNATURE);
          logger.debug("Retrieved properties from " + propMaps.size() + " cluster nodes.");
        }
        catch (JMException e) {
          logger.error("Failed to collect properties from cluster", e);
          throw e;
        }
      }
    }
    finally {
      try {
        // The connector is always closed, even when the invoke fails; a close failure is rethrown
        // and replaces any earlier exception.
        serverManagerConnector.close();
      }
      catch (IOException e) {
        logger.warn("Could not close JMX connection to server manager!", e);
        throw e;
      }
    }

    return (propMaps);
  }


  /**
   * Generates and returns an XML document as a string.  The XML represents the DOM data structure of the given cluster properties
   * as in {@link #collectClusterProperties()}.
   *
   * @param  nodeNameMapsMap map of property cluster property maps as in {@link #collectClusterProperties()}.
   * @return XML document as string.
   * @throws IllegalStateException  if the given map has no node names.
     */
  private String generateCmpClusterPropsXml( final Map<String, Map<String, Map<String, String>>> nodeNameMapsMap)
  throws IllegalStateException {

    final Set<String> nodeNames = nodeNameMapsMap.keySet();
    // keySet never returns null, so an empty node map produces only the XML declaration with no
    // results element.
    if (nodeNames == null) {
      throw new IllegalStateException("Property comparison has not been done.");
    }

    final StringBuilder xmlStringBuilder = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>");
    if (!nodeNames.isEmpty()) {
      final Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
      final String propColName = RESOURCE.getString("27");
      final String title = RESOURCE.getString("28") + "[" + MBeanUtilities.renderAsTimestampPlusTimeZone(currentTimestamp) + "]";
      // Names and values are appended without XML escaping, so a value holding a quote, ampersand
      // or angle bracket yields malformed XML; emailXmlData then falls back to sending the raw
      // text.
      xmlStringBuilder.append("<results title=\"").append(title).append("\" propColName=\"").append(propColName).append("\">");

      // Write node names row.
      xmlStringBuilder.append("<nodeNames>");
      nodeNames.forEach( nodeName -> {
        xmlStringBuilder.append("<nodeName>").append(nodeName).append("</nodeName>");
      });
      xmlStringBuilder.append("</nodeNames>");

      // write each cluster property file compare across cluster nodes.
      final Collection<Map<String, Map<String, String>>> allNodesPropFiles = nodeNameMapsMap.values();
      // File names are the sorted union across nodes, so a file present on only some nodes still
      // gets a section.
      final Set<String> compoundPropertyFileNames = consolidatePropFiles(allNodesPropFiles);
      compoundPropertyFileNames.forEach( propFileName -> {
        xmlStringBuilder.append("<propertyFile file=\"").append(propFileName).append("\">");

        final Map<String, List<String>> propsWithDifferingValues = getDifferingClusterProps(propFileName, nodeNameMapsMap);
        final Set<String> propertyNames = propsWithDifferingValues.keySet();
        if (propertyNames.size() > 0) {
          propertyNames.forEach( propName -> {
            xmlStringBuilder.append("<propRow>");
            xmlStringBuilder.append("<propName>").append(propName).append("</propName>");

            final List<String> nodeValues = propsWithDifferingValues.get(propName);
            final boolean securedProperty = isSecuredProperty(propName);
            nodeValues.forEach( propValueOriginal -> {
              String propValue = propValueOriginal;
              // Secured values are masked before the null check, so a secured property never shows
              // the empty marker.
              if (securedProperty) {
                propValue = RESOURCE.getString("8");
              }
              // A null value means the node had no value for the property; it is rendered with the
              // resource text instead of the literal "null".
              if (propValue == null) {
                propValue = RESOURCE.getString("30");
              }
              xmlStringBuilder.append("<propValue>").append(propValue).append("</propValue>");
            });
            xmlStringBuilder.append("</propRow>");
          });
        }
        else {
          final String noDifMsg = RESOURCE.getString("31");
          xmlStringBuilder.append("<noDifDetectedMsg>").append(noDifMsg).append("</noDifDetectedMsg>");
        }

        xmlStringBuilder.append("</propertyFile>");
      });
      xmlStringBuilder.append("</results>");
    }

    final String xml = xmlStringBuilder.toString();
    if (logger.isDebugEnabled()) {
      logger.debug("XML = [" + xml + "]");
    }

    return(xml);
  }

  /**
   * Returns the union of all property files listed across all the cluster nodes targeted
   * by the calling method.
   *
   * @param allFilteredProps per node maps of property file names to their properties.
   * @return  sorted set of property file names without duplication.
     */
  private Set<String> consolidatePropFiles( final Collection<Map<String, Map<String, String>>> allFilteredProps) {

    final TreeSet<String> propFileNames = new TreeSet<>();
    allFilteredProps.forEach( currentNodeFiles -> {
      propFileNames.addAll(currentNodeFiles.keySet());
    });

    return (propFileNames);
  }


  /**
   * @param propFileName the pathname of the property file whose differing property contents to retrieve
   *           from the given compound prop maps.
   * @param nodeNameMapsMap map of property cluster property maps as per {@link #collectClusterProperties()}.
   * @return  differing property names and their associated values across the cluster
   *     where:
   *         - keys are the names of properties which have varying value across the cluster.
   *         - values: a list of property values, in the iteration order of the nodes in the given map.
     */
  private Map<String, List<String>> getDifferingClusterProps(
  final String propFileName, final Map<String, Map<String, Map<String, String>>> nodeNameMapsMap) {

    final Set<String> nodePropNames = consolidatePropNames(propFileName, nodeNameMapsMap);

    final Map<String, List<String>> propsWithDifferingValues = new HashMap<>();

    for (final String propName : nodePropNames) {
      boolean propValuesVaryAcrossNodes = false;
      final List<String> nodeValues = new ArrayList<>();

      // Assemble node values into a list .
      for (final Map<String, Map<String, String>> nodeFiles : nodeNameMapsMap.values()) {
        // A node without this property file makes this lookup null; its value is then taken as null.
        final Map<String, String> propMap = nodeFiles.get(propFileName);
        final String value = (propMap != null) ? propMap.get(propName) : null;
        // A value counts as differing only once a second node is seen; the first node's value is
        // the baseline. A node lacking the property contributes null, so one missing node against
        // one set node marks the property as differing.
        if ((nodeValues.size() >= 1) && (!nodeValues.contains(value))) {
          propValuesVaryAcrossNodes = true;
        }
        nodeValues.add(value);
      }

      // Only if property's value varies across the cluster do we mark it as such.
      if (propValuesVaryAcrossNodes) {
        // The list holds one value per node, in the same order as the node names written by
        // generateCmpClusterPropsXml, so the stylesheet can line up columns by position.
        propsWithDifferingValues.put(propName, nodeValues);
      }
    }

    return propsWithDifferingValues;
  }

  /**
   * Assembles and returns the set of all the properties across all the nodes within
   * a cluster.
   *
   * @param propFileName the pathname of the property file
   * @param nodeNameMapsMap map of node names and their property maps (as per {@link #collectClusterProperties()}).
   * @return set of unique property names for the given property file.
     */
  private Set<String> consolidatePropNames(
  final String propFileName, final Map<String, Map<String, Map<String, String>>> nodeNameMapsMap) {

    final TreeSet<String> compoundProps = new TreeSet<>();
    nodeNameMapsMap.values().forEach( nodeFiles -> {
      // A node that does not list this property file yields null here and adds no names.
      final Map<String, String> props = nodeFiles.get(propFileName);
      if (props != null) {
        compoundProps.addAll(props.keySet());
      }
    });

    return compoundProps;
  }


  /**
   * Transforms given data into HTML as specified by given style sheet.
   *
   * @param  xml  data to be transformed with the XSLT.
   * @param  desiredXslt pathname to XSLT used to transform given data.
   * @return    transformed data and the mime type thereof.
   * @throws IllegalStateException  if problems encountered while getting the XSLT file or
   *            while getting the transformer utility for any reason whatsoever.
   * @throws TransformerException  if problems encountered while doing or during the transformation.
     */
  private Emailer.SimpleTextProvider transformXml( final String xml, final String desiredXslt)
  throws IllegalStateException, TransformerException {

    // Null or empty stylesheet is treated as an error so the caller falls back to raw XML.
    if ((desiredXslt != null) && (desiredXslt.length() != 0)) {
      // Get the desired XSLT stylesheet.
      final URL xsltUrl = MBeanUtilities.getAppropriateURL(desiredXslt);
      if (xsltUrl == null) {
        throw new IllegalStateException("Invalid path for stylesheet.");
      }

      final TransformerFactory transformerFactory = XMLDumper.getTransformerFactory();
      if (transformerFactory == null) {
        throw new IllegalStateException("Could not get the xml transformer factory.");
      }
      final Transformer xslTransformer = transformerFactory.newTransformer(new StreamSource(xsltUrl.toString()));
      // The MIME type comes from the stylesheet's output settings, so the email content type
      // follows whatever the XSLT declares.
      final String mimeType = XMLDumper.getOutputMimeTypeWithEncoding(xslTransformer);
      final StringWriter outWriter = new StringWriter();
      xslTransformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(outWriter));
      final String out = outWriter.toString();
      if (logger.isDebugEnabled()) {
        logger.debug("Transform MIME = [" + mimeType + ']');
        logger.debug("Transform output = [" + out + ']');
      }

      return (new Emailer.SimpleTextProvider(out, mimeType));
    }

    throw new IllegalStateException("No stylesheet specified");
  }

  @Override
  public abstract Map<String, Map<String, String>> collectProperties() throws IOException;

  @Override
  public void emailDefaultPropertyValueComparison( final String recipients, final boolean nonEmptyDefaultsOnly) throws Exception {

    // Get current values
    final Map<String, Map<String, String>> currentFileProps = collectProperties();

    // filter out to only those properties set with values differing from default.
    final Map<String, Map<String, List<String>>> filteredPropertyFiles =
        getDifferingFromDefaultProps(currentFileProps, nonEmptyDefaultsOnly);

    // render for user review.
    final String xml = generateCmpPropsDefValueXml(filteredPropertyFiles);
    emailXmlData(recipients, RESOURCE.getString("37"), xml, cmpDefPropValuesStylesheet);
  }

  /**
   * Compares the given current values with their default values and filters out those which are equal.
   *
   * <p>Returned property file map's values structured as follows:
   *      - key: the name of a property file.
   *      - value: a map where:
   *          - keys: names of properties whose current values differ from their default values,
   *          - values: a two row list containing the following:
   *                - index 0:  the current value of the property
   *                - index 1:  the default value of the property
   *
   *
   * @param nodeFileProps  property files with properties and their current values where
   *      structured as follows:
   *      - key: name of the property file.
   *      - value: a map where:
   *           - keys: property names.
   *           - values: their current values.
   *
   * @return filtered map of property files.
   *
   * @throws Exception if problems encountered while determining Windchill property default
   *       values
     */
  private Map<String, Map<String, List<String>>> getDifferingFromDefaultProps(
  final Map<String, Map<String, String>> nodeFileProps,
  final boolean nonEmptyDefaultsOnly) throws Exception {

    final Map<String, Map<String, List<String>>> filteredPropFiles = new TreeMap<>();
    if (nodeFileProps.size() > 0) {
      // Despite the names, the keys here are property file names from collectProperties, not node
      // names; the result is sorted by file name.
      for (final Map.Entry<String, Map<String, String>> nodes : nodeFileProps.entrySet()) {
        final String nodeName = nodes.getKey();
        final Map<String, String> currentProps = nodes.getValue();
        final Map<String, List<String>> filteredProps = getAFilesDifsFromDefaultProps(
                                                              currentProps, nonEmptyDefaultsOnly);
        filteredPropFiles.put(nodeName, filteredProps);
      }
    }

    return filteredPropFiles;
  }

  /**
   * Compares values of a given map of properties with the default values of said properties.
   *
   * <p>When a property value differs from its default value the value pair is included in the returned
   * map.  When no default is known, the property is included only if non-empty defaults are not required.
   *
   * @param propsToFilter  map of properties and their current values.
   * @param nonEmptyDefaultsOnly whether to only consider properties having a non-empty default value.
   * @return filtered map, or null if the given map is null, such that
   *       - keys: properties which have a value different from their default value.
   *       - value: a list of two strings with:
   *               - index 0:  the current property value
   *               - index 1:  its default property value.
   * @throws Exception  if encounter any problems while determining Windchill property default values.
     */
  private Map<String, List<String>> getAFilesDifsFromDefaultProps(
  final Map<String, String> propsToFilter, final boolean nonEmptyDefaultsOnly) throws Exception {

    if (propsToFilter == null) {
      return null;
    }

    final TreeMap<String, List<String>> filteredProps = new TreeMap<>();
    final Set<String> propertyNames = propsToFilter.keySet();

    // First, gather all the property default values of the give properties.
    final Map<String, String> propertyDefaultValues = collectDefaultValues(propertyNames);
    propertyNames.forEach( propName -> {

      // if only non-empty defaults are wanted and the property has none, then skip it.
      final String defaultValue = propertyDefaultValues.get(propName);
      // With nonEmptyDefaultsOnly, properties whose default is null or empty are skipped entirely.
      // Otherwise all are considered.
      if ((!nonEmptyDefaultsOnly) || ((defaultValue != null) && (defaultValue.length() != 0))) {
        final String currentValue = propsToFilter.get(propName);

        boolean add = false;

        // If showing all properties and no default is known, then show.
        if ((!nonEmptyDefaultsOnly) && (defaultValue == null)) {
          add = true;
        }

        // Else, if current value differs, then mark it as different.
        else {
          // Reached only with a non-null default: either the filter guaranteed it, or the branch
          // above handled null. A null current value against a default of "10" counts as
          // differing.
          if (!defaultValue.equals(currentValue)) {
            add = true;
          }
        }

        // Upon having a set, differing property, keep.
        if (add) {
          // Fixed layout read by generateCmpPropsDefValueXml: index 0 current value, index 1
          // default value.
          final List<String> valueList = new ArrayList(2);
          valueList.add(currentValue);
          valueList.add(defaultValue);
          filteredProps.put(propName, valueList);
        }
      }
    });

    return (filteredProps);
  }


  private String generateCmpPropsDefValueXml( final Map<String, Map<String, List<String>>> nodePropMapsMap)
  throws Exception {

    final StringBuilder xmlStringBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    if (!nodePropMapsMap.isEmpty()) {

      // write out the prop name, current value and default value of each property.
      xmlStringBuilder.append(generateCmpPropsDefValueMetaXml());

      final String noDifMsg = RESOURCE.getString("31");
      final String securedMsg = RESOURCE.getString("8");
      final String emptyPropMsg = RESOURCE.getString("30");
      nodePropMapsMap.forEach( (propFile,currPropNDefValuePairs) -> {
        xmlStringBuilder.append("<propertyFile file=\"").append(propFile).append("\">");

        if (currPropNDefValuePairs.isEmpty()) {
          xmlStringBuilder.append("<noDifDetectedMsg>").append(noDifMsg).append("</noDifDetectedMsg>");
        }
        else {
          currPropNDefValuePairs.forEach( (propName,currNdefValuePair) -> {
            xmlStringBuilder.append("<propRow>");

            // property name
            xmlStringBuilder.append("<propName>").append(propName).append("</propName>");

            // property value
            String currentValue = currNdefValuePair.get(0);
            String defaultValue = currNdefValuePair.get(1);
            // Both values are masked so neither the current nor the default value of a secured
            // property leaves the server.
            if (isSecuredProperty(propName)) {
              currentValue = securedMsg;
              defaultValue = securedMsg;
            }

            // render empty properties as such.
            if ((defaultValue == null) || (defaultValue.length() == 0)) {
              defaultValue = emptyPropMsg;
            }

            // Cell: property's current value.
            xmlStringBuilder.append("<currentValue>").append(currentValue).append("</currentValue>");

            // Cell: property's default value.
            xmlStringBuilder.append("<defaultValue>").append(defaultValue).append("</defaultValue>");
            xmlStringBuilder.append("</propRow>");
          });
        }
        xmlStringBuilder.append("</propertyFile>");
      });
      // Closes the results element opened by generateCmpPropsDefValueMetaXml; both happen only for
      // a non-empty map.
      xmlStringBuilder.append("</results>");
    }

    final String xml = xmlStringBuilder.toString();
    if (logger.isDebugEnabled()) {
      logger.debug("XML = [" + xml + "]");
    }

    return(xml);
  }


  /**
   * Generates and returns the opening {@code results} XML tag including the title and the
   * column names of the report.
   *
   * @return XML text.
     */
  private String generateCmpPropsDefValueMetaXml() {

    final StringBuilder sb = new StringBuilder();
    final Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
    final String title = RESOURCE.getString("37")
                       + "[" + MBeanUtilities.renderAsTimestampPlusTimeZone(currentTimestamp) + "]";
    sb.append("<results title=\"").append(title).append("\" ");
    final String propColName = RESOURCE.getString("27");
    sb.append("propColName=\"").append(propColName).append("\" ");
    final String curValColName = RESOURCE.getString("38");
    sb.append("curValColName=\"").append(curValColName).append("\" ");
    final String defValColName = RESOURCE.getString("39");
    sb.append("defValColName=\"").append(defValColName).append("\">");

    return (sb.toString());
  }


  /**
   * @param propertyNames the names of Windchill properties get defaults for.
   * @return map of property names and their associated default values.
     */
  private Map<String, String> collectDefaultValues( final Set<String> propertyNames) throws Exception {

    // Defaults are computed once per instance and then reused; later calls with other names query
    // the same cached getter.
    if (defaultValuesGetter == null) {
      defaultValuesGetter = new GetPropertiesDefaultValues();
      // The structure configuration paths are bound to the current thread before running the
      // command, using the wt.home directory.
      Paths.initThreadLocal(new File(MBeanUtilities.getProperties().getProperty("wt.home")));
      new StructConfManager().execute(new StructConfManagerCommand[] {defaultValuesGetter});
    }

    return (defaultValuesGetter.getDefaultValues(propertyNames));
  }

  @Override
  public abstract String[] reviewPendingChanges();

  @Override
  public abstract void applyPendingChanges() throws Exception;

  @Override
  public abstract void clearPendingChanges();

  public abstract boolean isSecuredProperty( final String propName);

  /**
   * Converts a Properties instance into a map ordered by property name.
   *
   * @param properties  properties to extract name+value pairs for.
   * @return  equivalent ordered map, or null if no properties given.
     */
  protected Map<String,String> convertPropertiesToMap( final Properties properties) {

    Map<String,String> map = null;
    if (properties != null) {
      map = new TreeMap<>();
      // propertyNames also includes names from the defaults chain, so inherited defaults are
      // copied too.
      final Enumeration<String> propNames = (Enumeration<String>)properties.propertyNames();
      while (propNames.hasMoreElements()) {
        final String propName = propNames.nextElement();
        map.put(propName, properties.getProperty(propName));
      }
    }

    return (map);
  }


}

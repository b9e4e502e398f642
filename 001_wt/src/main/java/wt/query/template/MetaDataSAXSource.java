package wt.query.template;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.httpgw.GatewayURL;
import wt.httpgw.URLFactory;
import wt.introspection.PropertyDisplayName;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStandardDateFormat;
import wt.util.xml.xslt.SAXXMLSource;

/**
 * This class produces SAX events describing the information in <CODE>ReportMetadata</CODE>
 * together with details about the report execution.
 *
 */


public class MetaDataSAXSource implements SAXXMLSource, Serializable
{

    private static final String LABEL_RESOURCE =
            "com.ptc.core.query.report.client.generation.generationResource";
    private static final String CLASSNAME =
            MetaDataSAXSource.class.getName();

    /**
     * The logger category is the package name rather than the class name.
     */
    private static final Logger LOGGER = LogR.getLogger(
            "wt.query.template");

    private Locale theLocale;
    private WTPrincipal theUser;
    private ReportMetadata theReportMetadata;

    private ResourceBundle resourceBundle = null;

    // Element names of the generated metadata XML.
    public static final String METADATA = "metadata";
    public static final String SOURCE_SYSTEM = "sourceSystem";
    public static final String EXECUTING_PRINCIPAL = "executingPrincipal";
    public static final String FULL_NAME = "fullName";
    public static final String OBJECT_IDENTIFIER = "objectIdentifier";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String TIME_OF_EXECUTION = "timeOfExecution";
    public static final String LOCALE = "locale";
    public static final String SOURCE_GATEWAY = "sourceGateway";
    public static final String NAVIGATION_ICON = "navigationIcon";
    public static final String ADHOC_URL = "adhocUrl";
    public static final String REPORT_LABEL = "reportNameLabel";
    public static final String EXECUTED_BY_LABEL = "executedByLabel";
    public static final String TIME_OF_EXECUTION_LABEL = "timeOfExecutionLabel";
    public static final String RECORDS_RETRIEVED_LABEL = "recordsRetrievedLabel";

    private static final AttributeListImpl EMPTY_ATTRIBUTE_LIST =
            new AttributeListImpl();

    private static final String REPORT_NAME_RESOURCE_KEY = "100";
    private static final String EXECUTED_BY_RESOURCE_KEY = "101";
    private static final String TIME_OF_EXECUTION_RESOURCE_KEY = "102";
    private static final String RECORDS_RETRIEVED_RESOURCE_KEY = "103";

    /**
     * Get the report metadata described by this source.
     *
     * @return The report metadata.
     */
    public ReportMetadata getReportMetadata()
    {
        return this.theReportMetadata;
    }

    /**
     * Specify the report metadata described by this source.
     *
     * @param reportMetadata The report metadata.
     * @exception WTPropertyVetoException thrown if reportMetadata is null.
     */
    public void setReportMetadata(ReportMetadata reportMetadata)
            throws WTPropertyVetoException
    {
        // The setter rejects null, so theReportMetadata is never null after construction and
        // produceEvents can dereference it.
        this.theReportMetadataValidate(reportMetadata);

        this.theReportMetadata = reportMetadata;
    }


    private void theReportMetadataValidate(ReportMetadata reportMetadata)
            throws WTPropertyVetoException
    {
        if (reportMetadata == null)
        {
            Object[] args = {
                    new PropertyDisplayName(
                            CLASSNAME, "theReportMetadata")};
            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource",
                    "22", args,
                    new PropertyChangeEvent(this,
                                            "theReportMetadata",
                                            this.theReportMetadata,
                                            reportMetadata));
        } // end if (reportMetadata == null)
    } // End:  private void theReportMetadataValidate (  reportMetadata )





    /**
     * Creates a new instance of this <CODE>MetaDataSAXSource</CODE> class.
     *
     * @param reportMetadata The metadata to be used.
     * @param genLocale The locale to be used in generating the XML.
     * @param genUser The user who executed the Report.
     *
     * @exception WTPropertyVetoException thrown if the value of
     * <CODE>reportMetadata</CODE> is null.
     */
    public MetaDataSAXSource(ReportMetadata reportMetadata,
            Locale genLocale, WTPrincipal genUser)
            throws WTPropertyVetoException
    {
        // Validate the metadata.

        this.setReportMetadata(reportMetadata);
        this.theUser = genUser;

        // Validate the locale.

        if (genLocale == null)
        {
            // A null locale becomes the root locale, so bundle lookup and formatting use base
            // resources.
            genLocale = new Locale("", "");
        } // end if (genLocale == null)

        this.theLocale = genLocale;
        
        // A missing bundle is logged and tolerated; produceEvents then skips the label elements.
        try {
        	resourceBundle = ResourceBundle.getBundle(LABEL_RESOURCE, genLocale);   	
        } catch (MissingResourceException e) {
        	LOGGER.warn("ResourceBundle not found: bundle=" + LABEL_RESOURCE
        			+ " locale=" + genLocale, e);
        }
        
    }

    /**
     * Formats the metadata for use by the metadata.xsl stylesheet.
     *
     * @param xdh The destination <CODE>DocumentHandler</CODE> for SAX events.
     * @exception SAXException thrown by the methods of <CODE>DocumentHandler</CODE>.
     */
    @Override
    public void produceEvents(DocumentHandler xdh) throws SAXException
    {
        URL tempURL;
        ObjectIdentifier objectID;

        // Process the metadata element.

        xdh.startElement(METADATA, EMPTY_ATTRIBUTE_LIST);

        // Process the name.

        xdh.startElement(NAME, EMPTY_ATTRIBUTE_LIST);
        this.generateStringEvent(xdh,this.theReportMetadata.getName());
        xdh.endElement(NAME);

        // Process the description.

        xdh.startElement(DESCRIPTION, EMPTY_ATTRIBUTE_LIST);
        this.generateStringEvent(xdh,this.theReportMetadata.getDescription());
        xdh.endElement(DESCRIPTION);

        // Process the unique object ID.

        if (this.theReportMetadata instanceof Persistable)
        {
            objectID = PersistenceHelper.getObjectIdentifier(
                    (Persistable) this.theReportMetadata);
        }
        else
        {
            objectID = null;
        }

        // The element is always emitted; it is empty when the metadata is not Persistable.
        xdh.startElement(OBJECT_IDENTIFIER, EMPTY_ATTRIBUTE_LIST);
        this.generateStringEvent(xdh,(objectID == null) ? null : objectID.
                toString());
        xdh.endElement(OBJECT_IDENTIFIER);

        // Process the source system.

        tempURL = WTContext.getContext().getCodeBase();
        String tempURLString = (tempURL == null) ? null : tempURL.toString();
        if ( (tempURLString != null) && (tempURLString.endsWith("/"))  )
        {
            int length = tempURLString.length();
            if (length > 0)
	    {
                tempURLString = tempURLString.substring (0, length-1);
   	    }
        }
        xdh.startElement(SOURCE_SYSTEM, EMPTY_ATTRIBUTE_LIST);
        // An absent code base still produces an empty sourceSystem element, so the element is
        // always present.
        this.generateStringEvent(xdh,(tempURL == null) ? null : tempURLString);
        xdh.endElement(SOURCE_SYSTEM);

       // Process the source gateway.

        GatewayURL genericGatewayURL = GatewayURL.getAuthenticatedGateway(null);

        URL gatewayURL = null;

        try
        {
            gatewayURL = genericGatewayURL.getURL(null);
        }
        catch (WTException ex)
        {
            ex.printStackTrace();
        }
        // Gateway, navigation icon and adhoc URL elements are omitted entirely when their URL
        // cannot be built, unlike the always-present elements above.
        if(gatewayURL != null)
        {
	    xdh.startElement(SOURCE_GATEWAY, EMPTY_ATTRIBUTE_LIST);
            this.generateStringEvent(xdh,gatewayURL.toString());
            xdh.endElement(SOURCE_GATEWAY);
	}

        // Get the navigation icon for use within the XML stylesheet.

        String navigationIcon = null;

        URLFactory urlFactory;
        try 
        {
            urlFactory = new URLFactory();
            URL hrefURL = urlFactory.getURL("/netmarkets/images/details.gif");
            navigationIcon = hrefURL.toString();
        }
        catch (WTException e) 
        {
            e.printStackTrace();
        }          

        if(navigationIcon != null)
        {
	    xdh.startElement(NAVIGATION_ICON, EMPTY_ATTRIBUTE_LIST);
            this.generateStringEvent(xdh,navigationIcon);
            xdh.endElement(NAVIGATION_ICON);
	}

        // Get the adhoc URL for use within the XML stylesheet.

        String adhocUrl = null;
        try 
        {
            urlFactory = new URLFactory();
            URL hrefURL = urlFactory.getURL("/wtcore/jsp/report/runReportAdhoc.jsp?action=AdhocReport");
            adhocUrl = hrefURL.toString();
        }
        catch (WTException e) 
        {
            e.printStackTrace();
        }          

        if(adhocUrl != null)
        {
            xdh.startElement(ADHOC_URL, EMPTY_ATTRIBUTE_LIST);
            this.generateStringEvent(xdh,adhocUrl);
            xdh.endElement(ADHOC_URL);
        }

	// Process the user who executed the report.

	if (theUser != null)
	{
	    // A second objectIdentifier element appears nested in executingPrincipal; stylesheets must
	    // distinguish it from the report's own by parent element.
	    xdh.startElement(EXECUTING_PRINCIPAL, EMPTY_ATTRIBUTE_LIST);

	    xdh.startElement(FULL_NAME, EMPTY_ATTRIBUTE_LIST);
	    this.generateStringEvent(xdh,this.theUser.getName());
            xdh.endElement(FULL_NAME);

	    xdh.startElement(OBJECT_IDENTIFIER, EMPTY_ATTRIBUTE_LIST);
	    this.generateStringEvent(xdh,
	        this.theUser.getPersistInfo().getObjectIdentifier().toString());
	    xdh.endElement(OBJECT_IDENTIFIER);

	    xdh.endElement(EXECUTING_PRINCIPAL);
	}


        // Process the time of execution.

        String timeOfExecution =
                WTStandardDateFormat.format(new Date(), this.theLocale);
        xdh.startElement(TIME_OF_EXECUTION, EMPTY_ATTRIBUTE_LIST);
        this.generateStringEvent(xdh,timeOfExecution);
        xdh.endElement(TIME_OF_EXECUTION);

        // Process the locale.

        xdh.startElement(LOCALE, EMPTY_ATTRIBUTE_LIST);
        this.generateStringEvent(xdh,this.theLocale.toString());
        xdh.endElement(LOCALE);

        // Process the field labels.

        if (resourceBundle != null) {

            xdh.startElement(REPORT_LABEL, EMPTY_ATTRIBUTE_LIST);       
            this.generateStringEvent(xdh,resourceBundle.getString(REPORT_NAME_RESOURCE_KEY));
            xdh.endElement(REPORT_LABEL);       

            xdh.startElement(EXECUTED_BY_LABEL, EMPTY_ATTRIBUTE_LIST);       
            this.generateStringEvent(xdh,resourceBundle.getString(EXECUTED_BY_RESOURCE_KEY));
            xdh.endElement(EXECUTED_BY_LABEL);

            xdh.startElement(TIME_OF_EXECUTION_LABEL, EMPTY_ATTRIBUTE_LIST);       
            this.generateStringEvent(xdh,resourceBundle.getString(TIME_OF_EXECUTION_RESOURCE_KEY));
            xdh.endElement(TIME_OF_EXECUTION_LABEL);

            xdh.startElement(RECORDS_RETRIEVED_LABEL, EMPTY_ATTRIBUTE_LIST);       
            this.generateStringEvent(xdh, resourceBundle.getString(RECORDS_RETRIEVED_RESOURCE_KEY));
            xdh.endElement(RECORDS_RETRIEVED_LABEL);
        }
        // Indicate that we are done processing this element.

        xdh.endElement(METADATA);
    }

    /**
     * Gets the base URI for the object being parsed.  Not implemented.
     *
     * @return null
     */
    @Override
    public String getBaseURI()
    {
        // Not implemented.

        return null;
    }


    /**
     * Generate a String event for the given <CODE>content</CODE> using
     * the supplied destination <CODE>DocumentHandler</CODE>.
     *
     * @param xdh The destination <CODE>DocumentHandler</CODE> for SAX events.
     * @param content The contents of the String.
     * @exception SAXException thrown by the methods of <CODE>DocumentHandler</CODE>.
     */
    private void generateStringEvent( DocumentHandler xdh, String content )
            throws SAXException
    {
        // Null content produces no characters event, leaving the enclosing element empty.
        if (content != null)
        {
            xdh.characters(content.toCharArray(), 0, content.length());
        }
    } // End:  private void generateStringEvent (  xdh,content  )

}

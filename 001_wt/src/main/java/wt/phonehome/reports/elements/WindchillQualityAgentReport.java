/*
 * Builds the root element of a quality agent report in one of two forms. getElement writes the
 * header attributes, the full schema reference and whichever of the configuration, usage and
 * client sections have been set. getSimpleElement writes the same header without email, a
 * different schema reference and only the preference list. The generation time is stamped at
 * construction and formatted on each render, and each child section builds its own element, so
 * callers fill fields and sections first and render last.
 */
package wt.phonehome.reports.elements;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class WindchillQualityAgentReport 
{
	public static final String QUALITY_AGENT_ELEMENT_NAME	="WindchillQualityAgentReport";
	public static final String GUID_ATTR					="guid";
	
	public static final String WA_APPKEY_HEADER_KEY			="CustomerAppKey";
	public static final String WA_TWX_URL					="ThingworxURL";
	
	private final String 	SCN_ATTR					="scn";
	private final String 	SON_ATTR					="son";
	private final String 	GEN_DATE_TIME_ATTR			="generationDateTime";
	private final String 	EMAIL_ATTR					="email";
	private final String 	COMPANY_NAME_ATTR			="companyName";
	/**
	 * The xsi namespace is declared as a plain attribute named xmlns:xsi rather than through a
	 * dom4j Namespace object. The schema location names a schema file with no target namespace.
	 */
	private final String 	XMLNS_XSI_ATTR				="xmlns:xsi";
	private final String 	XMLNS_XSI_VALUE				="http://www.w3.org/2001/XMLSchema-instance";
	private final String 	XSI_NAMESPACE_ATTR			="xsi:noNamespaceSchemaLocation";
	private final String 	XSI_NAMESPACE_VALUE			="WindchillQualityAgentReport.xsd";
	private final String 	XSI_NAMESPACE_VALUE_SIMPLE	="WindchillSimpleQualityAgentReport.xsd";
	/**
	 * The pattern gives a four-digit year, two-digit month and day, a literal T, then 24-hour time
	 * to the second, with no zone offset and no milliseconds.
	 */
	private final String 	XML_DATE_TIME_FORMAT		="yyyy-MM-dd'T'HH:mm:ss";
	
	private String 							scn;
	private String 							son;
	private Date 							generationDateTime;
	private String 							guid;
	private String							email;
	private String 							companyName;
	
	private WindchillConfiguration			windchillConfiguration;
	private WindchillUsage					windchillUsage;
	private ClientInformation				clientInformation;
	private PreferenceList					preferences;
	
	public ClientInformation getClientInformation() 
	{
		return clientInformation;
	}

	public void setClientInformation(ClientInformation clientInformation) 
	{
		this.clientInformation = clientInformation;
	}

	/**
	 * Stamping the time here keeps both render methods from formatting a null date, which
	 * SimpleDateFormat.format rejects with a NullPointerException. Passing null to
	 * setGenerationDateTime brings that failure back.
	 */
	public WindchillQualityAgentReport()
	{
		setGenerationDateTime(new Date());
	}
	
	public String getEmail() 
	{
		return email;
	}

	public Date getGenerationDateTime() 
	{
		return generationDateTime;
	}

	public String getGuid() 
	{
		return guid;
	}

	public String getScn() 
	{
		return scn;
	}

	public String getSon() 
	{
		return son;
	}

	public String getCompanyName() 
	{
		return companyName;
	}

	public WindchillConfiguration getWindchillConfiguration() 
	{
		return windchillConfiguration;
	}
	
	public WindchillUsage getWindchillUsage() 
	{
		return windchillUsage;
	}
	
	public void setEmail(String email) 
	{
		this.email = email;
	}

	public void setGenerationDateTime(Date generationDateTime) 
	{
		this.generationDateTime = generationDateTime;
	}

	public void setGuid(String guid) 
	{
		this.guid = guid;
	}

	public void setScn(String scn) 
	{
		this.scn = scn;
	}

	public void setSon(String son) 
	{
		this.son = son;
	}

	public void setCompanyName(String companyName) 
	{
		this.companyName = companyName;
	}

	public void setWindchillConfiguration(WindchillConfiguration windchillConfiguration) 
	{
		this.windchillConfiguration = windchillConfiguration;
	}
	
	public void setWindchillUsage(WindchillUsage windchillUsage) 
	{
		this.windchillUsage = windchillUsage;
	}

	public PreferenceList getPreferences()
	{
		return preferences;
	}

	public void setPreferences(PreferenceList preferences)
	{
		this.preferences = preferences;
	}

	public Element getElement()
	{
		Element element = DocumentFactory.getInstance().createElement(QUALITY_AGENT_ELEMENT_NAME);
		
		element.addAttribute(XMLNS_XSI_ATTR,		XMLNS_XSI_VALUE);
		element.addAttribute(XSI_NAMESPACE_ATTR,	XSI_NAMESPACE_VALUE);

		element.addAttribute(COMPANY_NAME_ATTR,				getCompanyName());
		element.addAttribute(SCN_ATTR,						getScn());
		element.addAttribute(SON_ATTR,						getSon());
		element.addAttribute(GEN_DATE_TIME_ATTR, 
				new SimpleDateFormat(XML_DATE_TIME_FORMAT)	.format(getGenerationDateTime()));
		element.addAttribute(GUID_ATTR,						getGuid());
		element.addAttribute(EMAIL_ATTR,					getEmail());
		
		// Each section is optional and added only when set, in the fixed order configuration,
		// usage, then client information; the preference list is not written in this form.
		if(getWindchillConfiguration() != null){
			element.add(getWindchillConfiguration().getElement());
		}
		if(getWindchillUsage() != null){
			element.add(getWindchillUsage().getElement());
		}
		if(getClientInformation() != null)
		{
			element.add(getClientInformation().getElement());
		}
		
		return element;
	}
	
	public Element getSimpleElement()
	{
		Element element = DocumentFactory.getInstance().createElement(QUALITY_AGENT_ELEMENT_NAME);
		
		element.addAttribute(XMLNS_XSI_ATTR,		XMLNS_XSI_VALUE);
		// The simple form points at its own schema file and leaves out the email attribute.
		element.addAttribute(XSI_NAMESPACE_ATTR,	XSI_NAMESPACE_VALUE_SIMPLE);

		element.addAttribute(COMPANY_NAME_ATTR,				getCompanyName());
		element.addAttribute(SCN_ATTR,						getScn());
		element.addAttribute(SON_ATTR,						getSon());
		element.addAttribute(GEN_DATE_TIME_ATTR, 
						new SimpleDateFormat(XML_DATE_TIME_FORMAT)	.format(getGenerationDateTime()));
		element.addAttribute(GUID_ATTR,						getGuid());

		// The preference list is the only child section in this form and is added only when it has
		// been set.
		if(getPreferences() != null){
			element.add(getPreferences().getElement());
		}

		return element;
	}
}

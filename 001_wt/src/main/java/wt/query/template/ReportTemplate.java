package wt.query.template;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

import wt.enterprise.FolderResident;
import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.index.Indexable;
import wt.index.IndexerSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipalReference;
import wt.query.qml.DomProcessor;
import wt.query.qml.PrintStreamErrorHandler;
import wt.query.qml.QMLException;
import wt.session.SessionHelper;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.xml.xslt.XMLSource;

/*
 *  This CodeGen-class is used to represent
 *  persistent report templates.
 */
@GenAsPersistable(
	superClass      = FolderResident.class,
	interfaces      = 
	    { Indexable.class, Cloneable.class, Identified.class, WTContained.class, ReportMetadata.class, TypeManaged.class },
	properties      = 
	{
		@GeneratedProperty(
            name="xml",
            type=String.class,
            javaDoc="String representation of the query.",
            constraints=@PropertyConstraints(required=true),
            columnProperties=@ColumnProperties(columnType=ColumnType.BLOB)
		),
		@GeneratedProperty(
			name="legacyXml",
            type=String.class,
            javaDoc="String representation of the query before upgrade.",
            columnProperties=@ColumnProperties(columnType=ColumnType.BLOB)
		),
		@GeneratedProperty(
            name="qml",
            type=String.class,
            javaDoc="String representation of the query in new format.",
            columnProperties=@ColumnProperties(columnType=ColumnType.XML, index=true)
		),
		@GeneratedProperty(
            name="exposeAsReport",
            type=boolean.class,
            supportedAPI=SupportedAPI.PUBLIC,
            javaDoc="Whether this ReportTemplate should be exposed as a Windchill Report object."
		),
		@GeneratedProperty(
            name="modifier",
            type=WTPrincipalReference.class,
            javaDoc="Principal that last modified this object.",
            constraints=@PropertyConstraints(required=true)
		),
		@GeneratedProperty(
            name="lastExecutedStamp",
            type=Timestamp.class,
            accessors=@PropertyAccessors(setExceptions={}),
            javaDoc="Timestamp that this ReportTemplate's query was last executed."
		),
		@GeneratedProperty(
            name="qmlUpgradeStamp",
            type=Timestamp.class,
            accessors=@PropertyAccessors(setExceptions={}),
            javaDoc="Timestamp that this ReportTemplate's query was upgraded to the new format."
		),
		@GeneratedProperty(
			name="customActionModel",
			type=String.class,
			supportedAPI=SupportedAPI.PUBLIC,
			javaDoc="Specifies an optional, custom user interface action model for the table used to display results.",
			constraints=@PropertyConstraints(upperLimit=400)
		)
	},
	tableProperties = 
	@TableProperties(
		compositeIndex1 = "UPPER(name)",
		compositeUnique1 = "containerReference.key.id+name"
	),
	iconProperties  = 
	@IconProperties(
		standardIcon = "wt/clients/images/reportTemplate.gif",
		openIcon     = "wt/clients/images/reportTemplate.gif"
	),
    versions = -5710077076546339708L
)
public class ReportTemplate extends _ReportTemplate {

	static final long serialVersionUID = 1;

	public static final String NAME = "name";
    public static final String JOIN_MODEL = "joinModel";
	public static final String MAIN_TYPE = "mainType";
	
	private static final Logger LOGGER = LogR.getLogger("wt.query.template");
	
	// cache for DOM from 'xml'
	private transient boolean      domIsValid   = false;
	private transient DomProcessor processor    = 
		new DomProcessor();
	
	// QML (JAXB) object corresponding to DOM
	private transient Object qmlObject = null;
	
	// PTC properties
	private static boolean enforce = false;
    private static final boolean SERVER = RemoteMethodServer.ServerFlag;
	
	private static final String OBSOLETE_XML = "<obsolete>New QML in use.</obsolete>";

	// methods not associated directly with a WC class
	private static final Method QML_TO_JAXB_OBJECT;
	private static final Method JAXB_TO_EMBEDDED_QML;
	private static final Method GET_BYPASS_ACCESS_CONTROL;
	private static final Method QML_GET_MAIN_TYPE;
	private static final Method QML_IS_JOIN_MODEL;

	public static final long R51_EXTERNALIZATION_VERSION_UID = -6817919392600849923L;

	static {
		try {
			// Access enforcement defaults to on when the property is absent.
			enforce = WTProperties.getLocalProperties().getProperty("wt.access.enforce", true);
			Method queryJaxbUtilMethod = null;
			Method jaxbToEmbeddedQml = null;
			Method getBypassAccessControlMethod = null;
			Method getMainTypeMethod = null;
			Method isJoinModelMethod = null;
			// Lookup failures in the query builder classes are only logged; the method fields then
			// stay null while the class still loads.
			try {
				Class queryJaxbUtilClass = Class.forName("com.ptc.windchill.enterprise.queryBuilder.QmlJaxbUtil");
				Class jaxbQmlClass = Class.forName("com.ptc.windchill.enterprise.queryBuilder.schema.jaxb.Qml");
				Class qmlExtClass = Class.forName("com.ptc.windchill.enterprise.queryBuilder.schema.jaxb.QmlExt");
				Class reportBuilderHelperClass = Class.forName("com.ptc.windchill.enterprise.reportBuilder.ReportBuilderHelper");
				queryJaxbUtilMethod = queryJaxbUtilClass.getMethod("getJavaObjectForXML", String.class);
				jaxbToEmbeddedQml = queryJaxbUtilClass.getMethod("getEmbeddedXMLForJavaObject", jaxbQmlClass);
				getBypassAccessControlMethod = reportBuilderHelperClass.getMethod("getBypassAccessControlObject", Object.class);
				getMainTypeMethod = qmlExtClass.getMethod("getMainTypeTableName");
				isJoinModelMethod = jaxbQmlClass.getMethod("isJoinModel");
			}
			catch (Exception ex) {
				LOGGER.warn("ReportTemplate static: unable to initialize QML JAXB methods", ex);
			}
			QML_TO_JAXB_OBJECT = queryJaxbUtilMethod;
			JAXB_TO_EMBEDDED_QML = jaxbToEmbeddedQml;
			GET_BYPASS_ACCESS_CONTROL = getBypassAccessControlMethod;
			QML_GET_MAIN_TYPE = getMainTypeMethod;
			QML_IS_JOIN_MODEL = isJoinModelMethod;
		}
		// report and rethrow class initialization failures
        catch (Throwable t) { 
			// Any other failure is printed and rethrown so the class fails to load instead of
			// running half initialized.
			System.err.println("Error initializing " + ReportTemplate.class.getName());
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}
		
	public ReportTemplate() {
		super();
	}
    
    /**
     * Sets the QML xml representation of the informational structure of the query.
     * @param a_qml <code>String</code> QML xml.
     * @exception WTPropertyVetoException if supplied QML is considered invalid.
     **/
    @SuppressWarnings({ "fallthrough", "unused", "ThrowableResultIgnored" })
	@Override
    public void setQml( 
	    String a_qml )
	    throws WTPropertyVetoException
    {
	    // Validation runs before taking the lock, so a rejected value leaves every field of this
	    // object untouched.
	    qmlValidate( a_qml );
	    
	    synchronized( this )
	    {
	      // The cached JAXB object is dropped first, so a failure below cannot leave a stale
	      // object paired with the old QML text.
	      qmlObject = null;
	      
	      if (a_qml != null) {
		      Object qmlObj = null;
		      try {
			      // Parsing happens before the access check because the bypass flag is read from
			      // the parsed object, not from the text.
			      qmlObj = convertQml(a_qml);
		      } catch (WTException e) {
			      throw new WTPropertyVetoException(e, "wt.query.template.templateResource", "0", null, 
						new PropertyChangeEvent(this, "qml", this.qml, a_qml));
		      }
		      
		      // If ACL enforcement is enabled then ...
		      if (enforce) {
				  boolean needsAdvanced = false, hasAdvanced = false;
				  try {
					  needsAdvanced = getBypassAccessControl(qmlObj);

					  // check if the user has this permission
					  if (needsAdvanced)
						  hasAdvanced = ReportTemplateHelper.checkAdvancedQueryAccess(containerReference);
				  } catch (WTException e) {
					  throw new WTPropertyVetoException(e, "wt.query.template.templateResource", "0", null,
										new PropertyChangeEvent(this, "qml", this.qml, a_qml));
				  }

				  // reject the query if it bypasses access control and the user lacks advanced query access
				  if(needsAdvanced && !hasAdvanced)
				  {
				        // The veto is built up front and thrown at the end, so the Administrator
				        // case below can cancel it by setting it to null.
				        WTPropertyVetoException vetoException = new WTPropertyVetoException(
							    new InvalidQMLException("3"),
							    "wt.query.template.templateResource", "3", null,
							    new PropertyChangeEvent(this, "qml", this.qml, a_qml) );

					// special case: allow Administrator one-time upgrade of XML
				        if (SERVER && qml == null && xml != null) {
				        	try {
				        		if (SessionHelper.manager.getAdministrator().equals(SessionHelper.manager.getPrincipal())) {
				        			// The Administrator may proceed only if the stored legacy XML
				        			// already bypassed access control, so the upgrade cannot widen
				        			// what the template could do.
				        			if (ReportTemplateHelper.getBypassAccessControl(ReportTemplateHelper.convertToDOM(getXMLSource()))) {
				        				vetoException = null;
				        				LOGGER.info("setQml() allowing bypass access control for Administrator upgrade");
				        			}
				        		}
				        	} catch ( WTException e ) {
				        		// A failed check only logs, and the veto stays in place and is
				        		// thrown below.
				        		LOGGER.warn("Exception checking access control", e);
				        	}
				        }

				        if (vetoException != null) {
			        	        throw vetoException;
				        }
				  }
		      }
	      
		      // get rid of XML
		      xml = OBSOLETE_XML;
		      qmlObject = qmlObj;
	      }
	      
	      // Assigned last and also when a_qml is null, so setQml(null) clears QML and isNewQml()
	      // then reports false while xml keeps its marker value.
	      qml = a_qml;
	    }
    }
    
    /**
     * Returns the XML or QML representation of the query.
     * If <code>isNewQml()</code> is <code>true</code>, returns a String of the QML;
     * otherwise the XML is returned.
     *
     * @return  the String representation of the query
     */
	@Override
    public String getXml() {
        // Because QML wins whenever it is set, callers of getXml see the QML text after an
        // upgrade, not the marker.
        return isNewQml() ? qml : xml;   // handle either XML or QML
    }

    /**
     * Set the contents of the query's XML representation.
     * The old XML form represents the 
     * query (which is a restricted SmartQueryDefinition) in XML.
     * If the passed-in XML is the newer QML format, it will be dispensed to
     * <code>setQml(String)</code>.
     *
     * @param   xml    String - The XML representation of the query (old or new)
     * @exception WTPropertyVetoException if supplied XML/QML is considered invalid.
     */
	@Override
    public void setXml(String xml) throws WTPropertyVetoException {
		// Input carrying the QML schema marker goes to setQml, so one setter serves both formats.
		if (isNewQml(xml)) {
			setQml(xml);
		}
		else {
			// Storing old XML over a QML template is allowed; the veto is only logged so the
			// replacement can be traced.
			if (isNewQml()) {
				LOGGER.warn(new WTPropertyVetoException("wt.query.template.templateResource", "0", null,
						new PropertyChangeEvent(this, "xml", this.xml, xml)));
			}
			
			xmlValidate(xml);
			
			synchronized (this) {
			    // The cache is marked invalid before parsing so a failed parse cannot leave a DOM
			    // that claims to match the old xml.
			    domIsValid = false;
				try {
					processor.parse(new InputSource(new StringReader(xml)), new PrintStreamErrorHandler(System.out));
				}
				catch (QMLException e) {
					throw new WTPropertyVetoException(e, "wt.query.template.templateResource", "0", null, 
							new PropertyChangeEvent(this, "xml", this.xml, xml));
				}
				
				// If ACL enforcement is enabled then ...
				if (enforce) {
					boolean needsAdvanced = false, hasAdvanced = false;
					try {
						// The bypass flag is read from the DOM just parsed from the new value, not
						// from the stored field.
						needsAdvanced = ReportTemplateHelper.getBypassAccessControl(processor.getDOMXMLSource());
				   	    // check if the user has this permission
						if (needsAdvanced)
						  hasAdvanced = ReportTemplateHelper.checkAdvancedQueryAccess(containerReference);
					} catch (WTException e) {
						throw new WTPropertyVetoException(e, "wt.query.template.templateResource", "0", null,
								new PropertyChangeEvent(this, "xml", this.xml, xml));
					}
					// reject the query if it bypasses access control and the user lacks advanced query access
					if(needsAdvanced && !hasAdvanced)
					{
					    throw new WTPropertyVetoException("wt.query.template.templateResource", "3", null,
						    new PropertyChangeEvent(this, "xml", this.xml, xml) );
					}
				}
				
				// Setting old XML clears qml, its cached object and legacyXml, which makes
				// isNewQml() false and getXml return this text.
				this.xml = xml;
				// The DOM from the parse above is kept, so getXMLSource need not parse again.
				domIsValid = true;   // cache parse
				qml = null;
				qmlObject = null;
				legacyXml = null;  // clear legacy xml
			}
		}
	}
    
    /**
     * Returns the QML object for this ReportTemplate, or null
     * if ReportTemplate is not stored in new format.
     * @return com.ptc.windchill.enterprise.queryBuilder.schema.jaxb.Qml object, or null
     */
    public Object getQmlObject() throws WTException {
		// The field is read once without the lock; if another thread clears it meanwhile, the null
		// path below re-creates it under the lock.
		Object result = qmlObject;  // no problem if cleared
		
		if (result == null) {
			synchronized (this) {
				// Checked again under the lock so two threads cannot both convert the same QML.
				if (qmlObject == null) {
					if (qml != null) {
						qmlObject = convertQml(qml);
					}
				}
				// Stays null when qml is null, meaning the template is still in the old format.
				result = qmlObject;
			}
		}
		
		return result;
    }
    
    // ======================================================================================
    // queryBuilder
    // ======================================================================================
    
    /**
     * Returns the DOM of the query's old-format XML, or <code>null</code> if the
     * query has been upgraded to QML.  To respond
     * to changes made on the DOMXMLSource, make corresponding changes to the 'xml'
     * property using the <CODE>setXml(String)</CODE> method.
     *
     * @return  XMLSource
     * @see ReportTemplate#getEmbeddedXMLSource()
     */
    public XMLSource getXMLSource() throws WTException {
		// The error is only logged, not thrown, so callers must handle a null return for upgraded
		// or empty templates.
		if (xml == null || xml.equals(OBSOLETE_XML)) {
			WTException e = new WTException("XML has been upgraded.");
			LOGGER.error("getXMLSource()", e);
			return null;
		}
		
		Object result = null;

		synchronized (this) {
			// The DOM is parsed lazily and then reused until setXml or clearQmlObject invalidates
			// it.
			if (!domIsValid) {
				processor.parse( new InputSource( new StringReader( xml ) ), new PrintStreamErrorHandler( System.out ) );
				domIsValid = true;
			}
			result = processor.getDOMXMLSource();
		}

		return (XMLSource)result;
    }
    
    /**
     * Returns the embedded XML of the QML query, or the old-format XML source
     * if the query is not stored as QML.
     *
     * @return  XMLSource
     */
    public XMLSource getEmbeddedXMLSource() throws WTException {
    	XMLSource result = null;
    	
    	if (isNewQml()) {
			try {
				// The conversion method is static, hence the null receiver.
				String embeddedXml = (String)JAXB_TO_EMBEDDED_QML.invoke(null, getQmlObject());
				result = ReportTemplateHelper.convertToReader(embeddedXml);
			} 
			catch (ReflectiveOperationException e) {
				throw new WTException(e);
			} 
    	}
    	else {
    		result = getXMLSource();
    	}
    	
    	return result;
    }

    
    /**
     * If caching the QmlObject, flush it and re-create upon next request.
     */
    public void clearQmlObject() throws WTException {
	    synchronized( this ) {
	    	qmlObject = null;
	    	domIsValid = false;
			try {
				// Dropping the document together with the flag forces getXMLSource to reparse from
				// xml on the next call.
				processor.setDocument(null);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
	    }
    }

    /**
   	 * Get the identity string for this ReportTemplate
     * @return the name of this ReportTemplate.
     */
	@Override
    public String getIdentity()
    {
   	  return getName();
    }
    
    
    // Detection is a plain substring test for the QML schema location attribute; null or text
    // without it counts as old XML.
    public static boolean isNewQml(String xml) {
    	boolean result = false;
    	
    	if (xml != null) {
   		// look for characteristic parts of QML
    		if (xml.contains("xsi:noNamespaceSchemaLocation=\"qml.xsd\"")) {
    			result = true;
    		}
   		}
    	
    	return result;
    }
    
    /**
     * Whether the query is stored in the new QML format.
     */
	public boolean isNewQml() {
		return qml != null;
	}

	/**
	 * Is this ReportTemplate's query a join model?
	 */
	public boolean isJoinModel() throws WTException {
		boolean result = false;
		
		try {
			Object qml = getQmlObject();
			if (qml != null) {
				// Templates still in old format have no QML object and report false.
				result = (boolean)QML_IS_JOIN_MODEL.invoke(qml);
			}
		}
		catch (ReflectiveOperationException e) {
			throw new WTException(e);
		}
		
		return result;
	}
    
    /**
     * Returns default main type (table name) on a new ReportTemplate,
     * or <code>null</code> if this is an old ReportTemplate.
     * @exception WTException on JAXB unmarshal error.
     */
	public String getMainType() throws WTException {
		String result = null;
		
		try {
			Object qml = getQmlObject();
			if (qml != null) {
				// Example: an old XML template returns null here, while a QML template returns its
				// main type table name.
				result = (String)QML_GET_MAIN_TYPE.invoke(qml);
			}
		}
		catch (ReflectiveOperationException e) {
			throw new WTException(e);
		}
		
		return result;
	}

    
    
    // ======================================================================================
    
    /**
     * Create a new, empty ReportTemplate with no name
     * @return the new ReportTemplate
     */
    public static ReportTemplate newReportTemplate() throws WTException
    {
	  ReportTemplate result = new ReportTemplate();
	  result.initialize();
	  return result;
    }   
    
    /**
     * Overrides base method to provide specific identification objects.
     **/
	@Override
    public IdentificationObject getIdentificationObject()
    throws WTException
    {
	  return ReportTemplateIdentification.newReportTemplateIdentification(this, getName() );
    }

	/**
	 * Wrap a DelegationXSLSpec in a DelegationXSLSpec2, and 
	 * a URLXSLSpec in a URLXSLSpec2.
	 */
	@Override
	public void setXSLSpec(XSLSpec x) 
	throws WTPropertyVetoException {
		// Only these two spec types are replaced by their "2" forms; any other spec, including
		// null, is stored as given.
		if (x instanceof DelegationXSLSpec) {
			x = new DelegationXSLSpec2(((DelegationXSLSpec)x).getServiceName());
		}
		else if (x instanceof URLXSLSpec) {
			x = new URLXSLSpec2(((URLXSLSpec)x).getURL());
		}
		XSLSpec = x;
	}

	/**
	 * Don't bother constructing a selectors vector.
	 */
	@Override
	public String[] getParameterDisplayProcessorSelectors() {
		// Returns a single selector holding the template name; with no name set, the only entry is
		// null.
		return new String[] { getName() };
	}
	
	// ======================================================================================
	// private
	// ======================================================================================
	private static Object convertQml(String qml) throws WTException {
		Object result = null;
		
		try {
			// The static conversion method is invoked with a null receiver and the QML text as its
			// one argument.
			result = QML_TO_JAXB_OBJECT.invoke(null, qml);
		} catch (InvocationTargetException e) {
			// A WTException raised inside the converter is rethrown as is, so callers see the
			// original error and not a reflection wrapper.
			Throwable cause = e.getTargetException();
			if (cause instanceof WTException) {
				throw (WTException)cause;
			}
			else {
				throw new WTException(cause);
			}
		}
		catch ( IllegalAccessException e) {
			throw new WTException(e);
		}
		
		return result;
	}
	
	private static boolean getBypassAccessControl(Object qml) throws WTException {
		boolean result = false;
		
		try {
			// The helper's boolean result is unboxed; a cause thrown inside it is unwrapped the
			// same way as in convertQml.
			result = (boolean)GET_BYPASS_ACCESS_CONTROL.invoke(null, qml);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof WTException) {
				throw (WTException)cause;
			}
			else {
				throw new WTException(cause);
			}
		}
		catch ( IllegalAccessException e) {
			throw new WTException(e);
		}
		
		return result;
	}
	
	// The fields must be read in exactly the order they were written for this version UID;
	// reordering shifts every later value.
	boolean readVersion_5710077076546339708L( ObjectInput in, long version, boolean skipSuper )
        throws IOException, ClassNotFoundException
    {
	  // skipSuper lets a caller that has already read the superclass state avoid reading it a
	  // second time.
	  if( !skipSuper )
	  {
	    super_readExternal_ReportTemplate( in );
	  }

	  // wt.query.template.ReportTemplate fields
	  XSLSpec = (XSLSpec)in.readObject(); // wt.query.template.XSLSpec
	  containerReference = (WTContainerRef) in.readObject(); // wt.inf.container.WTContainerRef
	  description = (String)in.readObject(); // java.lang.String
	  exposeAsReport = in.readBoolean(); // boolean
	  indexerSet = (IndexerSet)in.readObject(); // wt.index.IndexerSet
	  inputPage = (String)in.readObject(); // java.lang.String
	  name = (String)in.readObject(); // java.lang.String
	  resourceBundle = (String)in.readObject(); // java.lang.String
	  // Only xml is restored from this stream version; qml and the other newer properties keep
	  // their defaults.
	  xml = (String)in.readObject(); // java.lang.String
	  return true;
    }
}

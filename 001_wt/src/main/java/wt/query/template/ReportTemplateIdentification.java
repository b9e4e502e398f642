/*
 * Carries a new name for a report template and applies it: the factory stores the template and a
 * validated name, getIdentity returns that name, and setToObject copies it onto a ReportTemplate.
 * setName rejects blank names and names beyond the stored length limit of ReportTemplate's name
 * property. readVersion6969775475043419921L restores name and template from a serialized stream.
 */
package wt.query.template;

import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.PersistenceHelper;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsUnPersistable(superClass=IdentificationObject.class, interfaces={Externalizable.class}, 
					versions= 6969775475043419921L, properties={
	@GeneratedProperty(name="name", type=java.lang.String.class),@GeneratedProperty(name="template", type=ReportTemplate.class)
})
public class ReportTemplateIdentification extends _ReportTemplateIdentification
{
	static final long serialVersionUID = 1L;
	
	/**
	 * The name of the property used to access its attribute.
	 */
	public static final String	NAME	= "name";
	    
	// Cached limit shared by all instances; values below 1 mean not yet read, so setName loads it
	// on first use.
	private static int NAME_UPPER_LIMIT = -1;
	
    public ReportTemplateIdentification() {
        super();
    }
    
	public void setName(String name)
		throws wt.util.WTPropertyVetoException {
		// Null or blank names, e.g. three spaces, are vetoed with message 22 of wt.fc.fcResource
		// naming the property.
		if (name == null || name.trim().length() == 0)
		{
			Object paramArray[] = {(new PropertyDisplayName(ReportTemplate.class.getName(), "name"))};
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", paramArray, new PropertyChangeEvent(this, "name", this.name, name));
		}
		
		if(NAME_UPPER_LIMIT < 1){
			try {
				// Reads the UpperLimit of ReportTemplate.name through introspection; if
				// introspection fails the limit becomes 200.
				NAME_UPPER_LIMIT = (Integer) WTIntrospector.getClassInfo(ReportTemplate.class.getName())
						.getPropertyDescriptor("name").getValue("UpperLimit");
			} catch (WTIntrospectionException e) {
				// set default value;
				NAME_UPPER_LIMIT = 200;
			}			
		}		
		
		// A name whose stored length exceeds the limit is vetoed with message 20 and the limit,
		// and the previous name stays in place.
		if(name != null && (!PersistenceHelper.checkStoredLength(name, NAME_UPPER_LIMIT))) {			
			Object paramArray[] = { (new PropertyDisplayName(ReportTemplate.class.getName(), "name")), String.valueOf(NAME_UPPER_LIMIT) };
			throw new WTPropertyVetoException("wt.fc.fcResource", "20", paramArray,
					new PropertyChangeEvent(this, "name", this.name, name));				
		}
		this.name = name;
	}
	
	
	public String getIdentity() {
		return getName();
	}
	
	// The object must be a ReportTemplate; a veto from its setName is wrapped in WTException.
	public void setToObject(Identified object)
		throws WTException {
		try {
			((ReportTemplate)object).setName(getIdentity());
		} catch(WTPropertyVetoException ex) {
			throw new WTException(ex);
		}
	}
	
	public static ReportTemplateIdentification newReportTemplateIdentification(ReportTemplate template, String name)
		throws WTException {
		
		ReportTemplateIdentification reportTemplateIdentification = new ReportTemplateIdentification();
		reportTemplateIdentification.initialize(template, name);
		return reportTemplateIdentification;
	}
	
	// The template is set before the name, and a rejected name surfaces as WTException.
	protected void initialize( ReportTemplate template, String name)
		throws WTException
	{
		try {
			setTemplate(template);
			setName(name);
		} catch(WTPropertyVetoException ex) {
			throw new WTException(ex);
		}
	}
	
    /* Reads serialized data of an earlier version (Version=6969775475043419921) 
	 * into THIS object.
	 *
	 * @param input the stream to read data from in order to restore the object.
	 * @param persistentFormatID the stored persistence format version ID.
	 * @param includesSuper is this data from newer parent class?
	 */
    @SuppressWarnings("unchecked")
    @Override
	boolean readVersion6969775475043419921L(ObjectInput input, long persistentFormatID, boolean includesSuper) 
    			throws IOException, ClassNotFoundException {

        // Deserialize field from parent class only if parent class data is present [Persistable flattening]
        if (!includesSuper)
            super_readExternal_ReportTemplateIdentification(input);

        // Deserialize fields
        this.name = (String) input.readObject();
        // Fields are read in a fixed order, any parent data first, then name, then template, so
        // the writer must use the same order.
        this.template = (ReportTemplate) input.readObject();
        return true;
    }
    
  
    
}

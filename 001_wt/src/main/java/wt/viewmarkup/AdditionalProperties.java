package wt.viewmarkup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

/**
 * Properties carrying interference data, serialized to and from the XML properties format.
 */
public class AdditionalProperties extends Properties {
	
	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = -1236897256085798003L;

	/**
	 * Typed keys; each constant holds the literal property name stored in the map.
	 */
	public static enum INTERFERENCE_PROPERTIES {
		
		INTERFERENCE_PART_MASTER_REFERENCE_1("ci_MasterRef1"),
		INTERFERENCE_PART_MASTER_REFERENCE_2("ci_MasterRef2"),
		INTERFERENCE_PART_GROUP_NAME_1("ci_Group1"),
		INTERFERENCE_PART_GROUP_NAME_2("ci_Group2"),
		INTERFERENCE_PART_COMPONENT_INSTANCE_PATH_1("ci_pvcidpath1"),
		INTERFERENCE_PART_COMPONENT_INSTANCE_PATH_2("ci_pvcidpath2"),
		TYPE("type"),
		COMMON_PARENT_PART_MASTER_REFERENCE("ci_ComPMasterRef");
		
		String property;
		
		private INTERFERENCE_PROPERTIES(String property) {
			this.property = property;
		}
	}
	
	public AdditionalProperties(){
		
	}
	
	/**
	 * Parses a string produced by toXMLString. The string is encoded as UTF-8, matching the
	 * encoding declared there.
	 */
	public AdditionalProperties(String additionalPropertiesStr) throws InvalidPropertiesFormatException, IOException {
	      loadFromXML(new ByteArrayInputStream (additionalPropertiesStr.getBytes("UTF-8")));
	}
	
	/**
	 * Converts the properties to XML properties format.
	 * @throws IOException 
	 */
    public String toXMLString() throws IOException {
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	// A null comment writes no comment element; the encoding is declared as UTF-8.
    	storeToXML(byteArrayOutputStream, null, "UTF-8");
    	// Decoded with the UTF-8 declared above.
    	return new String(byteArrayOutputStream.toByteArray(), "UTF-8");
    }
	
    /**
     * Put the property using {@link INTERFERENCE_PROPERTIES}.
     */
    public void put(INTERFERENCE_PROPERTIES interferenceProperty, String value) {
    		// Stores under the enum's property string, so get(String) with the same literal reads
    		// the same entry.
    		put(interferenceProperty.property, value);
    }
    
    /**
     * Get the Object value using {@link INTERFERENCE_PROPERTIES}.
     */
    public Object get(INTERFERENCE_PROPERTIES interferenceProperty) {
		return get(interferenceProperty.property);
    }
}

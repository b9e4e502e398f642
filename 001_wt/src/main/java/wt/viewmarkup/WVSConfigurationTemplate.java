/*
 * Defines a persistable configuration template that holds content and lives in a container, with a
 * configuration type string capped at 60 characters. Callers get instances through the static
 * factory, which builds the object and runs initialize before handing it back. The version read
 * method restores the fields from a stream in a fixed order, and reads the content fields only
 * when the stream is not a PDS object input.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.util.Vector;

import wt.fc.InvalidAttributeException;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;

@GenAsPersistable(
	interfaces = { wt.content.ContentHolder.class, wt.inf.container.WTContained.class },
	 versions = 1439420876256226059L,
	 properties = {
		@GeneratedProperty(
		    name = "configurationType",
		    type = java.lang.String.class,
		    javaDoc = "The configurationType will be used somewhat like a name, but without the implied notion that a name can be easily changed without any sideaffects", 
		    constraints = @PropertyConstraints(
		        upperLimit = 60
		                                     )
		                   )
				   }
	)
public class WVSConfigurationTemplate extends _WVSConfigurationTemplate {
	
   static final long serialVersionUID = 1;
	
	/**
   * newWVSConfigurationTemplate() : Static constructor.
   * @return : WVSConfigurationTemplate 
   * @throws wt.util.WTException
   **/
	public static WVSConfigurationTemplate newWVSConfigurationTemplate() throws WTException {
		WVSConfigurationTemplate instance = new WVSConfigurationTemplate();
		// initialize runs before the instance is returned, so setup an override adds is done
		// before any caller sees the object.
		instance.initialize();
		return instance;
	}
	
	 protected void initialize() throws WTException {
	}
	
	/**
   * getIdentity() : java.lang.String 
   **/
	@Override
	public String getIdentity() {
		return null;
	}
	
	/**
   * getType() : java.lang.String 
   **/
	@Override
	public String getType() {
		return null;
	}
	
	/**
	 * Check attributes of the business object; this implementation accepts all values.
	 *****/
	public void checkAttributes()
    throws InvalidAttributeException
	{
	}
	
	@Override
	boolean readVersion1439420876256226059L(java.io.ObjectInput input, long version, boolean superCalled) throws java.io.IOException, java.lang.ClassNotFoundException
	{
		// Each read consumes the next value in the stream, so reordering these lines would assign
		// every later value to the wrong field.
		configurationType = (String) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
		thePersistInfo = (wt.fc.PersistInfo) input.readObject();
		// For a PDS object input the content fields are not read and keep whatever values they
		// already had.
		if ((!(input instanceof wt.pds.PDSObjectInput)))
		{
			contentVector = (Vector) input.readObject();
			hasContents = input.readBoolean();
			httpVector = (Vector) input.readObject();
			operation = (wt.content.HttpContentOperation) input.readObject();
		}
		return true;
	} 

}

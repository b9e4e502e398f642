/*
 * A persistable link that joins one PreferenceClient (role A, "client") to one
 * PreferenceDefinition (role B, "definition") and is stored in its own table through the generated
 * superclass the annotation declares. New links are made with the static factory, which rejects a
 * missing end before it sets both roles. The one annotated serialization version is read by
 * deferring to the superclass reader.
 */
package wt.preference;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;

import org.apache.log4j.Logger;

import wt.fc.ObjectToObjectLink;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * A link class between a PreferenceDefinition and a PreferenceClient, which
 * extends an ObjectToObjectLink.
 */

@GenAsBinaryLink(
	    superClass = ObjectToObjectLink.class,
	    roleA = @GeneratedRole(name = "client", type = PreferenceClient.class),
	    roleB = @GeneratedRole(name = "definition", type = PreferenceDefinition.class),
	    tableProperties = @TableProperties( tableName = "PreferenceClientDefinition" ),
	    versions = 2538346186404157511L
	)
public class PreferenceClientDefinition extends _PreferenceClientDefinition
{
	static final long serialVersionUID = 1L;
	
	private static final Logger logger = LogR.getLogger( PreferenceClientDefinition.class.getName() );
	
	
	public static PreferenceClientDefinition newPreferenceClientDefinition(PreferenceClient ifc_clientRef, 
	        PreferenceDefinition ifc_definitionRef) throws WTException
	{
		PreferenceClientDefinition preferenceclientdefinition = new PreferenceClientDefinition();

		// Both ends are required: a null on either side is logged at info level with both values
		// and becomes a WTException, so the factory never returns a link with a missing role.
		if(ifc_clientRef == null || ifc_definitionRef== null) {
		    logger.info("PreferenceClient:"+ifc_clientRef+"\tPreferenceDefinition:"+ifc_definitionRef);
		    throw new WTException("Can not create PreferenceClientDefinition");
		}
		
		preferenceclientdefinition.initialize(ifc_clientRef, ifc_definitionRef);
		return preferenceclientdefinition;
	}
	
	/* (non-Javadoc)
	 * @see wt.preference._PreferenceClientDefinition#readVersion2538346186404157511L(java.io.ObjectInput, long, boolean)
	 */
	@Override
	boolean readVersion2538346186404157511L(ObjectInput input, long version,
			boolean lintent) throws IOException, ClassNotFoundException {
		// When lintent is false, the superclass reader consumes the stored fields. Either way the
		// method returns true, reporting that this version was handled.
		if(!lintent){ 
        	super.super_readExternal_PreferenceClientDefinition(input);
        }
        return true;
	}
	
    

} 	// end PreferenceClientDefinition //

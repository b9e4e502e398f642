/*
 * Holds one workflow instruction string, capped at 4000 characters, and serializes it as an
 * externalization version number followed by the string. Reading dispatches on that version: the
 * current version and the older format share the same layout. Reading the older one through PDS
 * asks EvolvableHelper to rewrite the stored blob in the current format, and any other version
 * fails with InvalidClassException. The constructors silently truncate long text, whereas both
 * setters reject it with WTPropertyVetoException.
 */
package wt.workflow.engine;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.ResourceBundle;

import wt.fc.EvolvableHelper;
import wt.introspection.PropertyDisplayName;
import wt.pds.PDSObjectInput;

public class WfInstruction implements wt.util.Evolvable {
    /**
     * Resource file
     */
    private final static String RESOURCE = "wt.workflow.engine.engineResource";

	private static final String CLASSNAME = WfInstruction.class.getName();

   	/**
   	 * May be null after deserialization or after setInstruction(null); equals and hashCode both
   	 * handle that case.
   	 */
   	private String instruction;

   	/**
     * Serialization inheritance version
     **/
     static final long serialVersionUID = 1;

  	/**
   	 * Local externalizable version.
   	 **/
   	public static final long EXTERNALIZATION_VERSION_UID = 3970884139136787818L;
   	/**
   	 * Old format serialVersionUID for file compatibility.
   	 **/
   	protected static final long OLD_FORMAT_VERSION_UID = 5269203140085312561L;


    /**
     * The version long must come first, since readExternal reads it before the string to choose a
     * reader.
     */
    public void writeExternal( ObjectOutput output) throws IOException
    {
    	output.writeLong(EXTERNALIZATION_VERSION_UID);
    	output.writeObject( instruction );
    }

    public void readExternal( ObjectInput input )
        throws IOException, ClassNotFoundException
    {
        long eVersion = input.readLong();
        readVersion( this, input, eVersion, false, false );
    }

    /**
     * Returns true once the instruction is read; an unknown version throws rather than returning
     * false.
     */
    protected boolean readVersion( WfInstruction thisObject, ObjectInput input, long eVersion, boolean rflag, boolean rsflag)
		    throws IOException, ClassNotFoundException
    {
    	int oldFormatVersionUID = 1;
		if(eVersion == EXTERNALIZATION_VERSION_UID)
		{
			return readVersion3970884139136787818L(input, eVersion, rsflag);
		}
		else
		{
			boolean retVal = readOldVersion( input, eVersion, rflag, rsflag);
			//
			// An old format was read; when reading through PDS, request that the
			// blobbed object be rewritten in the current format.
			//
			if( input instanceof PDSObjectInput )
			{
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}

		       return retVal;
		 }
	  }

		private boolean readOldVersion( ObjectInput input, long eVersion, boolean rflag, boolean rsflag)
			throws IOException, ClassNotFoundException
		{
	  		// The old format stores the instruction exactly like the current one, so only the
	  		// version check differs.
	  		if(eVersion == OLD_FORMAT_VERSION_UID)
	        {
	            this.instruction = (String)input.readObject();
	            return true;
	        }
	        else
	        {
		        throw new InvalidClassException( CLASSNAME,
											   "Local class not compatible:" + " stream classdesc " + "externalizationVersionUID=" + eVersion
											   + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	        }
    	}

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) throws wt.util.WTPropertyVetoException
    {
        //validate the instruction value
        instructionValidate(instruction);
        this.instruction = instruction;
    }

    /**
     * validate user instruction.
     *
     */
    private void instructionValidate(String instruction)
	    throws wt.util.WTPropertyVetoException
    {
        // null passes validation and only longer text is rejected; for example, 4001 characters
        // throws while exactly 4000 is accepted.
        if (instruction != null && instruction.length() > 4000)
        {
            Object[] args = {new PropertyDisplayName(CLASSNAME, "instruction"),
                             "4000"
                            };
            // The message comes from introspection resource key 20, filled with the property's
            // display name and the limit. The event carries both the current and the rejected
            // value.
            throw new wt.util.WTPropertyVetoException(
		    	"wt.introspection.introspectionResource",
		    	"20", args,
		    	new PropertyChangeEvent(this, "instruction", this.instruction, instruction));
        }
    }


    /**
     * Unlike setInstruction, over-long text is truncated, so 4500 characters keep the first 4000.
     * A null argument throws NullPointerException at the length check.
     */
    public WfInstruction(String instruction)
    {
        this.instruction = instruction;
        if ( (this.instruction).length() > 4000 )
        {
            this.instruction = (this.instruction).substring(0,4000);
        }
    }

    /**
     * Same truncation rule for the buffer's contents; buf must not be null.
     */
    public WfInstruction(StringBuffer buf)
    {
        instruction =  buf.toString();
        if ( instruction.length() > 4000 )
        {
            instruction = instruction.substring(0,4000);
        }
    }

    public WfInstruction()
    {
         // Starts as an empty string rather than null.
         instruction = new String();
    }

    private boolean readVersion3970884139136787818L(ObjectInput input, long eVersion, boolean rflag)
    		throws IOException, ClassNotFoundException
    {
	    instruction = (String)input.readObject();
    	return true;
    }

    /**
     * Get the string representation for the instruction.
     */
    public String toString()
    {
        return instruction;
    }

	/**
	 * Two instances are equal when both instructions are null or the strings are equal, which
	 * agrees with hashCode mapping null to 0.
	 */
	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof WfInstruction)
		{
			if(instruction == null && ((WfInstruction)obj).instruction == null)
				return true;
			else
				return instruction != null && instruction.equals(((WfInstruction)obj).instruction);
		}
		return false;
	}

	public int hashCode()
	{
		return instruction == null ? 0 : instruction.hashCode();
	}

    /**
     * Same 4000-character rule as setInstruction, but the error names the property with a label
     * from the engine resource bundle in the session locale.
     */
    public void setMyInstruction(String ins)
	    throws wt.util.WTPropertyVetoException, wt.util.WTException
    {
        //validate the instruction value
        validateMyInstruction(ins);

        this.instruction = ins;
    }

    /**
     * validate user instruction.
     *
     */
    private void validateMyInstruction(String ins)
	    throws wt.util.WTPropertyVetoException, wt.util.WTException
    {
	    Locale locale = wt.session.SessionHelper.getLocale();
	    // The bundle lookup runs before the length check, so a missing bundle throws
	    // MissingResourceException even for valid input.
	    ResourceBundle rb = ResourceBundle.getBundle(RESOURCE, locale);

	    if (ins != null && ins.length() > 4000)
        {
            Object[] args = {
			       rb.getString("67"),
			       "4000"
            };

            throw new wt.util.WTPropertyVetoException(
		    		"wt.introspection.introspectionResource",
		    		"20", args,
		    		new PropertyChangeEvent(this, "instruction", this.instruction, ins));
        }
   }
}

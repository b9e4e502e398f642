/*
 * Extends a workflow event audit with old and new process data, a role and instruction text, and
 * saves them in two forms. For object streams it writes a leading version number, then the
 * superclass data, then instructions, newData, oldData and the role as its string value.
 * readExternal reads the number and readVersion dispatches on it, throwing InvalidClassException
 * for any other version. For database rows it uses named columns through PersistentStoreIfc and
 * PersistentRetrieveIfc, storing the role as text and turning it back into a Role on read.
 * setInstructions checks the text against a length limit, fetched once from introspection, before
 * storing it.
 */
package wt.workflow.engine;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.project.Role;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _WfDataEventAudit extends WfEventAudit implements Externalizable {
	
	static final long serialVersionUID = 1;
	
    static final String RESOURCE = "wt.workflow.engine.engineResource";
	static final String CLASSNAME = WfDataEventAudit.class.getName();
	
    public static final String OLD_DATA = "oldData";
    ProcessData oldData;
    public ProcessData getOldData() { return oldData; }
    public void setOldData(ProcessData old) { oldData = old; }
	
    public static final String NEW_DATA = "newData";
    ProcessData newData;
    public ProcessData getNewData() { return newData; }
    public void setNewData(ProcessData aNew) { newData = aNew; }
	
    public static final String ROLE = "role";
    Role role;
    public Role getRole() { return role; }
    public void setRole(Role role) { this.role = role; }
	
    public static final String INSTRUCTIONS = "instructions";
    /**
     * The value -1 means the limit has not been loaded yet; instructionsValidate fills it in on
     * first use.
     */
    static int INSTRUCTIONS_UPPER_LIMIT = -1;
	String instructions;
    public String getInstructions() { return instructions; }
    public void setInstructions(String instructions) throws WTPropertyVetoException { 
		instructionsValidate(instructions);
		this.instructions = instructions; 
	}
   void instructionsValidate(String instructions) throws WTPropertyVetoException {
		// Any value below 1 triggers a lookup of UpperLimit in the introspection metadata; if
		// introspection fails, 4000 is used and kept, so later calls skip the lookup.
		if (INSTRUCTIONS_UPPER_LIMIT < 1) {
			try { INSTRUCTIONS_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("instructions").getValue("UpperLimit")).intValue();}
			catch(WTIntrospectionException e) { INSTRUCTIONS_UPPER_LIMIT = 4000; }
		}
		// A null value is always accepted. The error message reports the smaller of the limit and
		// DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR: for example, with a limit of 4000 and a
		// quotient of 1333, the message shows 1333.
		if((instructions != null) && !PersistenceHelper.checkStoredLength(instructions.toString(), INSTRUCTIONS_UPPER_LIMIT, true)) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new PropertyDisplayName(CLASSNAME,"instructions"), String.valueOf(java.lang.Math.min(INSTRUCTIONS_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent(this, "instructions", this.instructions, instructions));
		}
	}
	
    public static final long EXTERNALIZATION_VERSION_UID = -5636084341081586240L;
	
	public String getConceptualClassname() { 
		return CLASSNAME; 
	}
	
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}
	
	/**
	 * Prefers the localized display name from introspection; if that throws, falls back to
	 * WTStringUtilities.tail of the class name on '.'.
	 */
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		}
		catch(WTIntrospectionException exc) { }
		return (String)WTStringUtilities.tail(getConceptualClassname(), '.');
	}
	
    public void writeExternal(ObjectOutput objectoutput)
        throws IOException
    {
        // The write order (version, superclass data, instructions, newData, oldData, role) must
        // match the read order in readVersion_5636084341081586240L exactly.
        objectoutput.writeLong(-5636084341081586240L);
        super.writeExternal(objectoutput);
        objectoutput.writeObject(instructions);
        objectoutput.writeObject(newData);
        objectoutput.writeObject(oldData);
        // The role is sent as its string value, or null when unset, so the reader rebuilds the
        // enum instead of deserializing the object.
        objectoutput.writeObject(role == null ? ((String) (null)) : role.getStringValue());
    }
	
    protected void super_writeExternal_WfDataEventAudit(ObjectOutput objectoutput)
        throws IOException
    {
        super.writeExternal(objectoutput);
    }
	
    public void readExternal(ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
        long l = objectinput.readLong();
        readVersion((WfDataEventAudit)this, objectinput, l, false, false);
    }
	
    protected void super_readExternal_WfDataEventAudit(ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(objectinput);
    }
	
    public void writeExternal(PersistentStoreIfc persistentstoreifc)
        throws SQLException, DatastoreException
    {
        super.writeExternal(persistentstoreifc);
        persistentstoreifc.setString("instructions", instructions);
        persistentstoreifc.setObject("newData", newData);
        persistentstoreifc.setObject("oldData", oldData);
        // The role is stored as text, or null when unset; when readExternal reads null back, it
        // leaves role unchanged.
        persistentstoreifc.setString("role", role == null ? ((String) (null)) : role.toString());
    }
	
    public void readExternal(PersistentRetrieveIfc persistentretrieveifc)
        throws SQLException, DatastoreException
    {
        super.readExternal(persistentretrieveifc);
        instructions = (String)persistentretrieveifc.getString("instructions");
        newData = (ProcessData)persistentretrieveifc.getObject("newData");
        oldData = (ProcessData)persistentretrieveifc.getObject("oldData");
        String s = persistentretrieveifc.getString("role");
        if (s != null)
        {
            // A constrained enum defined for this class's role property is tried first;
            // Role.toRole(s) is used only when that lookup returns null.
            role = (Role)ClassInfo.getConstrainedEnum(getClass(), "role", s);
            if (role == null)
                role = Role.toRole(s);
        }
    }
	
    boolean readVersion_5636084341081586240L(ObjectInput objectinput, long l, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        // Skipped when the caller has already consumed the superclass fields.
        if (!superDone)
            super.readExternal(objectinput);
        instructions = (String)objectinput.readObject();
        newData = (ProcessData)objectinput.readObject();
        oldData = (ProcessData)objectinput.readObject();
        String s = (String)objectinput.readObject();
        // The generic enum lookup is tried first; if it rejects the string with
        // WTInvalidParameterException, Role.toRole(s) is tried instead.
        try
        {
            role = (Role)EnumeratedTypeUtil.toEnumeratedType(s);
        }
        catch (WTInvalidParameterException e)
        {
            role = Role.toRole(s);
        }
        return true;
    }
	
    protected boolean readVersion(WfDataEventAudit wfdataeventaudit, ObjectInput objectinput, long l, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
		int marker = 1;
        if (l == -5636084341081586240L)
            return readVersion_5636084341081586240L(objectinput, l, superDone);
        if (l == -5636084341081586240L)
            return ((WfDataEventAudit)this).readVersion_5636084341081586240L(objectinput, l, superDone);
        // Reached for any version other than the current one; readOldVersion throws
        // InvalidClassException, so the read fails rather than returning a partly filled object.
        boolean result = readOldVersion(objectinput, l, passThrough, superDone);
        if (objectinput instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return result;
    }
	
    /**
     * Lets subclasses reach the superclass's version reader directly, bypassing this class's
     * version dispatch.
     */
    protected boolean super_readVersion_WfDataEventAudit(_WfDataEventAudit _wfdataeventaudit, ObjectInput objectinput, long l, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        return super.readVersion(_wfdataeventaudit, objectinput, l, passThrough, superDone);
    }
	
    boolean readOldVersion(ObjectInput objectinput, long l, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(l).append(" local class externalizationVersionUID=").append(-5636084341081586240L).toString());
    }
	
}

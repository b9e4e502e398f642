package wt.router;

import java.util.Vector;

import wt.fc.WTObject;

public abstract class _ToDoItem extends WTObject implements java.io.Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.router.routerResource";
    static final String CLASSNAME = wt.router.ToDoItem.class.getName();

    //-------------------------------------------------------------------------
    // properties
    //-------------------------------------------------------------------------

    //-------------------------------------------------------------------------
    // property: RouterName
    //-------------------------------------------------------------------------

    /**
     * Router name.
     */
    public static final String ROUTER_NAME = "routerName";
    /**
     * Filled lazily by routerNameValidate, where a value below 1 means it has not been looked up
     * yet. It is shared by all instances and set without locking, so concurrent first calls may
     * each do the lookup.
     */
    static int ROUTER_NAME_UPPER_LIMIT = -1;

    /**
     * @see #setRouterName
     */
    String routerName;

    /**
     * @return value of routerName
     */
    public String getRouterName() {
        return this.routerName;
    }

    /**
     * @param value value to which to set routerName.
     * @exception java.beans.PropertyVetoException
     *   validation failed
     *
     * @see #getRouterName
     */
    public void setRouterName(String value)
        throws wt.util.WTPropertyVetoException
    {
        // Validation runs before the assignment, so a vetoed value leaves the field unchanged.
        routerNameValidate(value);
        this.routerName = value;
    }

    /**
     * Validation for property routerName.
     * @param _value value of property to validate in the context of this object.
     * @throws java.beans.PropertyVetoException if value is not valid and no other value should be set.
     */
    void routerNameValidate(String _value)
        throws wt.util.WTPropertyVetoException
    {
        // The limit is the introspected UpperLimit of the property. If introspection throws, the
        // fallback of 200 is stored and reused, because it is not below 1.
        if ( ROUTER_NAME_UPPER_LIMIT < 1 )
        {
            try
            {
                ROUTER_NAME_UPPER_LIMIT = ((Integer) (wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(ROUTER_NAME).getValue("UpperLimit"))).intValue();
            }
            catch (wt.introspection.WTIntrospectionException e)
            {
                // default value in case introspection fails
                ROUTER_NAME_UPPER_LIMIT = 200;
            }
        }
        // A null value always passes. Only non-null strings are checked against the stored-length
        // limit.
        if ( (_value != null) && ! wt.fc.PersistenceHelper.checkStoredLength(_value.toString(), ROUTER_NAME_UPPER_LIMIT, true) )
        {
            // The limit shown in the message is the smaller of the configured limit and the
            // database string size in characters. For example, with 4000 bytes at 3 bytes per
            // char, a limit of 2000 is reported as 1333.
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, ROUTER_NAME), String.valueOf(Math.min(ROUTER_NAME_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, ROUTER_NAME, this.routerName, _value));
        }
    }

    //-------------------------------------------------------------------------
    // property: MethodName
    //-------------------------------------------------------------------------

    /**
     * The method name to be invoked.
     */
    public static final String METHOD_NAME = "methodName";
    /**
     * Same lazy lookup rule as ROUTER_NAME_UPPER_LIMIT, where a value below 1 means not yet looked
     * up.
     */
    static int METHOD_NAME_UPPER_LIMIT = -1;

    /**
     * @see #setMethodName
     */
    String methodName;

    /**
     * @return value of methodName
     */
    public String getMethodName() {
        return this.methodName;
    }

    /**
     * @param value value to which to set methodName.
     * @exception java.beans.PropertyVetoException
     *   validation failed
     *
     * @see #getMethodName
     */
    public void setMethodName(String value)
        throws wt.util.WTPropertyVetoException
    {
        methodNameValidate(value);
        this.methodName = value;
    }

    /**
     * Validation for property methodName.
     * @param _value value of property to validate in the context of this object.
     * @throws java.beans.PropertyVetoException if value is not valid and no other value should be set.
     */
    void methodNameValidate(String _value)
        throws wt.util.WTPropertyVetoException
    {
        // The introspected UpperLimit is used, or 200 if introspection throws. Either result is
        // kept for later calls.
        if ( METHOD_NAME_UPPER_LIMIT < 1 )
        {
            try
            {
                METHOD_NAME_UPPER_LIMIT = ((Integer) (wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(METHOD_NAME).getValue("UpperLimit"))).intValue();
            }
            catch (wt.introspection.WTIntrospectionException e)
            {
                // default value in case introspection fails
                METHOD_NAME_UPPER_LIMIT = 200;
            }
        }
        // A null method name always passes. Only non-null strings are length-checked.
        if ( (_value != null) && ! wt.fc.PersistenceHelper.checkStoredLength(_value.toString(), METHOD_NAME_UPPER_LIMIT, true) )
        {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, METHOD_NAME), String.valueOf(Math.min(METHOD_NAME_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, METHOD_NAME, this.methodName, _value));
        }
    }

    //-------------------------------------------------------------------------
    // property: Args
    //-------------------------------------------------------------------------

    /**
     * Arguments.
     */
    public static final String ARGS = "args";

    /**
     * @see #setArgs
     */
    Vector args;

    /**
     * @return value of args
     */
    public Vector getArgs() {
        // Returns the stored Vector itself, so changes made by the caller affect this item.
        return this.args;
    }

    /**
     * @param value value to which to set args.
     * @exception java.beans.PropertyVetoException
     *   validation failed
     *
     * @see #getArgs
     */
    public void setArgs(Vector value)
        throws wt.util.WTPropertyVetoException
    {
        // argsValidate accepts any value, including null. The Vector is stored as given, not
        // copied.
        argsValidate(value);
        this.args = value;
    }

    /**
     * Validation for property args.
     * @param _value value of property to validate in the context of this object.
     * @throws java.beans.PropertyVetoException if value is not valid and no other value should be set.
     */
    void argsValidate(Vector _value)
        throws wt.util.WTPropertyVetoException
    {
    }

    //-------------------------------------------------------------------------
    // property: Status
    //-------------------------------------------------------------------------

    /**
     * Routing status
     */
    public static final String STATUS = "status";

    /**
     * @see #setStatus
     */
    RoutingStatus status;

    /**
     * @return value of status
     */
    public RoutingStatus getStatus() {
        return this.status;
    }

    /**
     * @param value value to which to set status.
     * @exception java.beans.PropertyVetoException
     *   validation failed
     *
     * @see #getStatus
     */
    public void setStatus(RoutingStatus value)
        throws wt.util.WTPropertyVetoException
    {
        statusValidate(value);
        this.status = value;
    }

    /**
     * Validation for property status.
     * @param _value value of property to validate in the context of this object.
     * @throws java.beans.PropertyVetoException if value is not valid and no other value should be set.
     */
    void statusValidate(RoutingStatus _value)
        throws wt.util.WTPropertyVetoException
    {
        // Status is the only property of this class that rejects null. The veto carries both the
        // old and the rejected value.
        if (_value == null)
        {
            throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, STATUS) }, new java.beans.PropertyChangeEvent(this, STATUS, this.status, _value));
        }
    }

    //-------------------------------------------------------------------------
    // property: T_object
    //-------------------------------------------------------------------------

    /**
     * The target object
     */
    public static final String T_OBJECT = "t_object";

    /**
     * @see #setT_object
     */
    RouterMethodArg t_object;

    /**
     * @return value of t_object
     */
    public RouterMethodArg getT_object() {
        return this.t_object;
    }

    /**
     * @param value value to which to set t_object.
     * @exception java.beans.PropertyVetoException
     *   validation failed
     *
     * @see #getT_object
     */
    public void setT_object(RouterMethodArg value)
        throws wt.util.WTPropertyVetoException
    {
        // No checks are made, so null is accepted.
        t_objectValidate(value);
        this.t_object = value;
    }

    /**
     * Validation for property t_object.
     * @param _value value of property to validate in the context of this object.
     * @throws java.beans.PropertyVetoException if value is not valid and no other value should be set.
     */
    void t_objectValidate(RouterMethodArg _value)
        throws wt.util.WTPropertyVetoException
    {
    }

    //-------------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------------

    /**
     * @return the conceptual class name
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * @return the ClassInfo for this object 
     * @throws wt.introspection.WTIntrospectionException
     */
    public wt.introspection.ClassInfo getClassInfo()
        throws wt.introspection.WTIntrospectionException
    {
        return wt.introspection.WTIntrospector.getClassInfo(this.getConceptualClassname());
    }

    /**
     * @return the internationalized (non-abbreviated) type for this object in its locale 
     */
    public String getType() {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch (wt.introspection.WTIntrospectionException ie)
        {
            // fall back to the short class name below
        }
        return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
    }

    //-------------------------------------------------------------------------
    // Externalization
    //-------------------------------------------------------------------------

    public static final long EXTERNALIZATION_VERSION_UID = -864264997486624195L;

    /**
     * Writes the externalization version, the superclass state and then the attributes of this class.
     *
    **/
    public void writeExternal(java.io.ObjectOutput output)
        throws java.io.IOException
    {
        // The version UID goes first, then the WTObject state, then the fields in name order.
        // readVersion_864264997486624195L must read them in exactly this order, so changing the
        // order or the set of fields needs a new UID.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(this.args);
        output.writeObject(this.methodName);
        output.writeObject(this.routerName);
        // Status is written as its string value, and null stays null. The reader turns the string
        // back into a RoutingStatus.
        output.writeObject(this.status == null ? null : this.status.getStringValue());
        output.writeObject(this.t_object);
    }

    /**
     * Gives subclasses that override writeExternal access to the WTObject stream write.
     */
    protected void super_writeExternal_ToDoItem(java.io.ObjectOutput output)
        throws java.io.IOException
    {
        super.writeExternal(output);
    }

    /**
     * Reads the externalization version and delegates the deserialization to readVersion().
     *
    **/
    public void readExternal(java.io.ObjectInput input)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        long vuid = input.readLong();
        this.readVersion((ToDoItem) this, input, vuid, false, false);
    }

    protected void super_readExternal_ToDoItem(java.io.ObjectInput input)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        super.readExternal(input);
    }

    //-------------------------------------------------------------------------
    // Persistable interface
    //-------------------------------------------------------------------------

    /**
     * Stores the non-blob attributes after those of the superclass.
     *
    **/
    public void writeExternal(wt.pds.PersistentStoreIfc output)
        throws java.sql.SQLException, wt.pom.DatastoreException
    {
        // The superclass columns are written first. Status is stored via toString here, whereas
        // the stream form uses getStringValue.
        super.writeExternal(output);
        output.setObject(ARGS, this.args);
        output.setString(METHOD_NAME, this.methodName);
        output.setString(ROUTER_NAME, this.routerName);
        output.setString(STATUS, this.status == null ? null : this.status.toString());
        output.setObject(T_OBJECT, this.t_object);
    }

    /**
     * Retrieves the non-blob attributes after those of the superclass.
     *
    **/
    public void readExternal(wt.pds.PersistentRetrieveIfc input)
        throws java.sql.SQLException, wt.pom.DatastoreException
    {
        super.readExternal(input);
        this.args = (Vector) input.getObject(ARGS);
        this.methodName = input.getString(METHOD_NAME);
        this.routerName = input.getString(ROUTER_NAME);
        // A null column leaves status unassigned.
        String status_string = input.getString(STATUS);
        if (status_string != null)
        {
            // The constrained enum of the property is tried first. If it yields null, the value
            // falls back to RoutingStatus.toRoutingStatus.
            this.status = (RoutingStatus) wt.introspection.ClassInfo.getConstrainedEnum(this.getClass(), STATUS, status_string);
            if (this.status == null)
                this.status = RoutingStatus.toRoutingStatus(status_string);
        }
        this.t_object = (RouterMethodArg) input.getObject(T_OBJECT);
    }

    /**
     * Reads the attributes of this class for the given externalization version; unknown versions
     * are handed to readOldVersion().
     *
     * @param     input  Stream from which serializable data may be read
     * @param     readVersionUID  externalization version UID read from the stream
     * @param     skipTopClass  passed on to readOldVersion()
     * @param     skipNewClass  when true, the superclass state is not read from the stream
    * @exception java.io.IOException
    * @exception java.lang.ClassNotFoundException
    */
    protected boolean readVersion(ToDoItem _obj, java.io.ObjectInput input, long readVersionUID, boolean skipTopClass, boolean skipNewClass)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // The current version is read directly. Any other UID goes to readOldVersion.
        if (readVersionUID == EXTERNALIZATION_VERSION_UID)
        {
            // skipNewClass lands in the callee's skipTopClass parameter. When it is true, the
            // WTObject state is not read from the stream.
            return this.readVersion_864264997486624195L(input, readVersionUID, skipNewClass);
        }
        else if (readVersionUID == -864264997486624195L)
        {
		 	return ((ToDoItem) this).readVersion_864264997486624195L(input, readVersionUID, skipNewClass);
        }
        // readOldVersion in this class always throws InvalidClassException, so the lines below are
        // reached only if a subclass overrides it to return.
        boolean status = readOldVersion(input, readVersionUID, skipTopClass, skipNewClass);
        if (input instanceof wt.pds.PDSObjectInput)
        {
            // Input from the persistent data store that held an older version is flagged so the
            // blob gets rewritten in the current format.
            wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return status;
    }

    protected boolean super_readVersion_ToDoItem(_ToDoItem _obj, java.io.ObjectInput input, long readVersionUID, boolean skipTopClass, boolean skipNewClass)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        return super.readVersion(_obj, input, readVersionUID, skipTopClass, skipNewClass);
    }

    /**
     * Always throws. The message shows both the stream UID and the local UID.
     */
    boolean readOldVersion(java.io.ObjectInput input, long readVersionUID, boolean skipTopClass, boolean skipNewClass)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // In case readVersion() can't decode a very old version of object, we throw InvalidClassException...
        throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    /**
    * @exception java.io.IOException
    * @exception java.lang.ClassNotFoundException
    */
    boolean readVersion_864264997486624195L(java.io.ObjectInput input, long readVersionUID, boolean skipTopClass)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // The superclass state is read before this class's fields, mirroring the order in
        // writeExternal.
        if ( ! skipTopClass )
        {
            super.readExternal(input);
        }
        this.args = (Vector) input.readObject();
        this.methodName = (String) input.readObject();
        this.routerName = (String) input.readObject();
        {
        // The string is converted through EnumeratedTypeUtil, with toRoutingStatus as the fallback
        // on WTInvalidParameterException. The cast throws ClassCastException if another enumerated
        // type comes back.
        String status_ext_string = (String) input.readObject();
        try {
            this.status = RoutingStatus.class.cast(wt.fc.EnumeratedTypeUtil.toEnumeratedType(status_ext_string));
        } catch (wt.util.WTInvalidParameterException e) {
            this.status = RoutingStatus.toRoutingStatus(status_ext_string);
        }
        }
        this.t_object = (RouterMethodArg) input.readObject();

        // Always returns true once all fields are read.
        return true;
    }

}

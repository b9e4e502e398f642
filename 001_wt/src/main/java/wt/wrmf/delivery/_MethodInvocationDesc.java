/*
 * Abstract base describing a method call by target class name, method name, argument type names
 * and serializable argument values. Setters validate before storing. The two string properties are
 * capped in length using limits read lazily from introspection, while the arrays are stored as
 * given without checks. State moves in one fixed order through Java externalization, prefixed by a
 * version UID, and as named columns through the persistent store interfaces; there is no
 * superclass state to carry.
 */
package wt.wrmf.delivery;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.InvalidClassException;
import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _MethodInvocationDesc
   implements ObjectMappable, Externalizable
{
	static final long serialVersionUID = 1L;
	static final String RESOURCE = "wt.wrmf.delivery.deliveryResource";
	static final String CLASSNAME = MethodInvocationDesc.class.getName();
	public static final String TARGET_CLASS = "targetClass";
	/**
	 * -1 marks the limit as not yet loaded; targetClassValidate replaces it with the introspected
	 * UpperLimit, or with 200 when introspection fails.
	 */
	static int TARGET_CLASS_UPPER_LIMIT = -1;

	String targetClass;
	public static final String TARGET_METHOD = "targetMethod";
	/**
	 * Same lazy sentinel as TARGET_CLASS_UPPER_LIMIT, used for targetMethod.
	 */
	static int TARGET_METHOD_UPPER_LIMIT = -1;

	String targetMethod;
	public static final String ARG_TYPES = "argTypes";
	String[] argTypes;
	public static final String ARGS = "args";
	Serializable[] args;
	public final static long EXTERNALIZATION_VERSION_UID = -6658478718490569558L;

	public String getTargetClass()
	{
		return targetClass;
	}

	public void setTargetClass(String _targetClass)
	   throws WTPropertyVetoException
	{
		targetClassValidate(_targetClass);
		targetClass = _targetClass;
	}

	void targetClassValidate(String _targetClass)
	   throws WTPropertyVetoException
	{
		// The limit is loaded on first use; later calls reuse the cached static value.
		if (TARGET_CLASS_UPPER_LIMIT < 1)
		{
			ClassInfo info = null;
			try
			{
				info = WTIntrospector.getClassInfo(CLASSNAME);
				// Reads the UpperLimit value from the property descriptor; only
				// WTIntrospectionException is caught here.
				TARGET_CLASS_UPPER_LIMIT = ((Integer) info.getPropertyDescriptor(TARGET_CLASS).getValue("UpperLimit")).intValue();
			}
			catch (WTIntrospectionException e)
			{
				TARGET_CLASS_UPPER_LIMIT = 200;
			}
		}
		// A null name passes; a non-null name is checked by PersistenceHelper.checkStoredLength
		// against the loaded limit.
		if (_targetClass != null && !PersistenceHelper.checkStoredLength(_targetClass.toString(), TARGET_CLASS_UPPER_LIMIT, true))
		{
			// The reported maximum is the smaller of the limit and DB_MAX_SQL_STRING_SIZE /
			// DB_MAX_BYTES_PER_CHAR; for example, a limit of 200 with a quotient of 1000 reports
			// 200, while a quotient of 150 would report 150.
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]
			{
				new PropertyDisplayName(CLASSNAME, TARGET_CLASS),
				String.valueOf(Math.min(TARGET_CLASS_UPPER_LIMIT,
				   PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
			},
			   new PropertyChangeEvent(this, TARGET_CLASS, targetClass, _targetClass));
		}
	}

	public String getTargetMethod()
	{
		return targetMethod;
	}

	public void setTargetMethod(String _targetMethod)
	   throws WTPropertyVetoException
	{
		targetMethodValidate(_targetMethod);
		targetMethod = _targetMethod;
	}

	void targetMethodValidate(String _targetMethod)
	   throws WTPropertyVetoException
	{
		// Mirrors targetClassValidate, but with its own cached limit and the same fallback of 200.
		if (TARGET_METHOD_UPPER_LIMIT < 1)
		{
			ClassInfo info = null;
			try
			{
				info = WTIntrospector.getClassInfo(CLASSNAME);
				TARGET_METHOD_UPPER_LIMIT = ((Integer) info.getPropertyDescriptor(TARGET_METHOD).getValue("UpperLimit")).intValue();
			}
			catch (WTIntrospectionException e)
			{
				TARGET_METHOD_UPPER_LIMIT = 200;
			}
		}
		if (_targetMethod != null && !PersistenceHelper.checkStoredLength(_targetMethod.toString(), TARGET_METHOD_UPPER_LIMIT, true))
		{
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]
			{
				new PropertyDisplayName(CLASSNAME, TARGET_METHOD),
				String.valueOf(Math.min(TARGET_METHOD_UPPER_LIMIT,
				   PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
			},
			   new PropertyChangeEvent(this, TARGET_METHOD, targetMethod, _targetMethod));
		}
	}

	public String[] getArgTypes()
	{
		return argTypes;
	}

	public void setArgTypes(String[] _argTypes)
	   throws WTPropertyVetoException
	{
		argTypesValidate(_argTypes);
		// The caller's array is kept by reference, so later changes to it show through
		// getArgTypes.
		argTypes = _argTypes;
	}

	/**
	 * No checks are made: null, empty arrays, or arrays whose length differs from args are all
	 * accepted.
	 */
	void argTypesValidate(String[] _argTypes)
	   throws WTPropertyVetoException
	{
	}

	public Serializable[] getArgs()
	{
		return args;
	}

	public void setArgs(Serializable[] _args)
	   throws WTPropertyVetoException
	{
		argsValidate(_args);
		// As with argTypes, the array is stored by reference and is not checked.
		args = _args;
	}

	void argsValidate(Serializable[] _args)
	   throws WTPropertyVetoException
	{
	}

	public String toString()
	{
		return getConceptualClassname();
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public ClassInfo getClassInfo()
	   throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public void writeExternal(java.io.ObjectOutput _out)
	   throws java.io.IOException
	{
		// The field order argTypes, args, targetClass, targetMethod must match the order in which
		// readVersion_6658478718490569558L reads them.
		_out.writeLong(EXTERNALIZATION_VERSION_UID);
		_out.writeObject(argTypes);
		_out.writeObject(args);
		_out.writeObject(targetClass);
		_out.writeObject(targetMethod);
	}

	public void readExternal(java.io.ObjectInput _in)
	   throws java.io.IOException, java.lang.ClassNotFoundException
	{
		long _version = _in.readLong();
		// Only the version long is read here; readVersion picks the reader that consumes the
		// fields.
		readVersion((MethodInvocationDesc) this, _in, _version, false, false);
	}

	public void writeExternal(PersistentStoreIfc _store)
	   throws SQLException, DatastoreException
	{
		// The arrays go to the store as whole objects through setObject and the names as string
		// columns; readExternal(PersistentRetrieveIfc) reads back the same column names.
		_store.setObject(ARG_TYPES, argTypes);
		_store.setObject(ARGS, args);
		_store.setString(TARGET_CLASS, targetClass);
		_store.setString(TARGET_METHOD, targetMethod);
	}

	public void readExternal(PersistentRetrieveIfc _retrieve)
	   throws SQLException, DatastoreException
	{
		argTypes = (String[]) _retrieve.getObject(ARG_TYPES);
		args = (Serializable[]) _retrieve.getObject(ARGS);
		targetClass = _retrieve.getString(TARGET_CLASS);
		targetMethod = _retrieve.getString(TARGET_METHOD);
	}

	boolean readVersion_6658478718490569558L(java.io.ObjectInput _in, long _currentVersion, boolean _isVersionUIDComputable)
	   throws java.io.IOException, java.lang.ClassNotFoundException
	{
		// The casts throw ClassCastException if the stream holds other types in these positions.
		// The flag has no effect because there is no superclass state to read.
		argTypes = (String[]) _in.readObject();
		args = (Serializable[]) _in.readObject();
		targetClass = (String) _in.readObject();
		targetMethod = (String) _in.readObject();
		return true;
	}

	protected boolean readVersion(MethodInvocationDesc thisObj, java.io.ObjectInput _in, long _localVersion, boolean base, boolean skipSuper)
	   throws java.io.IOException, java.lang.ClassNotFoundException
	{
		// Only the current UID is read directly; any other value goes to readOldVersion.
		if (_localVersion == EXTERNALIZATION_VERSION_UID)
		{
			return readVersion_6658478718490569558L(_in, _localVersion, skipSuper);

		}
		if (_localVersion == _MethodInvocationDesc.EXTERNALIZATION_VERSION_UID)
		{
			return ((MethodInvocationDesc) this).readVersion_6658478718490569558L(_in, _localVersion, skipSuper);

		}

		// As written, readOldVersion throws for every UID, so the rewrite request is reached only
		// through an override that returns.
		boolean notFound = readOldVersion(_in, _localVersion, base, skipSuper);
		if (_in instanceof PDSObjectInput)
			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return notFound;
	}

	boolean readOldVersion(java.io.ObjectInput _in, long _localVersion, boolean _isVersionUIDComputable, boolean _skipSuperDelegation)
	   throws java.io.IOException, java.lang.ClassNotFoundException
	{
		// The message names both the UID found in the stream and the local UID.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc" + " externalizationVersionUID=" + _localVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}

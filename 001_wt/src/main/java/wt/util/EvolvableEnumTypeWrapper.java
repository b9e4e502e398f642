/*
 * Wraps an EnumeratedType value so it can be externalized with a version tag and used as a
 * localizable message. The message and toString both give the value's string form, or "null" when
 * no value is held.
 */
package wt.util;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

import wt.meta.EnumeratedType;

/**
 * Evolvable holder of an enumerated type value, so that it can be stored as a message insert.
 */
public class EvolvableEnumTypeWrapper implements Evolvable, LocalizableMessage
{
	private static final long serialVersionUID = 1L;
	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	private EnumeratedType enumeratedType;

	/**
	 * Externalizable needs this public no-argument constructor before readExternal fills the
	 * field.
	 */
	public EvolvableEnumTypeWrapper()
	{
	}

	public EvolvableEnumTypeWrapper(EnumeratedType enumeratedType)
	{
		this.enumeratedType = enumeratedType;
	}

	public EnumeratedType getEnumeratedType()
	{
		return enumeratedType;
	}

	public String getLocalizedMessage(Locale locale)
	{
		return String.valueOf(enumeratedType);
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The version goes before the value; readExternal reads it first and rejects any other
		// number with InvalidClassException.
		out.writeLong(EXTERNALIZATION_VERSION_UID);
		out.writeObject(enumeratedType);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		long version = in.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(EvolvableEnumTypeWrapper.class.getName(), "Unknown version " + version);
		enumeratedType = (EnumeratedType) in.readObject();
	}

	public String toString()
	{
		return String.valueOf(enumeratedType);
	}
}

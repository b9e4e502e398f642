/*
 * Selects a persistable whose class comes from a fixed foreign-key class, and externalizes that
 * class after the inherited state. Reading accepts only the exact current version marker; any
 * other value raises InvalidClassException, with no fallback for older layouts.
 */
package wt.pds;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ForeignKeyPersistableItemBuilder extends PersistableItemBuilder
{
	private Class foreignKeyClass;
	private static final long EXTERNALIZATION_VERSION_UID = 1030849425634113454L;
	private static final String CLASSNAME = ForeignKeyPersistableItemBuilder.class.getName();

	public void writeExternal(ObjectOutput oo)
		throws IOException
	{
		oo.writeLong(1030849425634113454L);
		super.writeExternal(oo);
		oo.writeObject(this.foreignKeyClass);
	}

	public void readExternal(ObjectInput oi)
		throws IOException, ClassNotFoundException
	{
		long version = oi.readLong();
		if (version == EXTERNALIZATION_VERSION_UID) {
			super.readExternal(oi);
			this.foreignKeyClass = ((Class)oi.readObject());
		} else {
			throw new InvalidClassException("wt.pds.ForeignKeyPersistableItemBuilder", "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + 1030849425634113454L);
		}
	}

	public ForeignKeyPersistableItemBuilder() {
	}

	public ForeignKeyPersistableItemBuilder(int colIndex, Class foreignKeyClass) throws WTPropertyVetoException
	{
		super(colIndex);
		this.foreignKeyClass = foreignKeyClass;
	}

	/**
	 * Ignores the supplied mapping infos and always introspects foreignKeyClass, which the no-arg
	 * constructor leaves null until readExternal sets it.
	 */
	protected ClassInfo getClassInfo(Vector abstractMappingInfos)
		throws WTException
	{
		return WTIntrospector.getClassInfo(this.foreignKeyClass);
	}
}

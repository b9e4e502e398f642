/*
 * Abstract base holding a confirmable shipping item's delivery status, tracking id, item and
 * receipt labels and total size, and carrying them through two channels: Java externalization and
 * the persistent store interfaces. Each setter runs its validator first, so a vetoed value leaves
 * the field unchanged. The externalized form is a version UID, then the superclass state, then the
 * fields in a fixed order that readVersion_6787271393402248729L must replay exactly. Introspection
 * and veto messages use the class name of ConfirmableShippingItem rather than this class.
 */
package wt.wrmf.delivery;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.InvalidClassException;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _ConfirmableShippingItem extends WTObject
   implements ShippingItem, Externalizable
{
	static final long serialVersionUID = 1L;
	static final String RESOURCE = "wt.wrmf.delivery.deliveryResource";
	static final String CLASSNAME = ConfirmableShippingItem.class.getName();
	public static final String STATUS = "status";

	DeliveryStatus status;
	public static final String ID = "id";
	TrackingID id;
	long totalSize;
	ShippingLabel itemLabel;
	ShippingLabel receiptLabel;
	public final static long EXTERNALIZATION_VERSION_UID = -6787271393402248729L;

	public DeliveryStatus getStatus()
	{
		return status;
	}

	public void setStatus(DeliveryStatus _status)
	   throws WTPropertyVetoException
	{
		statusValidate(_status);
		status = _status;
	}

	void statusValidate(DeliveryStatus _status)
	   throws WTPropertyVetoException
	{
		// A null status is vetoed with message 22 of wt.fc.fcResource; the event carries the
		// current status as the old value and the rejected null as the new value.
		if (_status == null)
		{
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]
			{
				new PropertyDisplayName(CLASSNAME, STATUS)
			},
			   new PropertyChangeEvent(this, STATUS, status, _status));
		}
	}

	public TrackingID getId()
	{
		return id;
	}

	public void setId(TrackingID _id)
	   throws WTPropertyVetoException
	{
		idValidate(_id);
		id = _id;
	}

	void idValidate(TrackingID _id)
	   throws WTPropertyVetoException
	{
		// Same null veto as statusValidate, applied to the id property.
		if (_id == null)
		{
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]
			{
				new PropertyDisplayName(CLASSNAME, ID)
			},
			   new PropertyChangeEvent(this, ID, id, _id));
		}
	}

	protected long getTotalSize()
	{
		return totalSize;
	}

	protected void setTotalSize(long _totalSize)
	   throws WTPropertyVetoException
	{
		totalSizeValidate(_totalSize);
		totalSize = _totalSize;
	}

	/**
	 * No checks are made, so any long is accepted, including zero or a negative size.
	 */
	void totalSizeValidate(long _totalSize)
	   throws WTPropertyVetoException
	{
	}

	public ShippingLabel getItemLabel()
	{
		return itemLabel;
	}

	public void setItemLabel(ShippingLabel _itemLabel)
	   throws WTPropertyVetoException
	{
		itemLabelValidate(_itemLabel);
		itemLabel = _itemLabel;
	}

	void itemLabelValidate(ShippingLabel _itemLabel)
	   throws WTPropertyVetoException
	{
		// Same null veto as statusValidate, applied to the itemLabel property.
		if (_itemLabel == null)
		{
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]
			{
				new PropertyDisplayName(CLASSNAME, "itemLabel")
			},
			   new PropertyChangeEvent(this, "itemLabel", itemLabel, _itemLabel));
		}
	}

	public ShippingLabel getReceiptLabel()
	{
		return receiptLabel;
	}

	public void setReceiptLabel(ShippingLabel _receiptLabel)
	   throws WTPropertyVetoException
	{
		receiptLabelValidate(_receiptLabel);
		receiptLabel = _receiptLabel;
	}

	void receiptLabelValidate(ShippingLabel _receiptLabel)
	   throws WTPropertyVetoException
	{
		// Same null veto as statusValidate, applied to the receiptLabel property.
		if (_receiptLabel == null)
		{
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]
			{
				new PropertyDisplayName(CLASSNAME, "receiptLabel")
			},
			   new PropertyChangeEvent(this, "receiptLabel", receiptLabel, _receiptLabel));
		}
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

	public String getType()
	{
		// Prefers the introspected display name; if introspection fails, the exception is
		// swallowed and WTStringUtilities.tail of the conceptual class name at '.' is returned
		// instead.
		try
		{
			return getClassInfo().getDisplayName();
		}
		catch (WTIntrospectionException e)
		{
		}
		return WTStringUtilities.tail(getConceptualClassname(), '.');
	}

	public void writeExternal(java.io.ObjectOutput _out)
	   throws java.io.IOException
	{
		// The version goes first so that readExternal can choose a reader before anything else is
		// consumed; the superclass state follows, then the fields in the order the version reader
		// expects.
		_out.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(_out);
		_out.writeObject(id);
		_out.writeObject(itemLabel);
		_out.writeObject(receiptLabel);
		// Status travels as its string value, or null when unset; the reader turns it back into a
		// DeliveryStatus.
		_out.writeObject((status == null) ? null : status.getStringValue());
		_out.writeLong(totalSize);
	}

	/**
	 * Lets subclasses write only the superclass state, without this class's version header or
	 * fields.
	 */
	protected void super_writeExternal_ConfirmableShippingItem(java.io.ObjectOutput _out)
	   throws java.io.IOException
	{
		super.writeExternal(_out);
	}

	public void readExternal(java.io.ObjectInput _in)
	   throws java.io.IOException, java.lang.ClassNotFoundException
	{
		long _version = _in.readLong();
		// Passing false for both flags makes the version reader also consume the superclass state
		// that writeExternal put before the fields.
		readVersion((ConfirmableShippingItem) this, _in, _version, false, false);
	}

	protected void super_readExternal_ConfirmableShippingItem(java.io.ObjectInput _in)
	   throws java.io.IOException, java.lang.ClassNotFoundException
	{
		super.readExternal(_in);
	}

	public void writeExternal(PersistentStoreIfc _store)
	   throws SQLException, DatastoreException
	{
		super.writeExternal(_store);
		// The column names used here must match those read back in
		// readExternal(PersistentRetrieveIfc).
		_store.writeObject(ID, id, TrackingID.class, true);
		_store.writeObject("itemLabel", itemLabel, ShippingLabel.class, true);
		_store.writeObject("receiptLabel", receiptLabel, ShippingLabel.class, true);
		// The store keeps status through toString(), while the stream form uses getStringValue().
		_store.setString(STATUS, (status == null) ? null : status.toString());
		_store.setLong("totalSize", totalSize);
	}

	public void readExternal(PersistentRetrieveIfc _retrieve)
	   throws SQLException, DatastoreException
	{
		super.readExternal(_retrieve);
		id = (TrackingID) _retrieve.readObject(ID, id, TrackingID.class, true);
		itemLabel = (ShippingLabel) _retrieve.readObject("itemLabel", itemLabel, ShippingLabel.class, true);
		receiptLabel = (ShippingLabel) _retrieve.readObject("receiptLabel", receiptLabel, ShippingLabel.class, true);
		String statusStr = _retrieve.getString(STATUS);
		if (statusStr != null)
		{
			// The constrained enum for this concrete class is tried first; only a null result
			// falls through to the plain lookup.
			status = (DeliveryStatus) ClassInfo.getConstrainedEnum(this.getClass(), STATUS, statusStr);
			/**
			 * If ClassInfo.getConstrainedEnum returned null, then turn the statusStr into a genuine
			 * (likely nonconstrained) enumerated type.
			 **/
			if (status == null)
			{
				status = DeliveryStatus.toDeliveryStatus(statusStr);
			}
		}
		totalSize = _retrieve.getLong("totalSize");
	}

	boolean readVersion_6787271393402248729L(java.io.ObjectInput _in, long _currentVersion, boolean _isVersionUIDComputable)
	   throws java.io.IOException, java.lang.ClassNotFoundException
	{
		// When the flag is false, as it is from readExternal, the superclass state comes before
		// this class's fields and must be read first.
		if (!_isVersionUIDComputable)
		{
			super.readExternal(_in);
		}
		id = (TrackingID) _in.readObject();
		itemLabel = (ShippingLabel) _in.readObject();
		receiptLabel = (ShippingLabel) _in.readObject();
		String statusString_ = (String) _in.readObject();
		try
		{
			// A string that EnumeratedTypeUtil rejects with WTInvalidParameterException is
			// resolved through DeliveryStatus's own value set instead.
			status = (DeliveryStatus) EnumeratedTypeUtil.toEnumeratedType(statusString_);
		}
		catch (WTInvalidParameterException e)
		{
			status = DeliveryStatus.toDeliveryStatus(statusString_);
		}
		// totalSize is read last, matching its position in writeExternal.
		totalSize = _in.readLong();
		return true;
	}

	protected boolean readVersion(ConfirmableShippingItem thisObj, java.io.ObjectInput _in, long _localVersion, boolean base, boolean skipSuper)
	   throws java.io.IOException, java.lang.ClassNotFoundException
	{
		if (_localVersion == EXTERNALIZATION_VERSION_UID)
		{
			return readVersion_6787271393402248729L(_in, _localVersion, skipSuper);

		}
		if (_localVersion == _ConfirmableShippingItem.EXTERNALIZATION_VERSION_UID)
		{
			return ((ConfirmableShippingItem) this).readVersion_6787271393402248729L(_in, _localVersion, skipSuper);

		}

		// As written, readOldVersion throws for every UID, so the rewrite request below runs only
		// if a subclass in this package overrides readOldVersion and returns.
		boolean notFound = readOldVersion(_in, _localVersion, base, skipSuper);
		if (_in instanceof PDSObjectInput)
			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return notFound;
	}

	/**
	 * Gives subclasses that override readVersion a way to reach the superclass's readVersion.
	 */
	protected boolean super_readVersion_ConfirmableShippingItem(_ConfirmableShippingItem thisObj, java.io.ObjectInput _in, long _localVersion, boolean base, boolean skipSuper)
	   throws java.io.IOException, java.lang.ClassNotFoundException
	{
		return super.readVersion(thisObj, _in, _localVersion, base, skipSuper);
	}

	/**
	 * Any UID other than the current one is rejected with an InvalidClassException that names both
	 * the stream value and the local value.
	 */
	boolean readOldVersion(java.io.ObjectInput _in, long _localVersion, boolean _isVersionUIDComputable, boolean _skipSuperDelegation)
	   throws java.io.IOException, java.lang.ClassNotFoundException
	{
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc" + " externalizationVersionUID=" + _localVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}

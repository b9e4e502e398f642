package wt.jmx.core;

import java.util.Hashtable;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanInfo;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * A standard MBean that registers itself with the MBean server, under an object name made of the
 * domain MBeanRegistry.DOMAIN and the key/value pairs of getObjectNameSuffix (appended to its
 * parent's, if it is registered under a parent).
 */
public abstract class SelfAwareMBean extends StandardMBean
{
	private static final Logger logger = LogR.getLogger(SelfAwareMBean.class.getName());
	private static final String DOMAIN = MBeanRegistry.DOMAIN;

	/**
	 * volatile because getObjectName, getOwnerMBean and isStarted read these without the lock.
	 */
	private volatile ObjectName objectName;
	private volatile SelfAwareMBean ownerMBean;

	protected SelfAwareMBean(Class mbeanInterface) throws NotCompliantMBeanException
	{
		super(mbeanInterface);
	}

	/**
	 * Returns the key/value pairs that name this MBean.
	 */
	public abstract String[][] getObjectNameSuffix();

	public ObjectName getObjectName()
	{
		return objectName;
	}

	public void register()
	{
		register(null);
	}

	/**
	 * Registers this MBean, below the given parent if not null; a failure is logged.
	 */
	public synchronized void register(SelfAwareMBean parent)
	{
		ownerMBean = parent;
		try
		{
			Hashtable<String, String> keys = new Hashtable<String, String>();
			// The parent's key properties go in first, so a suffix key with the same name replaces
			// the parent's. A parent that is not registered adds nothing.
			if (parent != null && parent.getObjectName() != null)
				keys.putAll(parent.getObjectName().getKeyPropertyList());
			String[][] suffix = getObjectNameSuffix();
			for (int i = 0; i < suffix.length; i++)
			{
				String value = suffix[i][1];
				// Values holding a character special in object names (, = : " * ? or a newline)
				// are quoted. Other values stay plain.
				keys.put(suffix[i][0], value.matches("[^,=:\"*?\\n]*") ? value : ObjectName.quote(value));
			}
			ObjectName name = new ObjectName(DOMAIN, keys);
			// A stale MBean under the same name is replaced; otherwise registerMBean would fail
			// with InstanceAlreadyExistsException.
			if (MBeanRegistry.getMBeanServer().isRegistered(name))
				MBeanRegistry.getMBeanServer().unregisterMBean(name);
			MBeanRegistry.getMBeanServer().registerMBean(this, name);
			// Set only after registration succeeds, so isStarted stays false on failure. onStart
			// then runs with the name already set.
			objectName = name;
			onStart();
		}
		catch (MalformedObjectNameException e)
		{
			logger.error("Invalid MBean name for " + getClass().getName(), e);
		}
		catch (JMException e)
		{
			logger.error("Failed to register MBean " + getClass().getName(), e);
		}
	}

	/** The MBean this one is registered under, or null. */
	public SelfAwareMBean getOwnerMBean()
	{
		return ownerMBean;
	}

	/** True while this MBean is registered. */
	public boolean isStarted()
	{
		return objectName != null;
	}

	/** Called once this MBean is registered; subclasses start their work here. */
	protected void onStart()
	{
	}

	/** Called as this MBean is deregistered; subclasses stop their work here. */
	protected void onStop()
	{
	}

	public synchronized void deregister()
	{
		ObjectName name = objectName;
		if (name == null)
			return;
		// Cleared before onStop and unregistering, so a second call returns at once and isStarted
		// is false during onStop.
		objectName = null;
		onStop();
		try
		{
			MBeanRegistry.getMBeanServer().unregisterMBean(name);
		}
		catch (InstanceNotFoundException e)
		{
			// already gone
		}
		catch (JMException e)
		{
			logger.error("Failed to deregister MBean " + name, e);
		}
	}

	@Override
	public MBeanInfo getMBeanInfo()
	{
		// Built on every call, so createMBeanInfo runs each time the info is asked for.
		return createMBeanInfo(super.getMBeanInfo());
	}

	/**
	 * Builds the MBean info from the one derived from the MBean interface; subclasses may refine
	 * it.
	 */
	protected MBeanInfo createMBeanInfo(MBeanInfo base)
	{
		return base;
	}
}

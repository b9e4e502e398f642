package wt.services.applicationcontext;

import wt.util.WTPropertyVetoException;

/**
 * An object that belongs to an application context and requests services through it.
 */
public interface ApplicationContextChild
{
	public ApplicationContext getApplicationContext();

	/**
	 * The child may refuse the new context by throwing WTPropertyVetoException.
	 */
	public void setApplicationContext(ApplicationContext applicationContext) throws WTPropertyVetoException;
}

package wt.org;

import java.io.Serializable;
import java.rmi.RemoteException;

import wt.cache.CacheManager;
import wt.inf.container.WTContainerRef;

/**
 * Caches the role principals of container teams, keyed by role name and context.
 */
public class WTRolePrincipalCache extends CacheManager
{
	public WTRolePrincipalCache() throws RemoteException
	{
		super();
	}

	/**
	 * The key of a role principal: the role name and the reference of its context.
	 */
	public static class WTRolePrincipalNameKey implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final String roleName;
		private final WTContainerRef containerRef;

		public WTRolePrincipalNameKey(String roleName, WTContainerRef containerRef)
		{
			this.roleName = roleName;
			this.containerRef = containerRef;
		}

		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof WTRolePrincipalNameKey))
				return false;
			WTRolePrincipalNameKey k = (WTRolePrincipalNameKey) o;
			// Either part may be null; a null part matches only another null.
			return java.util.Objects.equals(roleName, k.roleName) && java.util.Objects.equals(containerRef, k.containerRef);
		}

		@Override
		public int hashCode()
		{
			// This hashes exactly the two fields that equals compares, so keys that are equal hash
			// alike.
			return java.util.Objects.hash(roleName, containerRef);
		}

		@Override
		public String toString()
		{
			return roleName + "@" + containerRef;
		}
	}
}

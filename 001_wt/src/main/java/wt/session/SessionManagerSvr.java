package wt.session;

import java.util.Map;

import wt.fc.adminlock.AdministrativeLockType;

/**
 * Server side part of the session service: access control and administrative lock enforcement
 * of the current call.
 */
public interface SessionManagerSvr
{
	/**
	 * Turns access control on or off and returns the previous setting.
	 */
	public boolean setAccessEnforced(boolean enforced);

	public boolean isAccessEnforced();

	/**
	 * Enforcement is set separately for each administrative lock type.
	 */
	public boolean setAdministrativeLockEnforced(AdministrativeLockType type, boolean enforced);

	/**
	 * Sets several lock types in one call, keyed by type.
	 */
	public Map<AdministrativeLockType, Boolean> setAdministrativeLocksEnforced(Map<AdministrativeLockType, Boolean> locks);

	public boolean isAdministrativeLockEnforced(AdministrativeLockType type);
}

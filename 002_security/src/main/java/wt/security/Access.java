package wt.security;

import java.awt.Frame;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the access classes. Each access type has one shared implementation, the class of the
 * same name with the suffix {@code _plugin} in this package, which runs the operations in
 * privileged blocks; the checks made here decide whether an operation may run at all.
 */
public abstract class Access {
	/**
	 * One instance per access type, shared by every caller. All reads and writes synchronize on
	 * the map itself.
	 */
	private static final Map<Class<?>, Access> implMap = new HashMap<>();

	/**
	 * This field is on the shared instance, so each get...Access call sets the frame for every
	 * caller until the next call.
	 */
	private Frame parentFrame;

	/**
	 * Returns the shared implementation of the given access type, created on first use, or
	 * {@code null} when there is no implementation class for it.
	 *
	 * @param accessClass the access type, for example {@code NetAccess.class}
	 */
	static <T extends Access> T getAccessImpl(Class<T> accessClass) {
		synchronized (implMap) {
			Access impl = implMap.get(accessClass);
			if (impl == null) {
				try {
					// The implementation is loaded and initialized through the access class's own
					// class loader.
					Class<?> implClass = Class.forName(accessClass.getName() + "_plugin", true, accessClass.getClassLoader());
					// asSubclass ensures the loaded _plugin class is a subtype of the requested
					// access type.
					impl = (Access) implClass.asSubclass(accessClass).getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					// A failure is not stored in the map, so a later call tries the lookup again.
					return null;
				}
				implMap.put(accessClass, impl);
			}
			return accessClass.cast(impl);
		}
	}

	/**
	 * Sets the frame that permission dialogs opened for this access are placed over.
	 */
	void setParentFrame(Frame parentFrame) {
		this.parentFrame = parentFrame;
	}

	Frame getParentFrame() {
		return parentFrame;
	}

	/**
	 * Passes when every capability is granted in the privilege set of this code, asks the user
	 * when none is denied, and throws otherwise.
	 *
	 * @throws WTSecurityException if a capability is denied
	 */
	void checkAccess(Capability... capabilities) throws WTSecurityException {
		PrivilegeSet.checkAccess(getParentFrame(), null, capabilities);
	}

	/**
	 * Rejects an argument whose class is not one of the platform's own: the implementations call
	 * its methods inside privileged blocks, where an overriding subclass would run with their
	 * permissions. {@code null} passes.
	 *
	 * @throws WTSecurityException if the object's class was loaded by another class loader
	 */
	void checkClass(Object obj) throws WTSecurityException {
		if (obj == null) {
			return;
		}
		// The loader is read in a privileged block, because getClassLoader is checked against the
		// caller's permissions.
		boolean platformClass = AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> {
			ClassLoader loader = obj.getClass().getClassLoader();
			// A null loader is the bootstrap loader. Together with the platform loader, that
			// covers only the platform's own classes.
			return loader == null || loader == ClassLoader.getPlatformClassLoader();
		});
		if (!platformClass) {
			throw new WTSecurityException();
		}
	}
}

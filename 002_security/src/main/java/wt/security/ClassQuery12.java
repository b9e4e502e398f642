package wt.security;

import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

/**
 * Queries about a class that need the protection domain API.
 */
final class ClassQuery12 {
	private ClassQuery12() {
	}

	/**
	 * Returns the location the class was loaded from, or {@code null} when it has no code source,
	 * as for classes of the platform itself.
	 */
	static URL getCodebase(final Class<?> cls) {
		// Reading the protection domain is a checked operation, so it runs with this class's own
		// privileges.
		return AccessController.doPrivileged((PrivilegedAction<URL>) () -> {
			ProtectionDomain pd = cls.getProtectionDomain();
			// Either the domain or its code source may be null, and either case yields null.
			CodeSource cs = (pd != null) ? pd.getCodeSource() : null;
			return (cs != null) ? cs.getLocation() : null;
		});
	}
}

/*
 * Runs each inherited Preferences operation inside AccessController.doPrivileged, so the
 * permission checks rely on this code's protection domain rather than on that of every caller on
 * the stack.
 */
package wt.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

/**
 * Preferences access performed as privileged actions.
 */
final class PrefsAccess_plugin extends PrefsAccess {

    @Override
    Preferences systemRoot0() {
        // Calling super inside the lambda reaches the inherited implementation, not this override,
        // so there is no recursion.
        return AccessController.doPrivileged((PrivilegedAction<Preferences>) () -> PrefsAccess_plugin.super.systemRoot0());
    }

    @Override
    Preferences userRoot0() {
        return AccessController.doPrivileged((PrivilegedAction<Preferences>) () -> PrefsAccess_plugin.super.userRoot0());
    }

    @Override
    Preferences systemNodeForPackage0(final Class<?> clazz) {
        return AccessController.doPrivileged((PrivilegedAction<Preferences>) () -> PrefsAccess_plugin.super.systemNodeForPackage0(clazz));
    }

    @Override
    Preferences userNodeForPackage0(final Class<?> clazz) {
        return AccessController.doPrivileged((PrivilegedAction<Preferences>) () -> PrefsAccess_plugin.super.userNodeForPackage0(clazz));
    }

    /**
     * PrivilegedActionException wraps only checked exceptions, and the only ones this action can
     * throw are IOException and InvalidPreferencesFormatException, so the cause is rethrown as
     * whichever of the two it is.
     */
    @Override
    void importPreferences0(final InputStream is) throws IOException, InvalidPreferencesFormatException {
        try {
            AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
                PrefsAccess_plugin.super.importPreferences0(is);
                return null;
            });
        }
        catch (final PrivilegedActionException pae) {
            final Throwable cause = pae.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }

            throw (InvalidPreferencesFormatException) cause;
        }
    }

}

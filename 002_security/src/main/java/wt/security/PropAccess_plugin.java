/*
 * Runs every PropAccess property and environment accessor it overrides inside
 * AccessController.doPrivileged. Permission checks made by the inherited code then stop at this
 * frame instead of also demanding the permissions of every caller further up the stack. Each
 * override wraps one superclass call in an anonymous PrivilegedAction and passes its result back.
 */
package wt.security;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

/**
 * Runs the PropAccess property and environment accessors inside
 * privileged blocks.
 */
final class PropAccess_plugin extends PropAccess {

    //----------------------------------------------------
    // Overides of PropAccess methods
    //----------------------------------------------------

    Properties getSystemProperties0() throws WTSecurityException {
	// The qualified PropAccess_plugin.super is needed here. An unqualified call inside the
	// anonymous class would reach this override again and recurse, and a plain super would mean
	// Object.
	return AccessController.doPrivileged( new
	    PrivilegedAction<Properties>() {
		public Properties run() {
		    return PropAccess_plugin.super.getSystemProperties0();
		}
	    } );
    }

    String getSystemProperty0( final String key ) throws WTSecurityException {
	return AccessController.doPrivileged( new
	    PrivilegedAction<String>() {
		public String run() {
		    return PropAccess_plugin.super.getSystemProperty0( key );
		}
	    } );
    }

    void setSystemProperties0( final Properties props )
	throws WTSecurityException {
	// The action returns null only because PrivilegedAction must yield a value. The result of
	// doPrivileged is then ignored.
	AccessController.doPrivileged( new
	    PrivilegedAction<Object>() {
		public Object run() {
		    PropAccess_plugin.super.setSystemProperties0( props );
		    return null;
		}
	    } );
    }


    Properties getEnv0() throws WTSecurityException {
	return AccessController.doPrivileged( new
	    PrivilegedAction<Properties>() {
		public Properties run() {
		    return PropAccess_plugin.super.getEnv0();
		}
	    } );
    }


    String getEnv0( final String key ) throws WTSecurityException {
	return AccessController.doPrivileged( new
	    PrivilegedAction<String>() {
		public String run() {
		    return PropAccess_plugin.super.getEnv0( key );
		}
	    } );
    }


}

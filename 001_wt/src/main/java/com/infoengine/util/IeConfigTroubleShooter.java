/*
 * Runs a set of configuration checks and reports each through the class logger, as an info "PASS"
 * line or a warn "WARNING" line, counting the warnings in failures. troubleshoot resets the count,
 * checks the VM name, the naming service name and the home directory, and then, only when seeAlso
 * is set, parses that URL through LdapDirectory and Url and opens and closes a directory
 * connection with it. The setters must be called before troubleshoot. All checks run even after a
 * warning; the exception comes only at the end.
 */
package com.infoengine.util;

import java.io.File;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Checks the settings of the task engine: the directory (seeAlso) is a valid URL and answers, the
 * VM and naming service names are set, and the home directory exists. Each check logs a PASS or
 * a WARNING line; troubleshoot fails if any check did.
 */
public class IeConfigTroubleShooter {

    private static final Logger logger = LogR.getLogger(IeConfigTroubleShooter.class.getName());

    private String ldap;
    private String vmName;
    private String nsName;
    private String wthome;
    private int failures;

    public Logger getLogger() {
        return logger;
    }

    public void setLdap(String ldap) {
        this.ldap = ldap;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    public void setNsName(String nsName) {
        this.nsName = nsName;
    }

    public void setWthome(String wthome) {
        this.wthome = wthome;
    }

    public void troubleshoot() throws Exception {
        // Reset so that a repeated call to troubleshoot counts only the warnings of that call.
        failures = 0;
        checkSet("wt.federation.ie.VMName", vmName, true);
        checkSet("wt.federation.ie.namingService", nsName, true);
        // A null wthome fails here without building a File, since new File(null) would throw a
        // NullPointerException.
        if (wthome == null || !new File(wthome).isDirectory())
            fail("wt.home " + wthome + " is not a directory");
        else
            pass("wt.home " + wthome + " is a directory");
        // the directory URL may hold a secret: its value is not logged
        if (checkSet("seeAlso", ldap, false))
            checkDirectory();
        if (failures > 0)
            throw new Exception(failures + " task engine configuration check(s) failed");
    }

    /**
     * A blank or whitespace-only value counts as unset; with showValue false the log line says
     * only that the value is set.
     */
    private boolean checkSet(String name, String value, boolean showValue) {
        if (value == null || value.trim().length() == 0) {
            fail(name + " is not set");
            return false;
        }
        pass(showValue ? name + " = " + value : name + " is set");
        return true;
    }

    private void checkDirectory() {
        Url url;
        try {
            // LdapDirectory refuses a missing URL or one without a principal with
            // ServiceUnavailableException, a NamingException, which lands in the second catch; an
            // unparsable URL makes Url throw IllegalArgumentException.
            url = new Url(new LdapDirectory(ldap).getProviderUrl());
        }
        catch (IllegalArgumentException e) {
            fail("seeAlso is not a valid directory URL: " + e.getMessage());
            return;
        }
        catch (NamingException e) {
            fail("The directory of seeAlso does not answer: " + e.getMessage());
            return;
        }
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url.getProviderUrl());
        // A 5000 ms connect timeout, so an unreachable host yields a WARNING after about five
        // seconds.
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        // LdapDirectory has already required a principal in the same URL, so this holds for every
        // URL that reaches here; a missing secret binds with an empty password.
        if (url.getPrincipal() != null) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, url.getPrincipal());
            env.put(Context.SECURITY_CREDENTIALS, (url.getSecret() == null) ? "" : url.getSecret());
        }
        try {
            // Opening the context, with a simple bind when a principal is given, is the whole
            // test, so it is closed at once.
            DirContext context = new InitialDirContext(env);
            context.close();
            pass("The directory at " + url.getHost() + ':' + url.getPort() + " answers");
        }
        catch (NamingException e) {
            fail("The directory at " + url.getHost() + ':' + url.getPort() + " does not answer: " + e);
        }
    }

    private void pass(String message) {
        logger.info("PASS: " + message);
    }

    private void fail(String message) {
        failures++;
        logger.warn("WARNING: " + message);
    }
}

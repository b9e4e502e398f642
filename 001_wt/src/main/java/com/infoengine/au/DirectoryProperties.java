package com.infoengine.au;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * The properties kept in a directory entry. Each value of the entry of the form "name=value"
 * gives a property; any other value is held under its attribute name.
 */
public class DirectoryProperties extends Properties {

    static final long serialVersionUID = 1L;

    /**
     * Reads the entry at the given URL (the naming service's provider followed by the entry's
     * distinguished name).
     */
    public DirectoryProperties(String url) throws NamingException {
        // No provider URL is set, so the name passed to getAttributes must be a full ldap URL.
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        DirContext ctx = new InitialDirContext(env);
        try {
            Attributes attrs = ctx.getAttributes(url);
            NamingEnumeration<? extends Attribute> all = attrs.getAll();
            while (all.hasMore()) {
                Attribute attr = all.next();
                NamingEnumeration<?> values = attr.getAll();
                while (values.hasMore()) {
                    Object v = values.next();
                    // Binary values are skipped.
                    if (!(v instanceof String)) {
                        continue;
                    }
                    String s = (String) v;
                    // Split at the first '='; a leading '=' makes no pair. Example: "a = b=c" sets
                    // a to "b=c".
                    int eq = s.indexOf('=');
                    if (eq > 0) {
                        setProperty(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
                    }
                    else if (getProperty(attr.getID()) == null) {
                        setProperty(attr.getID(), s);
                    }
                }
            }
        }
        finally {
            ctx.close();
        }
    }
}

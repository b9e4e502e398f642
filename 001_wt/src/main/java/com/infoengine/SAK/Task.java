package com.infoengine.SAK;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import com.infoengine.au.NamingService;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.util.IEException;

import wt.util.WTProperties;

/**
 * Stand-in for the task engine that ran the directory tasks: it runs a query task (such as
 * /wt/federation/QueryPrincipals.xml) as a directory search through JNDI. Parameters: "instance"
 * (the directory adapter), "base", "scope" (base, one or subtree), "searchFilter", "attribute"
 * (repeatable; none reads all), "sizelimit" and "group_out" (the name of the output group). The
 * adapter's directory is the local setting "&lt;instance&gt;.provider" (an ldap:// URL), else the
 * naming service's provider; "&lt;instance&gt;.principal" and "&lt;instance&gt;.credentials" bind
 * to it. Each entry found becomes an element whose "object" attribute is its distinguished name.
 * The directory server itself is outside this program.
 */
public class Task {

    private final String taskUri;
    private final Map<String, List<String>> params = new HashMap<String, List<String>>();
    private final Map<String, Group> groups = new HashMap<String, Group>();
    private String username;

    public Task(String taskUri) {
        this.taskUri = taskUri;
    }

    /** Sets the user the task runs for. */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * A null value still registers the name with no values, so param then returns its default.
     * Repeated values keep their order. param reads only the first value, but "attribute" uses
     * them all.
     */
    public void addParam(String name, Object value) {
        List<String> values = params.get(name);
        if (values == null) {
            values = new ArrayList<String>();
            params.put(name, values);
        }
        if (value != null)
            values.add(value.toString());
    }

    private String param(String name, String defaultValue) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? defaultValue : values.get(0);
    }

    public Group getGroup(String name) {
        return groups.get(name);
    }

    public void invoke() throws IOException, IEException {
        String instance = param("instance", null);
        WTProperties properties = WTProperties.getLocalProperties();
        // The adapter's own provider comes first. Without an instance or a "<instance>.provider"
        // setting, the search goes to the naming service's directory.
        String provider = instance == null ? null : properties.getProperty(instance + ".provider");
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, provider != null ? provider : NamingService.getDirectoryProvider());
        String principal = instance == null ? null : properties.getProperty(instance + ".principal");
        if (principal != null) {
            env.put(Context.SECURITY_PRINCIPAL, principal);
            // A principal with no credentials setting binds with an empty password.
            env.put(Context.SECURITY_CREDENTIALS, properties.getProperty(instance + ".credentials", ""));
        }
        SearchControls controls = new SearchControls();
        // Any scope other than "base" or "one", in any case, searches the whole subtree.
        String scope = param("scope", "subtree");
        controls.setSearchScope("base".equalsIgnoreCase(scope) ? SearchControls.OBJECT_SCOPE
                : "one".equalsIgnoreCase(scope) ? SearchControls.ONELEVEL_SCOPE : SearchControls.SUBTREE_SCOPE);
        // Without "attribute" values the returning attributes stay unset, so entries come back
        // with all their attributes.
        List<String> attributes = params.get("attribute");
        if (attributes != null && !attributes.isEmpty())
            controls.setReturningAttributes(attributes.toArray(new String[attributes.size()]));
        // The default of 0 sets no count limit. A value that is not a number throws
        // NumberFormatException before any connection is made.
        controls.setCountLimit(Long.parseLong(param("sizelimit", "0")));
        Group group = new Group(param("group_out", "output"));
        try {
            InitialDirContext context = new InitialDirContext(env);
            try {
                // An empty base and the filter "(objectclass=*)" match every entry under the base
                // of the provider URL.
                NamingEnumeration<SearchResult> results = context.search(param("base", ""), param("searchFilter", "(objectclass=*)"), controls);
                // hasMore turns a size-limit stop into IEPartialResultsException holding the
                // entries read so far.
                while (hasMore(results, group)) {
                    SearchResult result = results.next();
                    Element element = new Element();
                    element.addValue("object", result.getNameInNamespace());
                    NamingEnumeration<? extends Attribute> all = result.getAttributes().getAll();
                    while (all.hasMore()) {
                        Attribute attribute = all.next();
                        // Every value of a multi-valued attribute is added, in the order the
                        // directory returns them.
                        for (NamingEnumeration<?> values = attribute.getAll(); values.hasMore();)
                            element.addValue(attribute.getID(), values.next());
                    }
                    group.addElement(element);
                }
            }
            finally {
                // Closed even when the search or the reading of results fails.
                context.close();
            }
        }
        catch (NamingException e) {
            // Naming failures, a failed bind among them, are reported with the provider URL that
            // was used.
            throw new IEException("Task " + taskUri + " for " + username + " failed on " + env.get(Context.PROVIDER_URL), e);
        }
        // The group is stored only after the whole search succeeds, replacing an earlier group of
        // the same name. On failure getGroup keeps returning the previous one.
        groups.put(group.getName(), group);
    }

    /**
     * Whether the search has more results; when the directory's size limit cuts it short, throws
     * IEPartialResultsException with the elements read so far.
     */
    private boolean hasMore(NamingEnumeration<SearchResult> results, Group group) throws IEException, NamingException {
        try {
            return results.hasMore();
        }
        catch (javax.naming.SizeLimitExceededException e) {
            // The elements are copied into an IeGroup of the same name, since the exception
            // carries the task engine's collection type.
            com.infoengine.object.IeGroup partial = new com.infoengine.object.IeGroup(group.getName());
            for (java.util.Enumeration elements = group.getElements(); elements.hasMoreElements();)
                partial.addElement((Element) elements.nextElement());
            com.infoengine.object.IeCollection collection = new com.infoengine.object.IeCollection();
            collection.addGroup(partial);
            throw new com.infoengine.exception.IEPartialResultsException("Task " + taskUri + " got partial results", collection, e);
        }
    }
}

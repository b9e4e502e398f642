package wt.query;

import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.fc.EnumeratedType;
import wt.fc.EvolvableHelper;
import wt.fc.PagingQueryResult;
import wt.fc.PagingSessionHelper;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.StatementSpec;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionIdentifier;
import wt.vc.config.ConfigSpec;
import wt.vc.config.MultipleLatestConfigSpec;

public class DatabaseSearch implements Externalizable
{
    /** Message resources constant and classname */
    private static final String RESOURCE = "wt.query.queryResource";
    private static final String CLASSNAME = DatabaseSearch.class.getName();

    static final long serialVersionUID = 1; 
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    protected static final long OLD_FORMAT_VERSION_UID = 8823318394157579162L;

    // Data

    // classnames to contain the classes {Class} to search.
    Vector classnames;

    // criteria to contain the attribute name / value pairs of the search.
    Hashtable criteria;

    // displayAttributes to contain the attributes to inflate in the queryresult.
    Vector displayAttributes;

    // sortKeys to contain "name" or "name:descending" entries, where descending
    // is "true" or "false"; default is ascending.
    Vector sortKeys;

    // search filter String filter type for search iterated types:
    // ALL_ITERATIONS searches all iterations, anything else the latest only.
    String searchFilter;

    // locale
    Locale locale;

    private static final String OR = "OR";
    /**
     * Whether progress during the various stages of query construction is printed to standard out. This is determined by 
     * the "wt.query.verbose" property and defaults to false.
     */
    private static final boolean VERBOSE;
    // escape character for wildcards, from "wt.query.escapeWildCard", default "/"
    private static final char WILDCARD_ESCAPE;
    
    static
    {
        try {
            WTProperties localProperties = WTProperties.getLocalProperties();
            VERBOSE = localProperties.getProperty("wt.query.verbose", false);
            // charAt(0) needs a non-empty property value. An empty one throws here, so class
            // initialization fails and the class cannot be used.
            WILDCARD_ESCAPE = localProperties.getProperty("wt.query.escapeWildCard", "/").charAt(0);
        }
        catch (Throwable t)
        {
            System.err.println(CLASSNAME + ": Error reading wt.query.* properties");
            t.printStackTrace(System.err);
            // Rethrowing as ExceptionInInitializerError keeps the class from loading with the
            // final flags unset.
            throw new ExceptionInInitializerError(t);
        }
    }

    private boolean domainRefSearch;
    private boolean orSearch;
    private boolean hasIterationInfo;
    private int baseConditionCount;

    /**
     * The <code>databaseSearch()</code> method constructs a database query based on the values supplied to determine which
     * tables are to be queried, and which values are combined and provide the search criteria for the query. The query is
     * formatted and passed to the appropriate resource which returns the result of the query.
     * 
     * @param classnames
     *            Vector of the classes {Class} to query for. Each class will be represented in a {@link QuerySpec}.
     * @param criteria
     *            Hashtable of Key/Value pairs specifying the actual search criteria for the query. The key provides the
     *            attribute name and the value provides value.
     * @param displayAttributes
     *            Vector indicating the attributes that need to be inflated in the output of this query.
     * @param sortKeys
     *            Vector of possibly zero Strings indicating attributes to use for sorting. If the string contains an
     *            optional ":" plus "true" or "false" then the boolean defines whether the attribute
     *            should be sorted descending (true) or ascending (false).
     * @param startIndex
     *            the starting row of the query
     * @param pageSize
     *            the number of rows per page
     * @param searchFilter
     *            String
     * @param localeAttrs
     *            HashMap - key is a class name, and value is an array (possibly empty) of oids that should be included
     *            in the search. If this parameter is not null then only rows with certain properties
     *            (iterationInfo.branchId for Versioned objects and thePersistInfo.theObjectIdentifier.id for non-Versioned)
     *            and with values in the given set of oids, will be included in the query/search. If this parameter is
     *            <code>null</code>, then no rows are excluded by oid.
     * @param locale
     *            Locale
     * @throws WTException
     *             if a problem occurs
     */
    public static PagingQueryResult databaseSearch(Vector classnames, Hashtable criteria, Vector displayAttributes, Vector sortKeys,
            int startIndex, int pageSize, String searchFilter, HashMap localeAttrs, Locale locale) throws WTException
    {
        // This creates the query spec, query, and query result then return.
        DatabaseSearch search = new DatabaseSearch(classnames, criteria, displayAttributes, sortKeys, searchFilter, locale);

        /*
         * This holds a vector of long[] - each holds a list of oids for a class in the classnames list.
         */
        Vector processed_oid_list = null;
        // A null map means no oid filtering at all. A non-null but empty map gives every class an
        // empty list, so every class is dropped and null is returned.
        if (null != localeAttrs)
        {
            // collect the search oids for each class
            processed_oid_list = search.processOids(localeAttrs);
        }

        Vector query_spec_list = new Vector();
        int numberOfClasses = classnames.size();
        for (int c = 0; c < numberOfClasses; c++)
        {
            if (VERBOSE)
            {
                System.out.println("*******************************");
            }
            Class cls = (Class) classnames.elementAt(c);
            /*
             * next step is to construct query spec for the current class.
             */

            /*
             * Method checks on whether or not the oid list for cls is not empty. If not, then the oids are added to
             * where clause. If the oid list is empty then, the queryspec for cls is dropped from the query and null is
             * returned.
             */
            QuerySpec full_query_spec = search.appendOidList(cls, c, processed_oid_list);

            /*
             * method checks to see if queryspec for cls is not null. If not null then it populates the queryspec with
             * search conditions and such for cls. If an attribute name is not valid then the queryspec for cls is
             * dropped and null is returned.
             */
            if (full_query_spec != null)
            {
                full_query_spec = search.populateQuerySpec(cls, full_query_spec);
            }

            if (full_query_spec != null)
            {
                query_spec_list.addElement(full_query_spec);
            }
            else
            {
                if (VERBOSE)
                {
                    System.out.println("Drop class from query set " + cls);
                }
            }
        }

        // Execute the query and get the queryresult
        if (query_spec_list.size() < 1)
        {
            System.out.println("Query Spec size is " + query_spec_list.size() + ", returning null");
            return null;
        }

        // The QuerySpecs are combined in classnames order. A single spec is executed directly,
        // several as one composite query.
        PagingQueryResult query_result = search.execute(query_spec_list, startIndex, pageSize);

        return query_result;
    }

    /**
     * The <code>limitedDatabaseSearch()</code> method constructs a database query based on the values supplied to determine
     * which tables are to be queried, and which values are combined and provide the search criteria for the query. The
     * criteria are combined with the domain-aware OR handling of {@link #limitedPopulateQuerySpec}. The query is
     * formatted and passed to the appropriate resource which returns the result of the query.
     * 
     * @param classnames
     *            Vector of the classes {Class} to query for. Each class will be represented in a {@link QuerySpec}.
     * @param criteria
     *            Hashtable of Key/Value pairs specifying the actual search criteria for the query. The key provides the
     *            attribute name and the value provides value.
     * @param displayAttributes
     *            Vector indicating the attributes that need to be inflated in the output of this query.
     * @param sortKeys
     *            Vector of Strings indicating attributes to use for sorting.
     * @param startIndex
     *            the starting row of the query
     * @param pageSize
     *            the number of rows per page
     * @param searchFilter
     *            String
     * @param localeAttrs
     *            HashMap - key is a class name, and value is an array (possibly empty) of oids that should be included
     *            in the search. If this parameter is not null then only rows with certain properties
     *            (iterationInfo.branchId for Versioned objects and thePersistInfo.theObjectIdentifier.id for non-Versioned)
     *            and with values in the given set of oids, will be included in the query/search. If this parameter is
     *            <code>null</code>, then no rows are excluded by oid.
     * @param locale
     *            Locale
     * @throws WTException
     *             if a problem occurs
     */
    public static PagingQueryResult limitedDatabaseSearch(Vector classnames, Hashtable criteria, Vector displayAttributes, Vector sortKeys,
            int startIndex, int pageSize, String searchFilter, HashMap localeAttrs, Locale locale) throws WTException
    {
        // This creates the query spec, query, and query result then return.
        DatabaseSearch search = new DatabaseSearch(classnames, criteria, displayAttributes, sortKeys, searchFilter, locale);

        /*
         * This holds a vector of long[] - each holds a list of oids for a class in the classnames list.
         */
        Vector processed_oid_list = null;
        // A null map skips oid filtering. An empty one drops every class, and the method then
        // returns null.
        if (null != localeAttrs)
        {
            // collect the search oids for each class
            processed_oid_list = search.processOids(localeAttrs);
        }

        Vector query_spec_list = new Vector();
        int numberOfClasses = classnames.size();
        for (int c = 0; c < numberOfClasses; c++)
        {
            if (VERBOSE)
            {
                System.out.println("*******************************");
            }
            Class cls = (Class) classnames.elementAt(c);
            /*
             * next step is to construct query spec for the current class.
             */

            /*
             * Method checks on whether or not the oid list for cls is not empty. If not, then the oids are added to
             * where clause. If the oid list is empty then, the queryspec for cls is dropped from the query and null is
             * returned.
             */
            QuerySpec full_query_spec = search.appendOidList(cls, c, processed_oid_list);

            /*
             * method checks to see if queryspec for cls is not null. If not null then it populates the queryspec with
             * search conditions and such for cls. If an attribute name is not valid then the queryspec for cls is
             * dropped and null is returned.
             */
            if (full_query_spec != null)
            {
                full_query_spec = search.limitedPopulateQuerySpec(cls, full_query_spec);
            }

            if (full_query_spec != null)
            {
                query_spec_list.addElement(full_query_spec);
            }
            else
            {
                if (VERBOSE)
                {
                    System.out.println("Drop class from query set " + cls);
                }
            }
        }

        // Execute the query and get the queryresult
        if (query_spec_list.size() < 1)
        {
            System.out.println("Query Spec size is " + query_spec_list.size() + ", returning null");
            return null;
        }

        PagingQueryResult query_result = search.execute(query_spec_list, startIndex, pageSize);

        return query_result;
    }

    /**
     * The database search constructor.
     * 
     * @param classnames
     *            Vector
     * @param criteria
     *            Hashtable
     * @param displayAttributes
     *            Vector
     * @param sortKeys
     *            Vector
     * @param searchFilter
     *            String
     * @param locale
     *            Locale
     */
    private DatabaseSearch(Vector classnames, Hashtable criteria, Vector displayAttributes, Vector sortKeys, String searchFilter, Locale locale)
    {
        // The Vectors and Hashtable are kept by reference. Callers changing them during a search
        // would change what is built.
        this.classnames = classnames;
        this.criteria = criteria;
        this.displayAttributes = displayAttributes;
        this.sortKeys = sortKeys;
        this.searchFilter = searchFilter;
        this.locale = locale;
    }

    /**
     * Processes <code>localeAttr</code>, where each key is a class name and each value is a list of oids.
     * It creates a <code>Vector</code> of <code>long[]</code>'s, in which each long[] is
     * the set of oids in <code>localeAttr</code> for the corresponding class in the <code>classnames</code> list of classes.
     * Multiple entries in <code>localeAttr</code> affecting the same class are merged into the corresponding
     * <code>long[]</code>. Each entry is added to the first class in the list it is assignable to.
     * 
     * @param localeAttr
     *            <code>Map</code> - key is a <code>String</code> name of a class and the value is a <code>long[]</code>
     *            of oids for that class.
     * @return <code>Vector</code> - the index corresponds to the index into the <code>classnames</code> list. Each item is a
     *         <code>long[]</code> corresponding to the oid list in <code>localeAttr</code> for the corresponding class name.
     * @throws WTException
     *             if a class name cannot be resolved
     */
    private Vector processOids(HashMap localeAttr) throws WTException
    {
        Vector processed_oid_list = null;

        /*
         * This holds the value of class in hash table
         */
        Class class_to_be_added = null;
        /*
         * This holds the number of classes in the query
         */
        int number_of_classes = this.classnames.size();

        /*
         * Create a vector of long arrays the size of number of classes in the search. Each entry in the vector will be
         * a set of oids from all of the entries from the localeAttr hashmap that have the same class name. The Vector index 
         * is synchronized with the classnames vector of classnames being searched for and will be accessed to get the oids 
         * and append them to each class being searched.
         */

        processed_oid_list = new Vector(number_of_classes);

        // Every class index starts with an empty array. An index that never receives oids leaves
        // that class empty, and appendOidList then drops it from the query.
        for (int j = 0; j < number_of_classes; j++)
        {
            processed_oid_list.add(j, new long[0]);
        }

        Set localeAttrEntries = localeAttr.entrySet();
        Iterator iter = localeAttrEntries.iterator();

        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            String className = (String) entry.getKey();
            class_to_be_added = null;

            /*
             * Resolve the class named by the key
             */
            try
            {
                // An unresolvable class name stops the whole search with an error instead of being
                // ignored.
                class_to_be_added = Class.forName(className);
            }
            catch (ClassNotFoundException exception)
            {
                /** the param for the error message */
                Object args[] =
                { className, };
                throw new WTException(exception, RESOURCE, "73", args);
            }
            if (VERBOSE)
            {
                System.out.println("Class to be added = " + class_to_be_added.toString());
            }
            boolean class_found = false;
            // Each map entry goes only to the first class in classnames that it is assignable to;
            // the break ends the scan. For example, with classnames [Object, X], oids for X all
            // land under Object and X gets none.
            for (int k = 0; k < number_of_classes; k++)
            {
                Class cls = (Class) this.classnames.elementAt(k);
                if (cls.isAssignableFrom(class_to_be_added) == false)
                {
                    continue;
                }
                else
                {
                    // class_found is only reported in verbose output. An entry matching no class
                    // is silently ignored.
                    class_found = true;
                    // If the list for k is empty then use the new oids,
                    // else append the new oids to it.
                    long[] oid_list = (long[]) processed_oid_list.elementAt(k);
                    int oid_list_len = oid_list.length;
                    // On first use the array from the map is stored itself, not copied. Later
                    // merges build a new array.
                    if (oid_list_len == 0)
                    {
                        long[] new_oid_list = (long[]) entry.getValue();
                        int new_oid_list_len = new_oid_list.length;
                        processed_oid_list.set(k, new_oid_list);
                        if (VERBOSE)
                        {
                            System.out.println("Class is first in " + cls.toString() + " list.");
                            for (int p = 0; p < new_oid_list_len; p++)
                            {
                                System.out.println("new_oid_list[k] is " + new_oid_list[p]);
                            }
                        }
                    }
                    else
                    {
                        long[] new_oid_list = (long[]) entry.getValue();
                        int new_oid_list_len = new_oid_list.length;
                        int current_oid_list_len = oid_list.length;
                        // Example: 3 existing oids plus 2 new ones give a 5-element array, with
                        // the existing oids first. Duplicates are kept.
                        int total_oid_list_len = new_oid_list_len + current_oid_list_len;
                        long[] updated_oid_list = new long[total_oid_list_len];
                        // copy current oid list to updated
                        System.arraycopy(oid_list, 0, updated_oid_list, 0, current_oid_list_len);
                        // append new oid list after the current one
                        System.arraycopy(new_oid_list, 0, updated_oid_list, current_oid_list_len, new_oid_list_len);
                        processed_oid_list.set(k, updated_oid_list);
                        if (VERBOSE)
                        {
                            System.out.println("Class is next in " + cls.toString() + " list.");
                        }
                    }
                    break;
                }
            }
            if (VERBOSE)
            {
                System.out.println("Class found = " + class_found);
            }
        }
        if (VERBOSE)
        {
            System.out.println("Dump of all of the oids that were found.");
            int number_of_oid_lists = processed_oid_list.size();
            for (int r = 0; r < number_of_oid_lists; r++)
            {
                System.out.println("Oids in " + r + " :");
                long[] processed_oid_list_byIndex = (long[]) processed_oid_list.elementAt(r);
                int len_processed_oid_list = processed_oid_list_byIndex.length;
                for (int t = 0; t < len_processed_oid_list; t++)
                {
                    System.out.println("oid " + t + " = " + processed_oid_list_byIndex[t]);
                }
            }
        }
        return processed_oid_list;
    }

    private QuerySpec appendOidList(Class cls, int class_index, Vector processed_oid_list) throws WTException
    {
        QuerySpec query_spec;

        // The config spec conditions are added first, so the oid condition that follows is ANDed
        // onto them.
        query_spec = initQuerySpec(cls);

        // if there is no oid list then just return the queryspec
        //
        if (processed_oid_list == null)
        {
            return query_spec;
        }

        if (VERBOSE)
        {
            System.out.println("Check for oids for the class search condition.");
        }
        // processed_oid_list is indexed like classnames, so class_index must be the class's
        // position there.
        long[] oid_list = (long[]) processed_oid_list.elementAt(class_index);
        if ((oid_list != null) && (oid_list.length > 0))
        {
            Class versioned = null;
            try
            {
                if (VERBOSE)
                {
                    System.out.println("Add oids to class " + class_index + " = " + cls.toString());
                }
                SearchCondition sc = null;
                try
                {
                    versioned = Class.forName("wt.vc.Versioned");
                    // Versioned classes match the oids against the branch id, so one oid covers
                    // every iteration of a branch. Other classes match on the object id itself.
                    if ((versioned).isAssignableFrom(cls))
                    {
                        sc = new SearchCondition(cls, "iterationInfo.branchId", oid_list);
                    }
                    else
                    {
                        sc = new SearchCondition(cls, "thePersistInfo.theObjectIdentifier.id", oid_list);
                    }
                }
                catch (ClassNotFoundException classnotfoundexception)
                {
                    throw new WTException("Error in DatabaseSearch " + classnotfoundexception);
                }
                // the oid condition is joined with AND.
                //
                query_spec = addToWhere(query_spec, sc);
            }
            catch (QueryException qe1)
            {
                throw new WTException(qe1, RESOURCE, "71", null);
            }
            catch (WTException we1)
            {
                throw new WTException(we1, RESOURCE, "71", null);
            }
        }
        else
        {
            // An empty or null oid list under an active filter means the class cannot match
            // anything, so null drops it rather than searching it unfiltered.
            if (VERBOSE)
            {
                System.out.println("Drop query spec for " + cls.toString());
            }
            return null;
        }

        return query_spec;
    }

    /**
     * Execute the query and get the queryresult.
     * 
     * @param query_spec_list
     *            Vector of query specs for the search.
     * @param start_index
     *            the starting row of the query
     * @param page_size
     *            the number of rows per page
     * @return PagingQueryResult the queryresult for the search.
     * @exception wt.util.WTException
     *                thrown if a problem occurs with the statement.
     */
    private PagingQueryResult execute(Vector query_spec_list, int start_index, int page_size) throws WTException
    {

        StatementSpec querySpec;
        int length = query_spec_list.size();

        // Zero specs cannot happen from the two public entry points, since they return null first.
        // Here it is reported as an error.
        if (length == 1)
        {
            QuerySpec qs = (QuerySpec) query_spec_list.elementAt(0);
            if (VERBOSE)
            {
                System.out.println("QuerySpec = " + qs.toString());
            }
            querySpec = qs;
        }
        else if (length > 1)
        {
            CompositeQuerySpec cqs = new CompositeQuerySpec();
            for (int r = 0; r < length; r++)
            {
                QuerySpec qs = (QuerySpec) query_spec_list.elementAt(r);
                if (VERBOSE)
                {
                    System.out.println("QuerySpec (" + r + ") = " + qs.toString());
                }
                cqs.addComponent(qs);
            }
            querySpec = cqs;
        }
        else
        {
            throw new WTException(RESOURCE, "69", null);
        }

        // Open a paging session for the statement
        PagingQueryResult result = null;

        try
        {
            // startIndex and pageSize are passed through unchanged to the paging session.
            result = PagingSessionHelper.openPagingSession(start_index, page_size, querySpec);
        }
        catch (WTException we)
        {
            throw new WTException(we, RESOURCE, "68", null);
        }
        // Only displayAttributes are inflated on the returned rows. The same list applies to every
        // class in the query.
        PersistenceHelper.manager.inflate(result, displayAttributes);

        return result;
    }

    /**
     * Adds the search criteria and sort keys for a class to its query spec, joining the criteria with AND.
     * 
     * @param cls
     *            the class being searched for.
     * @param queryspec
     *            QuerySpec objects defining the individual query.
     * @return the populated query spec, or <code>null</code> if the class is dropped from the query.
     * @exception wt.util.WTException
     *                thrown if a problem occurs with the query spec.
     */
    private QuerySpec populateQuerySpec(Class cls, QuerySpec queryspec) throws WTException
    {
        QuerySpec query_spec = queryspec;
        ClassInfo classinfo = null;
        PropertyDescriptor pd = null;
        String query_name;
        String attribute;
        String attribute_value;

        if (VERBOSE)
        {
            System.out.println("Create query spec with attributes and criteria for " + cls.toString());
        }

        // Gets introspection information for the object requested.
        //
        try
        {
            classinfo = WTIntrospector.getClassInfo(cls);
        }
        catch (WTIntrospectionException wie)
        {
            /** param for error message */
            Object[] args = { cls.toString() };
            throw new WTException(wie, RESOURCE, "70", args);
        }

        /*
         * Set the attributes and the values for the criteria
         */
        //
        if (VERBOSE)
        {
            System.out.println("Set the attributes and the values for the criteria.");
        }
        // Both enumerations walk the same Hashtable, which is not modified during the loop, so the
        // n-th key pairs with the n-th value. Both keys and values must be Strings, or the casts
        // fail.
        Enumeration attr_en = this.criteria.keys();
        Enumeration value_en = this.criteria.elements();

        while (attr_en.hasMoreElements() && value_en.hasMoreElements())
        {
            attribute = (String) attr_en.nextElement();
            attribute_value = (String) value_en.nextElement();
            if (VERBOSE)
            {
                System.out.println(cls.toString() + ", Attribute = " + attribute + ", Value = " + attribute_value);
            }
            try
            {
                // An attribute the class does not know drops the whole class, not just that
                // criterion. For example, with classes A and B and a criterion only A defines, the
                // search covers A alone.
                pd = classinfo.getPropertyDescriptor(attribute);
            }
            catch (WTIntrospectionException wtie)
            {
                /*
                 * The attribute is not valid so don't add it or the class to the query, return null for the QuerySpec.
                 */
                if (VERBOSE)
                {
                    System.out.println("*****Attribute not valid so this class is dropped from the query. Class = " + cls.toString() + ", Attribute = " + attribute);
                    System.out.println("If this is a multi-class query all of the attributes don't have to match all of the classes.");
                }
                return null;
            }
            query_name = (String) pd.getValue("QueryName");
            // A property with no QueryName also drops the class, because it cannot be turned into
            // a column condition.
            if ((query_name != null) && !query_name.equals(""))
            {
                /*
                 * First special case. If the property type is one that can't be searched with a wildcard,
                 * like a User, TimeStamp, or VersionIdentifier, and a wildcard is used then throw an exception.
                 */
                Class desc_class = pd.getPropertyType();
                String propName = desc_class.getName();
                // Principal references, timestamps and version identifiers are compared by value.
                // A '*' or '%' in their criterion is rejected with an error rather than dropping
                // the class.
                if (((propName.equals(WTPrincipalReference.class.getName())) ||

                (propName.equals(Timestamp.class.getName())) ||

                (propName.equals(VersionIdentifier.class.getName()))) &&

                ((attribute_value.indexOf("*") != -1) || (attribute_value.indexOf("%") != -1)))

                {
                    /** param for error message */
                    Object[] args = { ClassInfo.getPropertyDisplayName(pd, locale) };
                    throw new WTException(RESOURCE, "101", args);
                }

                /*
                 * This next statement is the common route.
                 */
                try
                {
                    SearchCondition search_cond = getSearchCondition(cls, classinfo, attribute, attribute_value, locale);
                    query_spec = addToWhere(query_spec, search_cond);
                }
                catch (WTIntrospectionException wie)
                {
                    /** param for error message */
                    Object[] args = { cls.toString() + "->" + attribute };
                    throw new WTException(wie, RESOURCE, "26", args);
                }
                catch (QueryException qe)
                {
                    /** param for error message */
                    Object[] args = { cls.toString() + "->" + attribute };
                    throw new WTException(qe, RESOURCE, "26", args);
                }
                catch (WTException we)
                {
                    /** param for error message */
                    Object[] args = { cls.toString() + "->" + attribute };
                    throw new WTException(we, RESOURCE, "26", args);
                }
            }
            else
            {
                /*
                 * The attribute isn't valid so don't add it or the class to the query, return null for the QuerySpec.
                 */
                if (VERBOSE)
                {
                    System.out.println("*****Attribute not doesn't have a query name so this class is dropped from the query. Class = " + cls.toString() + ", Attribute = " + attribute);
                    System.out.println("If this is a multi-class query all of the attributes don't have to match all of the classes.");
                }
                return null;
            }
        }

        /*
         * Now add each sort key as an aliased column in the select clause and an ORDER BY on it.
         */
        if ((sortKeys != null) && (sortKeys.size() > 0))
        {
            if (VERBOSE)
            {
                System.out.println("There are sort keys to add to criteria.");
            }
            int numberOfSortKeys = sortKeys.size();

            for (int j = 0; j < numberOfSortKeys; j++)
            {
                String sortKey = (String) sortKeys.elementAt(j);
                // Null or empty sort keys are skipped, but the index j still advances. For keys
                // ["", "name:true"], the second key gets alias wtsort1, not wtsort0.
                if ((sortKey == null) || sortKey.equals(""))
                {
                    continue;
                }

                // The part before the first ':' is the attribute name. Only a second token that
                // equals "true" (ignoring case) gives descending. "name" or "name:yes" both sort
                // ascending.
                StringTokenizer tokens = new StringTokenizer(sortKey, ":");
                attribute = tokens.nextToken();
                boolean direction = false;
                if (tokens.hasMoreTokens())
                {
                    direction = Boolean.valueOf(tokens.nextToken()).booleanValue();
                }
                if (VERBOSE)
                {
                    System.out.println("Class = " + cls.toString() + ", Key = " + j + ", Attribute = " + attribute + ", Descending = " + direction);
                }

                // Make the default alias for sort columns.
                //
                String defaultAlias = "wtsort" + String.valueOf(j);

                try
                {
                    ClassAttribute sortAttribute;
                    //
                    try
                    {
                        // A sort attribute without a property descriptor does not drop the class,
                        // unlike a criterion. Its name is used directly as the column.
                        pd = classinfo.getPropertyDescriptor(attribute);
                        if (VERBOSE)
                        {
                            System.out.println("Attribute " + attribute + " has a property descriptor.");
                        }
                        sortAttribute = new ClassAttribute(cls, (String) pd.getValue("QueryName"));
                    }
                    catch (WTIntrospectionException wie)
                    {
                        if (VERBOSE)
                        {
                            System.out.println("Attribute " + attribute + " is a special case, don't get a property descriptor.");
                        }
                        sortAttribute = new ClassAttribute(cls, attribute);
                    }
                    if (VERBOSE)
                    {
                        System.out.println("Attribute " + attribute + " is ready to be sorted.");
                    }
                    sortAttribute.setColumnAlias(defaultAlias);
                    // The sort column has to be in the select list under its alias so the ORDER BY
                    // can reference it.
                    query_spec.appendSelect(sortAttribute, 0, true);
                    OrderBy ob = new OrderBy(sortAttribute, direction, locale);

                    if (VERBOSE)
                    {
                        System.out.println("Order by = " + ob.toString());
                    }
                    query_spec.appendOrderBy(ob, 0);
                }
                catch (QueryException e)
                {
                    // Substitute a NULL sort expression into the select clause.
                    if (VERBOSE)
                    {
                        System.out.println("***Do a NULL sort on " + attribute);
                    }
                    KeywordExpression kwNull = KeywordExpression.newKeywordExpression(KeywordExpression.NULL);
                    try
                    {
                        kwNull.setColumnAlias(defaultAlias);
                        query_spec.appendSelect(kwNull, 0, true);
                        OrderBy ob = new OrderBy(kwNull, direction, locale);

                        if (VERBOSE)
                        {
                            System.out.println("Order by = " + ob.toString());
                        }
                        query_spec.appendOrderBy(ob, 0);
                    }
                    catch (WTPropertyVetoException we)
                    {
                        /** param for error message */
                        Object[] args = { cls.toString() + "->" + attribute };
                        throw new WTException(we, RESOURCE, "26", args);
                    }
                    catch (QueryException qe)
                    {
                        /** param for error message */
                        Object[] args = { cls.toString() + "->" + attribute };
                        throw new WTException(qe, RESOURCE, "26", args);
                    }
                }
                catch (WTPropertyVetoException wtpve)
                {
                    /** param for error message */
                    Object args[] = { cls.toString() + "->" + attribute };
                    throw new WTException(wtpve, RESOURCE, "26", args);
                }
            }
        }
        else
        {
            if (VERBOSE)
            {
                System.out.println("No sort keys provided, continue search.");
            }
        }
        return query_spec;
    }

    /**
     * Like {@link #populateQuerySpec}, but joins the criteria through the domain-aware OR handling of
     * {@link #addToWhere(QuerySpec, SearchCondition, String)}.
     */
    private QuerySpec limitedPopulateQuerySpec(Class cls, QuerySpec queryspec) throws WTException
    {
        QuerySpec query_spec = queryspec;
        ClassInfo classinfo = null;
        PropertyDescriptor pd = null;
        String query_name;
        String attribute;
        String attribute_value;

        if (VERBOSE)
        {
            System.out.println("Create query spec with attributes and criteria for " + cls.toString());
        }
        // domainRefSearch is per-class state read by addToWhere. It must be cleared before each
        // class's criteria are added, or one class's domainRef would change how the next class is
        // joined.
        domainRefSearch = false;
        orSearch = false;
        baseConditionCount = query_spec.getConditionCount();
        try
        {
            // hasIterationInfo is true when cls is one of the listed types or a supertype of one.
            // If any of these lookups throws, the exception is only printed, and the flag keeps
            // its value from the previous class.
            if ((cls.isAssignableFrom(Class.forName("wt.part.WTPart")) ||
                 cls.isAssignableFrom(Class.forName("wt.doc.WTDocument")) ||
                 cls.isAssignableFrom(Class.forName("wt.replication.unit.WTUnit")) ||
                 cls.isAssignableFrom(Class.forName("wt.part.WTProductConfiguration")) ||
                 cls.isAssignableFrom(Class.forName("wt.epm.EPMDocument"))))
            {
                hasIterationInfo = true;
            }
            else
            {
                hasIterationInfo = false;
            }

        }
        catch (Exception e)
        {
            System.out.println(e);
            e.printStackTrace();
        }

        // Gets introspection information for the object requested.
        //
        try
        {
            classinfo = WTIntrospector.getClassInfo(cls);
        }
        catch (WTIntrospectionException wie)
        {
            /** param for error message */
            Object[] args = { cls.toString() };
            throw new WTException(wie, RESOURCE, "70", args);
        }

        /*
         * Set the attributes and the values for the criteria
         */
        //
        if (VERBOSE)
        {
            System.out.println("Set the attributes and the values for the criteria.");
        }
        Enumeration attr_en = this.criteria.keys();
        Enumeration value_en = this.criteria.elements();

        while (attr_en.hasMoreElements() && value_en.hasMoreElements())
        {
            attribute = (String) attr_en.nextElement();
            attribute_value = (String) value_en.nextElement();
            if (VERBOSE)
            {
                System.out.println(cls.toString() + ", Attribute = " + attribute + ", Value = " + attribute_value);
            }
            try
            {
                pd = classinfo.getPropertyDescriptor(attribute);
            }
            catch (WTIntrospectionException wtie)
            {
                /*
                 * The attribute is not valid so don't add it or the class to the query, return null for the QuerySpec.
                 */
                if (VERBOSE)
                {
                    System.out.println("*****Attribute not valid so this class is dropped from the query. Class = " + cls.toString() + ", Attribute = " + attribute);
                    System.out.println("If this is a multi-class query all of the attributes don't have to match all of the classes.");
                }
                return null;
            }
            query_name = (String) pd.getValue("QueryName");
            if ((query_name != null) && !query_name.equals(""))
            {
                /*
                 * First special case. If the property type is one that can't be searched with a wildcard,
                 * like a User, TimeStamp, or VersionIdentifier, and a wildcard is used then throw an exception.
                 */
                Class desc_class = pd.getPropertyType();
                String propName = desc_class.getName();
                if (((propName.equals(WTPrincipalReference.class.getName())) ||

                (propName.equals(Timestamp.class.getName())) ||

                (propName.equals(VersionIdentifier.class.getName()))) &&

                ((attribute_value.indexOf("*") != -1) || (attribute_value.indexOf("%") != -1)))

                {
                    /** param for error message */
                    Object[] args = { ClassInfo.getPropertyDisplayName(pd, locale) };
                    throw new WTException(RESOURCE, "101", args);
                }

                /*
                 * This next statement is the common route.
                 */
                try
                {
                    SearchCondition search_cond = getSearchCondition(cls, classinfo, attribute, attribute_value, locale);
                    // Criteria here go through the three-argument addToWhere. How each one is
                    // joined depends on domainRefSearch, hasIterationInfo and the current
                    // condition count, not only on the OR passed in.
                    query_spec = addToWhere(query_spec, search_cond, OR);
                }
                catch (WTIntrospectionException wie)
                {
                    /** param for error message */
                    Object[] args = { cls.toString() + "->" + attribute };
                    throw new WTException(wie, RESOURCE, "26", args);
                }
                catch (QueryException qe)
                {
                    /** param for error message */
                    Object[] args = { cls.toString() + "->" + attribute };
                    throw new WTException(qe, RESOURCE, "26", args);
                }
                catch (WTException we)
                {
                    /** param for error message */
                    Object[] args = { cls.toString() + "->" + attribute };
                    throw new WTException(we, RESOURCE, "26", args);
                }
            }
            else
            {
                /*
                 * The attribute isn't valid so don't add it or the class to the query, return null for the QuerySpec.
                 */
                if (VERBOSE)
                {
                    System.out.println("*****Attribute not doesn't have a query name so this class is dropped from the query. Class = " + cls.toString() + ", Attribute = " + attribute);
                    System.out.println("If this is a multi-class query all of the attributes don't have to match all of the classes.");
                }
                return null;
            }
        }
        // close the parenthesized OR group before the order by clauses
        if (orSearch)
        {
            query_spec.appendCloseParen();
        }

        /*
         * Now add each sort key as an aliased column in the select clause and an ORDER BY on it.
         */
        if ((sortKeys != null) && (sortKeys.size() > 0))
        {
            if (VERBOSE)
            {
                System.out.println("There are sort keys to add to criteria.");
            }
            int numberOfSortKeys = sortKeys.size();

            for (int j = 0; j < numberOfSortKeys; j++)
            {
                String sortKey = (String) sortKeys.elementAt(j);
                if ((sortKey == null) || sortKey.equals(""))
                {
                    continue;
                }

                // Same parsing as in populateQuerySpec: the text before the first ':' is the
                // attribute, and only "true" after it means descending.
                StringTokenizer tokens = new StringTokenizer(sortKey, ":");
                attribute = tokens.nextToken();
                boolean direction = false;
                if (tokens.hasMoreTokens())
                {
                    direction = Boolean.valueOf(tokens.nextToken()).booleanValue();
                }
                if (VERBOSE)
                {
                    System.out.println("Class = " + cls.toString() + ", Key = " + j + ", Attribute = " + attribute + ", Descending = " + direction);
                }

                // Make the default alias for sort columns.
                //
                String defaultAlias = "wtsort" + String.valueOf(j);

                try
                {
                    ClassAttribute sortAttribute;
                    //
                    try
                    {
                        pd = classinfo.getPropertyDescriptor(attribute);
                        if (VERBOSE)
                        {
                            System.out.println("Attribute " + attribute + " has a property descriptor.");
                        }
                        sortAttribute = new ClassAttribute(cls, (String) pd.getValue("QueryName"));
                    }
                    catch (WTIntrospectionException wie)
                    {
                        if (VERBOSE)
                        {
                            System.out.println("Attribute " + attribute + " is a special case, don't get a property descriptor.");
                        }
                        sortAttribute = new ClassAttribute(cls, attribute);
                    }
                    if (VERBOSE)
                    {
                        System.out.println("Attribute " + attribute + " is ready to be sorted.");
                    }
                    sortAttribute.setColumnAlias(defaultAlias);
                    query_spec.appendSelect(sortAttribute, 0, true);
                    OrderBy ob = new OrderBy(sortAttribute, direction, locale);

                    if (VERBOSE)
                    {
                        System.out.println("Order by = " + ob.toString());
                    }
                    query_spec.appendOrderBy(ob, 0);
                }
                catch (QueryException e)
                {
                    // Substitute a NULL sort expression into the select clause.
                    if (VERBOSE)
                    {
                        System.out.println("***Do a NULL sort on " + attribute);
                    }
                    KeywordExpression kwNull = KeywordExpression.newKeywordExpression(KeywordExpression.NULL);
                    try
                    {
                        kwNull.setColumnAlias(defaultAlias);
                        query_spec.appendSelect(kwNull, 0, true);
                        OrderBy ob = new OrderBy(kwNull, direction, locale);

                        if (VERBOSE)
                        {
                            System.out.println("Order by = " + ob.toString());
                        }
                        query_spec.appendOrderBy(ob, 0);
                    }
                    catch (WTPropertyVetoException we)
                    {
                        /** param for error message */
                        Object[] args = { cls.toString() + "->" + attribute };
                        throw new WTException(we, RESOURCE, "26", args);
                    }
                    catch (QueryException qe)
                    {
                        /** param for error message */
                        Object[] args = { cls.toString() + "->" + attribute };
                        throw new WTException(qe, RESOURCE, "26", args);
                    }
                }
                catch (WTPropertyVetoException wtpve)
                {
                    /** param for error message */
                    Object args[] = { cls.toString() + "->" + attribute };
                    throw new WTException(wtpve, RESOURCE, "26", args);
                }
            }
        }
        else
        {
            if (VERBOSE)
            {
                System.out.println("No sort keys provided, continue search.");
            }
        }
        return query_spec;
    }

    /**
     * Method initiates the query spec.
     * 
     * @param cls
     *            The class object for which a query spec is being created.
     * @exception wt.util.WTException
     *                thrown if a problem occurs with the statement.
     */
    private QuerySpec initQuerySpec(Class cls) throws WTException
    {
        // Every class gets its own QuerySpec, so one class's conditions or sort columns never leak
        // into another's.
        QuerySpec query_spec = new QuerySpec(cls);
        // for debugging
        if (VERBOSE)
        {
            System.out.println("Init query spec for " + cls.toString());
        }
        try
        {
            // pass the search filter string to the addConfigSpec() method
            return addConfigSpec(cls, query_spec, this.searchFilter);

        }
        catch (QueryException qe2)
        {
            /** parameter for error message */
            Object[] args = { cls.toString() };
            throw new WTException(qe2, RESOURCE, "86", args);
        }
        catch (WTException we2)
        {
            Object[] args = { cls.toString() };
            throw new WTException(we2, RESOURCE, "86", args);
        }
    }

    private QuerySpec addToWhere(QuerySpec query_spec, SearchCondition sc) throws QueryException
    {
        // The first condition of a spec takes no connective. Every later one is ANDed, so the oid
        // list, config spec and criteria all narrow the result.
        if (query_spec.getConditionCount() > 0)
        {
            query_spec.appendAnd();
        }
        query_spec.appendWhere(sc);
        return query_spec;
    }

    /**
     * Appends a condition, joining domainRef conditions with AND and the other criteria with OR, opening a
     * parenthesis for the OR group where needed.
     */
    private QuerySpec addToWhere(QuerySpec query_spec, SearchCondition sc, String logicalOperator) throws QueryException
    {
        // orSearch is cleared per class in limitedPopulateQuerySpec and stays set once the OR
        // group is opened, so the closing parenthesis there matches the opened one.
        // For classes flagged with iteration info, the config spec has usually put conditions in
        // the where clause already, so the count is above zero before the first criterion arrives.
        // The thresholds below count those conditions too.
        if (this.hasIterationInfo)
        {
            if (query_spec.getConditionCount() > 0)
            {
                // A domainRef criterion is always ANDed onto what is already there, outside any OR
                // group. Later criteria then need one more existing condition before they switch
                // to OR.
                if ((sc.getAttributeName() != null) && (sc.getAttributeName().indexOf("domainRef") >= 0))
                {
                    query_spec.appendAnd();
                    query_spec.appendWhere(sc);
                    domainRefSearch = true;
                    return query_spec;
                }
                else if (domainRefSearch && (query_spec.getConditionCount() > Math.max(baseConditionCount, 1) + 1))
                {
                    query_spec.appendOr();
                    orSearch = true;
                }
                else if (!domainRefSearch && (query_spec.getConditionCount() > Math.max(baseConditionCount, 1)))
                {
                    query_spec.appendOr();
                    orSearch = true;
                }
                else
                {
                    // This opens the parenthesized OR group. Later criteria are ORed inside it,
                    // and limitedPopulateQuerySpec closes it when orSearch is set.
                    query_spec.appendAnd();
                    query_spec.appendOpenParen();
                    query_spec.appendWhere(sc);
                    orSearch = true;
                    return query_spec;
                }
            }
        }
        else
        {
            // Without iteration info, a domainRef criterion can only start the where clause. It is
            // appended bare and ANDs nothing.
            if ((query_spec.getConditionCount() == 0) && (sc.getAttributeName() != null) && (sc.getAttributeName().indexOf("domainRef") >= 0))
            {

                query_spec.appendWhere(sc);
                domainRefSearch = true;
                return query_spec;
            }
            else if (query_spec.getConditionCount() > 0)
            {
                if (domainRefSearch && query_spec.getConditionCount() > 1)
                {
                    query_spec.appendOr();
                    orSearch = true;
                }
                else if (!domainRefSearch && query_spec.getConditionCount() > baseConditionCount)
                {
                    query_spec.appendOr();
                }
                else
                {
                    query_spec.appendAnd();
                    query_spec.appendOpenParen();
                    query_spec.appendWhere(sc);
                    orSearch = true;
                    return query_spec;
                }
            }
        }
        // Reached after an OR has been appended, or when nothing needed joining. Every path
        // appends the condition exactly once.
        query_spec.appendWhere(sc);
        return query_spec;

    }

    /**
     * If the class is Iterated, appends the criteria of a MultipleLatestConfigSpec to the query spec, unless the
     * search filter is ALL_ITERATIONS.
     * 
     * @param cls
     *            Class to be searched over.
     * @param query_spec
     *            QuerySpec to be modified.
     * @param search_filter
     *            String which is translated to the search filter.
     * @return QuerySpec with conditions appended.
     * @throws WTException
     *             if a problem occurs
     */
    private QuerySpec addConfigSpec(Class cls, QuerySpec query_spec, String search_filter) throws WTException
    {
        ConfigSpec config_spec = null;
        Class versioned = null;
        ClassInfo vci = null;
        ClassInfo cci = null;

        try
        {
            // get the wt.vc.Iterated Interface
            versioned = Iterated.class;
            // get the introspection object for Iterated
            vci = WTIntrospector.getClassInfo(versioned);
            // get the introspection object for the class being searched for
            cci = WTIntrospector.getClassInfo(cls);
            // see if Iterated is a superclass of the search class
            if (vci.isSuperclassOf(cci) == true)
            {
                // Only ALL_ITERATIONS skips the latest-iteration criteria. Null, ALL_VERSIONS and
                // any other string all use MultipleLatestConfigSpec.
                if (search_filter == null)
                {
                    config_spec = new MultipleLatestConfigSpec();
                }
                else if (search_filter.equals("ALL_VERSIONS"))
                {
                    config_spec = new MultipleLatestConfigSpec();
                }
                else if (search_filter.equals("ALL_ITERATIONS"))
                {
                    // no latest-iteration criteria, search all iterations
                    config_spec = null;
                }
                else
                {
                    config_spec = new MultipleLatestConfigSpec();
                }
            }
        }
        catch (WTIntrospectionException wtie)
        {
            throw new WTException(wtie, RESOURCE, "72", null);

        }

        if (config_spec != null)
        {
            try
            {
                query_spec = config_spec.appendSearchCriteria(query_spec);
            }
            catch (QueryException qe)
            {
                throw new WTException(qe, RESOURCE, "72", null);
            }
            catch (WTException we)
            {
                throw new WTException(we, RESOURCE, "72", null);
            }
        }
        return query_spec;
    }

    /**
     * Method returns boolean for whether the class is an "Enumerated Type" class.
     * 
     * @param name
     *            the class being tested.
     */
    private boolean isEnumType(Class name)
    {
        // Subclasses and implementors of EnumeratedType count too, not only the type itself.
        if (EnumeratedType.class.isAssignableFrom(name))
        {
            return true;
        }
        return false;
    }

    private SearchCondition getSearchCondition(Class cls, ClassInfo classinfo, String attribute, String attribute_value, Locale locale) throws WTException
    {
        AttributeSearchSpecification ass = SearchTask.getSearchSpecification(attribute, attribute_value, classinfo, locale);
        /*
         * If a LIKE search was chosen but the value has no database wild cards, use an equal search instead.
         */
        if (ass.getSearchExpression().equals("LIKE"))
        {
            try
            {
                if (AttributeSearchSpecification.areThereDBWildCards((String) ass.getValue()) == true)
                {
                    if (VERBOSE)
                    {
                        System.out.println("Attribute " + attribute + " will use a like query.");
                    }
                }
                else
                {
                    // If no wild cards in string then use an equal StringSearch
                    if (VERBOSE)
                    {
                        System.out.println("Shouldn't be here: Attribute " + attribute + " will use an equal query.");
                    }
                    ass = new StringSearch(attribute, "=");
                    ass.setValue(attribute_value);
                }
            }
            catch (WTPropertyVetoException wtpve1)
            {
                /** param for error message */
                Object[] args1 = { cls.toString() + "->" + attribute };
                throw new WTException(wtpve1, RESOURCE, "26", args1);
            }
        }
        try
        {
            SearchCondition sc = ass.getSearchCondition(cls);
            // the escape character comes from the wt.query.escapeWildCard property
            if (sc.getOperator().equals("LIKE"))
            {
                sc.setOption("escape '" + WILDCARD_ESCAPE + "'");
            }
            return sc;
        }
        catch (WTPropertyVetoException wtpve)
        {
            /** param for error message */
            Object[] args = { cls.toString() + "->" + attribute };
            throw new WTException(wtpve, RESOURCE, "26", args);
        }
        catch (QueryException qe)
        {
            /** param for error message */
            Object[] args = { cls.toString() + "->" + attribute };
            throw new WTException(qe, RESOURCE, "26", args);
        }
    }

    /*************************************************************************************
     * Externalizable interface methods included below.
     *************************************************************************************/

    /**
     * The <code>writeExternal()</code> method saves the state of this <code>DatabaseSearch</code>.
     *
     * @param output the stream to hold the serialized bytes of this object
     *
     * @exception IOException if an error occurs while writing to the stream
     *
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Only the format version is written. No search state is stored, so a restored object has
        // all fields unset.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
     * The <code>readExternal()</code> method restores the state of this <code>DatabaseSearch</code>.
     *
     * @param input the stream containing the serialized bytes from which the object's state is to be restored
     *
     * @exception IOException if an error occurs while reading this object's state from the specified i/o 
     *                        stream.
     * @exception ClassNotFoundException if an expected class cannot be found
     *
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // start w/base version uid
        long disk = input.readLong();
        // force and setForceDirty are always false from this path.
        readVersion(this, input, disk, false, false);
    }

    /**
     * Utility routine for reading in objects. <br>
     * 
     * @param search
     *            DatabaseSearch The object being restored.
     * @param input
     *            ObjectInput The stream to read.
     * @param disk
     *            long The externalization version UID of the data on the stream.
     * @param setForceDirty
     *            boolean The flag whether the version-evolution is dirty and has been set forced dirty.
     * @param force
     *            boolean This indicates this is a new object, not just a new version. State needs to be initialized.
     * @return dirty boolean <code>true</code> if version-evolution required on externalized prior-version object.
     * @exception IOException if an error occurs while reading from the stream
     * @exception ClassNotFoundException if an expected class can't be found
     */
    protected boolean readVersion(DatabaseSearch search, ObjectInput input, long disk, boolean setForceDirty, boolean force) throws IOException, ClassNotFoundException {
        boolean dirty = false;

        // Check to ensure that we are reading the correct data format.
        if (disk == EXTERNALIZATION_VERSION_UID) {
            dirty = readVersion957977401221134810L(input, disk, force);
        }
        else {
            dirty = readOldVersion(input, disk, setForceDirty, force);
            // Objects read from the older format request a rewrite, so they get stored in the
            // current format.
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return dirty;
    }

    /**
     * Reads older externalization format versions from stream.
     *
     * @param input the stream to read from.
     * @param disk the externalization format version that was used to write the object.
     * @param setForceDirty <code>true</code> if the version-evolution is dirty and has been set to force dirty.
     * @param force <code>true</code> if this is a new object, not just a new version. State needs to be initialized.
     * @exception IOException if an error occurs while reading from the stream.
     * @exception ClassNotFoundException if an expected class cannot be found.
     * @return <code>true</code> if version-evolution required on externalized older version object.
     */
    private boolean readOldVersion(ObjectInput input, long disk, boolean setForceDirty, boolean force) throws IOException, ClassNotFoundException {
        // The older format is always reported dirty, so callers treat it as needing evolution.
        boolean dirty = true;
        // Only the current UID and this one older UID are accepted. Any other value fails with
        // InvalidClassException.
        if (disk != OLD_FORMAT_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + disk + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return dirty;
    }

    /**
     * Reads externalization format version from stream.
     *
     * @param input the stream to read from.
     * @param disk the externalization format version that was used to write the object.
     * @param force <code>true</code> if this is a new object, not just a new version. State needs to be initialized.
     * @exception IOException if an error occurs while reading from the stream.
     * @exception ClassNotFoundException if an expected class cannot be found.
     * @return <code>true</code> if version-evolution required on externalized older version object.
     */
    private boolean readVersion957977401221134810L(ObjectInput input, long disk, boolean force) throws IOException, ClassNotFoundException {
        // True even for the current format. No fields are read because writeExternal writes none.
        return true;
    }
}

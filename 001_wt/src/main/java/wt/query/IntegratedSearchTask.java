/*
 * Runs paged searches and keeps the paging session between calls, so later calls can fetch more
 * pages of the same result. search can first run a keyword content search through a shared
 * index-search delegate, turning its hits into a map from class name to object reference. It then
 * passes the classes, criteria and that map to DatabaseSearch. limitedSearch replaces the caller's
 * classes and adds criteria read from properties, and it skips content search. Both methods store
 * the session id and total size from the result, and while a session id is set they try getPage
 * first. Only these two values are externalized.
 */
package wt.query;

import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

import wt.fc.EvolvableHelper;
import wt.fc.PagingQueryResult;
import wt.fc.PagingSessionHelper;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.indexsearch.IndexSearchDelegate;
import wt.indexsearch.IndexSearchDelegateFactory;
import wt.indexsearch.IndexSearchInput;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTProperties;

public class IntegratedSearchTask implements Externalizable {

    private static final String RESOURCE = "wt.query.queryResource";

    private static final String CLASSNAME = IntegratedSearchTask.class.getName();

    /**
     * The value 0 (NO_SESSION) means no paging session is open; any other value is the id taken
     * from the last PagingQueryResult.
     */
    private long sessionID;

    /**
     * The value is -1 (NO_TOTALSIZE) while unknown, 0 after a search with no result, and otherwise
     * the total reported by the paging result.
     */
    private int totalSize;

    public static final String ALL_VERSIONS = "ALL_VERSIONS";

    public static final String ALL_ITERATIONS = "ALL_ITERATIONS";

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 370195019037927015L;

    protected static final long OLD_FORMAT_VERSION_UID = -928064962565589453L;

    private static final long NO_SESSION = 0;

    private static final int NO_TOTALSIZE = -1;

    private static IndexSearchDelegateFactory delegateFactory =
            new IndexSearchDelegateFactory();

    /**
     * Being static, one delegate is shared by every instance and thread, which is why search locks
     * on it while setting input and searching.
     */
    private static IndexSearchDelegate searchDelegate =
            delegateFactory.getIndexSearchDelegate();

    private static final boolean VERBOSE;

    private static final String SERVER_ID;

    private static final String CRITERIA;

    private static final String CLASSNAMES;


   static {
        WTProperties localProperties;
        // When the properties file cannot be read, empty properties are used, so every setting
        // falls back to its default: VERBOSE false, CRITERIA "name,number", two default class
        // names, and SERVER_ID null. Any other error stops the class from loading.
        try {
            localProperties = WTProperties.getLocalProperties();
        }
        catch(IOException ioException) {
            System.out.println("Using empty properties because could not load local properties file. Exception: " + ioException.toString());
            ioException.printStackTrace();
            localProperties=new WTProperties(new Properties());            
        }
        catch (Throwable t) {
            System.err.println("wt.query.DatabaseSearch: Error reading wt.query.* properties");
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
        
        VERBOSE = localProperties.getProperty("wt.query.verbose", false); 
        SERVER_ID = localProperties.getProperty("wt.server.id");
        // Both values are comma-separated lists that limitedSearch splits and trims.
        CRITERIA = localProperties.getProperty("wt.limitedsearch.searchCriteria", "name,number");
        CLASSNAMES =  localProperties.getProperty("wt.limitedsearch.classnames", "wt.part.WTPart,wt.doc.WTDocument"); 

	 if ( VERBOSE ) {
		System.out.println("Value CRITERIA set in search.properties:   " + CRITERIA);
		System.out.println("Value CLASSNAMES set in search.properties: " + CLASSNAMES);
	 }
    }



    public void writeExternal(ObjectOutput output) throws IOException {
        // The stream layout is the version id (long), then sessionID (long), then totalSize (int);
        // both readers expect the two fields in this order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeLong(sessionID);
        output.writeInt(totalSize);
    }

    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
         readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(IntegratedSearchTask self, ObjectInput input, long version, boolean ignoreSuper, boolean nested) throws IOException, ClassNotFoundException
    {
        boolean allOK = true;
        if(version == EXTERNALIZATION_VERSION_UID)
                return readVersion370195019037927015L(input, version, nested);

        allOK = readOldVersion(input, version, ignoreSuper, nested);
        // Only old-format data read from a PDSObjectInput requests a rewrite of the evolved
        // object.
        if( input instanceof PDSObjectInput ) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return allOK;
    }

    private boolean readOldVersion(ObjectInput input, long version, boolean ignoreSuper, boolean nested) throws IOException, ClassNotFoundException
    {
        boolean allOK = true;
        // The old format has the same two fields. Any other id throws, because this class has no
        // parent reader to try.
        if( version == OLD_FORMAT_VERSION_UID ) {
                sessionID = input.readLong();
                totalSize = input.readInt();
                return allOK;
        }
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc "
                            + "externalizationVersionUID=" + version + " local class externalizationVersionUID="
                            + EXTERNALIZATION_VERSION_UID);
    }

    public IntegratedSearchTask() {
        // A new task starts with no session and an unknown total.
        sessionID = (long)0;
        setTotalSize(-1);
    }

  public IntegratedSearchTask(long sessionID) {
    this.sessionID = sessionID;
    setTotalSize(-1);
  }

    public void clearSession() {
        // This goes through setSessionID, so an open paging session is closed, not just forgotten.
        setSessionID((long)0);
    }

  /**
    * Close a paging session
    */
    public void closeSession() throws WTException {
        // This has the same effect as clearSession.
        setSessionID((long)0);
    }

  /**
    * Search for the first page of entries in a new session.
    * @param groupSize number of entries in the page
    * @param searchFilter whether version and/or iteration should be filtered
    * @param contentLibrary filter against content add-in libraries
    */
    public QueryResult search(Vector classes,
                              Hashtable criteria,
                              String keyword,
                              Vector displayAttributes,
                              Vector sortKeys,
                              int groupSize,
                              String searchFilter,
                              Vector contentLibrary,
                              Locale locale)
        throws WTException {
        // Clearing first makes the overload below run a fresh search from offset 0 instead of
        // paging through an earlier session.
        clearSession();
        return search(classes, criteria, keyword, displayAttributes, sortKeys,
                      0, groupSize, searchFilter, contentLibrary, locale);
    }

  /**
    * Search for a page of entries.
    * @param pageOffset Position in session's refs which is the start of
    * desired page
    * @param searchFilter whether version and/or iteration should be filtered
    * @param contentLibrary filter against content add-in libraries
    */
    @Deprecated
    public QueryResult search(Vector classes,
                              Hashtable criteria,
                              String keyword,
                              Vector displayAttributes,
                              Vector sortKeys,
                              int pageOffset,
                              int groupSize,
                              String searchFilter,
                              Vector contentLibrary,
                              Locale locale)
        throws WTException {
        PagingQueryResult queryListResult = null;
        // An existing session is reused for paging. If fetching the page throws WTException, the
        // session is closed and a new search follows.
        if (getSessionID() != (long)0) {
            try {
                return getPage(pageOffset, groupSize, displayAttributes);
            } catch(WTException e) {
              //asumme that old session information is no longer vaild
              if (VERBOSE) System.out.println("***Something didn't work with the old session id so do a new search.");
              clearSession();
            }
        }
        // The total stays unknown until a result arrives. An empty class list fails before any
        // search is run.
        setTotalSize(NO_TOTALSIZE);
        if(classes.size() == 0) {
            throw new WTException(RESOURCE, "85", null);
        }
        HashMap ids = null;
        // A null or empty keyword skips content search, so ids stays null and DatabaseSearch
        // receives null.
        if (keyword == null || keyword.equals("")) {
        }
        else {
            if ( VERBOSE ) System.out.println("Do content search.");
            // The search is run against the names of the requested classes and their persistable
            // descendants, not against the Class objects.
            Vector classNames = getClassList(classes);
            ids = new HashMap();
            try {
                IndexSearchInput searchInput = new IndexSearchInput();
                Group results;
                // The delegate is shared, so setting its input and running the search must not
                // interleave with another thread's input. Exceptions thrown while filling the
                // input are caught, and the search still runs.
                synchronized (searchDelegate) {
                try {
                    searchInput.setSearchString(keyword);
                    searchInput.setBusinessTypes(StringUtils.join(classNames, ","));
                    searchInput.setQueryLanguage(locale.getLanguage());
                    searchInput.setCollections(StringUtils.join(contentLibrary, ","));
                    searchDelegate.setSearchInput(searchInput);
                } catch (Exception e) {

                }
                results = searchDelegate.search(new Group("out"));
                }
                ReferenceFactory fac = new ReferenceFactory();
                Element[] arr = results.getElementArray();
                for (int i = 0; i < arr.length; i++) {
                    Element element = arr[i];
                    // Each hit's "obid" value is a reference string, and ReferenceFactory resolves
                    // it to find its class. The map is keyed by class name, so a later hit of the
                    // same class replaces an earlier one; for example, two part hits and one
                    // document hit leave two entries.
                    String ref = (String)element.getAtt("obid").getRawValue();
                    ids.put(fac.getReference(ref).getReferencedClass().getName(), ref);
                }
            }catch (UnsatisfiedLinkError ule) {
                //Content Search will not work because of missing native libraries
                throw new WTException("wt.query.queryResource", "115", null);
            }
            // No content hits means no database search. The method returns null, not an empty
            // result, with the total set to 0; no session is open at this point.
            if ( ids == null || ids.size() == 0 ) {
                //The content search returned no results so return nothing
                if ( VERBOSE ) System.out.println("Content Search returned no results, so returning empty search results.");
                setTotalSize(0);
                return queryListResult;
            }
        }
        if ( VERBOSE ) System.out.println("Do database search.");

        queryListResult = DatabaseSearch.databaseSearch(classes,
                                                        criteria,
                                                        displayAttributes,
                                                        sortKeys,
                                                        pageOffset,
                                                        groupSize,
                                                        searchFilter,
                                                        ids, locale);
        // A null database result leaves no session and a total of 0.
        if(queryListResult == null) {
            clearSession();
            setTotalSize(0);
        } else {
            // setSessionID resets the total to -1 whenever the id changes, so the total must be
            // set after it; reversing the two calls would lose the total.
            setSessionID(queryListResult.getSessionId());
            setTotalSize(queryListResult.getTotalSize());
        }
        if ( VERBOSE ) System.out.println("Return search results.");
	return queryListResult;
    }

    public QueryResult getPage(int pageOffset, int groupSize,
                               Vector displayAttributes)
        throws WTException {
        PagingQueryResult queryResult = null;
        try {
            // The page starting at pageOffset, holding up to groupSize entries, is fetched from
            // the session currently stored in sessionID.
            queryResult = PagingSessionHelper.fetchPagingSession( pageOffset, groupSize, getSessionID() );
        } catch(WTException e) {
		if ( VERBOSE ) System.out.println("WTException in getting next page.");
		if	( VERBOSE ) e.printStackTrace(System.err);
            // Both exception kinds are wrapped as the same WTException (key "67") with the cause
            // kept. Stack traces are printed only when VERBOSE is set.
            throw new WTException(e, RESOURCE, "67", null);
        } catch (Exception e) {
		if ( VERBOSE ) System.out.println("Exception in getting next page.");
		if	( VERBOSE ) e.printStackTrace(System.err);
            throw new WTException(e, RESOURCE, "67", null);
        }
        // Each page refreshes the total. The page is then passed to inflate with the display
        // attributes before it is returned.
        setTotalSize( queryResult.getTotalSize());
        PersistenceHelper.manager.inflate( queryResult, displayAttributes);
        return queryResult; 
    }

  public long getSessionID() {
    return sessionID;
  }

  public int getTotalSize() {
    return totalSize;
  }

    /**
    * Limited Search 
    * 
    * Database search whose class names and search attributes are taken from the
    * properties instead of the passed in values, using the following grammar:  
    * 		wt.limitedsearch.searchCriteria=attribute[,...]    
    * 		wt.limitedsearch.classnames=classname[,...]        
    * 			
    * 		Example
    * 			wt.limitedsearch.searchCriteria=name,number  
    * 			wt.limitedsearch.classnames=wt.part.WTPart,wt.doc.WTDocument
    *		    
    * Every configured search attribute is matched against the user entered keyword.
    */
    public QueryResult limitedSearch(Vector classnames,   // Picked up from search.properties file 
                    		  Hashtable criteria,          // Picked up from search.properties file 
				  String keyword,              // Still a user entered value 
                    		  Vector displayAttributes,
                    		  Vector sortKeys,
                    		  int pageOffset,
                    		  int groupSize,
                    		  String searchFilter,
		                    Vector contentLibrary,
                    		  Locale locale)
        throws WTException {
        // The caller's classnames vector is emptied and refilled from CLASSNAMES. The caller's
        // criteria table is added to but not cleared, so earlier entries stay unless a configured
        // attribute overwrites the same key. Both objects hold these values after the call, even
        // when a page from an old session is returned.
        PagingQueryResult queryListResult = null; 
        if ( VERBOSE ) {
	        	System.out.println("<<<<<  Begin IntegratedSearchTask.limitedSearch() >>>>>");
		    	System.out.println("Vector classnames:        " + classnames.toString());
	        	System.out.println("Hashtable criteria:       " + criteria.toString());
	        	System.out.println("String keyword:           " + keyword);
		    	System.out.println("Vector displayAttributes: " + displayAttributes.toString());
		    	System.out.println("Vector sortKeys:          " + sortKeys.toString());
			System.out.println("int pageOffset:           " + pageOffset);
			System.out.println("int pageRange:            " + groupSize);
			System.out.println("String searchFilter:      " + searchFilter);
			System.out.println("Vector contentLibrary:    " + contentLibrary.toString());
			System.out.println("Locale locale:            " + locale.toString());
        }
	    // clear out any old input
	    classnames.clear(); 
	    if ( VERBOSE ) System.out.println("Value of unparsed classnames property: " + CLASSNAMES);
	    
	    // Check for null properties value - if so, use default value of WTPart and Document
	    if ( CLASSNAMES == null ) {
	        	// This fallback adds the same two classes as the property's default value.
	        	try {
		            classnames.addElement(Class.forName("wt.part.WTPart"));
			   classnames.addElement(Class.forName("wt.doc.WTDocument"));
	        	} catch (ClassNotFoundException cnfe) {
	            	System.out.println("IntegratedSearchTask.limitedSearch, class not found exception."); 
				System.out.println("Check search.properties configuration to ensure valid wt.limitedsearch.classnames[] settings."); 
		     	cnfe.printStackTrace();
	        	}
		}
	    else {
		    // Parse the search.properties file listing the Windchill classes via tokenizer
		    // Note that these are string values, and not java class objects, so more processing will be required    
	        StringTokenizer tokenizer = new StringTokenizer(CLASSNAMES, ",");
		    	// Each token is trimmed and loaded. A class that cannot be found is reported and
		    	// skipped, so "wt.part.WTPart, x.Missing" yields one class; if no token loads, the
		    	// empty list later raises WTException "85".
		    	while ( tokenizer.hasMoreTokens() ) {
	        		String className = tokenizer.nextToken();
		    		className = className.trim();
		    		if ( VERBOSE ) System.out.println("Value parsed from wt.limitedsearch.classnames setting of search.properties: "+ className);
		    	
		    		// following code will set the vector of parsed classnames which will be acceptable 
		    		//	for the next operation below.  Use exception catching in case of ClassNotFound.
		        	try {
		 		     classnames.addElement(Class.forName(className)); 
	        		} catch (ClassNotFoundException cnfe) {
	          		System.out.println("IntegratedSearchTask.limitedSearch, class not found exception.");
	            			System.out.println("Check search.properties configuration to ensure valid wt.limitedsearch.classnames settings.");
		       		cnfe.printStackTrace();
	        		}
		    	}    	
	    }
	    if ( VERBOSE )		System.out.println("Vector classnames after parsing properties file:        " + classnames.toString()); 
	    
	    
	    // Check for null properties value - without a keyword no attribute is matched
	    if ( keyword == null ) {
	    }
	    else if ( CRITERIA == null ) {
		    // Without a configured list, the keyword is matched against name and number.
		    criteria.put("name", keyword);
		    criteria.put("number", keyword);
	    }
	    else {
		    StringTokenizer tokenizer = new StringTokenizer(CRITERIA, ",");
		    // Every configured attribute maps to the same keyword; with "name,number" and keyword
		    // "ABC*", criteria gains name=ABC* and number=ABC*. A null keyword leaves criteria as
		    // the caller passed it.
		    while ( tokenizer.hasMoreTokens() ) {
	        		String searchCriteria = tokenizer.nextToken();
		    		searchCriteria = searchCriteria.trim();
		    		if ( VERBOSE ) System.out.println("Value parsed from wt.limitedsearch.searchCriteria setting of search.properties: "+ searchCriteria);
		    		criteria.put(searchCriteria, keyword); 
		    }   	
	    }
	    if ( VERBOSE )		System.out.println("Hashtable criteria after parsing properties file:      " + criteria.toString()); 

        // Session reuse works as in search, but only after the caller's vector and table have been
        // rewritten.
        if (getSessionID() != (long)0) {
            try {
                return getPage(pageOffset, groupSize, displayAttributes);
            } catch(WTException e) {
              //asume that old session information is no longer vaild
              if (VERBOSE) System.out.println("***Something didn't work with the old session id so do a new search.");
              clearSession();
            }
        }
        setTotalSize(NO_TOTALSIZE);
        if(classnames.size() == 0) {
            throw new WTException(RESOURCE, "85", null);
        }
        // ids stays null because this path never runs content search.
        HashMap ids = null;

        if ( VERBOSE ) System.out.println("Content Search not enabled while using IntegratedSearchTask.limitedSearch().");
        if ( VERBOSE ) System.out.println("If you have RetrievalWare installed, ensure that installed.properties Windchill.EnterpriseSearch=true.");
	    if ( VERBOSE ) System.out.println("IntegratedSearchTask.limitedSearch() executing database search...");
	    if ( VERBOSE ) {
		    	System.out.println("Vector classnames:        " + classnames.toString());
	        	System.out.println("Hashtable criteria:       " + criteria.toString());
	        	System.out.println("String keyword - (null?): " + keyword);
		    	System.out.println("Vector displayAttributes: " + displayAttributes.toString());
		    	System.out.println("Vector sortKeys:          " + sortKeys.toString());
        }
        queryListResult = DatabaseSearch.limitedDatabaseSearch(classnames, 	    // Picked up from search.properties 
				criteria,            	// Picked up from search.properties 
				displayAttributes,
				sortKeys,
                    		pageOffset,
                    		groupSize,
                    		searchFilter,
                    		ids,
                    		locale
		    );
        if(queryListResult == null) {
            clearSession();
            setTotalSize(0);
        } else {
            // The order matters for the same reason as in search: setSessionID resets the total,
            // so the total is set after it.
            setSessionID(queryListResult.getSessionId());
            setTotalSize(queryListResult.getTotalSize());
        }
        if ( VERBOSE ) {
    		System.out.println("Returning search results...");
		    	System.out.println("Vector classnames:        " + classnames.toString());
	        	System.out.println("Hashtable criteria:       " + criteria.toString());
	        	System.out.println("String keyword - (null?): " + keyword);
		    	System.out.println("Vector displayAttributes: " + displayAttributes.toString());
		    	System.out.println("Vector sortKeys:          " + sortKeys.toString());
       }
	    return queryListResult;
    }



    private boolean readVersion370195019037927015L(ObjectInput input, long version, boolean ignoreSuper) throws IOException, ClassNotFoundException
    {
        // The two fields are read in the order writeExternal wrote them.
        sessionID = input.readLong();
        totalSize = input.readInt();
        return true;
    }


  private void setTotalSize(int totalSize) {
    this.totalSize = totalSize;
  }

  private void setSessionID(long sessionID) {
    // Setting the id already held is a no-op, so clearSession with no open session neither closes
    // anything nor resets the total.
    if (this.sessionID == sessionID) {
      return;
    }

    setTotalSize(NO_TOTALSIZE);
    // Failures while closing the old session are ignored, so the new id is always stored.
    if (this.sessionID != NO_SESSION) {
      try {
        PagingSessionHelper.closePagingSession( getSessionID() );
      } catch (WTException e)
        {} // no-op
    }
    this.sessionID = sessionID;
  }

     
  /**
   * Builds the list of class names to search: each given class's name, and then the names of its
   * descendants, keeping only persistable classes. For example, a class A with a persistable
   * descendant B and a non-persistable descendant C gives [A, B].
   */
  private Vector getClassList( Vector classes )
  	throws WTException
  {
      int count = classes.size(); 
      Vector list = new Vector( count ); 
      for( int ii=0; ii < count; ii++ ) {
          ClassInfo classinfo = null;
          try {
            // A class that introspection cannot describe stops the whole call with WTException
            // "70", which names that class.
            classinfo = WTIntrospector.getClassInfo( (Class)classes.elementAt( ii ) );
          } catch( WTIntrospectionException wte ) {
            Object[] args = new Object[1];
            args[0] = ((Class)classes.elementAt( ii )).toString();
            throw new WTException( wte, RESOURCE, "70", args);
          }
  
          // A non-persistable class is left out of the list, but its descendants are still
          // examined below.
          if( classinfo.isPersistable()) {
  	 if( VERBOSE ) System.out.println("The classes for Class = " + classinfo.getClassname() );
              list.add( classinfo.getClassname());    
          } else {
  	 if( VERBOSE ) System.out.println("The classes for (Drop class = " + classinfo.getClassname() + ")" );
          }
  
          ClassInfo[] infos = classinfo.getDescendentInfos();
          for( int jj=0; jj < infos.length; jj++ ) {
          	if ( infos[jj].isPersistable() ) {
              	if ( VERBOSE ) System.out.println("  class = " + infos[jj].getClassname() );
              	list.add( infos[jj].getClassname());
      	} else {
          		if ( VERBOSE ) System.out.println("  (drop class = " + infos[jj].getClassname() + ")" );
          	}    
          } 
      }
      return list;   
  }

}

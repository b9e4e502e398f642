package wt.ufid;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.StatementSpec;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompositeQuerySpec;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.services.ManagerServiceFactory;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.ufid.delegates.UfidDelegate;
import wt.ufid.delegates.UfidStoreDelegate;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.uuid.BasicUuidGenerator;
import wt.util.uuid.UuidGeneratorCreationException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;

public class FederatableServerHelper
{
    /**
     * Resource bundle name used by every keyed UfidException built in this class; the short keys
     * passed alongside it select the message in that bundle.
     */
    private static final String RESOURCE = "wt.ufid.ufidResource";
    private static final String CLASSNAME = FederatableServerHelper.class.getName();
    /**
     * Package-visible so the nested utility classes log through it as well; the static initializer
     * below may raise its level to DEBUG when the verbose property is set.
     */
    static final Logger logger = Logger.getLogger(FederatableServerHelper.class);

    /**
     * Resolved once during class initialization from the default ManagerServiceFactory; the helper
     * uses it to read ufids, to map Ufids to remote object id strings and to delete ufid records.
     */
    public final static UfidSrvService service = (UfidSrvService)ManagerServiceFactory.getDefault().getManager(UfidSrvService.class);

    /**
     * Assigned only in the static initializer from the wt.ufid.verbose property, defaulting to
     * false when the property is absent.
     */
    private static final boolean VERBOSE;


    /**
     * Retry count handed, together with SLEEPTIME, to the per-row lock taken before a single owner
     * link row is removed in deleteReference and deleteORLO.
     */
    protected static final int NRETRIES = 10;

    /**
     * Wait value handed with NRETRIES to that same lock call; how it is interpreted is up to the
     * lock method.
     */
    protected static final int SLEEPTIME = 2;

    /**
     * Runs once at class load; because VERBOSE is final it must be assigned here, and any failure
     * reading local properties is rethrown as ExceptionInInitializerError, so the class fails to
     * load instead of running with an unset flag.
     */
    static
    {
        try
        {
            WTProperties properties = WTProperties.getLocalProperties();
            VERBOSE = properties.getProperty("wt.ufid.verbose", false);

            if( VERBOSE )
            {
                // Forcing the level only when DEBUG is not already enabled keeps any configured
                // level that already lets debug output through.
                if (!logger.isDebugEnabled())
                {
                    logger.setLevel(Level.DEBUG);
                }
            }

        }
         catch(Throwable t)
         {
             logger.error("StandartUfidSrvService: Error reading wt.ufid.* properties");
             t.printStackTrace(System.err);
             throw new ExceptionInInitializerError(t);
         }
    }

    /**
     * tells you if an object on the local server is locally owned
     * @param  obj - the object to check
     * @return boolean - whether the object is locally owned
     * @exception UfidException - wrapper for any other exception
     **/

    public static boolean isLocallyOwned( Federatable obj )
    throws UfidException
    {
        try
        {
            // Wraps the single object so the batch lookup can be reused; an empty result means no
            // non-local owner was found, which counts as locally owned, exactly one entry means
            // remote, and any larger count is treated as inconsistent ownership data and raised as
            // key 1 with the object's identity text.
            WTHashSet hashSet = new WTHashSet();
            hashSet.add(obj);
            WTCollection remoteObj = getRemotelyOwnedAmong(hashSet);

            if( remoteObj.size()==0 )
            {
                return true;
            }
            else if( remoteObj.size()==1 )
            {
                return false;
            }
            else
            {
                Object args[] = { getObjectIdInfoForErrorMsg( obj ) };
                throw generateWrappedUIException(new UfidException(RESOURCE, "1", args), obj );
            }
        }
        catch( WTException wte )
        {
            // Checked failures from the lookup are logged and rewrapped, so they reach callers as
            // UfidException.
            logger.error( wte.getMessage() );
            throw new UfidException( wte );
        }
    }

    /**
     * checks if a repository exists in the database
     * @param  reposToFind - the repository object we are searching for
     * @return boolean whether it is on the server or not
     * @exception UfidException - wrapper for any other exception
     **/

    public static boolean knownRepository( Repository reposToFind ) throws UfidException
    {
        // False only when the guid is in neither the cache nor the database; a database hit is
        // cached through ReposCache.put, whose entries appear once its own transaction commits, so
        // a later call for the same guid can skip the query.
        boolean result = false;

        try
        {
            if( ReposCache.get( reposToFind.getGuid() ) != null )
            {
                result = true;
            }
            else
            {
                Repository foundOnDB = getRepositoryFromDB( reposToFind.getGuid() );

                if( foundOnDB != null )
                {
                    ReposCache.put( foundOnDB );
                    result = true;
                }
            }
        }
        catch( WTException ufe )
        {
            throw new UfidException( ufe );
        }

        return result;
    }

    /**
     * queries the server for an existing repository with the given guid
     * @param guid - guid of the repository to find
     * @return Repository - null unless exists
     * @exception UfidException - wrapper for any other exception
     **/

    public static Repository getRepository( String guid )
    throws UfidException
    {
        Repository reposFound        = null;

        // A null guid short-circuits to null without touching the cache or the database.
        if( guid == null )
        {
            return null;
        }
        QueryResult foundRepos       = null;

        try
        {
            // Cache first by guid, then a guid query that raises key 2 when several rows share the
            // guid; a miss in both returns null and nothing is cached.
            reposFound = ReposCache.get( guid );

            if( reposFound == null )
            {
                reposFound = getRepositoryFromDB( guid );

                if( reposFound != null )
                {
                    ReposCache.put( reposFound );
                }
            }
        }
        catch( WTException wte )
        {
            throw new UfidException( wte );
        }

        return reposFound;
    }

    /**
     * ReposCache.put stores each repository under both its guid and its ObjectIdentifier, which
     * lets this identifier lookup hit entries that were cached after guid lookups.
     */
    public static Repository getRepository( ObjectIdentifier ufidReposOID )
    throws UfidException
    {
        Repository reposFound        = null;

        QueryResult foundRepos       = null;

        try
        {
            reposFound = ReposCache.get( ufidReposOID );

            if( reposFound == null )
            {
                // On a cache miss the identifier is resolved through an ObjectReference, and the
                // loaded repository is cached for later lookups by either key.
                reposFound = (Repository) ObjectReference.newObjectReference( ufidReposOID ).getObject();

                if( reposFound != null )
                {
                    ReposCache.put( reposFound );
                }
            }
        }
        catch( WTException wte )
        {
            throw new UfidException( wte );
        }

        return reposFound;
    }

    /**
     * On first use ReposCache.getLocal queries for the row flagged local and, if there is none,
     * creates and inserts one, so this call can write to the database; later calls return the
     * memoized instance.
     */
    public static Repository getLocalRepository()
    throws UfidException
    {
        Repository result = null;

        try
        {
            result = ReposCache.getLocal();
        }
        catch( WTException wte )
        {
            throw new UfidException( wte );
        }

        return result;
    }

    public static Repository getOwningRepository( Federatable object ) throws UfidException
    {
        // Defaults ufidQuery to true; the flag is only passed through to the delegate.
        return getOwningRepository( object, true );
    }

    public static Repository getOwningRepository( Federatable object,
                                                  boolean ufidQuery ) throws UfidException
    {
        // The delegate is looked up for UfidDelegate under the "POST_STORE" selector with the
        // object as context, so the way the owner is found can differ by object type.
        UfidStoreDelegate storeDel = (UfidStoreDelegate)DefaultServiceProvider.getService( UfidDelegate.class, "POST_STORE", object );
        return storeDel.getOwningRepository( object, ufidQuery );
    }

    public static WTValuedMap getOwningRepositories( WTCollection objects, boolean ufidQuery ) throws UfidException
    {
        try {
            Iterator iter = objects.persistableIterator();
            // An empty collection yields null rather than an empty map, so callers must test for
            // null.
            if( !iter.hasNext() )
            {
                return null;
            }

            // The delegate is chosen from the first persistable only and then answers for the
            // whole collection, so a collection of mixed types is handled entirely by that one
            // delegate.
            UfidStoreDelegate storeDel = (UfidStoreDelegate)DefaultServiceProvider.getService( UfidDelegate.class, "POST_STORE", iter.next() );
            return storeDel.getOwningRepositories( objects, ufidQuery );
        }
        catch( WTException wte )
        {
            throw new UfidException( wte );
        }
    }

    /**
     * tells you if a ufid belongs to the local repository
     * @param  ufid - the ufid to check
     * @return boolean - whether the ufid's guid is the local repository's guid
     * @exception UfidException - wrapper for any other exception
     **/

    public static boolean isLocalRepository( Ufid ufid ) throws UfidException
    {
        // Compares the ufid's guid with the local repository's guid; fetching the local repository
        // may create it on first use.
        Repository local = getLocalRepository();
        return ufid.getGuid().equals( local.getGuid() );
    }

    /**
     * tells you if the ufid of an object belongs to the local repository
     * @param  obj - the object to check
     * @return boolean - whether the object's ufid belongs to the local repository
     * @exception UfidException - wrapper for any other exception
     **/

    public static boolean isLocalRepository( Federatable obj ) throws UfidException
    {
        // Reads the object's ufid through the service and then applies the guid comparison above.
        Ufid ufid = service.getUfid(obj);
        return isLocalRepository( ufid );
    }

    /**
     * Causes a federatable object to be remotely owned by the supplied Repository.
     * @param obj - the object to make remote
     * @param owningRepository - the repository to store it for
     * @exception UfidException - wrapper for any other exception
     **/

    public static void makeObjectRemote( Federatable obj, Repository owningRepository )
    throws UfidException
    {
        //an object that is already remote can't be made remote again
        boolean assigned = isLocallyOwned( obj );

        // Only locally owned objects may gain an owner link; an object that is already remote is
        // rejected with key 6 instead of being reassigned, which replaceOwningRepository handles.
        if( assigned )
        {
            // The reference is set to null right after commit, so the finally block rolls back
            // only when start, the link creation or the commit threw; the same pattern recurs
            // throughout this class.
            Transaction tran = new Transaction();
            try
            {
                tran.start();
                // createReference opens its own transaction nested in this one; it raises key 8
                // for Iterated objects and key 7 if a different owner is already recorded.
                OwnerRepositoryUtil.createReference( obj, owningRepository );
                tran.commit();
                tran = null;
            }
            catch( WTException wte )
            {
                throw new UfidException( wte );
            }
            finally
            {
                if( tran!=null )
                {
                    tran.rollback();
                }
            }
        }
        else
        {
            Object args[] = { getObjectIdInfoForErrorMsg( obj ) };
            throw generateWrappedUIException(new UfidException(RESOURCE, "6", args), obj );
        }
    }

    /**
     * Batch variant: keys that are already remotely owned are skipped without error, unlike the
     * single-object method, and only the locally owned keys are handed on to receive links.
     */
    public static void makeObjectRemote( HashMap<Federatable, Repository> objects ) throws UfidException
    {
        Transaction tran = new Transaction();
        try
        {
            WTHashSet hashset  = new WTHashSet(objects.keySet());
            WTCollection locallyOwnedSet = getLocallyOwnedAmong(hashset);

            // getLocallyOwnedAmong returns null for an empty input, hence the null test; when
            // nothing is locally owned no transaction is started.
            if( locallyOwnedSet != null && locallyOwnedSet.size()>0 )
            {
                tran.start();
                OwnerRepositoryUtil.createReference( objects, locallyOwnedSet );
                tran.commit();
                tran = null;
            }
        }
        catch( WTException wte )
        {
            throw new UfidException( wte );
        }
        finally
        {
            if( tran!=null )
            {
                tran.rollback();
            }
        }
    }

    /**
     * The supplied object is now locally owned.
     * @param obj - the object to make local
     * @exception UfidException - wrapper for any other exception
     **/

    public static void makeObjectLocal( Federatable obj )
    throws UfidException
    {
        //if it's already local do nothing
        boolean assigned = isLocallyOwned( obj );

        // Only remotely owned objects are touched. deleteReference refuses Iterated objects with
        // key 8, so a remote iteration fails here; makeObjectsLocal is the path that handles
        // iterations.
        if( !assigned )
        {
            Transaction tran = new Transaction();
            try
            {
                tran.start();
                OwnerRepositoryUtil.deleteReference( obj );
                tran.commit();
                tran = null;
            }
            catch( WTException wte )
            {
                throw new UfidException( wte );
            }
            finally
            {
                if( tran!=null )
                {
                    tran.rollback();
                }
            }
        }
    }

    /**
     * Collects the remotely owned members, adds every iteration of each remote master among them,
     * and removes the owner links for that whole set in one transaction; WTException is not
     * wrapped here, so it reaches the caller unchanged.
     */
    public static void makeObjectsLocal( WTHashSet objects ) throws WTException
    {
        WTCollection remoteObjects = getRemotelyOwnedAmong( objects );
        logger.debug("Initial remoteObjects size :" + remoteObjects.size());
        // Only Mastered members gain iterations: for a remote master M with iterations A.1 and
        // A.2, both are added, so deleteReferences also clears their owning repository and passes
        // them to the delegate.
        WTCollection revised = remoteObjects.subCollection( Mastered.class );

        QueryResult otherElements = VersionControlHelper.service.allIterationsOf( revised, false );
        logger.debug("*****************************************************************");
        logger.debug("Iterations of Master Objects");
        logger.debug(" the number of elements returned " + otherElements.size());
        while( otherElements.hasMoreElements() )
        {
            Object obj = otherElements.nextElement();
            logger.debug(obj.toString());
            remoteObjects.add(obj);
        }
        logger.debug("*****************************************************************");
        logger.debug(" Final remoteObjects size :" + remoteObjects.size());
        // Skipping the transaction when nothing is remote matters, because deleteReferences raises
        // key 11 when its owner query finds no link rows.
        if( remoteObjects.size()>0 )
        {
            Transaction tran = new Transaction();
            try
            {
                tran.start();
                OwnerRepositoryUtil.deleteReferences( remoteObjects );
                tran.commit();
                tran = null;
            }
            finally
            {
                if( tran!=null )
                {
                    tran.rollback();
                }
            }
        }
    }

    public static void replaceOwningRepository( Federatable obj, Repository newOwningRepository )
    throws UfidException
    {
        Transaction tran = new Transaction();
        // Locally owned objects are left as they are without error; for remote ones
        // replaceReference checks ownership again, refuses Iterated objects with key 8 and changes
        // the link only when the recorded owner differs from the new one.
        boolean assigned = isLocallyOwned( obj );

        if( !assigned )
        {
            try
            {
                tran.start();
                OwnerRepositoryUtil.replaceReference( obj, newOwningRepository );
                tran.commit();
                tran = null;
            }
            catch( WTException wte )
            {
                throw new UfidException( wte );
            }
            finally
            {
                if( tran!=null )
                {
                    tran.rollback();
                }
            }
        }
    }

    /**
     * takes in a collection of objects, returns only those that are locally owned
     * uses no transactions
     * @param  collection - a collection of objects to check
     * @return WTCollection - those objects that are locally owned
     * @exception WTException - wrapper for any other exception
     **/

    public static WTCollection getLocallyOwnedAmong( WTCollection collection )
    throws WTException
    {
        // Returns null for a null or empty input, otherwise a new list holding the input minus its
        // remote members; for input A, B, C with B remote the result holds A and C.
        WTArrayList locallyOwned = null;

        if( collection != null && collection.size()>0 )
        {
            //seed the return collection with the input collection

            locallyOwned = new WTArrayList( collection );

            //select out those collection members that
            //are remotely owned

            WTCollection nonLocallyOwned = getRemotelyOwnedAmong( collection );

            //remove those that are remotely owned from the collection

            if( nonLocallyOwned != null && nonLocallyOwned.size()>0 )
            {
                locallyOwned.removeAll( nonLocallyOwned );
            }
        }

        return locallyOwned;
    }

    /**
     * takes in a collection of objects, returns only those that are remotely owned
     * uses no transactions
     * @param  collection - a collection of objects to check
     * @return WTCollection - those objects that are remotely owned
     * @exception WTException - wrapper for any other exception
     **/

    public static WTCollection getRemotelyOwnedAmong( WTCollection collection )
    throws WTException
    {
        // Non-iterated federatables are checked by their own ids and iterated ones through their
        // masters; members that are not Federatable never reach the result, and an empty input
        // returns null.
        WTArrayList nonLocalObjects = null;

        // Working on a fresh list keeps the later subCollection and removeAll calls away from the
        // caller's collection.
        WTCollection remoteObjListForIteratedObjs = new WTArrayList();
        remoteObjListForIteratedObjs.addAll( collection );

        logger.debug("*****************************************************************");
        logger.debug("Remote Obejcts Returned ");

        if( remoteObjListForIteratedObjs != null && remoteObjListForIteratedObjs.size()>0 )
        {
            Iterator iter;

            //select out just the versioned collection members
            WTCollection federatables = remoteObjListForIteratedObjs.subCollection( Federatable.class );
            WTCollection versioned = federatables.subCollection( Iterated.class );
            logger.debug("  IteratedFedSet :" + versioned );

            nonLocalObjects = new WTArrayList();

            if( versioned != null && versioned.size()>0 )
            {
                //put them in the hash map with their master
                iter = versioned.persistableIterator();
                // Groups the input iterations by master, so one owner row for master M can be
                // expanded back into every input iteration of M.
                WTKeyedMap revisableMap = new WTKeyedHashMap();

                while( iter!=null && iter.hasNext() )
                {
                    Iterated version = (Iterated)iter.next();
                    Mastered master = version.getMaster();
                    WTSet iterations = (WTSet)revisableMap.get( master );

                    // A missing or empty set both get a fresh set registered for the master before
                    // the iteration is added.
                    if( iterations==null || iterations.size()==0 )
                    {
                        iterations = new WTHashSet();
                        revisableMap.put( master, iterations );
                    }

                    iterations.add( version );
                }

                //query by the masters of the iterated members

                QuerySpec nonLocal = OwnerRepositoryUtil.getOwnerQuerySpec( (WTCollection) revisableMap.keySet() );
                // One IN query over all master ids; each returned link row names a master and its
                // owning repository.
                QueryResult qR = PersistenceServerHelper.manager.query( nonLocal );

                while( qR.hasMoreElements() )
                {
                    // A master owned by a non-local repository contributes all of its input
                    // iterations in this pass, not the master itself; for example iterations A.1
                    // and A.2 of master M, with M linked to remote R, both land in the result.
                    OwningRepositoryLocalObject owners = (OwningRepositoryLocalObject)qR.nextElement();
                    Federatable master = owners.getLocalObject();

                    if (!owners.getOwningRepository().isLocal())
                    {
                        nonLocalObjects.addAll( (WTSet)revisableMap.get( master ) );
                    }
                }
            }

            //query by everything that isn't iterated

            federatables.removeAll( Iterated.class, true );

            logger.debug(" Non versioned or iterated obejcts " + federatables );
            // What remains are the federatables that are not Iterated, such as masters passed in
            // directly; these are matched by their own ids.
            if( federatables != null && federatables.size()>0 )
            {
                QuerySpec nonLocal = OwnerRepositoryUtil.getOwnerQuerySpec( federatables );
                QueryResult qR = PersistenceServerHelper.manager.query( nonLocal );

                while( qR.hasMoreElements() )
                {
                    OwningRepositoryLocalObject owners = (OwningRepositoryLocalObject)qR.nextElement();
                    Federatable nonLocalObj = owners.getLocalObject();

                    // A link row that points at the local repository does not make the object
                    // remote.
                    if (!owners.getOwningRepository().isLocal())
                    {
                        logger.debug(nonLocalObj.toString());
                        nonLocalObjects.add( nonLocalObj );
                    }
                }
            }

        }
        logger.debug("*****************************************************************");
        return nonLocalObjects;
    }

    /**
     * This class keeps the repositories that are known and persisted
     **/

    public static class RepositoryCache extends CacheManager
    {
        /**
         * Adds no behaviour to CacheManager; the constructor only declares RemoteException, which
         * ReposCache turns into WTException.
         */
        public RepositoryCache() throws RemoteException
        {
        }
    } // class RepositoryCache

    /**
     * Static holder for the lazily built cache and the memoized local repository; the outer
     * class's repository lookups go through it before querying the database.
     */
    private static class ReposCache
    {
        private static RepositoryCache _repositoryCache = null;
        private static Repository _localRepository = null;

        /**
         * Builds the cache on first use and reuses it afterwards.
         */
        private static RepositoryCache getCache() throws WTException
        {
            if( _repositoryCache == null )
            {
                try
                {
                    _repositoryCache = new RepositoryCache();
                }
                catch( RemoteException re )
                {
                    throw new WTException( re );
                }
            }

            return _repositoryCache;
        }

        /**
         * The first call looks for the row flagged local and, when none exists, creates one with a
         * new guid through RepositoryUtil; the result is kept for the life of the class and also
         * cached by guid and identifier.
         */
        public static Repository getLocal() throws WTException
        {
            if( _localRepository == null )
            {
                Repository local = queryForLocalRepository();

                if( local == null )
                {
                    //no local repository in db, therefore going to add one
                    local = RepositoryUtil.createLocalRepositoryReference();
                }

                _localRepository = local;
                put( _localRepository );
            }

            return _localRepository;
        }

        /**
         * Caches a repository only when the transaction opened here commits, through a listener;
         * on rollback the listener removes both keys instead. A repository that is not yet
         * persistent is swapped for the stored row with the same guid, so the cached object is the
         * stored one and has an ObjectIdentifier to key on.
         */
        public static void put( final Repository _repos ) throws WTException
        {
            if (logger.isDebugEnabled())
    		{
    			logger.debug("ReposCache put : " + _repos);
    		}
            Transaction tran = new Transaction();

            try
            {
                tran.start();

                // the cached repository must be the one stored in the database
                final Repository final_repos ;

                if(PersistenceHelper.isPersistent(_repos))
                {	
                	final_repos = _repos ;
                }
                else
                {
                	final_repos = getRepositoryFromDB(_repos.getGuid());
                }
                
                // cache the repository once the transaction commits
                tran.addTransactionListener(new TransactionListener()
                {

                    // Stores the repository under its guid and its ObjectIdentifier so both get
                    // methods find it; a failure here is only logged and not rethrown.
                    public void notifyCommit()
                    {
                    	if (logger.isDebugEnabled())
                		{
                			logger.debug("ReposCache put notifyCommit: " + final_repos);
                		}
                    	try
                    	{
                    		// When the entity is committed , put it in cache
                    		ReposCache.getCache().put( final_repos.getGuid(), final_repos );
                    	
                    		ReposCache.getCache().put( 
                    				PersistenceHelper.getObjectIdentifier(final_repos),final_repos);
                    	} catch (WTException e)
                    	{
                    		logger.error("ReposCache put notifyCommit :: EXCEPTION in adding repoitory to cache :: " + final_repos);
                    		e.printStackTrace();
                    	}

                    }

                    // Rolling back removes both keys, which also drops any entry an earlier put
                    // left for the same repository.
                    public void notifyRollback()
                    {
                    	if (logger.isDebugEnabled())
                		{
                			logger.debug("ReposCache put notifyRollback: " + final_repos);
                		}

                    	try
                    	{
							ReposCache.remove(final_repos);
						} catch (WTException e)
                    	{
							e.printStackTrace();
						}
                    }
                });

                tran.commit();
                tran = null;


            }
            finally
            {
                if( tran!=null )
                {
                    tran.rollback();
                }
            }


        }

        /**
         * Returns null on a miss; the value is cast to Repository, so only repositories may be
         * stored under guid keys.
         */
        public static Repository get( String guid ) throws WTException
        {
            if (logger.isDebugEnabled())
			{
				logger.debug("ReposCache get by guid : " + guid);
			}

            return (Repository)getCache().get( guid );
        }

        /**
         * Identifier-keyed lookup; entries under these keys are written by put's commit listener.
         */
        public static Repository get( ObjectIdentifier oid ) throws WTException
        {
            if (logger.isDebugEnabled())
			{
				logger.debug("ReposCache get by OID : " + oid);
			}

            return (Repository)getCache().get( oid );
        }
        
        /**
         * Removes both keys written by put; the repository needs an ObjectIdentifier to build the
         * second key.
         */
        public static void remove( Repository _repos ) throws WTException
        {
            if (logger.isDebugEnabled())
			{
				logger.debug("ReposCache remove: " + _repos);
			}
            getCache().remove( _repos.getGuid() );
            getCache().remove( PersistenceHelper.getObjectIdentifier(_repos) );
        }
    }

    ///////////////////
    /**
     * deletes the ufid of the given object
     * @param  obj - the object whose ufid is deleted
     * @exception UfidException - wrapper for any other exception
     **/

    @Deprecated
    public static void deleteUfid( Federatable obj )
    throws UfidException
    {
        // Delegates directly to the service.
        service.deleteUfid( obj );
    }

    ///////////////////
    /**
     * finds corresponding objects that are persisted locally
     * uses no transactions
     * @param  ufids - a vector of ufids
     * @return QueryResult - the found objects
     * @exception UfidException - wrapper for any other exception
     **/

    public static QueryResult findCorrespondingObjects( Vector<Ufid> ufids )
    throws UfidException
    {
        // Builds one subquery per repository of the given ufids and runs them together; each
        // result row holds a RemoteObjectInfo plus the matching remoteObjectId string, which lets
        // callers pair rows with ufids, and ufids for which the service has no remote object id
        // contribute nothing.
        try
        {
            StatementSpec query = RemoteObjectUtil.correspondingQuerySpec( ufids );

            return PersistenceHelper.manager.find( query );
        }
        catch( WTException wte )
        {
            wte.printStackTrace();
            throw new UfidException( wte );
        }
    }

    /**
     * Finds all Referenced Owners for the Collection Passed in
     * @param  collection - collection to match up to Owning Repository
     * @return WTSet of Ref Owners
     * @exception UfidException - wrapper for any other exception
     **/

    public static WTSet getOwners( WTCollection collection ) throws UfidException
    {
        // Returns the OwningRepositoryLocalObject link rows for the collection, not the
        // repositories; objects without a link simply have no entry.
        return OwnerRepositoryUtil.queryOwnersRef( collection );
    }

    public static Repository queryOwningRepository( Federatable obj )
    throws UfidException
    {
        try
        {
            // Navigates from the object over the owningRepository role of the owner link class;
            // several results mean conflicting owner links and raise key 1, and no result returns
            // null, meaning no owner is recorded.
            QueryResult qr = PersistenceHelper.manager.navigate( obj, "owningRepository", OwningRepositoryLocalObject.class, true );
            if( qr.size()>1 )
            {
                Object args[] = { getObjectIdInfoForErrorMsg( obj ) };
                throw generateWrappedUIException(new UfidException(RESOURCE, "1", args), obj );
            }
            else if( qr.size()==1 )
            {
                return (Repository) qr.nextElement();
            }
            else
            {
                return null;
            }
        }
        catch( WTException we )
        {
            throw new UfidException( we );
        }
    }

    public static WTValuedMap queryOwningRepositories( WTCollection collection ) throws UfidException
    {
        // Keys each found repository by the owned object's ObjectIdentifier, rebuilt from the id
        // and class name columns of the row; objects without a link are absent from the map.
        WTValuedMap result = new WTValuedHashMap();

        try
        {
            QuerySpec qSpec = RepositoryUtil.repositoryQuerySpec( collection );
            QueryResult qResult = PersistenceHelper.manager.find( qSpec );
            // More rows than input objects means some ids matched more than one owner link, which
            // is reported as key 12.
            if( qResult.size()>collection.size() )
            {
                Object args [] = {};
                throw generateWrappedUIException(new UfidException(RESOURCE, "12", args));
            }

            while( qResult.hasMoreElements() )
            {
                // Column order follows repositoryQuerySpec(WTCollection): the Repository, then the
                // roleB id as a BigDecimal, then the roleB class name; a row (R, 101, class C)
                // becomes the entry ObjectIdentifier(C, 101) to R.
                Object thisResult[] = (Object [])qResult.nextElement();
                Repository reposRef = (Repository) thisResult[0];
                long objectId = ((BigDecimal) thisResult[1]).longValue();
                String className = (String) thisResult[2];

                try
                {
                    result.put( ObjectIdentifier.newObjectIdentifier( Class.forName( className ), objectId ), reposRef );
                }
                catch (ClassNotFoundException e)
                {
                    // A class name that cannot be loaded only skips that row; the rest of the map
                    // is still filled.
                    e.printStackTrace();
                }

            }
        }
        catch( WTException wte )
        {
            throw new UfidException( wte );
        }

        return result;
    }

    ///////////////////////////////////
    /**
     * This class is for internal use only
     **/

    protected final static class RepositoryUtil
    {
        /**
         * Host name read from wt.rmi.server.hostname; it becomes the third argument of
         * Repository.newRepository when the local repository is created.
         */
        private static final String DOMAIN;

        /**
         * As in the outer class, a failure to read properties aborts class initialization with
         * ExceptionInInitializerError.
         */
        static
        {
            try
            {
                WTProperties uuidProps = WTProperties.getLocalProperties();
                DOMAIN = uuidProps.getProperty("wt.rmi.server.hostname");
            }
            catch( Throwable t )
            {
                logger.error("FederatableServerHelper: Error reading wt.rmi.server.hostname property");
                t.printStackTrace(System.err);
                throw new ExceptionInInitializerError(t);
            }
        }

        public static final QuerySpec byGuidQuerySpec( String guid )
        throws WTException
        {
            // Matches every Repository row with the given guid; getRepositoryFromDB treats more
            // than one match as corrupted data.
            Class queryClass = (Class)Repository.class;
            QuerySpec query = new QuerySpec( queryClass );
            query.appendWhere( new SearchCondition( queryClass,
                                                    "guid",
                                                    SearchCondition.EQUAL,
                                                    guid ) );

            return query;
        }

        public static final QuerySpec isLocalQuerySpec()
        throws WTException
        {
            // Selects every Repository row whose local flag is true; queryForLocalRepository
            // accepts at most one.
            Class queryClass = (Class)Repository.class;
            QuerySpec query = new QuerySpec( queryClass );

            query.appendWhere( new SearchCondition( queryClass, "local", SearchCondition.IS_TRUE ) );
            return query;
        }

        /**
         * Matches on the locality flag of the given repository and, when its guid is non-empty, on
         * the guid as well; with a null or empty guid every repository of the same locality
         * matches.
         */
        public static final QuerySpec repositoryQuerySpec( Repository repos )
        throws WTException
        {
            Class queryClass = (Class)Repository.class;
            QuerySpec query = new QuerySpec( queryClass );

            //query for it by locality

            query.appendWhere( new SearchCondition( queryClass,
                                                    "local",
                                                    repos.isLocal() ? SearchCondition.IS_TRUE : SearchCondition.IS_FALSE ) );

            //query for it by guid

            String guid = repos.getGuid();

            if( guid!=null && guid.length()>0 )
            {
                query.appendAnd();
                query.appendWhere( new SearchCondition( queryClass,
					                                    "guid",
				                                        SearchCondition.EQUAL,
					                                    guid ) );
            }

            return query;
        }

        /**
         * Joins Repository to the owner link on repository id equal to roleA id and keeps links
         * whose roleB id is among the collection's ids; only the Repository is selected as an
         * object, followed by the roleB id and class name, the order queryOwningRepositories
         * reads.
         */
        public static final QuerySpec repositoryQuerySpec( WTCollection aCollection )
        throws WTException
        {
            Class queryClass = (Class)Repository.class;
            long[] oids = aCollection.toIdArray();

            QuerySpec iterDefQuery = new QuerySpec();

            int reposIdx = iterDefQuery.appendClassList( queryClass, true );
            int ownerIdx = iterDefQuery.appendClassList( (Class)OwningRepositoryLocalObject.class, false );
            iterDefQuery.appendSelectAttribute( "roleBObjectRef.key.id", ownerIdx, false );
            iterDefQuery.appendSelectAttribute( "roleBObjectRef.key.classname", ownerIdx, false );

            iterDefQuery.appendWhere( new SearchCondition( new ClassAttribute( queryClass, "thePersistInfo.theObjectIdentifier.id" ),
                                                           SearchCondition.EQUAL,
                                                           new ClassAttribute( (Class)OwningRepositoryLocalObject.class, "roleAObjectRef.key.id" ) ),
                                      new int[] { reposIdx, ownerIdx } );

            iterDefQuery.appendAnd();

            iterDefQuery.appendWhere( new SearchCondition( new ClassAttribute( (Class)OwningRepositoryLocalObject.class, "roleBObjectRef.key.id" ),
                                                           SearchCondition.IN,
                                                           new ArrayExpression( oids ) ), new int[]{ownerIdx} );

            return iterDefQuery;
        }

        /**
         * Inserts unconditionally in its own transaction; unlike createRepository it neither
         * checks for an existing row nor caches the result.
         */
        public static final void persistRepository( Repository fixRepos )
        throws UfidException
        {
            Transaction tran = new Transaction();
            try
            {
                tran.start();
                PersistenceServerHelper.manager.insert( fixRepos );
                tran.commit();
                tran = null;
            }
            catch( WTException wte )
            {
                throw new UfidException( wte );
            }
            finally
            {
                if( tran!=null )
                {
                    tran.rollback();
                }
            }
        }


        /**
         * Takes a lock on the Repository class inside the transaction so the existence check and
         * the insert are both done under that lock; whichever branch runs, the persisted
         * repository is handed to ReposCache.put before commit and returned.
         */
        private static final Repository createRepository( Repository toPersist ) throws UfidException

        {
            // Needs to be a transaction to ensure update atomicity
            if (logger.isDebugEnabled())
			{
				logger.debug("Create repository: " + toPersist);
			}

            Repository persisted = null;
            Transaction tran = new Transaction();

            try
            {
                tran.start();
                PersistenceServerHelper.manager.lock("wt.ufid.Repository");

                // A local repository is looked up by the local flag alone, so any stored local row
                // is reused whatever guid toPersist carries; non-local ones are matched by
                // locality and guid.
                if( toPersist.isLocal() )
                {
                    persisted = queryForLocalRepository();
                    logger.debug( "Query for local repository returned <" +
                        ( (persisted != null)
                          ? persisted.debugString()
                          : "null") +
                        ">");
                }
                else
                {
                    persisted = FederatableServerHelper.queryForRepository( toPersist );
                    logger.debug( "Query for non-local repository returned <" +
                                 ( (persisted != null)
                                   ? persisted.debugString()
                                   : "null") +
                                 ">");
                }

                if( persisted == null )
                {
	                // It doesn't exist in the database
	                if (logger.isDebugEnabled())
		    		{
                    	logger.debug("RepositoryUtil.createRepository: " + toPersist.debugString() + "  local: " + toPersist.isLocal());
                    	logger.debug("RepositoryUtil Stack trace:");
		    		}

                    // Will Create the persisted version
                    PersistenceServerHelper.manager.insert( toPersist );

                    // Re-queries after the insert so the returned and cached object is the stored
                    // row found by guid and locality, not the argument.
                    persisted = FederatableServerHelper.queryForRepository( toPersist );

                    // Need to add the persisted Repository to Cache to avoid more DB
                    // lookups.
                    ReposCache.put(persisted);

                    tran.commit();
                    tran = null;
                }
                else
                {
                	// Need to add the persisted Repository to Cache to avoid more DB
                	// lookups
                    ReposCache.put(persisted);

                	tran.commit();
	                tran = null;
                }
            }
            catch( WTException wte )
            {
                throw new UfidException( wte );
            }
            finally
            {
                if( tran!=null )
                {
                    tran.rollback();
                }
            }

            return persisted;
        }

        /**
         * Builds a new local repository with a fresh guid, a fixed name and DOMAIN, then goes
         * through createRepository, which returns an already stored local row instead if one
         * exists, leaving the fresh guid unused.
         */
        private static final Repository createLocalRepositoryReference()
        throws WTException
        {
            //make a repository
            Repository localRepos = null;
            localRepos = Repository.newRepository( newGuidId(), "Windchill", DOMAIN );
            localRepos.makeLocal();
            return createRepository( localRepos );
        }

        /**
         * Each call builds a BasicUuidGenerator; a failure to build it is printed and wrapped in
         * UfidException.
         */
        private static final String newGuidId()
        throws UfidException
        {
            try
            {
                BasicUuidGenerator generator = new BasicUuidGenerator();
                return generator.newId().toString();
            }
            catch( UuidGeneratorCreationException uge )
            {
                uge.printStackTrace();
                throw new UfidException( uge );
            }
        }
    } // inner class RepositoryUtil

    //end repository util

    ///////////////////////////////////
    /**
     * This class is for internal use only
     **/

    protected final static class RemoteObjectIdUtil
    {
        /**
         * The class that the string-based queries below read from.
         */
        final static Class queryClass = RemoteObjectId.class;

        /**
         * Two conditions on the same row: the PREFIX400 function over remoteObjectId must equal
         * the first 400 characters of fingerPrint, or the whole string when shorter, and the full
         * column must equal fingerPrint; for a 650-character value the first test uses characters
         * 0 to 399 and the second all 650.
         */
        public static final QuerySpec byIdQuerySpec( String fingerPrint )
        throws WTException
        {
            SQLFunction sqlFunction = SQLFunction.newSQLFunction( "PREFIX400",
                                                                  new ClassAttribute( (Class)RemoteObjectId.class, "remoteObjectId" ) );

            QuerySpec idQuery = new QuerySpec();
            int idClassIdx = idQuery.appendClassList( queryClass, true );

            // Query based on Prefix to allow proper band searching
        	idQuery.appendWhere( new SearchCondition( sqlFunction,
        			                                  SearchCondition.EQUAL,
        			                                  ConstantExpression.newExpression( fingerPrint.substring(0, Math.min(400, fingerPrint.length())) ) ),
        			                                  new int[] { idClassIdx } );

        	idQuery.appendAnd();

        	// Query based on whole string to allow proper search for larger strings
        	idQuery.appendWhere( new SearchCondition( queryClass, "remoteObjectId", SearchCondition.EQUAL, fingerPrint), new int[] {idClassIdx});

            return idQuery;
        }

        /**
         * Matches only on the PREFIX400 value, comparing it with the ids exactly as given, with
         * neither truncation nor a full-string condition, unlike the single-id query above.
         */
        public static final QuerySpec byremoteIdsQuerySpec(List<String> ids)
        throws WTException
        {
            SQLFunction sqlFunction = SQLFunction.newSQLFunction( "PREFIX400",
                                                                  new ClassAttribute( (Class)RemoteObjectId.class, "remoteObjectId" ) );

            String[] idsArray = ids.toArray(new String[ids.size()]);

            QuerySpec idQuery = new QuerySpec();
            int idClassIdx = idQuery.appendClassList( queryClass, true );

        	idQuery.appendWhere( new SearchCondition( sqlFunction,
        			                                  SearchCondition.IN,
        			                                  new ArrayExpression(idsArray)), new int[] { idClassIdx } );
            return idQuery;
        }

        /**
         * Selects RemoteObjectId rows by their own persistent ids.
         */
        public static final QuerySpec byIdQuerySpec( long ids[] )
        throws WTException
        {
            Class queryClass = (Class)RemoteObjectId.class;

            QuerySpec iterDefQuery = new QuerySpec();

            int reposIdx = iterDefQuery.appendClassList( queryClass, true );

            iterDefQuery.appendWhere( new SearchCondition( new ClassAttribute( queryClass, "thePersistInfo.theObjectIdentifier.id" ),
                                                           SearchCondition.IN,
                                                           new ArrayExpression( ids ) ), new int[]{reposIdx} );

            return iterDefQuery;
        }

    } // inner class RemoteObjectIdUtil

    ///////////////////////////////////
    /**
     * This class is for internal use only
     **/

    protected final static class OwnerRepositoryUtil
    {
        /**
         * Every query in this class reads the owner link class.
         */
        private static final Class queryClass = OwningRepositoryLocalObject.class;

        /**
         * The link column holding the owned object's id; the roleA end holds the owning
         * repository's id.
         */
        private static final String localAttribute = "roleBObjectRef.key.id";

        /**
         * Returns the object's id once if any owner link names it and no row otherwise;
         * setDistinct collapses several links to one row.
         */
        public static final QuerySpec isOwnerQuerySpec( Federatable object )
        throws WTException
        {
            QuerySpec qSpec = new QuerySpec();
            int idx = qSpec.appendClassList( queryClass, false );
            try {
                qSpec.setDistinct(true);
            } catch( WTPropertyVetoException wtpve ) {
                throw new WTException( wtpve );
            }

            qSpec.appendSelect( new ClassAttribute( queryClass, localAttribute ), idx, false );

            qSpec.appendWhere( new SearchCondition( queryClass,
                                                    localAttribute,
                                                    SearchCondition.EQUAL,
                                                    object.getPersistInfo().getObjectIdentifier().getId()) );

            return qSpec;
        }

        /**
         * Returns all link rows whose roleB id is among the collection's ids, one IN condition for
         * the whole collection.
         */
        public static final QuerySpec getOwnerQuerySpec( WTCollection aCollection )
        throws WTException
        {
            // return the owning repository reference for this localObject
            QuerySpec iterDefQuery = new QuerySpec( queryClass );

            long oids[] = aCollection.toIdArray();

            iterDefQuery.appendWhere( new SearchCondition( new ClassAttribute( queryClass, localAttribute ),
                                                           SearchCondition.IN,
                                                           new ArrayExpression( oids ) ) );
            return iterDefQuery;
        }

        /**
         * Single-object form, routed through a one-element set.
         */
        public static final QuerySpec getOwnerQuerySpec( Federatable object )
        throws WTException
        {
            WTCollection aCollection = new WTHashSet();
            aCollection.add( object );
            return getOwnerQuerySpec( aCollection );
        }

        /**
         * Deletes the reference to the parameter Federatable object
         * @param object Federatable object for which reference should be deleted.
         * @throws UfidException
         * @deprecated
         */

        @Deprecated
        public static final void deleteReference( Federatable object )
        throws UfidException
        {
            // Iterated objects are refused with key 8; their ownership is read through their
            // master, as getRemotelyOwnedAmong does.
            if ( object instanceof Iterated )
            {
                throw generateWrappedUIException(new UfidException(RESOURCE, "8", null), object );
            }

            Transaction tran = new Transaction();
            try
            {
                // The lookup runs before the transaction starts; no row raises an error naming the
                // object's identifier, exactly one row is locked with retries and removed, and
                // more than one leaves everything unchanged and returns normally.
                QuerySpec ownerQuerySpec = OwnerRepositoryUtil.getOwnerQuerySpec( object );
                QueryResult qResult = PersistenceHelper.manager.find( ownerQuerySpec );

                if (qResult.size() == 0)
                {
                    throw new UfidException("Request to delete Owner Info for which no owner record was found, ID: " + ((Persistable)object).getPersistInfo().getObjectIdentifier());
                }

                if (qResult.size() == 1)
                {
                    tran.start();

                    Persistable ref = (Persistable)qResult.nextElement();
            		PersistenceServerHelper.manager.lock(ref,NRETRIES,SLEEPTIME);
                    PersistenceServerHelper.manager.remove( ref );
                    if( object.getFederatableInfo()!=null )
                    {
                        // Clearing the in-memory owning repository keeps the object's
                        // FederatableInfo in step with the removed row.
                        object.getFederatableInfo().setOwningRepository( null );
                    }

                    // Call POST_STORE_DELEGATE
                    //object has reference to remote removed should save in remote repos.
                    UfidStoreDelegate storeDel = (UfidStoreDelegate)DefaultServiceProvider.getService( UfidDelegate.class, "POST_STORE", object );
                    WTCollection objectCol = new WTArrayList();
                    objectCol.add(object);
                    // The delegate's postProcess runs inside the same transaction, so a failure
                    // there rolls the removal back as well.
                    storeDel.postProcess(objectCol, "DELETE_REFERENCE");
                    tran.commit();
                }

                // Also nulled when nothing was deleted, so a transaction that never started is not
                // rolled back.
                tran = null;
            }
            catch( WTException wte )
            {
                logger.error( wte.getMessage() );
                throw new UfidException( wte );
            }
            catch( WTPropertyVetoException wtpve )
            {
                logger.error( wtpve.getMessage() );
                throw new UfidException( wtpve );
            }
            finally
            {
                if( tran!=null )
                {
                    tran.rollback();
                }
            }
        }

        /**
         * Removes every owner link naming the object, whatever their number, and clears its owning
         * repository; a null object is ignored, and no delegate is called.
         */
        public static final void deleteORLO( Federatable object )
        throws UfidException
        {
            if( object == null )
            {
                return;
            }

            Transaction tran = null;

            try
            {
                //if a transaction has been started, use that
                //otherwise, create our own
                if( PersistentObjectManager.getPom()!=null && !PersistentObjectManager.getPom().isTransactionActive() )
                {
                    tran = new Transaction();
                }

                QuerySpec ownerQuerySpec = OwnerRepositoryUtil.getOwnerQuerySpec( object );

                WTSet toDelete = new WTHashSet();
                // The find fills the set directly, passed as the result processor, before any
                // transaction is started.
                PersistenceHelper.manager.find( ownerQuerySpec, (ResultProcessor)toDelete);

                if( tran!=null )
                {
                    tran.start();
                }

                Iterator iter = toDelete.persistableIterator();

                while( iter.hasNext() )
                {
                    OwningRepositoryLocalObject ref = (OwningRepositoryLocalObject)iter.next();
                	PersistenceServerHelper.manager.lock(ref,NRETRIES,SLEEPTIME);
                    PersistenceServerHelper.manager.remove( ref );
                }

                if( object.getFederatableInfo()!=null )
                {
                	logger.debug(" **** Deleteing References for :"+ object.toString()) ;
                    object.getFederatableInfo().setOwningRepository( null );
                }

                if( tran!=null )
                {
                    tran.commit();
                }

                tran = null;
            }
            catch( WTException wte )
            {
                logger.error( wte.getMessage() );
                throw new UfidException( wte );
            }
            catch( WTPropertyVetoException wtpve )
            {
                logger.error( wtpve.getMessage() );
                throw new UfidException( wtpve );
            }
            finally
            {
                if( tran!=null )
                {
                    tran.rollback();
                }
            }
        }

        /**
         * Removes the owner links of all given objects in one call after locking the whole link
         * class, clears each object's owning repository, and hands the whole collection to the
         * delegate chosen from its first object with "DELETE_REFERENCE".
         */
        public static final void deleteReferences( WTCollection objects )
        throws UfidException
        {
            Transaction tran = new Transaction();
            try
            {
                // get the owner references of the objects
                QuerySpec ownerQuerySpec = OwnerRepositoryUtil.getOwnerQuerySpec( objects );
                WTSet refs = new WTHashSet();
                PersistenceHelper.manager.find( ownerQuerySpec, (ResultProcessor)refs );

                // Raises key 11 before the transaction starts when no link exists for any of the
                // objects, so callers must pass at least one remotely owned object.
                if( refs.size() == 0 )
                {
                    throw generateWrappedUIException(new UfidException(RESOURCE, "11", null) );
                }

                tran.start();

                // lock the whole owner class
        		PersistenceServerHelper.manager.lock(OwningRepositoryLocalObject.class);
                // delete the query result
                PersistenceServerHelper.manager.remove( refs );

                // set each object's owning repository to null
                Iterator iterator = objects.persistableIterator();
                while( iterator.hasNext() )
                {
                    Federatable obj = (Federatable)iterator.next();

                    if( obj.getFederatableInfo()!=null )
                    {
                        logger.debug(" **** Deleteing References for :"+ obj.toString()) ;
                        obj.getFederatableInfo().setOwningRepository( null );
                    }
                }

                //object has reference to remote removed should save in remote repos.
                UfidStoreDelegate storeDel = (UfidStoreDelegate)DefaultServiceProvider.getService( UfidDelegate.class, "POST_STORE", objects.persistableIterator().next() );
                storeDel.postProcess(objects, "DELETE_REFERENCE");
                logger.debug(" Completed Ownership Transfer") ;
                tran.commit();
                tran = null;
            }
            catch( WTException wte )
            {
                logger.error( wte.getMessage() );
                throw new UfidException( wte );
            }
            catch( WTPropertyVetoException wtpve )
            {
                logger.error( wtpve.getMessage() );
                throw new UfidException( wtpve );
            }
            finally
            {
                if( tran!=null )
                {
                    tran.rollback();
                }
            }
        }

        public static final void createReference( Federatable obj, Repository reposToStore )
        throws UfidException
        {
            // save the assignment
            // get the query for the persisted obj
            // search the owning repository local object for the obj being persisted
            // if the matching record is the same, do nothing
            // else throw UfidException to complain.
            // return
            Transaction tran = new Transaction();
            try
            {
                // Iterated objects are refused with key 8 before any work is done.
                if( obj instanceof Iterated )
                {
                    throw generateWrappedUIException(new UfidException(RESOURCE, "8", null), obj );
                }

                tran.start();

                // Inside the transaction the target repository is stored if unknown, and the
                // current owner is read through the delegate; an owner equal to the target leaves
                // everything as is, and any other owner raises key 7.
                Repository persistedRepository = FederatableServerHelper.createOrGetRepository( reposToStore );
                Repository owningRepository = FederatableServerHelper.getOwningRepository( obj, true );

                // With no recorded owner a link is inserted only for a non-local target; naming
                // the local repository as owner changes nothing, because local ownership is the
                // absence of a link.
                if( owningRepository == null )
                {
                    //get the local object
                    //store the owning repository

                    if( !persistedRepository.equals( FederatableServerHelper.getLocalRepository() ) )
                    {
                        OwningRepositoryLocalObject owner = OwningRepositoryLocalObject.newOwningRepositoryLocalObject( persistedRepository, obj );
                        PersistenceServerHelper.manager.insert( owner );

                        if( obj.getFederatableInfo()!=null )
                        {
                            obj.getFederatableInfo().setOwningRepository( persistedRepository );
                        }

		                // call POST_STORE_DELEGATE
		                //object has reference to remote saved, needs to save new owner repository in remote repos.
	                    UfidStoreDelegate storeDel = (UfidStoreDelegate)DefaultServiceProvider.getService( UfidDelegate.class, "POST_STORE", obj );
	                    WTCollection objectCol = new WTArrayList();
	                    objectCol.add(obj);
	                    // "CREATE_REFERENCE" tells the delegate a link was just inserted, within
	                    // the same transaction.
	                    storeDel.postProcess(objectCol, "CREATE_REFERENCE");
                    }
                }

                else if( !owningRepository.equals( persistedRepository ) )
                {
                    Object args[] = { getObjectIdInfoForErrorMsg( obj ) };
                    throw generateWrappedUIException(new UfidException(RESOURCE, "7", args), obj );
                }

                //otherwise do nothing
                tran.commit();
                tran = null;
            }
            catch( WTException wte )
            {
                logger.error( wte.getMessage() );
                throw new UfidException( wte );
            }
            catch( WTPropertyVetoException wtpve )
            {
                logger.error( wtpve.getMessage() );
                throw new UfidException( wtpve );
            }
            finally
            {
                if( tran!=null )
                {
                    tran.rollback();
                }
            }
        }

        public static final void createReference( HashMap<Federatable, Repository> objectsToStore, WTCollection remoteObjectsRecorded )
        throws UfidException
        {
            // save the assignment
            // for each object whose repository isn't the local one,
            // store an owning repository record


            WTCollection objectsWithReferences = remoteObjectsRecorded.subCollection( Iterated.class );
            // remoteObjects is the same collection as the parameter, so removing the iterated
            // members also removes them from the caller's collection, and the Mastered subset
            // taken later sees only what remains.
            WTCollection remoteObjects = remoteObjectsRecorded;
            if( objectsWithReferences != null && objectsWithReferences.size()>0 )
            {
                remoteObjects.removeAll( objectsWithReferences );
            }

            // Holds the new link objects to insert, one per object with a non-local target.
            WTCollection queryResults = new WTHashSet(remoteObjects.size());
            Iterator iter;

            Transaction tran = new Transaction();
            try
            {
                tran.start();

                Repository theLocalRepos = FederatableServerHelper.getLocalRepository();
                iter = remoteObjects.persistableIterator();

                while( iter.hasNext() )
                {
                    Federatable obj = (Federatable)iter.next();
                    // Each object's target comes from the map; unknown repositories are stored
                    // first, and targets equal to the local repository get no link.
                    Repository persistedRepository = FederatableServerHelper.createOrGetRepository( objectsToStore.get( obj ) );
                    if( !persistedRepository.equals( theLocalRepos ) )
                    {
                        OwningRepositoryLocalObject localObj = OwningRepositoryLocalObject.newOwningRepositoryLocalObject( persistedRepository, obj );
                        queryResults.add( localObj );
                    }
                }
                if( queryResults != null && queryResults.size()>0 )
                {
                    // All links go in one batch insert; delegates run only when at least one link
                    // was inserted, once for the Mastered objects and once for the iterated ones
                    // split off above, each delegate chosen from the first element of its group.
                    PersistenceServerHelper.manager.insert( queryResults );
                    WTCollection remoteVersioned = remoteObjectsRecorded.subCollection( Mastered.class );
                    if( remoteVersioned != null && remoteVersioned.size()>0 )
                    {
                        UfidStoreDelegate versionedDel = (UfidStoreDelegate)DefaultServiceProvider.getService( UfidDelegate.class, "POST_STORE", remoteVersioned.persistableIterator().next() );
                        versionedDel.postProcess(remoteVersioned, "CREATE_REFERENCE");
                    }
                    if( objectsWithReferences != null && objectsWithReferences.size()>0 )
                    {
                        UfidStoreDelegate iteratedDel = (UfidStoreDelegate)DefaultServiceProvider.getService( UfidDelegate.class, "POST_STORE", objectsWithReferences.persistableIterator().next() );
                        iteratedDel.postProcess(objectsWithReferences, "CREATE_REFERENCE");
                    }
                }

                tran.commit();
                tran = null;
            }
            catch( WTException wte )
            {
                logger.error( wte.getMessage() );
                throw new UfidException( wte );
            }
            finally
            {
                if( tran!=null )
                {
                    tran.rollback();
                }
            }
        }

        public static final void replaceReference( Federatable obj, Repository reposToStore )
        throws UfidException
        {
            // replace the owning repository of a remotely owned object
            // if the owning repository is already the requested one, do nothing

            if( obj instanceof Iterated )
            {
                throw generateWrappedUIException(new UfidException(RESOURCE, "8", null), obj );
            }

            Transaction tran = new Transaction();

            // Ownership is checked again here; a locally owned object is left alone, and this
            // check's own UfidException escapes without the logging done in the catch blocks
            // below.
            boolean assigned = isLocallyOwned( obj );

            if( !assigned )
            {
                try
                {
                    tran.start();
                    Repository persistedRepository = FederatableServerHelper.createOrGetRepository( reposToStore );

                    Repository owningRepository = FederatableServerHelper.getOwningRepository( obj, true );

                    // The link changes only when an owner is recorded and differs from the target;
                    // deleteReference runs its own nested transaction, removing the old link when
                    // exactly one exists and throwing when none does, then the new link is
                    // inserted and the delegate told with "CREATE_REFERENCE".
                    if( owningRepository != null && !owningRepository.equals( persistedRepository ) )
                    {
                        // Must set the object reference for this item to reposToStore
                        deleteReference( obj );

                        OwningRepositoryLocalObject theObject = OwningRepositoryLocalObject.newOwningRepositoryLocalObject( persistedRepository, obj );
                        PersistenceServerHelper.manager.insert( theObject );

                        if( obj.getFederatableInfo()!=null )
                        {
                            obj.getFederatableInfo().setOwningRepository( persistedRepository );
                        }

                   		// call POST_STORE_DELEGATE
                        //object has reference to remote saved, needs to save new owner repository in remote repos.
                        UfidStoreDelegate storeDel = (UfidStoreDelegate)DefaultServiceProvider.getService( UfidDelegate.class, "POST_STORE", obj );
                        WTCollection objectCol = new WTArrayList();
                        objectCol.add(obj);
                        storeDel.postProcess(objectCol, "CREATE_REFERENCE");
                    }

                    tran.commit();
                    tran = null;
                }
                catch( WTPropertyVetoException wtpve )
                {
                    throw new UfidException( wtpve );
                }
                catch( WTException wte )
                {
                    logger.error( wte.getMessage() );
                    throw new UfidException( wte );
                }
                finally
                {
                    if( tran!=null )
                    {
                        tran.rollback();
                    }
                }
            }

            //don't do anything for the same repository
        }

        /**
         * Collects the link rows themselves; returns an empty set when none match.
         */
        public static final WTSet queryOwnersRef(WTCollection objects) throws UfidException
        {
        	WTSet result = new WTHashSet();
        	try
            {
                QuerySpec qSpec = OwnerRepositoryUtil.getOwnerQuerySpec( objects );
                QueryResult qResult = PersistenceHelper.manager.find( qSpec );
                if (qResult.size() > 0)
		        {
		            for( ; qResult.hasMoreElements(); )
		            {
		            	Persistable ref = (Persistable)qResult.nextElement();
		            	result.add(ref);
		            }
		        }
            }
            catch( WTException wte )
            {
                throw new UfidException( wte );
            }
            return result;
        }
    } // inner class OwnerRepositoryUtil



    ///////////////////////////////////
    /**
     * This class is for internal use only
     **/

    protected final static class RemoteObjectUtil
    {
        //the object to ufid assignments query
        private static final Class queryClass1 = RemoteObjectInfo.class;

        //the ufid to object id query
        private static final Class queryClass2 = RemoteObjectId.class;

        //find all records of
        private static final String selectAttribute = "localObjectReference.key.id";

        /**
         * Column of RemoteObjectId holding the remote id string; it is also selected next to the
         * results so rows can be mapped back to ufids.
         */
        private static final String remoteObjectIdAttribute = "remoteObjectId";

        /**
         * Column of RemoteObjectInfo compared with a Repository's persistent id.
         */
        private static final String guidAttribute = "birthId";

        /**
         * Finds distinct ids of local objects linked to the ufid: the RemoteObjectId row must
         * match the ufid's object id by prefix and in full, the RemoteObjectInfo must point at
         * that row through remoteId, and its birthId must be the id of the repository for the
         * ufid's guid. Returns null when that repository is not known, so callers must handle a
         * null spec.
         */
        public static final QuerySpec hasCorrespondingQuerySpec( Ufid ufid ) throws WTException
        {
            SQLFunction sqlFunction = SQLFunction.newSQLFunction( "PREFIX400",
                                                                  new ClassAttribute( (Class)RemoteObjectId.class, "remoteObjectId" ) );

            Repository ufidRepos = FederatableServerHelper.getRepository( ufid.getGuid() );
            if (ufidRepos == null)
            {
                return null;
            }

            QuerySpec ownerQuery = new QuerySpec();
            int ownerClassIdx = ownerQuery.appendClassList( queryClass1, false );
            int idClassIdx = ownerQuery.appendClassList( queryClass2, false );
            try {
                ownerQuery.setDistinct(true);
            } catch( WTPropertyVetoException wtpve ) {
                throw new WTException( wtpve );
            }

            ownerQuery.appendSelect( new ClassAttribute( queryClass1, selectAttribute ), new int[] { ownerClassIdx }, false );

        	// Query id based on just Prefix to allow proper band searching
        	ownerQuery.appendWhere( new SearchCondition( sqlFunction,
        			                                     SearchCondition.EQUAL,
        			                                     ConstantExpression.newExpression( ufid.getObjectId().substring(0, Math.min(400, ufid.getObjectId().length())) ) ),
        			                                     new int[] { idClassIdx } );
        	ownerQuery.appendAnd();
        	// Query id based on whole String to allow comparing larger strings
        	ownerQuery.appendWhere( new SearchCondition( queryClass2, "remoteObjectId", SearchCondition.EQUAL, ufid.getObjectId()), new int[] { idClassIdx });
        	ownerQuery.appendAnd();
            ownerQuery.appendWhere( new SearchCondition( new ClassAttribute( queryClass1, "remoteId" ),
                                                         SearchCondition.EQUAL,
                                                         new ClassAttribute( queryClass2, "thePersistInfo.theObjectIdentifier.id" ) ),
                                                         new int[] { ownerClassIdx, idClassIdx } );
            ownerQuery.appendAnd();
            ownerQuery.appendWhere( new SearchCondition( queryClass1, guidAttribute, SearchCondition.EQUAL, ufidRepos.getPersistInfo().getObjectIdentifier().getId() ),
                                    new int[] { ownerClassIdx } );

            return ownerQuery;
        }

        /**
         * Single-ufid form, routed through a one-element vector.
         */
        public static final StatementSpec correspondingQuerySpec( Ufid ufid )
        throws WTException
        {
            Vector ufids = new Vector();
            ufids.addElement(ufid);
            return correspondingQuerySpec( ufids );
        }

        public static final StatementSpec correspondingQuerySpec( Vector<Ufid> ufids )
        throws WTException
        {
            if (logger.isDebugEnabled())
            {
                logger.debug( "In > correspondingQuerySpec(Vector ufids) with ufids size <" +
                    ( (ufids != null)
                      ? ufids.size()
                      : "null") +
                    ">");
            }

            // Groups remote id strings by the Repository of each ufid's guid so one subquery per
            // repository can be built; ufids with no non-empty remote id are skipped. For example
            // u1 and u2 of guid G1 with ids x and y, and u3 of G2 with z, give R1 to {x, y} and R2
            // to {z}, hence two subqueries.
            Map guidToOIDMap = new HashMap();

            Vector<Ufid> localUfids;
            // The service gets its own copy of the vector; the loop below walks the original.
            localUfids = new Vector<Ufid>(ufids);

            Map map = service.getRemoteObjectIds(localUfids);
            
            for (int i = 0; i < ufids.size(); i++)
            {
                Ufid ufid = ufids.get(i);

                if (logger.isDebugEnabled())
                {
                    logger.debug( "Ufid <" + i + "> = <" +
                        ( (ufid != null)
                          ? ufid.toString()
                          : "null") +
                        ">");
                }
                Repository reposRef = FederatableServerHelper.getRepository( ufid.getGuid() );
                String remoteObjectId = (String)map.get(ufid);

                if (logger.isDebugEnabled())
                {
                    logger.debug( "remoteObjectId <" + i + "> = <" + remoteObjectId + ">");
                }

                if(remoteObjectId != null && remoteObjectId.length() > 0)
                {
                    Set oidSet = null;
                    if (guidToOIDMap.containsKey(reposRef))
                    {

                        oidSet = (Set)guidToOIDMap.get(reposRef);
                        if (logger.isDebugEnabled())
                    	{
                    		logger.debug("guidToOidMap.repos <" + reposRef + "> exists");
                    	}

                        oidSet.add(remoteObjectId);
                    }
                    else
                    {
                        oidSet = new HashSet();
                        if (logger.isDebugEnabled())
                    	{
                    		logger.debug("guidToOidMap.repos <" + reposRef + "> created now");
                    	}

                        oidSet.add(remoteObjectId);
                        guidToOIDMap.put(reposRef, oidSet);
                    }

                    if (logger.isDebugEnabled())
                    {
                        logger.debug( "guidToOidMap.repos <" + reposRef + "> contains <" +
                            ( (oidSet != null)
                              ? oidSet.size()
                              : "null") +
                            "> after adding remoteObjectId <" + remoteObjectId + ">");
                    }
                }
            }

            SQLFunction sqlFunction = SQLFunction.newSQLFunction( "PREFIX400",
                                                                  new ClassAttribute( (Class)RemoteObjectId.class, "remoteObjectId" ) );

            // Construct a CompositeQuery object to hold component queries
            CompositeQuerySpec compositeQuery = new CompositeQuerySpec();

            // Iterate over each repository
            for (Iterator iterator = guidToOIDMap.entrySet().iterator(); iterator.hasNext();)
            {
                // map is structured as a key / value pair where the key is a <Repository> and the value is a <Set> of remote object ids
                Map.Entry entry = (Map.Entry)iterator.next();

                Repository repos = (Repository)entry.getKey();
                Set oidSet = (Set)entry.getValue();

                if (logger.isDebugEnabled())
                {
                    logger.debug( "Preparing query for repository <" + repos + ">");
                    logger.debug( "Its oidSet contains <" +
                        ( (oidSet != null)
                          ? oidSet.size()
                          : "null") +
                        " entries");
                }

                // For each entry in the map (ie. each repository present) construct a new ArrayExpression
                String[] oidArray = new String[oidSet.size()];
                // Each id goes into both arrays at the same position: the full text for the exact
                // IN test and its first 400 characters for the prefix IN test, so a 450-character
                // id contributes characters 0 to 399 to the prefix array.
                String[] prefixArray = new String[oidSet.size()];

                int counter = 0;
                for (Iterator oidSetIterator = oidSet.iterator(); oidSetIterator.hasNext();)
                {
                    String oidString = (String)oidSetIterator.next();

                    if (logger.isDebugEnabled())
                    {
                        logger.debug( "Processing remoteObjectId <" + oidString + ">");
                    }

                    oidArray[counter] = oidString;
                    prefixArray[counter] = oidString.substring(0, Math.min(400, oidString.length()));
                    counter++;
                }

                // Same join as hasCorrespondingQuerySpec, but with IN lists and selecting the
                // RemoteObjectInfo objects rather than local ids.
                QuerySpec querySpec = new QuerySpec();
                int ownerClassIdx = querySpec.appendFrom( new ClassTableExpression( queryClass1 ) );
                int idClassIdx = querySpec.appendFrom( new ClassTableExpression( queryClass2 ) );

            	// Query id based on just Prefix to allow proper band searching
            	querySpec.appendWhere( new SearchCondition( sqlFunction,
            			                                    SearchCondition.IN,
            			                                    new ArrayExpression( prefixArray ) ),
            			                                    new int[] { idClassIdx });

            	querySpec.appendAnd();

            	// Query id based on whole String to allow comparing larger strings
            	querySpec.appendWhere( new SearchCondition( new ClassAttribute(queryClass2,"remoteObjectId"),
            			                                    SearchCondition.IN,
            			                                    new ArrayExpression( oidArray ) ),
            			                                    new int[] { idClassIdx });

                querySpec.appendAnd();
                querySpec.appendWhere( new SearchCondition( new ClassAttribute( queryClass1, "remoteId" ),
                                                            SearchCondition.EQUAL,
                                                            new ClassAttribute( queryClass2, "thePersistInfo.theObjectIdentifier.id" ) ),
                                                            new int[] { ownerClassIdx, idClassIdx } );
                querySpec.appendAnd();
                querySpec.appendWhere( new SearchCondition( queryClass1, guidAttribute, SearchCondition.EQUAL, repos.getPersistInfo().getObjectIdentifier().getId() ),
                                       new int[] { ownerClassIdx } );

                // Select the RemoteObjectInfo objects
                querySpec.setSelect(ownerClassIdx, true);

                // Additionally the remoteObjectId attribute must also be returned for fast mapping
            	querySpec.appendSelectAttribute(remoteObjectIdAttribute, idClassIdx, false);

                if (logger.isDebugEnabled())
                {
                    logger.debug( "Generated subquery querySpec <" + querySpec + ">");
                }

                // Each repository adds one component; with no usable ufids the composite has no
                // components.
                compositeQuery.addComponent( querySpec );
            }

            if (logger.isDebugEnabled())
            {
                logger.debug( "Out > correspondingQuerySpec(Vector ufids) with compositeQuery <" + compositeQuery.toString() + ">");
            }

            return compositeQuery;
        }

        /**
         * Constructs a query which will return all RemoteObjectInfo rows sharing a remote id with the given local object.
         * @param localObj the local object for which to get the remote ids.
         * @return a QuerySpec which represents a query which may be executed to allow retrieval of ALL Remote Object Ids for the given local id
         * @throws WTException
         */
        public static final QuerySpec correspondingQuerySpec( Federatable localObj ) throws WTException
        {
            // Returns every RemoteObjectInfo row whose remoteId appears among the remoteIds of the
            // given local object's own rows, so rows of other local objects that share a remote id
            // are included along with the object's own rows.
            QuerySpec subQuerySpec = new QuerySpec();

            // define the parent query's tables and where clause
            int ownerQueryIdx = subQuerySpec.appendFrom( new ClassTableExpression( queryClass1 ) );


            // define the subquery
            QuerySpec subSelectQuery = new QuerySpec();

            int ownerTableIdx = subSelectQuery.appendFrom( new ClassTableExpression( queryClass1 ) );

            // define the select clause
            subSelectQuery.appendSelect( new ClassAttribute( queryClass1, "remoteId" ), new int[] { ownerQueryIdx }, false );

            // define the subquery where clause
            subSelectQuery.appendWhere( new SearchCondition( queryClass1,
                                                             selectAttribute,
                                                             SearchCondition.EQUAL,
                                                             ((Persistable)localObj).getPersistInfo().getObjectIdentifier().getId() ),
                                        new int[] { ownerTableIdx } );


            // define the parent where clause
            subQuerySpec.appendWhere( new SearchCondition( new ClassAttribute( queryClass1, "remoteId" ), SearchCondition.IN, new SubSelectExpression( subSelectQuery ) ),
                                      new int[] { ownerQueryIdx } );

            // Select the RemoteObjectInfo objects
            subQuerySpec.setSelect(ownerQueryIdx, true);

            // Enable Advanced Query !!
            // Note this is to allow the IN clause to be processed correctly.
            subQuerySpec.setAdvancedQueryEnabled(true);

            return subQuerySpec;
        }


        /**
         * Constructs a QuerySpec which includes all attributes of the RemoteObjectInfo class given an array of localObject Ids
         * @param localObjIds an array of localObject Ids on which to construct the query
         * @return a QuerySpec which returns all RemoteObjectInfo objects corresponding to the localObjIdLong's passed in as a parameter
         * @throws WTException
         */
        public static final QuerySpec correspondingQuerySpec( long [] localObjIds ) throws WTException
        {
            if (logger.isDebugEnabled())
            {
                logger.debug( "In correspondingQuerySpec with <" + ((localObjIds != null)?localObjIds.length:"null") + "> number of Fed Ids" );
            }

            // Selects RemoteObjectInfo rows whose localObjectReference id is in the given array.
            QuerySpec subQuerySpec = new QuerySpec();

            // define the query's table
            int ownerQueryIdx = subQuerySpec.appendFrom( new ClassTableExpression( queryClass1 ) );


            // define the where clause
            subQuerySpec.appendWhere( new SearchCondition( new ClassAttribute( queryClass1, "localObjectReference.key.id" ),
                                                           SearchCondition.IN,
                                                           new ArrayExpression( localObjIds ) ),
                                      new int[] { ownerQueryIdx } );

            // Select the RemoteObjectInfo objects
            subQuerySpec.setSelect(ownerQueryIdx, true);

            // Enable Advanced Query !!
            // Note this is to allow the IN clause to be processed correctly.
            subQuerySpec.setAdvancedQueryEnabled(true);

            if( logger.isDebugEnabled() )
            {
            	logger.debug("correspondingQuerySpec produced QuerySpec <" + subQuerySpec + ">");
            }

            return subQuerySpec;
        }

        /**
         * The query method generates the pertinent querySpec, to find the local object id based upon the passed in remote id
         * @param remoteId - The remote id to query off it.
         */
        private static final QuerySpec correspondingQuerySpec( long remoteId ) throws WTException
        {
            if( logger.isDebugEnabled() )
            {
            	logger.debug("In correspondingQuerySpec with remoteId <" + remoteId + ">");
            }

            // Selects every RemoteObjectInfo row pointing at the given RemoteObjectId row.
            QuerySpec querySpec = new QuerySpec();
            int ownerClassIdx = querySpec.appendClassList( queryClass1, true );

            querySpec.appendWhere( new SearchCondition ( queryClass1, "remoteId", SearchCondition.EQUAL, remoteId), new int[] { ownerClassIdx } );

            if( logger.isDebugEnabled() )
            {
            	logger.debug("correspondingQuerySpec produced QuerySpec <" + querySpec + ">");
            }

            return querySpec;
        }

        /**
         * Counts RemoteObjectInfo rows sharing the given row's remoteId; more than one means other
         * rows still point at the same RemoteObjectId, and the flag passed to the service becomes
         * true, so two matching rows give true and the given row alone gives false.
         */
        public static final void deleteRemoteObject( RemoteObjectInfo remote )
        throws UfidException
        {
            try
            {
                //run the query based upon the remote id
                boolean masterWillBeLeft = false;

                QuerySpec querySpec = correspondingQuerySpec( remote.getRemoteId() );
                QueryResult result = PersistenceHelper.manager.find( querySpec );

                if( result.size() > 1 )
                {
                    masterWillBeLeft = true;
                }

                FederatableServerHelper.service.performDeletionOfUfid( remote, masterWillBeLeft );
            }
            catch (WTException wte)
            {
                throw new UfidException( wte );
            }
        }
    } // inner class RemoteObjectUtil

    /**
     * Query the server for the repository that identifies the local repository
     **/

    public static final Repository queryForLocalRepository() throws WTException
    {
        // Several rows flagged local raise key 0; none returns null, which getLocal and
        // createRepository answer by inserting a new local repository.
        QueryResult result = PersistenceHelper.manager.find( RepositoryUtil.isLocalQuerySpec() );

        if( result.size() > 1 )
        {
            throw generateWrappedUIException(new UfidException(RESOURCE, "0", null) );
        }
        else if( result.size() == 1 )
        {
            return (Repository) result.nextElement();
        }
        else
        {
            //proceed with null
            return null;
        }
    }

    /**
     * Query the server for a given repository
     **/

    public static final Repository queryForRepository( Repository repository ) throws WTException
    {
        // More than one match raises key 0 for a local repository, which must be unique, or key 2
        // with the guid otherwise; no match returns null.
        QueryResult queryResult = PersistenceHelper.manager.find( RepositoryUtil.repositoryQuerySpec( repository ) );

        if( queryResult.size() > 1 )
        {
            if( repository.isLocal() )
            {
                throw generateWrappedUIException(new UfidException(RESOURCE, "0", null) );
            }
            else
            {
                Object args [] = { repository.getGuid() };
                throw generateWrappedUIException(new UfidException(RESOURCE, "2", args) );
            }
        }
        else if( queryResult.size() == 1 )
        {
            return (Repository) queryResult.nextElement();
        }
        else
        {
            //proceed with null
            return null;
        }
    }

    /**
     * Create the repository on the server
     **/

    public static final Repository createRepository( Repository toCreate ) throws WTException
    {
        // Public entry to the locked look-up-or-insert in RepositoryUtil.
        return RepositoryUtil.createRepository( toCreate );
    }

    /**
     * Returns the stored repository for the argument's guid, creating it when neither the cache
     * nor the database knows it; callers compare the result, not the argument, with other
     * repositories.
     */
    private static Repository createOrGetRepository( Repository repos ) throws UfidException
    {
        Repository persistedRepository = null;
        //if repository known then fetch it, otherwise create it

        try
        {
            if( !knownRepository( repos ) )
            {
                persistedRepository = createRepository( repos );
            }
            else
            {
                persistedRepository = getRepository( repos.getGuid() );
            }
        }
        catch( WTException wte )
        {
            throw new UfidException( wte );
        }

        return persistedRepository;
    }

    /**
     * Bypasses the cache; a guid found on several rows raises key 2, and none returns null.
     */
    private static Repository getRepositoryFromDB( String guid ) throws WTException
    {
        Repository reposInDB = null;

        QueryResult fixedResult = PersistenceHelper.manager.find( RepositoryUtil.byGuidQuerySpec( guid ) );
        //must not find twice

        if( fixedResult.size()>1 )
        {
            Object args[] = { guid };
            throw generateWrappedUIException(new UfidException(RESOURCE, "2", args) );
        }
        else if( fixedResult.size()==1 )
        {
            if (logger.isDebugEnabled())
            {
                logger.debug( "getRepositoryFromDB :: Rrepository found in db for guid: " + guid);
            }

            reposInDB = (Repository) fixedResult.nextElement();
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug( "getRepositoryFromDB :: No repository found in db for guid: " + guid);
            }

            reposInDB = null;
        }

        return reposInDB;
    }

    @Deprecated
    public static RemoteObjectId getRemoteObjectId( String identity ) throws UfidException
    {
        return service.getRemoteObjectId( identity );
    }

    @Deprecated
    public static RemoteObjectId getRemoteObjectId( ObjectIdentifier oid ) throws UfidException
    {
        return service.getRemoteObjectId( oid );
    }

    /**
     * Attaches a cause built with the UFID_DATA_CORRUPTED key and object details to the given
     * exception and returns it for throwing; a null object or any throwable other than
     * WTIntrospectionException falls back to the generic form. Throwable.initCause accepts a cause
     * only once, so the exception passed in must not already have one.
     */
    public static UfidException generateWrappedUIException( UfidException ufe, Federatable obj )
    {
        if( obj==null )
        {
            return generateWrappedUIException( ufe );
        }

        String className = null;
        Object messageArgs[] = null;

        try
        {
            messageArgs = new Object[] { className, IdentityFactory.getDisplayIdentifier( obj ) };
            wt.introspection.ClassInfo classInfo = WTIntrospector.getClassInfo( className );
            String displayName = classInfo.getDisplayName();
        }
        catch( WTIntrospectionException wie )
        {
            className = obj.getClass().getName();
        }
        catch( Throwable t )
        {
            return generateWrappedUIException( ufe );
        }

        ufe.initCause( new UfidException( RESOURCE, "UFID_DATA_CORRUPTED", messageArgs ) );
        return ufe;
    }

    /**
     * Generic form without object details, used where no single object is named.
     */
    public static UfidException generateWrappedUIException( UfidException ufe )
    {
        ufe.initCause( new UfidException( RESOURCE, "UFID_DATA_CORRUPTED_GENERIC", null ) );
        return ufe;
    }

    /**
     * Builds text such as Part "P1" (O): the class's display name or, when introspection fails,
     * the Java class name, then the display identifier in quotes, then the ObjectIdentifier text,
     * which is empty when the object has no persist info or identifier; a null object gives an
     * empty string.
     */
    protected static String getObjectIdInfoForErrorMsg( Federatable obj )
    {
        if( obj==null )
        {
            return new String();
        }

        String objectIdentifier = obj.getPersistInfo()!=null ? obj.getPersistInfo().getObjectIdentifier()!=null ? obj.getPersistInfo().getObjectIdentifier().toString() : "" : "";
        String className = obj.getClass().getName();
        String displayName;

        try
        {
            wt.introspection.ClassInfo classInfo = WTIntrospector.getClassInfo( className );
            displayName = classInfo.getDisplayName();
        }
        catch( WTIntrospectionException wie )
        {
            displayName = obj.getClass().getName();
        }

        return displayName+" \""+IdentityFactory.getDisplayIdentifier( obj )+"\" ("+objectIdentifier+")";
    }

} // class FederatableServerHelper

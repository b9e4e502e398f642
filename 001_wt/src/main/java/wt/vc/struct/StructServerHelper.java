/*
 * Static helpers for structure link services: they read configuration flags once at class load,
 * dispatch events, build query specs that fetch link rows by role id, batch-inflate maps of link
 * collections, and check that the two role objects of each link sit in compatible containers.
 * validateRoleObjectContainers is the main validation entry. It runs the organization check only
 * when ON_DEMAND is set, then the container-type and PDM checks in memory, then optionally the
 * project checks. The project checks send one UNION ALL query over sandbox checkout links and
 * shared-container maps. Most role lookups run with access enforcement switched off, and each one
 * restores the previous setting in a finally block.
 */
package wt.vc.struct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.events.KeyedEvent;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.inf.sharing.SharedContainerMap;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pdmlink.PDMLinkProduct;
import wt.pds.StatementSpec;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.sandbox.SandboxCheckoutLink;
import wt.sandbox.SandboxHelper;
import wt.services.ManagerService;
import wt.services.ManagerServiceFactory;
import wt.session.SessionServerHelper;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlServerHelper;

/**
 * Holds only static members; every flag below is fixed once by the static initializer and read by
 * the methods without further synchronization.
 */
public final class StructServerHelper
{
    public static final String SANDBOX_CHECKIN_KEY = "StandardStructService:SandboxCheckinKey";

    /**
     * True when the installed-properties registry reports the named module as installed; computed
     * once at class load.
     */
    public static final boolean PROJECTLINK_INSTALLED;

    /**
     * A bare Object used as a key, so lookups with it can match only by identity and no other key
     * can equal it by value.
     */
    protected static final Object PRE_INSERT_ITERATION_KEY = new Object();

    /**
     * True when either the onDemand or the restrictCrossOrgDataUse local property is true; every
     * organization check in this class returns at once when it is false.
     */
    protected static final boolean ON_DEMAND;

    private static final String RESOURCE = "wt.vc.struct.structResource";

    /**
     * When true, describe links are copied when an object is revised.
     **/
    protected static final boolean COPY_LINK_ON_REVISE;

    private static final Logger logger = LogR.getLogger( StructServerHelper.class.getName() );

    /**
     * Reads local properties once; an IOException becomes ExceptionInInitializerError, so the
     * class fails to load and later uses of it fail as well instead of running with unset flags.
     */
    static
    {
          PROJECTLINK_INSTALLED = InstalledProperties.isInstalled( "Windchill.ProjectLink" );
          Boolean copyLinkOnRevise;
          WTProperties pwp;

          try
          {
                pwp = WTProperties.getLocalProperties();
                // new Boolean(String) is true only for the text "true" in any letter case; the
                // property defaults to "true", so a missing entry turns copying on and any other
                // text turns it off.
                copyLinkOnRevise = new Boolean( WTProperties.getLocalProperties().
                                                getProperty( "wt.vc.struct.copyDescribeLinkOnRevise", "true" ) );
                // The non-short-circuit | reads both properties; the result is true if either one
                // is true, and both default to false.
                ON_DEMAND = pwp.getProperty( "wt.inf.container.onDemand", false ) |
                            pwp.getProperty( "wt.inf.container.restrictCrossOrgDataUse", false );
          }
          catch ( IOException ex )
          {
                throw new ExceptionInInitializerError( ex );
          }
          // Assigned after the try, which the compiler accepts because the catch always throws, so
          // copyLinkOnRevise is definitely set here.
          COPY_LINK_ON_REVISE = copyLinkOnRevise.booleanValue();
    }

    /**
     * Hands the event and its own key to the default manager service; with no service available it
     * logs the key and throws an INTERNAL_ERROR WTException, so callers never continue as if the
     * event went out.
     */
    protected static void dispatchEvent( KeyedEvent event ) throws WTException
    {
          ManagerService ms = ManagerServiceFactory.getDefault();
          if ( ms != null )
          {
                ms.dispatchVetoableMultiObjectEvent( event, event.getEventKey() );
          }
          else
          {
                logger.error( "Unable to dispatch the event " + event.getEventKey() +
                              ". Can not find the ManagerService." );
                throw new WTException( RESOURCE, "INTERNAL_ERROR", null );
          }
    }


    /**
     * Returns one spec matching the ids against role A, plus a second matching role B when clazz
     * is an IteratedDescribeLink type. For a describe link class and ids {5, 7}, the list holds
     * "roleA id IN (5,7)" and "roleB id IN (5,7)"; the caller must run or union both specs to get
     * every row.
     */
    protected static List<QuerySpec> getCopyLinksForNewIterationQuerySpec( Class clazz, long[] longIds ) throws WTException
    {
          List qss = new ArrayList( 2 );
          qss.add( getCopyLinksForNewIterationQuerySpec( clazz, longIds, "roleAObjectRef.key.id" ) );
          if ( IteratedDescribeLink.class.isAssignableFrom( clazz ) )
          {
                qss.add( getCopyLinksForNewIterationQuerySpec( clazz, longIds, "roleBObjectRef.key.id" ) );
          }
          return qss;
    }

    /**
     * Builds the select list first and then appends the single where condition, so the condition
     * refers to the class index created in the first step.
     */
    private static QuerySpec getCopyLinksForNewIterationQuerySpec( Class clazz,
                                                                   long[] longIds, String rolePath )
    throws WTException
    {
          QuerySpec qs = getInitializedCopyLinksForNewIterationQuerySpec( clazz );
          appendCopyLinksForNewIterationWhereCondition( qs, clazz, longIds, rolePath );
          return qs;
    }


    /**
     * Index 0 is the position of the link class, because it is the only and first class appended
     * to the spec's class list.
     */
    private static void appendCopyLinksForNewIterationWhereCondition( QuerySpec qs,
                                                                      Class clazz,
                                                                      long[] longIds,
                                                                      String attributeKey )
    throws WTException
    {
          SearchCondition sc  = getCopyLinksForNewIterationSearchCondition( new ClassAttribute( clazz, attributeKey ), longIds );
          qs.appendWhere( sc, new int[] {0} );
    }


    private static QuerySpec getInitializedCopyLinksForNewIterationQuerySpec( Class clazz )
    throws WTException
    {
          // The class is appended as not selectable, so result rows hold only the six columns
          // below, in this order: role A classname and id, role B classname and id, then the
          // link's own classname and id. Readers of these rows depend on those positions 0 to 5.
          QuerySpec qs = new QuerySpec();
          int link = qs.appendClassList( clazz, false );
          int[] linkIndex = { link };
          qs.appendSelect( new ClassAttribute( clazz, "roleAObjectRef.key.classname" ), linkIndex, false );
          qs.appendSelect( new ClassAttribute( clazz, "roleAObjectRef.key.id" ), linkIndex, false );
          qs.appendSelect( new ClassAttribute( clazz, "roleBObjectRef.key.classname" ), linkIndex, false );
          qs.appendSelect( new ClassAttribute( clazz, "roleBObjectRef.key.id" ), linkIndex, false );
          String piAttsByLink = "thePersistInfo.theObjectIdentifier.classname";
          qs.appendSelect( new ClassAttribute( clazz, piAttsByLink), linkIndex, false );
          piAttsByLink = "thePersistInfo.theObjectIdentifier.id";
          qs.appendSelect( new ClassAttribute( clazz, piAttsByLink), linkIndex, false );
          return qs;
    }

    /**
     * Chooses "=" when every id equals the first and IN otherwise: {4, 4, 4} gives "= 4" and {4,
     * 9} gives "IN (4, 9)". An empty array leaves id at -1 and the loop does nothing, so the
     * result is an equality against -1.
     */
    private static SearchCondition getCopyLinksForNewIterationSearchCondition( ClassAttribute roleAId,
                                                                               long[] longIds )
    throws WTException
    {
          boolean allIdsTheSame = true;
          long id = ( longIds != null && longIds.length > 0 ) ? longIds[ 0 ] : -1;

          for ( int index = 0; index < longIds.length; index++ )
          {
                if ( longIds[ index ] != id )
                {
                      // Use an IN condition as soon as one of the ids differs
                      allIdsTheSame = false;
                      break;
                }
          }

          SearchCondition sc = ( allIdsTheSame ) ?
                     new SearchCondition( roleAId, "=", new ConstantExpression( new Long( id ) ) )
                                           :
                     new SearchCondition( roleAId, "IN", getArrayExpression( longIds ) );
          return sc;
    }

    /**
     * Bind optimization is turned on only for arrays of more than one id; one id (or none) keeps
     * it off. A veto from the setter is rethrown as a WTException.
     */
    protected static ArrayExpression getArrayExpression( long[] longIds ) throws WTException
    {
          ArrayExpression ae = new ArrayExpression( longIds );

          try
          {
                if ( longIds.length > 1 )
                {
                      ae.setBindOptimizationEnabled( true );
                }
                else
                {
                      ae.setBindOptimizationEnabled( false );
                }
          }
          catch ( WTPropertyVetoException wpve )
          {
                throw new WTException( wpve );
          }

          return ae;
    }

    /**
     * Same as the three-argument form with usingSets false, so values stay lists.
     */
    protected static WTKeyedMap inflateLinksAndRoleObjects( Map map, int initialSize ) throws WTException
    {
          return inflateLinksAndRoleObjects( map, initialSize, false );
    }

    /**
     * If map is already a WTKeyedMap it is used as is and returned. Its values must then already
     * be WTList when usingSets is false, or WTSet when it is true, or the cast below fails. Any
     * other map is copied into a new WTKeyedHashMap sized from map.size(), with initialSize passed
     * on only when it is not negative. Every value is then gathered into one WTArrayList, and one
     * restore call covers that list when it is not yet inflated, so all keys are handled in one
     * batch rather than one call per key.
     */
    protected static WTKeyedMap inflateLinksAndRoleObjects( Map map, int initialSize, boolean usingSets ) throws WTException
    {
          WTKeyedMap inflateMap = null;
          Set entrySet;
          WTCollection inflatedCollection;
          Iterator iter;

          if ( map instanceof WTKeyedMap )
          {
                inflateMap = ( WTKeyedMap ) map;
          }
          else
          {
                if ( initialSize < 0 )
                {
                      inflateMap = new WTKeyedHashMap( WTKeyedHashMap.getInitialCapacity( map.size() ) );
                }
                else
                {
                      inflateMap = new WTKeyedHashMap( WTKeyedHashMap.getInitialCapacity( map.size() ), initialSize );
                }

                entrySet = map.entrySet();
                iter = entrySet.iterator();

                Object link;
                while ( iter.hasNext() )
                {
                      Map.Entry entry = ( Map.Entry )iter.next();
                      // With usingSets each WTList value is wrapped in a WTHashSet, which drops
                      // duplicate links, for example a list holding the same link twice becomes a
                      // one-element set.
                      link = ( usingSets ) ? new WTHashSet( ( WTList )entry.getValue() ) : ( WTList )entry.getValue();
                      inflateMap.put( entry.getKey(), link );
                }
          }

          inflatedCollection = new WTArrayList( inflateMap.size() );
          iter = inflateMap.values().iterator();
          while ( iter.hasNext() )
          {
                // The cast must match the value type chosen above; mixing lists and sets under
                // usingSets gives a ClassCastException.
                inflatedCollection.connectAll( ( usingSets ) ? ( WTSet )iter.next() : ( WTList )iter.next() );
          }

          if ( !CollectionsHelper.isInflated( inflatedCollection ) )
          {
                CollectionsServerHelper.manager.restore( inflatedCollection );
          }

          return inflateMap;
    }

    /**
     * A negative initialSize (-1) makes the main overload use the map's default second constructor
     * argument.
     */
    protected static WTKeyedMap inflateLinksAndRoleObjects( Map map ) throws WTException
    {
        return inflateLinksAndRoleObjects( map, -1 );
    }

    /**
     * Same as above but lets the caller turn the list values into sets.
     */
    protected static WTKeyedMap inflateLinksAndRoleObjects( Map map, boolean usingSets ) throws WTException
    {
        return inflateLinksAndRoleObjects( map, -1, usingSets );
    }


    /**
     * Treats each key as role A and its value as role B and checks them pair by pair, so the first
     * pair that fails stops the loop with its exception.
     */
    protected static void validateInSameOrg( WTValuedMap wvm ) throws WTException
    {
          // Validates that each entry in the map follows the OnDemand container rules.

          if ( !ON_DEMAND )
          {
                return;
          }

          Set entrySet = wvm.entrySet();
          WTValuedMap.WTValuedEntry entry;
          Iterator entrySetIter = entrySet.iterator();
          while ( entrySetIter.hasNext() )
          {
                entry = ( WTValuedMap.WTValuedEntry ) entrySetIter.next();
                validateInSameOrg( entry.getKeyAsPersistable(), entry.getValueAsPersistable() );
          }
    }


    /**
     * Only BinaryLink members are checked; any other persistable in the collection is skipped
     * silently.
     */
    protected static void validateInSameOrg( WTCollection wtc ) throws WTException
    {
          // Validates that each BinaryLink in the collection follows the OnDemand container rules.

          if ( !ON_DEMAND )
          {
                return;
          }

          boolean enforce;
          Iterator objects = wtc.persistableIterator();
          while ( objects.hasNext() )
          {
                Persistable p = ( Persistable ) objects.next();
                if ( p instanceof BinaryLink )
                {
                      BinaryLink link = ( BinaryLink )p;
                      Persistable roleA = link.getRoleAObject();
                      // Role A is read before enforcement is turned off, while role B and the
                      // organization lookups run with enforcement off; the finally block restores
                      // the previous setting even when validation throws.
                      enforce = SessionServerHelper.manager.setAccessEnforced( false );
                      try
                      {
                            validateInSameOrg( roleA, link.getRoleBObject() );
                      }
                      finally
                      {
                          SessionServerHelper.manager.setAccessEnforced( enforce );
                      }
                }
          }
    }

    /**
     * Equal sizes are taken to mean the set covers the whole map, so the full map is checked.
     * Otherwise a sub-map is built from the set's keys only; for example, a 10-entry map with a
     * 3-key set checks just 3 pairs.
     */
    protected static void validateInSameOrg( WTValuedMap wvm, WTSet wts ) throws WTException
    {
          // Validates that the entries of the map selected by the set follow the OnDemand container rules.

          if ( !ON_DEMAND )
          {
                return;
          }

          if ( wvm.size() == wts.size() )
          {
                validateInSameOrg( wvm );
          }
          else
          {
                WTValuedMap vm = new WTValuedHashMap( WTValuedHashMap.getInitialCapacity( wvm.size() ) );
                QueryKey qk;
                Iterator qkIter;
                qkIter = wts.queryKeyIterator();
                while ( qkIter.hasNext() )
                {
                      qk = ( QueryKey ) qkIter.next();
                      vm.put( qk, wvm.getPersistable( qk ) );
                }
                validateInSameOrg( vm );
          }
    }

    /**
     * Skips the check when either role is not WTContained. With enforcement off it finds both
     * organization containers: the pair passes when both are null or both are the same
     * organization. It fails with message key "13" when exactly one is null or the two
     * organizations differ, for example role A in org X and role B in org Y. The exception is
     * built after the finally, so the display identifiers are read with enforcement restored.
     */
    protected static void validateInSameOrg( Persistable roleA, Persistable roleB ) throws WTException
    {
          // Validates that both role objects belong to the same organization.

          if ( !ON_DEMAND )
          {
                return;
          }

          boolean invalid = false;
          boolean ea = false;

          if ( !( roleA instanceof WTContained ) || !( roleB instanceof WTContained ) )
          {
                return;
          }

          ea = SessionServerHelper.manager.setAccessEnforced( false );
          try
          {
                OrgContainer roleAOrg = WTContainerHelper.service.getOrgContainer(
                                                        ( WTContained ) roleA );

                OrgContainer roleBOrg = WTContainerHelper.service.getOrgContainer(
                                                        ( WTContained ) roleB );
                // Only one of the roles is in an organization, so we have a validation error.
                boolean xor = ( ( roleAOrg == null && roleBOrg != null ) ||
                                ( roleAOrg != null && roleBOrg == null ) );
                if ( !xor && ( roleAOrg == null ||
                               roleAOrg.equals( roleBOrg ) ) )
                {
                      return;
                }
                invalid = true;
          }
          finally
          {
                SessionServerHelper.manager.setAccessEnforced( ea );
          }

          if ( invalid )
          {
                Object[] args = { IdentityFactory.getDisplayIdentifier( roleA ), IdentityFactory.getDisplayIdentifier( roleB ) };
                throw new WTException( RESOURCE, "13", args );
          }
    }

    /**
     * Runs the full validation, including the project checks.
     */
    public static void validateRoleObjectContainers( WTCollection localLinks ) throws WTException
    {
        validateRoleObjectContainers( localLinks, true );
    }

    /**
     * Order matters: organization checks (only when ON_DEMAND), then the exchange, organization
     * and PDM checks that need no query, then the project checks, which may query the database.
     * Each stage gets only the BinaryLink members of localLinks. The first failing link throws, so
     * later links and stages are not checked.
     */
    public static void validateRoleObjectContainers( WTCollection localLinks,
            boolean validateProjectLinks ) throws WTException
    {
          if ( ON_DEMAND )
          {
                doOrgValidations( localLinks.subCollection( BinaryLink.class ) );
          }

          noDBValidateRoleObjectContainers( localLinks.subCollection( BinaryLink.class ) );

          if ( validateProjectLinks )
          {
                doProjectLinkValidations( localLinks.subCollection( BinaryLink.class ) );
          }
    }

    /**
     * Unlike the WTCollection overload of validateInSameOrg, this unwraps a link whose role A is
     * itself a link and compares that inner link's role A with role B.
     */
    private static void doOrgValidations( WTCollection localLinks ) throws WTException
    {
          Iterator links = localLinks.persistableIterator();
          Persistable roleA;
          boolean enforce;
          while ( links.hasNext() )
          {
                BinaryLink link = ( BinaryLink ) links.next();
                roleA = link.getRoleAObject();
                if ( roleA instanceof BinaryLink )
                {
                      roleA = ( ( BinaryLink )roleA ).getRoleAObject();
                }
                enforce = SessionServerHelper.manager.setAccessEnforced( false );
                try
                {
                      validateInSameOrg( roleA, link.getRoleBObject() );
                }
                finally
                {
                      SessionServerHelper.manager.setAccessEnforced( enforce );
                }
          }
    }

    /**
     * Decides each link by where its roles live: neither role in a project passes. Role B alone in
     * a project fails with keys 7/8/9. Both in projects pass only when the container references
     * are equal, otherwise they fail with 7/8/9. Role A in a project with role B in a library or
     * product is set aside for a database check. Role A in a project with role B anywhere else
     * passes.
     */
    private static void doProjectLinkValidations( WTCollection localLinks ) throws WTException
    {
          WTCollection furtherValidationLinks = new WTHashSet();
          boolean roleAInProject;
          boolean roleBInProject;
          Iterator links = localLinks.persistableIterator();
          Persistable roleA;
          Persistable roleB;
          BinaryLink link;
          while ( links.hasNext() )
          {
                link = ( BinaryLink ) links.next();
                roleA = link.getRoleAObject();
                if ( roleA instanceof BinaryLink )
                {
                      roleA = ( ( BinaryLink )roleA ).getRoleAObject();
                }

                // isAssignableFrom(Project2.class) is true when the referenced container class is
                // Project2 or one of its supertypes. This role A test runs before enforcement is
                // switched off, while role B is read and tested with enforcement off.
                roleAInProject = ( roleA instanceof WTContained &&
                                                ( ( WTContained )roleA ).getContainerReference()
                                                        .getReferencedClass().isAssignableFrom( Project2.class ) );
                boolean enforce = SessionServerHelper.manager.setAccessEnforced( false );
                try
                {
                      roleB = link.getRoleBObject();

                      roleBInProject = ( roleB instanceof WTContained &&
                                         ( ( WTContained )roleB ).getContainerReference()
                                         .getReferencedClass().isAssignableFrom( Project2.class ) );

                      if ( !roleAInProject && !roleBInProject )
                      {
                            continue;
                      }

                      if ( !( roleAInProject ) && roleBInProject )
                      {
                            String identity = "7";
                            String containers = "8";
                            String links2 = "9";
                            // throwException always throws, so no later test in this iteration
                            // runs for a link that reaches this call.
                            throwException( link, identity, containers, links2 );
                      }

                      if ( roleAInProject && roleBInProject )
                      {
                            if ( ( ( WTContained )roleA ).getContainerReference().
                                              equals( ( ( WTContained )roleB ).getContainerReference() ) )
                            {
                                  continue;
                            }
                            else
                            {
                                  String identity = "7";
                                  String containers = "8";
                                  String links2 = "9";
                                  throwException( link, identity, containers, links2 );
                            }
                      }

                      // Reached only when role A is in a project and role B is not, because both
                      // earlier cases either continue or throw.
                      if ( roleAInProject && ( roleB instanceof WTContained ) )
                      {
                            if ( isInPDMContainer( roleB ) )
                            {
                                  furtherValidationLinks.add( link );
                            }
                      }
                }
                finally
                {
                  SessionServerHelper.manager.setAccessEnforced( enforce );
                }
          }

          // Both query builders add to one list, and the whole list runs as a single UNION ALL
          // statement. The first column of each row is then matched against role B object ids to
          // clear links from furtherValidationLinks.
          if ( furtherValidationLinks.size() > 0 )
          {
                List validationQS = new ArrayList();
                getPDMCheckoutValidationQuerySpecs( furtherValidationLinks, validationQS );
                getSharedValidationQuerySpecs( furtherValidationLinks, validationQS );
                StatementSpec ss = VersionControlServerHelper.getStatementSpec( validationQS, SetOperator.UNION_ALL );
                QueryResult qr = PersistenceServerHelper.manager.query( ss );
                updateFurtherValidationLinks( furtherValidationLinks, qr );
          }
          // Any link still here was matched by neither a checkout link nor a share into the
          // project; the first one throws with keys 21/22/23, so at most one is reported.
          links = furtherValidationLinks.persistableIterator();
          while ( links.hasNext() )
          {
                link = ( BinaryLink ) links.next();
                String identity = "21";
                String containers = "22";
                String links2 = "23";
                throwException( link, identity, containers, links2 );
          }
    }

    /**
     * For each project container and each role B class, this builds a query that joins the
     * iteration class to SharedContainerMap. A map row matches when it points at the iteration by
     * object id or at its branch by branch id; this OR sits in parentheses so the following ANDs
     * apply to both branches. The query also requires the map's target to be the project and the
     * iteration's master to be among the role B masters. It selects the iteration id for Iterated
     * classes and the master id otherwise.
     */
    private static void getSharedValidationQuerySpecs( WTCollection valLinks, List validationQS )
    throws WTException
    {
          WTKeyedMap projectLinkMap = getRoleAProjectRoleBObjectsCollectionMap( valLinks );
          Map.Entry entry;
          for ( Iterator setIter = projectLinkMap.entrySet().iterator();
                               setIter.hasNext(); )
          {
                entry = ( Map.Entry )setIter.next();
                // The map key is the container reference of role A, so its object identifier id is
                // the project container's id used in the target filter.
                long containerRoleId = ( ( ObjectIdentifier )
                                          ( ( WTKeyedMap.WTEntry ) entry ).getKeyAsReference().getKey() ).getId();
                WTSet roleBObjects = ( WTSet ) entry.getValue();

                Iterator roleBClasses = roleBObjects.classIterator();
                while ( roleBClasses.hasNext() )
                {
                      Class validationClass = ( Class )  roleBClasses.next();
                      Class iterationClass = getIterationClass( validationClass );
                      long[] roleABranchIds = getMasterIds( validationClass, roleBObjects );
                      QuerySpec shareQuery = new QuerySpec();
                      int querySpecIterationClass = shareQuery.appendClassList( iterationClass, false );
                      int querySpecSharedContainerMapClass = shareQuery.appendClassList( SharedContainerMap.class, false );
                      if ( Iterated.class.isAssignableFrom( validationClass ) )
                      {
                            String iPIdAtt = "thePersistInfo.theObjectIdentifier.id";
                            shareQuery.appendSelect( new ClassAttribute( iterationClass, iPIdAtt ),
                                                     new int[] { querySpecIterationClass }, false );
                      }
                      else
                      {
                            shareQuery.appendSelect( new ClassAttribute( iterationClass,
                                                                         "masterReference.key.id" ),
                                                     new int[] { querySpecIterationClass }, false );
                      }

                      shareQuery.appendOpenParen();
                      SearchCondition sc = new SearchCondition( new ClassAttribute( SharedContainerMap.class,
                                                                                    "sharedObjectRef.key.id" ), SearchCondition.EQUAL,
                                           new ClassAttribute( iterationClass, "thePersistInfo.theObjectIdentifier.id" ) );
                      shareQuery.appendWhere( sc, new int[] { querySpecSharedContainerMapClass,
                                                              querySpecIterationClass } );

                      shareQuery.appendOr();
                      sc = new SearchCondition( new ClassAttribute( SharedContainerMap.class,
                                                                    "sharedVersionRef.key.branchId" ), SearchCondition.EQUAL,
                                                new ClassAttribute( iterationClass, "iterationInfo.branchId" ) );
                      shareQuery.appendWhere( sc, new int[] { querySpecSharedContainerMapClass,
                                                              querySpecIterationClass } );

                      shareQuery.appendCloseParen();
                      shareQuery.appendAnd();
                      sc = new SearchCondition( SharedContainerMap.class, "targetContainerRef.key.id", new long[] { containerRoleId } );
                      shareQuery.appendWhere( sc, new int[]
                                                     { querySpecSharedContainerMapClass } );
                      shareQuery.appendAnd();
                      sc = new SearchCondition( iterationClass, "masterReference.key.id", roleABranchIds );
                      shareQuery.appendWhere( sc, new int[]
                                              { querySpecIterationClass} );
                      validationQS.add( shareQuery );
                }
          }
    }

    /**
     * Groups the links' role B objects by the container reference of role A, unwrapping a
     * link-on-link role A first. The cast to WTContained holds because only links whose role A is
     * in a project are passed in. A container seen again reuses its existing set, so two links
     * into one project yield one entry with both role B objects.
     */
    private static WTKeyedMap getRoleAProjectRoleBObjectsCollectionMap( WTCollection valLinks )
    throws WTException
    {
          WTKeyedMap projectLinkMap = new WTKeyedHashMap();
          Iterator furtherLinks = valLinks.persistableIterator();
          BinaryLink furtherLink;
          while ( furtherLinks.hasNext() )
          {
                furtherLink = ( BinaryLink ) furtherLinks.next();
                Persistable roleAObject = furtherLink.getRoleAObject();
                if ( roleAObject instanceof BinaryLink )
                {
                      roleAObject = ( ( BinaryLink )roleAObject ).getRoleAObject();
                }
                WTContainerRef containerRef = ( ( WTContained ) roleAObject ).getContainerReference();
                WTSet roleBObjects = ( projectLinkMap.get( containerRef ) != null ) ? ( WTSet )
                                                   projectLinkMap.get( containerRef ) : new WTHashSet();

                roleBObjects.add( furtherLink.getRoleBObject() );
                projectLinkMap.put( containerRef, roleBObjects );
          }
          return projectLinkMap;
    }

    /**
     * Keeps only members of the given class; masters go in directly and iterations contribute
     * their master. Because the set drops duplicates, two iterations of one master produce a
     * single id.
     */
    private static long[] getMasterIds( Class objectClass, WTCollection objects ) throws WTException
    {
          WTSet ids = new WTHashSet();
          Iterator iti = objects.subCollection( objectClass ).persistableIterator();
          Object obj;
          while ( iti.hasNext() )
          {
                obj = iti.next();
                if ( obj instanceof Mastered )
                {
                      ids.add( obj );
                }
                else
                {
                      ids.add( ( ( Iterated )obj ).getMaster() );
                }
          }
          return ids.toIdArray();
    }

    /**
     * An Iterated class is its own iteration class. For any other class, introspection finds the
     * class at the other side of its "iteration" role, and an introspection failure is rethrown as
     * a WTException.
     */
    private static Class getIterationClass( Class checkinClass ) throws WTException
    {
          Class iterationClass;
          try
          {
                iterationClass = ( Iterated.class.isAssignableFrom( checkinClass ) ) ? checkinClass :
                                 WTIntrospector.getClassInfo( checkinClass ).getOtherSideRole( "iteration" ).getValidClass();
          }
          catch ( WTIntrospectionException wtie )
          {
                throw new WTException( wtie );
          }
          return iterationClass;
    }

    /**
     * Builds one query per project container and role B class. It joins the iteration class to
     * SandboxCheckoutLink on the branch id of the checkout link's role B, and limits it to the
     * role B masters and to iterations whose container is the project. SandboxHelper then appends
     * its hidden-object filter with AND. The query selects the checkout link's role A id for
     * Iterated classes and the master id otherwise.
     */
    private static void getPDMCheckoutValidationQuerySpecs( WTCollection valLinks, List validationQS )
    throws WTException
    {
          WTKeyedMap projectLinkMap = getRoleAProjectRoleBObjectsCollectionMap( valLinks );
          Map.Entry entry;
          for ( Iterator setIter = projectLinkMap.entrySet().iterator();
                               setIter.hasNext(); )
          {
                entry = ( Map.Entry )setIter.next();
                long containerRoleId = ( ( ObjectIdentifier )
                                          ( ( WTKeyedMap.WTEntry ) entry ).getKeyAsReference().getKey() ).getId();
                WTSet roleBObjects = ( WTSet ) entry.getValue();

                Iterator roleBClasses = roleBObjects.classIterator();
                while ( roleBClasses.hasNext() )
                {
                      Class validationClass = ( Class )  roleBClasses.next();
                      Class iterationClass = getIterationClass( validationClass );
                      long[] roleABranchIds = getMasterIds( validationClass, roleBObjects );
                      QuerySpec validationQuery = new QuerySpec();
                      int querySpecIterationClassIndex =
                                                 validationQuery.appendClassList( iterationClass, false );
                      int querySpecSandboxCheckinLinkClassIndex = validationQuery.appendClassList(
                                                                                 SandboxCheckoutLink.class, false );
                      if ( Iterated.class.isAssignableFrom( validationClass ) )
                      {
                            String cLBranchIdAtt = "roleAObjectRef.key.id";
                            validationQuery.appendSelect( new ClassAttribute( SandboxCheckoutLink.class, cLBranchIdAtt ),
                                                     new int[] { querySpecSandboxCheckinLinkClassIndex }, false );
                      }
                      else
                      {
                            validationQuery.appendSelect( new ClassAttribute( iterationClass,
                                                                              "masterReference.key.id" ),
                                                          new int[] { querySpecIterationClassIndex }, false );
                      }
                      SearchCondition sc = new SearchCondition( new ClassAttribute( SandboxCheckoutLink.class,
                                                                                    "roleBObjectRef.key.branchId" ),
                                                                 SearchCondition.EQUAL,
                                                                new ClassAttribute( iterationClass,
                                                                                    "iterationInfo.branchId" ) );

                      validationQuery.appendWhere( sc, new int[]
                                                      { querySpecSandboxCheckinLinkClassIndex,
                                                        querySpecIterationClassIndex } );
                      validationQuery.appendAnd();
                      sc = new SearchCondition( iterationClass, "masterReference.key.id", roleABranchIds );
                      validationQuery.appendWhere( sc, new int[]
                                                      { querySpecIterationClassIndex } );
                      validationQuery.appendAnd();
                      sc = new SearchCondition( iterationClass, "containerReference.key.id", new long[] { containerRoleId } );
                      validationQuery.appendWhere( sc, new int[]
                                                      { querySpecIterationClassIndex } );
                      SandboxHelper.addHiddenObjectFilter( validationQuery, iterationClass,
                                                           querySpecIterationClassIndex, LogicalOperator.AND );
                      validationQS.add( validationQuery );
                }
          }
    }

    /**
     * For each row, column 0 is read as a number, and every remaining link whose role B object id
     * equals it is removed. Matches are first collected and then removed, so the collection is not
     * changed while it is being iterated. For example, rows 101 and 205 against links with role B
     * ids 101 and 300 leave only the 300 link. The loop stops early once no links remain.
     */
    private static void updateFurtherValidationLinks( WTCollection furtherValidationLinks, QueryResult qr ) throws WTException
    {
          while ( qr.hasMoreElements() )
          {
                Object[] qrRow = ( Object[] )qr.nextElement();
                Object id = qrRow[ 0 ];
                long rBoid = ( ( Number )id ).longValue();
                // remove the links from furtherValidationLinks.
                WTSet linksToBeExcluded = new WTHashSet();
                Iterator furtherLinks = furtherValidationLinks.persistableIterator();
                while ( furtherLinks.hasNext() )
                {
                      BinaryLink furtherLink = ( BinaryLink )furtherLinks.next();
                      if ( rBoid == PersistenceHelper.getObjectIdentifier( furtherLink.
                                                                          getRoleBObject() ).getId() )
                      {
                            linksToBeExcluded.add( furtherLink );
                      }
                }
                Iterator exclude = linksToBeExcluded.persistableIterator();
                while ( exclude.hasNext() )
                {
                      furtherValidationLinks.remove( exclude.next() );
                }
                if ( furtherValidationLinks.size() == 0 )
                {
                      return;
                }
          }
    }

    /**
     * Each link gets the exchange-container check (keys 14/15/16), then the organization-container
     * check (17/18/19), then the PDM check; the first failure throws.
     */
    private static void noDBValidateRoleObjectContainers( WTCollection localLinks ) throws WTException
    {
          Iterator links = localLinks.persistableIterator();
          while ( links.hasNext() )
          {
                BinaryLink link = ( BinaryLink ) links.next();
                doContainerValidation( link, ExchangeContainer.class, "14", "15", "16" );
                doContainerValidation( link, OrgContainer.class, "17", "18", "19" );
                validateBothRolesInPDMContainer( link );
          }
    }


    /**
     * Fails with key "20" when role A (unwrapped if it is a link) is in a library or product, role
     * B is contained, and role B is not in a library or product. Display identities are taken
     * while enforcement is still off, because the throw happens inside the try.
     */
    private static void validateBothRolesInPDMContainer( BinaryLink link ) throws WTException
    {
          Persistable roleAObject = link.getRoleAObject();
          if ( roleAObject instanceof BinaryLink )
          {
                roleAObject = ( ( BinaryLink )roleAObject ).getRoleAObject();
          }
          boolean enforce = SessionServerHelper.manager.setAccessEnforced( false );
          try
          {
                if ( isInPDMContainer( roleAObject ) &&
                     ( link.getRoleBObject() instanceof WTContained )
                     && !( isInPDMContainer( link.getRoleBObject() ) ) )
                {
                      Object[] args = { IdentityFactory.getDisplayIdentity( roleAObject ),
                                        IdentityFactory.getDisplayIdentity( link.getRoleBObject() ) };
                      throw new WTException( RESOURCE, "20", args );
                }
          }
          finally
          {
                SessionServerHelper.manager.setAccessEnforced( enforce );
          }
    }

    /**
     * Returns false for anything that is not WTContained, including null. Otherwise the test is
     * true when the container class is assignable from WTLibrary or from PDMLinkProduct, that is,
     * either type or a supertype of one of them.
     */
    private static boolean isInPDMContainer( Object obj ) throws WTException
    {
          return ( ( ( obj instanceof WTContained ) &&
                     ( ( ( WTContained )obj ).getContainerReference().getReferencedClass()
                               .isAssignableFrom( WTLibrary.class ) ||
                               ( ( WTContained )obj ).getContainerReference().getReferencedClass()
                                      .isAssignableFrom( PDMLinkProduct.class ) ) ) );
    }

    /**
     * Tests both directions: first role B in a container of containerClass with role A in a
     * different container, then role A in such a container with role B elsewhere. For example,
     * role B in an exchange container and role A in a product fails on the first pass and throws
     * key 14 for a usage link.
     */
    private static void doContainerValidation( BinaryLink link, Class containerClass,
                                               String roleA, String roleB, String roleC ) throws WTException
    {
          boolean containerValidationExceptionThrown = false;
          containerValidationExceptionThrown = areBothRolesInDifferentContainers(
                                                     link, containerClass, true );
          if ( !containerValidationExceptionThrown )
          {
                containerValidationExceptionThrown = areBothRolesInDifferentContainers(
                                                     link, containerClass, false );
          }
          if ( containerValidationExceptionThrown )
          {
                throwException( link, roleA, roleB, roleC );
          }
    }

    /**
     * Picks the message key from the link type, checked in this order: usage uses the first key,
     * reference the second and describe the third. A link of any other type gets a WTException
     * carrying only the two identities and no resource key. The method never returns normally.
     */
    private static void throwException( BinaryLink link, String roleA, String roleB, String roleC )
    throws WTException
    {
          Object[] args = { IdentityFactory.getDisplayIdentity( link.getRoleAObject() ),
                            IdentityFactory.getDisplayIdentity( link.getRoleBObject() ) };
          if ( link instanceof IteratedUsageLink )
          {
                throw new WTException( RESOURCE, roleA, args );
          }
          if ( link instanceof IteratedReferenceLink )
          {
                throw new WTException( RESOURCE, roleB, args );
          }
          if ( link instanceof IteratedDescribeLink )
          {
                throw new WTException( RESOURCE, roleC, args );
          }
          throw new WTException( args );
    }

    /**
     * The flag chooses which role must be in containerClass: true tests role B and compares it
     * with role A, false does the reverse. Both roles must be WTContained with unequal container
     * references. The finally block restores enforcement even on the normal return.
     */
    private static boolean areBothRolesInDifferentContainers( BinaryLink link,
                                                              Class containerClass,
                                                              boolean checkBInContainerClassAndADifferent )
    throws WTException
    {
          Persistable roleA = link.getRoleAObject();
          if ( roleA instanceof BinaryLink )
          {
                roleA = ( ( BinaryLink )roleA ).getRoleAObject();
          }
          boolean enforce = SessionServerHelper.manager.setAccessEnforced( false );
          try
          {
                Persistable wtcPersistable = ( checkBInContainerClassAndADifferent )
                                             ? link.getRoleBObject() : roleA;
                Persistable comparePersistable = ( checkBInContainerClassAndADifferent )
                                             ? roleA : link.getRoleBObject();
                return ( wtcPersistable instanceof WTContained &&
                         ( ( WTContained )wtcPersistable ).getContainerReference().
                                                                   getReferencedClass().
                                                                   isAssignableFrom( containerClass ) &&
                         comparePersistable instanceof WTContained &&
                         ( !( ( WTContained )wtcPersistable ).getContainerReference().equals(
                                           ( ( WTContained )comparePersistable ).getContainerReference() ) ) );
            }
          finally
          {
              SessionServerHelper.manager.setAccessEnforced( enforce );
          }
    }
}

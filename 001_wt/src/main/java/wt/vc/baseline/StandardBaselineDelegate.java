/*
 * Stores, finds, updates and removes baseline members, which are link objects whose role A is a
 * baseline and whose role B is a Baselineable. The two query methods build a QuerySpec over the
 * class returned by getBaselineMemberClass and leave out its descendants, so a subclass that
 * overrides that method retargets both queries. add, replace and remove pass their collections
 * straight to PersistenceServerHelper.manager, and replace first rewires each replacement and
 * calls the setAdditionalFields hook. Protected helpers turn lists of BaselineMemberInfo or member
 * objects into StatementParameter arrays for executeCall. Externalization writes only a version
 * number, and reading accepts that version or one older one.
 */
package wt.vc.baseline;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.fc.EvolvableHelper;
import wt.fc.OidObject;
import wt.fc.OidObjectList;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.TableOfVarchar2;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.StatementParameter;
import wt.pds.StatementParameterFactory;
import wt.pom.EmptyTableManager;
import wt.pom.PersistentObjectManager;
import wt.query.ClassTableExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A delegate class providing various persistence-related methods to manage
 * baseline members.
 **/

public class StandardBaselineDelegate implements BaselineDelegate, Externalizable {

    /** Used to access resource properties. */
    private static final String RESOURCE = "wt.vc.baseline.baselineResource";
    /**
     * Used as the class name in the InvalidClassException raised for an unknown stream version.
     */
    private static final String CLASSNAME = StandardBaselineDelegate.class.getName() ;

    static final long serialVersionUID = 1;
    
    /**
     * The externalization version number.
     */
    public static final long EXTERNALIZATION_VERSION_UID =
    	957977401221134810L;

    /**
     * Externalization version UID of the old format, still accepted on read.
     */
     protected static final long OLD_FORMAT_VERSION_UID = 526106569216102437L;

    /**
     * Shared by every instance and assigned once in the static initializer below; the
     * prepareStmtParam methods use it to wrap their argument arrays.
     */
    protected static StatementParameterFactory statementFactory = null;

    /**
     * Resolved once when the class loads, from the default data service factory.
     */
    protected static final Datastore DATASTORE =
    	DataServiceFactory.getDefault().getDatastore();


    // static class initializer...
    static {
	statementFactory = StatementParameterFactory.getInstance();
    }

    /**
     * Constructor.
     **/
    public StandardBaselineDelegate() {
    }

    // respect the methods of Externalizable

    @Override
    public void writeExternal( ObjectOutput output ) throws IOException {
	    // No instance state is written, so the stream holds just this one long, and readExternal
	    // must read exactly one long back.
	    output.writeLong( EXTERNALIZATION_VERSION_UID );
    }

    @Override
    public void readExternal( ObjectInput input )
        throws IOException, ClassNotFoundException {
	// The version read here picks the reader; skipSuper and force are both false on this path.
	long long1 = input.readLong();
	readVersion( this, input, long1, false, false );
    }

    /**
     * The current UID goes to a reader that consumes nothing more. Any other value goes to
     * readOldVersion, which either accepts OLD_FORMAT_VERSION_UID or throws.
     */
    protected boolean readVersion( StandardBaselineDelegate subclassobject, ObjectInput in, long a_version, boolean skipSuper, boolean force )
    throws IOException, ClassNotFoundException
    {
	int i = 1;
        if ( a_version == EXTERNALIZATION_VERSION_UID )
        {
            return readVersion957977401221134810L( in, a_version, force );
        }
        else
        {
            boolean returnValue = readOldVersion( in, a_version, skipSuper, force );
            // This is reached only if readOldVersion returned. When the stream comes from the
            // persistence layer, the object is flagged so that its stored blob is written again in
            // the current format.
            if(in instanceof PDSObjectInput)
		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            return returnValue;
        }
    }

    private boolean readOldVersion( ObjectInput in, long a_version, boolean skipSuper, boolean force )
        throws IOException, ClassNotFoundException
    {
        // The old format also carries no payload, so accepting it just returns true. Any other
        // value, for example 1L, ends in an InvalidClassException that quotes both the stream UID
        // and the local UID.
        if ( a_version == OLD_FORMAT_VERSION_UID )
        {
            return true;
        }
        else
            throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + a_version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }

    /**
     * Gets the corresponding replacing Baselineables.
     * @param baselineMembersToBaselineables <code>WTValuedMap</code> which
     *                                       keys are masters
     *                                       and values are target
     *                                       <code>Baselineable</code>s
     * @param baseline the baseline
     * @return map of baseline members to the target Baselineables
     *         of their masters
     **/
    @Override
    public WTValuedMap getBaselineMembersToReplacingBaselineablesMap(
         WTValuedMap baselineMembersToBaselineables,
         Baseline baseline ) throws WTException {
        // get class of the BaselineMember subclass
        Class baselineMemberClass = getBaselineMemberClass();

        // perform the corresponding query...
	    QuerySpec query = new QuerySpec();
        query.setAdvancedQueryEnabled( true );

        // These are FROM-clause indexes, used later to tie each select attribute and condition to
        // its table. The false argument keeps whole objects out of the select list, so only the
        // four attributes appended below are returned.
        int baselineMemberCt = query.appendClassList(
            baselineMemberClass, false );

        int baselineableCt = query.appendClassList( Baselineable.class,
                                                    false );
        try {
            // The member table is matched on its exact class. The Baselineable table excludes the
            // descendant classes that CollectionsHelper derives from the target Baselineables in
            // the map's values.
            query.setDescendantsIncluded( false, baselineMemberCt );
            ((ClassTableExpression)query.getFromClause()
             .getTableExpressionAt( baselineableCt )).setExcludedDescendants(
		    CollectionsHelper.getExcludedClasses(
			baselineMembersToBaselineables.wtValues(),
			Baselineable.class ) );
        } catch ( WTPropertyVetoException pve ) {
            // A veto from the query setters is rethrown as WTException, which is the only checked
            // exception this method declares.
            throw new WTException( pve );
        }


        // Member classname and id are selected first, then master classname and id. The query
        // fills result with member-to-master pairs, and the loop below relies on the value being
        // the master.
        query.appendSelectAttribute(
            "thePersistInfo.theObjectIdentifier.classname",
            baselineMemberCt, false );
        query.appendSelectAttribute(
            "thePersistInfo.theObjectIdentifier.id",
            baselineMemberCt, false );
        query.appendSelectAttribute( "masterReference.key.classname",
                                     baselineableCt, false );
        query.appendSelectAttribute( "masterReference.key.id",
                                     baselineableCt, false );

        // Keeps only members whose role A is the given baseline.
        query.appendWhere(
            new SearchCondition(
                baselineMemberClass,
                "roleAObjectRef.key.id",
                SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(baseline).getId()),
            baselineMemberCt );

        query.appendAnd();

        // Joins each member's role B id to the id of the Baselineable it points at.
        query.appendWhere(
            new SearchCondition(
                baselineMemberClass,
                "roleBObjectRef.key.id",
                Baselineable.class,
                "thePersistInfo.theObjectIdentifier.id") ,
            baselineMemberCt,
            baselineableCt);
        query.appendAnd();

        // Restricts the joined Baselineables to those whose master is a key of the input map.
        query.appendWhere(
            new SearchCondition(
                Baselineable.class, "masterReference.key.id",
		baselineMembersToBaselineables.wtKeySet()
		.toIdArray() ) ,
            baselineableCt );

        WTValuedHashMap result = new WTValuedHashMap();

        PersistenceServerHelper.manager.query( query, result );

        // replace the returned masters with the target Baselineables
        // mapped to them...
        for (
            Iterator i = result.entrySet().iterator(); i.hasNext(); ) {
            WTValuedMap.WTValuedEntry entry =
                (WTValuedMap.WTValuedEntry)
                i.next();

            result.put(
                entry.getKeyAsReference(),
                 baselineMembersToBaselineables.get(
                     entry.getValueAsReference()));

        }

        return result;
    }

    /**
     * Retrieves all existing baseline members for a baseline for the
     * given target objects.
     *
     * @param targets <code>WTCollection</code> of target objects persisted
     *                in the baseline
     * @param baseline persisted baseline
     * @return <code>WTCollection</code> of baseline members
     *         corresponding to target Baselineables
     **/
    @Override
    public WTCollection getBaselineMembers(WTCollection targets,
                                           Baseline baseline)
        throws WTException
    {

        // Single-class query, so the member class sits at FROM index 0, and the
        // setDescendantsIncluded call below refers to it.
        Class baselineMemberClass = getBaselineMemberClass();
        QuerySpec query = new QuerySpec(baselineMemberClass);
        try
        {
            query.setDescendantsIncluded(false, 0);
        }
        catch( WTPropertyVetoException pve )
        {
            throw new WTException( pve );
        }
	    query.appendWhere(new SearchCondition(
            baselineMemberClass,
            "roleAObjectRef.key.id",
            SearchCondition.EQUAL,
            PersistenceHelper.getObjectIdentifier(baseline).getId()));

        query.appendAnd();

        // Role B must be one of the targets' ids, and the link objects themselves are returned,
        // not the targets.
        query.appendWhere(new SearchCondition(
            baselineMemberClass,
            "roleBObjectRef.key.id",
	    targets.toIdArray() ));

        WTArrayList results = new WTArrayList();

        PersistenceServerHelper.manager.query(query, results);
        return results;
    }

    /**
     * Adds baseline members to the baseline.
     * @param members collection of <code>BaselineMember</code> subclass objects
     * @param baseline Baseline for the baseline members
     **/
    @Override
    public void add(WTCollection members, Baseline baseline)
        throws WTException
    {

	// The baseline argument is not consulted. Each member is inserted with whatever role
	// references it already carries.
	PersistenceServerHelper.manager.insert(members);
    }

    /**
     * Updates values in a set of baseline members already persisted in a baseline.
     * @param members keys are baseline members to be modified,
     *                values baseline members with changed values
     * @param baseline the baseline
     **/
    @Override
    public void replace( WTValuedMap members, Baseline baseline )
        throws WTException {

        BaselineMember orig;
        BaselineMember updated;

        // loop thru members to replace...
        for (
            Iterator records = members.entrySet().iterator();
            records.hasNext(); ) {

            // Keys are the persisted originals and values are their replacements. Only the values
            // are written, in one bulk update after the loop, so changes made to the keys are
            // never stored.
            WTValuedMap.WTValuedEntry record =
                (WTValuedMap.WTValuedEntry)records.next();
            orig = (BaselineMember)
                record.getKeyAsPersistable();
            updated = (BaselineMember)
                record.getValueAsPersistable();

            /**
             * Point the updated baseline member at the Baselineable
             * of the original one.
             */
            updated.setRoleBObjectRef( orig.getRoleBObjectRef() );

	        /** Splice in any additional subclass information.  */
            this.setAdditionalFields(
                orig,
                updated);
        }

        // now perform the actual update...
	    PersistenceServerHelper.manager.update(members.wtValues() );

    }

    /**
     * Removes baseline members from the baseline.
     * @param members <code>WTCollection</code> of <code>
     *                BaselineMember</code> subclass objects
     **/
    @Override
    public void remove( WTCollection members, Baseline baseline )
        throws WTException {
                // Copying into a WTHashSet collapses duplicates before the bulk remove. The
                // baseline argument is not consulted.
                PersistenceServerHelper.manager.remove( new WTHashSet( members) );
            }

    /**
     * The current format has nothing after the version number, so there is nothing left to read.
     */
    private boolean readVersion957977401221134810L( ObjectInput in, long a_version, boolean force ) throws IOException, ClassNotFoundException {
                return true;
            }

    // protected methods

    protected StatementParameter[] prepareStmtParamForAdd(
        Baseline baseline,
        ArrayList members ) throws WTException {

        // Parameter 0 is the baseline as a single classname/id pair typed as OidObject. Parameter
        // 1 holds one such pair per BaselineMemberInfo, typed as OidObjectList.
        Object[] baselineArg =
            prepareBaselineArg( baseline );

        Object[] baselineablesArg =
            prepareBaselineablesArgForAdd( members );

        StatementParameter parameters[] = new StatementParameter[ 2 ];

        try {

            parameters[ 0 ] =
                statementFactory.newStatementParameter(
                    baselineArg,
                    WTIntrospector.getClassInfo(OidObject.class));

            parameters[ 1 ] =
                statementFactory.newStatementParameter(
                    baselineablesArg,
                    WTIntrospector.getClassInfo(OidObjectList.class));

        } catch (WTException wte) {
            // The factory's WTException is wrapped again before it is rethrown.
            throw new WTException(wte);
        }
        return parameters;
    }

    protected StatementParameter[] prepareStmtParamForReplace(
        Baseline baseline, ArrayList members ) throws WTException {

        // replacing BaselineMember oids
        Object replacements[] = new Object[ members.size() ];

        // Baselineable oids
        Object baselinables[] = new Object[ members.size() ];

        // Fills the two arrays in place. Index i of each comes from the same list entry, so the
        // arrays stay parallel and of equal length.
        prepareArgsForReplace( members,
                               replacements,
                               baselinables );

        StatementParameter parameters[] = new StatementParameter[ 2 ];

        try {

            parameters[ 0 ] =
                statementFactory.newStatementParameter(
                    replacements,
                    WTIntrospector.getClassInfo(OidObjectList.class));

            parameters[ 1 ] =
                statementFactory.newStatementParameter(
                    baselinables,
                    WTIntrospector.getClassInfo(OidObjectList.class));

        } catch (WTException wte) {
            throw new WTException(wte);
        }
        return parameters;
    }

    /**
     * Builds a {conceptual classname, Long id} pair. For example, a baseline with id 1234 gives
     * {its conceptual classname, 1234L}.
     */
    protected Object[] prepareBaselineArg( Baseline baseline ) {

        return new Object[] {
            baseline.getConceptualClassname(),
            new Long( PersistenceHelper
                      .getObjectIdentifier( baseline )
                      .getId() ) };

    }

    /**
     * Builds the same pair shape as prepareBaselineArg, but for the member's Baselineable.
     */
    protected Object[] prepareSQLArg(
        BaselineMemberInfo member ) throws WTException {

        return new Object[] {
            member.getBaselineable().getConceptualClassname(),
            new Long( PersistenceHelper.getObjectIdentifier(
                member.getBaselineable() ).getId() ) } ;



    }

    /**
     * Each list element must be a BaselineMemberInfo, or the cast inside the loop throws a
     * ClassCastException. The output order follows the list.
     */
    protected Object[] prepareBaselineablesArgForAdd( ArrayList members )
        throws WTException {

        Object args[] = new Object[ members.size() ];

        for (int i=0; i < members.size(); i++ ) {

        args[ i ] = prepareSQLArg(
            (BaselineMemberInfo)members.get( i ));
        }

        return args;
    }

    /**
     * Prepares call to replace elements in table of baseline members
     * @param members ArrayList of Object arrays holding the
     *                BaselineMemberInfo at index 0 and the replacing
     *                BaselineMember at index 2
     **/
    protected void prepareArgsForReplace(
        ArrayList members,
        Object[] replacings,
        Object[] baselinables) throws WTException {

        // Each entry is an Object[] with the BaselineMemberInfo at index 0 and the replacing
        // BaselineMember at index 2. Index 1 is not read here.
        Object[] memberInfo;

        for (int i=0; i < members.size(); i++ ) {

            memberInfo = (Object[])members.get( i );

            // Set the Baselinable
            baselinables[ i ] = prepareSQLArg(
                (BaselineMemberInfo)memberInfo[ 0 ] );

            // set the replacement
            replacings[ i ] = new Object[] {
                ((BaselineMember)memberInfo[ 2 ] )
                .getConceptualClassname(),
                new Long( PersistenceHelper.getObjectIdentifier(
                    (BaselineMember)memberInfo[ 2 ]).getId() ) };


            }
    }

    protected StatementParameter[] prepareStmtParamForRemove(
        ArrayList members ) throws WTException {

        // Removal passes only the member ids, with no classnames, as a single parameter typed with
        // TableOfVarchar2 class info.
        long args[] = prepareLinksForRemove( members );
        StatementParameter parameters[] = new StatementParameter[ 1 ];

        try {
            parameters[0] = statementFactory.newStatementParameter(
                args,
                WTIntrospector.getClassInfo(TableOfVarchar2.class));
        } catch (WTException wte) {
            throw new WTException(wte);
        }
        return parameters;
    }

    /**
     * Returns one id per member, in list order. Every element must be a BaselineMember.
     */
    protected long[] prepareLinksForRemove( ArrayList members ) {

        long args[] = new long[ members.size() ];

        for( int i=0; i < members.size(); i++ ) {
            args[ i ] =
                PersistenceHelper
                .getObjectIdentifier(
                    (BaselineMember)members.get( i )).getId();

        }

        return args;

    }

    protected boolean executeCall(
        String procedure, StatementParameter[] statementParams )
	    throws WTException {

        System.currentTimeMillis();

        // Runs the procedure with a NUMERIC result and maps it to a flag. For example, 3 gives
        // true, while 0 or -1 gives false.
        BigDecimal result =
            (BigDecimal)PersistentObjectManager.getPom().executeCall(
                procedure,
                statementParams,
                null,
                new Integer( java.sql.Types.NUMERIC ));

        System.currentTimeMillis();

        return result.intValue() > 0;

    }

    /**
     * When the manager reports the table empty, the same name is passed to removeClassName. A
     * table that is not empty is left alone.
     */
    protected void updateEmptyTables( String tableName )
        throws WTException {

        EmptyTableManager etm =
            EmptyTableManager.getEmptyTableManager();

        if( etm.isTableEmpty( tableName ) ) {
            etm.removeClassName( tableName );
        }

    }

    /**
     * This is the extension point for the member type. Both query methods target exactly this
     * class, so a subclass with its own member type must override it.
     */
    protected Class getBaselineMemberClass() {
        return BaselineMember.class;
    }

    /**
     * Called by replace once per pair, after role B has been copied and before the bulk update.
     * This default copies nothing.
     */
    protected void setAdditionalFields(
        BaselineMember orig,
        BaselineMember updated) throws WTException {
        // do nothing
    }


}

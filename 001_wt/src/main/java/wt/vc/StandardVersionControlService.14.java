package wt.vc;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.series.MultilevelSeries;
import wt.series.SeriesHelper;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/******************************************************************************
* Standard implementation of the version control operations on WTObjects,
* including new version and new iteration.
*******************************************************************************/

public class StandardVersionControlService extends wt.services.StandardManager
    implements VersionControlService,Serializable {

  /**
   * Returns the revision labels every persisted Versioned member of c could move to. It returns an
   * empty array when no member qualifies or when members differ in series, level or leading
   * revision value.
   */
  private String[] getCommonRevisionIds( WTCollection c, int direction, boolean probe ) throws VersionControlException, WTException {
    try {
      WTCollection versioncoll = c.subCollection( Versioned.class );

      if ( versioncoll.size() == 0 ) return new String[0];

      // drop objects that are not yet persisted
      WTCollection temp = new WTArrayList( versioncoll.size() );
      Persistable p;
      Iterator i = versioncoll.persistableIterator();
      while ( i.hasNext() ) {
        p = (Versioned)i.next();
        if ( !PersistenceHelper.isPersistent(p) ) temp.add(p);
      }

      // Non-persistent objects are removed in a second pass so that versioncoll is not changed
      // while its own iterator is in use.
      i = temp.persistableIterator();
      while ( i.hasNext() ) versioncoll.remove( i.next() );
      if ( versioncoll.size() == 0 ) return new String[0];

      Versioned v;
      String uniqueSeriesName, temp1;
      MultilevelSeries series, processMasterSeries;
      int level;
      i = versioncoll.persistableIterator();
      v = (Versioned)i.next();

      // A single object has nothing to be compared with, so the series checks run only for two or
      // more.
      if ( versioncoll.size() > 1 ) {

        // all objects must share the same series and the same leading revision levels
        processMasterSeries = getValidatedSeriesClone(v, VersionControlHelper.getVersionIdentifier(v).getValue() );
        uniqueSeriesName = processMasterSeries.getUniqueSeriesName();

        // Without a unique series name, sameness cannot be checked, so no labels are offered.
        if ( (uniqueSeriesName == null) || (uniqueSeriesName.length() == 0) ) return new String[0];
  
        level = processMasterSeries.getLevel().intValue();
        // For a multilevel series, toLeft moves to the leading level, so members must also agree
        // on that value and not only on series and depth.
        if ( level > 1 ) processMasterSeries.toLeft();
        temp1 = processMasterSeries.getValue();
  
        while ( i.hasNext() ) {
          series = VersionControlHelper.getVersionIdentifier( (Versioned)i.next() ).getSeries();
  
          if ( !uniqueSeriesName.equals( series.getUniqueSeriesName() ) ) return new String[0];
          if ( level != series.getLevel().intValue() ) return new String[0];
          if ( level > 1 ) {
            series.toLeft();
            if ( !temp1.equals( series.getValue() ) ) return new String[0];
          }
        }
      }

      List revisionList = getExistingRevisionIdsInSameView(versioncoll);
      // The clone is positioned at the last existing revision id, so revisionList is assumed to be
      // non-empty.
      processMasterSeries = getValidatedSeriesClone(v, (String)revisionList.get(revisionList.size()-1) );
      // A probe keeps the series at that position; otherwise it is reset before increments are
      // computed.
      if ( !probe ) processMasterSeries.reset();
      HashSet revisionSet = new HashSet(revisionList);
      List retList = SeriesHelper.service.getIncrementList(processMasterSeries, direction, false, revisionSet);
      String[] retArray = (String[])retList.toArray(new String[0]);

      // The filter delegate is optional; without one the labels are returned unfiltered.
      VersionLabelFilterDelegate filter = getLabelFilterDelegate();
      if (filter != null) {
        retArray = filter.filterLabels(versioncoll, retArray, direction);
      }
  
      return retArray;
    } catch ( WTPropertyVetoException wtpve ) {
      throw new VersionControlException( wtpve );
    }
  }

  /**
   * Builds the new version as a new iteration of c, then restarts its iteration numbering. A null
   * c is rejected.
   */
  protected Versionable newVersionable( Versionable c, boolean ruleCheck ) throws WTException {
    try {
      if ( c == null ) throw new VersionControlException("wt.vc.vcResource", "0", null);
  
      VersionControlHelper.isNewVersionableAllowed( c, false, true );
  
      Versionable versionable = (Versionable)newIteration(c, false);
  
      WTCollection collection = new WTArrayList(1);
      collection.add(c);
  
      final boolean tmp_result = (ruleCheck) && (NonLatestReviseValidator.isEnabled(c));
  
      // Predecessors are recorded before PRE_NEW_VERSION is dispatched, so veto listeners can see
      // them.
      if ( tmp_result ) {
        WTValuedMap map = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(1));
        map.put(c,versionable);
        NewVersionHelper.setNonLatestRevisePredecessors(map);
      }
      // When the rule applies, the event also carries the original-to-new map; otherwise only the
      // new object is sent.
      if ( tmp_result ) {
        WTValuedMap map = new WTValuedHashMap(1);
        map.put(c,versionable);
        VersionControlServiceEvent event = new VersionControlServiceEvent("PRE_NEW_VERSION", versionable, map);
        getManagerService().dispatchVetoableEvent(event, event.getEventKey());
      } else {
        dispatchVetoableEvent("PRE_NEW_VERSION", versionable);
      }
  
      // The identifier is reset only after the vetoable event, so listeners see the object before
      // its numbering restarts.
      VersionControlHelper.setIterationIdentifier( versionable, VersionControlHelper.firstIterationId(versionable) );
      IterationInfo ii = versionable.getIterationInfo();
      ii.setCreator(WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()));
      return versionable;
    } catch ( WTPropertyVetoException wtpve ) {
      throw new WTException( wtpve );
    }
  }

  /**
   * Every element is checked before any new iteration is made, so one disallowed element stops the
   * whole list.
   */
  protected WTList newVersionables( WTList collection, boolean ruleCheck ) throws WTException {
    if ( collection == null ) throw new VersionControlException("wt.vc.vcResource", "0", null);
    Iterator iter = collection.persistableListIterator();
    while (iter.hasNext()) {
      VersionControlHelper.isNewVersionableAllowed( (Versionable)iter.next(), false, true );
    }
  
    WTValuedMap map = null;
    try {
      map = newIterations(collection, false);
      
      final boolean tmp_result = (ruleCheck) && (NewVersionHelper.checkEnabled(NonLatestReviseValidator.checkEnabled(collection)));
      if ( tmp_result ) NewVersionHelper.setNonLatestRevisePredecessors(map);
      if ( tmp_result ) {
        VersionControlServiceEvent event = new VersionControlServiceEvent("PRE_NEW_VERSION", map.wtValues(), map);
  
        getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
      } else {
        dispatchVetoableMultiObjectEvent("PRE_NEW_VERSION", map.wtValues());
      }
      WTList retvect = new WTArrayList(map.size());
      Versionable v;
      IterationInfo ii;
      // Walking the input list, not the map, keeps the result in input order; the map is keyed by
      // the original object.
      Iterator iter2 = collection.persistableListIterator();
      while (iter2.hasNext()) {
        v = (Versionable)iter2.next();
        v = (Versionable)map.getPersistable(v);
        VersionControlHelper.setIterationIdentifier( v, VersionControlHelper.firstIterationId(v) );
        ii = v.getIterationInfo();
        ii.setCreator(WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()));
        retvect.add( v );
      }
      return retvect;
    } catch ( WTPropertyVetoException wtpve ) {
      throw new WTException( wtpve );
    }

  }

  /**
   * Maps each object to the lowest-series iteration on its own branch, or to null if none is
   * found.
   */
  protected WTValuedMap getFirstIterations(WTCollection arg_collection) throws WTException {
    WTValuedMap returnmap = new WTValuedHashMap(arg_collection.size());

    QueryResult iterations = iterationsOf( arg_collection, Iterated.class, true );
    Iterated def,iter,first;
    Iterator iter2 = arg_collection.persistableIterator();
    while ( iter2.hasNext() ) {
      def = (Iterated)iter2.next();
      first = null;

      // The shared query result is rewound for every object, so each object scans all iterations.
      iterations.reset();
      while ( iterations.hasMoreElements() ) {
        iter = (Iterated)iterations.nextElement();
        if ( iter.getBranchIdentifier() == def.getBranchIdentifier() )
          if ( (first == null) || (iter.getIterationInfo().getIdentifier().getSeries().lessThan( first.getIterationInfo().getIdentifier().getSeries() )) )
            first = iter;
      }

      returnmap.put(def,first);
    }

    return returnmap;
  }

  /**
   * A reference with no key is treated as absent. doLoad forces the referenced object to be
   * fetched.
   */
  private ObjectReference derivedFrom(Iterated iter, boolean doLoad) {
    ObjectReference derivedFrom = VersionControlHelper.getDerivedFrom(iter);
    if(derivedFrom != null && derivedFrom.getKey() == null)
        derivedFrom = null;

    if (doLoad && derivedFrom != null) {
        derivedFrom.getObject();
    }
    return derivedFrom;
  }

  /**
   * Provides a map of all master objects to their latest iteration, given a collection of master objects.
   * @param c The collection that is searched for latest iterations.
   * @return A ValuedMap where each key is a master object, and each value is its latest
   *   iteration.
   */
  @Override
  public WTValuedMap getMasterLatestIterationMap(WTCollection c) throws WTException {
    // One query is built per concrete class, and the queries are merged with UNION ALL into a
    // single round trip.
    List statementSpecs = new ArrayList();

    Class theClass;
    Iterator iter = c.classIterator();
    while (iter.hasNext()) {
      theClass = (Class)iter.next();
      statementSpecs.add(getMasterLatestIterationQuerySpec(theClass, c));
    }
    StatementSpec spec = VersionControlServerHelper.getStatementSpec(statementSpecs, SetOperator.UNION_ALL);
    WTValuedHashMap theMap = new WTValuedHashMap();
    return (WTValuedHashMap)PersistenceHelper.manager.find(spec, theMap);
  }

  private QuerySpec getMasterLatestIterationQuerySpec(Class clazz, WTCollection c) throws WTException {
    QuerySpec spec;
    Class iterationClass;
    // The iteration class is found through the master's "iteration" role.
    iterationClass = WTIntrospector.getClassInfo(clazz).getOtherSideRole("iteration").getValidClassInfo().getBusinessClass();
    spec = new QuerySpec();
    spec.appendClassList(iterationClass, false);
    spec.appendSelect(new ClassAttribute(iterationClass, "masterReference.key.classname"), false);
    spec.appendSelect(new ClassAttribute(iterationClass, "masterReference.key.id"), false);
    spec.appendSelect(new ClassAttribute(iterationClass, "thePersistInfo.theObjectIdentifier.classname"), false);
    spec.appendSelect(new ClassAttribute(iterationClass, "thePersistInfo.theObjectIdentifier.id"), false);
    // Only the iteration flagged latest is selected for each master.
    spec.appendWhere(new SearchCondition(iterationClass, "iterationInfo.latest", "TRUE"), new int[]{0});
    spec.appendAnd();
    spec.appendWhere(new SearchCondition(iterationClass, "masterReference.key.id", c.subCollection(clazz).toIdArray()), new int[]{0});
    return spec;
  }

}

/*
 * Gathers workflow process templates, and the delete records of removed ones, for BAC collection.
 * collect queries latest, checked-in or working templates in System cabinets, filtered by name and
 * container. It drops templates that pass the externalization precondition check, then drops any
 * template with a dependent template outside a System cabinet or passing that check, and adds the
 * dependents of the templates it keeps. collectDeleted queries template delete records by name and
 * container path. It then follows proxy template delete records whose parentProcess or subProcess
 * matches one of those records, and pulls in the delete records of the templates on both ends.
 */
package wt.workflow.definer.bac;

import com.ptc.windchill.bac.BACCollectionSpec;
import com.ptc.windchill.bac.BACCollectionSvrHelper;
import com.ptc.windchill.bac.BACRawCollectionSpec;
import com.ptc.windchill.bac.delegates.BACCollectionDelegate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.folder.Cabinet;
import wt.log4j.LogR;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressState;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProcessTemplateReference;
import wt.workflow.externalize.WfExternalizeHelper;

public class BACWfTemplateCollectionDelegate implements BACCollectionDelegate {
    
    private static Logger logger = LogR.getLogger(BACWfTemplateCollectionDelegate.class.getName());

    @Override
    public WTCollection collect(BACCollectionSpec spec) throws WTException {
        logger.debug(" collect starts");
        
        WTCollection applicableObjects = new WTHashSet();
        
        // The optional "name" attribute is a list of master names; when it is null or empty, no
        // name filter is added.
        List<String> names = (List<String>) spec.getAttributes().get("name");

        WTHashSet containers = spec != null ? spec.getContainers() : new WTHashSet();

        QuerySpec qs = new QuerySpec();
        // Only the object id is selected, which is enough for getOidCollectionFromQuery to build
        // references without loading whole templates.
        int i = qs.addClassList(WfProcessTemplate.class, false);
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", i, false);
        
        SearchCondition sc = new SearchCondition(WfProcessTemplate.class, "iterationInfo.latest", "TRUE");
        qs.appendWhere(sc, new int [] {i});
        
        // The parentheses keep the OR inside the checkout-state test, so the query means latest
        // AND (checked in OR working). Without them, non-latest working copies would also match.
        qs.appendAnd();
        qs.appendOpenParen();
        
        sc = new SearchCondition(WfProcessTemplate.class, "checkoutInfo.state", "=", WorkInProgressState.CHECKED_IN);
        qs.appendWhere(sc, new int [] {i});
        
        qs.appendOr();
        
        sc = new SearchCondition(WfProcessTemplate.class, "checkoutInfo.state", "=", WorkInProgressState.WORKING);
        qs.appendWhere(sc, new int [] {i});
        
        qs.appendCloseParen();
        
        
        if (names != null && !names.isEmpty()) {
            qs.appendAnd();
            // Filters on the master's name against every listed name.
            sc = new SearchCondition(WfProcessTemplate.class, "master>name", names.toArray(new String[names.size()]), false, false);
            qs.appendWhere(sc, new int [] {i});
        }

        // Index 0 is the same class as i, because WfProcessTemplate is the only class added to
        // this query.
        if (containers != null && !containers.isEmpty()) {
            long[] containerIds = containers.toIdArray();
            sc = new SearchCondition(WfProcessTemplate.class, "containerReference.key.id", containerIds);
            qs.appendAnd();
            qs.appendWhere(sc, new int [] {0});
        }
        // The System cabinet restriction is always appended. Every cabinet named "System" is
        // included, so templates in any container's System cabinet qualify.
        long[] systemCabinetIds = getSystemCabinetIDs();
        sc = new SearchCondition(WfProcessTemplate.class, "folderingInfo.cabinet.key.id", systemCabinetIds);
        qs.appendAnd();
        qs.appendWhere(sc, new int [] {0});

        if (logger.isDebugEnabled()) logger.debug(" Query " + qs);
        
        Collection oids = BACCollectionSvrHelper.getOidCollectionFromQuery(qs, WfProcessTemplate.class);
        applicableObjects.addAll(oids);

        if (logger.isDebugEnabled()) logger.debug("Initial query output : " + applicableObjects.toIdArray());
        
        // Templates that pass the externalization precondition check are removed before the
        // dependent analysis, so they are neither collected nor examined for dependents.
        WTCollection toDelete = getExternalizedWFTs(applicableObjects);
		if (logger.isDebugEnabled())
			logger.debug("Following workflows are externalized: " + toDelete.toIdArray());
        applicableObjects.removeAll(toDelete);
        
		WTCollection temp = new WTHashSet();
		WTCollection toDiscard = new WTHashSet();
		// Each remaining template is kept only if all of its dependent templates sit in a System
		// cabinet and fail the externalization check. The first dependent that breaks either rule
		// discards the template.
		for (Iterator<?> it = applicableObjects.iterator(); it.hasNext();) {
			ObjectReference objRef = (ObjectReference) it.next();
			WfProcessTemplate template = (WfProcessTemplate) objRef.getObject();

			WTCollection dependents = WorkflowCollectionHelper.getWFDependents(template);

			boolean shouldDiscard = false;
			for (Iterator<?> iter = dependents.persistableIterator(); iter.hasNext();) {
				Persistable obj = (Persistable) iter.next();
				if (obj instanceof WfProcessTemplate) {
					if (!WorkflowCollectionHelper.isInSystemCabinet((WfProcessTemplate) obj)) {
						shouldDiscard = true;
						break;
					}
					if (WfExternalizeHelper.service.validatePreconditionsForExtern((WfProcessTemplate) obj, "",
							false)) {
						shouldDiscard = true;
						break;
					}
				}
			}
			if (shouldDiscard) {
				toDiscard.add(template);
			} else
				temp.addAll(dependents);
		}

		logger.debug(
				"Discarding the following objects as some of their dependents are checked out or externalized: " + toDiscard.toIdArray());
		// Discards are removed before the gathered dependents are added. A discarded template that
		// is also a dependent of a kept template therefore ends up back in the result.
		applicableObjects.removeAll(toDiscard);
		applicableObjects.addAll(temp);
        return applicableObjects;
    }

	/**
	 * Returns the ids of every cabinet named "System", or an empty array when none exist.
	 */
	private long[] getSystemCabinetIDs() throws WTException {
		QuerySpec qs = new QuerySpec();
		int i = qs.addClassList(Cabinet.class, false);
		qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", i, false);
		SearchCondition sc = new SearchCondition(Cabinet.class, "name", "=", "System");
		qs.appendWhere(sc, new int[] { i });

		QueryResult qr = PersistenceServerHelper.manager.query(qs);

		List<Long> idList = new ArrayList<Long>();
		while (qr.hasMoreElements()) {
			Object[] objArr = (Object[]) qr.nextElement();
			// The database returns the selected id column as a BigDecimal in the first slot of
			// each row.
			Long id = ((BigDecimal) objArr[0]).longValue();
			idList.add(id);
		}
		return ArrayUtils.toPrimitive(idList.toArray(new Long[idList.size()]));
	}

	/**
	 * Returns the templates for which validatePreconditionsForExtern answers true; the iterator
	 * yields references, so each one is resolved to its template first.
	 */
	private WTCollection getExternalizedWFTs(WTCollection wfts) throws WTException {
		WTCollection toDiscard = new WTHashSet();
		for (Iterator<?> it = wfts.iterator(); it.hasNext();) {
			WfProcessTemplateReference ref = (WfProcessTemplateReference) it.next();
			WfProcessTemplate template = (WfProcessTemplate) ref.getObject();
			if (WfExternalizeHelper.service.validatePreconditionsForExtern(template, "", false)) {
				toDiscard.add(template);
			}
		}
		return toDiscard;
	}

    @Override
    public WTCollection collectDeleted(BACRawCollectionSpec spec) throws WTException {
        logger.debug(" collectDeleted starts");

        QuerySpec qs = new QuerySpec();
        int i = qs.addClassList(BACWfTemplateDeleteRecord.class, false);
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", i, false);
        
        // The filters mirror collect: "name" matches the record's name, and containers match the
        // record's stored containerPath.
        List<String> names = (List<String>) spec.getAttributes().get("name");
        
        WTHashSet containers = spec != null ? spec.getContainers() : new WTHashSet();
        
        // Tracks whether a name condition was already written, so the container condition is
        // joined with AND only when needed. With neither filter, every template delete record is
        // returned.
        boolean condition = false;
        
        if (names != null && !names.isEmpty()) {
            SearchCondition sc = new SearchCondition(BACWfTemplateDeleteRecord.class, "name", names.toArray(new String[names.size()]), false, false);
            qs.appendWhere(sc, new int [] {i});
            condition = true;
        }

        if (containers != null && !containers.isEmpty()) {
            // Containers are converted to paths because the delete records store a path string,
            // not a container reference.
            List<String> containerPath = BACCollectionSvrHelper.getContainerPaths(containers);
            SearchCondition sc = new SearchCondition(BACWfTemplateDeleteRecord.class, "containerPath", containerPath.toArray(new String [containerPath.size()]), false, false);
            if (condition) qs.appendAnd();
            qs.appendWhere(sc, new int [] {i});
        }
        
        if (logger.isDebugEnabled()) logger.debug(" Query for collect delete records " + qs);

        final WTCollection deletedWfTemplatesToAnalyze = BACCollectionSvrHelper.getOidCollectionFromQuery(qs, BACWfTemplateDeleteRecord.class);
        // The proxy lookup runs only when some records were found, so its IN lists are never
        // empty.
        if (!deletedWfTemplatesToAnalyze.isEmpty()) {
            
            final Collection deletedProxyWfTemplates = getProxyAndDependentDeleteRecords(deletedWfTemplatesToAnalyze);
            
            // The proxy delete records and the delete records of the templates linked through them
            // join the same collection that is returned.
            deletedWfTemplatesToAnalyze.addAll(deletedProxyWfTemplates);
            
        }
        
        
        return deletedWfTemplatesToAnalyze;
    }
    
   
    /**
     * Method accepts WTCollection containing instances of BACWfTemplateDeleteRecord.
     * 
     * It computes orefs for all BACWfTemplateDeleteRecords contained in the collection.
     * 
     * It returns the delete records of all the proxy templates referring to one of these orefs, together with the delete records of their dependent templates.
     */
    private Collection getProxyAndDependentDeleteRecords(final WTCollection deletedWfTemplateRecords) throws WTException {
        
        final List<String> oRefList = new ArrayList<String>();
        // Each delete record contributes the string form of its object reference. The query below
        // compares these strings with the parentProcess and subProcess values written by the
        // tracking delegate.
        for (final Iterator<BACWfTemplateDeleteRecord> deletedWfRecItr = deletedWfTemplateRecords.persistableIterator(); deletedWfRecItr.hasNext();) {
            final BACWfTemplateDeleteRecord templateRecord = deletedWfRecItr.next();
            
            // Prepare the collection of oRefs to be used for query.
            oRefList.add(templateRecord.getObjectRef().toString());
        }
        
        final Collection proxyDeleteRecords = getProxyTemplatesInternal(oRefList.toArray(new String[oRefList.size()]));
        
        return proxyDeleteRecords;
    }

    /**
     * 
     * Method accepts array of object references as string for BACWfTemplateDeleteRecord. 
     * 
     * It computes the delete records for all the proxy templates which fall under one of the entries provided in this collection. 
     */
    private WTCollection getProxyTemplatesInternal(String[] templateORefs) throws WTException {
        
        final WTHashSet oidSet = new WTHashSet();
        
        final QuerySpec qSpec = new QuerySpec();

        final int index = qSpec.addClassList(BACWFProxyTemplateDeleteRecord.class, false);
        
        qSpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", index, false);
        qSpec.appendSelectAttribute("parentProcess", index, false);
        qSpec.appendSelectAttribute("subProcess", index, false);
        
        // Two IN conditions over the same string array cover both directions, whether the deleted
        // template was the parent or the sub process of the proxy.
        final SearchCondition searchCondition1 = new SearchCondition(new ClassAttribute(BACWFProxyTemplateDeleteRecord.class, "parentProcess") , "IN" ,new ArrayExpression(templateORefs));
        final SearchCondition searchCondition2 = new SearchCondition(new ClassAttribute(BACWFProxyTemplateDeleteRecord.class, "subProcess") , "IN" ,new ArrayExpression(templateORefs));

        // A record matches if either its parent process or its sub process is one of the given templates
        qSpec.appendWhere(searchCondition1, new int[]{});
        qSpec.appendOr();
        qSpec.appendWhere(searchCondition2, new int[]{});
        
        // Execute the query for retrieving the proxy template delete records.
        QueryResult queryResult = PersistenceServerHelper.manager.query(qSpec);
        
        final WTHashSet oidWTHashSet = new WTHashSet();
        final WTHashSet dependentTemplates = new WTHashSet();
        
        while (queryResult.hasMoreElements()) {
            
            // Each row holds the record id, parentProcess and subProcess, in the order the three
            // select attributes were added.
            final Object[] parentProcessHolder = (Object []) queryResult.nextElement();
            if (parentProcessHolder[0] != null) {
                long oidLong = ((BigDecimal) parentProcessHolder[0]).longValue();                
                // Both ends of each proxy link are parsed back into identifiers, so the templates
                // on either side are looked up even if only one of them matched.
                dependentTemplates.add(ObjectIdentifier.newObjectIdentifier((String)parentProcessHolder[1]));
                dependentTemplates.add(ObjectIdentifier.newObjectIdentifier((String)parentProcessHolder[2]));
                // The record's numeric id is paired with the proxy record class to rebuild its
                // identifier.
                ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(BACWFProxyTemplateDeleteRecord.class, oidLong);
                oidWTHashSet.add(oid);
            }
        }
        oidSet.addAll(oidWTHashSet);
        // Only one level is followed: the template delete records found here are not fed back
        // through the proxy query.
        oidSet.addAll(getDependentWftDeleteRecords(dependentTemplates));
        
        return oidSet;
    }

    
    /**
     * Returns the BACWfTemplateDeleteRecords whose object reference is one of the given templates.
     * 
     * @param dependentDeleteRecordORefs Collection of the parent and sub process templates of the proxy templates
     * @return Collection of applicable BACWfTemplateDeleteRecords
     * @throws WTException
     */
    private Collection getDependentWftDeleteRecords(WTCollection dependentDeleteRecordORefs) throws WTException{
        
        // An empty or null input returns an empty set before any query is built, so no empty id
        // list reaches the SQL.
        if(dependentDeleteRecordORefs==null || dependentDeleteRecordORefs.isEmpty()) {
            return new WTHashSet();
        }

        // The ids of the parent and sub templates are matched against the id inside each template
        // delete record's object reference.
        final long [] oRefIds = dependentDeleteRecordORefs.toIdArray();
        
        // Query the template delete records of the given templates.
        final QuerySpec templateDelSpec = new QuerySpec();
        final int index = templateDelSpec.addClassList(BACWfTemplateDeleteRecord.class, false);
        templateDelSpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", index, false);

        final SearchCondition searchCondition = new SearchCondition(BACWfTemplateDeleteRecord.class, "objectRef.key.id" , oRefIds);
        templateDelSpec.appendWhere(searchCondition, new int [] {});

        PersistenceServerHelper.manager.query(templateDelSpec);

        WTCollection collection = BACCollectionSvrHelper.getOidCollectionFromQuery(templateDelSpec, BACWfTemplateDeleteRecord.class);
        
        return collection;
    }
	 
    /**
     * Returns an empty set; the dependents of collected templates are already added inside
     * collect.
     */
    @Override
    public WTCollection getDependents(WTCollection collection) throws WTException {
        return new WTHashSet();
    }
}

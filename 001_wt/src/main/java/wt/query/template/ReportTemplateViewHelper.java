package wt.query.template;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.pom.PersistenceException;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.qml.Util;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.xml.xslt.DOMXMLSource;

/**
 * A helper class that manages the {@link ReportTemplateViewLink} relationship between two
 * {@link ReportTemplate}s and maintains a valid relationship whenever one or more {@code ReportTemplate}s
 * is inserted or updated, regardless the originating API.
 *
 * @see     ReportTemplateViewLink
 */
public class ReportTemplateViewHelper
{
    /** The message catalog resource. */
    private static final String RESOURCE = "wt.query.template.templateResource";

    private static final Logger LOGGER = LogR.getLogger("wt.query.template");

    /**
     * Shared from-index array that places every select and condition on the first and only class
     * in each query. It is reused across queries, so its contents must never be changed.
     */
    private static final int[] INDEX = new int[] { 0 };

    /** The method to generate the names of the containers in which the report views are found. */
    private static final Method REPORT_BUILDER_HELPER_BUILD_CONTAINER_NAME_MAP;
    /** The method to generate the headings from the report views. */
    private static final Method REPORT_BUILDER_HELPER_BUILD_HEADINGS;

    private static final String LISTENER_NAME = ReportTemplateViewHelper.class.getName();
    private static final ReportTemplateInsertListener INSERT_LISTENER = new ReportTemplateInsertListener(LISTENER_NAME);
    private static final ReportTemplateUpdateListener UPDATE_LISTENER = new ReportTemplateUpdateListener(LISTENER_NAME);
    private static final ReportTemplateModifierListener MODIFIER_LISTENER = new ReportTemplateModifierListener(LISTENER_NAME);
    private static final ReportTemplatePreUpdateListener PRE_UPDATE_LISTENER = new ReportTemplatePreUpdateListener(LISTENER_NAME);

    /**
     * Registers the Windchill listeners that handle insert, update, and modify events between
     * {@link ReportTemplate}s and their associated {@link ReportTemplateViewLink}s.
     */
    public static void registerListeners(final ManagerService manager)
    {
        // Links are maintained after the row exists (INSERT/UPDATE), since they need the
        // template's persisted id. The modifier is set and usage is validated in the PRE_ events,
        // while changes can still be vetoed or applied before the write.
        manager.addEventListener(INSERT_LISTENER, PersistenceManagerEvent.generateEventKey("INSERT"));
        manager.addEventListener(UPDATE_LISTENER, PersistenceManagerEvent.generateEventKey("UPDATE"));
        manager.addEventListener(MODIFIER_LISTENER, PersistenceManagerEvent.generateEventKey("PRE_INSERT"));
        // Two listeners are registered on PRE_MODIFY: one sets the modifier and one validates
        // usage. This code does not set the order between them.
        manager.addEventListener(MODIFIER_LISTENER, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
        manager.addEventListener(PRE_UPDATE_LISTENER, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
        return;
    }

    /**
     * Base listener for creating and maintaining the ReportTemplateViewLink relationship when
     * a ReportTemplate is inserted, updated, or moved to another folder or container.
     */
    private abstract static class AbstractReportTemplateListener
        extends ServiceEventListenerAdapter
    {
        public AbstractReportTemplateListener(final String managerName)
        {
            super(managerName);
            return;
        }

        @Override
        public void notifyVetoableMultiObjectEvent(final Object event)
            throws Exception
        {
            if ( event instanceof KeyedEvent )
            {
                // The event target is narrowed to ReportTemplates because a multi-object event can
                // carry other persistable types. Empty results are skipped so that subclasses
                // never see an empty collection.
                WTCollection reportTemplates = (WTCollection)((KeyedEvent)event).getEventTarget();
                reportTemplates = reportTemplates.subCollection(ReportTemplate.class);
                if ( reportTemplates.size() > 0 )
                {
                    processReportTemplates(reportTemplates);
                }
            }
            return;
        }

        protected abstract void processReportTemplates(WTCollection reportTemplates)
            throws WTException, WTPropertyVetoException;
    }

    /**
     * Processes a collection of ReportTemplateViews containing one more ReportTemplates
     * that were inserted and updates the ReportTemplateViewLinks for the collection.
     */
    private static class ReportTemplateInsertListener
        extends AbstractReportTemplateListener
    {
        public ReportTemplateInsertListener(final String managerName)
        {
            super(managerName);
            return;
        }

        @Override
        public void notifyVetoableMultiObjectEvent(final Object event)
            throws Exception
        {
            super.notifyVetoableMultiObjectEvent(event);
            return;
        }

        protected void processReportTemplates(final WTCollection reportTemplates)
            throws WTException, WTPropertyVetoException
        {
            // The link map is null on insert, so every view found in a new template becomes a new
            // link.
            processReportTemplateLinks(reportTemplates, null);
            return;
        }
    }

    /**
     * Processes a collection of ReportTemplateViews containing one more ReportTemplates
     * that were updated and updates the ReportTemplateViewLinks for the collection.
     */
    private static class ReportTemplateUpdateListener
        extends AbstractReportTemplateListener
    {
        public ReportTemplateUpdateListener(final String managerName)
        {
            super(managerName);
            return;
        }

        @Override
        public void notifyVetoableMultiObjectEvent(final Object event)
            throws Exception
        {
            super.notifyVetoableMultiObjectEvent(event);
            return;
        }

        protected void processReportTemplates(final WTCollection reportTemplates)
            throws WTException, WTPropertyVetoException
        {
            // The current links must be read before reconciling, so that views still referenced
            // keep their existing link rows. Only the differences are inserted or deleted.
            final Map<Long, Map<Long, Long>> linkMap = queryLinkMap(reportTemplates);
            processReportTemplateLinks(reportTemplates, linkMap);
            return;
        }
    }

    /**
     * Processes a collection of ReportTemplateViews containing one more ReportTemplates
     * that were updated or inserted and maintains the modifier.
     */
    private static class ReportTemplateModifierListener
        extends AbstractReportTemplateListener
    {
        public ReportTemplateModifierListener(final String managerName)
        {
            super(managerName);
            return;
        }

        @Override
        public void notifyVetoableMultiObjectEvent(final Object event)
            throws Exception
        {
            super.notifyVetoableMultiObjectEvent(event);
            return;
        }

        @Override
        protected void processReportTemplates(final WTCollection reportTemplates)
            throws WTException, WTPropertyVetoException
        {
            processReportTemplateModifier(reportTemplates);
            return;
        }
    }

    /**
     * Listener for modifications of ReportTemplates that are linked by
     * ReportTemplateViewLinks, validating that their name, container and
     * headings are not changed while in use.
     */
    private static class ReportTemplatePreUpdateListener
        extends AbstractReportTemplateListener
    {
        public ReportTemplatePreUpdateListener(final String managerName)
        {
            super(managerName);
            return;
        }

        @Override
        public void notifyVetoableMultiObjectEvent(final Object event)
            throws Exception
        {
            super.notifyVetoableMultiObjectEvent(event);
            return;
        }

        @Override
        protected void processReportTemplates(final WTCollection reportTemplates)
            throws WTException, WTPropertyVetoException
        {
            // The map is keyed by a reference to each template that is the "source" role of one or
            // more view links. A template with no entry is not used by any view and is not
            // validated.
            final Map map = PersistenceServerHelper.expand(reportTemplates, "source", ReportTemplateViewLink.class);
            if ( LOGGER.isInfoEnabled() )
            {
                LOGGER.info("processReportTemplates(): reportTemplates=" + reportTemplates + " map=" + map);
            }
            if ( (map != null) && (map.size() > 0) )
            {
                for ( Iterator<?> iter=reportTemplates.persistableIterator(); iter.hasNext(); )
                {
                    ReportTemplate reportTemplate = (ReportTemplate)iter.next();
                    // A new reference is built from the object identifier so that it matches the
                    // keys produced by expand.
                    ObjectReference key = ObjectReference.newObjectReference(reportTemplate.getPersistInfo().getObjectIdentifier());
                    WTArrayList links = (WTArrayList)map.get(key);

                    if ( LOGGER.isDebugEnabled() )
                    {
                        LOGGER.debug("processReportTemplateViewFrom(): reportTemplate=" + reportTemplate + " links=" + links);
                    }
                    if ( (links != null) && (links.size() > 0) )
                    {
                        processReportTemplateViewFrom(reportTemplate);
                        processReportTemplateViewColumns(reportTemplate, links);
                    }
                }
            }
            return;
        }
    }

    /**
     * Validates that the name and container of an updated ReportTemplate
     * is not changing while it is in use by one or more ReportViews.
     *
     * @param   reportTemplate     A persistable ReportTemplate being modified.
     *
     * @throws  WTException   if an unexpected exception occurs.
     */
    private static void processReportTemplateViewFrom(final ReportTemplate reportTemplate)
        throws WTException, WTPropertyVetoException
    {
        // The stored copy is restored so the pending values can be compared with what is in the
        // database. The name and the container must both stay the same while the template is used
        // as a view.
        final ReportTemplate current =
            (ReportTemplate)PersistenceServerHelper.manager.restore(reportTemplate.getPersistInfo().getObjectIdentifier());
        final String name = reportTemplate.getName();
        final String currentName = current.getName();
        final WTContainerRef containerRef = reportTemplate.getContainerReference();
        final WTContainerRef currentRef = current.getContainerReference();

        if ( LOGGER.isDebugEnabled() )
        {
            LOGGER.debug("processReportTemplateViewFrom(): reportTemplate=" + reportTemplate + "{" + name + "," + containerRef + "}" +
                         " current=" + current + "{" + currentName + "," + currentRef + "}");
        }
        // Name comparison is exact and case-sensitive.
        if ( !name.equals(currentName) )
        {
            Object[] args = { name, currentName } ;
            throw new PersistenceException(RESOURCE, "21", args);
        }
        if ( !containerRef.equals(currentRef) )
        {
            Object[] args = { name, currentRef, containerRef } ;
            throw new PersistenceException(RESOURCE, "22", args);
        }
        return;
    }

    /**
     * Validates that the headers of an updated ReportTemplate
     * are not changing while it is in use by one or more ReportViews,
     * including old XML-based Report Templates.
     *
     * @param   reportTemplate     A persistable ReportTemplate being modified.
     *
     * @throws  WTException   if an unexpected exception occurs.
     */
    private static void processReportTemplateViewColumns(final ReportTemplate reportTemplate, final WTArrayList links)
        throws WTException, WTPropertyVetoException
    {
        // The template is restored by identifier, so the comparison uses the committed row and not
        // the in-memory object being modified.
        final ReportTemplate current =
            (ReportTemplate)PersistenceServerHelper.manager.restore(reportTemplate.getPersistInfo().getObjectIdentifier());
        try
        {
            final List<String> newHeadings = getHeadings(reportTemplate);
            final List<String> currentHeadings = getHeadings(current);
            if ( LOGGER.isDebugEnabled() )
            {
                LOGGER.debug("processReportTemplateViewColumns(): reportTemplate=" + reportTemplate +
                             " newHeadings=" + newHeadings + " currentHeadings=" + currentHeadings);
            }

            // After this step, currentHeadings holds the headings that existed before and are
            // absent now, that is, removed or renamed ones. For example, current [A,B,C] and new
            // [A,C,D] leave [B]. Added headings alone never block an update.
            currentHeadings.removeAll(newHeadings);
            if ( currentHeadings.size() > 0 )
            {
                if ( LOGGER.isInfoEnabled() )
                {
                    LOGGER.info("processReportTemplateViewColumns(): reportTemplate=" + reportTemplate +
                                " modifiedHeadings=" + currentHeadings);
                }
                // Collects the role A ids of the links, which are the templates that use this one
                // as a view. These ids scope both usage queries below.
                ArrayList<Long> ids = new ArrayList<Long>();
                ReportTemplateViewLink link = null;
                for ( Iterator<?> iter=links.persistableIterator(); iter.hasNext(); )
                {
                    link = (ReportTemplateViewLink)iter.next();
                    ObjectIdentifier oid = ((ObjectReference)link.getRoleAObjectRef()).getObjectId();
                    ids.add(oid.getId());
                }

                // This is reached only with a non-empty heading list, which
                // queryReportViewAttributes requires. The first matching template name is reported
                // in the error.
                QueryResult qr = queryReportViewAttributes(currentHeadings, ids);
                if ( qr.size() > 0 )
                {
                    throw new PersistenceException(RESOURCE, "30", new Object[] { reportTemplate.getName(), ((Object[])qr.nextElement())[0] } );
                }

                // Old XML-based templates have no qml column value, so they cannot be matched by
                // the XML_EXISTS query. Each one is parsed and searched in memory instead.
                qr = queryOldQmlReportTemplates(ids);
                ReportTemplate source = null;
                DOMXMLSource domSource = null;
                while ( qr.hasMoreElements() )
                {
                    source = (ReportTemplate)qr.nextElement();
                    domSource = ReportTemplateHelper.convertToDOM(source.getXMLSource());
                    for ( final String headering : currentHeadings  )
                    {
                        if ( LOGGER.isDebugEnabled() )
                        {
                            LOGGER.debug("processReportTemplateViewColumns(): source=" + source + " heading=" + headering);
                        }
                        // Any reportViewAttribute whose reportViewHeading equals a removed heading
                        // blocks the update.
                        if ( Util.getElementsWithAttribute(domSource.getNode(), "reportViewAttribute",
                                                           "reportViewHeading", headering).getLength() > 0 )
                        {
                            Object[] args = { reportTemplate.getName(), headering, source.getName() } ;
                            throw new PersistenceException(RESOURCE, "20", args);
                        }
                    }
                }
            }
        }
        catch ( SAXException se )
        {
            // Parse failures from either template's XML are surfaced as WTException so the event
            // is vetoed.
            throw new WTException(se);
        }
        return;
    }

    /**
     * Sets the modifier of the collection of ReportTemplates.
     *
     * @param       reportTemplates     A collection of ReportTemplates about to be inserted or modified.
     *
     * @throws      WTException
     *                  if the session principal cannot be determined.
     */
    private static void processReportTemplateModifier(final WTCollection reportTemplates)
        throws WTException, WTPropertyVetoException
    {
        // One session principal is resolved per event and applied to every template in the batch.
        WTPrincipalReference modifier = SessionHelper.manager.getPrincipalReference();
        if ( LOGGER.isInfoEnabled() )
        {
            LOGGER.info("processReportTemplateModifier(): modifier=" + modifier + " reportTemplates=" + reportTemplates);
        }
        ReportTemplate reportTemplate = null;
        for ( Iterator<?> iter=reportTemplates.persistableIterator(); iter.hasNext(); )
        {
            reportTemplate = (ReportTemplate)iter.next();
            reportTemplate.setModifier(modifier);
        }
        return;
    }

    /**
     * Adds or deletes the ReportTemplateViewLinks
     * of the collection of ReportTemplates being inserted or updated.
     *
     * @param       reportTemplates     A collection of ReportTemplates
     *                                  that were just inserted or updated.
     * @param       viewLinkMap         A map containing the ReportView IDs
     *                                  and LinkIds currently associated with
     *                                  the collection of ReportTemplates,
     *                                  and should be NULL/empty during insertion.
     *
     *
     * @throws      WTException
     *                  if a referenced ReportView cannot be found, OR
     *                  if an unexpected Exception is thrown by the
     *                  persistence services.
     */
    private static void processReportTemplateLinks(final WTCollection reportTemplates, final Map<Long, Map<Long, Long>> viewLinkMap)
        throws WTException, WTPropertyVetoException
    {
        if ( LOGGER.isInfoEnabled() )
        {
            LOGGER.info("processReportTemplateLinks(): reportTemplates=" + reportTemplates + " map=" + viewLinkMap);
        }
        ReportTemplate reportTemplate = null;
        Long key = null;
        WTHashSet linksToInsert = new WTHashSet();
        ArrayList<Long> linksToDelete = new ArrayList<Long>();
        for ( Iterator<?> iter=reportTemplates.persistableIterator(); iter.hasNext(); )
        {
            reportTemplate = (ReportTemplate)iter.next();
            // The persisted id is required here, which is why this runs only from the post-insert
            // and post-update events.
            long reportTemplateOid = reportTemplate.getPersistInfo().getObjectIdentifier().getId();
            // A null list means the template declares no views. An empty list is possible only
            // when a container maps to no names.
            List<Long> views = buildReportTemplateViewList(reportTemplate);
            Map<Long, Long> linkMap = (viewLinkMap == null) ? null : viewLinkMap.get(Long.valueOf(reportTemplateOid));
            if ( LOGGER.isDebugEnabled() )
            {
                LOGGER.debug("processReportTemplateLinks(): reportTemplateOid=" + reportTemplateOid + " views=" + views +
                             " viewLinkMap=" + linkMap);
            }
            // No views at all: every existing link for this template is scheduled for deletion. On
            // insert, linkMap is null and nothing happens.
            if ( views == null )
            {
                if ( linkMap != null )
                {
                    // reportTemplate.xml has no views, and all links can be deleted
                    if ( LOGGER.isDebugEnabled() )
                    {
                        LOGGER.debug("processReportTemplateLinks() adding links to delete: reportTemplateOid=" + reportTemplateOid +
                                     " links=" + linkMap.values());
                    }
                    linksToDelete.addAll(linkMap.values());
                }
            }
            else if ( linkMap == null )
            {
                // every view in reportTemplate.xml is new and can be linked to the reportTemplate
                if ( LOGGER.isDebugEnabled() )
                {
                    LOGGER.debug("processReportTemplateLinks() adding new links: reportTemplateOid=" + reportTemplateOid +
                                 " views=" + views);
                }
                addNewLinks(reportTemplateOid, views, linksToInsert);
            }
            else
            {
                // check each view in reportTemplate.xml individually for new link or not
                final Set<Long> keys = linkMap.keySet();
                Long view = null;
                for ( int inx=0, size=views.size(); inx < size; inx++ )
                {
                    view = views.get(inx);
                    if ( linkMap.containsKey(view) )
                    {
                        // view has been previously linked to this reportTemplate
                        // no need to add/delete new link
                        // so evaluate the next view in reportTemplate.xml
                        keys.remove(view);
                    }
                    else
                    {
                        // view in reportTemplate.xml is new and can be linked to the reportTemplate
                        if ( LOGGER.isDebugEnabled() )
                        {
                            LOGGER.debug("processReportTemplateLinks() adding new link: reportTemplateOid=" + reportTemplateOid +
                                         " view=" + view);
                        }
                        addNewLink(reportTemplateOid, view, linksToInsert);
                    }

                }
                for ( Iterator<Long> keyIter=keys.iterator(); keyIter.hasNext(); )
                {
                    view = keyIter.next();
                    key = linkMap.get(view);
                    if ( LOGGER.isDebugEnabled() )
                    {
                        LOGGER.debug("processReportTemplateLinks() adding link to delete: reportTemplateOid=" + reportTemplateOid +
                                     " link=" + key + " view=" + view);
                    }
                    linksToDelete.add(key);
                }
            }
        }

        // save/delete the additions/removals to the database
        if ( LOGGER.isInfoEnabled() )
        {
            LOGGER.info("processReportTemplateLinks(): linksToInsert=" + linksToInsert + " linksToDelete=" + linksToDelete);
        }
        // All inserts for the batch are done in one call after every template has been examined.
        if ( linksToInsert.size() > 0 )
        {
            PersistenceServerHelper.manager.insert(linksToInsert);
        }
        // The links are deleted by link id in a single batch statement, without restoring the link
        // objects. An equality test is used for a single id and IN for several ids.
        if ( linksToDelete.size() > 0 )
        {
            DeleteBatchSpec dbs = new DeleteBatchSpec();
            dbs.setTarget(new ClassTableExpression(ReportTemplateViewLink.class));
            ClassAttribute ca = new ClassAttribute(ReportTemplateViewLink.class, "thePersistInfo.theObjectIdentifier.id");
            SearchCondition sc = null;
            if ( linksToDelete.size() == 1 )
            {
                sc = new SearchCondition(ca, "=", new ConstantExpression(linksToDelete.get(0)));
            }
            else
            {
                sc = new SearchCondition(ca, "IN", new ArrayExpression(linksToDelete.toArray()));
            }
            dbs.appendWhere(sc, LogicalOperator.AND);
            PersistenceServerHelper.manager.execute(dbs);
        }
        return;
    }

    /**
     * Returns the report headings from the specified report template.
     * The report template can be either an old XML-based template or a new QML-based template.
     *
     * @param   reportTemplate      The persistable report template to query.
     *
     * @return  The List of report headings.
     */
    private static List<String> getHeadings(final ReportTemplate reportTemplate)
        throws WTException, SAXException
    {
        List<String> headings = null;
        if ( reportTemplate.isNewQml() )
        {
            try
            {
                // The new QML headings come from the report builder helper through reflection. Any
                // reflective failure is wrapped so callers only handle WTException.
                headings = (List<String>)REPORT_BUILDER_HELPER_BUILD_HEADINGS.invoke(null, reportTemplate);
            }
            catch ( ReflectiveOperationException roe )
            {
                throw new WTException(roe);
            }
        }
        else
        {
            final DOMXMLSource domSource = ReportTemplateHelper.convertToDOM(reportTemplate.getXMLSource());
            // Old XML templates take their headings from the heading attribute of the select
            // elements.
            headings = Util.getAttributes(Util.getSelectElements(domSource.getNode(), true), "heading");
        }
        return headings;
    }

    /**
     * Queries the ReportTemplateViewLink association and returns a map
     * containing ReportTemplate IDs and a map of ReportView IDs and Link IDs.
     *
     * @param   reportTemplates     A collection of ReportTemplates that was just updated.
     *
     * @return  A map containing the ReportTemplate IDs and a map
     *          of ReportView IDs and LinkIDs currently associated
     *          with the collection of ReportTemplates.
     */
    private static Map<Long, Map<Long, Long>> queryLinkMap(final WTCollection reportTemplates)
        throws WTException
    {
        // Every link row in the table is read, not only those of the given templates. The outer
        // map is keyed by role A (template) id, and the inner map is keyed by role B (view) id
        // with the link id as its value.
        final HashMap<Long, Map<Long, Long>> map = new HashMap<Long, Map<Long, Long>>();
        final QuerySpec query = new QuerySpec();
        query.appendClassList(ReportTemplateViewLink.class, false);
        query.appendSelect(new ClassAttribute(ReportTemplateViewLink.class, "roleAObjectRef.key.id"), INDEX, false);
        query.appendSelect(new ClassAttribute(ReportTemplateViewLink.class, "roleBObjectRef.key.id"), INDEX, false);
        query.appendSelect(new ClassAttribute(ReportTemplateViewLink.class, "thePersistInfo.theObjectIdentifier.id"), INDEX, false);

        final ResultProcessor processor =
        new ResultProcessor()
        {
            public void addElement(Object object)
                throws WTException
            {
                Object[] element = (Object[])object;
                // Ids arrive as Number, not Long, so they are converted through longValue.
                Long reportTemplateId = ((Number)element[0]).longValue();
                Long reportViewId = ((Number)element[1]).longValue();
                Long linkId = ((Number)element[2]).longValue();
                Map<Long, Long> viewMap = map.get(reportTemplateId);
                if ( viewMap == null )
                {
                    viewMap = new HashMap<Long, Long>();
                    map.put(reportTemplateId, viewMap);
                }
                // If the same template/view pair appears twice, the later link id replaces the
                // earlier one.
                viewMap.put(reportViewId, linkId);
                return;
            }

            public int size()
            {
                return -1;
            }
        };

        PersistenceServerHelper.manager.query(query, processor);
        return map;
    }

    /**
     * Queries and returns a list of ReportViews that match the container and names of reports,
     * as specified in the {@code reportView} elements within the given persistable ReportTemplate.
     *
     * @param   reportTemplate      The persistable ReportTemplate to query.
     *
     * @return  A list of ReportView Ids found within the XML
     *          of the specified ReportTemplate or null
     *          if none are found.
     */
    private static List<Long> buildReportTemplateViewList(final ReportTemplate reportTemplate)
        throws WTException
    {
        List<Long> ids = null;

        final Map<String, List<String>> map = buildReportTemplateViewContainerNamesMap(reportTemplate);
        if ( LOGGER.isDebugEnabled() )
        {
            LOGGER.debug("buildReportTemplateViewList(): reportTemplate=" + reportTemplate + " map=" + map);
        }
        if ( map != null )
        {
            ids = new ArrayList<Long>();

            List<String> names = null;
            WTContainerRef containerRef = null;

            for ( final Map.Entry<String, List<String>> entry : map.entrySet() )
            {
                String containerPath = entry.getKey();
                names = entry.getValue();
                // The container path comes from the template's XML or QML and is resolved here.
                // The query filters on its key, so the container reference must resolve.
                containerRef = WTContainerHelper.service.getByPath(containerPath);

                QuerySpec query = new QuerySpec();
                query.appendClassList(ReportTemplate.class, false);
                query.appendSelect(new ClassAttribute(ReportTemplate.class, "thePersistInfo.theObjectIdentifier.id"), INDEX, false);

                CompositeWhereExpression where = new CompositeWhereExpression(LogicalOperator.AND);
                where.append(new SearchCondition(ReportTemplate.class, "containerReference.key", "=", (ObjectIdentifier)containerRef.getKey()));
                where.append(new SearchCondition(ReportTemplate.class, "name", names.toArray(new String[names.size()]), true));
                query.appendWhere(where, new int[] { 0, 0 });

                QueryResult qr = PersistenceServerHelper.manager.query(query);
                int count = 0;
                while ( qr.hasMoreElements() )
                {
                    ids.add(Long.valueOf(((Number)((Object[])qr.nextElement())[0]).longValue()));
                    count++;
                }
                // Each listed name must match exactly one template in the container. A name that
                // is missing, or listed twice (a duplicate matches only one row), makes the counts
                // differ and vetoes the event. Error 300 is used for a single name and 301 for a
                // list.
                if ( count != names.size() )
                {
                    if ( names.size() == 1 )
                    {
                        throw new PersistenceException(RESOURCE, "300", new Object[] { names.get(0), containerPath });
                    }
                    throw new PersistenceException(RESOURCE, "301", new Object[] { names.toString(), containerPath });
                }
            }
        }
        return ids;
    }

    /**
     * Creates a map of container paths and names of reports, as specified
     * in the {@code reportView} elements within the given persistable ReportTemplate.
     * The ReportTemplate can be either an old XML-based type the new QML-based type.
     *
     * @param   reportTemplate      The persistable ReportTemplate to query.
     *
     * @return  A map of container paths and report template names found
     *          within the XML of the specified ReportTemplate or null
     *          if none are found.
     */
    private static Map<String, List<String>> buildReportTemplateViewContainerNamesMap(final ReportTemplate reportTemplate)
        throws WTException
    {
        Map<String, List<String>> map = null;
        if ( reportTemplate.isNewQml() )
        {
            try
            {
                 map =
                     (Map<String, List<String>>)REPORT_BUILDER_HELPER_BUILD_CONTAINER_NAME_MAP.invoke(null, reportTemplate);
            }
            catch ( InvocationTargetException ite )
            {
                throw new WTException(ite);
            }
            catch ( IllegalAccessException iae )
            {
                throw new WTException(iae);
            }
        }
        else
        {
            Node source = null;
            try
            {
                source = ReportTemplateHelper.convertToDOM(reportTemplate.getXMLSource()).getNode();
            }
            catch ( SAXException se )
            {
                throw new WTException(se);
            }
            final NodeList viewNodes = Util.getElements(source, "reportView");
            // A missing or empty reportView element set leaves map null, which callers treat as
            // "no views".
            int count = viewNodes == null ? 0 : viewNodes.getLength();

            if ( count > 0 )
            {
                map = new HashMap<String, List<String>>();

                List<String> names = null;
                Element reportView = null;
                String name = null;
                String container = null;

                for ( int inx=0; inx < count; inx++ )
                {
                    reportView = (Element)viewNodes.item(inx);
                    name = reportView.getAttribute("name");
                    container = reportView.getAttribute("container");
                    // Names are grouped by container attribute, so each container is queried only
                    // once. A missing container attribute gives the empty-string key.
                    names = map.get(container);
                    if ( names == null )
                    {
                        names = new ArrayList<String>();
                        map.put(container, names);
                    }
                    names.add(name);
                }
            }
        }
        return map;
    }

    /**
     * Adds new {@link ReportTemplateViewLink}s between a persistable ReportTemplate
     * and the specified ReportViews, to the collection.  Note the collection is not updated
     * to the database.
     *
     * @param       reportTemplateOid          The ObjectIdentifier of a persistable ReportTemplate.
     * @param       views          The ObjectIdentifier of the ReportViews to link to the ReportTemplate.
     * @param       collection          The destination WTCollection that will contain
     *                                  the new ReportTemplateViewLinks.
     *
     * @throws      WTException     if a link cannot be created.
     */
    private static void addNewLinks(final long reportTemplateOid, final List<Long> views, final WTCollection collection)
        throws WTException
    {
        // A null view list adds nothing.
        for ( int inx=0, size=views == null ? 0 : views.size(); inx < size; inx++ )
        {
            addNewLink(reportTemplateOid, views.get(inx).longValue(), collection);
        }
        return;
    }

    /**
     * Adds an new {@link ReportTemplateViewLink} between a persistable ReportTemplate
     * and the specified ReportView, to the collection.  Note the collection is not updated
     * to the database.
     *
     * @param       reportTemplateOid   The ObjectIdentifier of a persistable ReportTemplate.
     * @param       view                The ObjectIdentifier of the ReportView to link to the ReportTemplate.
     * @param       collection          The destination WTCollection that will contain
     *                                  the new ReportTemplateViewLink.
     *
     * @throws      WTException     if the link cannot be created.
     */
    private static void addNewLink(final long reportTemplateOid, final long view, final WTCollection collection)
        throws WTException
    {
        // The link is only added to the collection here. Callers persist it later in a batch.
        collection.add(ReportTemplateViewLink.newReportTemplateViewLink(reportTemplateOid, view));
        return;
    }
    
    /**
     * Queries for all persistable ReportTemplates, based on the name/label of
     * any {@code reportViewAttribute} element contained therein, qualified
     * by ReportView Oids.  The ReportTemplate must be the new QML-based type.
     *
     * @param   attributeLabels     The name or label used by any {@code reportViewAttribute} element
     *                              contained within a persistable ReportTemplate.
     * @param   views     The ObjectIdentifiers of the ReportViews used to qualify
     *                              the ReportTemplate query.
     *
     * @return  A QueryResult containing the names of the persistable ReportTemplates
     *          found that match the above attribute. Note the report folder, container,
     *          and user Org are not returned nor considered in the qualification.
     */
    private static QueryResult queryReportViewAttributes(final List<String> attributeLabels, final List<Long> views)
        throws WTException
    {
        // build up xpath selection string
        StringBuilder query = new StringBuilder();
        // Builds one predicate that ORs all headings, for example
        // //reportViewAttribute[@reportViewHeading='A' or @reportViewHeading='B']. The do-until
        // loop calls next before checking hasNext, so attributeLabels must not be empty.
        query.append("//reportViewAttribute[");
        Iterator<String> iter = attributeLabels.iterator();
        while ( true )
        {
            query.append("@reportViewHeading=").append(toXPathLiteral(iter.next()));
            if ( !iter.hasNext() )
            {
                break;
            }
            query.append(" or ");
        }
        query.append("]");
        final QuerySpec querySpec = new QuerySpec();
        querySpec.appendFrom(new ClassTableExpression(ReportTemplate.class));
        querySpec.appendSelect(new ClassAttribute(ReportTemplate.class, "name"), INDEX, false);

        // qualify xpath selection string with ReportView Oid
        final CompositeWhereExpression where = new CompositeWhereExpression(LogicalOperator.AND);

        // keep only templates whose qml matches the xpath
        SQLFunction xpath =
            SQLFunction.newSQLFunction("XML_EXISTS", new ClassAttribute(ReportTemplate.class, "qml"),
                                                     new ConstantExpression(query.toString()));
        where.append(new SearchCondition(xpath, "=", new ConstantExpression(Long.valueOf(1L))), INDEX);

        final ClassAttribute ca = new ClassAttribute(ReportTemplate.class, "thePersistInfo.theObjectIdentifier.id");
        if ( views.size() == 1 )
        {
            where.append(new SearchCondition(ca, "=", new ConstantExpression(views.get(0))), INDEX);
        }
        else
        {
            where.append(new SearchCondition(ca, "IN", new ArrayExpression(views.toArray())), INDEX);
        }
        // Uses the from-indices collected by the composite expression so that each appended
        // condition binds to the single ReportTemplate table.
        querySpec.appendWhere(where, where.getFromIndicies());
        return PersistenceServerHelper.manager.query(querySpec);
    }

    /**
     * Quotes a value as an XPath string literal, using concat() when it contains both quote characters.
     */
    private static String toXPathLiteral(final String value)
    {
        // Single quotes are used unless the value contains one. Double quotes are used when only a
        // single quote occurs. A null value becomes the text 'null'.
        if ( (value == null) || (value.indexOf('\'') < 0) )
        {
            return "'" + value + "'";
        }
        if ( value.indexOf('"') < 0 )
        {
            return "\"" + value + "\"";
        }
        // XPath literals cannot escape quotes, so each single quote becomes a separate
        // double-quoted piece. For example, a'b"c becomes concat('a',"'",'b"c').
        return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }

    /**
     * Queries for all old XML-based ReportTemplates, qualified
     * by a collection of ReportView Oids.
     *
     * @param   views
     *                  A list of ObjectIdentifiers of a ReportViews
     *                  used to qualify the ReportTemplate query.
     *
     * @return  A QueryResult containing the persistable ReportTemplates
     *          found. Note the report folder, container, and user Org are not
     *          qualified in this query.
     */
    private static QueryResult queryOldQmlReportTemplates(final List<Long> views)
        throws WTException
    {
        final QuerySpec querySpec = new QuerySpec(ReportTemplate.class);
        final CompositeWhereExpression where = new CompositeWhereExpression(LogicalOperator.AND);
        where.append(new SearchCondition(new ClassAttribute(ReportTemplate.class, "qml"), "IS NULL"), INDEX);

        final ClassAttribute ca = new ClassAttribute(ReportTemplate.class, "thePersistInfo.theObjectIdentifier.id");
        // The view list must not be empty. A single id uses an equality test and several ids use
        // IN.
        if ( views.size() == 1 )
        {
            where.append(new SearchCondition(ca, "=", new ConstantExpression(views.get(0))), INDEX);
        }
        else
        {
            where.append(new SearchCondition(ca, "IN", new ArrayExpression(views.toArray())), INDEX);
        }
        querySpec.appendWhere(where, where.getFromIndicies());
        return PersistenceServerHelper.manager.query(querySpec);
    }

    /**
     * Looks up the report builder methods by name at class load time. If the class or a method
     * cannot be found, only a warning is logged and the field stays null, so the class still
     * loads. A QML-based template then fails when one of these methods is invoked.
     */
    static
    {
        Method buildContainerMap = null;
        Method buildHeadings = null;
        try
        {
            // load the helper methods
            Class<?> helper = Class.forName("com.ptc.windchill.enterprise.reportBuilder.ReportBuilderHelper");
            buildContainerMap = helper.getMethod("buildReportTemplateViewContainerNamesMap", ReportTemplate.class);
            buildHeadings = helper.getMethod("buildHeadings", ReportTemplate.class);
        }
        catch ( Exception e )
        {
            LOGGER.warn("ReportTemplateHelper static: unable to initialize ReportBuilderHelper methods", e);
        }

        REPORT_BUILDER_HELPER_BUILD_CONTAINER_NAME_MAP = buildContainerMap;
        REPORT_BUILDER_HELPER_BUILD_HEADINGS = buildHeadings;
    }
}

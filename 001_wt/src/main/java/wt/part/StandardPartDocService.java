package wt.part;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.doc.DocumentVersion;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.epm.EPMDocument;
import wt.epm.build.EPMBuildHistory;
import wt.epm.build.EPMBuildRule;
import wt.epm.structure.EPMDescribeLink;
import wt.epm.structure.EPMStructureHelper;
import wt.fc.Link;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectSetVector;
import wt.fc.ObjectToObjectLink;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.SourceLinkMapResultProcessor;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.WTIntrospector;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.preference.PreferenceHelper;
import wt.query.ExistsExpression;
import wt.query.LogicalOperator;
import wt.query.NavigateSpec;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.TableExpression;
import wt.sandbox.SandboxHelper;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;
import wt.vc.config.LifeCycleConfigSpec;
import wt.vc.config.MultipleLatestConfigSpec;
import wt.vc.config.RelationalConfigSpecBridge;
import wt.vc.struct.IteratedDescribeLink;
import wt.vc.struct.StructHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class StandardPartDocService extends StandardManager implements PartDocService, Serializable
{
    @Override
    public String getConceptualClassname() { return CLASSNAME; }

    private static final String RESOURCE = "wt.part.partResource";
    private static final String CLASSNAME = StandardPartDocService.class.getName();
    private static final Logger log = LogR.getLogger(CLASSNAME);

    // Latest constraint used for all latest searches.
    private static final LatestConfigSpec LATEST_CONFIG_SPEC;

    private static final LifeCycleConfigSpec LIFE_CYCLE_CONFIG_SPEC;

    // This ConfigSpec represents the latest iteration restricted to the released life cycle state.
    private static class LatestReleasedConfigSpec implements ConfigSpec
    {
        private LatestReleasedConfigSpec() { }

        public static LatestReleasedConfigSpec newLatestReleasedConfigSpec()
        {
            return new LatestReleasedConfigSpec();
        }
        /**
         * Append the search criteria defined by this spec to the search criteria of the QuerySpec
         * passed into the method.
         *
         * @param qry   The QuerySpec on which to append search criteria.
         * @return      The QuerySpec with the search criteria for this ConfigSpec appended
         **/
        public QuerySpec appendSearchCriteria(QuerySpec qry) throws QueryException, WTException
        {
            // Both criteria go into one query: the latest-iteration criteria first, then AND, then
            // the lifecycle criteria for the released state. The appendAnd between them is needed
            // so that the two condition groups are joined.
            QuerySpec sqry = LATEST_CONFIG_SPEC.appendSearchCriteria(qry);
            sqry.appendAnd();
            return LIFE_CYCLE_CONFIG_SPEC.appendSearchCriteria(sqry);
        }

        /**
         * Processes the query results, applying any configuration logic necessary.
         *
         * @param qr  The result of performing a query that joins this object type with the Iterations table.
         * @return    The result with any necessary configuration logic applied.
         **/
        public QueryResult process(QueryResult qr) throws WTException
        {
            // Only the latest spec post-processes rows. The state restriction is already applied
            // in the query, so it needs no result processing.
            return LATEST_CONFIG_SPEC.process(qr);
        }

        /**
         * Returns an equivalent relational config spec.
         */
        public RelationalConfigSpecBridge getRelationalConfigSpec() throws WTException {
            // The bridge wraps this spec itself, so relational queries get the same combined
            // latest and released criteria.
            return new RelationalConfigSpecBridge(this);
        }

        /**
         * exists to satisfy Externalizable interface, should never be called as
         * no instances of this class should be serialized/deserialized
         **/
        public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
        {
            // Instances live only inside this service and are never streamed, so reading or
            // writing always fails.
            throw new UnsupportedOperationException("This class is not to be serialized");
        }

        /**
         * exists to satisfy Externalizable interface, should never be called as
         * no instances of this class should be serialized/deserialized
         **/
        public void writeExternal(ObjectOutput output) throws IOException
        {
            throw new UnsupportedOperationException("This class is not to be serialized");
        }

    }

    static {
        // Both specs are static and shared by every query in this class. They must exist before
        // any method runs, which is why a failure aborts class loading.
        try {
            LATEST_CONFIG_SPEC = new LatestConfigSpec();
            // The spec is fixed to the RELEASED state. Preference-driven released states are
            // handled separately, in getReleasedDocumentStates and filterReferenceDocuments.
            LIFE_CYCLE_CONFIG_SPEC = LifeCycleConfigSpec.newLifeCycleConfigSpec(State.RELEASED);
        } catch (WTException e) {
            // the config specs cannot be built, so class initialization fails
            throw new ExceptionInInitializerError(e);
        }
    }

    public static StandardPartDocService newStandardPartDocService() throws WTException
    {
        // initialize() must run before the instance is returned, so callers always get a started
        // manager.
        StandardPartDocService instance = new StandardPartDocService();
        instance.initialize();
        return instance;
    }

    /**
     * Returns the modifiable part when a new link was made, and null when a matching link already
     * existed. A reference document gets a WTPartReferenceLink to its master; any other document
     * gets a WTPartDescribeLink to the exact iteration.
     */
    public WTPart createPartDocRelation(WTPart part, WTDocument doc) throws WTException
    {
        // define no true until we know otherwise
        boolean linkExists = false;

        // setup tranaction
        Transaction trx = new Transaction();

        try {
            trx.start();

            // part needs to be modifiable
            part = (WTPart) PersistenceHelper.manager.prepareForModification(part);
            // The part is locked inside the transaction, so a concurrent change to its links waits
            // until commit or rollback.
            PersistenceServerHelper.manager.lock(part, true);

            // retrieve any existing association links
            QueryResult results = intGetAssociations(part, doc);
            // intGetAssociations returns both reference links to the master and describe links to
            // any iteration of that master. Which cast applies depends on the document kind.
            if (results.size() > 0) {
                if (PartDocHelper.isReferenceDocument(doc)) {
                    // leave the last reference in place
                    for (int i = 0; i < results.size() - 1; i++) {
                        PersistenceHelper.manager.delete((WTPartReferenceLink) results.nextElement());
                    }

                    // note that a link exists
                    if (results.size() >= 1) {
                        linkExists = true;
                    }
                } else {
                    // delete association links that don't match spec
                    while (results.hasMoreElements()) {
                        // Describe links to other iterations of the same master are removed. Only
                        // the link to exactly this iteration survives.
                        WTPartDescribeLink link = (WTPartDescribeLink) results.nextElement();
                        if (PersistenceHelper.isEquivalent(doc, link.getDescribedBy())) {
                            linkExists = true;
                        } else {
                            PersistenceHelper.manager.delete(link);
                        }
                    }

                    // create a new link if the matching link does not exist
                    if (!linkExists) {
                        // At most one describe link per master is left after this step: either the
                        // surviving equivalent one or this new one.
                        PersistenceHelper.manager.store(WTPartDescribeLink.newWTPartDescribeLink(part, doc));
                    }
                }
            } else {
                // No link of either kind exists yet, so exactly one new link is stored.
                ObjectToObjectLink link = PartDocHelper.isReferenceDocument(doc)
                    ? (ObjectToObjectLink) WTPartReferenceLink.newWTPartReferenceLink(part, (WTDocumentMaster) doc.getMaster())
                    : (ObjectToObjectLink) WTPartDescribeLink.newWTPartDescribeLink(part, doc);
                PersistenceHelper.manager.store(link);
            }

            // end transaction successfully
            trx.commit();
            // Clearing the reference marks success, so the finally block rolls back only when
            // commit was not reached.
            trx = null;
        } finally {
            if (trx != null) { trx.rollback(); }
        }

        // return part if link does not exist, null otherwise
        return (linkExists) ? null : part;
    }

    /**
     * Called when the user wants to disassociate a document from a part.
     **/
    public WTPart deletePartDocRelation(WTPart part, WTDocument doc) throws WTException
    {
        // setup tranaction
        Transaction trx = new Transaction();

        try {
            trx.start();

            // part needs to be modifiable
            part = (WTPart) PersistenceHelper.manager.prepareForModification(part);
            // The lock keeps other sessions from changing the part's links while they are deleted.
            PersistenceServerHelper.manager.lock(part, true);

            // retrieve matching links and delete them
            QueryResult qr = intGetAssociations(part, doc);
            // Every reference and describe link between the part and the document's master is
            // removed, not only the link to this iteration.
            if (qr.size() > 0) {
                while (qr.hasMoreElements()) {
                    PersistenceHelper.manager.delete((Link) qr.nextElement());
                }
            }

            // end transaction successfully
            trx.commit();
            // Clearing the reference marks success, so the finally block skips rollback.
            trx = null;
        } finally {
            if (trx != null) { trx.rollback(); }
        }

        // return the modifiable part always
        return part;
    }

    /**
     * Retrieves the documents associated with a WTPart.
     **/
    public QueryResult getAssociatedDocuments(WTPart part) throws WTException 
    {
        // The single-part call is routed through the collection version so both use the same
        // navigation.
        WTArrayList c = new WTArrayList(1);
        c.add(part);
        WTCollection collection = (WTCollection) getAssociatedDocuments(c).get(part);

        // A part with no associations has no map entry. The result is then an empty QueryResult,
        // never null.
        if (collection == null) {
            return new QueryResult(new ObjectVector());
        } else {
            Vector vectorofVersioned = new Vector(collection.size());
            for (Iterator i = collection.persistableIterator(); i.hasNext();) {
                vectorofVersioned.add(i.next());
            }
            return new QueryResult(new ObjectVector(vectorofVersioned));
        }
    }

    public WTKeyedMap getAssociatedDocuments(WTCollection parts) throws WTException
    {
        return intGetAssociatedDocuments(parts, true);
    }

    /**
     * Return the documents describing each of the parts passed
     * in a WTCollection.
     *
     * @param parts -- a WTCollection of WTPart objects.
     * @return WTKeyedMap -- maps WTPart->WTSet of associated documents
     * @throws WTException
     */
    public WTKeyedMap getAssociatedDescribeDocuments(WTCollection parts)
        throws WTException
    {
        // The capacity of twice the part count leaves room without rehashing when each part gets
        // an entry.
        WTKeyedHashMap partMap = new WTKeyedHashMap(parts.size()*2);
        navigateDescribeLinks(parts, partMap);
        return partMap;
    }

    /**
     * Return the reference documents of each of the parts passed
     * in a WTCollection.
     *
     * @param parts -- a WTCollection of WTPart objects.
     * @return WTKeyedMap -- maps WTPart->WTSet of associated documents
     * @throws WTException
     */
    public WTKeyedMap getAssociatedReferenceDocuments(WTCollection parts)
        throws WTException
    {
        WTKeyedHashMap partMap = new WTKeyedHashMap(parts.size()*2);
        navigateReferenceLinks(parts, partMap);
        return partMap;
    }

    /**
     * Return the CAD documents associated with each of the parts passed
     * in a WTCollection.
     *
     * @param parts -- a WTCollection of WTPart objects.
     * @return WTKeyedMap -- maps WTPart->WTCollection of associated EPMDocs
     * @throws WTException
     */
    public WTKeyedMap getAssociatedCADDocuments(WTCollection parts)
        throws WTException
    {
        // The guard keeps the collection from being converted to a string when debug logging is
        // off.
        if (log.isDebugEnabled())
            log.debug("Begin populating Associated CAD Documents of WTPart(s) - " + parts);
        WTKeyedHashMap partMap = new WTKeyedHashMap(parts.size()*2);
        // Describe links are added first and build sources merged into the same per-part entries
        // after them.
        navigateEPMDescribeLinks(parts, partMap);
        navigateEPMBuildLinks(parts, partMap);
        if (log.isDebugEnabled())
            log.debug("Populated Associated CAD Documents - " + partMap);
        return partMap;
    }

    /**
     * Return any EPMDocuments describing each of the parts passed in
     * a WTCollection.
     *
     * @param parts -- a WTCollection of WTPart objects.
     * @return WTKeyedMap -- maps WTPart->WTCollection of associated EPMDocs
     * @throws WTException
     */
    public WTKeyedMap getAssociatedEPMDescribeLinks(WTCollection parts)
        throws WTException
    {
        WTKeyedHashMap partMap = new WTKeyedHashMap(parts.size()*2);
        navigateEPMDescribeLinks(parts, partMap);
        return partMap;
    }

    /**
     * Return any EPMDocuments that are build sources of each of the parts passed in
     * a WTCollection.
     *
     * @param parts -- a WTCollection of WTPart objects.
     * @return WTKeyedMap -- maps WTPart->WTSet of associated EPMDocs
     * @throws WTException
     */
    public WTKeyedMap getAssociatedEPMBuildRule(WTCollection parts)
        throws WTException
    {
        WTKeyedHashMap partMap = new WTKeyedHashMap(parts.size()*2);
        navigateEPMBuildRule(parts, partMap);
        return partMap;
    }

    /**
     * Return any EPMDocuments that built each of the parts passed in
     * a WTCollection.
     *
     * @param parts -- a WTCollection of WTPart objects.
     * @return WTKeyedMap -- maps WTPart->WTSet of associated EPMDocs
     * @throws WTException
     */
    public WTKeyedMap getAssociatedEPMBuildHistory(WTCollection parts)
        throws WTException
    {
        WTKeyedHashMap partMap = new WTKeyedHashMap(parts.size()*2);
        navigateEPMBuildHistory(parts, partMap);
        return partMap;
    }

    /**
     * Returns the same result as getAssociatedDocuments(WTPart).
     **/
    public QueryResult getAssociatedUpdateableDocuments(WTPart part) throws WTException
    {
        // No separate updateable filter is applied; this simply delegates.
        return getAssociatedDocuments(part);
    }

    /**
     * Called to retrieve all parts that have a link to a prescribed document object.  For a reference
     * document the parts referencing its master are returned, otherwise the parts it describes.
     *
     * @param doc    The document in question.
     * @return       A reference to a class that implements the interface, QueryResult.
     **/
    public QueryResult getAssociatedParts(WTDocument doc) throws WTException
    {
        QueryResult qr;
        // Reference parts are found through the master, because reference links point at masters.
        // Describe links point at iterations.
        if (PartDocHelper.isReferenceDocument(doc)) {
            QuerySpec qs = new QuerySpec(WTPart.class, WTPartReferenceLink.class);
            // The version condition is applied to the part class at index 0 and the link at index
            // 1.
            qs.appendWhere(VersionControlHelper.getSearchCondition(WTPart.class, true), new int[] { 0, 1 });
            qr = PersistenceHelper.manager.navigate(doc.getMaster(), "referencedBy", qs, true);
        } else {
            qr = WTPartHelper.service.getDescribesWTParts(doc);
        }
        return qr;
    }

    /**
     * Return a QueryResult containing the latest iterations of the
     * documents found by the <tt>qs</tt> argument. Reference documents
     * are filtered to the latest iteration, checked out originals of the
     * current principal are left out.
     **/
    public QueryResult findEligibleDocuments(QuerySpec qs) throws WTException
    {
        // MultipleLatestConfigSpec keeps the latest iteration per version. Reference documents are
        // then narrowed again to one latest.
        QueryResult latest = ConfigHelper.service.queryIterations(qs, new MultipleLatestConfigSpec());
        ObjectVector referenceDocs = new ObjectVector();
        ObjectVector otherDocs = new ObjectVector();
        WTPrincipal principal = SessionHelper.manager.getPrincipal();

        while (latest.hasMoreElements()) {
            WTDocument doc = (WTDocument) latest.nextElement();

            // if doc is a reference doc, filter via latest
            if (PartDocHelper.isReferenceDocument(doc)) {
                referenceDocs.addElement(doc);
            } else if (WorkInProgressHelper.isCheckedOut(doc, principal) && !WorkInProgressHelper.isWorkingCopy(doc)) {
                // skip the original of a copy checked out by the current principal
                continue;
            } else {
                otherDocs.addElement(doc);
            }
        }

        // Only reference documents go through LatestConfigSpec. Other documents are appended
        // afterwards unfiltered, so they may keep several versions.
        QueryResult result = new LatestConfigSpec().process(new QueryResult(referenceDocs));
        result.append(otherDocs);

        return result;
    }

    public WTKeyedMap getLatestReleasedDocument( WTCollection docMasters ) throws WTException {
        // Elements that are not WTDocumentMaster are dropped by subCollection.
        Iterator itAllDocs = docMasters.subCollection(WTDocumentMaster.class).persistableIterator();
        ObjectVector vSelectedDocs = new ObjectVector();
        WTKeyedMap docMasterKeyedMap = new WTKeyedHashMap();
        WTDocument theLatestReleasedDoc = null;

        while (itAllDocs.hasNext()) {
            WTDocumentMaster dm = (WTDocumentMaster) itAllDocs.next();
            vSelectedDocs.addElement(dm);
        }

        // The helper drops masters whose latest iteration is not a reference document, so those
        // masters get no entry.
        QueryResult qr = getLatestReferenceDocuments(new QueryResult(vSelectedDocs));

        while (qr.hasMoreElements()) {
            theLatestReleasedDoc = (WTDocument) qr.nextElement();
            WTDocumentMaster docMaster = (WTDocumentMaster) theLatestReleasedDoc.getMaster();
            // If several documents come back for one master, the last one put wins.
            docMasterKeyedMap.put(docMaster,theLatestReleasedDoc);
        }

        return docMasterKeyedMap;
    }

    /**
     * Create and store describe links from a part to the given documents.
     *
     * @exception WTException, if the link could not be created.
     */
    public WTCollection createPartDocDescribeLinks(WTPart part, WTCollection toDocs)
        throws WTException
    {
        // keep only the highest version for each master
        if (!PartDocHelper.isWcPDMMethod()) {
            toDocs = removeSmallerVersionForGivenMaster(toDocs);
        }

        // define no true until we know otherwise
        boolean linkExists = false;

        // setup tranaction
        Transaction trx = new Transaction();

        WTCollection theLinks = new WTArrayList();

        try {
            trx.start();

            // part needs to be modifiable
            part = (WTPart) PersistenceHelper.manager.prepareForModification(part);
            PersistenceServerHelper.manager.lock(part, true);

            for (Iterator iter = toDocs.persistableIterator(); iter.hasNext(); ) {
                // The flag is reset for each document, so a match for one master does not suppress
                // links for the next.
                linkExists = false;
                WTDocument doc = (WTDocument) iter.next();
                // retrieve any existing association links
                QueryResult results = intGetDescribeAssociations(part, (WTDocumentMaster) doc.getMaster());

                if (results.size() > 0) {
                    while (results.hasMoreElements()) {
                        WTPartDescribeLink link = (WTPartDescribeLink) results.nextElement();
                        if (PersistenceHelper.isEquivalent(doc, link.getDescribedBy())) {
                            linkExists = true;
                        } else {
                            // With the WcPDM method, links to other iterations stay, so one part
                            // may describe several versions of a master.
                            if (!PartDocHelper.isWcPDMMethod()) {
                                PersistenceHelper.manager.delete(link);
                            }
                        }
                    }

                    // create a new link if the matching link does not exist
                    if (!linkExists) {
                        WTPartDescribeLink link = WTPartDescribeLink.newWTPartDescribeLink(part, doc);
                        PersistenceHelper.manager.store(link);
                        // Only newly stored links are returned. Links that already existed are not
                        // included.
                        theLinks.add(link);
                    }
                } else {
                    // no old describe links exist
                    WTPartDescribeLink link = WTPartDescribeLink.newWTPartDescribeLink(part, doc);
                    PersistenceHelper.manager.store(link);
                    theLinks.add(link);
                }
            }

            // end transaction successfully
            trx.commit();
            trx = null;
        } finally {
            if (trx != null) { trx.rollback(); }
        }

        return theLinks;
    }

    /**
     * Create and store reference links from a part to the given document masters.
     *
     * @exception WTException, if the link could not be created.
     */
    public WTCollection createPartDocReferenceLinks(WTPart part, WTCollection docMasters)
        throws WTException
    {
        // setup tranaction
        Transaction trx = new Transaction();

        WTCollection theLinks = new WTArrayList();

        try {
            trx.start();

            // part needs to be modifiable
            part = (WTPart) PersistenceHelper.manager.prepareForModification(part);
            PersistenceServerHelper.manager.lock(part, true);

            for (Iterator iter = docMasters.persistableIterator(); iter.hasNext(); ) {
                WTDocumentMaster docMaster = (WTDocumentMaster) iter.next();
                // retrieve any existing association links
                QueryResult results = intGetReferenceAssociations(part, docMaster);

                // Existing references are deduplicated down to one, and no new link is returned
                // for this master.
                if (results.size() > 0) {
                    // leave the last reference in place
                    for (int i = 0; i < results.size() - 1; i++) {
                        PersistenceHelper.manager.delete((WTPartReferenceLink) results.nextElement());
                    }
                } else {
                    WTPartReferenceLink link = WTPartReferenceLink.newWTPartReferenceLink(part, docMaster);
                    PersistenceHelper.manager.store(link);
                    // The returned collection holds only the links created in this call.
                    theLinks.add(link);
                }
            }

            // end transaction successfully
            trx.commit();
            trx = null;
        } finally {
            if (trx != null) { trx.rollback(); }
        }

        return theLinks;
    }

    /**
     * @param productInstance the product instance
     *
     * @return WTCollection -- a WTCollection of associated WTDocument objects.
     */
    public WTCollection getAssociatedDescribeDocuments(WTProductInstance2 productInstance)
        throws WTException
    {
        WTCollection docs  = new WTArrayList();

        // The true flag returns the documents rather than the link objects.
        QueryResult qr = StructHelper.service.navigateDescribedBy(productInstance,
                                  WTProductInstanceDescribeLink.class, true);

        while (qr.hasMoreElements()) {
            docs.add((WTDocument) qr.nextElement());
        }

        return docs;
    }

    /**
     * @param productInstance the product instance
     *
     * @return WTCollection -- a WTCollection of associated WTDocumentMaster objects.
     */
    public WTCollection getAssociatedReferenceDocuments(WTProductInstance2 productInstance)
        throws WTException
    {
        WTCollection docMasters  = new WTArrayList();

        // Reference links end at masters, so the result holds WTDocumentMaster objects, not
        // iterations.
        QueryResult qr = StructHelper.service.navigateReferences(productInstance,
                                  WTProductInstanceReferenceLink.class, true);

        while (qr.hasMoreElements()) {
            docMasters.add((WTDocumentMaster) qr.nextElement());
        }

        return docMasters;
    }

    /**
     * @param productInstance the product instance
     *
     * @return WTCollection -- a WTCollection of latest released WTDocument objects.
     */
    public WTCollection getAssociatedReferenceDocumentVersions(WTProductInstance2 productInstance)
        throws WTException
    {

        // find released document states
        Set releasedStates = getReleasedDocumentStates();

        // find all linked docs
        QuerySpec linkSpec = new QuerySpec();
        // Advanced query mode is needed for the EXISTS subquery and the cross-query alias join
        // below.
        linkSpec.setAdvancedQueryEnabled(true);

        // add link
        int linkIndex = linkSpec.appendClassList(WTProductInstanceReferenceLink.class, true);    // A

        // add doc
        int documentIndex = linkSpec.appendClassList(WTDocument.class, true);                    // B

        // Look for product instance association
        linkSpec.appendWhere(
            new SearchCondition(
                WTProductInstanceReferenceLink.class,
                "roleAObjectRef.key.id",
                "=",
                productInstance.getPersistInfo().getObjectIdentifier().getId()
            ),
            new int[] { linkIndex }
        );

        // And docs to links
        linkSpec.appendAnd();
        // The link's role B is a master, so documents are joined on their master reference, not
        // their own id.
        linkSpec.appendWhere(
            new SearchCondition(
                WTProductInstanceReferenceLink.class,
                "roleBObjectRef.key.id",
                WTDocument.class,
                "masterReference.key.id"
                ),
            new int[] { linkIndex, documentIndex }
        );

        // Only look for latest iterations
        linkSpec.appendAnd();
        linkSpec.appendWhere(
            new SearchCondition(
                WTDocument.class,
                "iterationInfo.latest",
                "TRUE"
            ),
            new int[] {
                documentIndex
            }
        );

        // released states, or no released iteration exists at all
        if (!releasedStates.isEmpty()) {
        linkSpec.appendAnd();
        // Two parentheses open here. The outer one groups "released OR NOT EXISTS released". The
        // inner one groups the OR-ed state conditions.
        linkSpec.appendOpenParen();
        linkSpec.appendOpenParen();

        // support only released states
        Iterator itReleasedStates = releasedStates.iterator();
        while (itReleasedStates.hasNext()) {
            String sReleasedState = (String)itReleasedStates.next();
            linkSpec.appendWhere(
                new SearchCondition(
                    WTDocument.class,
                    "state.state",
                    "=",
                    sReleasedState
                ),
                new int[] {
                    documentIndex
                }
            );
            // OR is placed only between conditions, never after the last one.
            if (itReleasedStates.hasNext()) {
                linkSpec.appendOr();
            }
        }

        // This closes the inner group of released-state alternatives.
        linkSpec.appendCloseParen();

        // find all released docs (For "latest" clause)
        QuerySpec docSpec = new QuerySpec();
        // The subquery needs advanced mode for its alias prefix and the cross-query join.
        docSpec.setAdvancedQueryEnabled(true);
        try {
            // The subquery alias prefix is set so its table aliases differ from those of the outer
            // query it is nested in.
            docSpec.getFromClause().setAliasPrefix("B");
        } catch (WTPropertyVetoException e) {
            throw new WTRuntimeException(e);
        }
        // The false flag means the subquery does not select whole objects, only the id added next,
        // which is enough for EXISTS.
        int subDocumentIndex = docSpec.appendClassList(WTDocument.class, false);
        docSpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", subDocumentIndex, true);

        // join the outer link table with the released documents on the master reference
        TableExpression[] linkArray = new TableExpression[] {
            linkSpec.getFromClause().getTableExpressionAt(linkIndex),
            docSpec.getFromClause().getTableExpressionAt(subDocumentIndex)
        };
        String[] docArray = new String[] {
            linkSpec.getFromClause().getAliasAt(linkIndex),
            docSpec.getFromClause().getAliasAt(subDocumentIndex)
        };
        docSpec.appendWhere(
            new SearchCondition(
                WTProductInstanceReferenceLink.class,
                "roleBObjectRef.key.id",
                WTDocument.class,
                "masterReference.key.id"
            ),
            linkArray,
            docArray
        );

        // Only look for latest iterations
        docSpec.appendAnd();
        docSpec.appendWhere(
            new SearchCondition(
                WTDocument.class,
                "iterationInfo.latest",
                "TRUE"
            ),
            new int[] {
                subDocumentIndex
            }
        );

        // support only released states
        docSpec.appendAnd();
        // The subquery repeats the same released-state alternatives against its own document
        // alias.
        docSpec.appendOpenParen();

        // also support only released states
        itReleasedStates = releasedStates.iterator();
        while (itReleasedStates.hasNext()) {
            String sReleasedState = (String)itReleasedStates.next();
            docSpec.appendWhere(
                new SearchCondition(
                    WTDocument.class,
                    "state.state",
                    "=",
                    sReleasedState
                ),
                new int[] {
                    subDocumentIndex
                }
            );
            if (itReleasedStates.hasNext()) {
                docSpec.appendOr();
            }
        }
        docSpec.appendCloseParen();

        // NOT EXISTS (released version of document)
        linkSpec.appendOr();
        linkSpec.appendNot();
        linkSpec.appendWhere(new ExistsExpression(docSpec));

        // end outer group
        linkSpec.appendCloseParen();
        }

        // and process
        QueryResult iterations = PersistenceHelper.manager.find(linkSpec);
        Vector gatheredIterations = new Vector(iterations.size());
        while (iterations.hasMoreElements() ) {
            Object[] ifc = (Object[]) iterations.nextElement();
            // Each row is [link, document] in class-list order, so index 1 is the document.
            gatheredIterations.add((WTDocument)(ifc)[1]);
        }
        iterations = new QueryResult(new ObjectVector(gatheredIterations));
        // Process out old iterations and non-latest-versions
        iterations =  LATEST_CONFIG_SPEC.process(iterations);

        WTCollection theLatestDocuments = new WTArrayList();
        while (iterations.hasMoreElements()) {
            WTDocument doc = (WTDocument)iterations.nextElement();
            theLatestDocuments.add(doc);
        }

        return theLatestDocuments;
    }

    /***************************************************
     *
     * Non-public Methods
     *
     ***************************************************/

    /**
     * Returns the latest released reference document for a prescribed part.
     *
     * @param part    The part in question.
     * @return       A reference to a class that implements the interface, QueryResult.
     **/
    protected QueryResult getLatestReferenceDocuments(WTPart part) throws WTException
    {
        String refRole = null;
        String docRole = null;
        QuerySpec qs;

        // The role names are read from the link metadata, so the query still works whichever side
        // holds the part.
        if (WTIntrospector.getLinkInfo(WTPartReferenceLink.class).isRoleA("referencedBy")) {
            refRole = "roleAObjectRef";
            docRole = "roleBObjectRef";
        } else {
            refRole = "roleBObjectRef";
            docRole = "roleAObjectRef";
        }

        // join the document master role of the link to the documents and restrict the part role
        qs = new QuerySpec(WTDocument.class);
        qs.appendClassList(WTPartReferenceLink.class, false);
        qs.appendWhere(new SearchCondition(WTPartReferenceLink.class,
                           docRole + ".key.id",
                           WTDocument.class, "masterReference.key.id"), new int[] { 1, 0 });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTPartReferenceLink.class,
                           refRole + ".key", "=",
                           PersistenceHelper.getObjectIdentifier(part)), new int[] { 1, 1 });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTDocument.class,
                           "iterationInfo.latest",
                           "TRUE"), new int[] { 0 });

        // Rows are [document, link] arrays, so the pair-type flag tells the filter to take index
        // 0.
        return filterReferenceDocuments(PersistenceHelper.manager.find(qs), true);
    }

    /**
     * Returns the latest released reference document for prescribed document master objects.
     *
     * @param dms    The document masters in question.
     * @return       A reference to a class that implements the interface, QueryResult.
     **/
    protected QueryResult getLatestReferenceDocuments(QueryResult dms) throws WTException
    {
        WTDocumentMaster dm = null;
        // Use document specifying attribute
        QuerySpec qs = null;
        WTDocument lastestRefDoc = null;
        QueryResult lastestRefDocMaster =  new QueryResult() ;
        QueryResult lastestIteration = null;

        // The result is rewound because callers may have iterated it already.
        dms.reset() ;
        while (dms.hasMoreElements()) {
            dm = (WTDocumentMaster) dms.nextElement() ;
            qs = new QuerySpec(WTDocument.class);
            // Each master costs one query. Only the latest iteration per version is fetched.
            qs.appendWhere(new SearchCondition(WTDocument.class, "masterReference.key", "=",
                                               PersistenceHelper.getObjectIdentifier(dm)), new int[] { 0 });
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WTDocument.class, "iterationInfo.latest",
                                               "TRUE"), new int[] { 0 });
            lastestIteration = PersistenceHelper.manager.find(qs) ;
            lastestRefDoc =null;
            // Only the first row's type decides whether the whole result for this master is kept.
            if (lastestIteration.hasMoreElements())
                lastestRefDoc = (WTDocument) lastestIteration.nextElement();
            if (lastestRefDoc != null && PartDocHelper.isReferenceDocument(lastestRefDoc) )
                lastestRefDocMaster.append(lastestIteration.getObjectVectorIfc()) ;
        }
        // Elements here are plain documents, not pairs.
        return filterReferenceDocuments(lastestRefDocMaster,false) ;
    }

    /**
     * Method used to filter out the correct reference document from a set
     * versions for a master.
     * @param qr the documents to filter
     * @param isQueryResultGettingFromPairType true if each element is an array holding the document at index 0
     * @return qr The QueryResult of Reference document as that of a filter.
     * @exception WTException
     * */

    protected QueryResult filterReferenceDocuments(QueryResult qr, boolean isQueryResultGettingFromPairType)
        throws WTException
    {

        Hashtable masterMap = new Hashtable();
        Vector vec = new Vector();
        WTDocument doc = null;
        HashSet releaseStateList = new HashSet();
        Hashtable iterationList = null;
        String masterReference = "";
        String releaseStates = null;


        try {
            WTPrincipal primarypricipal = SessionHelper.getPrincipal();

            // The principal is cast to WTUser, so this path expects a user session. Without an org
            // container, the exchange container supplies the preference.
            WTContainerRef org_ref = WTContainerHelper.service.getOrgContainerRef(((WTUser) primarypricipal).getOrganization());
            WTContainer context = null;
            if (org_ref != null) {
                context = org_ref.getReferencedContainer();
            } else {
                context = WTContainerHelper.getExchangeRef().getReferencedContainer();
            }

            String preferenceKey = "/pdmlink/relatedDocument/releasedStateList";
            releaseStates = (String) PreferenceHelper.service.getValue(preferenceKey, context,
                                                                       (WTUser) SessionHelper.getPrincipal());
            // The preference is a comma-separated list, and each entry is trimmed before use.
            StringTokenizer stringtoken = new StringTokenizer(releaseStates != null ? releaseStates : "", ",");

            while (stringtoken.hasMoreTokens()) {
                releaseStates = stringtoken.nextToken();
                if (!(releaseStates == null && releaseStates.equals("") && releaseStates.equals(" "))) {
                    releaseStateList.add(releaseStates.trim());
                }

            }

        } catch (WTException wtexception) {
            // A preference lookup failure surfaces as an Error rather than a WTException.
            throw new ExceptionInInitializerError(wtexception);
        }


        // A single document is kept without any released-state check.
        if (qr.size() == 1) {
            if (isQueryResultGettingFromPairType) {
                Object[] obj = (Object[]) qr.nextElement();
                doc = (WTDocument) obj[0];
            } else {
                doc = (WTDocument) qr.nextElement();
            }
            vec.add(doc);
        }

        // several documents: group iterations by master and prefer released ones
        if (qr.size() > 1) {
            while (qr.hasMoreElements()) {
                if (isQueryResultGettingFromPairType) {
                    Object[] obj = (Object[]) qr.nextElement();
                    doc = (WTDocument) obj[0];
                } else {
                    doc = (WTDocument) qr.nextElement();
                }

                // The master id string is the grouping key. Inner tables key by the document's own
                // id, so one row per iteration survives.
                masterReference = ((ObjectIdentifier) doc.getMasterReference().getKey()).idAsString();
                iterationList = (Hashtable) masterMap.get(masterReference);

                if (iterationList == null) {
                    iterationList = new Hashtable();
                    iterationList.put(PersistenceHelper.getObjectIdentifier(doc).idAsString(), doc);
                    masterMap.put(masterReference, iterationList);
                } else {
                    iterationList.put(PersistenceHelper.getObjectIdentifier(doc).idAsString(), doc);
                }
            }

            Enumeration enumeration = masterMap.elements();

            while (enumeration.hasMoreElements()) {
                boolean foundReleased = false;
                iterationList = (Hashtable) enumeration.nextElement();
                Enumeration iterations = iterationList.elements();

                while (iterations.hasMoreElements()) {
                    doc = (WTDocument) iterations.nextElement();
                    State state = doc.getLifeCycleState();

                    for (Iterator itReleaseStateList = releaseStateList.iterator(); itReleaseStateList.hasNext(); ) {
                        String sReleaseStateList = (String)itReleaseStateList.next();
                        // State names are compared without regard to case.
                        if (sReleaseStateList.equalsIgnoreCase(state.toString())) {
                            vec.add(doc);
                            foundReleased = true;
                            // This stops the state loop for this iteration; the remaining
                            // iterations of the master are still checked.
                            break;
                        }
                    }
                }

                // When no iteration of a master is released, every iteration is offered to the
                // latest filter instead.
                if (!foundReleased) {
                    vec.addAll(iterationList.values());
                }
            }
        }


        ObjectVector ov = new ObjectVector(vec);

        qr = new QueryResult(ov);

        // Keep only the latest iterations.
        return LATEST_CONFIG_SPEC.process(qr);
    }

    protected QueryResult intGetAssociatedDocuments(WTPart part, boolean includeLinks)
        throws WTException
    {
        WTArrayList c = new WTArrayList(1);
        c.add(part);
        // With includeLinks the navigation returns links, so built-flag information stays
        // available.
        QueryResult qr = StructHelper.service.navigateDescribedBy(part, !includeLinks);
        ObjectVector ov = new ObjectVector();

        while (qr.hasMoreElements()) {
            if (includeLinks) {
                IteratedDescribeLink tempLink = (IteratedDescribeLink) qr.nextElement();

                // An EPM describe link that is not a build link is kept as the link itself. All
                // other links are reduced to their document.
                if ((Object) tempLink instanceof EPMDescribeLink && !((EPMDescribeLink) (Object) tempLink).isBuiltFlag()) {
                    ov.addElement(tempLink);
                } else {
                    ov.addElement(tempLink.getDescribedBy());
                }
            } else {
                Object describedBy = qr.nextElement();

                // Without links, only WTDocuments are kept; other describing types are dropped.
                if (describedBy instanceof WTDocument) {
                    ov.addElement(describedBy);
                }
            }
        }

        QueryResult qr1 = new QueryResult(ov);
        QueryResult refDocs = getLatestReferenceDocuments(part);
        QueryResult build = null;
        if (includeLinks) {
            // A latest part reports current build rules. An older iteration reports the build
            // history recorded for it.
            if (VersionControlHelper.isLatestIteration(part)) {
                build = PersistenceHelper.manager.navigate(part, "buildSource", EPMBuildRule.class);
            } else {
                build = PersistenceHelper.manager.navigate(part, "builtBy", EPMBuildHistory.class);
            }
        } else {
            // Without links, build sources are left out by using an empty result.
            build = new QueryResult();
        }

        // Order in the result: describe entries, then reference documents, then build links.
        QueryResult qr3 = new QueryResult(qr1.getObjectVectorIfc());
        qr3.append(refDocs.getObjectVectorIfc());
        qr3.append(build.getObjectVectorIfc());
        return qr3;
    }

    /**
     * @param parts -- a WTCollection of WTPart objects.
     *
     * @return WTKeyedMap -- maps WTPart->WTCollection of associated Workable objects.
     */
    protected WTKeyedMap intGetAssociatedDocuments(WTCollection parts, boolean includeLinks)
        throws WTException
    {
        // An empty input gives a new empty map and runs no queries.
        if (parts.size() == 0) { return new WTKeyedHashMap(); }
        WTKeyedHashMap partMap = new WTKeyedHashMap(parts.size()*2);

        navigateDescribeLinks(parts, partMap);
        // Reference documents are merged into the same part entries as describe documents.
        navigateReferenceLinks(parts, partMap);

        // EPM describe and build sources are added only when links are requested.
        if (includeLinks) {
            navigateEPMDescribeLinks(parts, partMap);
            navigateEPMBuildLinks(parts, partMap);
        }

        return partMap;
    }

    /**
     * Adds the documents describing each of the parts passed
     * in a WTCollection to the part map.
     *
     * @param parts -- a WTCollection of WTPart objects.
     * @param partMap  -- a WTKeyedMap -> WTMap<WTPart, WTSet> to populate.
     * @throws WTException
     */
    protected void navigateDescribeLinks(WTCollection parts, WTKeyedMap partMap)
        throws WTException
    {
        // Local Vars
        WTPart part = null;
        WTDocument doc = null;
        WTCollection results = null;
        Iterator itResults = null;

        // If parts is empty, just return
        if (parts.size() == 0)
            return;

        // Get links for parts
        WTKeyedMap links = StructHelper.service.navigateDescribedBys(parts, WTPartDescribeLink.class, true);

        // For each part
        for (Iterator it = links.entrySet().iterator(); it.hasNext(); ) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) it.next();

            // Get part & document
            part = (WTPart)entry.getKeyAsPersistable();

            // If results are present, add all to partMap
            results = (WTCollection)entry.getValue();
            itResults = results.persistableIterator();

            if (itResults.hasNext()) {
                while (itResults.hasNext()) {
                    doc = (WTDocument) itResults.next();
                    // Documents go through addToPartDocsMap, which keeps one document per master
                    // unless the WcPDM method is on.
                    addToPartDocsMap(partMap, part, doc);
                }
            }
        }
    }

    /**
     * Adds the EPMDocs describing each of the parts passed
     * in a WTCollection to the part map.
     *
     * @param parts -- a WTCollection of WTPart objects.
     * @param partMap  -- a WTKeyedMap -> WTMap<part, WTCollection> to populate.
     * @throws WTException
     */
    protected void navigateEPMDescribeLinks(WTCollection parts, WTKeyedMap partMap)
        throws WTException
    {
        // If parts is empty, just return
        if (parts.size() == 0)
            return;

        if (log.isDebugEnabled())
            log.debug("Navigate EPMDescribeLink for all parts - " + parts);
        // Get links for parts
        WTKeyedMap links = EPMStructureHelper.service.navigateContentAndCalculatedAssociations(parts);

        if (log.isDebugEnabled())
            log.debug("Navigated EPMDescribeLinks using API EPMStructureHelper.service.navigateContentAndCalculatedAssociations()  - " + links);

        // Above call may return duplicate parts,
        // replace the keys with the parts passed in.
        links.wtKeySet().connectAll(parts, false);
        if (log.isDebugEnabled())
            log.debug("EPMDescribeLinks after Removing Duplicates if any   - " + links);
        // add EPMDocuments to part collection avoiding duplicates
        addEPMDocsToPartDocsMap(partMap, links);
    }

    /**
     * Adds the EPMDocs that are build sources of each of the parts passed
     * in a WTCollection to the part map.
     *
     * @param parts -- a WTCollection of WTPart objects.
     * @param partMap  -- a WTKeyedMap -> WTMap<part, WTCollection> to populate.
     * @throws WTException
     */
    protected void navigateEPMBuildLinks(WTCollection parts, WTKeyedMap partMap)
        throws WTException
    {
        // If parts is empty, just return
        if (parts.size() == 0)
            return;

        if (log.isDebugEnabled())
            log.debug("Navigate EPMBuildLinks for all parts - " + parts);
        // Get links for parts
        WTKeyedMap links = EPMStructureHelper.service.navigateBuildLinkSourcesExceptECADModelItemsWithImages(parts);

        if (log.isDebugEnabled())
            log.debug("Navigated EPMBuildLinks using API EPMStructureHelper.service.navigateBuildLinkSourcesExceptECADModelItemsWithImages()  - " + links);

        // Above call may return duplicate parts,
        // replace the keys with the parts passed in.
        links.wtKeySet().connectAll(parts, false);
        if (log.isDebugEnabled())
            log.debug("EPMBuildLinks after Removing Duplicates if any   - " + links);
        // add EPMDocuments to part collection avoiding duplicates
        addEPMDocsToPartDocsMap(partMap, links);
    }

    /**
     * Adds EPMDocs from links WTKeyedMap to the part map.
     */
    protected void addEPMDocsToPartDocsMap(WTKeyedMap partMap, WTKeyedMap links)
        throws WTException
    {
        WTPart part = null;
        WTCollection links1 = null;
        WTCollection links2 = null;

        // For each part
        for (Iterator it = links.entrySet().iterator(); it.hasNext(); ) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) it.next();

            // Get part
            part = (WTPart) entry.getKeyAsPersistable();

            // Get links associated to the part
            links1 = (WTCollection) partMap.get(part);
            links2 = (WTCollection) entry.getValue();

            // Copy Docs from links to partMap
            if (links1 != null) {
                // An existing entry is extended. The collection already in partMap is changed in
                // place.
                links1.addAll(links2);
            } else {
                // The collection from links itself becomes the entry, so later merges change that
                // same collection.
                partMap.put(part, links2);
            }
        }
    }

    /**
     * Adds the latest reference documents of each of the parts passed
     * in a WTCollection to the part map.
     *
     * @param parts -- a WTCollection of WTPart objects.
     * @param partsMap  -- a WTKeyedMap -> WTMap<WTPart, WTSet> to populate.
     * @throws WTException
     */
    protected void navigateReferenceLinks(WTCollection parts, WTKeyedMap partsMap)
        throws WTException
    {
        // If parts is empty, just return
        if (parts.size() == 0)
            return;
        // Local Vars
        WTPart part = null;
        WTDocument doc = null;

        // Construct Map of Longs (part OIDs) -> WTPart
        Map myMap = new HashMap(parts.size());
        Long myOid = null;
        // Slot i holds the OID of the i-th part. This array drives the IN conditions of both
        // queries.
        long [] theoid = new long [parts.size()];
        int it = 0;


        QueryResult masters = null;
        QueryResult docs = null;
        Iterator itMasters = null;


        // Load map of parts by part OID
        for (itMasters = parts.persistableIterator(); itMasters.hasNext(); ) {
            part = (WTPart) itMasters.next();
            theoid[it] = part.getPersistInfo().getObjectIdentifier().getId();
            myOid = new Long(part.getPersistInfo().getObjectIdentifier().getId());
            // The map lets query rows, which hold only the role A OID, be turned back into the
            // caller's part objects.
            myMap.put(myOid, part);
            it = it + 1;
        }

        // Load Document Master list by part OID
        QuerySpec mastersQuerySpec = getQSForReferenceDocMasters(theoid);
        masters = PersistenceHelper.manager.find(mastersQuerySpec);
        WTKeyedHashMap partDocMasters = new WTKeyedHashMap();
        // partDocMasters maps each part to a Vector of all its referenced masters. Masters
        // resolved below are removed from it.
        generatePartDocMapFromQR(masters, myMap, partDocMasters);


        // Load all released reference documents assuming that there will be only one for each master
        QuerySpec referenceDocumentsQuerySpec = getQSForReferenceDocuments(theoid);
        docs = PersistenceHelper.manager.find(referenceDocumentsQuerySpec);
        // Masters with a latest released document are resolved and struck from partDocMasters.
        processQRForReferenceDocuments(docs, myMap, partsMap, partDocMasters);


        // If masters list is now empty, return
        if (partDocMasters.isEmpty()) { return; }
        // Else, load remaining masters into collection
        Vector docMastersCltn = new Vector();

        for (Iterator iter = partDocMasters.entrySet().iterator(); iter.hasNext(); ) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iter.next();
            WTPart part1 = (WTPart) entry.getKeyAsPersistable();
            List docs1 = (List) entry.getValue();

            for (int i = 0; i < docs1.size(); i++) {
                WTDocumentMaster docMaster1 = (WTDocumentMaster) docs1.get(i);
                // Each master is queried once, even when several parts reference it.
                if (!docMastersCltn.contains(docMaster1)) {
                    docMastersCltn.add(docMaster1);
                }
            }
        }

        // Load collection into query result and get latest iterations
        QueryResult iterations = ConfigHelper.service.filteredIterationsOf(new QueryResult(new ObjectVector(docMastersCltn)),
                                                                           new ConfigSpec() {
                LatestConfigSpec latestCS = new LatestConfigSpec();

                // Latest criteria, excluding hidden sandbox objects.
                public QuerySpec appendSearchCriteria(QuerySpec qry) throws QueryException, WTException
                {
                    QuerySpec sqry = latestCS.appendSearchCriteria(qry);
                    // The hidden-object filter keeps sandbox-hidden iterations out of the latest
                    // result.
                    SandboxHelper.addHiddenObjectFilter(sqry, sqry.getClassAt(0), 0, LogicalOperator.AND);
                    return sqry;
                }

                // Processes the query results, applying any necessary logic
                public QueryResult process(QueryResult qr) throws WTException
                {
                    return latestCS.process(qr);
                }

                // relational config spec.
                public RelationalConfigSpecBridge getRelationalConfigSpec() throws WTException {
                    return new RelationalConfigSpecBridge(this);
                }


                // exists to satisfy Externalizable interface, should never be called as
                // no instances of this class should be serialized/deserialized
                public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
                {
                    throw new UnsupportedOperationException("This class is not to be serialized");
                }

                // exists to satisfy Externalizable interface, should never be called as
                // no instances of this class should be serialized/deserialized
                public void writeExternal(ObjectOutput output) throws IOException
                {
                    throw new UnsupportedOperationException("This class is not to be serialized");
                }
            });

        Map docsMap = new HashMap();

        while (iterations.hasMoreElements()) {
            doc = (WTDocument) iterations.nextElement();

            // a sandbox one-off copy is replaced by its original
            if( SandboxHelper.isObjectOneOff(doc)) {
                // Keying by master means one document per master. A later one for the same master
                // overwrites the earlier.
                docsMap.put(doc.getMaster(), getOriginalCopyOfWorkable(doc));
            } else {
                docsMap.put(doc.getMaster(), doc);
            }
        }

        // Populate resultant KeyedMap with parts and their latest documents

        for (Iterator iter = partDocMasters.entrySet().iterator(); iter.hasNext(); ) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iter.next();
            WTPart part1 = (WTPart) entry.getKeyAsPersistable();
            List docs1 = (List) entry.getValue();

            for (int i = 0; i < docs1.size(); i++) {
                WTDocumentMaster docMaster1 = (WTDocumentMaster) docs1.get(i);

                // A master with no latest document gives null here, and addToPartDocsMap ignores
                // null.
                addToPartDocsMap(partsMap, part1, (WTDocument) docsMap.get(docMaster1));
            }
        }
    }

    private QuerySpec getQSForReferenceDocMasters(long[] theoid) throws WTException
    {
        // reference links of the parts joined with their document masters
        QuerySpec qs = new QuerySpec();

        int refLink = qs.appendClassList(WTPartReferenceLink.class, true);    // A: Reference Link
        int masterDoc = qs.appendClassList(WTDocumentMaster.class, true);   // B: Master

        // The IN condition on role A restricts the links to the given parts, since role A holds
        // the part OID here.
        qs.appendWhere(
            new SearchCondition(
                WTPartReferenceLink.class,
                "roleAObjectRef.key.id",
                theoid
            ),
            new int[] { refLink }
        );

        qs.appendAnd();
        // Role B is joined to the master id, so each row is [link, master].
        qs.appendWhere(
            new SearchCondition(
                WTPartReferenceLink.class,
                "roleBObjectRef.key.id",
                WTDocumentMaster.class,
                "thePersistInfo.theObjectIdentifier.id"
            ),
            new int[] { refLink, masterDoc }
        );

       return qs;

    }


    private QuerySpec getQSForReferenceDocuments(long[] theoid) throws WTException
    {
        // reference links of the parts joined with the latest released documents
        QuerySpec qs = new QuerySpec();

        int refLink = qs.appendClassList(WTPartReferenceLink.class, true);    // A: Reference Link
        int document = qs.appendClassList(WTDocument.class, true);   // B: Document

        qs.appendWhere(
            new SearchCondition(
                WTPartReferenceLink.class,
                "roleAObjectRef.key.id",
                theoid
            ),
            new int[] { refLink }
        );

        qs.appendAnd();
        // Role B is joined to the document's master, so each row is [link, document] for every
        // version.
        qs.appendWhere(
            new SearchCondition(
                WTPartReferenceLink.class,
                "roleBObjectRef.key.id",
                WTDocument.class,
                "masterReference.key.id"
            ),
            new int[] { refLink, document }
        );

        qs.appendAnd();
        qs.appendWhere(
            new SearchCondition(
                WTDocument.class,
                "iterationInfo.latest",
                "TRUE"
            ),
            new int[] {
                document
            }
        );

        // support only released states

        Set releasedStates = getReleasedDocumentStates();

        // With no released states configured, the query keeps every latest iteration regardless of
        // state.
        if (!releasedStates.isEmpty()) {
            qs.appendAnd();
            qs.appendOpenParen();

            Iterator iter = releasedStates.iterator();

            while (iter.hasNext()) {
                String releasedState = (String)iter.next();
                qs.appendWhere(
                    new SearchCondition(
                        WTDocument.class,
                        "state.state",
                        "=",
                        releasedState
                    ),
                    new int[] {
                        document
                    }
                );

                // OR is placed only between states, never after the last.
                if (iter.hasNext()) {
                    qs.appendOr();
                }
            }

            qs.appendCloseParen();
        }

       return qs;

    }


    // generatePartDocMapFromQR -- maps each part to a Vector of the second row objects of its links
    private void generatePartDocMapFromQR(QueryResult qr, Map parts, WTKeyedMap partsMap) throws WTException
    {

        while (qr.hasMoreElements()) {
            Object[] oArray = (Object[]) qr.nextElement();
            WTPartReferenceLink refLink = (WTPartReferenceLink)oArray[0];
            Object objectB = oArray[1];
            // Role A of the link holds the part OID, which looks up the caller's part object.
            WTPart part = (WTPart) parts.get(new Long(((ObjectIdentifier)refLink.getRoleAObjectId()).getId()));
            Vector vecDocs = (Vector) partsMap.get(part);

            if (vecDocs == null) {
                vecDocs = new Vector();
                partsMap.put(part, vecDocs);
            }

            // Entries are plain Vectors, not WTSets, so duplicates are kept and order is
            // preserved.
            vecDocs.add(objectB);
        }

     }

    private void processQRForReferenceDocuments(QueryResult qr, Map parts, WTKeyedMap partMap, WTKeyedHashMap partDocs) throws WTException
    {
        // populate a map of Parts and documents, then keep the latest ones
        WTKeyedHashMap realPartDocs = new WTKeyedHashMap();

        generatePartDocMapFromQR(qr, parts, realPartDocs);

            // Once Queried load map, removing handled masters from partDocs
            for (Iterator itDM = realPartDocs.entrySet().iterator(); itDM.hasNext(); ) {
                QueryResult dms = null;
                WTKeyedMap.WTEntry dmEntry = (WTKeyedMap.WTEntry) itDM.next();
                WTPart part = (WTPart)dmEntry.getKeyAsPersistable();
                Vector dvforQr = (Vector)dmEntry.getValue();
                // One latest document per master is kept out of the released versions found.
                dms = LATEST_CONFIG_SPEC.process(new QueryResult(new ObjectVector(dvforQr)));
                while (dms.hasMoreElements()) {
                    WTDocument refDoc = (WTDocument) dms.nextElement();
                    addToPartDocsMap(partMap, part, refDoc);
                    Vector docs = (Vector) partDocs.get(part);
                    // Removing the master here leaves in partDocs only the masters that still need
                    // the latest-iteration fallback.
                    docs.remove(refDoc.getMaster());
                }
            }

    }

    /**
     * Adds the EPMDocs that are build sources of each latest iteration part
     * passed in a WTCollection to the part map.
     *
     * @param parts -- a WTCollection of WTPart objects.
     * @param partMap  -- a WTKeyedMap -> WTMap<part, WTSet> to populate.
     * @throws WTException
     */
    protected void navigateEPMBuildRule(WTCollection parts, WTKeyedMap partMap)
        throws WTException
    {
        // Local Vars
        WTCollection filteredParts = null;
        WTPart part = null;
        EPMBuildRule buildRule = null;

        // If parts is empty, just return
        if (parts.size() == 0)
            return;

        // Add all latest iteration parts to list to navigate
        filteredParts = new WTArrayList(parts.size());

        for (Iterator itAllParts = parts.persistableIterator(); itAllParts.hasNext(); ) {
            part = (WTPart) itAllParts.next();

            if (VersionControlHelper.isLatestIteration(part)) {
                filteredParts.add(part);
            }
        }

        // The false flag returns the link objects, so the build source can be read from each rule.
        NavigateSpec ns = PersistenceHelper.buildNavigateSpec(filteredParts, "buildSource",
                                                              EPMBuildRule.class, false);

        SourceLinkMapResultProcessor processor = new SourceLinkMapResultProcessor(filteredParts,
                                                                                  "buildSource",
                                                                                  EPMBuildRule.class);
        try {
            processor.setTargetMap(new WTKeyedHashMap(filteredParts.size(), 2));
        } catch (WTPropertyVetoException wtpve) {
            throw new WTRuntimeException(wtpve);
        }
        PersistenceHelper.manager.find(ns, processor);
        WTKeyedMap result = (WTKeyedMap)processor.getTargetMap();
        // Part keys are inflated in one batch before they are read.
        result.wtKeySet().inflate();
        WTCollection buildRuleReferences = new WTArrayList(16, 2);

        for (Iterator itResultValues = result.values().iterator(); itResultValues.hasNext(); ) {
            WTCollection values = (WTCollection) itResultValues.next();

            for (Iterator itValues = values.persistableIterator(); itValues.hasNext(); ) {
                buildRule = (EPMBuildRule) itValues.next();
                // Role A references from every rule are collected so they can be inflated in one
                // batch.
                buildRuleReferences.add(buildRule.getRoleAObjectRef());
            }
        }
        // After this batch inflation, getBuildSource in the loop below reads objects already
        // loaded.
        buildRuleReferences.inflate();
        // For each part
        for (Iterator it = result.entrySet().iterator(); it.hasNext(); ) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) it.next();

            // Get part
            part = (WTPart)entry.getKeyAsPersistable();

            // If results are present, copy results to WTCollection
            WTCollection values = (WTCollection) entry.getValue();

            // Copy EPMDoc from RuleLinks to partmap
            for (Iterator itValues = values.persistableIterator(); itValues.hasNext(); ) {
                buildRule = (EPMBuildRule) itValues.next();
                // The source is added through addToPartDocsMap, so it competes per master with
                // documents already in the entry.
                addToPartDocsMap(partMap, part, (EPMDocument) (Object) buildRule.getBuildSource());
            }
        }
    }

    // Returns true for the working copy if the current principal checked the object out,
    // otherwise for the original
    protected boolean isIncludeWorkingCopy(Workable doc) throws WTException
    {
        // Returns true for the current principal's working copy, or for an original nobody has
        // checked out. It is false for everything else.
        boolean include = false;

        // This check is only against the current principal. An original checked out by another
        // user falls through to the else branch and is included.
        if (WorkInProgressHelper.isCheckedOut(doc, SessionHelper.manager.getPrincipal())) {
            if (WorkInProgressHelper.isWorkingCopy(doc)) {
                include = true;
            }
        } else {
            if (!WorkInProgressHelper.isWorkingCopy(doc)) {
                include = true;
            }
        }

        return include;
    }

    protected void navigateEPMBuildHistory(WTCollection parts, WTKeyedMap partMap)
        throws WTException
    {
        // If parts is empty, just return
        if (parts.size() == 0)
            return;

        // Local Vars
        WTPart part = null;

        // Add all non latest iteration parts to list to navigate
        WTCollection filteredParts = new WTArrayList(parts.size());

        for (Iterator itAllParts = parts.persistableIterator(); itAllParts.hasNext(); ) {
            part = (WTPart) itAllParts.next();

            // Only non-latest iterations use history; latest ones use build rules.
            if (!VersionControlHelper.isLatestIteration(part) ) {
                filteredParts.add(part);
            }
        }

        NavigateSpec ns = PersistenceHelper.buildNavigateSpec(filteredParts, "builtBy",
                                                              EPMBuildHistory.class, false);

        SourceLinkMapResultProcessor processor = new SourceLinkMapResultProcessor(filteredParts,
                                                                                  "builtBy",
                                                                                  EPMBuildHistory.class);

        try {
            processor.setTargetMap(new WTKeyedHashMap(filteredParts.size()));
        } catch (WTPropertyVetoException wtpve) {
            throw new WTRuntimeException(wtpve);
        }

        PersistenceHelper.manager.find(ns, processor);
        WTKeyedMap result = (WTKeyedMap)processor.getTargetMap();
        result.wtKeySet().inflate();
        WTCollection buildHistoryReferences = new WTArrayList();
        EPMBuildHistory buildHistory = null;

        for (Iterator itValues1 = result.values().iterator(); itValues1.hasNext(); ) {
            WTCollection values = (WTCollection) itValues1.next();

            for (Iterator itBHValues = values.persistableIterator(); itBHValues.hasNext(); ) {
                buildHistory = (EPMBuildHistory) itBHValues.next();
                // Role A references are collected so they can be inflated together before builtBy
                // is read.
                buildHistoryReferences.add(buildHistory.getRoleAObjectRef());
            }
        }
        buildHistoryReferences.inflate();
        // For each part
        for (Iterator itEntry = result.entrySet().iterator(); itEntry.hasNext(); ) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) itEntry.next();
            // Get part
            part = (WTPart)entry.getKeyAsPersistable();
            // If results are present, copy results to WTCollection
            WTCollection values = (WTCollection) entry.getValue();
            // copy EPMDoc from history links to partmap
            for (Iterator itBuildHistory = values.persistableIterator(); itBuildHistory.hasNext(); ) {
                buildHistory = (EPMBuildHistory) itBuildHistory.next();
                addToPartDocsMap(partMap, part, (EPMDocument) (Object) buildHistory.getBuiltBy());
            }
        }
    }

    protected void addToPartDocsMap(WTKeyedMap partMap, WTPart part, DocumentVersion docVersion)
        throws WTException
    {
        // A null document is silently ignored, which lets callers pass unresolved lookups.
        if (docVersion == null) { return; }
        WTSet docVrsnSet = (WTSet) partMap.get(part);

        if (docVrsnSet == null) {
            docVrsnSet = new WTHashSet();
            partMap.put(part, docVrsnSet);
            // The first document for a part is added with no master check.
            docVrsnSet.add((Persistable) docVersion);
        } else {
            ObjectReference docMasterRef = null;

            // The master is found for each of the three kinds the map can hold: EPM document, EPM
            // describe link, or WT document.
            if (docVersion instanceof EPMDocument) {
                docMasterRef = ((EPMDocument)docVersion).getMasterReference();
            }else if( (Object) docVersion instanceof EPMDescribeLink ){
              docMasterRef = ((EPMDescribeLink) (Object) docVersion).getDescribedBy().getMasterReference();
            } else {
                docMasterRef = ((WTDocument) docVersion).getMasterReference();
            }

            long theOid = docMasterRef.getObjectId().getId();
            Persistable toRetrieve = null;

            // Unless the WcPDM method is on, an earlier entry for the same master is taken out, so
            // at most one per master remains.
            if (!PartDocHelper.isWcPDMMethod()) {
                toRetrieve = removeDocFromTheMap(theOid, docVrsnSet);
            }

            // This adds whichever of the new and the removed entry getTheRightDocToTheMap picks.
            docVrsnSet.add(getTheRightDocToTheMap(part, (Persistable) docVersion, toRetrieve));
        }
    }

    protected Persistable removeDocFromTheMap(long theOid, WTSet docVrsnSet) throws WTException
    {
        Persistable toRetrieve = null;

        for (Iterator iterator = docVrsnSet.persistableIterator(); iterator.hasNext(); ) {
            Persistable persistable = (Persistable) iterator.next();
            ObjectReference docMasterRef = null;

            if (persistable instanceof EPMDocument) {
                docMasterRef = ((EPMDocument)persistable).getMasterReference();
            }else if( persistable instanceof EPMDescribeLink ){
              docMasterRef = ((EPMDescribeLink)persistable).getDescribedBy().getMasterReference();
            } else {
                docMasterRef = ((WTDocument)persistable).getMasterReference();
            }

            // Only the first match is removed, because entries are already one per master.
            if (docMasterRef.getObjectId().getId() == theOid) {
                iterator.remove();
                toRetrieve = persistable;
                break;
            }
        }

        return toRetrieve;
    }

    /**
     * Returns the new entry unless a previous one was removed for the same master. In that case it
     * keeps the previous one when: the new one is the current principal's original, the new one is
     * a working copy not checked out by them, or the new one is in a different container than the
     * part.
     */
    protected Object getTheRightDocToTheMap(WTPart part, Persistable persistable, Persistable persitable1)
        throws WTException
    {
        Persistable toRetrieve = persistable;
        Workable doc = null;

        //if already removed
        if (persitable1 != null) {
            if (persistable instanceof EPMDescribeLink) {
                doc = ((EPMDescribeLink)persistable).getDescribedBy();
            } else {
                doc = (Workable) persistable;
            }

            // If the new document is checked out by the current principal, its working copy wins
            // over the original.
            if (WorkInProgressHelper.isCheckedOut(doc) &&
                    WorkInProgressHelper.isCheckedOut(doc, SessionHelper.manager.getPrincipal())) {
                if (!WorkInProgressHelper.isWorkingCopy(doc)) {
                    toRetrieve = persitable1;
                }

            } else {
                if (WorkInProgressHelper.isWorkingCopy(doc)) {
                    toRetrieve = persitable1;
                } else {
                    //Check the document container, keep persitable1 if the
                    //part and document are not in the same container.
                    if ( ! part.getContainerReference().equals( ((WTContained)doc).getContainerReference())) {
                        toRetrieve = persitable1;
                    }
                }
            }
        }

        return toRetrieve;
    }


    /**
     * Retrieves all WTPartReferenceLinks, WTPartDescribeLinks from the
     * database that refer to the two objects passed as arguments.
     **/

    protected QueryResult intGetAssociations(WTPart part, WTDocument doc) throws WTException
    {
        QueryResult qr = new QueryResult();
        QuerySpec qs;

        WTDocumentMaster master = (WTDocumentMaster) doc.getMaster();

        // retrieve reference links matching equivalent master
        qs = new QuerySpec(WTDocumentMaster.class, WTPartReferenceLink.class);
        // Role B of a reference link is the master, so reference links are matched by the master
        // id.
        qs.appendWhere(new SearchCondition(WTPartReferenceLink.class, "roleBObjectRef.key",
                                           "=", PersistenceHelper.getObjectIdentifier(master)), new int[] { 1 });

        // The false flag makes expand return the links rather than the masters.
        QueryResult ref = PersistenceServerHelper.manager.expand(part, "references", qs, false);
        Vector objectSetVectorData = new Vector();
        WTPartReferenceLink myObj;

        while (ref.hasMoreElements()) {
            myObj = (WTPartReferenceLink) ref.nextElement();
            objectSetVectorData.add(myObj);
        }

        qr.append(new ObjectSetVector(objectSetVectorData));

        // retrieve describe links to any iteration of the same master
        qs = new QuerySpec(WTPartDescribeLink.class);
        qs.appendClassList(WTDocument.class, true);
        qs.appendWhere(new SearchCondition(WTPartDescribeLink.class, "roleAObjectRef.key",
                                           "=", PersistenceHelper.getObjectIdentifier(part)),
                       new int[] { 0 });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTPartDescribeLink.class, "roleBObjectRef.key.id", WTDocument.class,
                                           "thePersistInfo.theObjectIdentifier.id"), new int[] { 0, 1 });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTDocument.class, "masterReference.key",
                                           "=", PersistenceHelper.getObjectIdentifier(master)), new int[] { 1 });


        QueryResult descr = PersistenceHelper.manager.find(qs);
        Vector objectSetVectorData2 = new Vector();
        Object[] oArray;
        WTPartDescribeLink theLink;

        while (descr.hasMoreElements()) {
            oArray = (Object[]) descr.nextElement();
            theLink = (WTPartDescribeLink) oArray[0];

            try {
                // Both roles are set from the fetched rows so the links carry the loaded objects
                // without extra lookups.
                theLink.setDescribes(part);
                theLink.setDescribedBy((WTDocument)oArray[1]);
            } catch (WTPropertyVetoException wpve) {
                throw new WTException(wpve);
            }

            objectSetVectorData2.add(theLink);
        }

        qr.append(new ObjectSetVector(objectSetVectorData2));

        return qr;
    }


    protected QueryResult intGetReferenceAssociations(WTPart part, WTDocumentMaster master) throws WTException
    {
        QueryResult qr = new QueryResult();
        QuerySpec qs;

        // retrieve reference links matching equivalent master
        qs = new QuerySpec(WTDocumentMaster.class, WTPartReferenceLink.class);
        qs.appendWhere(new SearchCondition(WTPartReferenceLink.class, "roleBObjectRef.key",
                                           "=", PersistenceHelper.getObjectIdentifier(master)), new int[] { 1 });

        // The false flag returns the link objects, which callers then delete or count.
        QueryResult ref = PersistenceServerHelper.manager.expand(part, "references", qs, false);
        Vector objectSetVectorData = new Vector();
        WTPartReferenceLink myObj;

        while (ref.hasMoreElements()) {
            myObj = (WTPartReferenceLink) ref.nextElement();
            objectSetVectorData.add(myObj);
        }

        qr.append(new ObjectSetVector(objectSetVectorData));

        return qr;
    }


    /**
     * Returns describe links from the part to any iteration of the master, each with both roles
     * already set.
     */
    protected QueryResult intGetDescribeAssociations(WTPart part, WTDocumentMaster master) throws WTException
    {
        QueryResult qr = new QueryResult();
        QuerySpec qs;

        qs = new QuerySpec(WTPartDescribeLink.class);
        qs.appendClassList(WTDocument.class, true);
        qs.appendWhere(new SearchCondition(WTPartDescribeLink.class, "roleAObjectRef.key",
                                           "=", PersistenceHelper.getObjectIdentifier(part)),
                       new int[] { 0 });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTPartDescribeLink.class, "roleBObjectRef.key.id", WTDocument.class,
                                           "thePersistInfo.theObjectIdentifier.id"), new int[] { 0, 1 });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTDocument.class, "masterReference.key",
                                           "=", PersistenceHelper.getObjectIdentifier(master)), new int[] { 1 });


        QueryResult descr = PersistenceHelper.manager.find(qs);
        Vector objectSetVectorData2 = new Vector();
        Object[] oArray;
        WTPartDescribeLink theLink;

        while (descr.hasMoreElements()) {
            oArray = (Object[]) descr.nextElement();
            theLink = (WTPartDescribeLink) oArray[0];

            try {
                // The roles are set from the query rows so isEquivalent can compare describedBy
                // without another fetch.
                theLink.setDescribes(part);
                theLink.setDescribedBy((WTDocument)oArray[1]);
            } catch (WTPropertyVetoException wpve) {
                throw new WTException(wpve);
            }

            objectSetVectorData2.add(theLink);
        }

        qr.append(new ObjectSetVector(objectSetVectorData2));

        return qr;
    }

    /**
     * Reads the comma-separated preference for the user's organization container, or the exchange
     * container when there is none. Entries are trimmed, and blank or missing entries give no
     * state.
     */
    protected Set getReleasedDocumentStates() throws WTException
    {

        Set releasedStates = new HashSet();

        WTUser wtUser = (WTUser) SessionHelper.getPrincipal();
        WTContainerRef orgContainerRef = WTContainerHelper.service.getOrgContainerRef(wtUser.getOrganization());
        if (orgContainerRef == null) {
            orgContainerRef = WTContainerHelper.getExchangeRef();
        }
        WTContainer context = orgContainerRef.getReferencedContainer();


        String preferenceKey = "/pdmlink/relatedDocument/releasedStateList";

        String list =  (String)PreferenceHelper.service.getValue(preferenceKey, context, (WTUser) SessionHelper.getPrincipal());

        if ( list != null ) {

          StringTokenizer stk = new StringTokenizer(list, ",");

          while (stk.hasMoreTokens()) {

            // Trimming makes "A, B" give A and B. Blank segments are skipped.
            String value = stk.nextToken().trim();

            if (!value.equals("")) {
              releasedStates.add(value);
            }
          }
        }

        return releasedStates;

    }

    /**
     * A working copy checked out from an original is first mapped to that original, then to its
     * sandbox original.
     */
    public static Versioned getOriginalCopyOfWorkable(Persistable object) throws WTException
    {

        Versioned origCopy = null;

        if (WorkInProgressHelper.isCheckedOut((Workable) object) &&
                WorkInProgressHelper.isWorkingCopy((Workable) object)) {
            origCopy = (Versioned) WorkInProgressHelper.service.originalCopyOf((Workable) object);
        } else {
            origCopy = (Versioned) object;
        }

        origCopy = SandboxHelper.service.getOriginalCopyOf(origCopy);

        return origCopy;
    }

    /**
     * Keeps one document per master: the one whose version series is greatest. For example,
     * versions A and C of one master leave C. Input order is not preserved.
     */
    private WTCollection removeSmallerVersionForGivenMaster(WTCollection toDocs) throws WTException
    {
        WTKeyedMap filters = new WTKeyedHashMap();
        for (Iterator iter = toDocs.persistableIterator(); iter.hasNext(); ) {
            Iterated doc = (Iterated) iter.next();
            ObjectReference masterRef = doc.getMasterReference();
            Iterated doc1 = (Iterated)filters.get(masterRef);
            if (doc1 == null) {
                filters.put(masterRef, doc);
            } else {
                // Replacement happens only when strictly greater, so of two equal series the first
                // one stays.
                if (VersionControlHelper.getVersionIdentifier((Versioned)doc1).getSeries()
                        .lessThan(VersionControlHelper.getVersionIdentifier((Versioned)doc).getSeries()) ) {
                    filters.put(masterRef, doc);
                }
            }
        }
        return new WTHashSet(filters.values());
    }
}

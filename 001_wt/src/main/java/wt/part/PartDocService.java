/*
 * Declares the operations between parts and documents: creating and deleting a part-document
 * relation, and finding documents for parts and parts for documents. Collection-based lookups
 * return keyed maps, and single-part lookups return query results. The service also finds
 * describe, reference and CAD documents with their build rules and history. It creates describe
 * and reference links, gets the latest released document per master, and answers the same
 * questions for a product instance.
 */
package wt.part;

import wt.doc.WTDocument;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.query.QuerySpec;
import wt.util.WTException;

/**
 * The part-document service: the describe and reference relations between parts and documents.
 * Implemented by StandardPartDocService.
 */
public interface PartDocService {

    /**
     * Returns a WTPart; which part it is depends on the implementation.
     */
    public WTPart createPartDocRelation(WTPart part, WTDocument doc) throws WTException;

    public WTPart deletePartDocRelation(WTPart part, WTDocument doc) throws WTException;

    /**
     * The single-part form returns a QueryResult; the collection overload returns a WTKeyedMap.
     */
    public QueryResult getAssociatedDocuments(WTPart part) throws WTException;

    public WTKeyedMap getAssociatedDocuments(WTCollection parts) throws WTException;

    public WTKeyedMap getAssociatedDescribeDocuments(WTCollection parts) throws WTException;

    public WTKeyedMap getAssociatedReferenceDocuments(WTCollection parts) throws WTException;

    public WTKeyedMap getAssociatedCADDocuments(WTCollection parts) throws WTException;

    public WTKeyedMap getAssociatedEPMDescribeLinks(WTCollection parts) throws WTException;

    public WTKeyedMap getAssociatedEPMBuildRule(WTCollection parts) throws WTException;

    public WTKeyedMap getAssociatedEPMBuildHistory(WTCollection parts) throws WTException;

    public QueryResult getAssociatedUpdateableDocuments(WTPart part) throws WTException;

    public QueryResult getAssociatedParts(WTDocument doc) throws WTException;

    public QueryResult findEligibleDocuments(QuerySpec qs) throws WTException;

    public WTKeyedMap getLatestReleasedDocument(WTCollection docMasters) throws WTException;

    public WTCollection createPartDocDescribeLinks(WTPart part, WTCollection toDocs) throws WTException;

    public WTCollection createPartDocReferenceLinks(WTPart part, WTCollection docMasters) throws WTException;

    /**
     * The product-instance overloads return plain collections rather than keyed maps.
     */
    public WTCollection getAssociatedDescribeDocuments(WTProductInstance2 productInstance) throws WTException;

    public WTCollection getAssociatedReferenceDocuments(WTProductInstance2 productInstance) throws WTException;

    public WTCollection getAssociatedReferenceDocumentVersions(WTProductInstance2 productInstance) throws WTException;
}

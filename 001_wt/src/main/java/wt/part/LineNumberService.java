/*
 * Declares the line number operations on part usages. They cover reading a part's latest line
 * number, comparing the bills of two parts, and publishing, unpublishing or checking publication.
 * The last three work either from a usage link or from a line number, master and view. The service
 * can also detect usage links without line numbers and find all published line numbers.
 */
package wt.part;

import java.util.Hashtable;
import wt.fc.QueryResult;
import wt.util.WTException;
import wt.vc.views.View;

/**
 * The line number service: the line numbers of the usages of parts. Implemented by
 * StandardLineNumberService.
 */
public interface LineNumberService {

    public LineNumber getLatestLineNumber(final WTPart part) throws WTException;

    /**
     * Returns an array of query results; how the differences are split across the array is set by
     * the implementation.
     */
    public QueryResult[] getBomDifferences(final WTPart currentPart, final WTPart previousPart) throws WTException;

    public void publishLineNumber(final WTPartUsageLink link) throws WTException;

    public void publishLineNumber(final LineNumber lineNumber, final WTPartMaster master, final View view) throws WTException;

    public void publishAllLineNumbers(final WTPart part) throws WTException;

    public boolean isLineNumberPublished(final WTPartUsageLink link) throws WTException;

    public boolean isLineNumberPublished(final LineNumber lineNo, final WTPartMaster part, final View view) throws WTException;

    public void unpublishLineNumber(final WTPartUsageLink link) throws WTException;

    public void unpublishLineNumber(final LineNumber lineNo, final WTPartMaster part, final View view) throws WTException;

    public boolean hasLinksWithoutLineNumbers(final WTPart part) throws WTException;

    /**
     * Returns a raw Hashtable, so its key and value types are fixed only by the implementation.
     */
    public Hashtable findAllPublishedLineNumbers(final WTPartMaster master, final View view) throws WTException;
}

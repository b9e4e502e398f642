/*
 * Tracks line numbers on part usage links and the PublishedLineNumber records that reserve them
 * for a part master and view. getLatestLineNumber returns the larger of two maximums: one from the
 * part's own usage links and one from the published records for its master and view.
 * getBomDifferences pairs two parts' usage links by line number and sorts them into added, removed
 * and changed lists. The publish, unpublish and lookup methods all use the same filter: master
 * identifier plus view, where a null view matches records with no view. publishAllLineNumbers
 * loads the existing records once and stores only the missing ones inside a single transaction.
 */
package wt.part;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;

import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewReference;

public class StandardLineNumberService extends StandardManager implements LineNumberService, Serializable
{
	/**
	 * Message key "0" is used throughout for a null argument, with the argument name as parameter,
	 * and "115" for a non-persistent object, with its identity as parameter.
	 */
	private static final String RESOURCE = "wt.part.partResource";
	
	private static final String CLASSNAME = StandardLineNumberService.class.getName();
	
	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}
	
	/**
	 * Creates and initializes a StandardLineNumberService.
	 * @throws WTException
	 *             when a service initialization problem occurs.
	 * @return a StandardLineNumberService object
	 */
	public static StandardLineNumberService newStandardLineNumberService() throws WTException
	{
		// initialize runs before the service is returned, so callers receive a ready manager.
		final StandardLineNumberService service = new StandardLineNumberService();
		service.initialize();
		return service;
	}
	
	/**
	 * @see wt.part.LineNumberService#getLatestLineNumber(WTPart)
	 */
	@Override
	public LineNumber getLatestLineNumber(final WTPart part) throws WTException
	{
		if(null == part)
		{
			throw new WTException(RESOURCE, "0", new Object[]
					{
						"part"
					});
		}
		// Both queries below filter on object identifiers, which only exist for stored objects.
		if(!PersistenceHelper.isPersistent(part))
		{
			throw new WTException(RESOURCE, "115", new Object[]
					{
						((WTObject)part).getIdentity()
					});
		}
		// [1] Find the highest line number in all WTPartUsageLinks parented by (a.k.a. uses) the given part.
		LineNumber maxValue = null;
		// The aggregate query selects only MAX(lineNumber.value) and not the link objects
		// themselves, which is why appendClassList is passed false.
		final ClassAttribute wtpulLNAtt = new ClassAttribute(WTPartUsageLink.class, "lineNumber.value");
		final QuerySpec wtpulqs = new QuerySpec();
		wtpulqs.setAdvancedQueryEnabled(true);
		wtpulqs.appendClassList(WTPartUsageLink.class, false);
		wtpulqs.appendSelect(SQLFunction.newSQLFunction("MAX", wtpulLNAtt), 0, false);
		// Role A of a usage link is the parent, so this limits the MAX to links where the given
		// part is the user.
		wtpulqs.appendWhere(new SearchCondition(WTPartUsageLink.class, "roleAObjectRef.key", "=", PersistenceHelper.getObjectIdentifier(part)));
		QueryResult queryResult = PersistenceServerHelper.manager.query(wtpulqs);
		if(queryResult.hasMoreElements())
		{
			// An aggregate query returns one row array whose element 0 holds the MAX; it is null
			// when the part has no links or none of them has a line number.
			final Object[] maxValues = (Object[])queryResult.nextElement();
			if(null != maxValues[0])
			{
				// The database returns the aggregate as a BigDecimal, which is narrowed to a long
				// to build the LineNumber.
				maxValue = LineNumber.newLineNumber(((BigDecimal)maxValues[0]).longValue());
			}
		}
		// [2] Find the highest line number in all PublishedLineNumbers related to the part's master and view.
		LineNumber maxPublishedValue = null;
		final ClassAttribute plnLNAtt = new ClassAttribute(PublishedLineNumber.class, "lineNumber.value");
		final QuerySpec plnqs = new QuerySpec();
		plnqs.setAdvancedQueryEnabled(true);
		plnqs.appendClassList(PublishedLineNumber.class, false);
		plnqs.appendSelect(SQLFunction.newSQLFunction("MAX", plnLNAtt), 0, false);
		// Published records hang off the master rather than this iteration, so numbers published
		// by earlier iterations still count.
		plnqs.appendWhere(new SearchCondition(PublishedLineNumber.class, "partReference.key", "=", PersistenceHelper.getObjectIdentifier(part
				.getMaster())));
		plnqs.appendAnd();
		// With no view, only records that have no view are considered; otherwise only records for
		// the part's own view are considered.
		View view = ViewHelper.getView(part);
		if(null == view)
		{
			plnqs.appendWhere(new SearchCondition(PublishedLineNumber.class, "view", true));
		}
		else
		{
			plnqs.appendWhere(new SearchCondition(PublishedLineNumber.class, "view.key", "=", PersistenceHelper.getObjectIdentifier(view)));
		}
		queryResult = PersistenceServerHelper.manager.query(plnqs);
		if(queryResult.hasMoreElements())
		{
			final Object[] maxValues = (Object[])queryResult.nextElement();
			if(null != maxValues[0])
			{
				maxPublishedValue = LineNumber.newLineNumber(((BigDecimal)maxValues[0]).longValue());
			}
		}
		// [3] The maximum of the values in [1] and [2].
		if(null == maxValue && null == maxPublishedValue)
		{
			return null;
		}
		if(null != maxValue && null == maxPublishedValue)
		{
			return maxValue;
		}
		if(null == maxValue && null != maxPublishedValue)
		{
			return maxPublishedValue;
		}
		// Both values are non-null only at this point, so getValue is safe to call here.
		if(maxValue.getValue() > maxPublishedValue.getValue())
		{
			return maxValue;
		}
		return maxPublishedValue;
	}
	
	/**
	 * @see wt.part.LineNumberService#getBomDifferences(WTPart, WTPart)
	 */
	@Override
	public QueryResult[] getBomDifferences(final WTPart currentPart, final WTPart previousPart) throws WTException
	{
		if(null == currentPart)
		{
			throw new WTException(RESOURCE, "0", new Object[]
					{
						"currentPart"
					});
		}
		if(null == previousPart)
		{
			throw new WTException(RESOURCE, "0", new Object[]
					{
						"previousPart"
					});
		}
		// Build up a list of previous part links using line number as the Hashtable key.
		final QueryResult previousLinks = PersistenceServerHelper.manager.expand(previousPart, "uses", WTPartUsageLink.class, false);
		final Hashtable previousLNs = new Hashtable();
		while(previousLinks.hasMoreElements())
		{
			final WTPartUsageLink link = (WTPartUsageLink)previousLinks.nextElement();
			final LineNumber ln = link.getLineNumber();
			if(null != ln)
			{
				previousLNs.put(ln, link);
			}
		}
		// Remove previous line numbers from the above Hashtable as usageLinks from the current part are iterated over.
		// The previous part may have had links with line numbers that the current part now lacks.
		final ObjectVector addedLinks = new ObjectVector();
		final ObjectVector removedLinks = new ObjectVector();
		final ObjectVector changedLinks = new ObjectVector();
		final QueryResult usageLinks = PersistenceServerHelper.manager.expand(currentPart, "uses", WTPartUsageLink.class, false);
		while(usageLinks.hasMoreElements())
		{
			final WTPartUsageLink link = (WTPartUsageLink)usageLinks.nextElement();
			final LineNumber ln = link.getLineNumber();
			if(null != ln)
			{
				// A lookup depends on LineNumber equality and hashing, because the line number is
				// the Hashtable key.
				final WTPartUsageLink previousLink = (WTPartUsageLink)previousLNs.get(ln);
				if(null == previousLink)
				{
					addedLinks.addElement(link);
				}
				else
				{
					if(PersistenceHelper.getObjectIdentifier(link.getUses()).equals(PersistenceHelper.getObjectIdentifier(previousLink.getUses())))
					{
						// The link is marked changed when the amount or the unit differs; links
						// with no quantity change are matched but not reported.
						if(link.getQuantity().getAmount() != previousLink.getQuantity().getAmount() || !link.getQuantity().getUnit().equals(previousLink.getQuantity().getUnit()))
						{
							changedLinks.addElement(link);
						}
						// Removing the matched number here keeps it out of the removed list built
						// below.
						previousLNs.remove(ln);
					}
					else
					{
						addedLinks.addElement(link);
					}
				}
			}
		}
		// Whatever is still in the table had no matching current link with the same child, so it
		// is reported as removed.
		final Enumeration plns = previousLNs.elements();
		while(plns.hasMoreElements())
		{
			removedLinks.addElement(plns.nextElement());
		}
		// Callers rely on this order: index 0 holds added links, index 1 removed links, and index
		// 2 changed links.
		final QueryResult[] results = new QueryResult[3];
		results[0] = new QueryResult(addedLinks);
		results[1] = new QueryResult(removedLinks);
		results[2] = new QueryResult(changedLinks);
		return results;
	}
	
	/**
	 * @see wt.part.LineNumberService#publishLineNumber(WTPartUsageLink)
	 */
	@Override
	public void publishLineNumber(final WTPartUsageLink link) throws WTException
	{
		// The master and view come from the parent part (usedBy), not from the child the link
		// uses.
		publishLineNumber(link.getLineNumber(), link.getUsedBy().getMaster(), ViewHelper.getView(link.getUsedBy()));
	}
	
	/**
	 * @see wt.part.LineNumberService#publishLineNumber(LineNumber, WTPartMaster,
	 *      View)
	 */
	@Override
	public void publishLineNumber(final LineNumber lineNumber, final WTPartMaster master, final View view) throws WTException
	{
		if(null == lineNumber)
		{
			throw new WTException(RESOURCE, "0", new Object[] {"LineNumber"});
		}
		if(null == master)
		{
			throw new WTException(RESOURCE, "0", new Object[]
					{
						"part"
					});
		}
		if(!PersistenceHelper.isPersistent(master))
		{
			throw new WTException(RESOURCE, "115", new Object[]
					{
						((WTObject)master).getIdentity()
					});
		}
		// A new record is stored on every call with no duplicate check; publishAllLineNumbers
		// performs its own check before calling here.
		PublishedLineNumber pubLn = PublishedLineNumber.newPublishedLineNumber();
		try
		{
			pubLn.setLineNumber(lineNumber);
			pubLn.setPart(master);
			// Leaving the view unset for a null view makes the record match the "no view" queries
			// elsewhere.
			if(null != view)
			{
				pubLn.setView(ViewReference.newViewReference(view));
			}
		}
		catch(WTPropertyVetoException wte)
		{
			// Veto exceptions from the setters are rewrapped so callers only handle WTException.
			throw new WTException(wte);
		}
		PersistenceHelper.manager.store(pubLn);
	}
	
	/**
	 * @see wt.part.LineNumberService#publishAllLineNumbers(WTPart)
	 */
	@Override
	public void publishAllLineNumbers(final WTPart part) throws WTException
	{
		if(null == part)
		{
			throw new WTException(RESOURCE, "0", new Object[] {"part"});
		}
		if(!PersistenceHelper.isPersistent(part))
		{
			throw new WTException(RESOURCE, "115", new Object[] {((WTObject)part).getIdentity()});
		}
		final QueryResult part_links = PersistenceServerHelper.manager.expand(part, "uses", WTPartUsageLink.class, false);
		// One Query is better than many so search for all line numbers
		// published for this part/view combination in one shot.
		final Hashtable plns = findAllPublishedLineNumbers(part.getMaster(), ViewHelper.getView(part));
		// Publish each line number one at a time only if not already published.
		Transaction tx = new Transaction();
		// All stores either commit together or are rolled back together.
		try
		{
			tx.start();
			while(part_links.hasMoreElements())
			{
				final WTPartUsageLink link = (WTPartUsageLink)part_links.nextElement();
				LineNumber ln = link.getLineNumber();
				if(null != ln && null == plns.get(ln))
				{
					// The overload recomputes the master and view from the link's parent, which is
					// this same part.
					publishLineNumber(link);
				}
			}
			tx.commit();
			// Clearing tx after commit means the finally block rolls back only when an exception
			// escaped before the commit.
			tx = null;
		}
		finally
		{
			if(tx != null)
			{
				tx.rollback();
			}
		}
	}
	
	/**
	 * @see wt.part.LineNumberService#isLineNumberPublished(WTPartUsageLink)
	 */
	@Override
	public boolean isLineNumberPublished(final WTPartUsageLink link) throws WTException
	{
		return isLineNumberPublished(link.getLineNumber(), link.getUsedBy().getMaster(), ViewHelper.getView(link.getUsedBy()));
	}
	
	/**
	 * @see wt.part.LineNumberService#isLineNumberPublished(LineNumber,
	 *      WTPartMaster, View)
	 */
	@Override
	public boolean isLineNumberPublished(final LineNumber lineNo, final WTPartMaster part, final View view) throws WTException
	{
		boolean publishStatus = false;
		// A null line number or master yields false rather than an exception, unlike the publish
		// and unpublish methods.
		if(null != lineNo && null != part)
		{
			QueryResult qResult = findPublishedLineNumber(lineNo, part, view);
			if(qResult.size() > 0)
			{
				publishStatus = true;
			}
		}
		return publishStatus;
	}
	
	/**
	 * @see wt.part.LineNumberService#unpublishLineNumber(WTPartUsageLink)
	 */
	@Override
	public void unpublishLineNumber(final WTPartUsageLink link) throws WTException
	{
		unpublishLineNumber(link.getLineNumber(), link.getUsedBy().getMaster(), ViewHelper.getView(link.getUsedBy()));
	}
	
	/**
	 * @see wt.part.LineNumberService#unpublishLineNumber(LineNumber, WTPartMaster,
	 *      View)
	 */
	@Override
	public void unpublishLineNumber(final LineNumber lineNo, final WTPartMaster part, final View view) throws WTException
	{
		if(null == lineNo)
		{
			throw new WTException(RESOURCE, "0", new Object[]
					{
						"LineNumber"
					});
		}
		if(null == part)
		{
			throw new WTException(RESOURCE, "0", new Object[] {"part"});
		}
		if(!PersistenceHelper.isPersistent(part))
		{
			throw new WTException(RESOURCE, "115", new Object[] {((WTObject)part).getIdentity()});
		}
		// Find the PublishedLineNumber based on these three parameters.
		QueryResult qResult = findPublishedLineNumber(lineNo, part, view);
		// Only the first matching record is deleted, even if the query returns more than one; when
		// none matches, nothing happens.
		if(qResult.size() > 0)
		{
			PersistenceHelper.manager.delete((PublishedLineNumber)qResult.nextElement());
		}
	}
	
	/**
	 * @see wt.part.LineNumberService#hasLinksWithoutLineNumbers(WTPart)
	 */
	@Override
	public boolean hasLinksWithoutLineNumbers(final WTPart part) throws WTException
	{
		if(null == part)
		{
			throw new WTException(RESOURCE, "0", new Object[] {"part"});
		}
		if(!PersistenceHelper.isPersistent(part))
		{
			throw new WTException(RESOURCE, "115", new Object[] {((WTObject)part).getIdentity()});
		}
		QueryResult usesLinks = PersistenceServerHelper.manager.expand(part, "uses", WTPartUsageLink.class, false);
		// The loop stops at the first link without a line number. A part with no links returns
		// false.
		while(usesLinks.hasMoreElements())
		{
			WTPartUsageLink usesLink = (WTPartUsageLink)usesLinks.nextElement();
			LineNumber ln = usesLink.getLineNumber();
			if(null == ln)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns a Hashtable of all published LineNumbers related to a part master for
	 * a given view or default view.
	 */
	@Override
	public Hashtable findAllPublishedLineNumbers(final WTPartMaster master, final View view) throws WTException
	{
		// Unlike the public mutators, this method performs no null or persistence checks on
		// master.
		final QuerySpec qs = new QuerySpec(PublishedLineNumber.class);
		qs.appendWhere(new SearchCondition(PublishedLineNumber.class, "partReference.key", "=", PersistenceHelper.getObjectIdentifier(master)));
		qs.appendAnd();
		if(null == view)
		{
			qs.appendWhere(new SearchCondition(PublishedLineNumber.class, "view", true));
		}
		else
		{
			qs.appendWhere(new SearchCondition(PublishedLineNumber.class, "view.key", "=", PersistenceHelper.getObjectIdentifier(view)));
		}
		QueryResult results = PersistenceServerHelper.manager.query(qs);
		Hashtable plns = new Hashtable();
		while(results.hasMoreElements())
		{
			PublishedLineNumber pln = (PublishedLineNumber)results.nextElement();
			// If two records share a line number, the later one overwrites the earlier one, so
			// callers only learn whether the number exists.
			plns.put(pln.getLineNumber(), pln);
		}
		return plns;
	}
	
	/**
	 * Same master-and-view filter as findAllPublishedLineNumbers, narrowed further to the exact
	 * line number value.
	 */
	private QueryResult findPublishedLineNumber(final LineNumber lineNo, final WTPartMaster part, final View view) throws WTException
	{
		final QuerySpec specQuery = new QuerySpec(PublishedLineNumber.class);
		specQuery.appendWhere(new SearchCondition(PublishedLineNumber.class, "partReference.key", "=", PersistenceHelper.getObjectIdentifier(part)));
		specQuery.appendAnd();
		if(null == view)
		{
			specQuery.appendWhere(new SearchCondition(PublishedLineNumber.class, "view", true));
		}
		else
		{
			specQuery.appendWhere(new SearchCondition(PublishedLineNumber.class, "view.key", "=", PersistenceHelper.getObjectIdentifier(view)));
		}
		specQuery.appendAnd();
		specQuery.appendWhere(new SearchCondition(PublishedLineNumber.class, "lineNumber.value", "=", lineNo.getValue()));
		return PersistenceServerHelper.manager.query(specQuery);
	}
}

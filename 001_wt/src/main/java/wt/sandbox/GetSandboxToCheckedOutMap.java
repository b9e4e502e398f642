package wt.sandbox;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.query.ArrayExpression;
import wt.query.ClassViewExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * CLASS usage only! 
 * 
 * Returns a KeyedMap where:
 * Keys = containers holding the Sandbox working copies
 * Values = WTCollection of the checked out original copies
 */
class GetSandboxToCheckedOutMap
{
	private static final Logger logger;
	
	static
	{
		try
		{
			logger = LogR.getLogger(GetSandboxToCheckedOutMap.class.getName());
		}
		
		catch( Exception ex )
		{
			throw new ExceptionInInitializerError( ex );
		}
	}
	
	/**
	 * Returns the KeyedMap as described. The value collections use the
	 * KeyMask of the Input collection.
	 * 
	 * @param originals the checked out original copies
	 * @param srcIDs the containers to restrict the working copies to
	 * @throws WTException
	 */
	static WTKeyedMap get(WTCollection originals, WTContainerRef... srcIDs) throws WTException
	{
		if( logger.isTraceEnabled() ) 
			logger.trace("Entering get => ");
		
		// Null or empty input gives an empty, mutable map and no query is run.
		if( originals == null || originals.size() == 0 )
			return new WTKeyedHashMap();
		
		int mask = originals.getKeyMask();
		int sz   = originals.size();
		
		//
		// Version-keyed input is converted to object refs
		//
		WTCollection objectRefs = null;
		
		if(  mask == CollectionsHelper.VERSION_FOREIGN_KEY )
		{
			if( logger.isDebugEnabled() )
				logger.debug("Input contains version refs, converting to object refs");
			
			// The query matches original copy ids, so version-keyed input is re-keyed to object
			// references first.
			objectRefs = new WTHashSet( originals, CollectionsHelper.OBJECT_IDENTIFIER );
		}
		else
			objectRefs = originals;	
		
		//
		// The long[] which contains the ids of the incomming objects
		//
		long[] allOIDs = new long[ sz ];
		// sz was taken from the input; the re-keyed set is assumed to hold the same number of ids.
		objectRefs.toArray( allOIDs );
		
		//
		// Obtain container ids
		//
		long[] containerIDs = new long[srcIDs.length];
		
		int containerIndex = 0;
		WTContainerRef[] refs = srcIDs;
		
		for(WTContainerRef ref : refs)
		{
			// Fill the containerIDs
			long lng = ((ObjectIdentifier) ref.getKey()).getId();

			containerIDs[containerIndex++] = lng;
		}
		
		//
		// If no user containers specified, bypass  user container check.
		//
		QuerySpec queryspec = constructQuery( allOIDs, containerIDs );
		
		QueryResult qr = PersistenceServerHelper.manager.query( queryspec );
		
		return processQueryResult( qr, mask, sz );
	}
	
	/**
	 * Constructs the sandbox to checked out copy QuerySpec
	 * 
	 * @param allOIDs ids of the checked out original copies
	 * @param containerIDs ids of the containers to restrict to, may be empty
	 * @throws wt.query.QueryException
	 * @throws wt.util.WTException
	 */
	private static QuerySpec constructQuery
	(
		long[] allOIDs, 
		long[] containerIDs
	) 
	throws QueryException, WTException
	{
		if( logger.isTraceEnabled() ) 
			logger.trace("Entering constructQuery => ");
		
		int workingCopyIndex;
		ClassViewExpression workingCopyView = new ClassViewExpression(Interoperable.class);
		// The container filter lives in the view's where clause, so it narrows candidates before
		// the join with the link.
		if(containerIDs.length > 0)
		{
			try
			{
				workingCopyView.setWhere(new SearchCondition(QueryUtil.getCntrAttr(), "IN", new ArrayExpression(containerIDs)));
			}
			catch(WTPropertyVetoException e)
			{
				throw new QueryException(e);
			}
		}
		
		QuerySpec queryspec = new QuerySpec();

		int linkIndex = queryspec.appendClassList( wt.sandbox.SandboxCheckoutLink.class, false );
		workingCopyIndex = queryspec.appendFrom(workingCopyView);
		
		queryspec.appendSelect( QueryUtil.getOidClassAttr(), new int[] { workingCopyIndex }, false );

		queryspec.appendSelect( QueryUtil.getSclOrigCopyRefAttr(), new int[]{ linkIndex }, false );
		queryspec.appendSelect( QueryUtil.getCntrClassAttr(), new int[]{ workingCopyIndex }, false ); 
		// The container column is resolved against the working copy view's alias.
		queryspec.appendSelect( QueryUtil.getCntrAttr(), new int[]{ workingCopyIndex }, false );

		queryspec.appendWhere( 
			new SearchCondition( QueryUtil.getSclOrigCopyRefAttr(), "IN", new ArrayExpression( allOIDs ) ), new int[]{ linkIndex } 
		);

		queryspec.appendAnd();

		// A working copy row joins its link through branch id equal to the link's working copy
		// reference.
		queryspec.appendWhere( 
				new SearchCondition( QueryUtil.getBranchIdAttr(), "=", QueryUtil.getSclWrkgCopyRefAttr() ), new int[]{ workingCopyIndex , linkIndex }
		);
		
		if( logger.isDebugEnabled() )
			logger.debug("Exiting constructQuery => " + queryspec.toString());
		return queryspec;
	}
	
	/**
	 * Given the already retrieved QueryResult as well as knowledge of whether or not the
	 * KeyMask of the Collection being processed was ORef or VRef, return a properly formatted
	 * KeyedMap
	 * @param qr
	 * @param mask
	 * @param sz initial capacity of each value collection
	 * @throws WTException 
	 */
	private static WTKeyedMap processQueryResult(QueryResult qr, int mask, int sz) throws WTException
	{
		//
		// Properly formatted ORef version of KeyedMap
		//
		WTKeyedMap wtKMap = new WTKeyedHashMap();
		
		//
		// Process incomming query result
		//
		while ( qr.hasMoreElements() )
		{
			/*
			 * Working copy class name (value class),
			 * original copy id (value id),
			 * container class name (key class),
			 * container id (key id)
			 */	
			Object[] row = (Object[]) qr.nextElement();
			
			Class cls_VAL; Class cls_KEY;
			
			try 
			{ 
				cls_VAL = Class.forName( (String) row[0] );
				cls_KEY = Class.forName( (String) row[2] );
			}
			
			catch(ClassNotFoundException ex )
			{
				throw new WTException(ex);
			}
			
			long valueId = ((BigDecimal) row[1]).longValue();
			long keyId = ((BigDecimal) row[3]).longValue();
			
			ObjectReference oref_KEY =  ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(cls_KEY, keyId));			
			WTCollection ret = (WTCollection) wtKMap.get(oref_KEY); 
			
			if( ret == null )
			{
				// sz is only a capacity hint; each set holds the originals for one container.
				ret = new WTHashSet(sz);
				wtKMap.put(oref_KEY, ret);
			}
			
			// Although the comment above calls column 0 the working copy class, it is paired with
			// the original copy id here.
			ret.add(ObjectReference.newObjectReference( ObjectIdentifier.newObjectIdentifier(cls_VAL, valueId) ));
		}
		
		// For version-keyed input, each value set is rebuilt with mask 2 so callers get their own
		// key type back; the container keys stay object references.
		if( mask == CollectionsHelper.VERSION_FOREIGN_KEY )
		{
			WTKeyedMap versionKeyedMap =  new WTKeyedHashMap();
			
			for( Object o : wtKMap.entrySet() )
			{
				WTKeyedMap.WTEntry wte = (WTKeyedMap.WTEntry) o;
					
				WTCollection wtcol = (WTCollection) wte.getValue();
				
				WTHashSet set = new WTHashSet( wtcol, CollectionsHelper.VERSION_FOREIGN_KEY );
				
				versionKeyedMap.put( wte.getKey(), set );
			}
			
			return versionKeyedMap;
		}
		
		return wtKMap;
	}
}

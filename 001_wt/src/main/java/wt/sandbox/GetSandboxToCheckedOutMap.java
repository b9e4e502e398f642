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
	 * @param wtcollection the checked out original copies
	 * @param srcIDs the containers to restrict the working copies to
	 * @throws WTException
	 */
	static WTKeyedMap get(WTCollection wtcollection, WTContainerRef... srcIDs) throws WTException
	{
		if( logger.isTraceEnabled() ) 
			logger.trace("Entering get => ");
		
		// Null or empty input gives an empty, mutable map and no query is run.
		if( wtcollection == null || wtcollection.size() == 0 )
			return new WTKeyedHashMap();
		
		int mask = wtcollection.getKeyMask();
		int sz   = wtcollection.size();
		
		//
		// Version-keyed input is converted to object refs
		//
		WTCollection wtcollection1 = null;
		
		if(  mask == CollectionsHelper.VERSION_FOREIGN_KEY )
		{
			if( logger.isDebugEnabled() )
				logger.debug("Input contains version refs, converting to object refs");
			
			// The query matches original copy ids, so version-keyed input is re-keyed to object
			// references first.
			wtcollection1 = new WTHashSet( wtcollection, CollectionsHelper.OBJECT_IDENTIFIER );
		}
		else
			wtcollection1 = wtcollection;	
		
		//
		// The long[] which contains the ids of the incomming objects
		//
		long[] allOIDs = new long[ sz ];
		// sz was taken from the input; the re-keyed set is assumed to hold the same number of ids.
		wtcollection1.toArray( allOIDs );
		
		//
		// Obtain container ids
		//
		long[] containerIDs = new long[srcIDs.length];
		
		int idx1 = 0;
		WTContainerRef[] refs = srcIDs;
		
		for(WTContainerRef ref : refs)
		{
			// Fill the containerIDs
			long lng = ((ObjectIdentifier) ref.getKey()).getId();

			containerIDs[idx1++] = lng;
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
		
		int j;
		ClassViewExpression classviewexpression = new ClassViewExpression(Interoperable.class);
		// The container filter lives in the view's where clause, so it narrows candidates before
		// the join with the link.
		if(containerIDs.length > 0)
		{
			try
			{
				classviewexpression.setWhere(new SearchCondition(QueryUtil.getCntrAttr(), "IN", new ArrayExpression(containerIDs)));
			}
			catch(WTPropertyVetoException wtpropertyvetoexception)
			{
				throw new QueryException(wtpropertyvetoexception);
			}
		}
		
		QuerySpec queryspec = new QuerySpec();

		int i = queryspec.appendClassList( wt.sandbox.SandboxCheckoutLink.class, false );
		j = queryspec.appendFrom(classviewexpression);
		
		queryspec.appendSelect( QueryUtil.getOidClassAttr(), new int[] { j }, false );

		queryspec.appendSelect( QueryUtil.getSclOrigCopyRefAttr(), new int[]{ i }, false );
		queryspec.appendSelect( QueryUtil.getCntrClassAttr(), new int[]{ j }, false ); 
		// The container column is resolved against the working copy view's alias.
		queryspec.appendSelect( QueryUtil.getCntrAttr(), new int[]{ j }, false );

		queryspec.appendWhere( 
			new SearchCondition( QueryUtil.getSclOrigCopyRefAttr(), "IN", new ArrayExpression( allOIDs ) ), new int[]{ i } 
		);

		queryspec.appendAnd();

		// A working copy row joins its link through branch id equal to the link's working copy
		// reference.
		queryspec.appendWhere( 
				new SearchCondition( QueryUtil.getBranchIdAttr(), "=", QueryUtil.getSclWrkgCopyRefAttr() ), new int[]{ j , i }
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
			Object[] oa0 = (Object[]) qr.nextElement();
			
			Class cls_VAL; Class cls_KEY;
			
			try 
			{ 
				cls_VAL = Class.forName( (String) oa0[0] );
				cls_KEY = Class.forName( (String) oa0[2] );
			}
			
			catch(ClassNotFoundException ex )
			{
				throw new WTException(ex);
			}
			
			long valueId = ((BigDecimal) oa0[1]).longValue();
			long keyId = ((BigDecimal) oa0[3]).longValue();
			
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
			WTKeyedMap wtkeyedmap1 =  new WTKeyedHashMap();
			
			for( Object o : wtKMap.entrySet() )
			{
				WTKeyedMap.WTEntry wte = (WTKeyedMap.WTEntry) o;
					
				WTCollection wtcol = (WTCollection) wte.getValue();
				
				WTHashSet set = new WTHashSet( wtcol, CollectionsHelper.VERSION_FOREIGN_KEY );
				
				wtkeyedmap1.put( wte.getKey(), set );
			}
			
			return wtkeyedmap1;
		}
		
		return wtKMap;
	}
}

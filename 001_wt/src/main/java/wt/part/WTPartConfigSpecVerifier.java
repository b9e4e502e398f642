/*
 * Decides whether part config specs pass verification. The single-object verify returns false for
 * anything that is not a WTPartConfigSpec and true for unsaved specs or specs with no linked
 * navigation criteria; otherwise it returns the verdict of NavigationCriteriaVerifierDelegate on
 * the linked criteria. The collection overload applies this to each element and stops at the first
 * false.
 */
package wt.part;

import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.filter.NavCriteriaConfigSpecLink;
import wt.filter.NavigationCriteria;
import wt.filter.NavigationCriteriaVerifierDelegate;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.verification.Verifier;

@SuppressWarnings("typesafe")
public class WTPartConfigSpecVerifier implements Verifier
{
	private static final Logger log;

	static
	{
		try
		{
			// If the logger lookup throws, the error is rethrown as ExceptionInInitializerError,
			// so the class fails to load.
			log = LogR.getLogger( WTPartConfigSpecVerifier.class.getName() );
		} catch( Exception e )
		{
			throw new ExceptionInInitializerError( e );
		}
	}

	@Override
	@SuppressWarnings("typesafe")
	public boolean verify( Persistable persist ) throws WTException
	{
		log.debug( "Verify called" );
		boolean verified =true;
		// Subclasses of WTPartConfigSpec also pass this check.
		if( WTPartConfigSpec.class.isAssignableFrom( persist.getClass() ) )
		{
			WTPartConfigSpec wtPartConfigSpec = (WTPartConfigSpec) persist;
			// an unsaved config spec cannot have navigation criteria linked to it yet
			if( !PersistenceHelper.isPersistent( wtPartConfigSpec ) )
			{
				log.debug( "persitInfo objectID is null" );
				return true;
			}
			QueryResult qr = PersistenceHelper.manager.navigate( wtPartConfigSpec,
					"navCriteria", NavCriteriaConfigSpecLink.class );
			if (qr.size() == 0)
			{
				return true;
			} else {
			log.debug( "grabbing the navcriteria since the size of QueryResult > 0" );
			// Only the first linked criteria is checked, even if the link query returns several.
			NavigationCriteria nc = (NavigationCriteria) qr.nextElement();
			NavigationCriteriaVerifierDelegate quoteVerifier = new NavigationCriteriaVerifierDelegate();
			verified = quoteVerifier.verify( nc );
			}
		} else
		{
			return false;
		}
		return verified;
	}

	@Override
	@SuppressWarnings("typesafe")
	public boolean verify( WTCollection collection ) throws WTException
	{
		log.debug( "Verify with a collection called" );
		boolean verified =true;
		// An empty collection skips the loop and returns true.
		for( Iterator iterator = collection.persistableIterator(); iterator.hasNext(); )
		{
			Persistable persist = (Persistable) iterator.next();
			verified = verify( persist );
			if (!verified) {
				log.debug( "Verify call returned false" );
				return false; 
			}
		}
		log.debug( "no persistables found, or all persistables were verified as true" );
		return verified;
	}

}

/*
 * Command-line tool that lists, and optionally undoes, every checkout of one Workable class.
 * parseArgs fills the static class and execute flag, so it must run before the query; main then
 * finds objects of that class whose checkout state is checked out, and undoCheckouts prints them
 * and, only when -execute was given, undoes them all in one service call. The finally block exits
 * the JVM with status 0 whether the run succeeds or throws.
 */
package wt.vc.wip;

import java.util.ArrayList;
import java.util.Iterator;

import wt.epm.EPMDocument;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.vc.Versioned;

public class UndoCheckoutUtility 
{
	private static Class<?> workingClass;
	private static boolean execute = false;

	public static void main( String[] args ) 
	{
		try 
		{
			parseArgs( args );
			
			QuerySpec qs = new QuerySpec( workingClass );
			// The index array points the condition at the first and only class in the query.
			qs.appendWhere( new SearchCondition( workingClass, "checkoutInfo.state", "=", WorkInProgressState.CHECKED_OUT ), new int[] { 0 } );
		
			WTArrayList al = new WTArrayList();
		
			undoCheckouts( (WTArrayList) PersistenceHelper.manager.find( qs, al ) );
		} 
		catch ( Exception e ) 
		{
			e.printStackTrace();
		}
		finally
		{
			System.exit(0);
		}
	}

	private static void undoCheckouts( WTArrayList objects ) throws Exception
	{
		if ( objects.isEmpty() )
		{
			System.out.println( "No checked out objects for " + workingClass + " were found." );
			// Exiting here stops the JVM at once, so main's finally block does not run in this
			// case.
			System.exit(0);
		}
		
		System.out.println( "Utility will attempt to undo the checkout of the following objects:" );
		for( Iterator it = objects.persistableIterator(); it.hasNext(); )
		{
			Persistable obj = (Persistable) it.next();
			// Versioned objects also show version and iteration, for example version A and
			// iteration 3 print as "A.3"; the cast to Workable holds because parseArgs accepts
			// only Workable classes.
			System.out.println( "\t" + obj.toString() + " " + ( obj instanceof Versioned ? ((Versioned) obj).getVersionIdentifier().getValue() + "." + ((Versioned) obj).getIterationIdentifier().getValue() : "" )
								+ " (" + ((Workable) obj).getCheckoutInfo().getState() + ")" );
			if ( obj instanceof EPMDocument )
			{
				System.out.println( "\t\tCADName : " + ((EPMDocument) obj).getCADName() );
				System.out.println( "\t\tName : " + ((EPMDocument) obj).getName() );
				System.out.println( "\t\tNumber : " + ((EPMDocument) obj).getNumber() );
			}
		}
		
		if ( execute )
		{
			System.out.println();
			System.out.println( "Performing the undo checkout operation..." );
			// Without -execute the run is a dry run: the list above is printed and nothing is
			// changed.
			WorkInProgressHelper.service.undoCheckouts( objects );
			System.out.println( "Undo checkout operation completed." );
		}
	}

	private static void parseArgs( String[] args )
	{
		ArrayList oArgs = new ArrayList();
		for( String arg : args )
			oArgs.add( arg );
		
		// One or two arguments are accepted; the help flags are tested before the class is loaded,
		// so an argument such as "-h" prints usage instead of a class-not-found error.
		if ( oArgs.size() < 1 || oArgs.size() > 2 )
		{
			printUsage();
			System.exit(0);
		}
		
		if ( oArgs.contains( "-help" ) || oArgs.contains( "-h" ) || oArgs.contains( "/?" ) || oArgs.contains( "-?" ) || oArgs.contains( "/h" ) || oArgs.contains( "/help" ) )
		{
			printUsage();
			System.exit(0);
		}
		
		try 
		{
			workingClass= Class.forName( args[0] );
			if ( !Workable.class.isAssignableFrom( workingClass ) )
			{
				System.out.println( "ERROR: " + workingClass + " is not Workable, you must provide a Workable class." );
				printUsage();
				System.exit(0);
			}
		} 
		catch ( ClassNotFoundException e ) 
		{
			System.out.println( "ERROR: " + e.getLocalizedMessage() );
			printUsage();
			System.exit(0);
		}
		
		if ( args.length == 2 )
		{
			// The option is matched exactly and case-sensitively; any other second argument prints
			// usage and exits.
			if ( args[1].equals( "-execute" ) )
				execute = true;
			else
			{
				System.out.println( "ERROR: Unrecognized parameter: " + args[1] );
				printUsage();
				System.exit(0);
			}
		}
	}

	private static void printUsage()
	{
		System.out.println();
		System.out.println( "USAGE: windchill wt.vc.wip.UndoCheckoutUtility <class> [ options ]" );
		System.out.println();
		System.out.println( "Optional Parameters: -execute" );
		System.out.println();
		System.out.println( "By default the tool will simply list the objects the undo checkout operation" );
		System.out.println( "would be performed on. If you want it to actually execute the undo checkout" );
		System.out.println( "operation, you must provide the -execute paramter, for example:" );
		System.out.println();
		System.out.println( "windchill wt.vc.wip.UndoCheckoutUtility wt.epm.EPMDocument -execute" );
		System.out.println();
		System.out.println( "Note: not intended to operate on large sets of data." );
		System.out.println( "Note: will only work on objects the user has access to." );
		System.out.println();
	}
}

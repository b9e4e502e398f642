/*
 * Runs an administrative tool that examines version-control data in the database and can rewrite
 * it, either through the subclass's cleanse() or by replaying SQL that an earlier run saved to an
 * undo file. On the client, localMain handles -help, -u and -p, then calls remoteMain on the
 * method server with this instance as the target. remoteMain checks for site administrator rights
 * and parses the shared flags, passing any arguments it does not recognise to parseArgs. It then
 * opens the log file, and the undo file when -update or -undo is given, and runs undo() or
 * cleanse() between start and finish marker lines. The static initializer resolves table and
 * column names once so that subclasses can build SQL from them. All output goes through the
 * println overloads, which send status feedback when running inside a method context and copy the
 * text to the log.
 */
package wt.vc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.admin.DomainAdministered;
import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.dataservice.Oracle;
import wt.dataservice.SQLServer;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.feedback.StatusFeedback;
import wt.folder.Foldered;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.ownership.Ownable;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.WTConnection;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.vc.views.ViewManageable;
import wt.vc.wip.Workable;

/**
 * VersionControlCleanser is an abstract superclass for Version Control tools that
 * remove and/or modify overall data in a Windchill database.
 */

public abstract class VersionControlCleanser implements Serializable, RemoteAccess
{
  /**
   * Column names for Persistable identity and stamp attributes. The static initializer below looks
   * each one up from its persisted attribute path, so SQL built from these follows the actual
   * schema.
   */
  protected final static String	PERSISTABLE_OBJECT_CLASS;
  protected final static String	PERSISTABLE_OBJECT_ID;
  protected final static String	PERSISTABLE_CREATE_STAMP;
  protected final static String	PERSISTABLE_MARK_FOR_DELETE;
  protected final static String	PERSISTABLE_MODIFY_STAMP;
  protected final static String	PERSISTABLE_UPDATE_COUNT;
  protected final static String	PERSISTABLE_UPDATE_STAMP;

  /**
   * CONTROLBRANCH holds the base table name of ControlBranch. The constants after it hold that
   * table's columns, looked up from ControlBranch attribute paths.
   */
  protected final static String	CONTROLBRANCH;
  protected final static String	CONTROLBRANCH_ADHOC_STRING_ID;
  protected final static String	CONTROLBRANCH_HAS_ARCHIVE_INFO;
  protected final static String	CONTROLBRANCH_BRANCH_POINT_CLASS;
  protected final static String	CONTROLBRANCH_BRANCH_POINT_ID;
  protected final static String	CONTROLBRANCH_MASTER_CLASS;
  protected final static String	CONTROLBRANCH_MASTER_ID;
  protected final static String	CONTROLBRANCH_MERGE_POINT_CLASS;
  protected final static String	CONTROLBRANCH_MERGE_POINT_ID;
  protected final static String	CONTROLBRANCH_ONEOFF_VERSION_ID;
  protected final static String	CONTROLBRANCH_PREDECESSOR_CLASS;
  protected final static String	CONTROLBRANCH_PREDECESSOR_ID;
  protected final static String	CONTROLBRANCH_SESSION_OWNER;
  protected final static String	CONTROLBRANCH_VARIATION1;
  protected final static String	CONTROLBRANCH_VARIATION2;
  protected final static String	CONTROLBRANCH_VERSION_ID;
  protected final static String	CONTROLBRANCH_VIEW_ID;
  protected final static String	CONTROLBRANCH_WIP_STATE;

  /**
   * Columns for the Iterated attributes: iteration id, master reference, branch id, latest flag,
   * predecessor and derived-from reference.
   */
  protected final static String	ITERATED_ITERATION_ID;
  protected final static String	ITERATED_MASTER_CLASS;
  protected final static String	ITERATED_MASTER_ID;
  protected final static String	ITERATED_BRANCH_ID;
  protected final static String	ITERATED_LATEST_ITERATION;
  protected final static String	ITERATED_PREDECESSOR_CLASS;
  protected final static String	ITERATED_PREDECESSOR_ID;
  protected final static String	ITERATED_DERIVED_FROM_CLASS;
  protected final static String	ITERATED_DERIVED_FROM_ID;

  protected final static String	AD_HOC_STRING_VERSIONED_ID;

  protected final static String	ONEOFFVERSIONED_VERSION_ID;

  protected final static String	VERSIONED_VERSION_ID;
  protected final static String	VERSIONED_VERSION_LEVEL;
  protected final static String	VERSIONED_VERSION_SORT_ID;

  /**
   * Columns for attributes that come from interfaces mixed into versioned classes, each looked up
   * against the interface that declares it.
   */
  protected final static String	SESSIONEDITEDITERATION_SESSION_OWNER;
  protected final static String	VIEWMANAGEABLE_VARIATION1;
  protected final static String	VIEWMANAGEABLE_VARIATION2;
  protected final static String	VIEWMANAGEABLE_VIEW_ID;
  protected final static String	WORKABLE_WIP_STATE;
  protected final static String	FOLDERED_CABINET_ID;
  protected final static String	OWNABLE_OWNER_CLASS;
  protected final static String	OWNABLE_OWNER_ID;
  protected final static String	DOMAINADMINISTERED_DOMAIN_ID;

  protected final static String	WTCONTAINED_CONTAINER_ID;

  /**
   * A failed lookup prints a message and rethrows as ExceptionInInitializerError. Class
   * initialization therefore fails, and no subclass can run with a column name left unset.
   */
  static
  {
    try
    {
      PERSISTABLE_OBJECT_CLASS		= DatabaseInfoUtilities.getPersistableColumnName(Persistable.class, "thePersistInfo.theObjectIdentifier.classname");
      PERSISTABLE_OBJECT_ID			= DatabaseInfoUtilities.getPersistableColumnName(Persistable.class, "thePersistInfo.theObjectIdentifier.id");
      PERSISTABLE_CREATE_STAMP			= DatabaseInfoUtilities.getPersistableColumnName(Persistable.class, "thePersistInfo.createStamp");
      PERSISTABLE_MARK_FOR_DELETE		= DatabaseInfoUtilities.getPersistableColumnName(Persistable.class, "thePersistInfo.markForDelete");
      PERSISTABLE_MODIFY_STAMP			= DatabaseInfoUtilities.getPersistableColumnName(Persistable.class, "thePersistInfo.modifyStamp");
      PERSISTABLE_UPDATE_COUNT			= DatabaseInfoUtilities.getPersistableColumnName(Persistable.class, "thePersistInfo.updateCount");
      PERSISTABLE_UPDATE_STAMP			= DatabaseInfoUtilities.getPersistableColumnName(Persistable.class, "thePersistInfo.updateStamp");

      CONTROLBRANCH						  = DatabaseInfoUtilities.getBaseTableName(ControlBranch.class);
      CONTROLBRANCH_ADHOC_STRING_ID		= DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "adHocStringIdentifier");
      CONTROLBRANCH_HAS_ARCHIVE_INFO		= DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "archiveInfo.hasArchiveInfo");
      CONTROLBRANCH_BRANCH_POINT_CLASS	= DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "branchPoint.key.classname");
      CONTROLBRANCH_BRANCH_POINT_ID		= DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "branchPoint.key.id");
      CONTROLBRANCH_MASTER_CLASS			= DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "masterReference.key.classname");
      CONTROLBRANCH_MASTER_ID				= DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "masterReference.key.id");
      CONTROLBRANCH_MERGE_POINT_CLASS	= DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "mergePoint.key.classname");
      CONTROLBRANCH_MERGE_POINT_ID		= DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "mergePoint.key.id");
      CONTROLBRANCH_ONEOFF_VERSION_ID	= DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "oneOffVersionId");
      CONTROLBRANCH_PREDECESSOR_CLASS	= DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "predecessorReference.key.classname");
      CONTROLBRANCH_PREDECESSOR_ID		= DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "predecessorReference.key.id");
      CONTROLBRANCH_SESSION_OWNER		= DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "sessionOwner");
      CONTROLBRANCH_VARIATION1			= DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "variation1");
      CONTROLBRANCH_VARIATION2			= DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "variation2");
      CONTROLBRANCH_VERSION_ID			= DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "versionId");
      CONTROLBRANCH_VIEW_ID				= DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "viewId");
      CONTROLBRANCH_WIP_STATE				= DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "wipState");

      ITERATED_ITERATION_ID				= DatabaseInfoUtilities.getPersistableColumnName(Iterated.class, "iterationInfo.identifier.iterationId");
      ITERATED_MASTER_CLASS				= DatabaseInfoUtilities.getPersistableColumnName(Iterated.class, "masterReference.key.classname");
      ITERATED_MASTER_ID					= DatabaseInfoUtilities.getPersistableColumnName(Iterated.class, "masterReference.key.id");
      ITERATED_BRANCH_ID					= DatabaseInfoUtilities.getPersistableColumnName(Iterated.class, "iterationInfo.branchId");
      ITERATED_LATEST_ITERATION			= DatabaseInfoUtilities.getPersistableColumnName(Iterated.class, "iterationInfo.latest");
      ITERATED_PREDECESSOR_CLASS			= DatabaseInfoUtilities.getPersistableColumnName(Iterated.class, "iterationInfo.predecessor.key.classname");
      ITERATED_PREDECESSOR_ID				= DatabaseInfoUtilities.getPersistableColumnName(Iterated.class, "iterationInfo.predecessor.key.id");
      ITERATED_DERIVED_FROM_CLASS		= DatabaseInfoUtilities.getPersistableColumnName(Iterated.class, "iterationInfo.derivedFrom.key.classname");
      ITERATED_DERIVED_FROM_ID			= DatabaseInfoUtilities.getPersistableColumnName(Iterated.class, "iterationInfo.derivedFrom.key.id");

      AD_HOC_STRING_VERSIONED_ID			= DatabaseInfoUtilities.getPersistableColumnName(AdHocStringVersioned.class, "adHocStringIdentifier");

      ONEOFFVERSIONED_VERSION_ID			= DatabaseInfoUtilities.getPersistableColumnName(OneOffVersioned.class, "oneOffVersionInfo.identifier.oneOffVersionId");

      VERSIONED_VERSION_ID				= DatabaseInfoUtilities.getPersistableColumnName(Versioned.class, "versionInfo.identifier.versionId");
      VERSIONED_VERSION_LEVEL				= DatabaseInfoUtilities.getPersistableColumnName(Versioned.class, "versionInfo.identifier.versionLevel");
      VERSIONED_VERSION_SORT_ID			= DatabaseInfoUtilities.getPersistableColumnName(Versioned.class, "versionInfo.identifier.versionSortId");

      SESSIONEDITEDITERATION_SESSION_OWNER	= DatabaseInfoUtilities.getPersistableColumnName(SessionEditedIteration.class, "sessionOwner");
      VIEWMANAGEABLE_VARIATION1			= DatabaseInfoUtilities.getPersistableColumnName(ViewManageable.class, "variation1");
      VIEWMANAGEABLE_VARIATION2			= DatabaseInfoUtilities.getPersistableColumnName(ViewManageable.class, "variation2");
      VIEWMANAGEABLE_VIEW_ID				= DatabaseInfoUtilities.getPersistableColumnName(ViewManageable.class, "view.key.id");
      WORKABLE_WIP_STATE					= DatabaseInfoUtilities.getPersistableColumnName(Workable.class, "checkoutInfo.state");
      FOLDERED_CABINET_ID					= DatabaseInfoUtilities.getPersistableColumnName(Foldered.class, "folderingInfo.cabinet.key.id");
      OWNABLE_OWNER_CLASS					= DatabaseInfoUtilities.getPersistableColumnName(Ownable.class, "ownership.owner.key.classname");
      OWNABLE_OWNER_ID					= DatabaseInfoUtilities.getPersistableColumnName(Ownable.class, "ownership.owner.key.id");
      DOMAINADMINISTERED_DOMAIN_ID		= DatabaseInfoUtilities.getPersistableColumnName(DomainAdministered.class, "domainRef.key.id");

      WTCONTAINED_CONTAINER_ID			= DatabaseInfoUtilities.getPersistableColumnName(WTContained.class, "containerReference.key.id");
    }
    catch ( Throwable t )
    {
      System.out.println( "Error: Failed to initialize database constants." );
      throw new ExceptionInInitializerError( t );
    }
  }

  /**
   * CLASS_NAME is the runtime class, so it names the concrete subclass. That name appears in the
   * usage text and in default file names, and it is the class passed to the remote invoke.
   */
  protected final String		CLASS_NAME							= getClass().getName();
  /**
   * On replay, a line in undo data that equals this keyword, ignoring case, marks a commit point
   * and is not run as SQL.
   */
  protected final String		COMMIT_KEYWORD					= "COMMIT";
  /**
   * An unquoted SQL NULL literal. The getClassname and getStringValueOfDBResult helpers return it
   * for null input.
   */
  protected final String		NULL_KEYWORD						= "NULL";

  /**
   * These flags are set only by remoteMain's argument loop on the server side. The get*Valid hooks
   * decide whether each flag can be set at all.
   */
  private boolean verbose					= false;
  private boolean update				 	= false;
  private boolean undo					 	= false;

  /**
   * logWriter and undoWriter are opened by remoteMain and closed in its finally block. undoReader
   * is opened only when -undo is given.
   */
  private PrintWriter logWriter				= null;
  private PrintWriter undoWriter			= null;
  private BufferedReader undoReader			= null;

  /**
   * Both stay null unless -org names an organization container that getByPath can resolve.
   */
  private WTContainerRef orgContainerRef	= null;
  private String orgContainerName			= null;

  /**
   * Map that retains the results of masterInOrgContainer calls for ObjectReference.
   */
  protected Map< ObjectReference, Boolean >	masterRefsToInOrgContainerResults	= new HashMap< ObjectReference, Boolean >();

  /**
   * The subclass's work. remoteMain calls it after the log file, and the undo writer under
   * -update, are open, and only when -undo was not given.
   */
  protected abstract void cleanse();

  /**
   * Printed first in the help text, before the common usage lines.
   */
  protected abstract void printCleanserSpecificDescription();

  /**
   * By default this prints a single blank line after the common usage lines.
   */
  protected void printCleanserSpecificCommandLine() {
    printlnNoLog( "" );
  }

  protected void printCleanserSpecificFlags() {
  }

  /**
   * Receives only the arguments that remoteMain did not recognise, in their original order.
   * Returning true makes remoteMain stop before any file is opened. The default rejects any
   * leftover and reports only the first, so "-foo" prints "unknown argument -foo" and the run ends
   * with no work done.
   */
  protected boolean parseArgs( String args[] ) throws Throwable
  {
    if ( args.length > 0 )
    {
      printlnNoLog( "Error: unknown argument " + args[ 0 ] );
      return true;
    }

    return false;
  }

  /**
   * Runs in the client JVM and returns true on failure. The remote call returns FALSE only from
   * the administrator check, so argument errors reported by remoteMain do not set the failure flag
   * here. Only a non-administrator login or an exception from the invoke does.
   */
  protected boolean localMain( String... args ) throws Throwable {
    boolean failed = false;
    boolean bypassProcessing = false;

    String userName = null;
    String password = null;

    // WTContext.init runs before anything else, including the help check.
    WTContext.init( args );
    printlnNoLog( "" );

    // -help anywhere, in any case, bypasses login and the remote call entirely.
    for ( int i = 0; !bypassProcessing && i < args.length; i++ ) {
      bypassProcessing |= args[i].equalsIgnoreCase("-help");
    }

    if ( bypassProcessing ) {
      printHelp();
    } else {
      // -u and -p must match exactly here, while remoteMain matches lowercased text. The value is
      // the next argument, and a trailing -u or -p with nothing after it leaves that value null.
      for ( int i = 0; i < args.length; i++ ) {
        if ( args[ i ].equals( "-u" ) ) {
          i++;

          if ( i < args.length ) {
            userName = new String( args[ i ] );
          }
        } else if ( args[ i ].equals( "-p" ) ) {
          i++;

          if ( i < args.length ) {
            password = new String( args[ i ] );
          }
        }
      }

      // A username is applied only when it is non-empty, and a password only together with a
      // username. In every other case the login hint is printed instead.
      if ( userName != null && !userName.equals( "" ) ) {
        RemoteMethodServer.getDefault().setUserName( userName );

        if ( password != null ) {
          RemoteMethodServer.getDefault().setPassword( password );
        }
        else {
          printlnNoLog( "Please log in as a site administrator...  " );
        }
      }
      else {
        printlnNoLog( "Please log in as a site administrator...  " );
      }

      Boolean loggedIn = Boolean.FALSE;

      try {
        // Calls remoteMain on the method server with this instance as the target and the full,
        // unfiltered argument array. The result is a Boolean, and any exception from the call is
        // caught below.
        loggedIn = (Boolean) RemoteMethodServer.getDefault().invoke( "remoteMain", CLASS_NAME, this, new Class[] { String[].class }, new Object[] { args } );

        if ( !loggedIn.booleanValue() ) {
          printlnNoLog( "Error: invalid log in." );

          failed = true;
        }
      } catch (Exception e) {
        // Any exception from the remote call is reported by its localized message and counted as a
        // failure.
        printlnNoLog( e.getLocalizedMessage() );
        failed = true;
      }
    }

    return failed;
  }


  /**
   * The help text is printed in a fixed order: subclass description, common usage, subclass usage,
   * common flags, then subclass flags.
   */
  protected void printHelp()
  {
    printCleanserSpecificDescription();
    printCommonCommandLine();
    printCleanserSpecificCommandLine();
    printCommonFlags();
    printCleanserSpecificFlags();
  }

  /**
   * Lists only the optional flags whose get*Valid hook returns true. The -help, -u, -p and
   * -logFile flags are always listed.
   */
  protected void printCommonCommandLine() {
    printlnNoLog( "Usage: java " + CLASS_NAME );
    printlnNoLog( "                                             [-help]" );

    if ( getVerboseValid() ) {
      printlnNoLog( "                                             [-verbose]" );
    }

    if ( getUpdateValid() ) {
      printlnNoLog( "                                             [-update]" );
    }

    printlnNoLog( "                                             [-u]" );
    printlnNoLog( "                                             [-p]" );

    if ( getUndoValid() ) {
      printlnNoLog( "                                             [-undo]" );
    }

    printlnNoLog( "                                             [-logFile <path+file name>]" );

    if ( getUndoValid() ) {
      printlnNoLog( "                                             [-undoFile <path+file name>]" );
    }

    if ( getOrgValid() ) {
      printlnNoLog( "                                             [-org <organization name>]" );
    }
  }


  /**
   * Follows the same get*Valid gating as printCommonCommandLine, so the usage and flag sections
   * stay consistent.
   */
  protected void printCommonFlags()
  {
    printlnNoLog( "       -help         : Show this help and terminate.\n" );

    if ( getVerboseValid() )
    {
      printlnNoLog( "       -verbose      : Display detailed information about objects.\n" );
    }

    if ( getUpdateValid() )
    {
      printlnNoLog( "       -update       : Performs the updates as described above." );
    }

    printlnNoLog( "       -u            : Uses the username to login.\n" );
    printlnNoLog( "       -p            : Uses the password for authentication.\n" );

    if ( getUndoValid() )
    {
      printlnNoLog( "       -undo         : Undo a previous update. Requires -undoFile argument." );
      printlnNoLog( "                       Cannot be used in conjunction with -update argument.\n" );
    }

    printlnNoLog( "       -logFile      : Specify the path and name of a file to log this tool's" );
    printlnNoLog( "                       output text.  If not given, a default log file will be" );
    printlnNoLog( "                       created in directory $WT_HOME/logs.\n" );

    if ( getUndoValid() )
    {
      printlnNoLog( "       -undoFile     : Specify the path and name of a file storing information" );
      printlnNoLog( "                       for undoing changes made by this tool." );
      printlnNoLog( "                       If -update is specified the tool will write information" );
      printlnNoLog( "                       to this file. If the file name is not given, a default" );
      printlnNoLog( "                       undo command file will be created in directory" );
      printlnNoLog( "                       $WT_HOME/logs." );
      printlnNoLog( "                       If -undo is specified the tool will read information" );
      printlnNoLog( "                       from this file to undo a previous update. The file name" );
      printlnNoLog( "                       must be given in this case.\n" );
    }

    if ( getOrgValid() )
    {
      printlnNoLog( "       -org          : Specify the name of the organization container that" );
      printlnNoLog( "                       contains the objects that are to be considered by the" );
      printlnNoLog( "                       tool. If not specified then objects in all" );
      printlnNoLog( "                       organization containers will be considered.\n" );
    }
  }


  /**
   * Replays the saved undo SQL on the method context's JDBC connection. Each line is run with
   * executeUpdate, and each COMMIT line commits the work so far. Any throwable stops the loop and
   * is only printed, so the lines after it do not run and the statements since the last COMMIT are
   * not committed here.
   */
  protected void undo()
  {
    try
    {
      // The list comes back in reverse file order, so the most recent change is undone first.
      List undoLines = readUndoUpdates();

      WTConnection wtConnection = (WTConnection) MethodContext.getContext().getConnection();
      Connection connection = wtConnection.getConnection();

      if ( getVerbose() )
      {
        println( "Undoing update..." );
        println( "" );
      }

      for ( Iterator iter = undoLines.iterator(); iter.hasNext(); )
      {
        String nextLine = (String) iter.next();

        if ( getVerbose() )
        {
          println( nextLine );
          println( "" );
        }

        if ( COMMIT_KEYWORD.equalsIgnoreCase( nextLine ) )
        {
          connection.commit();

          if ( getVerbose() )
          {
          println( "" );
          }

          continue;
        }

        // Every line that is not a COMMIT keyword is treated as a complete SQL statement and run
        // unchanged.
        PreparedStatement statement = connection.prepareStatement( nextLine );

        statement.executeUpdate();
        statement.close();
      }
    }
    catch ( Throwable t )
    {
      println( t.getLocalizedMessage() );
      t.printStackTrace();
    }
  }

  /**
   * Reads every line of the undo file, skipping "--" marker lines, and inserts each one at index
   * 0, which reverses the order. The COMMIT added before the loop therefore ends up last, so the
   * final batch gets committed. For example, "UPDATE a", "COMMIT", "UPDATE b" becomes [UPDATE b,
   * COMMIT, UPDATE a, COMMIT]. An empty file gives an empty list. undoReader must already be open.
   */
  protected List<String> readUndoUpdates() throws Exception
  {
    List statements = new ArrayList();

    statements.add( COMMIT_KEYWORD );

    String nextLine	= null;

    while ( ( nextLine = undoReader.readLine() ) != null )
    {
      if ( !nextLine.startsWith( "--" ) )
      {
        statements.add( 0, nextLine );
      }
    }

    // remove initial commit
    if ( COMMIT_KEYWORD.equalsIgnoreCase( (String) statements.get( 0 ) ) )
    {
      // A file that ends with COMMIT would otherwise replay a commit before any statement had run.
      // With an empty file, this removes the only entry.
      statements.remove( 0 );
    }

    return statements;
  }

  /**
   * Server-side entry point. It returns FALSE only when the caller is not a site administrator.
   * Every other outcome returns TRUE, including argument errors and file-open failures, so TRUE
   * means the login was accepted, not that the work succeeded. Exceptions from cleanse propagate
   * to the caller.
   */
  public Boolean remoteMain( String... args ) throws Throwable
  {
    // Requires administrator rights on the exchange (site) container, not on an organization.
    if ( !WTContainerHelper.service.isAdministrator( WTContainerHelper.getExchangeRef(), SessionHelper.manager.getPrincipal(), true ) )
    {
      return Boolean.FALSE;
    }

    // The default names combine the simple class name with the millisecond timestamp. For example,
    // a class Foo at time 1000 gives "Foo_1000.log" and "Foo_undo_1000.dat". getFile later places
    // these bare names under wt.logs.dir.
    Date today				= new Date();
    String logFileName		= getSimpleClassName( CLASS_NAME ) + "_" + today.getTime() + ".log";
    String undoFileName		= getSimpleClassName( CLASS_NAME ) + "_undo_" + today.getTime() + ".dat";
    // cmd collects an echo of the command line for the start and finish marker lines. The values
    // that follow -u and -p are consumed by the skip branch before they can be appended, so the
    // password never reaches the log or the undo file.
    String cmd				= CLASS_NAME;
    boolean undoFileNameGiven	= false;
    List otherArgs			= new ArrayList();

    // Flags are compared in lowercase, so any capitalisation works. A flag whose get*Valid hook
    // returns false falls through to otherArgs, where the default parseArgs rejects it.
    for ( int i = 0; i < args.length; i++ )
    {
      cmd += " " + args[ i ];

      String lowerCaseArg = args[ i ].toLowerCase();

      if ( lowerCaseArg.equals( "-verbose" ) && getVerboseValid() )
      {
        verbose = true;
      }
      else if ( lowerCaseArg.equals( "-update" ) && getUpdateValid() )
      {
        update = true;
      }
      else if ( lowerCaseArg.equals( "-undo" ) && getUndoValid() )
      {
        undo = true;
        // Under -undo the default name is dropped, so only an explicit -undofile can supply the
        // file. If -undofile came earlier, its name is kept, so the order of the two flags does
        // not matter.
        if ( !undoFileNameGiven )
        {
          undoFileName = null;
        }
      }
      else if ( lowerCaseArg.equals( "-logfile" ) )
      {
        i++;

        if ( i < args.length )
        {
          String logFileArg = args[ i ].trim();

          cmd += " " + logFileArg;
          // A blank value becomes null, which triggers the error below.
          logFileName = ( logFileArg.length() == 0 ) ? null : logFileArg;
        }

        if ( logFileName == null )
        {
          printlnNoLog( "Error: log file name must be given after -logfile." );
          return Boolean.TRUE;
        }
      }
      else if ( lowerCaseArg.equals( "-undofile" ) && getUndoValid() )
      {
        // The flag is marked as given before its value is checked, and a blank value then fails
        // below.
        undoFileNameGiven = true;
        i++;

        if ( i < args.length )
        {
          String undoFileArg = args[ i ].trim();

          cmd += " " + undoFileArg;
          undoFileName = ( undoFileArg.length() == 0 ) ? null : undoFileArg;
        }

        if ( undoFileName == null )
        {
          printlnNoLog( "Error: undo file name must be given after -undofile." );
          return Boolean.TRUE;
        }
      }
      else if ( lowerCaseArg.equals( "-org" ) && getOrgValid() )
      {
        i++;

        if ( i < args.length )
        {
          orgContainerName = args[ i ].trim();

          cmd += " " + orgContainerName;
          orgContainerName = ( orgContainerName.length() == 0 ) ? null : orgContainerName;
        }

        if ( orgContainerName == null )
        {
          printlnNoLog( "Error: organization container name must be given after -org." );
          return Boolean.TRUE;
        }

        // The organization is resolved as soon as it is parsed, so an unknown name stops the run
        // before any file is opened.
        orgContainerRef = getOrgContainerRef( orgContainerName );

        if ( orgContainerRef == null )
        {
          printlnNoLog( "Error: the given name '" + orgContainerName + "' is not a valid organization container." );
          return Boolean.TRUE;
        }
      }
      else if ( lowerCaseArg.equals( "-u" ) || lowerCaseArg.equals( "-p" ) )
      {
        // skip argument.
        i++;
      }
      else
      {
        otherArgs.add( args[ i ] );
      }
    }

    // -undo and -update are mutually exclusive, and -undo needs an explicit undo file. Both checks
    // run after the whole argument list has been scanned, so the position of the flags does not
    // matter.
    if ( undo && update )
    {
      printlnNoLog( "Error: -undo cannot be specified in conjunction with -update." );
      return Boolean.TRUE;
    }

    if ( undo && !undoFileNameGiven )
    {
      printlnNoLog( "Error: -undofile must be given if -undo is specified." );
      return Boolean.TRUE;
    }

    // Leftover arguments go to the subclass as an array. A true result ends the run before any
    // file is opened.
    if ( parseArgs( (String[]) otherArgs.toArray( new String[ otherArgs.size() ] ) ) )
    {
      return Boolean.TRUE;
    }

    if ( otherArgs.size() > 0 ) {
      for ( Iterator iter = otherArgs.iterator(); iter.hasNext(); ) {
        String nextOtherArg = (String) iter.next();
        cmd += " " + nextOtherArg;
      }
    }

    try
    {
      // The log is always opened in append mode, so repeated runs with the same -logFile add to
      // the same file. A null writer means openFileForWriting has already printed the reason.
      File logFile = getFile( logFileName );
      logWriter = openFileForWriting( logFile, true );

      if ( logWriter == null )
      {
        return Boolean.TRUE;
      }

      File undoFile = getFile( undoFileName );

      // An undo writer exists only under -update, and only when undo is supported. Subclasses
      // reach it through getUndoWriter and must allow for it being null.
      if ( update && getUndoValid() )
      {
        undoWriter = openFileForWriting( undoFile, true );

        if ( undoWriter == null )
        {
          return Boolean.TRUE;
        }
      }
      else if ( undo )
      {
        // openFileForReading creates a missing file, so naming a file that does not exist reads
        // nothing, and the replay does nothing.
        undoReader = openFileForReading( undoFile );

        if ( undoReader == null )
        {
          return Boolean.TRUE;
        }
      }

      // The marker line starts with "--", so readUndoUpdates skips it when the undo file is
      // replayed later.
      String startLine = "-- " + cmd + " -- starting " + today.toString();
      println( "\n" + startLine );

      if ( undoWriter != null )
      {
        undoWriter.println( startLine );
      }

      // Undo mode replaces cleanse entirely. The subclass's work does not run in the same
      // invocation.
      if ( undo )
      {
        undo();
      }
      else
      {
        cleanse();
      }

      String finishedLine = "-- " + cmd + " -- complete " + ( new Date() ).toString();

      if ( undoWriter != null )
      {
        undoWriter.println( finishedLine );
      }

      println( "\n" + finishedLine );
      println( "Output log written to file " + logFile.getCanonicalPath() );

      if ( update && getUndoValid() )
      {
        println( "Undo data written to file " + undoFile.getCanonicalPath() );
      }
    }
    finally
    {
      // Runs on every path after the try begins, including exceptions thrown by cleanse. A writer
      // set through setLogWriter is the one closed here.
      if ( logWriter != null ) logWriter.close();
      if ( undoWriter != null ) undoWriter.close();
    }

    return Boolean.TRUE;
  }

  /**
   * Writes to the console or feedback and to the current log writer. Before the log is opened,
   * logWriter is null, so the text is shown but not logged.
   */
  protected void println( String s )
  {
    println( s, null, logWriter );
  }

  protected void println( String s, Throwable t )
  {
    println( s, t, logWriter );
  }

  protected void println( Throwable t )
  {
    println( null, t, logWriter );
  }

  /**
   * Never writes to a file. It is used for usage text and for errors raised before or while the
   * log file is opened.
   */
  protected void printlnNoLog( String s )
  {
    println( s, null, null );
  }

  /**
   * The given writer takes the place of the log, so text sent to another writer, such as the undo
   * writer, does not also go to the log.
   */
  protected void println( String s, PrintWriter deltaWriter )
  {
    println( s, null, deltaWriter );
  }

  /**
   * verboseOnly is not consulted, so the line prints exactly as println(s) would.
   */
  protected void println( String s, boolean verboseOnly )
  {
    println( s );
  }

  /**
   * Central output routine. A null message together with a null throwable produces nothing at all.
   * Inside a method server with an active method context, output goes to the client as
   * StatusFeedback, and otherwise to standard out. The writer then receives the message, printed
   * as "null" when only a throwable is given, followed by the full stack trace.
   */
  protected void println( String s, Throwable t, PrintWriter deltaWriter )
  {
    if ( ( s == null ) && ( t == null ) )
    {
      return;
    }

    if ( RemoteMethodServer.ServerFlag && ( MethodContext.getActiveCount() > 0 ) )
    {
      if ( t != null )
      {
        StringBuffer buf = new StringBuffer();

        if ( s != null )
        {
          buf.append( s );
        }

        buf.append( "\n" + t.toString() );

        StackTraceElement elements[] = t.getStackTrace();
        int numElements = elements.length;

        // The feedback copy is limited to the first 16 stack frames, while the writer still
        // receives the full trace.
        if ( numElements > 16 )
        {
          numElements = 16;
        }

        for ( int iii = 0; iii < numElements; iii++ )
        {
          buf.append( "\n" + elements[ iii ].toString() );
        }

        MethodContext.getContext().sendFeedback( new StatusFeedback( buf.toString() ) );
      }
      else
      {
        MethodContext.getContext().sendFeedback( new StatusFeedback( s ) );
      }
    }
    else
    {
      System.out.println( s );

      if ( t != null )
      {
        t.printStackTrace();
      }
    }

    if ( deltaWriter != null )
    {
      deltaWriter.println( s );

      if ( t != null )
      {
        t.printStackTrace( deltaWriter );
      }
    }
  }

  /**
   * Returns the text after the last dot, trimmed: "wt.vc.Foo" gives "Foo". With no dot, lastDot is
   * 0 and the whole name is returned trimmed. For "a.", lastDot equals the length, so "a." is
   * returned unchanged. null gives "".
   */
  protected String getSimpleClassName( String classname )
  {
    if ( classname == null)
    {
      return "";
    }

    int lastDot = classname.lastIndexOf( "." ) + 1;

    if ( ( lastDot > 0 ) && ( lastDot < classname.length() ) )
    {
      return classname.substring( lastDot ).trim();
    }

    return classname.trim();
  }


  /**
   * A name with no directory part, one equal to its own File.getName(), is joined to wt.logs.dir
   * using dir.sep. For example, "x.log" becomes the logs directory plus "x.log", while "tmp/x.log"
   * is left relative to the working directory. null returns null, which both open methods treat as
   * failure.
   */
  protected File getFile( String fileName )
  {
    if ( fileName == null )
    {
      return null;
    }

    File theFile = null;

    try {
      theFile = new File( fileName );

      if ( fileName.equals( theFile.getName() ) )
      {
        WTProperties properties = WTProperties.getLocalProperties();
        String dirSep = properties.getProperty( "dir.sep" );

        fileName = properties.getProperty( "wt.logs.dir" ) + dirSep + fileName;

        theFile = new File( fileName );
      }
    }
    catch ( Exception e )
    {
      printlnNoLog( e.getLocalizedMessage() );
      e.printStackTrace();

      printlnNoLog( "Error: cannot create file " + fileName );
      theFile = null;
    }

    return theFile;
  }


  /**
   * Creates the file if it is missing and checks that it is writable. It then wraps a FileWriter
   * in a PrintWriter with autoflush enabled, so each println reaches the file as soon as it is
   * printed. Every failure prints a reason and returns null, and remoteMain treats null as a
   * reason to stop.
   */
  protected PrintWriter openFileForWriting( File file, boolean appendToFile )
  {
    if ( file == null )
    {
      return null;
    }

    PrintWriter retVal = null;

    try
    {
      if ( ( !file.exists() ) && ( !file.createNewFile() ) )
      {
        printlnNoLog( "Error: cannot create file " + file.getCanonicalPath() );
        return null;
      }

      if ( !file.canWrite() )
      {
        printlnNoLog( "Error: cannot write to file " + file.getCanonicalPath() );
        return null;
      }

      FileWriter fileWriter = new FileWriter( file, appendToFile ? true : false );
      retVal = new PrintWriter( fileWriter, true );
    }
    catch ( Throwable t )
    {
      retVal = null;

      try
      {
        printlnNoLog( "Error: cannot open file " + file.getCanonicalPath() );
      }
      catch ( Throwable t2 )
      {
        // ignore
      }

      println( t.toString(), t, null );
      t.printStackTrace();
    }

    return retVal;
  }


  /**
   * Creates the file if it is missing, so a missing undo file reads as empty. Its messages go
   * through println, and since the log is opened before the undo file, they also reach the log.
   */
  protected BufferedReader openFileForReading( File file )
  {
    if ( file == null )
    {
      return null;
    }

    BufferedReader retVal = null;

    try {
      if ( ( !file.exists() ) && ( !file.createNewFile() ) )
      {
        println( "Error: cannot create file " + file.getCanonicalPath() );
        return null;
      }

      if ( !file.canRead() )
      {
        println( "Error: cannot write to file " + file.getCanonicalPath() );
        return null;
      }

      FileReader fileReader = new FileReader( file );
      retVal = new BufferedReader( fileReader );
    }
    catch ( Throwable t ) {
      try {
        println( "Error: cannot open file " + file.getCanonicalPath() );
      }
      catch ( Throwable t2 ) {
        // ignore
      }

      println( t.getLocalizedMessage() );
      t.printStackTrace();
    }

    return retVal;
  }


  /**
   * Wraps the value in single quotes to make an SQL string literal, for example "wt.part.WTPart"
   * becomes "'wt.part.WTPart'".
   */
  protected String singleQuote( String s )
  {
    return "\'" + s + "\'";
  }

  /**
   * Returns 0 for a null object. Otherwise it returns the numeric id from the object's persistence
   * identifier.
   */
  protected long getId( Persistable pObject ) throws Exception
  {
    return ( pObject == null ) ? 0 : PersistenceHelper.getObjectIdentifier( pObject ).getId();
  }

  /**
   * Returns the unquoted NULL keyword for a null object. Otherwise it returns the quoted class
   * name, so the result can be placed directly into SQL text.
   */
  protected String getClassname( Persistable pObject ) throws Exception
  {
    return ( pObject == null ) ? NULL_KEYWORD : singleQuote( PersistenceHelper.getObjectIdentifier( pObject ).getClassname() );
  }

  /**
   * The reference's key is cast to ObjectIdentifier, and a null reference gives 0.
   */
  protected long getId( ObjectReference ref ) throws Exception
  {
    return ( ref == null ) ? 0 : ( ( ObjectIdentifier )ref.getKey() ).getId();
  }

  /**
   * Same rule as the Persistable version, with the class name taken from the reference's
   * ObjectIdentifier key.
   */
  protected String getClassname( ObjectReference ref ) throws Exception
  {
    return ( ref == null ) ? NULL_KEYWORD : singleQuote( ( (ObjectIdentifier)ref.getKey() ).getClassname() );
  }

  /**
   * Turns a column value into SQL text: null gives NULL, a String is single-quoted, and anything
   * else uses its string form. For example, 42L gives 42 and "A" gives 'A'.
   */
  protected String getStringValueOfDBResult( Object obj )
  {
    return ( obj == null ) ? NULL_KEYWORD : ( obj instanceof String ) ? "\'" + obj + "\'" : obj + "";
  }

  protected String getVersionId( ControlBranch branch )
  {
    return branch.getVersionId();
  }

  /**
   * Builds a reference from the class and id, then defers to the reference version. The cache is
   * keyed by the reference, so a hit depends on reference equality.
   */
  protected boolean masterInOrgContainer( Class theClass, long masterId ) throws WTException
  {
    ObjectIdentifier objId = ObjectIdentifier.newObjectIdentifier( theClass, masterId );
    ObjectReference ref = ObjectReference.newObjectReference( objId );

    return masterInOrgContainer( ref );
  }

  /**
   * Results are cached in masterRefsToInOrgContainerResults, so each master is fetched at most
   * once per run. A master counts only when it is WTContained and its organization container
   * equals the one chosen with -org. Masters that are not contained give false. Callers need -org
   * to be set, because a null container reference would throw on equals.
   */
  protected boolean masterInOrgContainer( ObjectReference masterRef ) throws WTException {
    boolean retVal = false;
    Boolean stored = masterRefsToInOrgContainerResults.get( masterRef );

    if ( stored != null )
    {
      retVal = stored.booleanValue();
    }
    else
    {
      Object obj = masterRef.getObject();
      Mastered master = (Mastered) obj;
      WTContainerRef containerRef = null;

      if ( master instanceof WTContained )
      {
        containerRef = WTContainerHelper.service.getOrgContainerRef( (WTContained) master );
        WTContainerRef orgContainerRef = getOrgContainerRef();

        if ( orgContainerRef.equals( containerRef ) )
        {
          retVal = true;
        }
      }

      // Both true and false results are cached.
      masterRefsToInOrgContainerResults.put( masterRef, ( ( retVal ) ? Boolean.TRUE : Boolean.FALSE ) );
    }

    return retVal;
  }

  /**
   * Looks the organization up by its container path. A WTException is swallowed and returns null,
   * which remoteMain reports as an invalid organization name.
   */
  private static WTContainerRef getOrgContainerRef( String orgName ) throws WTException
  {
    WTContainerRef orgRef = null;

    if ( orgName != null )
    {
      try
      {
        orgRef = WTContainerHelper.service.getByPath( "/wt.inf.container.OrgContainer=" + orgName );
      }
      catch ( WTException e )
      {
        // ignore
      }
    }

    return orgRef;
  }

  /**
   * The datastore is looked up once, when the class loads, and is shared by every instance.
   */
  private static Datastore datastore = DataServiceFactory.getDefault().getDatastore();

  /**
   * Lets subclasses choose vendor-specific SQL.
   */
  protected boolean isOracle()
  {
    return ( datastore instanceof Oracle );
  }

  protected boolean isSQLServer()
  {
    return ( datastore instanceof SQLServer );
  }

  protected boolean getVerbose()
  {
    return verbose;
  }

  protected boolean getUpdate()
  {
    return update;
  }

  /**
   * Subclasses override these hooks to return false when a flag does not apply. A false value both
   * hides the flag from the help text and stops remoteMain from recognising it.
   */
  protected boolean getVerboseValid()
  {
    return true;
  }

  protected boolean getUpdateValid()
  {
    return true;
  }

  protected boolean getUndoValid()
  {
    return true;
  }

  protected boolean getOrgValid()
  {
    return true;
  }

  /**
   * Replaces the writer that println logs to. remoteMain closes whatever writer this field holds
   * when the run ends.
   */
  protected void setLogWriter( PrintWriter logWriter )
  {
    this.logWriter = logWriter;
  }

  protected PrintWriter getLogWriter()
  {
    return logWriter;
  }

  /**
   * Null unless -update was given and undo is supported. Subclasses write the SQL that reverses
   * their changes here, with COMMIT lines as commit points.
   */
  protected PrintWriter getUndoWriter()
  {
    return undoWriter;
  }

  /**
   * Null unless -org resolved to an organization container.
   */
  protected WTContainerRef getOrgContainerRef()
  {
    return orgContainerRef;
  }

  protected String getOrgContainerName() {
    return orgContainerName;
  }
}

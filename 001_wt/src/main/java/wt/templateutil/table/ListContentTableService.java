/*
 * Builds HTML tables that list the content items of the current context object, driven by the
 * ACTION value in a script call's parameters. performHTMLTableAction stores the incoming event in
 * tableEvent, and performAction uses the upper-cased ACTION to pick a method. INITIALIZECONTENTS
 * loads the context holder's content, drops excluded secondary roles, and splits the items into
 * aggregate, application-data and URL vectors kept on this instance. The two init table actions
 * then read one of those vectors as rows, optionally wrap them in a SortedTableModel for the
 * PDMLink table, and register the finished table both here and on the event source. On a fresh
 * instance the row vectors are null until initializeContents has run.
 */
package wt.templateutil.table;

import java.beans.PropertyVetoException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.content.Aggregate;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.facade.scm.ScmFacade;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTProperties;

public class ListContentTableService implements HTMLTableServiceEventListener
{

	private static final String RESOURCE = "wt.templateutil.table.tableResource";
	private static final String CLASSNAME = ListContentTableService.class.getName();

	/**
	 * Filled by initializeContents with every item that is neither Aggregate nor ApplicationData;
	 * initURLDataTable reads it as its rows.
	 */
	private Vector urlDataVector = null;					// Vector of URLData Objects
	private Vector applicationDataVector = null;			// Vector of ApplicationData Objects
	private Vector aggregateDataVector = null;				// Vector of Aggregate Objects
	/**
	 * Either the table taken from the event source in performHTMLTableAction or the one last built
	 * by an init method.
	 */
	private HTMLTable htmlTable = null;

	public ListContentTableService( )
	{
	}

	public Vector getUrlDataVector( ){

        return this.urlDataVector;
    }

    public void setUrlDataVector( Vector inVector ) {

        urlDataVector = inVector;
    }

	public Vector getApplicationDataVector( ){

        return this.applicationDataVector;
    }

    public void setApplicationDataVector( Vector inVector ) {

        applicationDataVector = inVector;
    }
	public Vector getAggregateDataVector( ){

        return this.aggregateDataVector;
    }

    public void setAggregateDataVector( Vector inVector ) {

        aggregateDataVector = inVector;
    }

	public static final String ACTION					= "ACTION";
	/**
	 * Separates column names in URLDATAATTRIBUTES and APPLICATIONDATAATTRIBUTES. For example,
	 * "name, size" gives the columns "name" and "size" after trimming.
	 */
	public static final String ENTRY_DELIM 				= ",";				  // delimiter for items
	public static final String NAME_VALUE_DELIM 		= ":";  			  // delimiter for key:value
    public static final String ALL						= "ALL";
    public static final String FALSE					= "false";
    public static final String SUPPRESS_LINK		    = "SUPPRESSLINK";
    public static final String USECHECKBOXTABLE		    = "USECHECKBOXTABLE";

	public static final String URLDATAATTRIBUTES		= "URLDATAATTRIBUTES";
	public static final String APPLICATIONDATAATTRIBUTES		= "APPLICATIONDATAATTRIBUTES";

	/**
	 * Action names are matched against the upper-cased ACTION value in performAction.
	 */
	public static final String INITURLDATATABLE		    = "INITURLDATATABLE";
	public static final String INITAPPLICATIONDATATABLE	= "INITAPPLICATIONDATATABLE";
	public static final String INITIALIZECONTENTS		= "INITIALIZECONTENTS";
	public static final String SHOWURLDATA				= "SHOWURLDATA";
	public static final String SHOWAPPLICATIONDATA		= "SHOWAPPLICATIONDATA";
	public static final String PDMLINKTABLE				= "PDMLINKTABLE";

	/**
	 * Set by performHTMLTableAction before performAction runs. The init methods and
	 * initializeContents read the state and source from it, so they rely on that call having
	 * happened first.
	 */
	protected HTMLTableServiceEvent tableEvent = null;

	/**
	 * When true, traces go to System.err, and in two places to System.out.
	 */
	private static boolean VERBOSE = false;

	private Object currentContextHolder = null;

	static
	{
		try
		{
			WTProperties props = WTProperties.getLocalProperties();
			// The package-wide verbose flag becomes the default for the class-specific property,
			// so the class property wins when it is present.
			VERBOSE = props.getProperty( "wt.templateutil.table.verbose", false );
            VERBOSE = props.getProperty(
                "wt.templateutil.table.ListContentTableService.verbose", VERBOSE);
            // SECONDARY_EXCLUDE is declared at the bottom of the class without an initializer, so
            // the value assigned here is kept. The default excludes three thumbnail roles.
            SECONDARY_EXCLUDE = props.getProperty( "wt.content.secondaryContentExcludeList", "THUMBNAIL,THUMBNAIL3D,THUMBNAIL_SMALL");
		}
		catch ( Throwable throwable )
		{
			throwable.printStackTrace( System.err );
			// Any failure while reading properties makes class loading fail, rather than leaving
			// the flags and the exclude list unset.
			throw new ExceptionInInitializerError( throwable );
		}
	}


	/**
	 * Performs the action named by the ACTION script parameter (case-insensitive).
	 * All parameter names are also made available in upper case.
	 */
	public void performAction(Properties aScriptParams, Locale aLocale, OutputStream aOutputStream) throws WTException
	{


		if (aScriptParams == null) {
			throw new WTException("No parameters sent. At least an ACTION parameter is required in Windchill Script Call");
		}

  		// Looks up "ACTION" first, then "action". A key in any other case is not found at this
  		// point.
  		String currentAction = aScriptParams.getProperty(ACTION);

  		if (currentAction == null || currentAction.length() == 0 || currentAction.equals("")) {
  			currentAction = aScriptParams.getProperty(ACTION.toLowerCase());
  		}

  		if (currentAction == null || currentAction.length() == 0 || currentAction.equals("")) {
  			throw new WTException("ACTION parameter required in Windchill Script Call");
  		}
  		else {
  			// Copies every entry under an upper-cased key while keeping the original. Later
  			// lookups such as URLDATAATTRIBUTES, PDMLINKTABLE or SUPPRESSLINK therefore also match
  			// lower- or mixed-case keys.
  			Enumeration enumeration = aScriptParams.keys();
			String name = null;
			while(enumeration.hasMoreElements() )
			{
				name = (String) enumeration.nextElement();
				if(VERBOSE)
					System.err.println(" ListContentTableService - performAction : name = " + name + "   value = " + aScriptParams.get(name) );

				aScriptParams.put(name.toUpperCase(), aScriptParams.get(name));
			}

  			// Each action constant is tested in a separate if. Since the constants differ, at most
  			// one method runs for a given ACTION.
  			String currentActionUpper = currentAction.toUpperCase();
  			if(VERBOSE)
	  			System.err.println( "\n\n ListContentTableService - performAction : currentActionUpper = " + currentActionUpper );

  			if(currentActionUpper.equals(INITURLDATATABLE))
  			{
  				if(VERBOSE)
  					System.err.println( "\n\n ListContentTableService - performAction : initAssociationTable" );

  				initURLDataTable(aScriptParams, aLocale, aOutputStream);
  			}
  			if(currentActionUpper.equals(INITAPPLICATIONDATATABLE))
  			{
  				if(VERBOSE)
  					System.err.println( "\n\n ListContentTableService - performAction : initAssociationNavigation" );

  				initApplicationDataTable(aScriptParams, aLocale, aOutputStream);
  			}
  			if(currentActionUpper.equals(SHOWURLDATA))
  			{
  				if(VERBOSE)
  					System.err.println( "\n\n ListContentTableService - performAction : setAssociationTableModel" );

  				showURLData(aScriptParams, aLocale, aOutputStream);
  			}
  			if(currentActionUpper.equals(SHOWAPPLICATIONDATA))
  			{
  				if(VERBOSE)
  					System.err.println( "\n\n ListContentTableService - performAction : initAssociationNavigation" );

  				showApplicationData(aScriptParams, aLocale, aOutputStream);
  			}

  			if(currentActionUpper.equals(INITIALIZECONTENTS))
  			{
  				if(VERBOSE)
  					System.err.println( "\n\n ListContentTableService - performAction : initAssociationNavigation" );

  				initializeContents(aScriptParams, aLocale, aOutputStream);
  			}
  			else
  			{
	  			if(VERBOSE)
	  				System.err.println( "\n\n ListContentTableService - performAction : else done" );
  			}
 		}


	}

	/**
	 * Builds the URL-data table. Columns come from URLDATAATTRIBUTES, rows come from the URL
	 * vector filled by initializeContents, and the result is stored here and on the event source.
	 */
	public void initURLDataTable(Properties aScriptParams, Locale aLocale, OutputStream aOutputStream)
	throws WTException
	{
		if(VERBOSE)
			System.err.println( " ListContentTableService - initURLDataTable" );

		// Check for specified Table Columns
		String tableAttrs 	= aScriptParams.getProperty(URLDATAATTRIBUTES);

		Vector tableColumns = new Vector();

        // StringTokenizer returns no empty tokens, so "name,,url," yields only "name" and "url".
        // Doubled or trailing commas add no column.
        if (tableAttrs != null && tableAttrs.length() != 0 && !tableAttrs.equals("")) {


            StringTokenizer token = new StringTokenizer(tableAttrs, ENTRY_DELIM);

            int tokenCnt = token.countTokens();

            String name = null;


            for (int cnt = 0; cnt < tokenCnt; cnt++) {
                name = token.nextToken();

                name = name.trim();

                tableColumns.addElement(name);
            }
        }
		else {

			// With no attribute list the column vector stays empty and is still passed to the
			// model.
			if(VERBOSE)
				System.out.println("You did not specify any URLDATAATTRIBUTES");
		}

		boolean useCheckBoxTable = false;
		String cBoxTbl = aScriptParams.getProperty(USECHECKBOXTABLE);
		if(cBoxTbl != null)
		{
			// new Boolean(String) is true only for "true", ignoring case; any other text, such as
			// "yes", gives false.
			useCheckBoxTable = new Boolean(cBoxTbl).booleanValue();
		}
		if(VERBOSE)
			System.err.println( "ListContentTableService - initURLDataTable : useCheckBoxTable = " + useCheckBoxTable );

		boolean pdmLinkTable = false;
		String tmpPdmTbl = aScriptParams.getProperty(PDMLINKTABLE);
		if(tmpPdmTbl != null)
		{
			pdmLinkTable = new Boolean(tmpPdmTbl).booleanValue();
		}

		// PDMLINKTABLE chooses the table class. The cast to PDMLinkHTMLTable further down happens
		// only under the same flag.
		WTHtmlTable table = null;
		if(pdmLinkTable)
			table = new PDMLinkHTMLTable();
		else
			table = new WTHtmlTable();

		// SUPPRESSLINK counts as "false" when it is absent.
		table.setSuppressLink(Boolean.valueOf(aScriptParams.getProperty(SUPPRESS_LINK, FALSE)));

		table.setPresentCheckBox(useCheckBoxTable);
		// Reads tableEvent, so this method needs performHTMLTableAction to have set it.
		table.setState(tableEvent.getState());
		// The lower-case "name" key is read here, and the table keeps its own name when the key is
		// missing. This name is also the key under which the sort column is looked up below.
		table.setName(aScriptParams.getProperty("name", table.getName()));

		RowDataTableModel dataTableModel = new RowDataTableModel();

		if(VERBOSE)
			System.err.println(this.getClass().getName() + "-  initURLDataTable : Current TableModel = " + dataTableModel );

		dataTableModel.setLocale(aLocale);

		// Rows are the vector set by initializeContents; on an instance where that has not run,
		// this passes null.
		dataTableModel.setRowDataObjects(getUrlDataVector());
		dataTableModel.setTableColumns(tableColumns);
		table.setLocale(aLocale);

		SortedTableModel sortTableModel = null;
		// The PDMLink table gets the row model wrapped in a SortedTableModel so that it can be
		// re-sorted. Its actions icon column is shown unless SUPPRESSACTION is "true".
		if(pdmLinkTable){
			sortTableModel = new SortedTableModel();
			sortTableModel.setModel(dataTableModel);
			table.setTableModel(sortTableModel);
			((PDMLinkHTMLTable)table).setPresentActionsIconColumn( !Boolean.valueOf(aScriptParams.getProperty("SUPPRESSACTION", "false")).booleanValue());
		}
		else
			table.setTableModel(dataTableModel);

		DefaultHTMLTableColumnModel dhtcm = new DefaultHTMLTableColumnModel();

		table.setTableColumnModel(dhtcm);

		table.createDefaultColumnsFromModel();

		if(pdmLinkTable)
		{
			// Restores the sort saved in the HTTP state for this table name. A stored column name
			// not found in the column model gives index -1 and is ignored.
			ColumnSortService columnService = new ColumnSortService(tableEvent.getState());
			String sortedColumnName = columnService.getSortedColumnName(table.getName());
			if(sortedColumnName != null)
			{
				int sortedColumnIndex = table.getTableColumnModel().getColumnIndex(sortedColumnName);
				if(sortedColumnIndex > -1)
					sortTableModel.sortByColumn(sortedColumnIndex, columnService.isSortAscending(table.getName(), sortedColumnName));
			}
		}

		/** check for the need to override the default message for no results **/
		final String noResultMsgResourceRef 	= aScriptParams.getProperty("NO_RESULTS_MESSAGE_RESOURCE");
		((TemplateProcessorTableService)tableEvent.getSource()).setMessageResource(noResultMsgResourceRef);
		// Both message values are null when their parameters are absent, and they are handed to
		// the event source as they are.
		final String noResultMsgKeyRef 		= aScriptParams.getProperty("NO_RESULTS_MESSAGE_KEY");
		((TemplateProcessorTableService)tableEvent.getSource()).setMessageKey(noResultMsgKeyRef);

		// Init runs after the output stream, models, state and name have all been set on the
		// table.
		table.setOutputStream(aOutputStream);

		table.init(null, null, null, null, null);

		if(VERBOSE)
			System.err.println( "ListContentTableService - initApplicationDataTable : After Init");

		// The same table object is kept on this listener and on the event source, so both refer to
		// the built result.
		setHtmlTable(table);
		((TemplateProcessorTableService)tableEvent.getSource()).setHtmlTable(table);
	}

	public void showURLData(	Properties aScriptParams, Locale aLocale, OutputStream aOutputStream )
		throws WTException
	{

	}

	public void showApplicationData(	Properties aScriptParams, Locale aLocale, OutputStream aOutputStream )
		throws WTException
	{

	}

	public void showAllContent(    Properties aScriptParams, Locale aLocale, OutputStream aOutputStream )
		throws WTException
	{

	}

	/**
	 * Follows the same steps as initURLDataTable, but takes its columns from
	 * APPLICATIONDATAATTRIBUTES and its rows from the application-data vector.
	 */
	public void initApplicationDataTable(Properties aScriptParams, Locale aLocale, OutputStream aOutputStream)
	throws WTException
	{
		if(VERBOSE)
			System.err.println( " ListContentTableService - initURLDataTable" );

		// Check for specified Table Columns
		String tableAttrs 	= aScriptParams.getProperty(APPLICATIONDATAATTRIBUTES);

		Vector tableColumns = new Vector();

        // For example, "name, fileSize" becomes the columns "name" and "fileSize"; empty tokens
        // are skipped.
        if (tableAttrs != null && tableAttrs.length() != 0 && !tableAttrs.equals("")) {


            StringTokenizer token = new StringTokenizer(tableAttrs, ENTRY_DELIM);

            int tokenCnt = token.countTokens();

            String name = null;


            for (int cnt = 0; cnt < tokenCnt; cnt++) {
                name = token.nextToken();

                name = name.trim();

                tableColumns.addElement(name);
            }
        }
		else {

			if(VERBOSE)
				System.out.println("You did not specify any APPLICATIONDATAATTRIBUTES");
		}

		String tableType = aScriptParams.getProperty(USECHECKBOXTABLE);

		if(VERBOSE)
			System.err.println("ListContentTableService - initApplicationDataTable : tableType = " + tableType);

		boolean useCheckBoxTable = false;
		if(tableType != null)
		{
			// Only "true", in any case, turns on the checkbox column.
			useCheckBoxTable = new Boolean(tableType).booleanValue();
		}

		boolean pdmLinkTable = false;
		String tmpPdmTbl = aScriptParams.getProperty(PDMLINKTABLE);
		if(tmpPdmTbl != null)
		{
			pdmLinkTable = new Boolean(tmpPdmTbl).booleanValue();
		}

		WTHtmlTable table = null;
		if(pdmLinkTable)
			table = new PDMLinkHTMLTable();
		else
			table = new WTHtmlTable();

		table.setSuppressLink(Boolean.valueOf(aScriptParams.getProperty(SUPPRESS_LINK, FALSE)));

		table.setPresentCheckBox(useCheckBoxTable);
		table.setState(tableEvent.getState());
		table.setName(aScriptParams.getProperty("name", table.getName()));

		if(VERBOSE)
			System.err.println("ListContentTableService - initApplicationDataTable : useCheckBoxTable = " + useCheckBoxTable );


		table.setPresentCheckBox(useCheckBoxTable);

		RowDataTableModel dataTableModel = new RowDataTableModel();

		if(VERBOSE)
			System.err.println(this.getClass().getName() + "-  initApplicationDataTable : Current TableModel = " + dataTableModel );

		dataTableModel.setLocale(aLocale);

		// Rows are the application-data vector filled by initializeContents, or null if it has not
		// run on this instance.
		dataTableModel.setRowDataObjects(getApplicationDataVector());
		dataTableModel.setTableColumns(tableColumns);
		table.setLocale(aLocale);

		SortedTableModel sortTableModel = null;
		if(pdmLinkTable){
			sortTableModel = new SortedTableModel();
			sortTableModel.setModel(dataTableModel);
			table.setTableModel(sortTableModel);
			((PDMLinkHTMLTable)table).setPresentActionsIconColumn(!Boolean.valueOf(aScriptParams.getProperty("SUPPRESSACTION", "false")).booleanValue());
		}
		else {
			table.setTableModel(dataTableModel);
		}

		DefaultHTMLTableColumnModel dhtcm = new DefaultHTMLTableColumnModel();

		table.setTableColumnModel(dhtcm);

		table.createDefaultColumnsFromModel();

		if(pdmLinkTable)
		{
			ColumnSortService columnService = new ColumnSortService(tableEvent.getState());
			String sortedColumnName = columnService.getSortedColumnName(table.getName());

			if(sortedColumnName != null)
			{
				// Looks up the saved sort column's index among the generated columns; -1 means it
				// is not present and no sort is applied.
				int sortedColumnIndex = table.getTableColumnModel().getColumnIndex(sortedColumnName);
				if(sortedColumnIndex > -1)
					sortTableModel.sortByColumn(sortedColumnIndex, columnService.isSortAscending(table.getName(), sortedColumnName));
			}
		}

		/** check for the need to override the default message for no results **/
		final String noResultMsgResourceRef 	= aScriptParams.getProperty("NO_RESULTS_MESSAGE_RESOURCE");
		((TemplateProcessorTableService)tableEvent.getSource()).setMessageResource(noResultMsgResourceRef);
		final String noResultMsgKeyRef 		= aScriptParams.getProperty("NO_RESULTS_MESSAGE_KEY");
		((TemplateProcessorTableService)tableEvent.getSource()).setMessageKey(noResultMsgKeyRef);

		table.setOutputStream(aOutputStream);

		table.init(null, null, null, null, null);

		if(VERBOSE)
			System.err.println( "ListContentTableService - initApplicationDataTable : After Init");

		setHtmlTable(table);
		((TemplateProcessorTableService)tableEvent.getSource()).setHtmlTable(table);
	}

	/**
	 * Splits the context object's content into three vectors by type. It must run before either
	 * init table action so that those actions have rows.
	 */
	public void initializeContents(Properties aScriptParams, Locale aLocale, OutputStream aOutputStream) throws WTException
	{
		// The context object comes from the event source's state, so tableEvent must already be
		// set.
		Object contextHolder = ((TemplateProcessorTableService)this.tableEvent.getSource()).getState().getContextObj();

		// A null context also fails here, because instanceof is false for null.
		if(!(contextHolder instanceof ContentHolder))
			throw new WTException( this.getClass().getName() + " - initializeContents : Your current context object must be a content holder to use this service");

		ContentHolder ch = null;
		try
		{
			// A PropertyVetoException from loading the content is rethrown wrapped in a
			// WTException.
			ch = ContentHelper.service.getContents((ContentHolder) contextHolder);
		}
		catch(PropertyVetoException pve)
		{
			if(VERBOSE)
				pve.printStackTrace();

			throw new WTException(pve);
		}
		// Leaves out the items whose role appears in the comma-separated SECONDARY_EXCLUDE list.
		Vector contentItems = ContentHelper.getContentListExcludeRoles(ch, SECONDARY_EXCLUDE);

		// All three vectors are replaced before the loop. A repeat call discards earlier results,
		// and an empty content list leaves three empty vectors rather than nulls.
		setAggregateDataVector(new Vector());
		setApplicationDataVector(new Vector());
		setUrlDataVector(new Vector());

		if(contentItems == null || contentItems.size() == 0)
		{

		}
		else
		{
			Enumeration enumeration = contentItems.elements();

			while(enumeration.hasMoreElements())
			{
				ContentItem currentItem = (ContentItem) enumeration.nextElement();

				// Each item lands in at most one vector; anything that is neither Aggregate nor
				// ApplicationData is treated as URL data.
				if(currentItem instanceof Aggregate)
				{
					getAggregateDataVector().addElement(currentItem);
				}
				else if(currentItem instanceof ApplicationData)
				{
					// When the named integration is installed, application data that the facade
					// reports as SCM data goes into no vector. Otherwise all application data is
					// kept.
					if( InstalledProperties.isInstalled("Windchill.SoftwareConfigMgmtIntegration") )
					{
						ApplicationData link = (ApplicationData) currentItem;
						if (!ScmFacade.getInstance().isScmData( link ))
						{
							getApplicationDataVector().addElement(currentItem);
						}
					}
					else
					{
						getApplicationDataVector().addElement(currentItem);
					}
				}
				else
				{
					getUrlDataVector().addElement(currentItem);
				}
			}
		}
	}

	/**
	 * Get the htmlTable used by the event listener
	 *
	 * @return  the htmlTable
	 */
	public HTMLTable getHtmlTable()
	{
		return htmlTable;
	}

	/**
	 * Set the htmlTable used by the event listener
	 *
	 * @param  htmlTable  The new htmlTable value
	 */
	public void setHtmlTable( HTMLTable htmlTable )
	{
		this.htmlTable = htmlTable;
	}
	/**
	 * Entry point called by the table service. It stores the event, takes over the source's
	 * current table, then runs the requested action, and it always returns false.
	 */
	public boolean performHTMLTableAction( HTMLTableServiceEvent event ) throws WTException
	{
		this.tableEvent = event;
		TemplateProcessorTableService tpts = (TemplateProcessorTableService)tableEvent.getSource();
		try
		{
			// If getting the source's table throws NullPointerException, the stored table is set
			// to null instead of the call failing.
			setHtmlTable(tpts.getHtmlTable()); 	// only set if we are in a Table
		}
		catch(NullPointerException npe)
		{
			setHtmlTable(null);
		}

		// Parameters, locale and output stream all come from the event that was just stored.
		performAction(this.tableEvent.getParameters(), this.tableEvent.getLocale(), this.tableEvent.getOutputStream());	// go service the request based on what is sent in Script Call Params and OutputStream

		boolean standardRenderingPerformed = false;
		return standardRenderingPerformed;
	}

	/** Content roles excluded from the listed secondary content */
	private static String SECONDARY_EXCLUDE;
}

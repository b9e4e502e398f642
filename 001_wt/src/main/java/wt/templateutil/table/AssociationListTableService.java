package wt.templateutil.table;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.clients.beans.AssociationsLogic;
import wt.enterprise.tabularresults.QueryServiceProvider;
import wt.fc.QueryResult;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.Iterated;

/** This class provides logic to initialize HTMLTable or PDMLinkHTMLTable 
  */
public class AssociationListTableService implements HTMLTableServiceEventListener
{
  /** ResourceBundle used by this class
    */
  private static final String RESOURCE = "wt.templateutil.table.tableResource";

  /** Class name used in messages
    */
  private static final String CLASSNAME = AssociationListTableService.class.getName();

  /** The HTMLTable (or PDMLinkHTMLTable) to initialize
    */
  private HTMLTable htmlTable = null; 

  /** The ACTION parameter to invoke this HTMLTableServiceEventListener
    * @see AssociationListTableService#performHTMLTableAction
    */
  public static final String ACTION = "ACTION";

  /** The delimiter used in creating comma separated lists of 
    * linkColumns or otherSideColumns
    */
  public static final String ENTRY_DELIM = ",";

  /** The delimiter between column title and id on column identifiers
    */
  public static final String NAME_VALUE_DELIM = ":";

  /** All of the columns - Not Used
    */
  public static final String ALL = "ALL";

  /** An HTMLTableServiceEventListener ACTION 
    * to initialize the AssociationTable using parameters from the Windchill Script
    *
    * @see AssociationListTableService#initAssociationTable
    */
  public static final String INITASSOCIATIONTABLE = "INITASSOCIATIONTABLE";

  /** An HTMLTableServiceEventListener ACTION 
    * to initialize the AssociationTable Navigation using parameters from the Windchill Script
    *
    * @see AssociationListTableService#initAssociationNavigation
    */
  public static final String INITASSOCIATIONNAVIGATION = "INITASSOCIATIONNAVIGATION";

  /** An HTMLTableServiceEventListener ACTION 
    * to initialize the AssociationTableModel using parameters from the Windchill Script
    *
    * @see AssociationListTableService#setAssociationTableModel
    */
  public static final String SETASSOCIATIONTABLEMODEL = "SETASSOCIATIONTABLEMODEL";

  /** An HTMLTableServiceEventListener ACTION 
    * to initialize the AssociationTable using parameters from the Windchill Script
    *
    * @see AssociationListTableService#setAssociationTable
    */
  public static final String SETASSOCIATIONTABLE = "SETASSOCIATIONTABLE";

  /** An HTMLTableServiceEventListener ACTION 
    * to set the link row checkbox mode using parameters from the Windchill Script
    *
    * @see AssociationListTableService#setLinkCheckboxColumn
    */
  public static final String SETLINKCHECKBOXCOLUMN = "SETLINKCHECKBOXCOLUMN";

  /** An HTMLTableServiceEventListener ACTION 
    * to set the context object to the link -- using parameters from the Windchill Script
    *
    * @see AssociationListTableService#setLinkRowContextObject
    */
  public static final String SETLINKROWCONTEXTOBJECT = "SETLINKROWCONTEXTOBJECT";

  /** Used in the Windchill script to specify a list of the link attributes to display
    * on the table
    */
  public static final String LINKATTRIBUTES = "LINKATTRIBUTES";

  /** Used in the Windchill script to specify a list of the other side (also called link target)
    * attributes to display on the table
    */
  public static final String OTHERSIDEATTRIBUTES = "OTHERSIDEATTRIBUTES";

  /** Used in the Windchill script to specify that you want 
    * checkboxes presented on the table rows
    */
  public static final String USECHECKBOXTABLE="USECHECKBOXTABLE";

  /** Specify that you want to use a PDMLinkHTMLTable rather than the generic HTMLTable.
    * This allows you to provide a "look-and-feel" like others tables on PDMLink pages 
    */
  public static final String PDMLINKTABLE="PDMLINKTABLE";

  public static final String NAME = "name";

  public static final String SUPPRESS_HEADER = "SUPPRESSHEADER";
  public static final String FALSE = "false";

  public static final String SUPPRESS_ICON = "SUPPRESSICON";
  public static final String SUPPRESS_LINK = "SUPPRESSLINK";

  /** Boolean to indicate whether to output diagnostic messages
    */
  private static final boolean VERBOSE;

  static
  {
    try
    {
      // The class-specific property overrides the package-wide verbose flag, which in turn
      // defaults to false.
      WTProperties localProperties = WTProperties.getLocalProperties();
      VERBOSE = localProperties.getProperty(
        "wt.templateutil.table.AssociationListTableService.verbose", 
        localProperties.getProperty("wt.templateutil.table.verbose", false));
    } catch (Throwable t)
    {
      t.printStackTrace(System.err);
      // A failure to read properties makes the class unusable rather than leaving VERBOSE
      // unassigned.
      throw new ExceptionInInitializerError(t);
    }
  }

  /** The HTMLTableServiceEvent event passed to this HTMLTableServiceEventListener
    */
  protected HTMLTableServiceEvent tableEvent = null;

  /** The QueryResult used to back the HTMLTable
    */
  private QueryResult queryResult = null;

  /** A Vector of results for backing the HTMLTable
    */
  private Vector resultVector = null;

  /** A Vector of results
    */
  private Vector results = null;

  /** A String "table context" passed to the HTMLTable during init
    */
  private String tableContext = "ASSOCIATION_TABLE";

  /** The table to initialize
    */
  private HTMLTable associationTable = null;

  /** A boolean indicating whether the associationTable is already initialized
    */
  private boolean isHTMLTableClean = true;

  /** A pointer to the AssociationTableModel to model the contents 
    * of the associationTable
    */
  private AssociationTableModel associationTableModel = null;

  /** A boolean indicating whether the associationTableModel is already initialized
    */
  private boolean isAssociationTableModelClean = true;

  /** Backing data provider (and business logic) for the AssociationTable, both
    * table and associationTableModel.
    */
  private AssociationsLogic associationsLogic = null;

  /** A boolean indicating whether the associationsLogic is already initialized
    */
  private boolean isAssociationsLogicClean = true;

  /** ctor
    */
  public AssociationListTableService()
  {
  }

  /** Dispatches the ACTION parameter of the event to the matching method
    * 
    * @param Properties - the parameters on this event
    * @param Locale - the client locale
    * @param OutputStream - The String (html) representation of the graphical table
    * @throws WTException - Information to the Windchill event listener
    */
  public void performAction(Properties properties, Locale locale, OutputStream outputStream) throws WTException
  {
    if (properties == null)
    {
      // Every call needs an ACTION; without parameters there is nothing to dispatch on.
      String reason = "No parameters sent. At least an "+ACTION
        + " parameter is required in Windchill Script Call";
      throw new WTException(reason);
    }

    String action = properties.getProperty(ACTION);
    if (action == null || 
        action.length() == 0 ||
        action.equals(""))
    {
      // Falls back to the lower-case key "action" so that scripts may use either case.
      action = properties.getProperty(ACTION.toLowerCase());
    }

    if (action == null || 
        action.length() == 0 ||
        action.equals(""))
    {
      String reason = ACTION + " parameter required in Windchill Script Call";
      throw new WTException(reason);
    }
    else
    {
      // copy lower case parameters into upper, 
      // so this EL works from either upper or lower case parameters
      for (Enumeration props = properties.keys(); props.hasMoreElements();)
      {
        // Upper-case copies are added next to the original keys, so a lower-case parameter such as
        // "linkattributes" is readable later as "LINKATTRIBUTES". If both cases are present, the
        // one enumerated last wins.
        String currentKey = (String) props.nextElement();
        properties.put(currentKey.toUpperCase(), properties.get(currentKey));
      }

      action = action.toUpperCase();

      // Unknown actions fall through every test and are silently ignored.
      if (action.equals(INITASSOCIATIONTABLE)) { initAssociationTable(properties, locale, outputStream); }
      if (action.equals(INITASSOCIATIONNAVIGATION)) { initAssociationNavigation(properties, locale, outputStream); }
      if (action.equals(SETASSOCIATIONTABLEMODEL)) { setAssociationTableModel(properties, locale, outputStream); }
      if (action.equals(SETASSOCIATIONTABLE)) { setAssociationTable(properties, locale, outputStream); }
      if (action.equals(SETLINKCHECKBOXCOLUMN)) { setLinkCheckboxColumn(properties, locale, outputStream); }
      if (action.equals(SETLINKROWCONTEXTOBJECT)) { setLinkRowContextObject(properties, locale, outputStream); }
    }
  }

  /** Initializes the association table and writes it to the output stream
    * 
    * @param Properties - the parameters on this event
    * @param Locale - the client locale
    * @param OutputStream - The String (html) representation of the graphical table
    * @throws WTException - Information to the Windchill event listener
    * @see HTMLTable#init
    */
  public void initAssociationTable(Properties properties, Locale locale, OutputStream outputStream)
    throws WTException
  {
    // With no results from navigation, an empty Vector is used so the model still gets a non-null
    // source and renders an empty table.
    if (getQueryResult() == null && getVectorResults() == null )
    {
      setVectorResults( new Vector());
    }
    getResults();

    String tempatteLinkAttr = properties.getProperty("LINKATTRIBUTES");
    String tempateOtherSideAttr = properties.getProperty("OTHERSIDEATTRIBUTES");
    
    Vector linkColumns = new Vector();
    if (tempatteLinkAttr == null ||
        tempatteLinkAttr.length() == 0 ||
        tempatteLinkAttr.equals(""))
    {
      if (VERBOSE) System.out.println("You did not specify any LINKATTRIBUTES");
    } else
    {
      // Entries are split on commas and trimmed, so "name, number" gives the columns "name" and
      // "number". Empty entries between adjacent commas are skipped by StringTokenizer.
      StringTokenizer tokens = new StringTokenizer(tempatteLinkAttr, ENTRY_DELIM);
      final int numTokens = tokens.countTokens();
      String entry = null;
      for (int i = 0; i < numTokens; i++)
      {
        entry = tokens.nextToken();
        entry = entry.trim();
        linkColumns.addElement(entry);
      }
    }

    Vector otherSideColumns = new Vector();
    if (tempateOtherSideAttr == null ||
        tempateOtherSideAttr.length() == 0 ||
        tempateOtherSideAttr.equals(""))
    {
      if (VERBOSE) System.out.println("You did not specify any OTHERSIDEATTRIBUTES");
    } else
    {
      StringTokenizer tokens = new StringTokenizer(tempateOtherSideAttr, ENTRY_DELIM);
      final int numTokens = tokens.countTokens();
      String entry = null;
      for (int i = 0; i < numTokens; i++)
      {
        entry = tokens.nextToken();
        entry = entry.trim();
        otherSideColumns.addElement(entry);
      }
    }

    String useCheckboxString = properties.getProperty(USECHECKBOXTABLE);
    boolean useCheckbox = false;
    // Any value other than "true", ignoring case, leaves checkboxes off.
    if (useCheckboxString != null)
      useCheckbox = (new Boolean(useCheckboxString)).booleanValue();

    boolean tableIsPDMLinkStyle = false;
    if (properties.getProperty(PDMLINKTABLE) != null)
    {
      tableIsPDMLinkStyle = Boolean.valueOf(properties.getProperty(PDMLINKTABLE)).booleanValue();
    }

    // create a new table when there is none or the current one was already used
    if (getAssociationTable() == null || isHTMLTableClean == false)
    {
      HTMLTable ptcTable = null;
      if (tableIsPDMLinkStyle)
      {
        PDMLinkHTMLTable pdmLinkTable = new PDMLinkHTMLTable();
        ptcTable = pdmLinkTable;
      } else
      {
        WTHtmlTable ptcTableBase = new WTHtmlTable();
        ptcTable = ptcTableBase;
      }

      setAssociationTable(ptcTable); 
    }
    // From here the current table counts as used, so a later INITASSOCIATIONTABLE without a fresh
    // SETASSOCIATIONTABLE builds a new one.
    isHTMLTableClean = false;

    AssociationTableModel atm = null;
    if (getAssociationTableModel() == null || isAssociationTableModelClean == false)
    {
      atm = new AssociationTableModel();
      setAssociationTableModel(atm);
    } else
    {
      atm = getAssociationTableModel();
    }
    // Same rule as the table: a model installed by SETASSOCIATIONTABLEMODEL is used for one init
    // only.
    isAssociationTableModelClean = false;

    // Requires INITASSOCIATIONNAVIGATION to have run earlier in the same listener instance;
    // otherwise getAssociationsLogic() is null and this line throws a NullPointerException.
    atm.setLinkClassName(getAssociationsLogic().getLinkClassName());
    atm.setOtherSideClass(getAssociationsLogic().getOtherSideClass());
    atm.setRole(getAssociationsLogic().getRole());
    atm.setOtherSideColumns(otherSideColumns);
    atm.setLinkColumns(linkColumns);

    // A QueryResult takes precedence over the Vector; initAssociationNavigation clears both first,
    // so only the source from the latest navigation is used.
    if (getQueryResult() != null)
    {
      atm.setQueryResults(getQueryResult());
    } else
    {
      atm.setResultVector(getVectorResults());
    }

    atm.setLocale(locale);

    // PDMLink style tables wrap the model to allow sorting
    SortedTableModel sortedTable = null;
    if (tableIsPDMLinkStyle)
    {
      sortedTable = new SortedTableModel();
      sortedTable.setModel(atm);
    }

    // tableEvent is set in performHTMLTableAction, so this method works only when reached through
    // that entry point, not by calling performAction directly.
    getAssociationTable().setState(tableEvent.getState());
    final String tableName =
      properties.getProperty(NAME,getAssociationTable().getName());
    getAssociationTable().setName(tableName);

    getAssociationTable().setLocale(locale);

    boolean showTableHeader = false;
    // The header is shown unless SUPPRESSHEADER is "true", ignoring case.
    if (Boolean.valueOf(properties.getProperty(SUPPRESS_HEADER,FALSE))
      .booleanValue() == false)
      showTableHeader = true;
    getAssociationTable().setDisplayHeader(showTableHeader);
    // The table context is overwritten with the link class name, so a context passed to
    // setTableContext is not used here.
    getAssociationTable().setTableContext(getAssociationsLogic().getLinkClassName());
    ((WTHtmlTable)getAssociationTable()).setSuppressIcon(
      Boolean.valueOf(properties.getProperty(SUPPRESS_ICON,FALSE)).booleanValue());
    ((WTHtmlTable)getAssociationTable()).setSuppressLink(
      Boolean.valueOf(properties.getProperty(SUPPRESS_LINK,FALSE)).booleanValue());

    if (tableIsPDMLinkStyle)
    {
      ((PDMLinkHTMLTable)getAssociationTable()).setPresentIconFirstRow(
        !Boolean.valueOf(properties.getProperty("SUPPRESSICON",FALSE)).booleanValue());
      ((PDMLinkHTMLTable)getAssociationTable()).setPresentActionsIconColumn(
        !Boolean.valueOf(properties.getProperty("SUPPRESSACTION",FALSE)).booleanValue());
    }

    ((WTHtmlTable)getAssociationTable()).setPresentCheckBox(useCheckbox);

    // A PDMLink-style table gets the sorting wrapper, which holds the model, and not the model
    // itself; sortByColumn below acts on that wrapper.
    if (tableIsPDMLinkStyle)
      getAssociationTable().setTableModel(sortedTable);
    else
      getAssociationTable().setTableModel(atm);

    getAssociationTable().setTableColumnModel(new DefaultHTMLTableColumnModel());
    // Columns come from the model, so the link and other-side columns must be set on the model
    // before this call.
    getAssociationTable().createDefaultColumnsFromModel();

    if (tableIsPDMLinkStyle)
    {
      ColumnSortService cs = new ColumnSortService(tableEvent.getState());
      String sortedColumnName = cs.getSortedColumnName(getAssociationTable().getName());

      if (sortedColumnName != null) 
      {
        int columnIndex = getAssociationTable().getTableColumnModel().getColumnIndex(sortedColumnName);
        // A stored sort column that no longer exists in the column model yields -1 and is ignored,
        // not treated as an error.
        if (columnIndex > -1)
        {
          boolean ascending = cs.isSortAscending(getAssociationTable().getName(), sortedColumnName);
          sortedTable.sortByColumn(columnIndex, ascending);
        }
      }
    }

    // set values on this executing EL
    final String messageResource = properties.getProperty("NO_RESULTS_MESSAGE_RESOURCE");
    ((TemplateProcessorTableService)tableEvent.getSource()).setMessageResource(messageResource);
    final String messageKey = properties.getProperty("NO_RESULTS_MESSAGE_KEY");
    ((TemplateProcessorTableService)tableEvent.getSource()).setMessageKey(messageKey);

    getAssociationTable().setOutputStream(outputStream);
    // Messages and model are set before init, because init renders the table to the output stream
    // set just above.
    getAssociationTable().init( null, null, null, null, null );
    if (VERBOSE) System.err.println("AssociationListTableService - initAssociationTable : After Init");

    // pass the table up to the calling service
    setHtmlTable(getAssociationTable());

    ((TemplateProcessorTableService)tableEvent.getSource()).setHtmlTable(getAssociationTable());
  }

  /**
    * This EL must perform all of the necessary query to prepare
    * the object masse for the AssociationTable and/or the HTMLTable
    *
    * Needed parameters are ROLE, LINKCLASSNAME and OTHERSIDECLASS;
    * BASEQUERYSERVICE and USEMASTER are optional.
    * 
    * @param Properties - the parameters to this event
    * @param Locale - the client locale
    * @param OutputStream - this is currently not used
    * @throws WTException - Information to the Windchill event listener
    */
  public void initAssociationNavigation(Properties pageProperties, Locale locale, OutputStream outputStream ) 
    throws WTException
  {
    // reset previous results
    setVectorResults(null);
    // Both result sources are cleared so that stale results from a previous navigation cannot
    // reach the table.
    setQueryResult( null);

    if (VERBOSE) System.err.println("AssociationListTableService - initAssociationNavigation : Entering");

    // Every navigation replaces the logic object, so role, link class and other-side class never
    // carry over from an earlier call.
    AssociationsLogic associationsLogic = new AssociationsLogic();
    setAssociationsLogic(associationsLogic);

    TemplateProcessorTableService tableService 
      = (TemplateProcessorTableService)tableEvent.getSource();

    // there is no default role 
    String role = pageProperties.getProperty("ROLE");
    // ROLE, LINKCLASSNAME and OTHERSIDECLASS are mandatory; each missing one ends navigation with
    // a WTException before any query runs.
    if (role == null || 
        role.length() == 0 ||
        role.equals(""))
    {
      String reason = "AssociationListTableService - initAssociationNavigation : You must specify a role";
      throw new WTException(reason);
    }
    associationsLogic.setRole(role);

    // get the linkClassName
    String linkClassName = pageProperties.getProperty("LINKCLASSNAME");
    if (linkClassName == null || 
        linkClassName.length() == 0 ||
        linkClassName.equals(""))
    {
      String reason = "AssociationListTableService - initAssociationNavigation : You must specify a linkClassName";
      throw new WTException(reason);
    }

    String queryServiceName = pageProperties.getProperty("BASEQUERYSERVICE");
    associationsLogic.setLinkClassName(linkClassName);
    setTableContext(linkClassName);
    
    // load the other side class
    String otherSideClassName = pageProperties.getProperty("OTHERSIDECLASS");
    if (otherSideClassName == null || 
        otherSideClassName.length() == 0 ||
        otherSideClassName.equals(""))
    {
      String reason = "AssociationListTableService - initAssociationNavigation : You must specify an OTHERSIDECLASS";
      throw new WTException(reason);
    } else
    {
      try
      {
        // The class must be loadable by name; an unknown name becomes a WTException naming the
        // class.
        Class otherSideClass = Class.forName(otherSideClassName);
        associationsLogic.setOtherSideClass(otherSideClass);
      } catch (ClassNotFoundException nfe)
      {
        if (VERBOSE) nfe.printStackTrace();
        String reason = "Unable to initialize the OtherSideClass in AssociationsLogic : otherSideClass = " 
          + otherSideClassName;
        throw new WTException(reason);
      }
    }

    // use the master of the iterated context object
    if ("true".equals(pageProperties.getProperty("USEMASTER")))
    {
      // USEMASTER must be exactly "true" (case-sensitive), and the context object must then be
      // Iterated, or a ClassCastException follows.
      associationsLogic.setObject(
        ((Iterated)tableService.getState().getContextObj()).getMaster());
      associationsLogic.setObjectClass(
          ((Iterated)tableService.getState().getContextObj()).getMaster().getClass());
      if (VERBOSE) {
        System.err.println("!!!! Using partmaster:" 
          + ((Iterated)tableService.getState().getContextObj())
            .getMaster().getClass().getName());
      }
    } else {
      associationsLogic.setObjectClass(
        tableService.getState().getContextObj().getClass());
      associationsLogic.setObject(
        tableService.getState().getContextObj());
    }


    if (VERBOSE) System.err.println("initAssociationNavigation : role = " + role);
    if (VERBOSE) System.err.println("initAssociationNavigation : linkClassName = " + linkClassName);
    if (VERBOSE) System.err.println("initAssociationNavigation : otherSideClassName = " + otherSideClassName);
    // A BASEQUERYSERVICE supplies results in place of the association query and is given the
    // object chosen above, which may be the master.
    if (queryServiceName != null && 
        queryServiceName.length() > 0 &&
        queryServiceName.equals("") == false) 
    {
      Object theResults = (new QueryServiceProvider()).getqueryService(queryServiceName)
        .getQuery(associationsLogic.getObject(), pageProperties, locale);

      // Arrays are copied into a new Vector, so the table can read arrays, QueryResults and
      // Vectors alike; any other return type, including null, is rejected.
      if (theResults instanceof Object[])
      {
        Object[] theResultsAry = (Object[]) theResults;
        Vector tempResults = new Vector();
        setVectorResults(tempResults);

        for (int i = 0; i < theResultsAry.length; i++)
        {
          getVectorResults().addElement( theResultsAry[i]);
        }
      } else if (theResults instanceof QueryResult)
      {
         setQueryResult((QueryResult)theResults);
      } else if (theResults instanceof Vector)
      {
         setVectorResults((Vector)theResults);
      } else
      {
        String reason = CLASSNAME
          + " - initAssociationNavigation : Invalid return type from BaseQueryService";
        throw new WTException(reason);
      }
    } else
    {
      try 
      {
        // The relations are cast to a QueryResult, so getRelations must return one here.
        QueryResult qr = (QueryResult) associationsLogic.getRelations();
        setQueryResult( qr );
      } catch (ClassNotFoundException nfe)
      {
        throw new WTException(nfe);
      }
    }

    if (VERBOSE) System.err.println("AssociationListTableService - initAssociationNavigation : Leaving");
  }

  /** Call the AssociationTableModel listener when the AssociationTable checkbox is invoked
    */
  public void setLinkCheckboxColumn(Properties properties, Locale locale, OutputStream outputStream)
  {
    // Requires a model to have been set, either by init or by SETASSOCIATIONTABLEMODEL; otherwise
    // this throws a NullPointerException.
    getAssociationTableModel().setLinkCheckboxColumn();
  }

  /** Call the AssociationTableModel listener when a row of the AssociationTable 
    * is selected by a radio button.
    */
  public void setLinkRowContextObject(Properties properties, Locale locale, OutputStream outputStream)
  {
    getAssociationTableModel().setLinkRowContextObject();
  }

  /** get the htmlTable which is the target of the ChangeEvent.
    * @return HTMLTable
    * @see HTMLTable
    */
  public HTMLTable getHtmlTable() 
  {
    return htmlTable;
  }

  /** set the htmlTable which is the target of the ChangeEvent.
    * @param HTMLTable
    * @see HTMLTable
    */
  public void setHtmlTable(HTMLTable htmlTable) 
  {
    this.htmlTable = htmlTable;
  }

  /** Passes control to <code>performAction</code>
    * 
    * @param HTMLTableServiceEvent
    * @see HTMLTableServiceEvent
    * @throws WTException
    */
  public boolean performHTMLTableAction(HTMLTableServiceEvent htmlEvent) 
    throws WTException
  { 
    this.tableEvent = htmlEvent;

    TemplateProcessorTableService tableService 
      = (TemplateProcessorTableService)htmlEvent.getSource();

    // attach the HTMLTable created in the previous EL 
    try
    {
      // A source without a previously created table leaves htmlTable null.
      setHtmlTable(tableService.getHtmlTable());
    } catch (NullPointerException npe)
    {
      setHtmlTable(null);
    }
    performAction(htmlEvent.getParameters(), htmlEvent.getLocale(), htmlEvent.getOutputStream());
    
    // Always returns false, whatever action ran.
    return false;
  }

  public void setQueryResult(QueryResult queryResult)
  {
    this.queryResult = queryResult;
  }

  public QueryResult getQueryResult()
  {
    return queryResult;
  }

  public void setResults(Vector results)
  {
    this.results = results;
  }

  public Vector getResults()
  {
    return results;
  }

  /** Identifies the table - maybe the LinkClassName
    */
  public void setTableContext( String tableContext)
  {
    this.tableContext = tableContext;
  }

  public String getTableContext()
  {
    return tableContext;
  }

  /** Sets the AssociationTable Model class to render the internal object.
    * The masse of object (returned from query) is used as the input.
    *
    * @param pageParameters
    * @param locale
    * @param outputStream
    */
  public void setAssociationTableModel( Properties pageParameters, Locale locale, OutputStream outputStream)
    throws WTException
  {
    String atmClassName = pageParameters.getProperty("ASSOCIATIONTABLEMODEL");
    // Only a missing parameter is rejected here; an empty name fails later in Class.forName.
    if (atmClassName == null)
    {
      String reason = getClass().getName()+" - setAssociationTableModel : You must specify the ASSOCIATIONTABLEMODEL parameter";
      throw new WTException(reason);
    }

    AssociationTableModel atm = null;
    Class atmClass = null;
    try
    {
      atmClass = Class.forName(atmClassName);
      // The class needs a public no-argument constructor; a class that is not an
      // AssociationTableModel fails the cast with a ClassCastException, not a WTException.
      Object atmObj = atmClass.newInstance();
      atm = (AssociationTableModel) atmObj;
    } catch (ClassNotFoundException nfe)
    {
      if (VERBOSE) nfe.printStackTrace();
      throw new WTException(nfe);
    } catch (InstantiationException inse)
    {
      if (VERBOSE) inse.printStackTrace();
      throw new WTException(inse);
    } catch (IllegalAccessException iae)
    {
      if (VERBOSE) iae.printStackTrace();
      throw new WTException(iae);
    }
      
    // Installing a fresh model marks it unused, so the next INITASSOCIATIONTABLE uses it rather
    // than creating its own.
    setAssociationTableModel(atm);
  }

  /** Sets the AssociationTable class to render the table.
    * The masse of object (returned from query) is used as the input.
    *
    * @param pageParameters
    * @param locale
    * @param outputStream
    */
  public void setAssociationTable( Properties pageParameters, Locale locale, OutputStream outputStream)
    throws WTException
  {
    String atClassName = pageParameters.getProperty("ASSOCIATIONTABLE");
    if (atClassName == null)
    {
      String reason = getClass().getName()+" - setAssociationTable : You must specify the ASSOCIATIONTABLE parameter";
      throw new WTException(reason);
    }

    Object atObject = null;
    Class atClass = null;
    try
    {
      atClass = Class.forName(atClassName);
      atObject = atClass.newInstance();
    } catch (ClassNotFoundException nfe)
    {
      if (VERBOSE) nfe.printStackTrace();
      throw new WTException(nfe);
    } catch (InstantiationException inse)
    {
      if (VERBOSE) inse.printStackTrace();
      throw new WTException(inse);
    } catch (IllegalAccessException iae)
    {
      if (VERBOSE) iae.printStackTrace();
      throw new WTException(iae);
    }
      
    // The instanceof test admits any HTMLTable, but the cast to WTHtmlTable then needs a
    // WTHtmlTable subclass and throws ClassCastException otherwise.
    if (atObject instanceof HTMLTable)
    {
      HTMLTable at = (HTMLTable) atObject;
      setAssociationTable( (WTHtmlTable) at);
    } else
    {
      String reason = getClass().getName()+" - setAssociationTable : Table must subclass HTMLTable";
      throw new WTException(reason);
    }
  }

  /** Get the AssociationTableModel implementation class instance.
    * @return AssociationTableModel
    * @see AssociationTableModel
    */
  public AssociationTableModel getAssociationTableModel()
  {
    return associationTableModel;
  }

  /** Set the AssociationTableModel implementation class instance.
    * @param AssociationTableModel
    * @see AssociationTableModel
    */
  public void setAssociationTableModel( AssociationTableModel atm)
  {
    this.associationTableModel = atm;
    // Marks the model as not yet used by an init.
    isAssociationTableModelClean = true;
  }

  /** Get the AssociationTable (or AssociationTable-subclass) implementation class instance.
    * @return HTMLTable or PDMLinkHTMLTable
    * @see HTMLTable
    */
  public HTMLTable getAssociationTable()
  {
    return associationTable;
  }

  /** Set the AssociationTable (or AssociationTable-subclass) implementation class instance.
    * @param HTMLTable - or PDMLinkHTMLTable
    * @see HTMLTable
    */
  public void setAssociationTable( HTMLTable at)
  {
    this.associationTable = at;
    // Marks the table as not yet used by an init.
    isHTMLTableClean = true;
  }

  /** The business logic class for retrieving the data 
    * associated with the backing object of the table
    * @see AssociationsLogic
    * @return AssociationsLogic
    */
  public AssociationsLogic getAssociationsLogic()
  {
    return associationsLogic;
  }

  /** Sets the business logic class for retrieving the data
    * associated with the backing object of the table.
    *
    * @param AssociationsLogic
    * @see AssociationsLogic
    */
  public void setAssociationsLogic(AssociationsLogic associationsLogic)
  {
    this.associationsLogic = associationsLogic;
  }
  public void setVectorResults(Vector resultVector)
  {
    this.resultVector = resultVector;
  }
  public Vector getVectorResults()
  {
    return resultVector;
  }
}

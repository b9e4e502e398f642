package wt.templateutil.table;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.table.TableModel;

import wt.enterprise.BasicTemplateProcessor;
import wt.enterprise.TemplateProcessorFactory;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.HtmlUtil;
import wt.htmlutil.TemplateOutputStream;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.services.applicationcontext.UnableToCreateServiceException;
import wt.services.applicationcontext.implementation.UnableToLoadServiceProperties;
import wt.templateutil.components.CheckedOutCopyDisabledCheckBoxCellComponent;
import wt.templateutil.components.DefaultHTMLCellComponent;
import wt.templateutil.components.DisableableCheckBoxCellComponent;
import wt.templateutil.components.HTMLComponent;
import wt.templateutil.components.PDMLinkDefaultHTMLCellComponent;
import wt.templateutil.components.PDMLinkIconFirstCellComponent;
import wt.templateutil.components.PDMLinkIconFirstNoLinkCellComponent;
import wt.templateutil.components.PDMLinkPendingChangeIconCellComponent;
import wt.templateutil.components.TreeCellComponent;
import wt.templateutil.navigationbar.NavigationTreeModel;
import wt.templateutil.navigationbar.NavigationTreeNode;
import wt.templateutil.processor.DefaultHTMLTemplateFactory;
import wt.templateutil.processor.DefaultTemplateProcessor;
import wt.templateutil.processor.NavBarURLActionDelegate;
import wt.util.HTMLEncoder;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * PDMLink HTML table with optional checkbox, icon, actions and action row columns.
 */

public class PDMLinkHTMLTable extends WTHtmlTable {

	private static final String CLASSNAME = PDMLinkHTMLTable.class.getName();

	// Indicate whether to display a checkbox next to each row
	private String checkBoxName = "CHECKBOX";
	private boolean presentCheckBox = false;
	private boolean presentIconFirstColumn = true;
	private boolean presentIconFirstNoLinkColumn = true;
	private boolean presentActionsIconColumn = true;
	private boolean presentSeeActionsDropDownColumn = false;
	private int tableWidth = 0;
	private static final String[] TD_CLASS_ARRAY;
	private static final boolean VERBOSE;
	private static final String TARGET_TEMPLATE_PROCESSOR;
	private static final String END_TEMPLATE;
	private static final String ACTIONLINK_TEMPLATE;
	private static final Class SEE_ACTIONS_COL_CLASS;

	// Navigation section name for the actions to be displayed when an object in the table has been
	// selected.
	private String multiSelectActionNavBarName;
	
	// Navigation section name for the actions to be displayed when an object in the table has been
	// selected.
	private String actionNavBarName;
	
	// Style class to use for the Nav bar's action menu labels
	private String actionNavBarStyleClass = null;
	
	// List of NavigationTreeNode instances for the actions to be displayed when an object in the 
	// table has been selected.
	private List multiSelectActionList;
	// List of NavigationTreeNode instances for the actions to be displayed when an object in the 
	// table has been selected.
	private List actionList;
	
	// form name when the table is nested in a form and needs to submit the form.
	private String formName;
	
	public static final String MULTISELECT_ACTIONS_BAR_STYLE_CLASS;
	public static final String DEFAULT_ACTION_BAR_STYLE_CLASS = "body";
	
	public static final String PDM_LINK_HTML_TABLE;
	
	// Place to define the HTMLTable class name class we will use for our default HTML tables.
	public static final Class PDM_DEFAULT_TABLE_CLASS;
	
	public static final String NO_RESULTS_MESSAGE_ALIGNMENT;
	
	private static boolean encodeValuesForHTMLDisplay;
	private DisableableCheckBoxCellComponent checkBoxCellComponent = new CheckedOutCopyDisabledCheckBoxCellComponent();
	
	// Ability to turn the sort links/menus on each column on/off.
	private boolean isSortingEnabled = true;
	
	// Ability to turn the collapse column menu on each column on/off
	private boolean isCollapsingEnabled = true;

	/** Constants used by this table */
	protected static final String START_ROW = "<TR ><TD COLSPAN=";
	protected static final String ALIGN = " ALIGN=";
	protected static final String CLASS = " CLASS=";
	protected static final String ELEMENT_END = ">";
	protected static final String IMG = "<IMG WIDTH=7 SRC=\"";
	protected static final String ELEMENT_END_W_QUOTE = "\">";
	protected static final String BOLD = "<B>";
	protected static final String ROW_END = "</B></TD></TR>";
	protected static final String TR_BEGIN = "<TR>";
	protected static final String TR_END = "</TR>";
	protected static final String EDIT_BAR = "editBar";
	protected static final String TWO = "2";
	protected static final String ACTION_ROW = "actionRow";
	protected static final String IS_EMPTY = "IS_EMPTY";
	protected static final String TRUE = "true";
	protected static final String COLUMN_NAME = "columnName";
	protected static final String FILLER_NODE_START = "<TD align=\"right\" colspan=\"";
	protected static final String FILLER_NODE_END = "\">&nbsp;</TD>";
	protected static final String ACTION_LINK_START = "<TD align=\"left\"><A HREF=\"";
	protected static final String ACTION_LINK_MIDDLE = "\">";
	protected static final String ACTION_LINK_END = "</A></TD>";
	protected static final String LOCALE = "LOCALE";
	protected static final String EMPTY_STRING = "";

   	static {
   		try {
   			WTProperties wtProps = WTProperties.getLocalProperties();
   			// The table-specific verbose flag wins; the general pdmlink flag is its default.
   			VERBOSE = wtProps.getProperty("wt.templateutil.table.pdmlink.PDMLinkHTMLTable.verbose", wtProps.getProperty("wt.templateutil.table.pdmlink.verbose", false));
   			MULTISELECT_ACTIONS_BAR_STYLE_CLASS = wtProps.getProperty("wt.templateutil.component.TH.CLASS", "tableHdr");
   			
   			// Only the case-insensitive text "true" enables encoding.
   			encodeValuesForHTMLDisplay = wtProps.getProperty("wt.templateutil.table.encodeTableValuesForHTMLDisplay", "false").equalsIgnoreCase("true") ? true : false;
   			NO_RESULTS_MESSAGE_ALIGNMENT = wtProps.getProperty("wt.htmltable.no.result.message.alignment", "LEFT");
   			TARGET_TEMPLATE_PROCESSOR =  wtProps.getProperty("wt.htmltable.actionbar.processor", null);
   			END_TEMPLATE = wtProps.getProperty("wt.htmltable.actionbar.endtemplate", null);
   			ACTIONLINK_TEMPLATE = wtProps.getProperty("wt.htmltable.actionbar.actionlinktemplate", null);
   			String tdClassStr = wtProps.getProperty("wt.htmltable.actionbar.td.classes", null);
   			// The comma-separated classes keep their order and are used round-robin by row index.
   			StringTokenizer stringTokenizer = new StringTokenizer(tdClassStr, ",");
   			List tdClassArray = new ArrayList();
   			while(stringTokenizer.hasMoreElements()){
   				tdClassArray.add(stringTokenizer.nextElement());
   			}
   			int sz = tdClassArray.size();
   			TD_CLASS_ARRAY = new String[sz];
   			for(int i =0;i<sz;i++){
   				TD_CLASS_ARRAY[i] = (String)tdClassArray.get(i);
   			}
   			PDM_LINK_HTML_TABLE = wtProps.getProperty("wt.plmlink.default.html.table", "wt.templateutil.table.PDMLinkHTMLTable");
   			// Both class lookups run at class load. Any failure here raises
   			// ExceptionInInitializerError, which leaves the class unusable for the life of its
   			// class loader.
   			PDM_DEFAULT_TABLE_CLASS = Class.forName(PDM_LINK_HTML_TABLE);
   	        SEE_ACTIONS_COL_CLASS = Class.forName("com.ptc.core.HTMLtemplateutil.server.table.SeeActionsTableColumn");
   		} catch (Throwable ex) {
   			ex.printStackTrace(System.err);
   			throw new ExceptionInInitializerError(ex);
   		}
   	}

	/**
	 * Add default table and column models if not already supplied.
	 */
	@Override
	public void createDefaultColumnsFromModel(){
		// Column model indexes of the added columns follow the real model columns in the order
		// added. For example, with 5 real columns and a checkbox, the checkbox takes index 5,
		// actions 6 and see-actions 7.
		TableModel m = super.getTableModel();
		getTableColumnModel();
		int addedColumns = 0;
		int indexOfLastRealColumn = 0;
		// Read before any extra column is appended to the model, so this stays the original model
		// width for the index arithmetic below.
		int numRealTableColumns = super.getTableModel().getColumnCount();
		if (this.isPresentCheckBox()) {
			// Add new table column with the addColumn() method
			this.addColumn();
			addedColumns++;
		}

		// This block of code is so that if we want to add an icon in the first column
		// it will do so.
		if (this.isPresentIconFirstRow()) {
			// The icon column reuses model column 0, so it adds no model column and addedColumns
			// is not increased. The normal-column loop then starts at 1.
			if (this.getTableModel() instanceof TreeTableModel) {
				this.addColumn(new TreeTableColumn(0));
			} else if (this.isSuppressLink()) {
				if (this.isPendingIcon()) {
					this.addColumn(new PDMLinkIconNoLinkTableColumn(0, new PDMLinkPendingChangeIconCellComponent()));
				} else {
					this.addColumn(new PDMLinkIconNoLinkTableColumn(0));
				}
			} else {
				this.addColumn(new PDMLinkIconTableColumn(0));
			}
			indexOfLastRealColumn++;
		}

		// Each extra view column needs a matching model column appended first, so the model index
		// given to the view column points at data that exists.
		if (this.isPresentActionsIconColumn()) {
			Properties colProps = new Properties();
			colProps.put("NAME", "actions");
			colProps.put("COLUMNTYPE", "OTHERSIDE");
			try{
				((AddColumn)super.getTableModel()).addColumn(colProps);
			} catch (WTException ex) {
				ex.printStackTrace();
			}
			// The model column for actions was appended just above, so its index is the original
			// width plus the columns already added.
			final ActionsTableColumn actionsTableColumn = new ActionsTableColumn(numRealTableColumns+addedColumns);
			actionsTableColumn.setHeaderComponent(new PDMLinkTableHeader() {
				@Override
				public String showSubComponents(Object value, Properties props, OutputStream out, Locale locale) {
						// The header renders a non-breaking space in place of the column title.
						return super.showSubComponents("&nbsp", props, out, locale);
				}
			});
			this.addColumn(actionsTableColumn);
			addedColumns++;
			// Only offered together with the actions column. It is skipped without error when the
			// class cannot be instantiated, and addedColumns then stays unchanged.
			if (this.isPresentSeeActionsDropDownColumn()) {
				colProps.put("NAME", "see actions");
				colProps.put("COLUMNTYPE", "OTHERSIDE");
				try{
					((AddColumn)super.getTableModel()).addColumn(colProps);
				} catch (WTException ex) {
					ex.printStackTrace();
				}
				HTMLTableColumn seeActionsTabColumn = null;
				try {
					seeActionsTabColumn = (HTMLTableColumn)SEE_ACTIONS_COL_CLASS.newInstance();
				} catch (InstantiationException e) {
					System.err.println("Cannot instantiate an instance of SeeActionsTableColumn");
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					System.err.println("Cannot access an instance of SeeActionsTableColumn");
					e.printStackTrace();
				}
				if (seeActionsTabColumn != null) {
					seeActionsTabColumn.setModelIndex(numRealTableColumns+addedColumns);
					seeActionsTabColumn.setHeaderComponent(new ActionColumnTableHeader(false, false));
					this.addColumn(seeActionsTabColumn);
					addedColumns++;
				}
			}
		}

		// next we add the rest of the normal pdmlink table columns.
		for (int i=indexOfLastRealColumn; i < (m.getColumnCount()-addedColumns); i++) {
			this.addColumn(new PDMLinkTableColumn(i));
		}
	}
	
	/**
	 * You can control whether the table gets a check box by using the
	 * isPresentCheckBox() method on the HTMLTable object.  When it is
	 * set to true, this method will be called and will add the 
	 * checkbox column.
     */
	@Override
	public void addColumn(){

		super.getTableModel().getClass();
		Class[] params = {
			Properties.class
		};

		// Count taken before the model grows, so it equals the index of the checkbox model column
		// about to be appended.
		int cnt = super.getTableModel().getColumnCount();

		// With a model that cannot grow, no checkbox column is added at all.
		if (super.getTableModel() instanceof AddColumn) {
            Properties props = new Properties();
            props.put("NAME", "checkBox");
            props.put("COLUMNTYPE", "OTHERSIDE");
            try {
                ((AddColumn)super.getTableModel()).addColumn(props);
            } catch (WTException ex) {
                ex.printStackTrace();
            }
			// Every checkbox column shares the one cell component held by this table.
			addColumn(newPDMLinkCheckboxColumn(cnt));
		}
	}
	
	protected PDMLinkCheckboxColumn newPDMLinkCheckboxColumn(int modelIndex) {
		PDMLinkCheckboxColumn result = new PDMLinkCheckboxColumn(modelIndex);
		result.setCellComponent(checkBoxCellComponent);
		return result;
	}
	
    public void setCheckBoxCellComponent(DisableableCheckBoxCellComponent checkBoxCellComponent) {
    	// A null argument is ignored, so a checkbox cell component is always set.
    	if (checkBoxCellComponent != null) {
        	this.checkBoxCellComponent = checkBoxCellComponent;
    	}
    }

	/**
	 * This method can be used to directly print out the contents of the table.
	 */
	@Override
	public String showSubComponents(Object value, Properties props, OutputStream out, Locale myLocale) {

		if(VERBOSE){
			System.err.println("\n HTMLTable : showSubComponents");	
		}

		StringBuffer sbLocal = new StringBuffer(8192);
		
        // Display the action row, if necessary
        sbLocal.append(getActionRow(value, props, out, myLocale));
        // Header, then either the data rows or a single no-results row. The action row, when
        // present, is always first.
        if (isDisplayHeader()) {	    
	    		sbLocal.append(printHeaders(value, props, out, myLocale));
        }
        int numRows = super.getTableModel().getRowCount();
        if (numRows <= 0) {
        	sbLocal.append(printNoResultsRow(myLocale));
        } else {
        	for (int i = 0; i < numRows; i++){
        	    sbLocal.append(printRow(i, value, props));
        	}
        }
		return sbLocal.toString();
	}

	
   /** 
    * Get action row.
    *
    * @param   value       Object to each cell component in the header row.
    * @param   props       Properties for a particular context
    * @param   out         OutputStream to send output to
    * @param   myLocale    HTML page locale
    * @return  Html fragment (taglets) representing action row 
    */
    protected String getActionRow(Object value, Properties props, OutputStream out, Locale myLocale) {
    	// Without a checkbox and without either nav bar name, no action row is produced.
    	if (!isPresentCheckBox() && (getMultiSelectActionNavBarName() == null || getMultiSelectActionNavBarName().length() == 0) 
    			&& (getActionNavBarName() == null || getActionNavBarName().length() == 0)) {
    		return EMPTY_STRING;
    	}
		String sb = TR_BEGIN;
		
        // Pending buffered output is flushed before the template writes straight to out, so the
        // two streams stay in document order.
        PrintWriter outs = getPrintWriter(getOutputStream(), getLocale());
        outs.flush();

        ActionRowTemplateProcessor processor = null;
        try {
			// Any failure to obtain the processor is rethrown unchecked, which aborts rendering of
			// the whole table.
			processor = (ActionRowTemplateProcessor)new TemplateProcessorFactory().getTemplateProcessor(ACTION_ROW, this.getState().getContextObj());
		} catch (WTException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getLocalizedMessage());
		}
        
        processor.setState(this.getState());
        // The action row spans every view column, including the added checkbox and action columns.
        processor.setColspan(this.getTableColumnModel().getColumnCount());
        processor.setFormName(this.getFormName());
        
        PDMLinkActionRowInfo multiSelectActionInfo = new PDMLinkActionRowInfo();
        // Multi-select actions need a checkbox column, a section name and at least one row.
        multiSelectActionInfo.setEnabled(this.isPresentCheckBox() && this.getMultiSelectActionNavBarName() != null 
        		&& this.getMultiSelectActionNavBarName().length() > 0 && this.getTableModel().getRowCount() > 0);
        multiSelectActionInfo.setNavigationSectionName(this.getMultiSelectActionNavBarName());
        multiSelectActionInfo.setNavigationSectionList(this.getMultiSelectActionList());
        multiSelectActionInfo.setNavigationSectionStyleClass(MULTISELECT_ACTIONS_BAR_STYLE_CLASS);
        processor.setMultiSelectActionInfo(multiSelectActionInfo);
        
        PDMLinkActionRowInfo actionInfo = new PDMLinkActionRowInfo();
        actionInfo.setEnabled(this.getActionNavBarName() != null && this.getActionNavBarName().length() > 0);
        actionInfo.setNavigationSectionName(this.getActionNavBarName());
        actionInfo.setNavigationSectionList(this.getActionList());
        String styleClass = this.getActionNavBarStyleClass();
        // A null style class falls back to DEFAULT_ACTION_BAR_STYLE_CLASS.
        styleClass = (styleClass == null) ? DEFAULT_ACTION_BAR_STYLE_CLASS : styleClass;
        actionInfo.setNavigationSectionStyleClass(styleClass);
        processor.setContextObjActionInfo(actionInfo);

        DefaultHTMLTemplateFactory htmltemp = null;
        try {
			htmltemp = new DefaultHTMLTemplateFactory();
		} catch (UnableToLoadServiceProperties e) {
			e.printStackTrace();
			throw new RuntimeException(e.getLocalizedMessage());
		}
		htmltemp.setLanguagePreferences(this.getState().getRequestObj());

		String savedContextAction = this.getState().getContextAction();
		
		// The context action is switched so the template factory resolves the action-row template.
		// It is restored before processing, so later rendering sees the caller's action again.
		this.getState().setContextAction(ACTION_ROW);
        //Used to set the table cel id on the TD tags
        putTagID(props, getTableCellID());
		htmltemp.setState(this.getState());
		HTMLTemplate template  = null;
		try {
			template  = htmltemp.getHTMLTemplate();
			// Restored before process() runs; if getHTMLTemplate throws, the context action is
			// left as ACTION_ROW.
			this.getState().setContextAction(savedContextAction);
			template.process(out, processor);
		} catch (WTException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getLocalizedMessage());
		}
		
		add2Table(EMPTY_STRING, TR_END);
       	// Flush the action-row output before the header is produced.
       	outs = getPrintWriter(getOutputStream(), getLocale());
       	outs.flush();
       	
   		// The row content has already been written to out by the template, so only the empty row
   		// tags are returned here.
   		return sb+TR_END;
    }
 
    public String getActionRowString (Properties props, Locale myLocale, OutputStream out, String serviceName, String editBar, List actionBarHTMLTableEntry) {
    	// Builds a separate action row table for the given service and nav section, bound to this
    	// table's state and form.
    	ActionRowTable actionRowTable = new ActionRowTable(out, myLocale, props);
    	actionRowTable.setServiceName(serviceName);
    	actionRowTable.init(this.getServiceName(), this.getState().getContextObj(), null, "0", props);
		actionRowTable.setState(this.getState());
		actionRowTable.setActionSectionEntries(actionBarHTMLTableEntry);
		actionRowTable.setActionSectionName(editBar);
		
		actionRowTable.setFormName(this.getFormName());
		return actionRowTable.show(this.getState().getContextObj(), props, out, myLocale);
    }

	protected String getRow(NavigationTreeModel navModel, Properties props, Locale myLocale) {
    	ByteArrayOutputStream bout = new ByteArrayOutputStream();
    	try (PrintWriter pw = TemplateOutputStream.getPrintWriter(bout, myLocale)) {
    		boolean setFiller = false;
    		try {
    			NavigationBarTableModel nbtm = new NavigationBarTableModel(navModel, this.getState());
    			// For example, 4 nav columns give a width of 5, leaving room for one filler cell.
    			this.tableWidth = nbtm.getColumnCount() + 1; // one extra column for the filler cell
    			NavBarURLActionDelegate navDelegate = null;
    			NavigationTreeNode navNode = null;
    			for (int i = 0; i < getTableWidth(); i++) {
    				// Each cell is reset to a colspan of 1 before rendering.
    				this.getState().getContextProperties().put("TD.COLSPAN", "1");
    				navNode = (NavigationTreeNode)nbtm.getValueAt(0, i);
    				if (navNode.isFillerNode()) {
    					// The filler spans all remaining columns. For example, with a width of 5
    					// and the filler at index 3, the colspan is 2.
    					int widthRemaining = getTableWidth() - i;
    					pw.print(FILLER_NODE_START);
    					pw.print(widthRemaining);
    					pw.print(FILLER_NODE_END);
    					setFiller = true;
    				} else {
    					navDelegate = navNode.getUrlActionDelegate();
    					navDelegate.setState(getState());
    					String url = null;
    					try {
    						// When URL resolution fails, url stays null and the link is still
    						// written.
    						url = navDelegate.URL(getState().getContextObj());
    					} catch (WTException e) {
    						e.printStackTrace();
    					}
    					String label = navDelegate.getURLLabel(myLocale);
    					pw.print(ACTION_LINK_START);
    					pw.print(HTMLEncoder.encodeURIForHTMLAttribute(url));
    					pw.print(ACTION_LINK_MIDDLE);
    					pw.print(label);
    					pw.print(ACTION_LINK_END);
    				}
    				if (setFiller) {
    					// Nothing follows the filler, because it already covers the rest of the
    					// row.
    					break;
    				}
    			}
    		} catch (RuntimeException ex) {
    			ex.printStackTrace();
    			throw ex;
    		}
    		pw.flush();
    	}
    	// The platform default charset is used to turn the buffered bytes back into text.
    	return bout.toString();
    }
    
    protected HTMLTemplate getEndRowTemplate() {
    	return this.getHTMLTemplate(END_TEMPLATE);
    }
    
    protected HTMLTemplate actionLinkTemplate() {
    	return this.getHTMLTemplate(ACTIONLINK_TEMPLATE);
    }
    
    protected HTMLTemplate getHTMLTemplate(String templateTarget) {
    	return new HTMLTemplate(templateTarget);
    }
    
    protected DefaultTemplateProcessor getTemplateProcessor(){
    	try {
			// The class is named by the wt.htmltable.actionbar.processor property. This returns
			// null when it cannot be loaded or instantiated.
			return (DefaultTemplateProcessor)Class.forName(TARGET_TEMPLATE_PROCESSOR).newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    	return null;
    }
    
    public void setTableWidth(int tableWidth) {
    	this.tableWidth = tableWidth;
    }
    
    public int getTableWidth() {
    	return this.tableWidth;
    }
    
    @Override
    public String printHeaders(Object value, Properties props, OutputStream out, Locale myLocale) {
    	// A new checkbox header instance is used on each call.
    	return printHeaders(new PDMLinkCheckboxHeader(), value, props, out, myLocale);
    }
    
    /**
     * This method pulls each component from the column model and
     * prints out the heading.
     *
     */
    public String printHeaders(PDMLinkCheckboxHeader checkboxHeader, Object value, Properties props, OutputStream out, Locale myLocale) {
		TableModel model = super.getTableModel();
		if(null == model){
			return EMPTY_STRING;
		}
		
		HTMLTableColumnModel columnModel = getTableColumnModel();
		if(null == columnModel){
			return EMPTY_STRING;
		}
		
		// The empty flag is passed to every header so headers can adapt to a table without rows.
		model.getRowCount();
		boolean isEmpty = false;
		if(model.getRowCount() <= 0) {
			isEmpty = true;
		}
		String sb = EMPTY_STRING;

		// In direct-show mode without a stream there is nowhere to write, so nothing is produced.
		if (isShowDirect() && getOutputStream() == null) {
			return sb;
		}
		HTMLTableColumn column = null;
		HTMLComponent headerComponent = null;
		int numCols = columnModel.getColumnCount();
		
		sb=add2Table(sb, TR_BEGIN);

		//Call the check box header to paint
		if (isPresentCheckBox() && this.getTableModel().getRowCount() > 0) {
			super.getTableModel().getColumnName(0);
			column = getTableColumnModel().getColumn(0);
			
			checkboxHeader.setState(this.getState());
			//add the td width and class to prevent the checkbox header column from stretching.
			props.setProperty("TD.CLASS", EDIT_BAR);
			props.setProperty("TD.WIDTH","1px");
			props.setProperty(checkboxHeader.getCheckboxContext(), this.getTableHeaderCellID());
			checkboxHeader.init(null, column.getIdentifier(), getComponentFactory() , "0", props);
			sb = add2Table(sb, checkboxHeader.show(value, props, out, myLocale));
		    props.remove(checkboxHeader.getCheckboxContext());
		}

		// Skip the checkbox column, its header is painted above
		int startCol = 0;
		// Assumes the checkbox column is view column 0.
		if (isPresentCheckBox()) {
			startCol = 1;
		}
		for (int i = startCol; i < numCols; i++) {
			column = columnModel.getColumn(i);
			if (column instanceof PDMLinkTableColumn){
				PDMLinkTableColumn pdmColumn = (PDMLinkTableColumn)column;
				pdmColumn.setTableName(this.getName());
				// A new collapse service is created per column on every header paint.
				pdmColumn.setColumnCollapseService(new ColumnCollapseService(this.getState()));
			}

			headerComponent = column.getHeaderComponent();
			Object title = column.getHeader();
			// If no user supplied title get from model
			if (title == null) {
				if (column.getIdentifier().equals( "organizationUniqueIdentifier")) {
					title = OrganizationServicesHelper.OrganizationLabel(myLocale);
				} else {
					title = model.getColumnName(column.getModelIndex());
				}
			}

			// Call the column header to paint it

			if (headerComponent == null) {
				// The header component is chosen by title class, and by Object when there is no
				// title.
				Class headerClass = title == null ? Object.class : title.getClass();
				headerComponent = getComponentFactory().getComponent(getHeaderSelector(), headerClass);
			}

			String colName = super.getTableModel().getColumnName(i);
			Properties headerProps = column.getHeaderProperties();
			if (headerProps == null) {
			    headerProps = new Properties();
			}

			headerProps.put("SERVICENAME", getServiceName());
			headerProps.put("LOCALE", myLocale);
			if(isEmpty) {
				headerProps.put(IS_EMPTY, TRUE);
			}

            // columnName is resolved through the column's model index, not the view index i.
            if (super.getTableModel() instanceof ColumnIdentifier) {
                headerProps.put("columnName", ((ColumnIdentifier)super.getTableModel()).getIdentifier(column.getModelIndex()));
            } else {
                headerProps.put("columnName", super.getTableModel().getColumnName(column.getModelIndex()));
            }
            
			// The header component takes the table name
			headerComponent.setName(this.getName());
            headerComponent.setState(this.getState());
            // Sort links and collapse icons are switched only on PDMLinkTableHeader components.
            if(headerComponent instanceof PDMLinkTableHeader){
            	((PDMLinkTableHeader)headerComponent).setShowSortLink(this.isSortingEnabled());
            	((PDMLinkTableHeader)headerComponent).setShowCollapseIcon(this.isCollapsingEnabled());
            }
			// set TOOLTIP
			Properties cProps = column.getColumnProperties();
			if (cProps != null) {
				String bundle = cProps.getProperty("TOOLTIPRESOURCEBUNDLE");
				String key = cProps.getProperty("TOOLTIPRESOURCEKEY");
				// A tooltip is set only when both bundle and key are given and the resolved text
				// is non-empty.
				if(null != bundle && null != key) {
					String setTitle = BasicTemplateProcessor.getResourceString(key, myLocale, bundle, null);
					if(null != setTitle && setTitle.length() > 0) {
						headerProps.put("TD.TITLE", setTitle);
					}
				}
			}
            //Used to set the table cel id on the TH tags
            putTagID(headerProps, getTableHeaderCellID());                
            
			// Attribute-identified columns pass the identifier to the header; others pass the
			// title.
			if(column.getIdentifier() != null && column.getIdentifier() instanceof WTAttribute) {
				headerComponent.init(colName, column.getIdentifier(), getComponentFactory() , "0", headerProps);
			} else {
				headerComponent.init(colName, title, getComponentFactory() , "0", headerProps);
			}
            
			sb = add2Table(sb, headerComponent.show(title, getFormData(), getOutputStream(), myLocale));
		}
		sb = add2Table(sb, TR_END);
		
		// In direct mode the components write to the output stream, so it is flushed here to keep
		// row order.
		if (isShowDirect()) {
		    PrintWriter pw = getPrintWriter(getOutputStream(), getLocale());
		    pw.flush();
		}
		return sb;
    }

    /**
     * This method pulls each component from the column model and
     * prints out each column in the row given by an index
     *
     * @param   rowNumber       row index to print
     */
    @Override
    public String printRow(int rowNumber, Object value, Properties props) {
		if(VERBOSE){
			System.err.println("printRow : rowNumber = " + rowNumber);
		}
		HTMLComponent currentComponent = null;
		HTMLTableColumn column = null;
		String sb = EMPTY_STRING;
		sb=add2Table(sb, TR_BEGIN);
		
		// Get the values from the model
		HTMLTableColumnModel columnModel = getTableColumnModel();
		TableModel model = super.getTableModel();

		int numCols = columnModel.getColumnCount();
		Properties cellProperties=null;
		Properties defaultProperties = new Properties();

		// Publish the row's display identifier while the cells are rendered
		String displayId = createIDForComponent(getRealValue(model.getValueAt(rowNumber, 0)));
		if (displayId != null) {
			MethodContext.getContext().put(HtmlUtil.DISPLAY_IDENTIFIER_KEY, displayId);
		}

		for (int i = 0; i < numCols; i++) {


			column = columnModel.getColumn(i);

            int modelIndex = column.getModelIndex();
            Object cellValue1 = model.getValueAt(rowNumber, modelIndex);

            HTMLComponent cellComponent = column.getCellComponent();

			cellProperties = column.getColumnProperties();

			// Column properties are cloned per cell, so per-cell TD.CLASS and tag IDs never change
			// the column's own properties. The shared default set is reused for every cell without
			// properties, though.
			if(cellProperties == null){
				cellProperties = defaultProperties;
			} else {
				cellProperties = (Properties)cellProperties.clone();
			}
                        
            if(cellComponent != null) {

                currentComponent = cellComponent;
                currentComponent = initCellComponent(currentComponent, cellValue1, rowNumber, modelIndex, cellProperties);

            } else {
                if(VERBOSE){
                    System.err.println("printRow : currentComponent == null ");
                }
                // Without a column cell component, one is looked up per cell from the component
                // factory.
                currentComponent = getCellComponent(rowNumber, modelIndex, cellProperties);
            }

            Locale locale = this.getLocale();
            OutputStream os = getOutputStream();
            boolean isPreserveFormatting = false;
            
            // When HTML encoding is configured, preserveFormatting is switched on only around the
            // cell components listed here, and switched off right after show().
            if (encodeValuesForHTMLDisplay && (currentComponent instanceof DefaultHTMLCellComponent || 
            		currentComponent instanceof PDMLinkDefaultHTMLCellComponent || currentComponent instanceof PDMLinkIconFirstCellComponent || 
            		currentComponent instanceof PDMLinkIconFirstNoLinkCellComponent || currentComponent instanceof TreeCellComponent)) {
            	isPreserveFormatting = true;
            	Properties props1 = new Properties();
            	props1.put("preserveFormatting", "true");
            	DefaultTemplateProcessor.setMethodContextProperty(props1, locale, os);
            }
            
            sb = add2Table(sb, currentComponent.show(cellValue1, getFormData(), os, locale));
            
            if (isPreserveFormatting) {
            	Properties props1 = new Properties();
            	props1.put("preserveFormatting", "false");
            	DefaultTemplateProcessor.setMethodContextProperty(props1, locale, os);
            }
		}
		sb = add2Table(sb, TR_END);
		
		if (isShowDirect()) {
			PrintWriter pw = getPrintWriter(getOutputStream(), getLocale());
			pw.flush();
		}

		// Reached only when every cell rendered; an exception leaves the identifier in the
		// context.
		MethodContext.getContext().remove(HtmlUtil.DISPLAY_IDENTIFIER_KEY);
		return sb;
    }

	/**
	 * Get the HTMLComponent for the cell specified by a model row and a column.
	 * It gets the component from the table selector pool
	 *
	 * @param   rowNumber       row index to obtain cell component for
	 * @param   columnNumber    column index to obtain cell component for
	 * @return                  the HTMLComponent for the cell specified
	 */
	@Override
	public HTMLComponent getCellComponent(int rowNumber, int columnNumber, Properties currentProperties) {
		HTMLComponent currentComponent = null;
		Object cellValue = super.getTableModel().getValueAt(rowNumber, columnNumber);

		try {
			// A component registered for the column name is preferred. Failure to create one is
			// tolerated, and the general cell selector is used instead.
			currentComponent = getComponentFactory().getComponent(
					super.getTableModel().getColumnName(columnNumber), cellValue);
		} catch (UnableToCreateServiceException uce) {
			if(VERBOSE){
				uce.printStackTrace();
			}
		}

		if (currentComponent == null){
			if(VERBOSE){
				System.err.println("HTMLTable - getCellComponent : cellComponent == null, using DefaultHTMLCellComponent");
				System.err.println("HTMLTable - getCellComponent : getCellSelector() = " + getCellSelector());
			}
			// There wasn't a column specific one, so use default
			currentComponent = getComponentFactory().getComponent(getCellSelector(), cellValue);
		}

        currentComponent = initCellComponent(currentComponent, cellValue, rowNumber, columnNumber, currentProperties);
		return currentComponent;
	}

	/**
	 * Get the navigation section name being used for the multiple object actions.
	 * @return String
	 */
	public String getMultiSelectActionNavBarName() {
		return multiSelectActionNavBarName;
	}

	/**
	 * Set the name of the navigation section that contains actions to be displayed
	 * when a row of the table is selected.
	 * @param multiSelectActionNavBarName String
	 */
	public void setMultiSelectActionNavBarName(String multiSelectActionNavBarName) {
		this.multiSelectActionNavBarName = multiSelectActionNavBarName;
	}

	/**
	 * Get the style class used in the Actions NavBar submenu.
	 * 
	 * @return String Style class used in the Actions NavBar submenu.
	 */
	public String getActionNavBarStyleClass() {
		return this.actionNavBarStyleClass;
	}

	/**
	 * Set style class used in the Actions NavBar submenu.
	 * 
	 * @param actionNavBarStyleClass
	 */
	public void setActionNavBarStyleClass(String actionNavBarStyleClass) {
		this.actionNavBarStyleClass = actionNavBarStyleClass;
	}
	/**
	 * Get the list of NavigationTreeNode objects representing actions to be associated with the selected row(s) of the table.
	 * @return List
	 */
	public List getMultiSelectActionList() {
		return multiSelectActionList;
	}

	/**
	 * Set the list of objects representing actions to be associated with the selected row(s) of the table.
	 * @param multiSelectActionList List of NavigationTreeNode objects
	 */
	public void setMultiSelectActionList(List multiSelectActionList) {
		this.multiSelectActionList = multiSelectActionList;

	}

	/**
	 * Get the navigation section name being used for the actions that will be performed on a single object in the
	 * table.
	 * @return String
	 */
	public String getActionNavBarName() {
		return actionNavBarName;
	}

	/**
	 * Set the name of the navigation section that contains actions to be displayed
	 * applied to the selected row of the table.
	 * @param actionNavBarName String
	 */
	public void setActionNavBarName(String actionNavBarName) {
		this.actionNavBarName = actionNavBarName;
	}

	/**
	 * Get the list of NavigationTreeNode objects representing actions to be associated with the selected row of the table.
	 * @return List
	 */
	public List getActionList() {
		return actionList;
	}

	/**
	 * Set the list of objects representing actions to be associated with the selected row of the table.
	 * @param actionList List of NavigationTreeNode objects
	 */
	public void setActionList(List actionList) {
         this.actionList= actionList;
	}
	
	/**
	 * Get the table model.
	 * If this table is encapsulating a SortedTable model, then return the indirected table model.
	 * If not, then just return the model.
	 * @return TableModel
	 */
	@Override
	public TableModel getTableModel() {
		// Callers get the unsorted inner model. Rendering in this class uses
		// super.getTableModel(), so row indexes there follow the sorted order.
		if (super.getTableModel() instanceof SortedTableModel) {
			return ((SortedTableModel)super.getTableModel()).getTableModel();
		} else {
			return super.getTableModel();
		}
	}



	/**
	 * Displays a No Results in Table row
	 * @param myLocale
	 * @return
	 */
	public String printNoResultsRow(Locale myLocale) {

		int numCols = getTableColumnModel().getColumnCount();
		StringBuffer outs = new StringBuffer();
		outs.append(START_ROW);
		// The colspan is one more than the view column count.
		outs.append(numCols + 1);
		outs.append(ALIGN);
		outs.append(NO_RESULTS_MESSAGE_ALIGNMENT);
		outs.append(CLASS);
		// Requires at least one class in wt.htmltable.actionbar.td.classes; the first class is
		// always used for this row.
		outs.append(TD_CLASS_ARRAY[0]);
		outs.append(ELEMENT_END);
		outs.append(IMG);
		outs.append(getState().getURLFactory().getHREF("com/ptc/core/ui/images/sp.gif", new java.util.HashMap()));
		outs.append(ELEMENT_END_W_QUOTE);
		outs.append(BOLD);
		// "No Items to Display" is the text used when the resource key is not found.
		outs.append(BasicTemplateProcessor.getResourceString("NO_RESULTS_IN_TABLE", myLocale, "wt.templateutil.table.tableResource", "No Items to Display"));
		outs.append(ROW_END);
		String sb = EMPTY_STRING;
		sb = add2Table(sb, outs.toString());
			
		if (isShowDirect()) {
        	PrintWriter pw = getPrintWriter(getOutputStream(), getLocale());
        	pw.flush();
        }
		return sb;

    }//method end


    /**
    * Set the value of the formName in order to autosubmit the form
    * when actions are selected
    * @param formname
    */
    public void setFormName(String formname) {
    	this.formName = formname;
    }

    /**
    * Get the name of the form
    * @return the form name
    */

    public String getFormName() {
    	return this.formName;
    }


	/**
	 * This method is used to create the default HTMLTable implementation. This
	 * method centralizes the creation of the default.
	 * @return
	 * @throws WTException
	 */
	public static PDMLinkHTMLTable getPDMLinkHTMLTable() throws WTException
	{
		try {
			// The class comes from wt.plmlink.default.html.table. It must be a PDMLinkHTMLTable
			// subclass with an accessible no-argument constructor, otherwise a WTException or
			// ClassCastException results.
			return (PDMLinkHTMLTable)PDM_DEFAULT_TABLE_CLASS.newInstance();
		} catch (InstantiationException e)
		{
			e.printStackTrace();
			throw new WTException(e, "Failed to instantiate new PDMLinkHTMLTable subclass : " + PDM_DEFAULT_TABLE_CLASS.getName());
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw new WTException(e, "Failed to instantiate new PDMLinkHTMLTable subclass : " + PDM_DEFAULT_TABLE_CLASS.getName());
		}
	}

	/**
	 * Set the presence of the first icon column based upon a boolean
	 * @param val
	 */
	public void setPresentIconFirstRow(boolean val) {
		presentIconFirstColumn = val;
	}

    /**
     * Set the presence of the first, no link icon column based upon a boolean
     * @param val
     */
    public void setPresentIconFirstNoLinkRow(boolean val) {
        presentIconFirstNoLinkColumn = val;
    }

	/**
	 * Return true if the first column in the table is an icon column.
	 * @return
	 */
	public boolean isPresentIconFirstRow() {
		return presentIconFirstColumn;
	}

	/**
	 * Return true if the first, no link column in the table is an icon column.
	 * @return
	 */
	public boolean isPresentIconFirstNoLinkRow() {
		return presentIconFirstNoLinkColumn;
	}

	/**
	 * Set the presence of the actions icon column.
	 * @param val
	 */
	public void setPresentActionsIconColumn(boolean val) {
		this.presentActionsIconColumn = val;
	}

	/**
	 * Return true if the actions icon column is present.
	 * @return
	 */
	public boolean isPresentActionsIconColumn() {
		return presentActionsIconColumn;
	}
	
	/**
	 * Set the presence of the "see all actions" column.
	 * @param val
	 */
	public void setPresentSeeActionsDropDownColumn(boolean val) {
		this.presentSeeActionsDropDownColumn = val;
	}

	/**
	 * Return true if the "see all actions" column is present.
	 * @return
	 */
	public boolean isPresentSeeActionsDropDownColumn() {
		return this.presentSeeActionsDropDownColumn;
	}

	/**
	 * Enable or disable the ability to sort by clicking on a column header link.
	 * @param val
	 */
	public void setIsSortingEnabled(boolean val) {
		this.isSortingEnabled = val;
	}

	/**
	 * Return true if the ability to sort by clicking on a column header link is enabled.
	 * @return
	 */
	public boolean isSortingEnabled() {
		return isSortingEnabled;
	}
	
	/**
	 * Enable or disable the collapse column icons and menu.
	 * @param val
	 */
	public void setIsCollapsingEnabled(boolean val) {
		this.isCollapsingEnabled = val;
	}

	/**
	 * Return true if the collapse column icons and menu are turned on.
	 * @return
	 */
	public boolean isCollapsingEnabled() {
		return isCollapsingEnabled;
	}

	protected HTMLComponent initCellComponent(HTMLComponent cellComponent, Object cellValue, int rowNumber, int columnNumber, Properties currentProperties) {

		HTMLComponent aCellComponent = cellComponent;

		// A null passed value is re-read from the model, so a real null cell is looked up twice.
		if (null == cellValue) {
			cellValue = super.getTableModel().getValueAt(rowNumber, columnNumber);
		}
		// Editability is passed to init as "1" or "0".
		String isEditable = "0";
		boolean isEd = super.getTableModel().isCellEditable(rowNumber, columnNumber);
		if (isEd) {
			isEditable = "1";
		}

		if (null == currentProperties) {
			currentProperties = new Properties();
		}

		// If no user/column supplied CSS class then use default table classes
		currentProperties.put("TD.CLASS", currentProperties.getProperty("TD.CLASS", TD_CLASS_ARRAY[rowNumber%(TD_CLASS_ARRAY.length)]));
		currentProperties.put("SERVICENAME", currentProperties.getProperty("SERVICENAME", getServiceName()));
		// TABLECONTEXT and LOCALE always overwrite earlier values, while SERVICENAME keeps an
		// existing one.
		currentProperties.put("TABLECONTEXT", getTableContext());

		// Used to set the table cel id on the TD tags
		putTagID(currentProperties, getUniqueTableCellTrailId(rowNumber, columnNumber));
        currentProperties.put("LOCALE", getLocale());

		// The cell component takes the table name
		aCellComponent.setName(this.getName());

		aCellComponent.setState(this.getState());
		aCellComponent.init(null, cellValue, getComponentFactory() , isEditable, currentProperties);

		return aCellComponent;
	}
}

package wt.templateutil.processor;

import java.beans.PropertyVetoException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import wt.adapter.attribute.AttributeHelper;
import wt.change2.process.ProcessHelper;
import wt.enterprise.BasicTemplateProcessor;
import wt.fc.WTObject;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.TemplateOutputStream;
import wt.services.applicationcontext.UnableToCreateServiceException;
import wt.services.applicationcontext.implementation.UnableToLoadServiceProperties;
import wt.templateutil.components.HTMLComponent;
import wt.templateutil.components.HTMLComponentFactory;
import wt.templateutil.components.SelectActionHTMLCellComponent;
import wt.templateutil.navigationbar.NavigationLinkTreePool;
import wt.templateutil.navigationbar.NavigationTreeModel;
import wt.templateutil.navigationbar.NavigationTreeNode;
import wt.templateutil.table.NavigationBarTableModel;
import wt.templateutil.table.ObjectPropNavBar;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.HTMLEncoder;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * This class is a processor service for rendering the experience navigation bar
 * links. The navigation bar is constructed using the navigation bar link
 * table model. The table model contains the navigation bar links organized a s
 * two dimensional tree structure. Please see the documentation of NavigationTreeNode
 * class for details on the relationships between the navigation bar links in
 * the table model and the processor service componet used to render the links.
 */
public class NavigationProcessorService extends AbstractProcessorService {
    
    /** The name of this processor service class (includes package name). */
    private static final String CLASSNAME = 
                                       NavigationProcessorService.class.getName();
    
    /** The debug flag. */
    private static final boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME);
    
    /** The DebugWriter for outputting logging messages if logging is enabled. */
    private static final DebugWriter LOG = DebugProperties.getWriter(CLASSNAME);
    
    /** A property. The key used to obtain the value for the number of the row of
        navigation bar links node to render from the property bundle. */
    private static final String ROW_NUMBER = "row";
    
    /** A property. The key used to obtain the value for width of the table 
        used to generate the navigation bar links from the property bundle. */
    private static final String TABLE_WIDTH = "tablewidth";
    
    /** A property. The key used to obtain the value for specific instance
        of the navigation bar links to use. */
    private static final String TREE_NAME = "treename";
    
    /** A property. The key under which the column span of the cell being
        rendered is stored. */
    public static final String COL_SPAN = "TD.COLSPAN";
    
    /** A property. Value used to determine if verbose messages should be
                diplayed to user or output log files  */
    private static final boolean VERBOSE;
    
    /** The hard code value for a empty String object. */
    private static final String EMPTY_STRING = "";
    
    /** The hard code value for the buffer length. */
    private static final int BUFFER_LENGTH  = 256;
        
    /** The hard code value for the start of a row in a table. */
    private static final String START_ROW_TAG = "<TR>";
    
    /** The hard code value for the end of a row in a table. */
    private static final String END_ROW_TAG = "</TR>";
    
    /** The hard code value for seperator to used in the bread crumb navigation. */
    private static final String BREAD_CRUMB_SEPERATOR = "&nbsp;>&nbsp;";
    
   /** The default processor service for rendering the navigation nodes. */
    private static final String TARGET_TEMPLATE_PROCESSOR;
    
    /** Array of HTMLComponent template strings used for rendering highlighted nodes in a top row. */
    private static final Object[] TOP_HIGHLIGHTED_TEMPLATES;
    
    /** Array of HTMLComponent template strings used for rendering non-highlighted nodes in a top row. */
    private static final Object[] TOP_NON_HIGHLIGHTED_TEMPLATES;
    
    /** Array of HTMLComponent template strings used as for rendering an final top row. */
    private static final Object[] TOP_END_ROW_TEMPLATES;
   
    /** The HTMLComponent template used for rendering the first cell of an 
        highlighted nodes in a final top row. */
    private static final String TOP_FINAL_ROW_HIGHLIGHTED_TEMPLATE;
    
    /** The HTMLComponent template used for rendering the first cell of an 
        non-highlighted nodes in a final top row. */
    private static final String TOP_FINAL_ROW_NON_HIGHLIGHTED_TEMPLATE;
     
    /** The HTMLComponent template used for rendering the last end row of an 
        top row. */
    private static final String TOP_FINAL_END_ROW_TEMPLATE;
    
    /** The nav bar highlighted html component template for the top position 
        (Experience environment primary nav bar) using no indent. */
    private static final String TOP_HIGHLIGHTED_NO_INDENT_TEMPLATE;
    
    /** The nav bar no indent top non highlighted html component template 
        (Experience environment primary nav bar). */
    private static final String TOP_NON_HIGHLIGHTED_NO_INDENT_TEMPLATE;
    
    /** Array of HTMLComponent template strings used for rendering highlighted nodes in a bottom row. */
    private static final Object[] BOTTOM_HIGHLIGHTED_TEMPLATES;
    
    /** Array of HTMLComponent template strings used for rendering non-highlighted nodes in a bottom row. */
    private static final Object[] BOTTOM_NON_HIGHLIGHTED_TEMPLATES;
    
    /** Array of HTMLComponent template strings used as for rendering an final bottom row. */
    private static final Object[] BOTTOM_END_ROW_TEMPLATES;
   
    /** The HTMLComponent template used for rendering the first cell of an 
        highlighted nodes in a final bottom row. */
    private static final String BOTTOM_FINAL_ROW_HIGHLIGHTED_TEMPLATE;
    
    /** The HTMLComponent template used for rendering the first cell of an 
        non-highlighted nodes in a final bottom row. */
    private static final String BOTTOM_FINAL_ROW_NON_HIGHLIGHTED_TEMPLATE;
     
    /** The HTMLComponent template used for rendering the last end row of an 
        bottom row. */
    private static final String BOTTOM_FINAL_END_ROW_TEMPLATE;
    
    /** The default name of this service. */
    private static final String DEFAULT_SERVICE_NAME = "NavigationBarProcessorService";
  
     /** The default tree for experience nav bar. */
    private static final String DEFAULT_TREE_NAME = "Global Navigation Bar";
    
    /** Prefix string for the navigation bar component templates. */
    private static final String HTML_TEMPLATE_PREFIX = "wt.navigationbar.";
    
    /** The suffix for an highlighted navigation node in a row. */
    private static final String HIGHLIGHTED_TEMPLATE_SUFFIX = ".highlighted.component.";
    
    /** The suffix for a non-highlighted navigation node in a row. */
    private static final String NON_HIGHLIGHTED_TEMPLATE_SUFFIX = ".non.highlighted.component.";
    
    /** The suffix for ending a row of navigation node. */
    private static final String END_ROW_TEMPLATE_SUFFIX = ".end.component.";
    
   /** The suffix for the highlighted html component template using no indent. */
    private static final String HIGHLIGHTED_NO_INDENT_TEMPLATE_SUFFIX = ".highlighted.noIndent.component";
    
    /** The suffix for the non highlighted html component template using no indent. */
    private static final String NON_HIGHLIGHTED_NO_INDENT_TEMPLATE_SUFFIX = ".non.highlighted.noIndent.component";
    
    /** The value which indicates that the navigation node is appearing in the first row. */
    private static final String TOP = "top";
        
    /** The value which indicates that the navigation node is appearing in a row other than the first row. */
    private static final String BOTTOM = "bottom";
    
    /** The key (String) under which the URL of the page that is currently loaded
     * in the browser is stored in the Map that represents the current state of 
     * the user's session. */
    public static final String FULL_URL = "FULL_URL";
    
    /** 
    * HTTPState object that contains information about the request/response in
    * the http thread.
    */
	private HTTPState state = null; 	
    
    /** The tablewidth (number of colums) to construct request navigation bar
     *  links table. */
    private int tableWidth = 0;
    
    /** The name of this service, which also denotes 
        the type of UI components it produces. */
    private String serviceName = DEFAULT_SERVICE_NAME;
    
    /** Navigation tree model which contains the navigation bar links. */
    private NavigationTreeModel treeModel = null;
    
     /** Factory that produces the HTMLComponent for rendering the navigation node. */
    private HTMLComponentFactory componentFactory = null;
    
    protected static final String IDPREFIX = "idprefix";
    protected static final String POSITION = "position";
    protected static final String NO_TAB_INDENT = "noTabIndent";
    protected static final String END_COMP = "endcomp";
    protected static final String TRUE = "true";
    protected static final String EMPTY_ROW_START = "<TD colspan=\"";
    protected static final String EMPTY_ROW_END = "\">&nbsp;</TD>";
    protected static final String BUILD_NAV_BAR = "buildNavigationBar";
    protected static final String ONE_STRING = "1";
    protected static final String FILLER_END_NODE = "</TR></TABLE></TD><TD align=\"right\" VALIGN=\"BOTTOM\"><TABLE><TR VALIGN=\"BOTTOM\">";
    protected static final String FILLER_CELL_TEMPLATE = "templates/HTMLtemplateutil/navigationbar/NavBarPrimaryFillerCell";
    protected static final String FORM_NAME = "formName";
    protected static final String ACTION_SELECT = "actionSelect";
    protected static final String INCLUDE_FORM = "includeForm";
    protected static final String DISPLAY_NAME = "displayName";
    protected static final String FALSE = "false";
    protected static final String FORM_START = "<FORM name=\"";
    protected static final String ELEMENT_END_W_QUOTE = "\">";
    protected static final String COLSPAN_1 = "colSpan1";
    protected static final String COLSPAN_2 = "colSpan2";
    protected static final String MINUS_1 = "-1";
    protected static final String IS_ROW = "isRow";
    protected static final String OBJ_TITLE_CLASS = "objectTitle";
    protected static final String TABLE = "<TABLE>";
    protected static final String ROW_START = "<TR><TD align=right class=\"";
    protected static final String CLASS_END = "\" ";
    protected static final String COLSPAN_ATTR = " colspan=";
    protected static final String ELEMENT_END = " >";
    protected static final String TD_END_START = "</TD><TD align=left ";
    protected static final String DROP_DOWN_TABLE = "<TABLE><TR><TD>";
    protected static final String TABLE_CENTER = "</TD><TD>";
    protected static final String BUTTOR_URL = "buttonURL";
    protected static final String BUTTOR_URL_START = "javascript:submitLink('";
    protected static final String BUTTOR_URL_END = "','actionSelect')";
    protected static final String RESOURCE_CLASS = "resourceClass";
    protected static final String RESOURCE_KEY = "resourceKey";
    protected static final String RESOURCE_CLASS_VALUE = "com.ptc.core.HTMLtemplateutil.server.processors.processorsResource";
    protected static final String RESOURCE_KEY_VALUE = "GO";
    protected static final String CELL_ROW_TABLE_END = "</TD></TR></TABLE>";
    protected static final String CELL_ROW_END = "</TD></TR>";
    protected static final String TABLE_END = "</TABLE>";
    protected static final String FORM_END = "</FORM>";
    protected static final String DISPLAY_OBJECT_ICON = "displayObjectIcon";
    protected static final String DISPLAY_DND_IMAGE_ICON = "displayDnDIcon";
    protected static final String DISPLAY_SHARED_TO_ICON = "displaySharedToIcon";
    protected static final String TD_END_START_W_CLASS = "</TD><TD CLASS=\"";
    protected static final String UTIL_PROCESSOR_SERVICE = "com.ptc.core.HTMLtemplateutil.server.processors.UtilProcessorService";
    private static final String GETBUTTON_METHOD_NAME = "getButton";
    protected static final String APPLET_DEFAULT_BG_COLOR = "dndAppletDefaultBGColor";
    protected static final String STYLE_CLASS = "styleClass";
   
     /*
     * Load the navigation bar component templates from the properties.
     */
    static {
        // The loader reads six template lists and their derived "final" entries. Any failure here,
        // including a missing key, is printed and rethrown as ExceptionInInitializerError, so the
        // class cannot be loaded at all.
        try {            
            // Load the navigation bar component templates from the properties.
            WTProperties props = WTProperties.getLocalProperties();
            
            // The service-specific verbose flag wins. The general processor verbose flag is used
            // only when the specific one is absent, and the default is false.
            VERBOSE = props.getProperty("wt.templateutil.processor.NavigationBarProcessorService.verbose", 
              props.getProperty("wt.templateutil.processor.verbose", false));
             
              // Class name that getTemplateProcessor instantiates reflectively for every rendered
              // cell.
              TARGET_TEMPLATE_PROCESSOR = props.getProperty("wt.navigationbar.defaultNavigationBarProcessor");
            int index = 0;
            int oldIndex = 0;
            List navBarTableRow = new ArrayList();
            // Keys are read as prefix + position + suffix + index, starting at 0 and counting up
            // by one. The loop stops at the first index with no property, so ".0", ".1", ".3"
            // yields only two templates. The index list must therefore have no gaps.
            while(true) {
                if (props.getProperty(HTML_TEMPLATE_PREFIX + TOP + HIGHLIGHTED_TEMPLATE_SUFFIX + index,
                        null)!=null) {
                    navBarTableRow.add(props.getProperty(HTML_TEMPLATE_PREFIX + TOP + HIGHLIGHTED_TEMPLATE_SUFFIX + index,
                    null));
                    index++;
                }
                // The index only advances when a key was found, so an unchanged index means the
                // lookup just missed and the scan is over.
                if (oldIndex == index) { break; }
                    oldIndex = index;
            }
            TOP_HIGHLIGHTED_TEMPLATES = navBarTableRow.toArray();
            
            // The last configured top highlighted template doubles as the template for rows past
            // the end of the list. With keys ".0" to ".2", row 5 uses entry 2. At least one ".0"
            // key must exist, or this index is -1 and class loading fails.
            TOP_FINAL_ROW_HIGHLIGHTED_TEMPLATE = (String) TOP_HIGHLIGHTED_TEMPLATES[TOP_HIGHLIGHTED_TEMPLATES.length-1];
            
            // No index suffix here. There is exactly one no-indent template per position and
            // highlight state.
            TOP_HIGHLIGHTED_NO_INDENT_TEMPLATE = props.getProperty(
                    HTML_TEMPLATE_PREFIX + TOP + HIGHLIGHTED_NO_INDENT_TEMPLATE_SUFFIX);
            
            // Same gap-terminated scan as above, for top non-highlighted templates.
            index = 0;
            oldIndex = 0;
            List navBarTableRow1 = new ArrayList();
            while(true) {
                if (props.getProperty(HTML_TEMPLATE_PREFIX + TOP + NON_HIGHLIGHTED_TEMPLATE_SUFFIX + index,
                        null)!=null) {
                    navBarTableRow1.add(props.getProperty(HTML_TEMPLATE_PREFIX + TOP + NON_HIGHLIGHTED_TEMPLATE_SUFFIX + index,
                    null));
                    index++;
                }
                if (oldIndex == index) { break; }
                    oldIndex = index;
            }
            TOP_NON_HIGHLIGHTED_TEMPLATES = navBarTableRow1.toArray();
            // The last entry serves rows beyond the list, as for the highlighted list. It requires
            // at least one key.
            TOP_FINAL_ROW_NON_HIGHLIGHTED_TEMPLATE = (String) TOP_NON_HIGHLIGHTED_TEMPLATES[TOP_NON_HIGHLIGHTED_TEMPLATES.length-1];
            
            TOP_NON_HIGHLIGHTED_NO_INDENT_TEMPLATE = props.getProperty(
                    HTML_TEMPLATE_PREFIX + TOP +NON_HIGHLIGHTED_NO_INDENT_TEMPLATE_SUFFIX);
            
            // Same scan for top end-row templates, which getEndRowTemplate uses when an end
            // component replaces a filler node.
            index = 0;
            oldIndex = 0;
            List navBarTableRow2 = new ArrayList();
            while(true) {
                if (props.getProperty(HTML_TEMPLATE_PREFIX + TOP + END_ROW_TEMPLATE_SUFFIX + index,
                        null)!=null) {
                    navBarTableRow2.add(props.getProperty(HTML_TEMPLATE_PREFIX + TOP + END_ROW_TEMPLATE_SUFFIX + index,
                    null));
                    index++;
                }
                if (oldIndex == index) { break; }
                    oldIndex = index;
            }
            TOP_END_ROW_TEMPLATES = navBarTableRow2.toArray();
            // The last end-row template serves rows beyond the list. At least one key is required.
            TOP_FINAL_END_ROW_TEMPLATE = (String) TOP_END_ROW_TEMPLATES[TOP_END_ROW_TEMPLATES.length-1];
            
            // The same three scans repeat for the bottom position. Each needs at least one indexed
            // key.
            index = 0;
            oldIndex = 0;
            List navBarTableRow3 = new ArrayList();
            while(true) {
                if (props.getProperty(HTML_TEMPLATE_PREFIX + BOTTOM + HIGHLIGHTED_TEMPLATE_SUFFIX + index,
                        null)!=null) {
                    navBarTableRow3.add(props.getProperty(HTML_TEMPLATE_PREFIX + BOTTOM + HIGHLIGHTED_TEMPLATE_SUFFIX + index,
                    null));
                    index++;
                }
                if (oldIndex == index) { break; }
                    oldIndex = index;
            }
            BOTTOM_HIGHLIGHTED_TEMPLATES = navBarTableRow3.toArray();
            // The last bottom highlighted template serves rows beyond the list.
            BOTTOM_FINAL_ROW_HIGHLIGHTED_TEMPLATE = (String) BOTTOM_HIGHLIGHTED_TEMPLATES[BOTTOM_HIGHLIGHTED_TEMPLATES.length-1];
            
            index = 0;
            oldIndex = 0;
            List navBarTableRow4 = new ArrayList();
            while(true) {
                if (props.getProperty(HTML_TEMPLATE_PREFIX + BOTTOM + NON_HIGHLIGHTED_TEMPLATE_SUFFIX + index,
                        null)!=null) {
                    navBarTableRow4.add(props.getProperty(HTML_TEMPLATE_PREFIX + BOTTOM + NON_HIGHLIGHTED_TEMPLATE_SUFFIX + index,
                    null));
                    index++;
                }
                if (oldIndex == index) { break; }
                    oldIndex = index;
            }
            BOTTOM_NON_HIGHLIGHTED_TEMPLATES = navBarTableRow4.toArray();
            // The last bottom non-highlighted template serves rows beyond the list.
            BOTTOM_FINAL_ROW_NON_HIGHLIGHTED_TEMPLATE = (String) BOTTOM_NON_HIGHLIGHTED_TEMPLATES[BOTTOM_NON_HIGHLIGHTED_TEMPLATES.length-1];
            
            index = 0;
            oldIndex = 0;
            List navBarTableRow5 = new ArrayList();
            while(true) {
                if (props.getProperty(HTML_TEMPLATE_PREFIX + BOTTOM + END_ROW_TEMPLATE_SUFFIX + index,
                        null)!=null) {
                    navBarTableRow5.add(props.getProperty(HTML_TEMPLATE_PREFIX + BOTTOM + END_ROW_TEMPLATE_SUFFIX + index,
                    null));
                    index++;
                }
                if (oldIndex == index) { break; }
                    oldIndex = index;
            }
            BOTTOM_END_ROW_TEMPLATES = navBarTableRow5.toArray();
            // The last bottom end-row template serves rows beyond the list.
            BOTTOM_FINAL_END_ROW_TEMPLATE = (String) BOTTOM_END_ROW_TEMPLATES[BOTTOM_END_ROW_TEMPLATES.length-1];
        } catch(Throwable e) {
            e.printStackTrace(System.err);
            throw new ExceptionInInitializerError(e);
        }
    }
    
    /**
     * Constructs a string tagged representation of the navigation bar rows as if written
     * to the indicated output stream. The format in which the representation is written
     * is described in the class documentation for 
     * {@link AbstractHTMLComponent AbstractComponent}.
     * 
     * @param   properties Additional parameters for HTMLComponent to generate
     *          its markup. It also contains the default properties.         
     * @param   locale The locale to use formatting the data which depends
     *          on its content 
     * @param   stream The OutputStream to which the component should be written.
     */
    public void getNavigationBarRow(Properties properties, Locale locale, OutputStream stream) {
    	boolean classicExcluded=false;
        try{
        	// Any value other than "true", ignoring case, is false. The catch keeps a malformed
        	// property from stopping the render.
        	classicExcluded=(new Boolean(properties.getProperty("classicExcluded", "false")));
        }catch(Exception cex){
        	classicExcluded=false;
        }
        if (classicExcluded){
            // An excluded caller writes nothing at all when ProcessHelper reports the stand-alone
            // mode.
            if (ProcessHelper.isCMIIStandAlone()){
                   return;
            }
        }
        
        // Who is requesting which row (top -> 0 or bottom -> other values) ?
        int row = Integer.parseInt(properties.getProperty(ROW_NUMBER));
        
        // What is the width of the table being used to render navigation bar?
        setTableWidth(Integer.parseInt(properties.getProperty(TABLE_WIDTH)));
               
        // Obtain the state information for building the navigation bar table model.
        HashMap requestParams 
                    = new HashMap(getState().getRequestObj().splitQueryString());
        // The full URL is added next to the split query parameters so the tree model can match
        // nodes against the whole page address, not just its parameters.
        requestParams.put(FULL_URL, getState().getRequestObj().getFullURL());
        
        // For rendering , obtain one of the many navigation bar links tree models from the tree pool.
        String treeName = properties.getProperty(TREE_NAME);
        // When no tree name is given, the shared default tree is used.
        if(treeName==null){
        	treeName = DEFAULT_TREE_NAME;
        }
       
        // The model is borrowed from a pool and is stored in a field while in use. An instance is
        // therefore not meant for concurrent calls.
        treeModel 
            = NavigationLinkTreePool.checkOut(treeName);
        try {
        // The selected node list must be built before getRow, which reads it to decide
        // highlighting.
        treeModel.buildSelectedNodeList(requestParams, getState().getContextObj());
        // The row and table width parsed above must be valid integers. A missing "row" or
        // "tablewidth" property throws NumberFormatException before the tree is checked out.
        getRow(row,treeModel,properties, locale, stream);
        } finally {
        // Housekeeping. Throw the tree back into the pool.
        NavigationLinkTreePool.checkIn(this.treeModel,treeName);
        treeModel = null;
        }
    }
    
    /**
     * This method accepts the row (which is being requested either top row by 0 or
     * bottom rows by other values). The code will obtain the needs of the node 
     * from the navigation bar model and render them using the navigation bar
     * table model. The rendered markup is written directly to the output
     * stream.
     *
     * @param   row number of the row to render
     * @param   navBarTableModel tree model containing the navigation bar links
     * @param   properties containing the rendering options.
     * @param   locale containing locale used to render information
     * @param   stream The OutputStream to which the row is written.
     */
     
    protected void getRow(int row,NavigationTreeModel navBarTableModel, Properties properties,Locale locale, OutputStream stream){
        
        // Is the navigation row rendered at top position or bottom position?
        boolean isTop = 
            TOP.equalsIgnoreCase(properties.getProperty(POSITION, TOP));
        
        // If true then no tabs will be indented for the row.
         boolean tabsNotIndented = 
            properties.getProperty(NO_TAB_INDENT, "false").equalsIgnoreCase("true");
         // If true then end component will be used instead of filler node.
         boolean renderEndComp = Boolean.valueOf(properties.getProperty(END_COMP, "false")).booleanValue();
         // If not null then this is the value for attribute idprefix
         String idprefix = properties.getProperty(IDPREFIX);
        
        // Render the request navigation bar links based on its representation in the navigation bar tree model
        try{
            
            // The tree model is wrapped as a row/column table. Each row holds the nodes of one
            // level.
            NavigationBarTableModel navBarTable = new NavigationBarTableModel(navBarTableModel,getState());
            
            PrintWriter pw = TemplateOutputStream.getPrintWriter(stream, locale);
            
            // Table empty, return.
            if(navBarTable.getRowCount()<=row) {
                // A row number past the last row still writes one blank cell spanning the full
                // width, so the enclosing table keeps its column count. For example, a width of 6
                // writes colspan="6".
                pw.print(EMPTY_ROW_START);
                pw.print(getTableWidth());
                pw.print(EMPTY_ROW_END);
                pw.flush();
                return;
            }
            // The row must fit in the declared width. A row with 7 nodes in a width of 6 is
            // rejected with IllegalStateException.
            int currentRowLength = navBarTable.getColumnCount(row);
            // Error, the row has more columns than the specified table width.
            if( currentRowLength > getTableWidth() ) {
               throw new IllegalStateException(
                "The base width of the table is  smaller than the number of columns "
                + "required for displaying the navigation bar links");
            } 
            
            // The bold is rendered based on the comparison between current element and
            // selectedNodeList: if the current element in the table model is also in the selectedNodeList, then
            // render it bold else render it using the regular font.
            
            // Format thru all the nodes in the row and render the markup
            Object obj = null;
            Object myObj = null;
            
            // Remember the current context so that it can be restored afterwards.
            Object oldObj = getState().getContextObj();
            // The context action, object and class name are overwritten for every cell below. They
            // are restored after the loop so the enclosing template continues with its own
            // context.
            String oldAction = getState().getContextAction();
            String oldClassName = getState().getContextClassName();
            
            //This is used to escape from the for loop when the endComp is rendered that
            //make up the last column
            boolean endCompRendered = false;
            
            //If not null then this is the value for attribute idprefix
            if (getState().getContextProperties() == null){
            	// Context properties are created on demand because COL_SPAN and idprefix are
            	// written into them for each cell.
            	getState().setContextProperties(new Properties());
            }
            if (idprefix != null){
                // idprefix is put once and left in the shared context properties, so it stays
                // visible to later templates on the same state.
                getState().getContextProperties().put(IDPREFIX,idprefix);
            } 
            
            // Prepare to obtain the HTMLComponent, set the context with the current
            // piece of information from the model to the cell component. However
            // before that we have to know if it is meant to be normal node or
            // clicked node (selected) in the navigation bar links.
            
            HTMLTemplate cellComponent = null;
            // Each cell template reads COL_SPAN from the context properties, so the value must be
            // set before the cell is processed.
            for(int i=0;i < currentRowLength; i++) {
                // The last column spans the remaining width unless an end component is rendered
                if ( !renderEndComp && (i == getTableWidth()-1) ){
                    // Without an end component, the cell at the last width position takes the
                    // remaining span. With width 6 and i = 5, that is 6 - 5 = 1. All other cells
                    // span 1.
                    getState().getContextProperties().put(COL_SPAN,String.valueOf((getTableWidth() - i)));
                } else {
                	getState().getContextProperties().put(COL_SPAN,"1");
                }
                
                // Every value in the table is cast to NavigationTreeNode below, so the table model
                // must hold only such nodes.
                obj = navBarTable.getValueAt(row,i);
                
                //************ Rendering actual node cells *******************************
               
                getState().setContextAction(BUILD_NAV_BAR);
                // Cell templates render from the context object, so each node is made the context
                // before its template is processed.
                getState().setContextObj(obj);
                getState().setContextClassName(null);
              
                
                // If the node is a filler node then just increase the column 
                // span of other node and do not make any conclusion about logic of 
                // hightlight the node.
                
                if (((NavigationTreeNode)obj).isFillerNode()){
                	// A filler closes the current tab table and opens a right-aligned one for the
                	// end component. It is taken when an end component is requested or when the
                	// column is already past the width. The end component's span is the remaining
                	// width.
                	if (renderEndComp || (i >=getTableWidth())){
                		pw.print(FILLER_END_NODE);
                		pw.flush(); 
                		cellComponent  = getEndRowTemplate(row, isTop, locale);
                		getState().getContextProperties().put(COL_SPAN,String.valueOf((getTableWidth() - i)));
                		// This flag ends the loop after the end component, so nodes after the
                		// filler are not rendered.
                		endCompRendered = true;
                	} else {
                		// On the first top row, the filler becomes a full-width bottom-aligned
                		// cell spanning the remaining columns. For example, width 6 at i = 2 gives
                		// colspan 4. The filler cell template is rendered inside it.
                		if (isTop && (row == 0)){
                			pw.print("<TD width=\"100%\" valign=\"bottom\" colspan=\"");
                			pw.print(getTableWidth() - i);
                			pw.print("\">&nbsp;");
                    		pw.flush(); 
                			cellComponent  = new HTMLTemplate(FILLER_CELL_TEMPLATE); 
                		}else {
                    		// On other rows, the filler becomes a blank cell spanning the rest of
                    		// the width. The loop stops at once, so no template is processed for
                    		// it.
                    		pw.print(EMPTY_ROW_START);
                    		pw.print(getTableWidth()-i);
                    		pw.print(EMPTY_ROW_END);
                        	break;
                    	}	
                	}            	
                	
                } else if( navBarTableModel.getSelectNodeList().contains(obj) ){
                    // A node is highlighted only when it appears in the selected list built from
                    // the request in getNavigationBarRow.
                    cellComponent  = getHighlightedTemplate(row, i, isTop, tabsNotIndented, locale);
                } else {
                    cellComponent  = getNonHighlightedTemplate(row, i, isTop, tabsNotIndented, locale);
                }
                
                // A new processor is created for every cell and given the shared state, so context
                // changes made above are what it sees.
                try {
                    DefaultTemplateProcessor processor = getTemplateProcessor();
                    processor.setState(getState());
                    cellComponent.process(stream, processor);
                } catch(WTException wte) {
                    // A failure in one cell is printed and the loop continues with the next cell.
                    wte.printStackTrace();
                }
                
                if (endCompRendered) break;
            }
            
            pw.flush(); 
            // Restore the old data so that the enclosing context is in the same state.
            getState().setContextAction(oldAction);
            getState().setContextObj(oldObj);
            getState().setContextClassName(oldClassName);
        } catch( RuntimeException e ) {
                e.printStackTrace();
                // Runtime failures are printed and rethrown, so the context restore below is
                // skipped in that case.
                throw e;
        }
    }
      
    
    /**
     * Obtain the HTML component that can be used to format the rendering node 
     * and provide a clean separation of the UI code from the actual data for 
     * the node.
     * 
     * @param   row number of the row in the table being rendered
     * @param   col column number of the row in the table being rendered
     * @param   obj Data object being requested to be wrapped by a component 
     *          that can render its image on a web page indicating an object 
     *          (or its state).
     * @param   props properties to use for configuring the initial state of 
     *          the component.
     * @return  HTML component that will be used to render an object
     */
    public HTMLComponent getCellComponent(int row,int col,Object obj,Properties props) {
        HTMLComponent cellComponent = null;
        // Verbose output dereferences obj, so obj must not be null when verbose is on.
        if (VERBOSE) System.err.println("HTMLTable - getCellComponent : The Object for column " + col +" is " + obj.getClass().getName());
        
        // When it is time to get an HTMLComponent for the data object in the table at col index,
        // ask the factory to produce a cellComponent capable of rendering that object.                
        try {                   
        	// Components are looked up per row under "<serviceName>.<row>", so each row level can
        	// map to its own component type. For example, "NavigationBarProcessorService.1".
        	cellComponent = getComponentFactory().getComponent(getServiceName()+"."+row, obj);            
    	} catch(UnableToCreateServiceException htcse)  {
           	if (VERBOSE) htcse.printStackTrace();
        }
        
        // Initialize the cellComponent to use the service name and country
        // and associate the cellComponent with the data object obtained from the
        // overall tree model data.

        int idx = 0;
        // A null props is replaced so the service name and span can always be passed to init.
        if (props == null){
        	props = new Properties();
        }
        props.put("SERVICENAME",getServiceName()+"."+row);
        // The span here is the rest of the width from this column. Width 6 at col 2 gives 4.
        props.put(COL_SPAN,String.valueOf((getTableWidth() - col)));
        
        // A lookup failure only prints when verbose is on, so cellComponent can be null at this
        // point.
        cellComponent.setServiceName(getServiceName()+"."+row);
        cellComponent.setState(getState());
        // The component index is always "0".
        cellComponent.init(getServiceName()+"."+row, obj  , getComponentFactory(), String.valueOf(idx), props);
        // Remove the service name again
        props.remove("SERVICENAME");
        
        // return the component
        return cellComponent;
    }
    
    /**
     *  The name of this service. (mutator)
     *  
     *  @param serviceName The name that can be used in a registry lookup for 
     *         this service.
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
    
    /**
     *  The name of this service. (accessor)
     *  
     * @return The name that can be used in a registry lookup for 
     *         this service.
     */
    public String getServiceName() {
        return this.serviceName;
    }

    /**
     *  The table width in which to construct the request navigation table. (mutator)
     *  
     *  @param tableWidth for constructing the request navigation bar links, number of columns in the table.
     */
    public void setTableWidth(int tableWidth) {
        this.tableWidth = tableWidth;
    }
    
    /**
     *  The table width in which to construct the request navigation bar links. (accessor)
     *
     * @return tableWidth for constructing  the request navigation bar links in the table.
     */
    public int getTableWidth() {
        return tableWidth;
    }
    
    /**
     *  The HTMLComponentFactory used to create HTML components for rendering
     *  the object and its state.
     * @return The component factory that knows how to create Java UI components 
     *         capable of rendering various (java) entities.
     */
        
    public HTMLComponentFactory getComponentFactory() {
        // The factory is created lazily on first use. If its service properties cannot load, it
        // stays null and the next call tries again.
        if(componentFactory==null) {
            try {
                componentFactory = new HTMLComponentFactory();
            } catch(UnableToLoadServiceProperties e){
                if (VERBOSE) e.printStackTrace();
            }
        }
        return componentFactory;
    }
    
      
    /**
     * Obtain the HTML component that can be used to format the bold or highlighted node 
     * in the current row and provide a clean separation of the UI code from the
     * actual data for the node.
     *
     * @param   row number of the row in the table being rendered
     * @param   col column number of the row in the table being rendered
     * @param   top true if the node is rendered in the top position
     * @param   noIndent true if the first tab of the first row is not indented
     * @param   locale The locale to use formatting the data
     * @return  selected html component that will be used to render a navigation node
     */
    protected HTMLTemplate getHighlightedTemplate(int row, int col, boolean top, boolean noIndent, Locale locale){
        
        // The components in the last row will be rendered
        // using the template copy - these would not have the image map tabs
        if (row >= TOP_HIGHLIGHTED_TEMPLATES.length) {
            // Rows at or past the number of configured top templates fall back to the final
            // template. The same length decides the fallback for bottom rows.
            if (top) {
                return getHTMLTemplate(TOP_FINAL_ROW_HIGHLIGHTED_TEMPLATE, locale);
            } else {
                return getHTMLTemplate(BOTTOM_FINAL_ROW_HIGHLIGHTED_TEMPLATE, locale);
            } 
        } else {
            if (top) {
                // Only the first cell of the first top row uses the no-indent variant, and only
                // when noTabIndent is set.
                if (row == 0&& col == 0 && noIndent) {                
                    return getHTMLTemplate(TOP_HIGHLIGHTED_NO_INDENT_TEMPLATE, locale);
                } else {
                    return getHTMLTemplate((String)TOP_HIGHLIGHTED_TEMPLATES[row], locale);
                }
            } else {
                return getHTMLTemplate((String)BOTTOM_HIGHLIGHTED_TEMPLATES[row], locale);
            }
        }
    }    
    
    /**
     * Obtain the HTML component that can be used to format the non highlighted node
     * in the current row and provide a clean separation of the UI code from the
     * actual data for the node.
     *
     * @param   row number of the row in the table being rendered
     * @param   col column number of the row in the table being rendered
     * @param   top true if the node is rendered in the top position
     * @param   noIndent true if the first tab of the first row is not indented
     * @param   locale The locale to use formatting the data
     * @return  non highlighted html component that will be used to render a navigation node
     */
    protected HTMLTemplate getNonHighlightedTemplate(int row, int col, boolean top, boolean noIndent, Locale locale){
        // The components in the last row will be rendered
        // using the template copy - these would not have the image map tabs
        if (row >= TOP_NON_HIGHLIGHTED_TEMPLATES.length) {
            // The fallback is decided by the top non-highlighted list length, for both positions.
            if (top) {
                return getHTMLTemplate(TOP_FINAL_ROW_NON_HIGHLIGHTED_TEMPLATE, locale);
            } else {
                return getHTMLTemplate(BOTTOM_FINAL_ROW_NON_HIGHLIGHTED_TEMPLATE, locale);
            } 
        } else {
            if (top) {
                // The no-indent variant applies only to row 0, column 0, in the top position.
                if (row == 0 && col == 0 && noIndent) {
                    return getHTMLTemplate(TOP_NON_HIGHLIGHTED_NO_INDENT_TEMPLATE, locale);
                } else {
                    return getHTMLTemplate((String)TOP_NON_HIGHLIGHTED_TEMPLATES[row], locale);
                }
            } else {
                return getHTMLTemplate((String)BOTTOM_NON_HIGHLIGHTED_TEMPLATES[row], locale);
            }
        }
    }
    
    /**
     * Obtain the HTML component that can be used to format the last node
     * in the current row and provide a clean separation of the UI code from the
     * actual data for the node.
     *
     * @param   row number of the row in the table being rendered
     * @param   top true if the node is rendered in the top position
     * @param   locale The locale to use formatting the data
     * @return  end html component that will be used to render end of a row navigation node.
     */
     protected HTMLTemplate getEndRowTemplate(int row, boolean top, Locale locale){
        // The components in the last row will be rendered
        // using the template copy - these would not have the image map tabs
        if (row >= TOP_END_ROW_TEMPLATES.length) {
            // Rows past the end-row list use the last end-row template of the matching position.
            if (top) {
                return getHTMLTemplate(TOP_FINAL_END_ROW_TEMPLATE, locale);
            } else {
                return getHTMLTemplate(BOTTOM_FINAL_END_ROW_TEMPLATE, locale);
            } 
        } else {
            if (top) {
                return getHTMLTemplate((String)TOP_END_ROW_TEMPLATES[row], locale);
            } else {
                return getHTMLTemplate((String)BOTTOM_END_ROW_TEMPLATES[row], locale);
            }
        }
    }
     
    /**
     * Obtain the HTML component that can be used to format the node 
     * in the current row and provide a clean separation of the UI code from the
     * actual data for the node.
     *
     * @param   templateURL to use to initialize and process the template
     * @param   locale The locale to use formatting the data
     * @return  selected html component that will be used to render a navigation node
     */
    protected HTMLTemplate getHTMLTemplate(String templateURL, Locale locale){
         // If init fails the exception is discarded, and the template is returned as constructed.
         HTMLTemplate template  =  new HTMLTemplate(templateURL);
         try{
             template.init(locale);
         } catch( WTException e ) 
         { 
         }
         return template;       
    }  
    
    /**
     * Obtain the processor to used for processing the templates.
     *
     * @return DefaultTemplateProcessor used for processing the templates
     */
    protected DefaultTemplateProcessor getTemplateProcessor(){
        try{
            // A new processor instance is created on every call. Any reflective failure is printed
            // and yields null.
            return (DefaultTemplateProcessor) Class.forName( TARGET_TEMPLATE_PROCESSOR).newInstance();
        } catch(InstantiationException e) {
           e.printStackTrace();
        } catch(IllegalAccessException e) {
           e.printStackTrace();
        } catch(ClassNotFoundException e) {
           e.printStackTrace();
        }
        return null;
    }
    
      /**
     * Writes the select action drop down list together with its button to the
     * indicated output stream, optionally preceded by the object icon and name
     * and wrapped in a form.
     * 
     * @param   properties Additional parameters for HTMLComponent to generate
     *          its markup. It also contains the default properties.         
     * @param   locale The locale to use formatting the data which depends
     *          on its content 
     * @param   stream The OutputStream to which the component should be written.
     */
    public void getSelectDropDown(Properties properties, Locale locale, OutputStream stream) {
         if (DEBUG) {
            Object[] args = {properties, locale};
            LOG.report("***********************************************************");
            LOG.enter(CLASSNAME, " getSelectDropDown()", args);
        }
        try {
                   
            SelectActionHTMLCellComponent cellComponent =
                new SelectActionHTMLCellComponent();
           
            cellComponent.setState(getState());
            
            PrintWriter pw = TemplateOutputStream.getPrintWriter(stream, locale);
            StringBuffer sb = new StringBuffer();
           
            
            // The form name defaults to "actionSelect". It is used both for the form tag and for
            // the button's submit link, so the two always match.
            String formName = properties.getProperty(FORM_NAME,ACTION_SELECT);
            boolean includeForm = (Boolean.valueOf(properties.getProperty(INCLUDE_FORM,FALSE))).booleanValue();	
            
            boolean displayName = (Boolean.valueOf(properties.getProperty(DISPLAY_NAME,FALSE))).booleanValue();	
            
            boolean  displayDnDIcon = (Boolean.valueOf(properties.getProperty(DISPLAY_DND_IMAGE_ICON,FALSE))).booleanValue();	
            
            boolean displayObjectIcon = (Boolean.valueOf(properties.getProperty(DISPLAY_OBJECT_ICON,FALSE))).booleanValue();
            
            boolean displaySharedToIcon = (Boolean.valueOf(properties.getProperty(DISPLAY_SHARED_TO_ICON,FALSE))).booleanValue();
            
            boolean isRow = false;
            int colspan1 = -1;
            int colspan2 = -1;
            
            if (includeForm){
                sb.append(FORM_START);
                sb.append(formName);
                sb.append(ELEMENT_END_W_QUOTE);
            }
            
            // Any of the name or icon options wraps the drop-down in a labelled row. The same
            // condition is checked again at the end to close that row.
            if (displayName || displayObjectIcon || displayDnDIcon || displaySharedToIcon){
	            colspan1 = Integer.parseInt(properties.getProperty(COLSPAN_1,MINUS_1));
	            colspan2 = Integer.parseInt(properties.getProperty(COLSPAN_2,MINUS_1));
                // isRow means the caller already has an open table, so no TABLE tag is opened here
                // or closed later.
                isRow = (Boolean.valueOf(properties.getProperty(IS_ROW,FALSE))).booleanValue();	
                
                if (!isRow){
                    sb.append(TABLE);
                }
                
                sb.append(ROW_START);
	            sb.append(OBJ_TITLE_CLASS);
	            sb.append(CLASS_END);
	            // A span of 0 or less, including the "-1" default, omits the colspan attribute.
	            if (colspan1 > 0){
                    // When the name is shown next to an icon, it takes its own cell, so one column
                    // is taken from the icon cell. For example, colspan1 = 3 becomes 2.
                    if (displayName && (displayObjectIcon || displayDnDIcon)){
	            		colspan1--;
	            	}
	            	sb.append(COLSPAN_ATTR);
	            	sb.append(colspan1);
	            }
	            sb.append(ELEMENT_END);
                if(displaySharedToIcon){
                    try {                        
                        sb.append(BasicTemplateProcessor.getShareImage(getContextObj()) + "&nbsp;");
                    } catch(WTException wte){
                         if (VERBOSE) wte.printStackTrace(); 
                    }
                }
                // The object icon takes precedence. The drag-and-drop icon is used only when the
                // object icon is off.
                if (displayObjectIcon) {
                    sb.append(getObjectImageIconTag(properties, locale, stream, false));
                } else if (displayDnDIcon){
                    sb.append(getObjectImageIconTag(properties, locale, stream, true));
                }
                if (displayName){
                	sb.append(TD_END_START_W_CLASS);
                	sb.append(OBJ_TITLE_CLASS);
                	sb.append("\">");
 	            	sb.append(getName(getContextObj(), properties, locale));
            	}
            	sb.append(TD_END_START);
            	// A span of 0 or less leaves the drop-down cell without a colspan.
            	if (colspan2 > 0){
	            	sb.append(COLSPAN_ATTR);
	            	sb.append(colspan2);
	            }
	            
	            sb.append(ELEMENT_END);
            }
	            
    	            
            // Create a table for drop down list
            sb.append(DROP_DOWN_TABLE);
            // Process the cellComponent for select drop down list
            sb.append(cellComponent.show(getState().getContextObj(), properties, stream, locale));
            sb.append(TABLE_CENTER);
            // Markup built so far is flushed before the button is written, because the button call
            // writes straight to the same stream.
            pw.print(sb.toString());
            pw.flush();
            
            // Process the UtilProcessorService to get the button
            ProcessorService utilProcessorService = getUtilProcessorService();
            utilProcessorService.setState(getState());
            StringBuffer sbURL = new StringBuffer();
            sbURL.append(BUTTOR_URL_START);
            sbURL.append(formName);
            sbURL.append(BUTTOR_URL_END);

            // These properties are set on the caller's Properties object, so they stay set after
            // this call.
            properties.setProperty(BUTTOR_URL,sbURL.toString());
            properties.setProperty(RESOURCE_CLASS, RESOURCE_CLASS_VALUE);
            properties.setProperty(RESOURCE_KEY, RESOURCE_KEY_VALUE);
            // The button points to the submit link built above for this form name, with the label
            // taken from the "GO" resource key.
            getButtonFromUtilProcessorService(utilProcessorService, properties, locale, stream);
            
            // A fresh writer is taken after the button call, which wrote through its own writer on
            // the stream.
            pw = TemplateOutputStream.getPrintWriter(stream, locale);
            pw.print(CELL_ROW_TABLE_END);
            
            if (displayName || displayObjectIcon || displayDnDIcon || displaySharedToIcon){
            	pw.print(CELL_ROW_END);
            	if (!isRow){
	            	pw.print(TABLE_END);
    	        }
    	    }
    	    if (includeForm){
    	        pw.print(FORM_END);
    	    }
    	    pw.flush();
            
        }
        catch(Throwable e)
        {
            // Let's not blow up over this.
           if (DEBUG) {
                e.printStackTrace();
            }
        }
     
        if (DEBUG) {
            LOG.exit(CLASSNAME, "getSelectDropDown()", null);
            LOG.report("***********************************************************");
        }
    }
    
     public void getObjPropsNavBar(Properties properties, Locale locale, OutputStream stream) throws WTException {
         if (DEBUG) {
            Object[] args = {properties, locale};
            LOG.report("***********************************************************");
            LOG.enter(CLASSNAME, " getObjPropsNavBar()", args);
        }
         
        ObjectPropNavBar objPropsNavBar = null;  
        try {
             objPropsNavBar = new ObjectPropNavBar();
            } catch(UnableToLoadServiceProperties e) {
                // Failing to load the navigation bar properties is the one error here that is
                // passed on to the caller.
                throw new WTException(e, "getObjPropsNavBar : Unable to initialize the ObjectPropNavBar");
            }
         
         // Tree name parameter passed through props; set it as the action section name.
         String treeName = properties.getProperty(TREE_NAME);
         if (DEBUG) LOG.report("  tree node parameter from props.getProperty(NavigationProcessorService.TREE_NAME)  : " + treeName);
         // Without a tree name, the ObjectPropNavBar keeps its own action section name.
         if (treeName!=null) {
             objPropsNavBar.setActionSectionName(treeName);
         }

        objPropsNavBar.setState(getState());
        PrintWriter pw = TemplateOutputStream.getPrintWriter(stream, locale);
        objPropsNavBar.init(null, getState().getContextObj(), null, "0", properties);
        pw.print(objPropsNavBar.show(getState().getContextObj(),properties , stream, locale));
        pw.flush(); 
         
        if (DEBUG) {
            LOG.exit(CLASSNAME, "getObjPropsNavBar()", null);
            LOG.report("***********************************************************");
        } 
     }  
         
     protected String getName (Object obj, Properties properties, Locale locale){
             try {
                 // The name attribute is HTML-encoded before being placed in the table cell.
                 return HTMLEncoder.encodeAndFormatForHTMLContent(new AttributeHelper().getObjectPropertyValueString(obj,"name",locale),Boolean.valueOf(false));
             } catch (WTException e){
                e.printStackTrace();
            }
            // This fixed text is returned when the name cannot be read.
            return "Name Unavailable";
    }
    
    
    protected ProcessorService getUtilProcessorService(){
        try {
            // The util service is loaded by name and created fresh on every call. Any reflective
            // failure yields null.
            return (ProcessorService) Class.forName(UTIL_PROCESSOR_SERVICE).newInstance();
        } catch (InstantiationException ie) {
                if (VERBOSE) ie.printStackTrace();
        } catch (IllegalAccessException iace) {
                if (VERBOSE) iace.printStackTrace();
        } catch (ClassNotFoundException cnfe) {
                if (VERBOSE) cnfe.printStackTrace();
        }
        return null;

    }
    
    protected void getButtonFromUtilProcessorService(ProcessorService ps, Properties properties, Locale locale, OutputStream stream){
        // Invoke getButton reflectively on the util processor service
        Class[] clazzes = { Properties.class, Locale.class, OutputStream.class };
        Object[] args = {properties,locale, stream};
        try {
            // getButton is looked up at runtime with the exact signature (Properties, Locale,
            // OutputStream). A service without it writes no button, and the error is printed only
            // when verbose is on.
            ps.getClass().getMethod(GETBUTTON_METHOD_NAME, clazzes ).invoke(ps,args);
        } catch (NoSuchMethodException nsme) {
            if (VERBOSE) nsme.printStackTrace();
        } catch (SecurityException se) {
            if (VERBOSE) se.printStackTrace();
        } catch (IllegalAccessException iace) {
            if (VERBOSE) iace.printStackTrace();
        } catch (IllegalArgumentException iae) {
            if (VERBOSE) iae.printStackTrace();
        } catch (InvocationTargetException ite) {
            if (VERBOSE) ite.printStackTrace();
        }
        
    }
    
    protected String getObjectImageIconTag(Properties properties, Locale locale, OutputStream stream){
        // The three-argument form always requests the drag-and-drop icon.
        return getObjectImageIconTag(properties, locale, stream, true);
    }
    
    // For the non-dnd case the icon is displayed using an <img src> tag without the applet.
    protected String getObjectImageIconTag(Properties properties, Locale locale, OutputStream stream, boolean iconDndAppletFlag){
        //Get the style Color from properties passed through the methods or default if no color is passed.
        String bgCol = BasicTemplateProcessor.getWCColor(APPLET_DEFAULT_BG_COLOR);
		// A styleClass property overrides the default applet background color.
		if (properties != null && properties.getProperty(STYLE_CLASS)!=null ) {
			bgCol = BasicTemplateProcessor.getWCColor(properties.getProperty(STYLE_CLASS));
		}
        // Only WTObject contexts get an icon. Any other context object, or any failure, yields an
        // empty string, so no tag is written.
        if (getState().getContextObj() instanceof WTObject) {
            try {
                if(iconDndAppletFlag){
                    return BasicTemplateProcessor.getObjectIconDnDTag((WTObject)getState().getContextObj(), bgCol, null);                    
                } else {
                    return BasicTemplateProcessor.getObjectIconImgTag((WTObject)getState().getContextObj(), bgCol);
                    
                } 
            } catch (WTException wte){
                if (VERBOSE) wte.printStackTrace();
            }
            catch (PropertyVetoException pve){
                if (VERBOSE) pve.printStackTrace();
            }
            catch (InvocationTargetException ite){
                if (VERBOSE) ite.printStackTrace();
            }
            catch (IllegalAccessException iae){
                if (VERBOSE) iae.printStackTrace();
            }
            return "";
        } else {
            return "";
        }
    }
    
    
}

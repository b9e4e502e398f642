/*
 * Lays out the navigation bar as a grid of tree nodes, one row per navigation level. The
 * constructor first builds the row list: the root, plus the leading run of selected nodes whose
 * action delegates are enabled for the state's context object. For each row it then collects that
 * node's enabled children and adds one filler node at the end. Rows can differ in length, so
 * getColumnCount() reports the longest row and getColumnCount(int) reports one row. Listener and
 * edit methods throw UnsupportedOperationException.
 */
package wt.templateutil.table;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TableModelListener;

import wt.templateutil.navigationbar.NavigationTreeModel;
import wt.templateutil.navigationbar.NavigationTreeNode;
import wt.templateutil.processor.HTTPState;
import wt.templateutil.processor.NavBarActionDelegate;
import wt.util.WTException;

/**
 * This class supplies data to the HTMLTable for the navigation bar.
 */
public class NavigationBarTableModel implements TableModelStub
{

/* Begin Stub Methods */

	public void addTableModelListener( TableModelListener listener )
	{
		throw new UnsupportedOperationException( getClass().getName()
							 + " - addTableModelListener : This "
							 + "method is not available" );
	}


	public Class getColumnClass( int columnIndex )
	{
		// Every cell holds a NavigationTreeNode, whatever the column.
		return NavigationTreeNode.class;
	}


	public int getColumnCount()
	{
		// This is the length of the longest row, as computed in the constructor.
		return columnCount;
	}


	public String getColumnName( int columnIndex )
	{
		return COLUMN_NAME;
	}


	public int getRowCount()
	{
		return rowCount;
	}


	public Object getValueAt( int rowIndex, int columnIndex )
	{
		// A row shorter than the column count has no entries past its own length. Indexes beyond
		// getColumnCount(row) - 1 throw ArrayIndexOutOfBoundsException.
		return cellNodes[rowIndex][columnIndex];
	}


	public boolean isCellEditable( int rowIndex, int columnIndex )
	{
		return false;
	}


	public void removeTableModelListener( TableModelListener listener )
	{
		throw new UnsupportedOperationException( getClass().getName()
							 + " - removeTableModelListener : This "
							 + "method is not available" );
	}


	public void setValueAt( Object aValue, int rowIndex, int columnIndex )
	{
		throw new UnsupportedOperationException( getClass().getName()
							 + " - setValueAt : This "
							 + "method is not available" );
	}

/* End Stub Methods */

	private static final String COLUMN_NAME = "";

	private NavigationTreeModel treeModel = null;
	private List selectedNodeList = null;
	private int rowCount = 0;
	private int columnCount = 0;
	private NavigationTreeNode[] treeNodes = null;
	private NavigationTreeNode[][] cellNodes = null;
	private HTTPState state = null;

	public NavigationBarTableModel( NavigationTreeModel aTreeModel, HTTPState aState )
	{
		treeModel = aTreeModel;
		// The state is set before the node lists are built, because every delegate receives it.
		setState( aState );
		buildSelectedAndAvailableNodes();

		// The row count is one plus the number of accepted selected nodes; for example, the root
		// and two enabled selections give three rows.
		rowCount = treeNodes.length;
		cellNodes = new NavigationTreeNode[rowCount][];

		int colCount = 0;

		for ( int i = 0; i < rowCount; i++ )
		{
			colCount = buildRow( i );

			if ( colCount > columnCount )
				columnCount = colCount;
		}
	}


	protected void buildSelectedAndAvailableNodes()
	{
		// Rows always begin with the root; the selected nodes follow in list order.
		List nodeList = getTreeModel().getSelectNodeList();
		List availableNodes = new ArrayList();

		availableNodes.add( getTreeModel().getRoot() );

		NavBarActionDelegate navBarActionDelegate = null;
		NavigationTreeNode currentNode = null;

		for ( Iterator i = nodeList.iterator(); i.hasNext(); )
		{
			currentNode = (NavigationTreeNode)i.next();

			try
			{
				navBarActionDelegate = currentNode.getActionDelegate();
				navBarActionDelegate.setState( getState() );

				if ( navBarActionDelegate.enableable( state.getContextObj() ) )
				{
					availableNodes.add( currentNode );
				}
				else
				{
					// Stops at the first selected node that is not enabled, so later selections
					// add no rows even if they are enabled.
					break;
				}
			}
			catch ( WTException we )
			{
				// A delegate error skips that node and keeps scanning the remaining ones.
				we.printStackTrace();
			}
		}

		try
		{
			Object[] nodeArray = availableNodes.toArray();
			treeNodes = new NavigationTreeNode[nodeArray.length];

			for ( int i = 0; i < nodeArray.length; i++ )
				treeNodes[i] = (NavigationTreeNode)nodeArray[i];
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}


	protected int buildRow( int aRow )
	{
		boolean enableable = false;
		NavigationTreeNode currentNode = null;
		List nodeList = new ArrayList();

		for ( Enumeration e = treeNodes[aRow].children(); e.hasMoreElements(); )
		{
			currentNode = (NavigationTreeNode)e.nextElement();

			try
			{
				NavBarActionDelegate actionDelegate = currentNode.getActionDelegate();
				actionDelegate.setState( getState() );

				enableable = actionDelegate.enableable( state.getContextObj() );

				if ( enableable )
				{
					// Only a final child that is also enabled is marked as last. If the final
					// child is disabled, no node in the row gets the mark.
					if ( !e.hasMoreElements() )
						currentNode.setIsLastNavigationNode( true );

					nodeList.add( currentNode );
				}
			}
			catch ( WTException we )
			{
				we.printStackTrace();
			}
		}

		/* make a filler node to take up that last space to the right */
		NavigationTreeNode fillerNode = new NavigationTreeNode( false );
		// Every row ends with this filler, so each row has at least one cell.
		fillerNode.setIsFillerNode( true );
		nodeList.add( fillerNode );

		try
		{
			Object[] nodeArray = nodeList.toArray();
			cellNodes[aRow] = new NavigationTreeNode[nodeArray.length];

			for ( int i = 0; i < nodeArray.length; i++ )
				cellNodes[aRow][i] = (NavigationTreeNode)nodeArray[i];
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		// The returned length includes the filler node.
		return cellNodes[aRow].length;
	}


	protected NavigationTreeModel getTreeModel()
	{
		return treeModel;
	}


	public void setState( HTTPState aState )
	{
		state = aState;
	}


	public HTTPState getState()
	{
		return state;
	}


	public int getColumnCount( int aRow )
	{
		// This is one row's own length, including its filler; it can be less than
		// getColumnCount().
		return cellNodes[aRow].length;
	}
}

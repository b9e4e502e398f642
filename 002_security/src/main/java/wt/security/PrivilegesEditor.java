/*
 * Shows one Privileges object as an editable Swing table in a pane that scrolls only vertically.
 * Each row is a capability other than NONE. Column 0 holds its localized name, and columns 1 to 3
 * show granted, denied and unset as checkboxes. Edits pass through the inner Model straight to
 * Privileges.setCapability. The Model then fires row events so the table redraws only the rows the
 * change can affect.
 */
package wt.security;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

final class PrivilegesEditor
extends JScrollPane
{
    private static final long serialVersionUID = 1L;

    /**
     * The table starts with JTable's own default model, so the first setPrivileges call always
     * installs a Model. The bundle's base name is resolved against the given locale, which lets
     * the _de, _es and _fr classes be picked by language.
     */
    PrivilegesEditor (Locale locale) {
        super(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        setLocale(locale);
        rb = ResourceBundle.getBundle("wt.security.PrivilegesRB",locale);
        table = new JTable();
        setViewportView(table);
    }

    /**
     * The check is by identity. Passing the Privileges already shown keeps the current model, its
     * listeners and its column widths, while any other object, even an equal one, gets a fresh
     * Model and fresh sizing.
     */
    void setPrivileges (final Privileges privileges) {

        TableModel model = table.getModel();
        if (model instanceof Model) {
            Model pTempModel = (Model)model;
            if (pTempModel.getPrivileges() == privileges) {
		return;
            }
        }

        Model tempModel = new Model(privileges);
        table.setModel(tempModel);
        resetPreferredSizes();
    }

    /**
     * The text column grows to fit its widest rendered name and never shrinks. With a widest name
     * of 100 pixels, its preferred width becomes at least 125 and its minimum at least 102. Each
     * checkbox column gets its header-fitted width plus 2 and is capped there, so extra room goes
     * to the name column.
     */
    private void resetPreferredSizes() {

        TableModel model = table.getModel();
        TableColumnModel tcm = table.getColumnModel();
        for (int col = 0, ncols = tcm.getColumnCount(); col < ncols; ++col) {
            TableColumn tc = tcm.getColumn(col);
            tc.sizeWidthToFit();
            if (String.class.equals(model.getColumnClass(col))) {
                int w = 0;
                for (int r = 0; r < nRows; r++) {
                    Object value = model.getValueAt(r,col);
                    TableCellRenderer renderer = table.getCellRenderer(r,col);
                    Component c = renderer.getTableCellRendererComponent(table,value,false,false,r,col);
                    int w2 = c.getPreferredSize().width;
                    if (w2 > w) {
                        w = w2;
                    }
                }
                int wPref = w + 25;
                if (wPref > tc.getPreferredWidth()) {
                    tc.setPreferredWidth(wPref);
                }
                int wMin = w + 2;
                if (wMin > tc.getMinWidth()) {
                    tc.setMinWidth(wMin);
                }
            }
            else {
                int w = tc.getPreferredWidth() + 2;
                tc.setPreferredWidth(w);
                tc.setMaxWidth(w);
            }
        }
        // Sizing the viewport to the whole table lets the pane ask for enough height to show every
        // row.
        table.setPreferredScrollableViewportSize(table.getPreferredSize());
    }

    /**
     * The Model reads rb and nRows from the enclosing editor and keeps no copy of the capability
     * values, so each getValueAt asks Privileges afresh.
     */
    final class Model
    implements
	TableModel
    {
	Model (Privileges privileges) {
	    this.privileges = privileges;
	}

	Privileges getPrivileges () {
	    return privileges;
	}

	//
	//  TableModel implementation follows.
	//

        public int getRowCount () {
            return nRows;
        }

        public int getColumnCount () {
            return HEADER_RB_KEYS.length;
        }

        public String getColumnName (int c) {
            return rb.getString(HEADER_RB_KEYS[c]);
        }

        public Class getColumnClass (int c) {
            return (c == ALL_CAPABILITY_IDX ? String.class : Boolean.class);
        }

        public boolean isCellEditable (int r, int c) {
            return (c != ALL_CAPABILITY_IDX);
        }

        /**
         * Exactly one of columns 1 to 3 is true in a row, because getStatus yields true, false or
         * null. While the all bit is set, every row shows that bit.
         */
        public Object getValueAt (int r, int c) {
            Capability cap = capabilityRows[r];
            switch (c) {
              case 0:
                return cap.getDisplayName(rb);
              case 1:
                return privileges.granted(cap);
              case 2:
                return privileges.denied(cap);
              case 3:
                Boolean status = privileges.getStatus(cap);
                return status == null;
              default:
                return null;
            }
        }

        /**
         * The column alone picks the new state, and val is never read. Any edit in column 1
         * grants, any edit in column 2 denies, and any edit in column 3 resets the capability to
         * unset.
         */
        public void setValueAt (Object val, int r, int c) {

            Capability pCap = capabilityRows[r];
            boolean helped = pCap == Capability.ALL;
            Boolean bpre = privileges.getStatus(pCap);
            Boolean pAllPre = helped ? bpre : privileges.getStatus(Capability.ALL);
            Boolean tstat;

            switch (c)
            {
                case 1:
                    tstat = true;
                    break;
                case 2:
                    tstat = false;
                    break;
                default:
                    tstat = null;
                    break;
            }

            privileges.setCapability(pCap, tstat);

            // Editing the all row can change what every row shows, since getStatus returns the all
            // bit for every capability while it is set.
            if (helped) {
                fireTableModelEvent(new TableModelEvent(this,0,nRows-1));
            }
            else {
                // Example: all was true, and column 2 is clicked on another row. setCapability
                // then drops the all bit and writes true into every other capability.
                if (pAllPre != null && !pAllPre.equals(tstat)) {

                    /*
                      The first row must be updated if the "all"
                      capability value has changed.
                    */

                    fireTableModelEvent(new TableModelEvent(this,0));
                }

                // The reference test covers null on both sides. Null to null fires nothing, while
                // true to null or null to false fires one update for row r.
                if (bpre != tstat && (bpre == null || !bpre.equals(tstat))) {
                    fireTableModelEvent(new TableModelEvent(this,r));
                }
            }
        }

        private void fireTableModelEvent (TableModelEvent e) {
            pListeners.forEach(listener -> listener.tableChanged(e));
        }

        public void addTableModelListener (TableModelListener l) {
            pListeners.add(l);
        }

        public void removeTableModelListener (TableModelListener l) {
            pListeners.remove(l);
        }

	//
	//  TableModel implementation complete.
	//

	private final Privileges privileges;

        private final ArrayList<TableModelListener> pListeners = new ArrayList(1);
    }

    private final ResourceBundle rb;
    private final JTable table;

    static final Capability capabilityRows[];
    static final int nRows;
    // Resource keys of the capability, grant, deny and unspecified column names
    static final String HEADER_RB_KEYS[] = {
        "127",
        "128",
        "129",
        "130"
    };
    static final int ALL_CAPABILITY_IDX = 0;

    static {
        // Rows are every Capability in declaration order except NONE, which Privileges treats as
        // the complement of ALL. nRows equals the length minus one, which holds only while NONE
        // occurs exactly once.
        Capability caps[] = Capability.values();
        nRows = caps.length-1;
        capabilityRows = new Capability[nRows];
        for (int c = 0, i = 0; c < caps.length; ++c) {
            if (caps[c] != Capability.NONE) {
                capabilityRows[i++] = caps[c];
            }
        }
    }
}

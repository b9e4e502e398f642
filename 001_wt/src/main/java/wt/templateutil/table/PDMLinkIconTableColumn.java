package wt.templateutil.table;

import wt.templateutil.components.PDMLinkIconFirstCellComponent;

/**
 * The first column of a standard HTML table: the icon and text of the row's object, linked to its page.
 */
public class PDMLinkIconTableColumn extends HTMLTableColumn {

    public PDMLinkIconTableColumn(int modelIndex) {
        // A new component per column, shared by all its rows.
        super(modelIndex, new PDMLinkIconFirstCellComponent());
    }
}

package wt.templateutil.table;

import wt.templateutil.components.HTMLComponent;
import wt.templateutil.components.PDMLinkIconFirstNoLinkCellComponent;

/**
 * The first column of a standard HTML table without links: the icon and text of the row's object.
 */
public class PDMLinkIconNoLinkTableColumn extends HTMLTableColumn {

    /**
     * Each column gets its own cell component, reused for every row.
     */
    public PDMLinkIconNoLinkTableColumn(int modelIndex) {
        super(modelIndex, new PDMLinkIconFirstNoLinkCellComponent());
    }

    /**
     * For a first column that writes its cells with another component.
     */
    public PDMLinkIconNoLinkTableColumn(int modelIndex, HTMLComponent cellComponent) {
        super(modelIndex, cellComponent);
    }
}

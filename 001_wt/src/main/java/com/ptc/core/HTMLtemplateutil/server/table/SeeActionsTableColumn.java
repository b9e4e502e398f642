package com.ptc.core.HTMLtemplateutil.server.table;

import wt.templateutil.components.SelectActionHTMLCellComponent;
import wt.templateutil.table.HTMLTableColumn;

/** The "see actions" column of a table: the drop-down list of the actions of the row's object. */
public class SeeActionsTableColumn extends HTMLTableColumn {

    public SeeActionsTableColumn() {
        setCellComponent(new SelectActionHTMLCellComponent());
        // One cell component draws the action list in every row; the identifier names the column.
        setIdentifier("see actions");
    }
}

package wt.templateutil.table;

import wt.templateutil.components.TreeCellComponent;

/**
 * The first column of a tree table: the row's object indented by its depth.
 */
public class TreeTableColumn extends HTMLTableColumn {

    /**
     * The model column index; its cells are drawn by a TreeCellComponent.
     */
    public TreeTableColumn(int modelIndex) {
        super(modelIndex, new TreeCellComponent());
    }
}

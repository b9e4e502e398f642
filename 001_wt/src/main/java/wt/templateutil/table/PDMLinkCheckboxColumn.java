package wt.templateutil.table;


/**
 * The checkbox column of a standard HTML table (its cell component is set by the table).
 */
public class PDMLinkCheckboxColumn extends HTMLTableColumn {

    public PDMLinkCheckboxColumn(int modelIndex) {
        super(modelIndex);
        // This is the name HTMLTable.addColumn() gives the checkbox model column, so
        // getColumnIndex("checkBox") finds this column.
        setIdentifier("checkBox");
    }
}

package com.hw.commons.db.datatable;

/**
 * A table of typed columns; the cells live in the columns, by row index.
 */
public class DataTable {

	public final DataColumnCollection columns = new DataColumnCollection();
	/**
	 * Passing this lets each new row reach the columns that hold its cells.
	 */
	public final DataRowCollection rows = new DataRowCollection(this);
}

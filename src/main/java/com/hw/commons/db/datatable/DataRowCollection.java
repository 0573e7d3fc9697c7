package com.hw.commons.db.datatable;

import java.util.ArrayList;

/**
 * The rows of a DataTable, in order.
 */
public class DataRowCollection extends ArrayList<DataRow> {

	private static final long serialVersionUID = 1L;

	private final DataTable table;

	public DataRowCollection(DataTable table) {
		this.table = table;
	}

	/** Adds an empty row to the table and returns it. */
	public DataRow newRow() {
		// The index is the count before adding, so the third row gets 2.
		DataRow row = new DataRow(table, size());
		add(row);
		return row;
	}
}

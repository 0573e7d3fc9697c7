package com.hw.commons.db.datatable;

/**
 * A row of a DataTable; it reads and writes its cells through the table's columns.
 */
public class DataRow {

	private final DataTable table;
	private final int index;

	public DataRow(DataTable table, int index) {
		this.table = table;
		this.index = index;
	}

	/**
	 * A column position out of range throws IndexOutOfBoundsException from the table's list.
	 */
	public DataColumn getColumn(int column) {
		return table.columns.get(column);
	}

	public Object getValue(int column) {
		return getColumn(column).getValue(index);
	}

	public void setValue(int column, Object value) {
		getColumn(column).setValue(index, value);
	}
}

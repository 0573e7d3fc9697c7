package com.hw.commons.db.datatable;

import com.hw.commons.db.DBDataType;

import java.util.ArrayList;

/**
 * The columns of a DataTable, in order.
 */
public class DataColumnCollection extends ArrayList<DataColumn> {

	private static final long serialVersionUID = 1L;

	/**
	 * Appends only; a repeated name is not checked.
	 */
	public void add(String name, DBDataType dataType) {
		add(new DataColumn(name, dataType));
	}
}

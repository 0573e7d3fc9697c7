package com.hw.commons.db.datatable;

import com.hw.commons.db.DBDataType;

import java.util.HashMap;
import java.util.Map;

/**
 * A column of a DataTable; it holds the column's cell of each row, by row index.
 */
public class DataColumn {

	private final String name;
	private final DBDataType dataType;
	/**
	 * Keyed by row index: an index never set reads as null, and indexes need not be contiguous.
	 */
	private final Map<Integer, Object> values = new HashMap<>();

	public DataColumn(String name, DBDataType dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	public DBDataType getDataType() {
		return dataType;
	}

	public Object getValue(int rowIndex) {
		return values.get(rowIndex);
	}

	public void setValue(int rowIndex, Object value) {
		values.put(rowIndex, value);
	}
}

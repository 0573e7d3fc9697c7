package com.hw.hadoop.cassandra.utils;

import static com.datastax.driver.core.DataType.bigint;
import static com.datastax.driver.core.DataType.blob;
import static com.datastax.driver.core.DataType.cboolean;
import static com.datastax.driver.core.DataType.cdouble;
import static com.datastax.driver.core.DataType.cfloat;
import static com.datastax.driver.core.DataType.cint;
import static com.datastax.driver.core.DataType.counter;
import static com.datastax.driver.core.DataType.text;
import static com.datastax.driver.core.DataType.timestamp;
import static com.datastax.driver.core.DataType.varchar;

import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.hw.commons.db.DBDataType;
import com.hw.commons.db.datatable.DataRow;
import com.hw.commons.db.datatable.DataTable;
import com.hw.commons.lang.type.TDateTime;

import java.util.Date;
import java.util.List;

/**
 * Converts driver result sets into DataTable objects or a JSON string, using upper-case column
 * names.
 */
public class CassandraTools {

	/**
	 * ResultSet转DataTable
	 *
	 * @param rs
	 * @return
	 */
	public static DataTable resultSetToDataTable(ResultSet rs) {
		if (rs != null) {
			DataTable dt = new DataTable();
			// The first row is read separately to get the column definitions; the for-each loop
			// then continues from the second row.
			Row rowOne = rs.one();
			if (rowOne != null) {
				ColumnDefinitions def = rowOne.getColumnDefinitions();
				for (int i = 0; i < def.size(); i++) {
					dt.columns.add(def.getName(i).toUpperCase(),
							convertToDBDataType(def.getType(i)));
				}

				addDataRow(dt, rowOne);
				for (Row row : rs) {
					addDataRow(dt, row);
				}
				return dt;
			} else {
				// An empty result gives a table with no columns, while a null result set gives
				// null.
				return dt;
			}
		} else {
			return null;
		}
	}

	private static void addDataRow(DataTable dt, Row row) {
		DataRow dr = dt.rows.newRow();
		for (int j = 0; j < dt.columns.size(); j++) {
			// Timestamps are stored as TDateTime built from epoch milliseconds.
			if (dr.getColumn(j).getDataType().equals(DBDataType.DateTime)) {
				if (row.getTimestamp(j) != null)
					dr.setValue(j, new TDateTime(row.getTimestamp(j).getTime()));
				else
					dr.setValue(j, null);
			} else if (dr.getColumn(j).getDataType().equals(DBDataType.Bytes)) {
				// Blob values are not copied; each cell holds the text "byte[]" instead.
				dr.setValue(j, "byte[]");
			} else {
				dr.setValue(j, row.getObject(j));
			}
		}
	}

	/**
	 * List<Row>转DataTable
	 *
	 * @param rows
	 * @return
	 */
	@Deprecated
	public static DataTable listRowToDataTable(List<Row> rows) {
		// An empty list gives null, unlike resultSetToDataTable, which gives an empty table.
		if (rows.size() > 0) {
			DataTable dt = new DataTable();
			ColumnDefinitions def = rows.get(0).getColumnDefinitions();
			for (int i = 0; i < def.size(); i++) {
				dt.columns.add(def.getName(i).toUpperCase(),
						convertToDBDataType(def.getType(i)));
			}

			for (int i = 0; i < rows.size(); i++) {
				DataRow dr = dt.rows.newRow();
				for (int j = 0; j < dt.columns.size(); j++) {
					if (dt.columns.get(j).getDataType()
							.equals(DBDataType.DateTime)) {
						if (rows.get(i).getTimestamp(j) != null)
							dr.getColumn(j).setValue(
									i,
									new TDateTime(rows.get(i).getTimestamp(j)
											.getTime()));
						else
							dr.getColumn(j).setValue(i, null);
					} else if (dt.columns.get(j).getDataType()
							.equals(DBDataType.Bytes)) {
						dr.getColumn(j).setValue(i, "byte[]");
					} else {
						dr.getColumn(j).setValue(i, rows.get(i).getObject(j));
					}
				}
			}
			return dt;
		} else {
			return null;
		}
	}

	/**
	 * ResultSet转Json
	 *
	 * @param rs
	 * @return
	 */
	public static String resultSetToJson(ResultSet rs) {
		// all() reads every remaining page into memory, and a result set that is already used up
		// gives "".
		List<Row> rows = rs.all();
		if (rows.size() > 0) {
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append("{\"Name\":\"ResultSet\",");
			// ResultValue holds the row count.
			sBuilder.append("\"ResultValue\":" + rows.size() + ",");
			ColumnDefinitions def = rows.get(0).getColumnDefinitions();
			sBuilder.append("\"FieldName\":[");
			for (int i = 0; i < def.size(); i++) {
				if (i > 0) {
					sBuilder.append(",");
				}
				sBuilder.append("\"" + def.getName(i).toUpperCase() + "\"");
			}
			sBuilder.append("],");
			sBuilder.append("\"FieldType\":[");
			for (int i = 0; i < def.size(); i++) {
				if (i > 0) {
					sBuilder.append(",");
				}
				sBuilder.append("\""
						+ convertToDBDataType(def.getType(i)) + "\"");
			}
			sBuilder.append("],");
			sBuilder.append("\"Rows\":[");
			for (int n = 0; n < rows.size(); n++) {
				sBuilder.append("[");
				for (int j = 0; j < def.size(); j++) {
					if (j > 0) {
						sBuilder.append(",");
					}
					sBuilder.append(toJSON(def.getType(j), rows.get(n)
							.getObject(j)));
				}
				// Only the last row is written without a trailing comma, so the Rows array stays
				// valid JSON.
				if (n < rows.size() - 1) {
					sBuilder.append("],");
				} else {
					sBuilder.append("]");
				}
			}
			sBuilder.append("]}");
			return sBuilder.toString();
		} else {
			return "";
		}
	}

	/**
	 * Text is escaped for backslash, single quote (as \u0027), double quote, carriage return, line
	 * feed and tab; other control characters are left as they are.
	 */
	private static String toJSON(DataType dataType, Object value) {
		if (value == null)
			return "null";
		else if (dataType.equals(varchar()) || dataType.equals(text()))
			return "\""
					+ value.toString().replace("\\", "\\\\").replace("'", "\\u0027")
							.replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n")
							.replace("\t", "\\t") + "\"";
		else if (dataType.equals(cboolean()))
			return value.toString().toLowerCase();
		else if (dataType.equals(cint()) || dataType.equals(bigint())
				|| dataType.equals(counter()))
			return value.toString();
		else if (dataType.equals(cdouble()) || dataType.equals(cfloat())
				|| dataType.equals(DataType.decimal()))
			return value.toString();
		else if (dataType.equals(timestamp()) && !value.equals(""))
			return "\""
					+ new TDateTime(((Date) value).getTime())
							.toString("yyyy-MM-dd HH:mm:ss") + "\"";
		// Other types give null, which is appended as the literal text null.
		return null;
	}

	/**
	 * DataType转DBDataType
	 *
	 * @param dataType
	 * @return
	 */
	public static DBDataType convertToDBDataType(DataType dataType) {
		// bigint and counter map to Int32 even though they hold 64-bit values.
		if (dataType.equals(varchar()) || dataType.equals(text()))
			return DBDataType.String;
		else if (dataType.equals(cint()) || dataType.equals(bigint())
				|| dataType.equals(counter()))
			return DBDataType.Int32;
		else if (dataType.equals(cboolean()))
			return DBDataType.Boolean;
		else if (dataType.equals(cdouble()) || dataType.equals(cfloat()))
			return DBDataType.Double;
		else if (dataType.equals(timestamp()))
			return DBDataType.DateTime;
		else if (dataType.equals(blob()))
			return DBDataType.Bytes;
		else if (dataType.equals(DataType.decimal()))
			return DBDataType.Decimal;
		// Any type without a mapping, such as uuid or collections, becomes Null.
		return DBDataType.Null;
	}

}

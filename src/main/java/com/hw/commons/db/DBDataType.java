package com.hw.commons.db;

/**
 * Column types of a DataTable; the name of a constant is its text, as written into JSON.
 */
public enum DBDataType {
	/**
	 * Renaming a constant changes every JSON document that names its type.
	 */
	String, Int32, Boolean, Double, DateTime, Bytes, Decimal, Null
}

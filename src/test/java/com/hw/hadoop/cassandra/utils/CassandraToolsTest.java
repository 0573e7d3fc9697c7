package com.hw.hadoop.cassandra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hw.commons.db.DBDataType;
import com.hw.commons.db.datatable.DataTable;
import com.hw.commons.lang.type.TDateTime;
import com.hw.hadoop.cassandra.client.CassandraClient;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Converts result sets that the Cassandra server on 127.0.0.1:9042 returns. */
public class CassandraToolsTest {

	private static final String SELECT = "SELECT id, name, big, flag, ratio, at, data, amount, uid"
			+ " FROM tools_test.typed WHERE k = 0";
	private static final long AT = 1700000000000L;
	private static final String TEXT = "say \"hi\" \\ it's\r\n\tthere";
	private static final UUID UID = UUID.randomUUID();
	private static CassandraClient client;

	@BeforeClass
	public static void writeRows() {
		client = new CassandraClient(new String[] { "127.0.0.1" }, null, "");
		client.createKeySpace("tools_test", 1);
		client.execute("DROP TABLE IF EXISTS tools_test.typed");
		client.execute("CREATE TABLE tools_test.typed (k int, id int, name text, big bigint, flag boolean,"
				+ " ratio double, at timestamp, data blob, amount decimal, uid uuid, PRIMARY KEY (k, id))");
		String insert = "INSERT INTO tools_test.typed (k, id, name, big, flag, ratio, at, data, amount, uid)"
				+ " VALUES (0, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		client.execute(insert, new Object[] { 1, TEXT, 5000000000L, true, 1.5, new Date(AT),
				ByteBuffer.wrap(new byte[] { 1, 2 }), new BigDecimal("12.34"), UID });
		client.execute(insert, new Object[] { 2, "plain", 7L, false, 0.25, null, null, new BigDecimal("0.5"), null });
	}

	@AfterClass
	public static void disconnect() {
		client.close();
	}

	private static void assertRowsWritten(DataTable dt) {
		String[] names = { "ID", "NAME", "BIG", "FLAG", "RATIO", "AT", "DATA", "AMOUNT", "UID" };
		DBDataType[] types = { DBDataType.Int32, DBDataType.String, DBDataType.Int32, DBDataType.Boolean,
				DBDataType.Double, DBDataType.DateTime, DBDataType.Bytes, DBDataType.Decimal, DBDataType.Null };
		Object[][] cells = {
				{ 1, TEXT, 5000000000L, true, 1.5, new Date(AT), "byte[]", new BigDecimal("12.34"), UID },
				{ 2, "plain", 7L, false, 0.25, null, "byte[]", new BigDecimal("0.5"), null } };
		assertEquals(names.length, dt.columns.size());
		for (int j = 0; j < names.length; j++) {
			assertEquals(names[j], dt.columns.get(j).getName());
			assertEquals(types[j], dt.columns.get(j).getDataType());
		}
		assertEquals(cells.length, dt.rows.size());
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < names.length; j++) {
				assertEquals(cells[i][j], dt.rows.get(i).getValue(j));
			}
		}
		assertTrue(dt.rows.get(0).getValue(5) instanceof TDateTime);
	}

	@Test
	public void resultSetToDataTableKeepsEveryRowAndType() {
		assertRowsWritten(CassandraTools.resultSetToDataTable(client.getData(SELECT)));
		assertEquals(0, CassandraTools.resultSetToDataTable(client.getData(SELECT + " AND id = 9")).columns.size());
		assertNull(CassandraTools.resultSetToDataTable(null));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void listRowToDataTableKeepsEveryRowAndType() {
		assertRowsWritten(CassandraTools.listRowToDataTable(client.getData(SELECT).all()));
		assertNull(CassandraTools.listRowToDataTable(Collections.emptyList()));
	}

	@Test
	public void resultSetToJsonWritesEveryRow() {
		String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(AT));
		assertEquals("{\"Name\":\"ResultSet\",\"ResultValue\":2,"
				+ "\"FieldName\":[\"ID\",\"NAME\",\"BIG\",\"FLAG\",\"RATIO\",\"AT\",\"DATA\",\"AMOUNT\",\"UID\"],"
				+ "\"FieldType\":[\"Int32\",\"String\",\"Int32\",\"Boolean\",\"Double\",\"DateTime\",\"Bytes\","
				+ "\"Decimal\",\"Null\"],\"Rows\":["
				+ "[1,\"say \\\"hi\\\" \\\\ it\\u0027s\\r\\n\\tthere\",5000000000,true,1.5,\"" + at + "\",null,12.34,null],"
				+ "[2,\"plain\",7,false,0.25,null,null,0.5,null]]}",
				CassandraTools.resultSetToJson(client.getData(SELECT)));
		assertEquals("", CassandraTools.resultSetToJson(client.getData(SELECT + " AND id = 9")));
	}
}

/*
 * Integration tests that run CassandraClient against a live local server and check results by
 * reading them back. Setup drops and recreates two keyspaces, one with replication factor 1 and
 * one made with the single-argument createKeySpace, which the tests expect to give factor 3. It
 * then opens one shared static client bound to the test keyspace. Each test creates its own table
 * with plain CREATE TABLE, so the fresh keyspace from setup is needed for reruns to succeed. The
 * shared client is closed once after all tests.
 */
package com.hw.hadoop.cassandra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.datastax.driver.core.PagingState;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.exceptions.InvalidQueryException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs every operation of CassandraClient against the Cassandra server on 127.0.0.1:9042. */
public class CassandraClientTest {

	private static final String[] HOST = { "127.0.0.1" };
	private static final String KEYSPACE = "client_test";
	private static CassandraClient client;

	@BeforeClass
	public static void connect() {
		// A separate client with an empty keyspace name does the dropping and creating, since the
		// test keyspace may not exist yet when it connects.
		CassandraClient admin = new CassandraClient(HOST, null, "");
		admin.execute("DROP KEYSPACE IF EXISTS " + KEYSPACE);
		admin.execute("DROP KEYSPACE IF EXISTS " + KEYSPACE + "_rf3");
		admin.createKeySpace(KEYSPACE, 1);
		admin.createKeySpace(KEYSPACE + "_rf3");
		admin.close();
		// Naming the keyspace here lets the tests use unqualified table names such as items and
		// batched.
		client = new CassandraClient(HOST, new int[] { 9042 }, KEYSPACE);
	}

	@AfterClass
	public static void disconnect() {
		client.close();
	}

	@Test
	public void createKeySpaceSetsTheReplicationFactor() {
		assertEquals("1", replicationFactor(KEYSPACE));
		assertEquals("3", replicationFactor(KEYSPACE + "_rf3"));
	}

	private static String replicationFactor(String keySpace) {
		Row row = client.getData("SELECT replication FROM system_schema.keyspaces WHERE keyspace_name = ?",
				new Object[] { keySpace }).one();
		// The replication column is a map of text to text, so the factor comes back as the string
		// "1" or "3", not a number.
		return row.getMap(0, String.class, String.class).get("replication_factor");
	}

	@Test
	public void executeAndGetDataWriteAndReadRows() {
		client.execute("CREATE TABLE items (id int PRIMARY KEY, name text)");
		assertTrue(client.execute("INSERT INTO items (id, name) VALUES (1, 'one')"));
		assertTrue(client.execute("INSERT INTO items (id, name) VALUES (?, ?)", new Object[] { 2, "two" }));
		assertEquals("one", client.getData("SELECT name FROM items WHERE id = 1").one().getString(0));
		assertEquals("two", client.getData("SELECT name FROM items WHERE id = ?", new Object[] { 2 }).one()
				.getString(0));
		assertEquals(2, client.getData("SELECT * FROM items").all().size());
		// The statement must throw; fail is reached only if execute returns normally.
		try {
			client.execute("INSERT INTO no_such_table (id) VALUES (1)");
			fail("the server must refuse a statement on a missing table");
		} catch (InvalidQueryException expected) {
		}
	}

	@Test
	public void batchExecuteWritesEveryRow() {
		client.execute("CREATE TABLE batched (id int PRIMARY KEY, name text)");
		client.batchExecute("INSERT INTO batched (id, name) VALUES (?, ?)",
				Arrays.asList(new Object[] { 1, "a" }, new Object[] { 2, "b" }, new Object[] { 3, "c" }));
		Map<Integer, String> names = new HashMap<>();
		for (Row row : client.getData("SELECT id, name FROM batched").all()) {
			names.put(row.getInt(0), row.getString(1));
		}
		Map<Integer, String> expected = new HashMap<>();
		expected.put(1, "a");
		expected.put(2, "b");
		expected.put(3, "c");
		assertEquals(expected, names);
	}

	@Test
	public void getPageDataVisitsEveryRowOnce() {
		// All rows share partition k = 0 with id as clustering key, so they return in id order 0
		// to 4, which makes the ordered List comparison valid.
		client.execute("CREATE TABLE paged (k int, id int, PRIMARY KEY (k, id))");
		for (int i = 0; i < 5; i++) {
			client.execute("INSERT INTO paged (k, id) VALUES (0, ?)", new Object[] { i });
		}
		List<Integer> all = Arrays.asList(0, 1, 2, 3, 4);
		assertEquals(all, readPages("SELECT id FROM paged", null));
		assertEquals(all, readPages("SELECT id FROM paged WHERE k = ?", new Object[] { 0 }));
	}

	/** Follows the paging state to the end; each page must hold at most two rows. */
	private static List<Integer> readPages(String cql, Object[] params) {
		List<Integer> ids = new ArrayList<>();
		PagingState state = null;
		// A null state starts at the first row; with page size 2, five rows arrive as pages of 2,
		// 2 and 1. Reading only getAvailableWithoutFetching rows keeps the driver from fetching
		// the next page on its own.
		do {
			Map<String, Object> page = params == null ? client.getPageData(cql, 2, state)
					: client.getPageData(cql, params, 2, state);
			ResultSet rs = (ResultSet) page.get("resultSet");
			int rows = rs.getAvailableWithoutFetching();
			assertTrue(rows <= 2);
			for (int i = 0; i < rows; i++) {
				ids.add(rs.one().getInt(0));
			}
			state = (PagingState) page.get("pagingState");
		} while (state != null);
		return ids;
	}

	@Test
	public void getNewIdCountsOnePerUpperCaseTableName() throws Exception {
		// Loads the schema from the resources file and runs each statement separated by ';',
		// skipping the blank text after the last one.
		String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/w_dbmanage.cql")),
				StandardCharsets.UTF_8);
		for (String statement : schema.split(";")) {
			if (!statement.trim().isEmpty()) {
				client.execute(statement);
			}
		}
		int first = client.getNewID("users");
		assertTrue(first > 0);
		// "USERS" and "users" draw from one counter, so consecutive calls must give consecutive
		// ids whatever the case of the name.
		assertEquals(first + 1, client.getNewID("USERS"));
		assertEquals(first + 2, client.getNewID("users"));

		// Both threads add to this set at once, so it is synchronized; 400 distinct ids from 2 ×
		// 200 calls means no id was handed out twice.
		Set<Integer> ids = Collections.synchronizedSet(new HashSet<Integer>());
		Runnable caller = () -> {
			for (int i = 0; i < 200; i++) {
				ids.add(client.getNewID("orders"));
			}
		};
		Thread other = new Thread(caller);
		other.start();
		caller.run();
		other.join();
		assertEquals("two callers at once got the same id", 400, ids.size());
	}

	@Test
	public void everyCallAfterCloseRebuildsTheClient() {
		client.execute("CREATE TABLE reopened (k int, id int, PRIMARY KEY (k, id))");
		// After close, the next call must reconnect by itself rather than fail.
		client.close();
		client.execute("INSERT INTO reopened (k, id) VALUES (0, 1)");
		client.execute("INSERT INTO reopened (k, id) VALUES (0, 2)");
		client.close();
		assertEquals(2, client.getData("SELECT * FROM reopened").all().size());
		Map<String, Object> page = client.getPageData("SELECT id FROM reopened", 1, null);
		client.close();
		// A paging state taken before close must still work on the rebuilt connection; with page
		// size 1 the second page holds id 2.
		page = client.getPageData("SELECT id FROM reopened", 1, (PagingState) page.get("pagingState"));
		assertEquals(2, ((ResultSet) page.get("resultSet")).one().getInt(0));
		client.close();
		assertEquals(1, ((ResultSet) client.getPageData("SELECT id FROM reopened", 1, null).get("resultSet"))
				.one().getInt(0));
	}

	@Test
	public void theConsistencyLevelReachesTheServer() {
		client.execute("CREATE TABLE levels (id int PRIMARY KEY)");
		for (String level : new String[] { "one", "ALL" }) {
			// The level is given in either case, "one" or "ALL", and try-with-resources closes
			// each client after use.
			try (CassandraClient levelled = new CassandraClient(HOST, null, KEYSPACE, "", "", level)) {
				levelled.execute("INSERT INTO levels (id) VALUES (1)");
				assertEquals(1, levelled.getData("SELECT id FROM levels").one().getInt(0));
			}
		}
		// At ANY the insert succeeds, but the server rejects the read, and its error message names
		// the level ANY.
		try (CassandraClient any = new CassandraClient(HOST, null, KEYSPACE, "", "", "any")) {
			any.execute("INSERT INTO levels (id) VALUES (2)");
			any.getData("SELECT id FROM levels");
			fail("the server must refuse a read at ANY");
		} catch (InvalidQueryException expected) {
			assertTrue(expected.getMessage().contains("ANY"));
		}
	}
}

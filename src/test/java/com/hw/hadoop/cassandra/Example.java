package com.hw.hadoop.cassandra;

import com.hw.hadoop.cassandra.client.CassandraClient;
import com.hw.hadoop.cassandra.utils.CassandraTools;

import java.util.Arrays;

/**
 * Writes a few rows to the Cassandra server on the hosts given as arguments and prints them as JSON.
 */
public class Example {

	public static void main(String[] args) {
		// The third argument is the keyspace; it is empty here, so every table is written as
		// example.users.
		CassandraClient client = new CassandraClient(args, null, "");
		// Replication factor 1, enough for a single node.
		client.createKeySpace("example", 1);
		client.execute("CREATE TABLE IF NOT EXISTS example.users (id int PRIMARY KEY, name text)");
		String insert = "INSERT INTO example.users (id, name) VALUES (?, ?)";
		client.execute(insert, new Object[] { 1, "Ann" });
		client.batchExecute(insert, Arrays.asList(new Object[] { 2, "Bob" }, new Object[] { 3, "Cid" }));
		System.out.println(CassandraTools.resultSetToJson(client.getData("SELECT id, name FROM example.users")));
		client.close();
	}
}

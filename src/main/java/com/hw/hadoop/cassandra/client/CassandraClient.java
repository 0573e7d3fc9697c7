/*
 * Wraps one DataStax driver Cluster and Session that every method shares; the constructors store
 * the connection settings and call init to build both. Each query method first checks whether the
 * cluster is closed and, if so, runs init again, so a client keeps working after close. Plain CQL
 * strings run as given. Calls with parameters prepare the CQL on every call and bind the array.
 * Paged reads return the driver's paging state, which the caller passes to the next call to
 * continue.
 */
package com.hw.hadoop.cassandra.client;

import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.HostDistance;
import com.datastax.driver.core.PagingState;
import com.datastax.driver.core.PoolingOptions;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ProtocolOptions;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.policies.ConstantReconnectionPolicy;
import com.datastax.driver.core.policies.DefaultRetryPolicy;

import java.io.Closeable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CassandraClient implements Closeable {

	/** 服务器地址 */
	private String[] mServers;
	/** 端口 */
	private int[] mPorts;
	/** 数据库keyspace */
	private String mKeySpace;
	/** 用户名 */
	private String userName;
	/** 密码 */
	private String password;
	/**
	 * Compared case-insensitively with one, any and all; any other value, including empty or null,
	 * selects QUORUM.
	 */
	private String consistencyLevel;

	private Cluster cluster;
	private Session session;

	/**
	 * Empty user name and password mean init adds no credentials.
	 */
	public CassandraClient(String[] servers, int[] ports, String keySpace) {
		this(servers, ports, keySpace, "", "");
	}

	public CassandraClient(String[] servers, int[] ports, String keySpace,
			String userName, String password) {
		this(servers, ports, keySpace, userName, password, "");
	}

	/**
	 * servers must be non-null; a given ports array must have at least one entry per server,
	 * because init indexes it by server position.
	 */
	public CassandraClient(String[] servers, int[] ports, String keySpace,
			String userName, String password, String consistencyLevel) {
		this.mServers = servers;
		this.mPorts = ports;
		this.mKeySpace = keySpace;
		this.userName = userName;
		this.password = password;
		this.consistencyLevel = consistencyLevel;
		// With no ports, every server gets the driver's default native port.
		if (mPorts == null) {
			mPorts = new int[mServers.length];
			for (int i = 0; i < mServers.length; i++) {
				mPorts[i] = ProtocolOptions.DEFAULT_PORT;
			}
		}
		// The connection is opened here, so building a client already contacts the cluster.
		init();
	}

	private void init() {

		Cluster.Builder builder = Cluster.builder();
		PoolingOptions poolingOptions = new PoolingOptions();
		// Each local host gets 2 to 4 connections, each carrying at most 32 requests at once.
		poolingOptions.setMaxRequestsPerConnection(HostDistance.LOCAL, 32);
		poolingOptions.setCoreConnectionsPerHost(HostDistance.LOCAL, 2)
				.setMaxConnectionsPerHost(HostDistance.LOCAL, 4);
		builder = builder.withPoolingOptions(poolingOptions);
		for (int i = 0; i < mServers.length; i++) {
			// Credentials are added only when both values are non-empty; both must be non-null or
			// equals fails.
			if (!userName.equals("") && !password.equals(""))
				builder = builder.addContactPoint(mServers[i])
						.withPort(mPorts[i]).withCredentials(userName, password);
			else
				builder = builder.addContactPoint(mServers[i]).withPort(
						mPorts[i]);
		}
		QueryOptions queryOptions = new QueryOptions();
		if (consistencyLevel != null
				&& consistencyLevel.toLowerCase().equals("one"))
			queryOptions.setConsistencyLevel(ConsistencyLevel.ONE);
		else if (consistencyLevel != null
				&& consistencyLevel.toLowerCase().equals("any"))
			queryOptions.setConsistencyLevel(ConsistencyLevel.ANY);
		else if (consistencyLevel != null
				&& consistencyLevel.toLowerCase().equals("all"))
			queryOptions.setConsistencyLevel(ConsistencyLevel.ALL);
		else
			queryOptions.setConsistencyLevel(ConsistencyLevel.QUORUM);
		builder = builder.withQueryOptions(queryOptions);

		builder = builder.withRetryPolicy(DefaultRetryPolicy.INSTANCE);
		// A lost host is retried at a fixed 500 ms interval.
		builder = builder
				.withReconnectionPolicy(new ConstantReconnectionPolicy(500L));
		this.cluster = builder.build();
		// With no keyspace the session is unbound, so CQL must qualify table names, as getNewID
		// does.
		if (mKeySpace != null && !mKeySpace.equals(""))
			this.session = this.cluster.connect(mKeySpace);
		else
			this.session = this.cluster.connect();
	}

	/**
	 * 创建Keyspace
	 *
	 * @param keySpaceName
	 *            keyspace
	 * @return
	 */
	public boolean createKeySpace(String keySpaceName) {
		// Uses a replication factor of 3.
		return createKeySpace(keySpaceName, 3);
	}

	/**
	 * 创建Keyspace
	 *
	 * @param keySpaceName
	 *            keyspace名称
	 * @param replicationFactor
	 *            表副本数
	 * @return
	 */
	public boolean createKeySpace(String keySpaceName, int replicationFactor) {
		// The name is joined into the CQL text as is, so it must be a valid identifier.
		String cql = "CREATE KEYSPACE IF NOT EXISTS " + keySpaceName
				+ " WITH REPLICATION={'class':'SimpleStrategy', 'replication_factor':"
				+ replicationFactor + " };";
		return execute(cql);
	}

	/**
	 * 获取数据
	 *
	 * @param cql
	 *            语句
	 * @return
	 */
	public ResultSet getData(String cql) {
		// A closed cluster means close ran; init builds a new cluster and session instead of
		// failing.
		if (this.cluster.isClosed()) {
			init();
		}
		return this.session.execute(cql);
	}

	/**
	 * 获取数据
	 *
	 * @param cql
	 *            语句
	 * @param params
	 *            参数
	 * @return
	 */
	public ResultSet getData(String cql, Object[] params) {
		if (this.cluster.isClosed()) {
			init();
		}
		// Preparing on every call costs a round trip to the server before the execute.
		PreparedStatement ps = this.session.prepare(cql);
		return this.session.execute(ps.bind(params));
	}

	/**
	 * 执行语句
	 *
	 * @param cql
	 *            语句
	 * @return
	 */
	public boolean execute(String cql) {
		if (this.cluster.isClosed()) {
			init();
		}
		this.session.execute(cql);
		// The result is always true; a failed statement surfaces as a driver exception.
		return true;
	}

	/**
	 * 执行语句
	 *
	 * @param cql
	 *            语句
	 * @param params
	 *            参数
	 * @return
	 */
	public boolean execute(String cql, Object[] params) {
		if (this.cluster.isClosed()) {
			init();
		}
		PreparedStatement ps = this.session.prepare(cql);
		this.session.execute(ps.bind(params));
		return true;
	}

	/**
	 * 批量更新
	 *
	 * @param cql
	 *            语句
	 * @param params
	 *            参数
	 * @return 执行完成返回true
	 */
	public boolean batchExecute(String cql, List<Object[]> params) {
		if (this.cluster.isClosed()) {
			init();
		}
		// Every bound row is sent in one batch request, so all parameter arrays must fit the same
		// prepared CQL.
		BatchStatement batch = new BatchStatement();
		PreparedStatement ps = this.session.prepare(cql);
		for (int i = 0; i < params.size(); i++) {
			batch.add(ps.bind(params.get(i)));
		}
		this.session.execute(batch);
		batch.clear();
		return true;
	}

	/**
	 * 关闭连接
	 */
	public void close() {
		// Errors while closing are ignored; any later query reopens the connection through init.
		try {
			if (this.session != null)
				this.session.close();
			if (this.cluster != null)
				this.cluster.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * 获得自增ID
	 *
	 * @param tableName
	 *            表名(不包含keyspace)
	 * @return
	 */
	public synchronized int getNewID(String tableName) {
		// The increment and the read are two statements, so only callers sharing this client are
		// kept from reading the same value; the sequence table must already hold a row for the
		// table name in upper case.
		String cql = "update w_dbmanage.sequence set current_value=current_value+1 where tablename=?";
		execute(cql, new Object[] { tableName.toUpperCase() });

		cql = "select current_value from w_dbmanage.sequence where tablename=?";
		ResultSet resultSet = getData(cql, new Object[] { tableName.toUpperCase() });
		List<Row> rows = resultSet.all();
		if (rows.size() > 0) {
			// Reading through toString accepts int, bigint or counter columns; a value beyond the
			// int range makes parseInt throw.
			return Integer.parseInt(rows.get(0).getObject(0).toString());
		}
		return -1;
	}

	/**
	 * 分页查询
	 *
	 * @param cql
	 *            语句
	 * @param pageSize
	 *            行数
	 * @param pagingState
	 *            分页状态对象
	 * @return
	 */
	public Map<String, Object> getPageData(String cql, int pageSize,
			PagingState pagingState) {
		// A null params array gives a statement with no bound values.
		return getPageData(cql, null, pageSize, pagingState);
	}

	/**
	 * 分页查询
	 *
	 * @param cql
	 *            语句
	 * @param params
	 *            参数
	 * @param pageSize
	 *            行数
	 * @param pagingState
	 *            分页状态对象
	 * @return
	 */
	public Map<String, Object> getPageData(String cql, Object[] params,
			int pageSize, PagingState pagingState) {
		if (this.cluster.isClosed()) {
			init();
		}
		Map<String, Object> result = new HashMap<>(2);
		// The statement is not prepared; params fill the ? markers by position.
		Statement st = new SimpleStatement(cql, params);
		// The fetch size caps the rows per page; iterating the result set past that count makes
		// the driver fetch further pages.
		st.setFetchSize(pageSize);
		if (pagingState != null) {
			st.setPagingState(pagingState);
		}
		ResultSet rs = session.execute(st);
		// A null paging state here means no further page; the map holds the keys pagingState and
		// resultSet.
		result.put("pagingState", rs.getExecutionInfo().getPagingState());
		result.put("resultSet", rs);
		return result;
	}

}

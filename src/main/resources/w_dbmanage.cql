-- The counter table that CassandraClient.getNewID reads and writes. Replication factor 1 suits one
-- node: raise it on a cluster.
CREATE KEYSPACE IF NOT EXISTS w_dbmanage WITH REPLICATION = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE TABLE IF NOT EXISTS w_dbmanage.sequence (tablename text PRIMARY KEY, current_value counter);

/*
 * Keeps one JDBC connection per thread. A begin method opens the connection from the jdbc_*
 * settings and stores it, and the query methods run Commons DbUtils statements on whatever
 * connection the calling thread holds. finishNoTransaction, commitTransaction or
 * rollbackTransaction then closes the connection and forgets it, so callers must pair each begin
 * with one of these on the same thread.
 */
package com.welranix.datasource;

import com.welranix.util.NotificationConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

/**
 * 每个线程一个数据库连接: begin时打开, finish、commit或rollback时关闭
 */
public class DBPersistent {
	private static final ThreadLocal<Connection> connection = new ThreadLocal<Connection>();
	private static final QueryRunner runner = new QueryRunner();

	/**
	 * Opens a new DriverManager connection on every call, with no pooling, and turns a failed
	 * connect into an unchecked IllegalStateException.
	 */
	private static void begin(boolean autoCommit) {
		try {
			Connection conn = DriverManager.getConnection(NotificationConfig.getValue("jdbc_url"),
					NotificationConfig.getValue("jdbc_user"), NotificationConfig.getValue("jdbc_password"));
			conn.setAutoCommit(autoCommit);
			connection.set(conn);
		} catch (SQLException e) {
			throw new IllegalStateException("获取数据库连接出错", e);
		}
	}

	public static void beginNoTransaction() {
		begin(true);
	}

	public static void finishNoTransaction() {
		DbUtils.closeQuietly(connection.get());
		connection.remove();
	}

	public static void beginTransaction() {
		begin(false);
	}

	public static void commitTransaction() throws SQLException {
		try {
			// The finally block closes and unbinds the connection even when commit throws.
			connection.get().commit();
		} finally {
			finishNoTransaction();
		}
	}

	public static void rollbackTransaction() {
		DbUtils.rollbackAndCloseQuietly(connection.get());
		connection.remove();
	}

	public static <T> T select(ResultSetHandler<T> handler, String sql, Object[] params) throws SQLException {
		return runner.query(connection.get(), sql, handler, params);
	}

	public static boolean update(String sql, Object[] params) throws SQLException {
		// Returns true when at least one row changed, so an update whose where clause matches
		// nothing returns false rather than failing.
		return runner.update(connection.get(), sql, params) > 0;
	}

	public static boolean insert(String sql, Object[] params) throws SQLException {
		return update(sql, params);
	}

	public static boolean delete(String sql, Object[] params) throws SQLException {
		return update(sql, params);
	}

	/**
	 * 插入一行并返回生成的id
	 */
	public static int insertForId(String sql, Object[] params) throws SQLException {
		// ScalarHandler reads the first column of the generated-keys row, and that Number is
		// narrowed to int.
		return runner.insert(connection.get(), sql, new ScalarHandler<Number>(), params).intValue();
	}
}

package hu.brarilor.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A small JDBC connection pool. It opens minConns connections at start and at most maxConns in
 * all; a caller asking for more waits until one is freed. A free connection older than resetDays
 * is closed and opened anew before it is handed out.
 */
public class DbConnectionBroker {
	private String url;
	private String user;
	private String password;
	private int maxConns;
	private long resetMillis;

	private LinkedList free = new LinkedList();
	/** Opening time of every open connection, free or in use. */
	private Map opened = new HashMap();

	public DbConnectionBroker(String driver, String url, String user, String password,
			int minConns, int maxConns, double resetDays) throws ClassNotFoundException, SQLException {
		Class.forName(driver);
		this.url = url;
		this.user = user;
		this.password = password;
		this.maxConns = maxConns;
		// Days to milliseconds, e.g. 0.5 days is 43,200,000 ms; the cast drops any fraction of a
		// millisecond.
		this.resetMillis = (long) (resetDays * 24 * 60 * 60 * 1000);
		// If any of the first minConns connections fails to open, the constructor throws
		// SQLException.
		for (int i = 0; i < minConns; i++) {
			free.add(open());
		}
	}

	private Connection open() throws SQLException {
		Connection conn = DriverManager.getConnection(url, user, password);
		opened.put(conn, Long.valueOf(System.currentTimeMillis()));
		return conn;
	}

	private void close(Connection conn) {
		opened.remove(conn);
		try {
			conn.close();
		} catch (SQLException e) {
			// already unusable
		}
	}

	/**
	 * A connection of the pool, or null when no new one can be opened.
	 */
	public synchronized Connection getConnection() {
		try {
			// Waits only while nothing is free and the limit is reached. notifyAll in
			// freeConnection wakes the waiters, and the loop checks again because another waiter
			// may take the connection first.
			while (free.isEmpty() && opened.size() >= maxConns) {
				wait();
			}
			Connection conn;
			if (free.isEmpty()) {
				conn = open();
			} else {
				conn = (Connection) free.removeFirst();
				// Age counts from opening, not from last use.
				long age = System.currentTimeMillis() - ((Long) opened.get(conn)).longValue();
				// A stale or closed free connection is replaced one for one, so the size of opened
				// stays the same.
				if (age > resetMillis || conn.isClosed()) {
					close(conn);
					conn = open();
				}
			}
			return conn;
		} catch (SQLException e) {
			return null;
		} catch (InterruptedException e) {
			return null;
		}
	}

	/**
	 * Gives the connection back to the pool.
	 * @return what happened to it, for the log
	 */
	public synchronized String freeConnection(Connection conn) {
		// Null, foreign and already freed connections are refused, so a connection never sits
		// twice in the free list.
		if (conn == null || !opened.containsKey(conn) || free.contains(conn)) {
			return "not a connection in use of this pool";
		}
		free.addLast(conn);
		notifyAll();
		return "connection freed";
	}

	/**
	 * The number of connections handed out and not yet freed.
	 */
	public synchronized int getUseCount() {
		// Every open connection is in opened and the free ones are among them, so the difference
		// is those handed out.
		return opened.size() - free.size();
	}

	/**
	 * Closes every connection of the pool, in use or free.
	 */
	public synchronized void destroy() {
		// Copied to an array first, because close removes entries from opened during the loop.
		Object[] conns = opened.keySet().toArray();
		for (int i = 0; i < conns.length; i++) {
			close((Connection) conns[i]);
		}
		free.clear();
	}
}

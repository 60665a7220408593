/*
 * Builds a pool of database connections from the class, url, username and password child elements
 * of a configuration element, then lends connections out and takes them back. Each connection
 * obtained through getConnection is handed back through releaseConnection. Both methods are
 * synchronized on the handler and log how many pooled connections are in use. close destroys the
 * pool and drops the reference to it.
 */
package hu.brarilor.oai.db;

import hu.brarilor.util.DbConnectionBroker;

import java.sql.Connection;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ConnectionHandler {
	private static final int DB_MIN_CONN = 1;
	private static final int DB_MAX_CONN = 20;
	public static final double DB_CONN_RESET = 1.0;

	private DbConnectionBroker broker = null;
	private static Logger log = Logger.getLogger(ConnectionHandler.class);

	/**
	 * The pool holds between DB_MIN_CONN and DB_MAX_CONN connections. Any exception while building
	 * it is logged and rethrown as ConnectionCannotBeInitializedException carrying the cause's
	 * message.
	 */
	private DbConnectionBroker getBroker(Element e) throws ConnectionCannotBeInitializedException {
		String dbDriver = e.elementText("class");
		String dbUrl = e.elementText("url");
		String dbUserName = e.elementText("username");
		String dbUserPassword = e.elementText("password");

		log.debug("db.driver=" + dbDriver);
		log.debug("db.url=" + dbUrl);
		log.debug("db.user=" + dbUserName);
		// Only whether a password was given is logged, never the password itself.
		log.debug("db.password=" + (dbUserPassword == null ? "null" : "********"));

		try {
			return new DbConnectionBroker(dbDriver,
					dbUrl, dbUserName, dbUserPassword, DB_MIN_CONN,
					DB_MAX_CONN, DB_CONN_RESET);
		} catch (Exception e1) {
			log.error("Error initializing the connection handler.", e1);
			throw new ConnectionCannotBeInitializedException(
					"Error initializing the connection handler: "
							+ e1.getMessage());
		}
	}

	public ConnectionHandler(Element e)throws ConnectionCannotBeInitializedException  {
		log.debug("Creating a new connection handler");
		broker = getBroker(e);
	}

	public synchronized void releaseConnection(Connection con) {
		String msg = broker.freeConnection(con);
		log.debug("Releasing private connection to the pool: " + msg + ". "
				+ broker.getUseCount() + " connections are still in use.");
	}

	public synchronized Connection getConnection() {
		log.debug("Retrieving a private connection from the pool."); // TODO: Need a solution for reporting which connection is this
		Connection conn = broker.getConnection();
		log.debug(broker.getUseCount() + " connections are now in use.");
		return conn;
	}

	public void close() {
		log.debug("Closing the connection pools");
		if (broker != null) {
			broker.destroy();
			broker = null;
		}

	}

}

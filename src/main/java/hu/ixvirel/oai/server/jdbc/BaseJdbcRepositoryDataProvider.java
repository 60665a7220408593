/*
 * Keeps one JDBC connection that subclasses share for all their SQL, set up from the class, url,
 * username and password children of a configuration element. The constructor loads the driver
 * class. executeQuery opens the connection lazily and replaces it when a statement cannot be
 * created on the old one. It returns forward-only, read-only results inside a transaction it
 * leaves open. Each result must be released through closeResultSet, and close ends the connection.
 */
package hu.ixvirel.oai.server.jdbc;

import hu.ixvirel.oai.server.base.BaseUtilities;
import hu.ixvirel.oai.server.base.RepositoryDataProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public abstract class BaseJdbcRepositoryDataProvider extends RepositoryDataProvider {
	/**
	 * Turns Date bounds into text that subclasses put between single quotes in SQL comparisons.
	 */
	protected DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Null until the first executeQuery, and set back to null there when the old connection can no
	 * longer create a statement.
	 */
	public Connection connection;
	private String databaseUrl;
	private String userName;
	private String password;
	
	public BaseJdbcRepositoryDataProvider(Element databaseConfig, Map params) {
		super(databaseConfig, params);
				
		loadDatabaseConfig(databaseConfig);
	}
	
	/**
	 * Joins conditions with AND behind a leading space, so the result can follow a table list
	 * directly: [a=1, b=2] gives " WHERE a=1 AND b=2", and an empty list gives an empty string.
	 */
	protected String getWheresString(List wheres) {
		String ret = "";
		
		if (wheres.size()>0) {
			ret = " WHERE ";
			for (int i=0; i<wheres.size(); i++) {
				String arg = (String) wheres.get(i);
				if (i>0) ret += " AND ";
				ret += arg;
			}
		}
		
		return ret;
	}
	
	// Doubles single quotes so the value can be placed inside a SQL string literal
	protected String quoteSql(String value) {
		return value==null ? null : value.replace("'", "''");
	}
	
	/**
	 * Loading the driver class lets DriverManager find it later. Any failure, including a missing
	 * class element, becomes an IllegalStateException, so construction fails early.
	 */
	protected void loadDatabaseConfig(Element e) {
		String clazz = BaseUtilities.getElementText(e, "class", null);
		databaseUrl = BaseUtilities.getElementText(e, "url", null);
		userName = BaseUtilities.getElementText(e, "username", "guest");
		password = BaseUtilities.getElementText(e, "password", "");
		
		try {
			Class.forName(clazz);
		} catch (Exception ex) {
			throw new IllegalStateException(ex.getClass().getName()+"/"+ex.getMessage());
		}
	}
	
	private void createNewConnection() throws SQLException {
		connection = DriverManager.getConnection(databaseUrl, userName, password);
		// The transaction is never ended, so each query must see what others have committed since
		connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
	}
	
	protected ResultSet executeQuery(String query) throws SQLException {
		Statement statement = null;
		try {
			if (connection!=null) {
				// Auto-commit is turned off on every call, so all queries on this connection run
				// in one open transaction that later cursor code relies on.
				connection.setAutoCommit(false);
				statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			}
		} catch (Exception e) {
			connection = null;
		}
		
		if (connection==null) {
			createNewConnection();
			connection.setAutoCommit(false);
			statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		}
		
		try {
			statement.setFetchSize(100);
		} catch (Exception e) {
			
		}
		
		ResultSet rs;
		try {
			rs = statement.executeQuery(query);
		} catch (SQLException e) {
			// A failed query aborts the open transaction on PostgreSQL; end it so later queries run
			connection.rollback();
			throw e;
		}
		
		try {
			rs.setFetchSize(100);
		} catch (Exception e) {
			
		}
		
		return rs;
	}
	
	protected void closeResultSet(ResultSet rs) throws SQLException {
		// The statement is read before rs is closed, since a closed result set may no longer
		// return it.
		Statement statement = rs.getStatement();
		rs.close();
		statement.close();
	}

	@Override
	public void close() {
		try {
			if (connection!=null) {				
				connection.close();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	protected Connection getConnection() {
		return connection;
	}

}

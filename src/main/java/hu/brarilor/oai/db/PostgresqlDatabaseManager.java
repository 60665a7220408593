/*
 * Adds a record to main_data and reads back the id that PostgreSQL's main_data_id_seq sequence
 * gave it. insertManRecord takes an exclusive table lock, inserts the row through
 * createInsertManRecordStmt, and reads the sequence's last_value in the same transaction. It then
 * writes that id into the record. The connection is borrowed from the inherited connHnd and handed
 * back there when done.
 */
package hu.brarilor.oai.db;

import hu.brarilor.oai.view.ManRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class PostgresqlDatabaseManager extends DefaultDatabaseManager {
	
	private static final String sqlInsertRecord = "INSERT INTO main_data (created) VALUES (?)";  
	/**
	 * Read while the table lock is held, so no other insert can advance the sequence between this
	 * insert and this read.
	 */
	private static final String sqlReadId = "SELECT last_value FROM main_data_id_seq";
	/**
	 * EXCLUSIVE mode blocks other writers to main_data until the transaction ends at the commit in
	 * the finally block.
	 */
	private static final String sqlLock = "LOCK TABLE main_data IN EXCLUSIVE MODE";
	
	private  static final Logger log = Logger.getLogger(PostgresqlDatabaseManager.class); 

	/**
	 * Létrehozza a rekord beíráshoz szükséges statement-et.
	 * @param conn Adatbáziskapcsolat
	 * @param record Adat objektum.
	 * @return Elkészített statement.
	 * @throws SQLException Adatbázis hiba esetén.
	 */
	@Override
	protected PreparedStatement createInsertManRecordStmt(Connection conn, ManRecord record) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sqlInsertRecord);
		// Only the creation date is bound; no id is supplied by this insert.
		pstmt.setTimestamp(1, new Timestamp(record.getCreationDate().getTime()));
		return pstmt;
	}
	
	@Override
	public int insertManRecord(ManRecord record) {
		// Stays -1 when the query yields no row or an SQLException is caught.
		int id = -1;
		Connection conn = this.connHnd.getConnection();
		PreparedStatement pstmt = null;
		Statement stmt = null; 
		ResultSet rs = null;
		log.debug("Insert man record: " + record.getIdentifier());
		try {
			// Autocommit is switched off so the lock, insert and sequence read share one
			// transaction.
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			stmt.execute(sqlLock);
			pstmt = createInsertManRecordStmt(conn, record);
			pstmt.execute();
			rs = stmt.executeQuery(sqlReadId);
			if (rs != null && rs.next()) {
				id = rs.getInt(1);
				record.setIdentifier(id);
				// For example, id 42 gives the external form "#42".
				record.setExternal("#" + id);
			}
		} catch (SQLException e) {
			log.error("SQL hiba, adat beírás közben.", e);
		} finally {
			closeDbObjects(rs, stmt);
			closeDbObjects(null, pstmt);
			try {
				// The commit ends the transaction and releases the lock; autocommit is restored
				// before the connection goes back to the handler.
				conn.commit();
				conn.setAutoCommit(true);
			} catch (SQLException e1) {
				log.error("SQL hiba, adat beírás közben.", e1);
			}
			this.connHnd.releaseConnection(conn);
		} 
		return id;
	}

}

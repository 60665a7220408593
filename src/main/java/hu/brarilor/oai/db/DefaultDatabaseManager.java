/*
 * Stores and reads records of a main_data table through JDBC, using connections borrowed from a
 * ConnectionHandler. Each public operation borrows one connection and builds its statement through
 * a protected create...Stmt or sqlFilteredReadWhere method that a subclass can override. It then
 * runs the statement, and in finally closes the statement and result set and returns the
 * connection. Filtered reads and counts share one WHERE builder, and their parameters are bound
 * afterwards in the same order the clauses were added. A record is created in two steps:
 * insertManRecord stores only the creation time and gets the generated id, and updateManRecord
 * then writes the XML and the other columns.
 */
package hu.brarilor.oai.db;

import hu.brarilor.oai.Utils;
import hu.brarilor.oai.view.ManRecord;
import hu.brarilor.oai.view.ManSchemaData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class DefaultDatabaseManager implements DatabaseManager {
	private static final Logger log = Logger.getLogger(DefaultDatabaseManager.class);
    
    /**
     * Null means the manager is closed or not yet initialized; initialize and close switch between
     * the two states.
     */
    protected ConnectionHandler connHnd;
    
    /**
     * Returns one row per namespace, or none if the namespace has no records.
     * COUNT(root_namespace) counts all of its records and COUNT(deleted) only those with a
     * deletion time. The MIN/MAX pairs give the earliest and latest modification, creation and
     * deletion times.
     */
    private static final String sqlSchemaInfo = "SELECT COUNT(root_namespace), MIN(modified), MAX(modified), " +
    		"MIN(created), MAX(created), MIN(deleted), MAX(deleted), COUNT(deleted) FROM main_data " +
    		"WHERE root_namespace=? " +
    		"GROUP BY root_namespace";

	/**
	 * Ready to use at once; calling initialize afterwards throws because a handler is already set.
	 */
	public DefaultDatabaseManager(ConnectionHandler conn) {
		super();
		this.connHnd = conn;
	}
	
    public DefaultDatabaseManager() {
    	connHnd = null;
	}

    /**
     * Throws when a handler is already set, so a manager can be initialized again only after
     * close.
     */
    public void initialize(ConnectionHandler conn) throws IOException {
        if(connHnd!=null) throw new IOException("Manager alredy opened.");
        this.connHnd = conn;
    }
    	
	private void ensureOpen() throws IOException {
		if(connHnd==null) throw new IOException("Manageer closed");
	}

	/**
	 * Throws when already closed. Only forgets the handler and does not close the handler's pool.
	 */
	public void close() throws IOException {
		ensureOpen();
    	this.connHnd = null;		
	}

	/**
	 * getTimestamp yields null for an SQL NULL, so def is used only when reading the column fails
	 * with an SQLException.
	 */
	private static Date failsafeGetDate( ResultSet rs, int colIdx, Date def ) {
		try {
			return rs.getTimestamp(colIdx);
		} catch ( SQLException e ) {
			return def;
		}
	}
	
	/**
	 * Close the given result set and statement. Errors are logged. 
	 * Can be called with null arguments.
	 * 
	 * @param rs
	 * @param stmt
	 */
	protected void closeDbObjects(ResultSet rs, Statement stmt)
	{
		try
		{
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		}
		catch (SQLException e)
		{
			log.error(e.getMessage());
		}
	}

	/**
	 * Binds the namespace as the only parameter of sqlSchemaInfo; a subclass can override this to
	 * use different SQL.
	 */
	protected PreparedStatement createReadManSchemaDataStmt(Connection conn, ManSchemaData msd) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sqlSchemaInfo);
		pstmt.setString(1, msd.getNamespaceURI());
		return pstmt;
	}

	/**
	 * Fills msd in place from the aggregate row and returns the same object; if the namespace has
	 * no rows, its fields are left untouched. SQL errors are logged and wrapped in a
	 * RuntimeException, and the connection is returned to the pool in every case.
	 */
	public ManSchemaData readManSchemaData(ManSchemaData msd) {
		Connection conn = connHnd.getConnection();
		PreparedStatement pstmt=null;
		ResultSet rs = null;
		log.debug("Read metadata: " + msd.getNamespaceURI());
		try {
			pstmt = createReadManSchemaDataStmt(conn, msd);
	        rs = pstmt.executeQuery();
	        if(rs.next()) {
	            msd.setRecordCount(rs.getInt(1));
	            // Columns 2-7 are MIN/MAX aggregates that are NULL when no row has a value, for
	            // example the deletion bounds of a namespace with no deleted records; those become
	            // null dates.
	            msd.setModificationStart(failsafeGetDate( rs,2,null)); 
	            msd.setModificationEnd(failsafeGetDate( rs,3,null));
	            msd.setCreationStart(failsafeGetDate( rs,4,null));
	            msd.setCreationEnd(failsafeGetDate( rs,5,null));
	            msd.setDeletionStart(failsafeGetDate( rs,6,null));
	            msd.setDeletionEnd(failsafeGetDate( rs,7,null));
	            msd.setDeletedRecordCount(rs.getInt(8));
	        }
		} catch (SQLException e) {
			log.error("SQL hiba, séma adat kiolvasása közben.", e);
			throw new RuntimeException(e);
		} finally {
			closeDbObjects(rs, pstmt);
			connHnd.releaseConnection(conn);
		}
        return msd;
	}

	/**
	 * Carries a prepared filtered-read statement together with whether the database has already
	 * applied the row window.
	 */
	protected static class ReadMrStmt{
		/**
		 * Statement with set up parameters.
		 */
		public PreparedStatement pstmt;
		/**
		 * If true then the statement contains only
		 * a subset of the result set specified
		 * by the given query. This directly means 
		 * if true that the caller should not take 
		 * into account the rowsStart parameter.  
		 */
		public boolean partial;
		/**
		 * If positive number, then this is the number 
		 * of parameters set in the statement. 
		 */
		public int cntParams;

		public ReadMrStmt(PreparedStatement pstmt, boolean partial, int cntParams) {
			super();
			this.pstmt = pstmt;
			this.partial = partial;
			this.cntParams = cntParams;
		}
	}
	
	/**
	 * Builds the WHERE clause from the filter fields that are set, with one placeholder per value.
	 * The clause is never empty: with no deletion bounds it holds deleted IS NULL, so deleted
	 * records are read only when a deletion limit is given. The clause order must match the
	 * binding order in createFilteredReadStmt.
	 */
	protected StringBuffer sqlFilteredReadWhere(ManRecordFilter filter) {
        List cmds = new Vector();
        String[] excludeTypes = filter.excludeTypes;
        if(excludeTypes!=null && excludeTypes.length>0) {
            // the excluded types are bound as parameters in createFilteredReadStmt
            StringBuffer s = new StringBuffer("(root_name NOT IN (?");
            // One placeholder per excluded type: {"a","b","c"} gives (root_name NOT IN (?,?,?)).
            for(int i=1;i<excludeTypes.length;++i) 
                s.append(",?");
            s.append("))");
            cmds.add(s);
        }
        if(filter.identifierStart!=null)
            cmds.add("id>=?");
        if(filter.identifierEnd!=null)
            cmds.add("id<?");
        if(filter.creationStart!=null)
            cmds.add("created>=?");
        if(filter.creationEnd!=null)
            cmds.add("created<?");
        if(filter.modificationStart!=null)
            cmds.add("modified>=?");
        if(filter.modificationEnd!=null)
            cmds.add("modified<?");
        // Either deletion bound switches the query from live records to deleted records in that
        // range.
        if(filter.deletionStart==null && filter.deletionEnd==null) {
            cmds.add("deleted IS NULL");
        }else {
            if(filter.deletionStart!=null) 
                cmds.add("deleted>=?");
            if(filter.deletionEnd!=null)
                cmds.add("deleted<?");
        }
        
        StringBuffer cmd = new StringBuffer();
        int max = cmds.size();
        if(max>0) {
            // Example: excludeTypes {"x"} with creationStart set gives " WHERE (root_name NOT IN
            // (?)) AND created>=? AND deleted IS NULL".
            cmd.append(" WHERE ").append(cmds.get(0));
            for(int i=1;i<max;++i)
                cmd.append(" AND ").append(cmds.get(i));
        }
        return cmd;
	}

	/**
	 * Appends the filter's WHERE clause to cmd and binds each set field in the same order
	 * sqlFilteredReadWhere lists them; reordering one side without the other binds values to the
	 * wrong columns. This default never marks the result partial, so readManRecords applies
	 * rowsStart itself.
	 */
	protected ReadMrStmt createFilteredReadStmt(Connection conn, String cmd, ManRecordFilter filter) throws SQLException {
        cmd = cmd + sqlFilteredReadWhere(filter);
        log.debug("filteredRead query: "+cmd);
		// Scrollable, so that readManRecords can move the cursor to rowsStart.
		PreparedStatement pstmt = conn.prepareStatement(cmd, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		int i = 1;
        if(filter.excludeTypes!=null)
            for(int j=0;j<filter.excludeTypes.length;++j)
                pstmt.setString(i++, filter.excludeTypes[j]);
        if(filter.identifierStart!=null)
            pstmt.setString(i++, filter.identifierStart);
        if(filter.identifierEnd!=null)
            pstmt.setString(i++, filter.identifierEnd);
        if(filter.creationStart!=null)
            pstmt.setTimestamp(i++, new Timestamp(filter.creationStart.getTime()));
        if(filter.creationEnd!=null)
            pstmt.setTimestamp(i++, new Timestamp(filter.creationEnd.getTime()));
        if(filter.modificationStart!=null)
            pstmt.setTimestamp(i++, new Timestamp(filter.modificationStart.getTime()));
        if(filter.modificationEnd!=null)
            pstmt.setTimestamp(i++, new Timestamp(filter.modificationEnd.getTime()));
        if(filter.deletionStart!=null)
            pstmt.setTimestamp(i++, new Timestamp(filter.deletionStart.getTime()));
        if(filter.deletionEnd!=null)
            pstmt.setTimestamp(i++, new Timestamp(filter.deletionEnd.getTime()));
        // Here i is one past the last bound index: with two excluded types and creationStart set,
        // parameters 1-3 are bound and cntParams is 4.
        return new ReadMrStmt(pstmt, false, i);
		
	}

    private static final String sqlGetRecords = "SELECT id,xml,modified,created,deleted,root_name,root_namespace,externalid FROM main_data";
	/**
	 * Runs the filtered query and turns each row into a ManRecord, parsing the xml column as UTF-8
	 * into a dom4j Document. A row whose XML does not parse is still returned without content,
	 * after the error and the raw text are logged. rowsStart and rowsEnd form a zero-based,
	 * half-open window. SQL errors become a RuntimeException, and the connection is always
	 * returned.
	 */
	public List readManRecords(ManRecordFilter filter) throws DocumentException {
		Vector records = new Vector();
		Connection conn = connHnd.getConnection();
		PreparedStatement pstmt=null;
		ResultSet rs = null;
		SAXReader xmlReader = new SAXReader();
		int rowsStart = filter.rowsStart;
		int rowsEnd = filter.rowsEnd;
		try {
			ReadMrStmt rms = createFilteredReadStmt(conn, sqlGetRecords, filter);
			pstmt = rms.pstmt;
	        rs = pstmt.executeQuery();
	        // When the database has not already applied the window, the cursor skips rowsStart
	        // rows so reading begins at zero-based row rowsStart. Example: rowsStart 10 and
	        // rowsEnd 20 read i from 10 through 19, which is ten rows; rowsEnd -1 reads to the
	        // end.
	        if(rowsStart>0 && !rms.partial) rs.relative(rowsStart);
	        // i starts at rowsStart (0 when unset) so i<rowsEnd stops after rowsEnd-rowsStart rows.
	        for(int i=Math.max(rowsStart,0); (rowsEnd==-1||i<rowsEnd)&&rs.next(); ++i) {
	            ManRecord record = new ManRecord();
	            record.setIdentifier(rs.getInt(1));
	            try {
	            	// A null stream means the xml column is NULL, and the record keeps no content.
	            	InputStream in = rs.getBinaryStream(2);
	            	if(in!=null) { // not zero length data
	            		InputStreamReader streamReader = new InputStreamReader(in, "UTF-8"); 			
		        		Document document = xmlReader.read(streamReader);
	                    record.setContent(document);        			
	            	}
	            } catch(DocumentException e) {
	            	log.error("Hibás XML az adatbázisban: "+e.getMessage(),e);
	            	try{
	            		// The column is read again as a Blob to log the raw text that failed to
	            		// parse.
	            		log.error("Hibás XML: "+Utils.stringFromInput(new InputStreamReader(rs.getBlob(2).getBinaryStream(), "UTF-8")));	            		
	            	}catch (java.io.IOException e1){
	            		log.error("Hiba az adatbázis olvasás közben.", e1);
	            	}
	            } catch (UnsupportedEncodingException e) {
	            	log.fatal("Ez egy lehetetlen hiba: "+e.getMessage(), e);
				}
	            // Dates are read directly, so a NULL deleted column leaves a null deletion date.
	            record.setModificationDate(rs.getTimestamp(3));
	            record.setCreationDate(rs.getTimestamp(4));
	            record.setDeletionDate(rs.getTimestamp(5));
	            record.setRootName(rs.getString(6));
	            record.setRootNamespace(rs.getString(7));
	            record.setExternal(rs.getString(8));
	            records.add(record);
	        }
		} catch (SQLException e) {
			log.error("SQL hiba, adat kiolvasása közben.", e);
			throw new RuntimeException(e);
		} finally {
			closeDbObjects(rs, pstmt);
			connHnd.releaseConnection(conn);
		}
        return records;
	}

    private static final String sqlCountRecords = "SELECT COUNT(*) FROM main_data";
	/**
	 * Counts the rows that match the same WHERE clause readManRecords uses. Returns -1 when the
	 * query fails or yields no row; SQL errors are logged rather than thrown.
	 */
	public int countManRecords(ManRecordFilter filter) {
		int records = -1;
		Connection conn = connHnd.getConnection();
		PreparedStatement pstmt=null;
		ResultSet rs = null;
		try {
			ReadMrStmt rms = createFilteredReadStmt(conn, sqlCountRecords, filter);
			pstmt = rms.pstmt;
	        rs = pstmt.executeQuery();
	        if(rs.next()) // is only one
	        	records = rs.getInt(1);
		} catch (SQLException e) {
			log.error("SQL hiba, adat kiolvasása közben.", e);
			return records;
		} finally {
			closeDbObjects(rs, pstmt);
			connHnd.releaseConnection(conn);
		}
        return records;
	}

	/**
	 * Stores the text as its UTF-8 bytes with an exact length. Every Java platform must support
	 * UTF-8, so the catch exists only to satisfy the checked exception.
	 */
	private static void binStr(PreparedStatement pstmt, int paramIdx,
			String data) throws SQLException {
		byte[] buf=null;
		try {
			buf = data.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			log.fatal("Lehetetlen. Nem supportált encoding.", e);
			throw new RuntimeException("Lehetetlen.", e);
		}
		pstmt.setBinaryStream(paramIdx, new ByteArrayInputStream(buf), buf.length);
	}

	private static final String sqlInsertRecord = "INSERT INTO main_data (created) VALUES (?)";
	/**
	 * Only the creation time is stored; the new id comes back through the driver's generated keys.
	 */
	protected PreparedStatement createInsertManRecordStmt(Connection conn, ManRecord record) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sqlInsertRecord, Statement.RETURN_GENERATED_KEYS);
	    pstmt.setTimestamp(1, new Timestamp(record.getCreationDate().getTime()));
		return pstmt;
	}
	/**
	 * Returns the generated id and also writes it into the record, together with an external id
	 * made of "#" plus the id, so 42 gives "#42". That external id exists only in the object until
	 * updateManRecord is called with external set to true. Returns -1 when the insert fails or no
	 * key comes back.
	 */
	public int insertManRecord(ManRecord record) {
		int id=-1;
		Connection conn = connHnd.getConnection();
		PreparedStatement pstmt=null;
		ResultSet rs = null;
		log.debug("Insert man record: "+record.getIdentifier());
		try {
			pstmt = createInsertManRecordStmt(conn, record);
	        pstmt.execute();
	        rs = pstmt.getGeneratedKeys();
			if(rs!=null) if (rs.next()) {
				id = rs.getInt(1);
				record.setIdentifier(id);
				record.setExternal("#"+id);
			}
		} catch (SQLException e) {
			log.error("SQL hiba, adat beírás közben.", e);
			return id; 
		} finally {
			closeDbObjects(rs, pstmt);
			connHnd.releaseConnection(conn);
		}
        return id;
	}

    private static final String sqlUpdateRecordExt = "UPDATE main_data SET xml=?,modified=?,root_name=?,root_namespace=?,harvestble=?,externalid=? WHERE id=?";
    private static final String sqlUpdateRecord = "UPDATE main_data SET xml=?,modified=?,root_name=?,root_namespace=?,harvestble=? WHERE id=?";			
	/**
	 * Parameters 1-5 are the same for both statements; only the position of the id differs, 7 when
	 * externalid is also written and 6 otherwise. Content must be set, since it is serialized with
	 * asXML.
	 */
	protected PreparedStatement createUpdateManRecordStmt(Connection conn, ManRecord record, boolean external) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(external?sqlUpdateRecordExt:sqlUpdateRecord);
		binStr(pstmt, 1, record.getContent().asXML());
	    pstmt.setTimestamp(2, new Timestamp(record.getModificationDate().getTime()));
	    pstmt.setString(3, record.getRootName());
	    pstmt.setString(4, record.getRootNamespace());
	    // A harvestable record stores an empty string, and any other record stores "N".
	    pstmt.setString(5, record.isHarvestable()?"":"N");
	    if(external) {
	    	pstmt.setString(6, record.getExternal());
	    	pstmt.setInt(7, record.getIdentifier());
	    } else {
	    	pstmt.setInt(6, record.getIdentifier());
	    }
		return pstmt;
	}
	/**
	 * Rewrites the XML, modification time, root name, namespace and harvestable flag, plus the
	 * external id when external is true; SQL errors become a RuntimeException.
	 */
	public void updateManRecord(ManRecord record, boolean external) {
		Connection conn = connHnd.getConnection();
		PreparedStatement pstmt=null;
		log.debug("Update man record: "+record.getIdentifier());
		try {
		    pstmt = createUpdateManRecordStmt(conn,record, external);
	        pstmt.execute();
		} catch (SQLException e) {
			log.error("SQL hiba, adat frissítése közben.", e);
			throw new RuntimeException(e);
		} finally {
			closeDbObjects(null, pstmt);
			connHnd.releaseConnection(conn);
		}
	}

    private static final String sqlVirtualDeleteRecord = "UPDATE main_data SET deleted=? WHERE id=?";
	/**
	 * Needs a deletion date on the record. The row stays and is only stamped, which hides it from
	 * filtered reads that give no deletion bounds.
	 */
	protected PreparedStatement createVirtualDeleteManRecordStmt(Connection conn, ManRecord record) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sqlVirtualDeleteRecord);
	    pstmt.setTimestamp(1, new Timestamp(record.getDeletionDate().getTime()));
	    pstmt.setInt(2, record.getIdentifier());
		return pstmt;
	}
	public void virtualDeleteManRecord(ManRecord record) {
		Connection conn = connHnd.getConnection();
		PreparedStatement pstmt=null;
		log.debug("Update deletion time: "+record.getIdentifier());
		try {
		    pstmt = createVirtualDeleteManRecordStmt(conn,record);
	        pstmt.execute();
		} catch (SQLException e) {
			log.error("SQL hiba, adat virtuális törlése közben.", e);
			throw new RuntimeException(e);
		} finally {
			closeDbObjects(null, pstmt);
			connHnd.releaseConnection(conn);
		}
	}

    private static final String sqlDeleteRecord = "DELETE FROM main_data WHERE id=?";
	protected PreparedStatement createDeleteManRecordStmt(Connection conn, ManRecord record) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sqlDeleteRecord);
	    pstmt.setInt(1, record.getIdentifier());
		return pstmt;
	}
	/**
	 * Removes the row outright, unlike virtualDeleteManRecord, which only sets deleted; SQL errors
	 * become a RuntimeException.
	 */
	public void deleteManRecord(ManRecord record) {
		Connection conn = connHnd.getConnection();
		PreparedStatement pstmt=null;
		log.debug("Delete record: "+record.getIdentifier());
		try {
		    pstmt = createDeleteManRecordStmt(conn, record);
	        pstmt.execute();
		} catch (SQLException e) {
			log.error("SQL hiba, adat törlése közben.", e);
			throw new RuntimeException(e);
		} finally {
			closeDbObjects(null, pstmt);
			connHnd.releaseConnection(conn);
		}
    }

}

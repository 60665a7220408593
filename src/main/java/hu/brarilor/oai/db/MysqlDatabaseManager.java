/*
 * Pushes row paging into MySQL: when both rowsStart and rowsEnd are set, the query fetches only
 * that window and is marked partial, so readManRecords skips no rows itself.
 */
package hu.brarilor.oai.db;

import java.sql.Connection;
import java.sql.SQLException;

public class MysqlDatabaseManager extends DefaultDatabaseManager {

	@Override
	protected ReadMrStmt createFilteredReadStmt(Connection conn, String cmd,
			ManRecordFilter filter) throws SQLException {
		ReadMrStmt mr = super.createFilteredReadStmt(conn, cmd, filter);
		if(filter.rowsStart!=-1 && filter.rowsEnd!=-1)
			mr.partial = true;
		return mr;
	}

	@Override
	protected StringBuffer sqlFilteredReadWhere(ManRecordFilter filter) {
		StringBuffer cmd = super.sqlFilteredReadWhere(filter);
		if(filter.rowsStart!=-1 && filter.rowsEnd!=-1) {
			// Example: rowsStart 10 and rowsEnd 25 give LIMIT 10,15.
			cmd.append(" LIMIT ").append(filter.rowsStart).append(',').append(filter.rowsEnd-filter.rowsStart);
		}
		return cmd;
	}


}

/*
 * Takes two connections from a DbConnectionBroker pool to a PostgreSQL database and runs one
 * transaction on each. Each transaction locks main_data, inserts a row stamped with the current
 * time and reads the main_data_id_seq sequence. Driver capabilities and results are logged through
 * log4j. Both transactions are then committed, the connections returned and the pool destroyed.
 */
package hu.brarilor.oai.teszt;

import hu.brarilor.util.DbConnectionBroker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class Pg {

    private static final String sqlInsertRecord =
        "INSERT INTO main_data (created) VALUES (?)";
    /**
     * Selecting from the sequence relation gives the last value issued by any session, unlike
     * currval, which is per session.
     */
    private static final String sqlReadId =
        "SELECT last_value FROM main_data_id_seq";
    private static final Logger log = Logger.getLogger(Pg.class);
    
    public static void main(String[] args) throws Throwable {
        
        DbConnectionBroker pool = new DbConnectionBroker(
            "org.postgresql.Driver",
            "jdbc:postgresql://localhost/oai",
            "oai",
            "DB_PASSWORD",
            1,
            10,
            0.1);
        Connection conn1 = pool.getConnection();
        Connection conn2 = pool.getConnection();
        
        // With auto-commit off, each connection's statements form one transaction that lasts until
        // the commit at the end, so each table lock is held until then.
        conn1.setAutoCommit(false);
        conn2.setAutoCommit(false);
        
        // These lines only report driver capabilities and the auto-commit flag, which is false
        // after the calls above.
        log.info("Gen keys: " + conn1.getMetaData().supportsGetGeneratedKeys());
        log.info("Tr: " + conn1.getMetaData().supportsTransactions());
        log.info("Tr level (): " + conn1.getMetaData().supportsTransactionIsolationLevel(
            Connection.TRANSACTION_SERIALIZABLE));
        log.info("Auto commit (): " + conn1.getAutoCommit());
        
        Statement stmt1 = conn1.createStatement();
        Statement stmt2 = conn2.createStatement();
            
        // PostgreSQL's EXCLUSIVE mode conflicts with itself, so only one transaction can hold it
        // at a time; it is released at commit or rollback.
        stmt1.execute("LOCK TABLE main_data IN EXCLUSIVE MODE");
        stmt2.execute("LOCK TABLE main_data IN EXCLUSIVE MODE");
            
        PreparedStatement pstmt1 = conn1.prepareStatement(sqlInsertRecord);
        pstmt1.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
        PreparedStatement pstmt2 = conn2.prepareStatement(sqlInsertRecord);
        pstmt2.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            
        // execute returns false for an INSERT, since it yields an update count rather than a
        // result set.
        log.debug(new Boolean(pstmt1.execute()));
        log.debug(new Boolean(pstmt2.execute()));
        
        pstmt1.close();
        pstmt2.close();
        
        ResultSet rs1 = stmt1.executeQuery(sqlReadId);
        if (rs1.next()) log.debug("1: " + rs1.getInt(1));
        ResultSet rs2 = stmt2.executeQuery(sqlReadId);
        if (rs2.next()) log.debug("2: " + rs2.getInt(1));
        
        rs1.close();
        rs2.close();
        stmt1.close();
        stmt2.close();

        // Commit ends each transaction and releases its lock; the connections then go back to the
        // pool before it is destroyed.
        conn1.commit();
        conn2.commit();
        pool.freeConnection(conn1);
        pool.freeConnection(conn2);
        pool.destroy();
    }
}

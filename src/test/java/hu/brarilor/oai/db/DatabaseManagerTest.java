/*
 * Runs one scenario, check, against each database manager over a real PostgreSQL or MySQL
 * database. handler resets the database and builds a ConnectionHandler from a database settings
 * element. check inserts five records, then tests virtual and permanent deletion, row windows, the
 * type, identifier and date filters, counts and schema statistics. The other tests cover the
 * harvestble flag, the error from a write on a lost connection, and the reuse and closing of
 * pooled connections.
 */
package hu.brarilor.oai.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.brarilor.oai.TestApp;
import hu.brarilor.oai.view.ManRecord;
import hu.brarilor.oai.view.ManSchemaData;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Test;

/**
 * The database managers over a ConnectionHandler of a real database: each on its own server, with
 * the filter and paging rules the record manager service rests on.
 */
public class DatabaseManagerTest {

	static ConnectionHandler handler(String kind) throws Exception {
		// The database is made anew on each call, so identifiers start again at 1; check relies on
		// this.
		TestApp.resetDatabase(kind);
		boolean pg = kind.equals("pg");
		// Mirrors the database section of the repository settings: driver class, url, username and
		// password.
		Element db = DocumentHelper.createElement("database");
		db.addElement("class").setText(pg ? "org.postgresql.Driver" : "com.mysql.cj.jdbc.Driver");
		db.addElement("url").setText(pg ? TestApp.PG_URL : TestApp.MYSQL_URL);
		db.addElement("username").setText(pg ? "postgres" : "root");
		db.addElement("password").setText("");
		return new ConnectionHandler(db);
	}

	/**
	 * Every record is in namespace urn:x with a title; a null source leaves out the source
	 * element.
	 */
	static ManRecord record(String root, String title, String source) throws Exception {
		ManRecord r = new ManRecord();
		r.setCreationDate(new Date());
		r.setModificationDate(new Date());
		r.setContent(new SAXReader().read(new StringReader("<" + root + " xmlns=\"urn:x\"><title>" + title + "</title>"
				+ (source == null ? "" : "<source>" + source + "</source>") + "</" + root + ">")));
		r.setRootName(root);
		r.setRootNamespace("urn:x");
		return r;
	}

	/**
	 * Identifiers joined by commas in list order; an empty list gives "".
	 */
	static String ids(List records) {
		StringBuilder b = new StringBuilder();
		for (Object r : records) b.append(b.length() > 0 ? "," : "").append(((ManRecord) r).getIdentifier());
		return b.toString();
	}

	/** Five records, ids 1 to 5: 1-4 of type a, 5 of type b; 3 is deleted virtually. */
	static void check(DatabaseManager dbm) throws Exception {
		for (int i = 1; i <= 5; i++) {
			// Record 4 has no source and record 5 has root b; the fresh database makes each
			// returned id equal i, and the external is "#" plus that id.
			ManRecord r = record(i == 5 ? "b" : "a", "t" + i, i == 4 ? null : "s");
			assertEquals(i, dbm.insertManRecord(r));
			assertEquals("#" + i, r.getExternal());
			dbm.updateManRecord(r, true);
		}
		ManRecord del = new ManRecord();
		del.setIdentifier(3);
		del.setDeletionDate(new Date());
		// Only the identifier and deletion date are set; the row stays, as the deletion filter
		// below shows.
		dbm.virtualDeleteManRecord(del);

		DatabaseManager.ManRecordFilter f = new DatabaseManager.ManRecordFilter();
		// An empty filter lists live records only, in id order.
		List all = dbm.readManRecords(f);
		assertEquals("1,2,4,5", ids(all));
		assertEquals("t1", ((ManRecord) all.get(0)).getContent().getRootElement().elementText("title"));
		assertEquals("#2", ((ManRecord) all.get(1)).getExternal());
		// rowsStart and rowsEnd form a zero-based, half-open window over 1,2,4,5: start 1 gives
		// 2,4,5; end 3 keeps positions 1 and 2, which are 2,4; start -1 means no start, so
		// positions 0 to 2 give 1,2,4.
		f.rowsStart = 1;
		assertEquals("2,4,5", ids(dbm.readManRecords(f)));
		f.rowsEnd = 3;
		assertEquals("2,4", ids(dbm.readManRecords(f)));
		f.rowsStart = -1;
		assertEquals("1,2,4", ids(dbm.readManRecords(f)));
		// The count ignores the window: still 4.
		assertEquals(4, dbm.countManRecords(f));

		f = new DatabaseManager.ManRecordFilter();
		// Excluding type b drops record 5; identifierStart "2" is inclusive and record 3 is
		// deleted, which leaves 2,4. Adding identifierEnd "4" leaves a count of 1, so the end is
		// exclusive.
		f.excludeTypes = new String[] {"b"};
		f.identifierStart = "2";
		assertEquals("2,4", ids(dbm.readManRecords(f)));
		f.identifierEnd = "4";
		assertEquals(1, dbm.countManRecords(f));

		f = new DatabaseManager.ManRecordFilter();
		// Only a deletion bound brings in the deleted record 3, and it is then the only one
		// listed.
		f.deletionStart = new Date(0);
		List deleted = dbm.readManRecords(f);
		assertEquals("3", ids(deleted));
		assertNotNull(((ManRecord) deleted.get(0)).getDeletionDate());
		f = new DatabaseManager.ManRecordFilter();
		// Nothing was created before the epoch; from the epoch on, 4 live records were modified.
		f.creationEnd = new Date(0);
		assertEquals(0, dbm.countManRecords(f));
		f.creationEnd = null;
		f.modificationStart = new Date(0);
		assertEquals(4, dbm.countManRecords(f));

		ManSchemaData msd = new ManSchemaData();
		msd.setNamespaceURI("urn:x");
		dbm.readManSchemaData(msd);
		// The schema count of 5 includes the deleted record 3.
		assertEquals(5, msd.getRecordCount());
		assertEquals(1, msd.getDeletedRecordCount());
		assertNotNull(msd.getDeletionStart());

		ManRecord gone = new ManRecord();
		gone.setIdentifier(5);
		// Permanent deletion removes record 5 for good.
		dbm.deleteManRecord(gone);
		assertEquals("1,2,4", ids(dbm.readManRecords(new DatabaseManager.ManRecordFilter())));
		dbm.close();
	}

	@Test
	public void postgresqlManager() throws Exception {
		ConnectionHandler h = handler("pg");
		DatabaseManager dbm = new PostgresqlDatabaseManager();
		// The Postgresql and Mysql managers get the handler through initialize;
		// DefaultDatabaseManager takes it in its constructor.
		dbm.initialize(h);
		check(dbm);
		h.close();
	}

	@Test
	public void mysqlManager() throws Exception {
		ConnectionHandler h = handler("mysql");
		DatabaseManager dbm = new MysqlDatabaseManager();
		dbm.initialize(h);
		check(dbm);
		h.close();
	}

	@Test
	public void defaultManager() throws Exception {
		ConnectionHandler h = handler("pg");
		check(new DefaultDatabaseManager(h));
		h.close();
	}

	@Test
	public void harvestableOnlyWithASource() throws Exception {
		ConnectionHandler h = handler("pg");
		DatabaseManager dbm = new PostgresqlDatabaseManager();
		dbm.initialize(h);
		// The second record's source is only whitespace.
		ManRecord with = record("a", "x", "s"), without = record("a", "y", " ");
		for (ManRecord r : new ManRecord[] {with, without}) {
			dbm.insertManRecord(r);
			dbm.updateManRecord(r, false);
		}
		try (Connection c = TestApp.connect("pg");
				java.sql.ResultSet rs = c.createStatement().executeQuery("SELECT harvestble, externalid FROM main_data ORDER BY id")) {
			rs.next();
			// The source "s" gives "" and the whitespace-only source gives "N"; after
			// updateManRecord with false, externalid is still null.
			assertEquals("", rs.getString(1));
			assertNull("not written without external", rs.getString(2));
			rs.next();
			assertEquals("N", rs.getString(1));
		}
		h.close();
	}

	@Test
	public void aWriteOnALostConnectionIsAnError() throws Exception {
		ConnectionHandler h = handler("pg");
		DatabaseManager dbm = new PostgresqlDatabaseManager();
		dbm.initialize(h);
		ManRecord r = record("a", "x", "s");
		dbm.insertManRecord(r);
		try (Connection c = TestApp.connect("pg"); Statement st = c.createStatement()) {
			// Ends every other connection to oai_test, the handler's pooled ones included, waiting
			// up to 5000 ms for each.
			st.execute("SELECT pg_terminate_backend(pid, 5000) FROM pg_stat_activity WHERE datname='oai_test' AND pid<>pg_backend_pid()");
		}
		try {
			// The write on a dead connection must reach the caller as a RuntimeException.
			dbm.updateManRecord(r, false);
			fail("the record was not written");
		} catch (RuntimeException e) {
			// the caller learns it
		}
		h.close();
	}

	@Test
	public void connectionHandlerTakesAndReleasesConnections() throws Exception {
		ConnectionHandler h = handler("pg");
		// Two connections held at once are distinct, and a released one is handed out again next.
		Connection a = h.getConnection(), b = h.getConnection();
		assertTrue(a != b);
		h.releaseConnection(a);
		// a freed connection is handed out again
		assertTrue(h.getConnection() == a);
		h.releaseConnection(a);
		h.releaseConnection(b);
		// A released connection stays open until the handler is closed, and close then closes
		// both.
		assertTrue(a.createStatement().executeQuery("SELECT 1").next());
		h.close();
		assertTrue(a.isClosed() && b.isClosed());
	}
}

/*
 * Fills main_data with 4001 rows of one root name and namespace, builds the provider from a
 * database element holding the driver class, URL and user name, and collects the records into a
 * ResumeObject that refuses every record. The latch and counter let the test check that the
 * provider offered exactly one record, stopped, and still signalled the end through noMoreData.
 */
package hu.ixvirel.oai.server.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hu.brarilor.oai.TestApp;
import hu.ixvirel.oai.server.base.ConverterMetadataFormat;
import hu.ixvirel.oai.server.base.ResumeObject;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * The cursor provider over a table of more rows than one fetch reads.
 */
public class FetchJdbcRepositoryDataProviderTest {

	@Test
	public void fetchingStopsWhenTheListTakesNoMoreData() throws Exception {
		TestApp.resetDatabase("pg");
		try (Connection c = TestApp.connect("pg"); Statement st = c.createStatement()) {
			// generate_series makes one row per number, 4001 rows in one statement.
			st.execute("INSERT INTO main_data (modified, root_name, root_namespace) "
					+ "SELECT now(), 'bulk', 'urn:bulk' FROM generate_series(1, 4001)");
		}
		Element db = DocumentHelper.createElement("database");
		db.addElement("class").setText("org.postgresql.Driver");
		db.addElement("url").setText(TestApp.PG_URL);
		db.addElement("username").setText("postgres");
		FetchJdbcRepositoryDataProvider provider = new FetchJdbcRepositoryDataProvider(db, new HashMap());
		ConverterMetadataFormat bulk = new ConverterMetadataFormat("bulk", "bulk.xsd", "urn:bulk", "bulk", null, new Date());
		// The converter's root name and namespace match the inserted rows, so every row belongs to
		// this format.
		bulk.addConverter("bulk", "urn:bulk", null);

		final AtomicInteger offered = new AtomicInteger();
		final CountDownLatch done = new CountDownLatch(1);
		// a list already released: it declines every record
		ResumeObject released = new ResumeObject(10, 1, "target") {
			public boolean addData(Object data) {
				offered.incrementAndGet();
				return false;
			}

			public void noMoreData() {
				done.countDown();
			}
		};
		// The latch is counted down only in noMoreData, which marks the end of collecting; the
		// 30-second bound turns a hang into a failure.
		provider.collectRecords(null, null, bulk, null, released, false);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		// Exactly one offer: the first false answer ends the fetching.
		assertEquals(1, offered.get());
		provider.close();
	}
}

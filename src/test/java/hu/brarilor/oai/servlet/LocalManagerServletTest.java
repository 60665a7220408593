/*
 * Drives the record manager endpoint /man of the running web application over HTTP. setUp starts a
 * small JDK HTTP server and writes its URL into the settings' empty url element, so each commit's
 * modification report lands in the reports queue. Most tests share one PostgreSQL application and
 * one database, so record ids keep growing from test to test and are read back rather than fixed.
 * The MariaDB and allow-list tests start their own copies under other names and stop them in
 * finally blocks.
 */
package hu.brarilor.oai.servlet;

import static hu.brarilor.oai.TestApp.NS_OAI_DC;
import static hu.brarilor.oai.TestApp.NS_QDC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.brarilor.oai.TestApp;
import hu.brarilor.oai.Utils;
import hu.brarilor.util.BwuSession;
import hu.brarilor.util.BwuSessionContainer;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The record manager service as web.xml wires it, on PostgreSQL and on MariaDB.
 */
public class LocalManagerServletTest {
	private static TestApp app;
	private static HttpServer listener;
	/** Method, query and body of each modification report received. */
	private static BlockingQueue<String> reports = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void setUp() throws Exception {
		// Port 0 takes a free port, which reportUrl reads back.
		listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		listener.createContext("/report", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Each report is stored as method, raw query and body; a request with no query shows
			// "null" there.
			reports.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + body);
			// A length of -1 sends the answer with no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		listener.start();
		TestApp.resetDatabase("pg");
		// The database must be reset before the application starts, and the settings must hold an
		// empty url element to fill.
		app = TestApp.start("man-pg", "pg", "<url></url>", "<url>" + reportUrl() + "</url>");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		app.stop();
		listener.stop(0);
	}

	static String reportUrl() {
		return "http://127.0.0.1:" + listener.getAddress().getPort() + "/report";
	}

	static Element man(TestApp a, String xml) throws Exception {
		TestApp.Answer ans = a.post("/man", "text/xml; charset=utf-8", xml);
		// Every answer, errors included, must have status 200; errors show as an errorCode
		// attribute on the root element.
		assertEquals(ans.body, 200, ans.status);
		return new SAXReader().read(new StringReader(ans.body)).getRootElement();
	}

	static String login(TestApp a) throws Exception {
		// The hash is sent in upper case here and in lower case elsewhere, so both cases must be
		// accepted.
		Element r = man(a, "<login><user>testuser</user><password>" + TestApp.PASSWORD_HASH.toUpperCase() + "</password></login>");
		assertEquals("1", r.elementText("result"));
		return r.elementText("sessionID");
	}

	static String sid(String sid) {
		return "<sessionID>" + sid + "</sessionID>";
	}

	static String create(String root, String ns, String title) {
		return "<create><content><" + root + " xmlns=\"" + ns + "\"><title>" + title + "</title><source>s</source></"
				+ root + "></content></create>";
	}

	static List records(TestApp a, String sid, String filter) throws Exception {
		// Returns the record elements of the answer.
		return man(a, "<getRecords>" + sid(sid) + "<filter>" + filter + "</filter></getRecords>").elements("record");
	}

	static String ids(List records) {
		StringBuilder b = new StringBuilder();
		for (Object r : records) b.append(b.length() > 0 ? "," : "").append(((Element) r).elementText("identifier"));
		return b.toString();
	}

	@Test
	public void loginWrongThenRight() throws Exception {
		// A wrong 40-digit hash gives result 0 and no session id; a known hash under another user
		// name also gives 0.
		Element wrong = man(app, "<login><user>testuser</user><password>" + "0".repeat(40) + "</password></login>");
		assertEquals("0", wrong.elementText("result"));
		assertNull(wrong.elementText("sessionID"));
		assertEquals("0", man(app, "<login><user>other</user><password>" + TestApp.PASSWORD_HASH + "</password></login>").elementText("result"));
		assertNotNull(login(app));
	}

	@Test
	public void loginAsFormField() throws Exception {
		String xml = "<login><user>testuser</user><password>" + TestApp.PASSWORD_HASH + "</password></login>";
		// The same login XML sent as the form field xml, URL-encoded.
		TestApp.Answer a = app.post("/man", "application/x-www-form-urlencoded", "xml=" + URLEncoder.encode(xml, "UTF-8"));
		assertTrue(a.body, a.body.contains("<result>1</result>"));
	}

	@Test
	public void keepAliveMovesExpiryAndAnExpiredSessionIsGone() throws Exception {
		String sid = login(app);
		// The test reaches the live session through the container kept in the servlet context and
		// moves its expiry to one second from now.
		BwuSession session = BwuSessionContainer.getContainer(app.context().getServletContext()).getSession(sid, false);
		session.setExpirationTime(System.currentTimeMillis() + 1000);
		assertEquals("1", man(app, "<keepAlive>" + sid(sid) + "</keepAlive>").elementText("result"));
		// keepAlive must push the expiry to about now plus the timeout, with 60 s of slack.
		assertTrue(session.getExpirationTime() > System.currentTimeMillis() + session.getTimeout() - 60000);
		// Once the expiry is past, the session is dropped on the next lookup, and the command gets
		// error 42.
		session.setExpirationTime(System.currentTimeMillis() - 1);
		assertEquals("42", man(app, "<keepAlive>" + sid(sid) + "</keepAlive>").attributeValue("errorCode"));
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		String sid = login(app);
		assertEquals("1", man(app, "<logout>" + sid(sid) + "</logout>").elementText("result"));
		// After logout, the same id gets error 42.
		assertEquals("42", man(app, "<listSchemas>" + sid(sid) + "</listSchemas>").attributeValue("errorCode"));
	}

	@Test
	public void noLoginOrUnknownCommandAnswers42() throws Exception {
		// Error 42 comes for a missing session id, an unknown one, and an unknown command under a
		// valid session.
		assertEquals("42", man(app, "<listSchemas/>").attributeValue("errorCode"));
		assertEquals("42", man(app, "<getRuleset>" + sid("no-such-session") + "</getRuleset>").attributeValue("errorCode"));
		assertEquals("42", man(app, "<dropEverything>" + sid(login(app)) + "</dropEverything>").attributeValue("errorCode"));
	}

	@Test
	public void getRulesetAnswersWithTheRulesetFile() throws Exception {
		Element r = man(app, "<getRuleset>" + sid(login(app)) + "</getRuleset>");
		assertNotNull(r.element("ruleset"));
	}

	@Test
	public void commitListAndFilterOnPostgresql() throws Exception {
		String sid = login(app);
		// The queue is cleared so that poll sees only this commit's report; poll waits up to 10 s.
		reports.clear();
		Element r = man(app, "<commitChanges>" + sid(sid) + create("qdc", NS_QDC, "A") + create("qdc", NS_QDC, "B")
				+ create("qdc", NS_QDC, "C") + create("dc", NS_OAI_DC, "D") + "</commitChanges>");
		assertEquals("0", r.attributeValue("errorCode"));
		String report = reports.poll(10, TimeUnit.SECONDS);
		assertTrue(report, report.startsWith("POST ") && report.contains("repositoryId=localhost"));
		// The report names the schemas of the committed records.
		assertTrue(report, report.contains("schemas=") && report.contains("qdc") && report.contains("dc"));

		List all = records(app, sid, "");
		assertEquals(4, all.size());
		// a UTC time with its time of day
		long created = Instant.parse(((Element) all.get(0)).elementText("creationDate")).toEpochMilli();
		// The creation time must lie within one minute of now.
		assertTrue(Math.abs(created - System.currentTimeMillis()) < 60000);
		// The modify and delete use first and first+1, so the listing must be in insertion order
		// with consecutive ids: A becomes A2 and B is deleted.
		int first = Integer.parseInt(((Element) all.get(0)).elementText("identifier"));
		man(app, "<commitChanges>" + sid(sid) + "<modify><identifier>" + first + "</identifier><content><qdc xmlns=\""
				+ NS_QDC + "\"><title>A2</title><source>s</source></qdc></content></modify><delete><identifier>" + (first + 1)
				+ "</identifier></delete></commitChanges>");

		// Excluding oai_dc drops D, and the exclusive end first+1 leaves only A2.
		Element got = man(app, "<getRecords>" + sid(sid) + "<filter><excludeType>oai_dc</excludeType>"
				+ "<identifier end=\"" + (first + 1) + "\"/></filter></getRecords>");
		assertEquals("1", got.attributeValue("recordCount"));
		assertEquals("A2", got.element("record").element("content").element("qdc").elementText("title"));
		// Only a deletion bound lists B, the deleted record.
		List gone = records(app, sid, "<deletion start=\"2000-01-01T00:00:00Z\"/>");
		assertEquals(String.valueOf(first + 1), ids(gone));
		assertNotNull(((Element) gone.get(0)).element("deletionDate"));
		// Identifier start is inclusive: first+2 and first+3 are C and D.
		assertEquals((first + 2) + "," + (first + 3), ids(records(app, sid, "<identifier start=\"" + (first + 2) + "\"/>")));
		assertEquals("", ids(records(app, sid, "<creation end=\"2000-01-01T00:00:00Z\"/>")));
		assertEquals("", ids(records(app, sid, "<modification start=\"2100-01-01T00:00:00Z\"/>")));
		// rows paging over the three live records, in the order the database gives them
		String[] live = ids(records(app, sid, "")).split(",");
		assertEquals(3, live.length);
		// Same half-open, zero-based window as in DatabaseManagerTest: start 1 and end 3 keep
		// positions 1 and 2.
		assertEquals(live[1] + "," + live[2], ids(records(app, sid, "<rows start=\"1\" end=\"3\"/>")));
		assertEquals(live[2], ids(records(app, sid, "<rows start=\"2\"/>")));
		assertEquals(live[0] + "," + live[1], ids(records(app, sid, "<rows end=\"2\"/>")));

		Element schemas = man(app, "<listSchemas>" + sid(sid) + "</listSchemas>");
		for (Object o : schemas.elements("schema")) {
			Element s = (Element) o;
			boolean qdc = s.elementText("type").equals("qdc");
			// qdc expects recordCount 2 and deletedRecordCount 1 (A2 and C live, B deleted); the
			// other schema expects 1 and 0.
			assertEquals(qdc ? "2" : "1", s.elementText("recordCount"));
			assertEquals(qdc ? "1" : "0", s.elementText("deletedRecordCount"));
			assertNotNull(s.element("creationInterval").attributeValue("start"));
		}
	}

	@Test
	public void permanentDeleteAndGetReportOnMariaDb() throws Exception {
		// A fresh database, so the three records get ids 1 to 3.
		TestApp.resetDatabase("mysql");
		// deletedRecord no makes deletion permanent, the report url is filled in, and a mode
		// element set to GET sends the report with its parameters in the query.
		TestApp my = TestApp.start("man-mysql", "mysql", "<deletedRecord>persistent</deletedRecord>", "<deletedRecord>no</deletedRecord>",
				"<url></url>", "<url>" + reportUrl() + "</url>", "</schemaListParamName>", "</schemaListParamName>\n\t\t<mode>GET</mode>");
		try {
			String sid = login(my);
			reports.clear();
			man(my, "<commitChanges>" + sid(sid) + create("qdc", NS_QDC, "X") + create("qdc", NS_QDC, "Y")
					+ create("qdc", NS_QDC, "Z") + "</commitChanges>");
			String report = reports.poll(10, TimeUnit.SECONDS);
			assertTrue(report, report.startsWith("GET ") && report.contains("repositoryId=localhost") && report.contains("schemas=qdc"));
			// Window start 1, end 3 gives 2,3; end 1 gives 1 alone.
			assertEquals("2,3", ids(records(my, sid, "<rows start=\"1\" end=\"3\"/>")));
			assertEquals("1", ids(records(my, sid, "<rows end=\"1\"/>")));
			man(my, "<commitChanges>" + sid(sid) + "<delete><identifier>2</identifier></delete></commitChanges>");
			// After deleting 2, two records remain, and a deletion filter finds nothing, so the
			// row was removed, not marked.
			assertEquals("2", man(my, "<getRecords>" + sid(sid) + "<filter/></getRecords>").attributeValue("recordCount"));
			assertEquals("", ids(records(my, sid, "<deletion start=\"2000-01-01T00:00:00Z\"/>")));
		} finally {
			// Stopped in finally, so a failed assertion still shuts this second server down.
			my.stop();
		}
	}

	@Test
	public void datesAreReadAndWrittenAlikeOnConcurrentRequests() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
		for (int t = 0; t < 4; t++) {
			// Four distinct dates; for example, t = 1 gives "2002-02-11T01:11:21Z".
			String date = (2001 + t) + "-0" + (t + 1) + "-1" + t + "T0" + t + ":1" + t + ":2" + t + "Z";
			results.add(pool.submit(() -> {
				for (int i = 0; i < 2000; i++) {
					Date d = Utils.parseDate(date, null);
					// Each thread parses and formats its own date 2000 times against Instant; any
					// mix-up between threads in Utils' parser or xmlDateFormat shows as a wrong
					// time or text.
					if (d.getTime() != Instant.parse(date).toEpochMilli() || !Utils.xmlDateFormat.format(d).equals(date)) return false;
				}
				return true;
			}));
		}
		// get waits for each task and rethrows any exception it threw.
		for (Future<Boolean> r : results) assertTrue(r.get());
		pool.shutdown();
	}

	@Test
	public void managerNotInTheAllowListGets403() throws Exception {
		// An allowManagerConnect list is put before metadataFormats; it names only an address
		// other than the loopback the test calls from.
		TestApp other = TestApp.start("man-allow", "pg", "<metadataFormats>",
				"<allowManagerConnect><ip>192.0.2.1</ip></allowManagerConnect>\n\t<metadataFormats>");
		try {
			// The refused caller gets status 403, not an XML error answer.
			assertEquals(403, other.post("/man", "text/xml", "<listSchemas/>").status);
		} finally {
			other.stop();
		}
	}
}

/*
 * setUp resets the "pg" database, stores three sets (one a child of another through the colon) and
 * six records, including a deleted one, one without a source and one stored only as oai_dc, and
 * starts the application with pages of two. oai sends a GET to /oai, requires status 200 and
 * parses the answer; error reads the protocol error code, and harvest follows resumption tokens to
 * the end of a list. The tests share this application and data: noSetHierarchyWithoutSets restores
 * the sets in a finally block, and tests that need other settings or another database start their
 * own application.
 */
package hu.ixvirel.oai.server.servlets;

import static hu.brarilor.oai.TestApp.NS_OAI_DC;
import static hu.brarilor.oai.TestApp.NS_QDC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.brarilor.oai.TestApp;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The harvesting endpoint as web.xml wires it, over records stored in PostgreSQL (and in MariaDB
 * for the provider jobs).
 */
public class OaiEndpointTest {
	private static TestApp app;
	/**
	 * Generated record keys returned by insertRecord, turned into identifiers by id.
	 */
	private static int rec1, rec2, rec3, deleted, dcRecord;

	@BeforeClass
	public static void setUp() throws Exception {
		TestApp.resetDatabase("pg");
		try (Connection c = TestApp.connect("pg"); Statement st = c.createStatement()) {
			st.execute("INSERT INTO sets VALUES ('a','Set A'),('a:b','Set A/B'),('c','Set C')");
			rec1 = TestApp.insertRecord(c, "qdc", NS_QDC, "<title>First a\u0301rvi\u0301z</title><source>s1</source>",
					Timestamp.valueOf("2020-01-10 10:00:00"), null, "a");
			rec2 = TestApp.insertRecord(c, "qdc", NS_QDC, "<title>Second</title><source>s2</source>",
					Timestamp.valueOf("2020-02-10 10:00:00"), null, "a:b");
			rec3 = TestApp.insertRecord(c, "qdc", NS_QDC, "<title>Third</title><source>s3</source>",
					Timestamp.valueOf("2020-03-10 10:00:00"), null, "c");
			deleted = TestApp.insertRecord(c, "qdc", NS_QDC, "<title>Gone</title><source>s4</source>",
					Timestamp.valueOf("2020-04-10 10:00:00"), Timestamp.valueOf("2020-04-11 10:00:00"));
			// The record without a source is absent from every expected list below.
			TestApp.insertRecord(c, "qdc", NS_QDC, "<title>No source</title>", Timestamp.valueOf("2020-05-10 10:00:00"), null);
			dcRecord = TestApp.insertRecord(c, "dc", NS_OAI_DC, "<title>Plain</title><source>s6</source>",
					Timestamp.valueOf("2020-06-10 10:00:00"), null);
		}
		// The two strings change the page size from 50 to 2, so most lists here run over several
		// pages.
		app = TestApp.start("oai", "pg", "<resumptionSize>50</resumptionSize>", "<resumptionSize>2</resumptionSize>");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		app.stop();
	}

	static Element oai(TestApp a, String query) throws Exception {
		TestApp.Answer ans = a.get("/oai?" + query);
		// The body is the assertion message, so a failure shows the server's answer.
		assertEquals(ans.body, 200, ans.status);
		Document doc = new SAXReader().read(new StringReader(ans.body));
		return doc.getRootElement();
	}

	static String error(Element root) {
		Element e = root.element("error");
		// Returns null when the answer holds no error element.
		return e == null ? null : e.attributeValue("code");
	}

	static String id(int n) {
		return "oai:localhost:" + n;
	}

	/** The identifiers of every header of the list, following the resumption tokens. */
	static List<String> harvest(TestApp a, String verb, String args) throws Exception {
		List<String> ids = new ArrayList<String>();
		String query = "verb=" + verb + "&" + args;
		while (true) {
			Element list = oai(a, query).element(verb);
			assertNotNull(list);
			// local-name() matches headers whatever their namespace, and "//" finds headers nested
			// inside records as well as in identifier lists.
			for (Iterator i = list.selectNodes("//*[local-name()='header']").iterator(); i.hasNext();) {
				ids.add(((Element) i.next()).elementText("identifier"));
			}
			Element token = list.element("resumptionToken");
			// A missing or empty token marks the last page.
			if (token == null || token.getTextTrim().length() == 0) return ids;
			// A follow-up request carries only the verb and the token; any other argument would be
			// refused.
			query = "verb=" + verb + "&resumptionToken=" + token.getTextTrim();
		}
	}

	@Test
	public void identify() throws Exception {
		Element id = oai(app, "verb=Identify").element("Identify");
		assertEquals("OAI-PMH repository", id.elementText("repositoryName"));
		assertEquals("YYYY-MM-DDThh:mm:ssZ", id.elementText("granularity"));
		assertEquals("persistent", id.elementText("deletedRecord"));
	}

	@Test
	public void listMetadataFormatsAllAndForOneRecord() throws Exception {
		// Two formats in all; the oai_dc-only record offers one, while a qdc record offers both,
		// since qdc is also served converted.
		assertEquals(2, oai(app, "verb=ListMetadataFormats").element("ListMetadataFormats").elements().size());
		List formats = oai(app, "verb=ListMetadataFormats&identifier=" + id(dcRecord)).element("ListMetadataFormats").elements();
		assertEquals(1, formats.size());
		assertEquals("oai_dc", ((Element) formats.get(0)).elementText("metadataPrefix"));
		assertEquals(2, oai(app, "verb=ListMetadataFormats&identifier=" + id(rec1)).element("ListMetadataFormats").elements().size());
		assertEquals("idDoesNotExist", error(oai(app, "verb=ListMetadataFormats&identifier=" + id(9999))));
	}

	@Test
	public void listSetsInPages() throws Exception {
		Element list = oai(app, "verb=ListSets").element("ListSets");
		assertEquals(2, list.elements("set").size());
		Element token = list.element("resumptionToken");
		// Three sets in pages of two: two here, the third behind the token.
		assertEquals("3", token.attributeValue("completeListSize"));
		Element next = oai(app, "verb=ListSets&resumptionToken=" + token.getText()).element("ListSets");
		assertEquals("c", next.element("set").elementText("setSpec"));
		// Appending one character makes the token unknown.
		assertEquals("badResumptionToken", error(oai(app, "verb=ListSets&resumptionToken=" + token.getText() + "x")));
	}

	@Test
	public void listIdentifiersBySetDatesAndPages() throws Exception {
		List<String> all = harvest(app, "ListIdentifiers", "metadataPrefix=qdc&until=2021-01-01T00:00:00Z");
		// The deleted record is listed, and the record without a source is not.
		assertEquals(List.of(id(rec1), id(rec2), id(rec3), id(deleted)), all);
		// a set with its child set
		assertEquals(List.of(id(rec1), id(rec2)), harvest(app, "ListIdentifiers", "metadataPrefix=qdc&set=a"));
		assertEquals(List.of(id(rec2), id(rec3)), harvest(app, "ListIdentifiers",
				"metadataPrefix=qdc&from=2020-02-01T00:00:00Z&until=2020-03-31T00:00:00Z"));
		// from is a UTC time, half an hour after the third record was stored
		String from = Timestamp.valueOf("2020-03-10 10:00:00").toInstant().plusSeconds(1800).toString();
		// From falls between the third record and the deleted one, so only the deleted one
		// matches.
		assertEquals(List.of(id(deleted)), harvest(app, "ListIdentifiers", "metadataPrefix=qdc&until=2021-01-01T00:00:00Z&from=" + from));
		// oai_dc adds the record stored only in that format to the four qdc records.
		assertEquals(List.of(id(rec1), id(rec2), id(rec3), id(deleted), id(dcRecord)),
				harvest(app, "ListIdentifiers", "metadataPrefix=oai_dc&until=2021-01-01T00:00:00Z"));
	}

	@Test
	public void listRecordsConvertsAndMarksDeleted() throws Exception {
		// Four records match the until bound; with pages of two, the first page holds the first
		// two.
		Element list = oai(app, "verb=ListRecords&metadataPrefix=oai_dc&until=2020-04-30T00:00:00Z").element("ListRecords");
		List records = list.elements("record");
		assertEquals(2, records.size());
		Element dc = ((Element) records.get(0)).element("metadata").element("dc");
		assertEquals(NS_OAI_DC, dc.getNamespaceURI());
		Element title = dc.element("title");
		assertEquals("http://purl.org/dc/elements/1.1/", title.getNamespaceURI());
		// In the oai_dc output the title keeps its combining marks.
		assertEquals("First a\u0301rvi\u0301z", title.getText());
		// The second page holds the third record and the deleted one, in that order.
		Element last = oai(app, "verb=ListRecords&resumptionToken=" + list.elementText("resumptionToken")).element("ListRecords");
		Element gone = (Element) last.elements("record").get(1);
		assertEquals("deleted", gone.element("header").attributeValue("status"));
		assertNull(gone.element("metadata"));
		// the native format names AccentNormalizeConverter
		Element qdc = oai(app, "verb=ListRecords&metadataPrefix=qdc&until=2020-01-31T00:00:00Z").element("ListRecords");
		assertEquals("First \u00e1rv\u00edz", qdc.element("record").element("metadata").element("qdc").elementText("title"));
	}

	@Test
	public void getRecord() throws Exception {
		Element rec = oai(app, "verb=GetRecord&metadataPrefix=qdc&identifier=" + id(rec3)).element("GetRecord").element("record");
		assertEquals(id(rec3), rec.element("header").elementText("identifier"));
		// the datestamp is the stored time in UTC
		assertEquals(Timestamp.valueOf("2020-03-10 10:00:00").toInstant().toString(), rec.element("header").elementText("datestamp"));
		assertEquals("c", rec.element("header").elementText("setSpec"));
		assertEquals("Third", rec.element("metadata").element("qdc").elementText("title"));
		// A record stored only as oai_dc cannot be served as qdc.
		assertEquals("cannotDisseminateFormat", error(oai(app, "verb=GetRecord&metadataPrefix=qdc&identifier=" + id(dcRecord))));
	}

	@Test
	public void nonNumericIdentifierIsUnknownAndLeavesTheProviderWorking() throws Exception {
		// A non-numeric local part is reported as unknown, and the later calls prove the provider
		// keeps answering.
		assertEquals("idDoesNotExist", error(oai(app, "verb=GetRecord&metadataPrefix=qdc&identifier=oai:localhost:abc")));
		assertEquals("idDoesNotExist", error(oai(app, "verb=ListMetadataFormats&identifier=oai:localhost:abc")));
		Element rec = oai(app, "verb=GetRecord&metadataPrefix=qdc&identifier=" + id(rec1)).element("GetRecord").element("record");
		assertEquals(id(rec1), rec.element("header").elementText("identifier"));
		assertTrue(harvest(app, "ListIdentifiers", "metadataPrefix=qdc").contains(id(rec1)));
	}

	@Test
	public void protocolErrors() throws Exception {
		// The map gives no fixed order; each query stands alone, and its key is the assertion
		// message.
		Map<String, String> cases = new HashMap<String, String>();
		cases.put("", "badVerb");
		cases.put("verb=Nonsense", "badVerb");
		cases.put("verb=ListRecords", "badArgument");
		cases.put("verb=Identify&foo=bar", "badArgument");
		cases.put("verb=ListRecords&metadataPrefix=qdc&metadataPrefix=oai_dc", "badArgument");
		// A resumption token may not be combined with other arguments.
		cases.put("verb=ListRecords&metadataPrefix=qdc&resumptionToken=x-1", "badArgument");
		cases.put("verb=ListRecords&metadataPrefix=qdc&from=2020-13-01T00:00:00Z", "badArgument");
		// A time without seconds does not match the repository's granularity.
		cases.put("verb=ListIdentifiers&metadataPrefix=qdc&from=2020-01-01T00:00", "badArgument");
		cases.put("verb=ListIdentifiers&metadataPrefix=qdc&from=2021-01-01T00:00:00Z&until=2020-01-01T00:00:00Z", "badArgument");
		// A set name with an empty segment is refused as an argument, not reported as having no
		// records.
		cases.put("verb=ListIdentifiers&metadataPrefix=qdc&set=a::b", "badArgument");
		cases.put("verb=ListIdentifiers&metadataPrefix=qdc&set=a:", "badArgument");
		cases.put("verb=ListRecords&metadataPrefix=marc", "cannotDisseminateFormat");
		cases.put("verb=GetRecord&metadataPrefix=qdc&identifier=oai:other:1", "idDoesNotExist");
		cases.put("verb=GetRecord&metadataPrefix=qdc&identifier=" + id(9999), "idDoesNotExist");
		cases.put("verb=ListRecords&metadataPrefix=qdc&from=2030-01-01T00:00:00Z", "noRecordsMatch");
		cases.put("verb=ListIdentifiers&metadataPrefix=qdc&set=zzz", "noRecordsMatch");
		cases.put("verb=ListIdentifiers&resumptionToken=no-such-token", "badResumptionToken");
		for (Map.Entry<String, String> c : cases.entrySet()) {
			assertEquals(c.getKey(), c.getValue(), error(oai(app, c.getKey())));
		}
	}

	@Test
	public void resumptionTokenOfAnotherVerbOrUsedUpIsRefused() throws Exception {
		Element list = oai(app, "verb=ListIdentifiers&metadataPrefix=qdc").element("ListIdentifiers");
		String first = list.elementText("resumptionToken");
		// A token is bound to the verb that issued it.
		assertEquals("badResumptionToken", error(oai(app, "verb=ListRecords&resumptionToken=" + first)));
		String second = oai(app, "verb=ListIdentifiers&resumptionToken=" + first).element("ListIdentifiers").elementText("resumptionToken");
		// The third request serves the page behind the second token, after which the first token
		// is released.
		oai(app, "verb=ListIdentifiers&resumptionToken=" + second);
		// the first page's token has been released by then
		assertEquals("badResumptionToken", error(oai(app, "verb=ListIdentifiers&resumptionToken=" + first)));
	}

	@Test
	public void noSetHierarchyWithoutSets() throws Exception {
		try (Connection c = TestApp.connect("pg"); Statement st = c.createStatement()) {
			// The deletion affects the shared data, so the finally block puts the same three sets
			// back.
			st.execute("DELETE FROM sets");
			try {
				assertEquals("noSetHierarchy", error(oai(app, "verb=ListSets")));
			} finally {
				st.execute("INSERT INTO sets VALUES ('a','Set A'),('a:b','Set A/B'),('c','Set C')");
			}
		}
	}

	@Test
	public void harvesterNotInTheAllowListGets403() throws Exception {
		// The string pair inserts an allow list before the formats; the test's own requests are
		// not on it, so they are refused.
		TestApp other = TestApp.start("oai-allow", "pg", "<metadataFormats>",
				"<allowHarvesterConnect><ip>192.0.2.1</ip></allowHarvesterConnect>\n\t<metadataFormats>");
		try {
			assertEquals(403, other.get("/oai?verb=Identify").status);
		} finally {
			other.stop();
		}
	}

	/** A record committed through /man shows in the next harvest of the same application. */
	static void committedRecordShowsInNextHarvest(TestApp a) throws Exception {
		List<String> before = harvest(a, "ListIdentifiers", "metadataPrefix=qdc");
		String login = a.post("/man", "text/xml", "<login><user>testuser</user><password>"
				+ TestApp.PASSWORD_HASH + "</password></login>").body;
		String sid = login.replaceAll("(?s).*<sessionID>(.*)</sessionID>.*", "$1");
		TestApp.Answer commit = a.post("/man", "text/xml", "<commitChanges><sessionID>" + sid + "</sessionID><create><content>"
				+ "<qdc xmlns=\"" + NS_QDC + "\"><title>New</title><source>new</source></qdc></content></create></commitChanges>");
		// The commit answer is checked for errorCode="0".
		assertTrue(commit.body, commit.body.contains("errorCode=\"0\""));
		// ListRecords is used here, so the new record must also convert; its headers are counted
		// the same way as before.
		List<String> after = harvest(a, "ListRecords", "metadataPrefix=qdc");
		assertEquals(before.size() + 1, after.size());
		// The new record is the last one listed and was not there before.
		assertFalse(before.contains(after.get(after.size() - 1)));
	}

	@Test
	public void jdbcProviderOnPostgresqlSeesNewRecords() throws Exception {
		committedRecordShowsInNextHarvest(app);
	}

	@Test
	public void jdbcProviderOnMariaDbSeesNewRecords() throws Exception {
		// The MariaDB database is reset and filled separately, with one set and two records.
		TestApp.resetDatabase("mysql");
		try (Connection c = TestApp.connect("mysql"); Statement st = c.createStatement()) {
			st.execute("INSERT INTO sets VALUES ('a','Set A')");
			TestApp.insertRecord(c, "qdc", NS_QDC, "<title>One</title><source>s1</source>",
					Timestamp.valueOf("2020-01-10 10:00:00"), null, "a");
			TestApp.insertRecord(c, "dc", NS_OAI_DC, "<title>Two</title><source>s2</source>",
					Timestamp.valueOf("2020-01-11 10:00:00"), null);
		}
		TestApp my = TestApp.start("oai-mysql", "mysql");
		try {
			assertEquals(1, harvest(my, "ListIdentifiers", "metadataPrefix=qdc&set=a").size());
			committedRecordShowsInNextHarvest(my);
		} finally {
			my.stop();
		}
	}

	@Test
	public void fetchProviderOnPostgresqlAndShutdown() throws Exception {
		// The string pair swaps the provider class for the fetching provider.
		TestApp fetch = TestApp.start("oai-fetch", "pg", "jdbc.JdbcRepositoryDataProvider", "jdbc.FetchJdbcRepositoryDataProvider");
		try {
			List<String> ids = harvest(fetch, "ListIdentifiers", "metadataPrefix=qdc&set=a");
			assertEquals(List.of(id(rec1), id(rec2)), ids);
			committedRecordShowsInNextHarvest(fetch);
			// This query parameter shuts the provider down; after that every request gets 503.
			assertTrue(fetch.get("/oai?sc=5H0TD0WN").body.contains("shut down now"));
			assertEquals(503, fetch.get("/oai?verb=Identify").status);
		} finally {
			fetch.stop();
		}
	}
}

/*
 * Each test drives a running web application started from the "admin" setup over a freshly reset
 * "pg" database. Most tests share one application, while tests that write settings or need other
 * settings start their own with extra string arguments and stop it in a finally block. The login
 * session travels in cookies, so newBrowser installs a fresh accept-all CookieManager before every
 * test and each test begins logged out. login posts the login form, and settings reads
 * WEB-INF/Repository.xml from the application's webapp directory so that assertions see what the
 * editor wrote to disk.
 */
package hu.brarilor.oai.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hu.brarilor.oai.TestApp;
import hu.brarilor.oai.Utils;
import hu.brarilor.oai.view.Config;

import java.io.File;
import java.io.StringReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dom4j.io.SAXReader;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web admin as web.xml wires it: login, the login filter, the settings editor and the
 * encoding filter, each on a copy of the settings file.
 */
public class WebAdminTest {
	/**
	 * Started once for the class and shared by every test that does not need its own settings.
	 */
	private static TestApp app;

	@BeforeClass
	public static void setUp() throws Exception {
		// The database is reset before the start so the application sees only the rows the setup
		// expects.
		TestApp.resetDatabase("pg");
		app = TestApp.start("admin", "pg");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		app.stop();
	}

	@Before
	public void newBrowser() {
		// A null store gives the manager an in-memory cookie store, and ACCEPT_ALL keeps the
		// session cookie from the local host, so no session carries over from an earlier test.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	/**
	 * The user name is fixed; priv_url is URL-encoded so that a '?' or '=' in it stays inside one
	 * form field, and an empty priv_url leads to /config, as loginWrongThenRight shows.
	 */
	static TestApp.Answer login(TestApp a, String password, String privUrl) throws Exception {
		return a.post("/login", "application/x-www-form-urlencoded", "login=testuser&password=" + password
				+ "&priv_url=" + URLEncoder.encode(privUrl, "UTF-8"));
	}

	static String settings(TestApp a) throws Exception {
		// The file is decoded as UTF-8 so that accented names written by the editor compare
		// exactly.
		return new String(Files.readAllBytes(new File(a.webapp, "WEB-INF/Repository.xml").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void loginWrongThenRight() throws Exception {
		TestApp.Answer form = app.get("/login");
		assertEquals(200, form.status);
		assertTrue(form.body.contains("name=\"password\""));
		// A wrong password renders the form again with status 200 and the message, not a redirect.
		TestApp.Answer wrong = login(app, "wrong", "");
		assertEquals(200, wrong.status);
		assertTrue(wrong.body, wrong.body.contains("Hib\u00e1s felhaszn\u00e1l\u00f3n\u00e9v, vagy jelsz\u00f3."));
		TestApp.Answer right = login(app, "qwerty", "");
		assertEquals(302, right.status);
		assertTrue(right.location, right.location.endsWith("/config"));
	}

	@Test
	public void emptyManagerUserLetsAnyoneIn() throws Exception {
		// The two strings replace the manager user with an empty one; then /login redirects at
		// once and /config is served without any credentials being posted.
		TestApp open = TestApp.start("admin-open", "pg", "<user>testuser</user>", "<user></user>");
		try {
			TestApp.Answer a = open.get("/login");
			assertEquals(302, a.status);
			assertEquals(200, open.get("/config").status);
		} finally {
			open.stop();
		}
	}

	@Test
	public void configPageSendsAVisitorToLoginAndBack() throws Exception {
		// The requested path and its query are encoded into priv_url: "/config?x=1" becomes
		// "%2Fconfig%3Fx%3D1".
		TestApp.Answer a = app.get("/config?x=1");
		assertEquals(302, a.status);
		assertTrue(a.location, a.location.endsWith("/login?priv_url=%2Fconfig%3Fx%3D1"));
		// Logging in with that priv_url redirects back to the exact page first asked for, query
		// included.
		TestApp.Answer back = login(app, "qwerty", "/config?x=1");
		assertTrue(back.location, back.location.endsWith("/config?x=1"));
		TestApp.Answer page = app.get("/config");
		assertEquals(200, page.status);
		// Form fields wrap each setting key in d[...], here the database URL the application was
		// started with.
		assertTrue(page.body, page.body.contains("name=\"d[db.url]\" value=\"" + TestApp.PG_URL + "\""));
		assertTrue(page.body.contains("hu.ixvirel.oai.server.base.QDC2DCConverter"));
	}

	@Test
	public void savingWritesTheSettingsBack() throws Exception {
		// A separate application is used so the shared one keeps the settings file the other tests
		// expect.
		TestApp save = TestApp.start("admin-save", "pg");
		try {
			login(save, "qwerty", "");
			// a format without its schema is saved with an empty one
			save.upload("/config", "xml_stub", "<repository><metadataFormats><format name=\"marc\"><namespace>urn:marc</namespace>"
					+ "<rootElementName>record</rootElementName></format></metadataFormats></repository>");
			String name = "\u00c1rv\u00edzt\u0171r\u0151 t\u00fck\u00f6rf\u00far\u00f3g\u00e9p";
			// The charset in the content type lets the accented name decode correctly; the two
			// password fields differ on purpose, and the other fields are still saved, as the
			// assertions below show.
			TestApp.Answer mismatch = save.post("/config", "application/x-www-form-urlencoded; charset=UTF-8",
					"d%5Bid.repositoryName%5D=" + URLEncoder.encode(name, "UTF-8") + "&d%5Bman.passwd%5D=one&d%5Bman.passwd2%5D=two"
					+ "&d%5BallowManager%5D=127.0.0.1%2C+192.0.2.7&d%5BallowHarvester%5D=");
			assertTrue(mismatch.body, mismatch.body.contains("A k\u00e9t jelsz\u00f3 k\u00fcl\u00f6nb\u00f6zik!"));
			assertTrue(mismatch.body.contains("value=\"" + name + "\""));
			String xml = settings(save);
			// A format uploaded without a schema must be written as an empty schema element, never
			// as the text "null".
			assertTrue(xml, xml.contains("<schema></schema>") && !xml.contains("null"));
			// Parsing the written file back through Config.parseXML checks that the accented name
			// survives the round trip.
			Config saved = Config.parseXML(new SAXReader().read(new StringReader(xml)).getRootElement());
			assertEquals(name, saved.getParam("id.repositoryName"));
			assertTrue(xml.contains("<allowManagerConnect>") && xml.contains("<ip>192.0.2.7</ip>"));
			// An empty harvester list leaves no allowHarvesterConnect element at all.
			assertFalse(xml.contains("<allowHarvesterConnect>"));
			// The password hash is still the starting one, because the two entries did not match.
			assertTrue(xml.contains("<passwordHash>" + TestApp.PASSWORD_HASH + "</passwordHash>"));

			TestApp.Answer changed = save.post("/config", "application/x-www-form-urlencoded",
					"d%5Bman.passwd%5D=secret&d%5Bman.passwd2%5D=secret");
			assertTrue(changed.body.contains("A jelsz\u00f3 megv\u00e1ltozott."));
			// The stored hash is Utils.sha1 of the new plain text.
			assertTrue(settings(save).contains("<passwordHash>" + Utils.sha1("secret") + "</passwordHash>"));
		} finally {
			save.stop();
		}
	}

	@Test
	public void uploadedStubIsMergedForTheSession() throws Exception {
		// The session cookie from this login carries through the upload and the page request that
		// follow.
		login(app, "qwerty", "");
		String stub = "<repository><identification><repositoryName>Stub name</repositoryName></identification>"
				+ "<metadataFormats><format name=\"marc\"><namespace>urn:marc</namespace><schema>marc.xsd</schema>"
				+ "<rootElementName>record</rootElementName></format></metadataFormats></repository>";
		// The stub's format list replaces the formats shown (the converter name disappears), while
		// settings it does not mention, such as the database URL, are kept.
		TestApp.Answer up = app.upload("/config", "xml_stub", stub);
		assertEquals(200, up.status);
		String page = app.get("/config").body;
		assertTrue(page, page.contains("value=\"Stub name\"") && page.contains("urn:marc"));
		assertFalse(page.contains("QDC2DCConverter"));
		assertTrue(page.contains("value=\"" + TestApp.PG_URL + "\""));
	}

	@Test
	public void uploadedRulesetIsServedByTheManager() throws Exception {
		login(app, "qwerty", "");
		// The cmd=up query with the xml_rules field stores a ruleset instead of merging a settings
		// stub.
		TestApp.Answer up = app.upload("/config?cmd=up", "xml_rules", "<ruleset><rule name=\"new\"/></ruleset>");
		assertTrue(up.body, up.body.contains("The ruleset was stored."));
		// The manager interface takes the password hash, not the plain text; the DOTALL regex
		// keeps only the text inside sessionID.
		String sid = app.post("/man", "text/xml", "<login><user>testuser</user><password>" + TestApp.PASSWORD_HASH
				+ "</password></login>").body.replaceAll("(?s).*<sessionID>(.*)</sessionID>.*", "$1");
		String rules = app.post("/man", "text/xml", "<getRuleset><sessionID>" + sid + "</sessionID></getRuleset>").body;
		assertTrue(rules, rules.contains("<rule name=\"new\"/>"));
	}
}

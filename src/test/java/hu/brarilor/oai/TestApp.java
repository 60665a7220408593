/*
 * Sets up the test environment for the servlet and database tests. resetDatabase drops and
 * recreates the test database, then runs the shipped schema script one statement at a time.
 * insertRecord writes rows straight into the tables. start copies the web application, rewrites
 * its Repository.xml to point at the chosen database, and runs it in an embedded Jetty on a free
 * local port. The returned object holds the server and its base URL, and call sends raw HTTP
 * requests to it; a JVM-wide cookie manager carries session cookies from one call to the next.
 */
package hu.brarilor.oai;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.stream.Stream;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test support: the test databases made from the shipped schema, a copy of the web application
 * with its settings pointed at them, started in Jetty as web.xml wires it, and plain HTTP calls.
 */
public class TestApp {
	/**
	 * stringtype=unspecified makes the driver send string parameters untyped, so the server infers
	 * their column type.
	 */
	public static final String PG_URL = "jdbc:postgresql://127.0.0.1/oai_test?stringtype=unspecified";
	public static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/oai_test";
	public static final String NS_QDC = "http://purl.org/dc/terms/";
	public static final String NS_OAI_DC = "http://www.openarchives.org/OAI/2.0/oai_dc/";
	/** sha1 of "qwerty", the manager password of the shipped settings. */
	public static final String PASSWORD_HASH = "b1265fc24333e68a03a2f03a9f609856854e9298";

	private Server server;
	/**
	 * The copied application folder; base is set only after the server has started and has no
	 * trailing slash, so request paths begin with "/".
	 */
	public File webapp;
	public String base;

	static {
		// Every HttpURLConnection in the JVM then stores and resends cookies, so a servlet session
		// cookie set by one call is sent with the next.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	/** Drops and makes the test database of the given kind ("pg" or "mysql") from its schema. */
	public static void resetDatabase(String kind) throws Exception {
		// Any kind other than "pg" is treated as MySQL.
		boolean pg = kind.equals("pg");
		// Connects to the server's maintenance database, or to no database on MySQL, because
		// oai_test cannot be dropped over a connection to itself.
		try (Connection c = pg ? DriverManager.getConnection("jdbc:postgresql://127.0.0.1/postgres", "postgres", "")
				: DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
				Statement st = c.createStatement()) {
			// WITH (FORCE) ends other connections still open on oai_test, such as the pool of an
			// earlier test application, which would otherwise block the drop.
			st.execute(pg ? "DROP DATABASE IF EXISTS oai_test WITH (FORCE)" : "DROP DATABASE IF EXISTS oai_test");
			st.execute("CREATE DATABASE oai_test");
		}
		// Line comments are stripped before the split at semicolons, so a semicolon inside a
		// comment cannot cut a statement; a semicolon inside a literal still would.
		String sql = new String(Files.readAllBytes(Paths.get("src/main/sql", pg ? "postgresql.sql" : "mysql.sql")),
				StandardCharsets.UTF_8).replaceAll("--[^\n]*", "");
		try (Connection c = connect(kind); Statement st = c.createStatement()) {
			for (String s : sql.split(";")) {
				// Blank pieces, such as the text after the last semicolon, are skipped.
				if (s.trim().length() > 0) st.execute(s);
			}
		}
	}

	public static Connection connect(String kind) throws SQLException {
		return kind.equals("pg") ? DriverManager.getConnection(PG_URL, "postgres", "")
				: DriverManager.getConnection(MYSQL_URL, "root", "");
	}

	/** Stores a record the way the manager does; deleted may be null. Returns its id. */
	public static int insertRecord(Connection c, String root, String ns, String body, Timestamp modified,
			Timestamp deleted, String... sets) throws SQLException {
		// For example, root "qdc", namespace N and body "<title>A</title>" give <qdc
		// xmlns="N"><title>A</title></qdc>.
		String xml = "<" + root + " xmlns=\"" + ns + "\">" + body + "</" + root + ">";
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO main_data (xml,created,modified,deleted,root_name,"
				+ "root_namespace,harvestble) VALUES (?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
			ps.setBytes(1, xml.getBytes(StandardCharsets.UTF_8));
			// Creation and modification times get the same timestamp.
			ps.setTimestamp(2, modified);
			ps.setTimestamp(3, modified);
			ps.setTimestamp(4, deleted);
			ps.setString(5, root);
			ps.setString(6, ns);
			// harvestble is "" when the body holds a literal "<source>" tag and "N" otherwise.
			ps.setString(7, body.contains("<source>") ? "" : "N");
			ps.execute();
			java.sql.ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			int id = rs.getInt(1);
			for (String set : sets) {
				try (Statement st = c.createStatement()) {
					// One set_specs row per set: the record id first, then the set name.
					st.execute("INSERT INTO set_specs VALUES (" + id + ",'" + set + "')");
				}
			}
			return id;
		}
	}

	/**
	 * Copies src/main/webapp to a folder of its own and points its settings at the test database
	 * of the given kind; each further pair replaces a piece of the settings text.
	 */
	public static TestApp start(String name, String kind, String... replacements) throws Exception {
		TestApp app = new TestApp();
		Path dir = Paths.get("target", "webapps", name);
		if (Files.exists(dir)) {
			try (Stream<Path> s = Files.walk(dir)) {
				// Paths are deleted in reverse order, so each file goes before the folder that
				// holds it, and each folder is empty when its own turn comes.
				s.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
		Path src = Paths.get("src/main/webapp");
		try (Stream<Path> s = Files.walk(src)) {
			// The cast turns the stream into an Iterable, so the copy's IOException can leave this
			// method, which it could not do from inside a forEach lambda.
			for (Path p : (Iterable<Path>) s::iterator) {
				Path to = dir.resolve(src.relativize(p).toString());
				// The walk visits a folder before its contents, so each target folder exists
				// before files are copied into it.
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path cfg = dir.resolve("WEB-INF/Repository.xml");
		String xml = new String(Files.readAllBytes(cfg), StandardCharsets.UTF_8);
		xml = xml.replace("<username>oai</username>", kind.equals("pg") ? "<username>postgres</username>" : "<username>root</username>");
		// Only the first url element is replaced, so the database url must come before any other
		// url element, such as the empty report url that LocalManagerServletTest fills in through
		// the replacement pairs.
		xml = xml.replaceFirst("<url>[^<]*</url>", kind.equals("pg") ? "<url>" + PG_URL + "</url>"
				: "<url>" + MYSQL_URL + "</url>");
		if (!kind.equals("pg")) xml = xml.replace("org.postgresql.Driver", "com.mysql.cj.jdbc.Driver");
		// Pairs run after the database edits. Each one replaces every occurrence, and a missing
		// search text throws with that text, so a test never runs on settings it meant to change.
		for (int i = 0; i < replacements.length; i += 2) {
			if (!xml.contains(replacements[i])) throw new IllegalArgumentException(replacements[i]);
			xml = xml.replace(replacements[i], replacements[i + 1]);
		}
		Files.write(cfg, xml.getBytes(StandardCharsets.UTF_8));
		app.webapp = dir.toFile();

		app.server = new Server();
		// No port is set, so the connector binds a free one; it is read back once the server has
		// started.
		ServerConnector connector = new ServerConnector(app.server);
		connector.setHost("127.0.0.1");
		app.server.addConnector(connector);
		WebAppContext ctx = new WebAppContext(dir.toString(), "/");
		// These lines register the Jasper initializer and an instance manager, and add a bean that
		// runs the initializers when the context starts; JSP pages need all three.
		ctx.setAttribute("org.eclipse.jetty.containerInitializers",
				Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
		// A startup failure of the application is thrown by start, so a broken configuration fails
		// the test right there.
		ctx.setThrowUnavailableOnStartupException(true);
		app.server.setHandler(ctx);
		app.server.start();
		app.base = "http://127.0.0.1:" + connector.getLocalPort();
		return app;
	}

	public WebAppContext context() {
		// The WebAppContext set in start; tests use it to reach the servlet context.
		return (WebAppContext) server.getHandler();
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** Status code and body of an HTTP answer. */
	public static class Answer {
		public int status;
		public String body;
		/**
		 * The Location header, or null when the answer has none.
		 */
		public String location;

		public String toString() {
			return status + " " + body;
		}
	}

	public Answer get(String path) throws IOException {
		return call("GET", path, null, null);
	}

	public Answer post(String path, String contentType, String body) throws IOException {
		return call("POST", path, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	/** A multipart/form-data POST with one file field. */
	public Answer upload(String path, String field, String fileContent) throws IOException {
		// Fixed boundary, so the file content must not contain it.
		String b = "----testboundary";
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"up.xml\"\r\n"
				+ "Content-Type: text/xml\r\n\r\n" + fileContent + "\r\n--" + b + "--\r\n";
		return call("POST", path, "multipart/form-data; boundary=" + b, body.getBytes(StandardCharsets.UTF_8));
	}

	public Answer call(String method, String path, String contentType, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so a 3xx status and its location reach the test.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		Answer a = new Answer();
		a.status = c.getResponseCode();
		a.location = c.getHeaderField("Location");
		// From status 400 on, getInputStream throws, so the body is read from the error stream;
		// that stream may be null, and then the body is "".
		InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(buf);
			in.close();
		}
		// Decoded as UTF-8, whatever charset the answer declares.
		a.body = buf.toString("UTF-8");
		return a;
	}
}

/*
 * Accepts XML commands over HTTP POST from a remote manager client and answers each with an XML
 * document, backed by a configured relational database. init reads the repository configuration
 * once and builds format lookups, the allowed client addresses, the delete mode, the database
 * manager class and the report site; request threads only read these fields afterwards. doPost
 * filters by client address, doIt parses the request and dispatches on its root element name, and
 * every command except login first requires a valid User stored in the session under the "login"
 * key. Record and schema commands each create a fresh database manager over the shared connection
 * handler, and commitChanges may finally notify a report site about the affected schemas.
 */
package hu.brarilor.oai.servlet;

import com.oreilly.servlet.HttpMessage;

import hu.brarilor.oai.Utils;
import hu.brarilor.oai.db.ConnectionCannotBeInitializedException;
import hu.brarilor.oai.db.ConnectionHandler;
import hu.brarilor.oai.db.DatabaseManager;
import hu.brarilor.oai.view.ManRecord;
import hu.brarilor.oai.view.ManSchemaData;
import hu.brarilor.oai.view.ReportSite;
import hu.brarilor.oai.view.User;
import hu.brarilor.util.BwuSession;
import hu.brarilor.util.BwuSessionContainer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class LocalManagerServlet extends HttpServlet {
	private static final long serialVersionUID = -9209355939749089941L;
	
	static private Logger log = Logger.getLogger(LocalManagerServlet.class);
	
	/**
	 * Root of the parsed repository configuration, kept so commands can read the manager
	 * credentials and identification settings at request time.
	 */
	private Element cfg;
	/**
	 * Keyed by each format's rootElementName text, so incoming record elements can be matched to
	 * their format by element name; a later format with the same key replaces an earlier one.
	 */
	private Map formatMapRoot;					// map<rootElementName, Element(format)>
	/**
	 * Despite the note, keys come from each format's name attribute, which is what getRecords
	 * looks up its excludeType values against.
	 */
	private Map formatMapNS;					// map<namespace, Element>
	/**
	 * Chosen in init from the JDBC URL; getDatabaseManager instantiates it reflectively once per
	 * command.
	 */
	private Class databaseManager;				// DatabaseManager
	/**
	 * Shared by every database manager instance and closed in destroy; if construction fails in
	 * init the error is only logged and startup continues.
	 */
	private ConnectionHandler connHandler;
	private ReportSite reportSite;
	/**
	 * Stays null when the configuration has no allowManagerConnect element, and doPost then
	 * accepts any address; otherwise holds trimmed ip texts compared exactly with the remote
	 * address.
	 */
	private Set allowedIPs;
	/**
	 * True only when identification/deletedRecord reads exactly "no"; deletions then remove rows
	 * instead of marking them deleted.
	 */
	private boolean permanensDelete = false;
		
	final private static Pattern reSQLName = Pattern.compile("^jdbc:([a-z0-9]+):");
	
	final private static String DEFAULT_DATABASE_MANAGER_NAME = "hu.brarilor.oai.db.DefaultDatabaseManager";
	final private static String MYSQL_DATABASE_MANAGER_NAME = "hu.brarilor.oai.db.MysqlDatabaseManager";
	final private static String POSTGRESQL_DATABASE_MANAGER_NAME = "hu.brarilor.oai.db.PostgresqlDatabaseManager";
	
	final private static String CONFIG_FILE_KEY = "repositoryConfig";
	final private static String RULESET_FILE_KEY = "rulesetFile";
	final private static String DEFAULT_RULESET_FILENAME = "Ruleset.xml";
	
	final private static String COMMAND_LOGIN = "login";
	final private static String COMMAND_KEEPALIVE = "keepAlive";
	final private static String COMMAND_LOGOUT = "logout";
	final private static String COMMAND_LIST_SCHEMAS = "listSchemas";
	final private static String COMMAND_GET_RECORDS = "getRecords";
	final private static String COMMAND_COMMIT_CHANGES = "commitChanges";
	final private static String COMMAND_GET_RULESET = "getRuleset";
	
	final private static String CONFIG_ELEMENT_DATABASE = "database";
	final private static String CONFIG_ELEMENT_URL = "url";
	final private static String CONFIG_ELEMENT_VALUE_MYSQL = "mysql";
	final private static String CONFIG_ELEMENT_VALUE_POSTGRESQL = "postgresql";
	final private static String CONFIG_ELEMENT_MANAGER = "manager";
	final private static String CONFIG_ELEMENT_USER = "user";
	final private static String CONFIG_ELEMENT_ALLOW_MANAGER_CONNECT = "allowManagerConnect";
	final private static String CONFIG_ELEMENT_IPADDRESS = "ip";
	final private static String CONFIG_ELEMENT_MODIFICATION_REPORT = "modificationReport";
	final private static String CONFIG_ELEMENT_METADATA_FORMATS = "metadataFormats";
	final private static String CONFIG_ELEMENT_FORMAT = "format";
	final private static String CONFIG_ELEMENT_ROOT_ELEMENT_NAME = "rootElementName";
	final private static String CONFIG_ELEMENT_NAME = "name";
	final private static String CONFIG_ELEMENT_IDENTIFICATION = "identification";
	final private static String CONFIG_ELEMENT_DELETED_RECORD = "deletedRecord";
	final private static String CONFIG_ELEMENT_VALUE_NO = "no";
	final private static String CONFIG_ELEMENT_PASSWORD_HASH = "passwordHash";
	final private static String CONFIG_ELEMENT_SCHEMA = "schema";
	final private static String CONFIG_ELEMENT_NAMESPACE = "namespace";
	
	final private static String DME_REQUEST_ELEMENT_USER = "user";
	final private static String DME_REQUEST_ELEMENT_PASSWORD = "password";
	final private static String DME_REQUEST_SESSION_ID = "sessionID";
	final private static String DME_REQUEST_ELEMENT_EXCLUDETYPE = "excludeType";
	final private static String DME_REQUEST_ELEMENT_FILTER = "filter";
	final private static String DME_REQUEST_ELEMENT_IDENTIFIER = "identifier";
	final private static String DME_REQUEST_ELEMENT_START = "start";
	final private static String DME_REQUEST_ELEMENT_END = "end";
	final private static String DME_REQUEST_ELEMENT_CREATION = "creation";
	final private static String DME_REQUEST_ELEMENT_MODIFICATION = "modification";
	final private static String DME_REQUEST_ELEMENT_DELETION = "deletion";
	final private static String DME_REQUEST_ELEMENT_ROWS = "rows";
	final private static String DME_REQUEST_ELEMENT_RECORD_COUNT = "recordCount";
	final private static String DME_REQUEST_ELEMENT_MODIFY= "modify";
	final private static String DME_REQUEST_ELEMENT_DELETE = "delete";
	final private static String DME_REQUEST_ELEMENT_CREATE = "create";
	
	final private static String DME_RESPONSE_RESULT = "result";
	
	final private static String DME_RESPONSE_ERRORCODE = "errorCode";
	final private static String DME_RESPONSE_ERRORMESSAGE = "errorMessage";
	final private static String DME_RESPONSE_ANNOTATION = "annotation";
	final private static String DME_RESPONSE_COMMON = "common";
	final private static String DME_RESPONSE_GENERAL_ERRORCODE = "42";
	
	final private static String HTTP_REQUEST_CONTENTTYPE_XML = "text/xml";
	final private static String HTTP_REQUEST_CONTENTTYPE_X_WWW_FORM = "application/x-www-form-urlencoded";
	final private static String HTTP_REQUEST_PARAMETER_XML = "xml";
	
	final private static String HTTP_RESPONSE_CONTENT_TYPE = "text/xml; charset=utf-8";
	
	final private static String ELEMENT_CONTENT = "content";
	final private static String ELEMENT_ELEMENT = "element";

	/**
	 * Configuration parse or URL errors abort initialization with ServletException, whereas
	 * failures of the database connection, the manager class lookup or the report site are only
	 * logged.
	 */
	public void init() throws ServletException {
		log.debug("init() CALLED");

		String repositoryName = getInitParameter(CONFIG_FILE_KEY);
		try {
			// The init parameter is a path resolved against the web application's resources, not a
			// file system path.
			URL configURL = getServletContext().getResource(repositoryName);
			log.debug("Repository name: '" + repositoryName + "', Config URL: "
					+ configURL);
			
			Document c = new SAXReader().read(configURL);
			cfg = c.getRootElement();
			
			formatMapRoot = new HashMap();
			formatMapNS = new HashMap();
			Iterator fi = cfg.element(CONFIG_ELEMENT_METADATA_FORMATS).elementIterator(CONFIG_ELEMENT_FORMAT);
			while (fi.hasNext()) {
				Element e = (Element) fi.next();
				
				// Both maps hold the same format Element objects, just indexed by different keys.
				formatMapRoot.put(e.elementText(CONFIG_ELEMENT_ROOT_ELEMENT_NAME), e);
				formatMapNS.put(e.attributeValue(CONFIG_ELEMENT_NAME), e);
			}
			
		} catch (DocumentException e) {
			log.error("XML hiba a konfig beolvasásakor.", e);
			throw new ServletException(e);
		} catch (MalformedURLException e) {
			log.error("Nem megfelelő konfig URL.", e);
			throw new ServletException(e);
		}
		
		Element idElement = cfg.element(CONFIG_ELEMENT_IDENTIFICATION);
		// Virtual deletion is the default; an absent identification element or any other
		// deletedRecord text keeps it.
		if (idElement != null)
			if (CONFIG_ELEMENT_VALUE_NO.equals(idElement.elementText(CONFIG_ELEMENT_DELETED_RECORD)))
				permanensDelete = true;
		
		try {
			connHandler = new ConnectionHandler(cfg.element(CONFIG_ELEMENT_DATABASE));
		} catch (ConnectionCannotBeInitializedException e) {
			log.error("Nem lehet az adatbázishoz kapcsolódni.", e);
		}
		
		Element eAllow = cfg.element(CONFIG_ELEMENT_ALLOW_MANAGER_CONNECT);
		if (eAllow != null) {
			allowedIPs = new HashSet();
			
			Iterator i = eAllow.elementIterator(CONFIG_ELEMENT_IPADDRESS);
			while (i.hasNext()) {
				Element e = (Element) i.next();
				
				allowedIPs.add(e.getTextTrim());
			}
		}
		
		/* DATABASE MANAGER */
		String dbmName = DEFAULT_DATABASE_MANAGER_NAME;
		
		Matcher urlr = reSQLName.matcher(cfg.element(CONFIG_ELEMENT_DATABASE).elementText(CONFIG_ELEMENT_URL));
		if (urlr.find()) {
			String db = urlr.group(1).toLowerCase();
			
			if (db.equals(CONFIG_ELEMENT_VALUE_MYSQL))
				dbmName = MYSQL_DATABASE_MANAGER_NAME;
			else if (db.equals(CONFIG_ELEMENT_VALUE_POSTGRESQL))
				dbmName = POSTGRESQL_DATABASE_MANAGER_NAME;
		}
		try {
			// On failure the field stays null and the error is only logged.
			databaseManager = Class.forName(dbmName);
		} catch (ClassNotFoundException e) {
			log.error("Nem létező adatbázismanager: " + dbmName, e);
		}
		
		/* REPORT SITE */
		try {
			reportSite = ReportSite.parseXML(cfg.element(CONFIG_ELEMENT_MODIFICATION_REPORT));
		} catch (MalformedURLException e) {
			log.error("Hibás módosítási report site megadva!", e);
		}
		
		log.debug("init() FINISHED");
	}

	public void destroy() {
		log.debug("destroy() CALLED");

		// Releases the connections shared by all database manager instances created for commands.
		connHandler.close();
		
		super.destroy();
		
		log.debug("destroy() FINISHED");
	}

	/**
	 * Resolves the client-supplied id through the container kept in the servlet context, passing
	 * true as the creation flag; sid is null when the request has no sessionID element.
	 */
	private BwuSession getBwuSession(String sid) {
		BwuSessionContainer container = BwuSessionContainer.getContainer(getServletContext());
		return container.getSession(sid, true);
	}
	
	/**
	 * Used by a failed login and by logout to drop the session from the shared container.
	 */
	private BwuSession removeBwuSession(String sessionId) {
		BwuSessionContainer container = BwuSessionContainer.getContainer(getServletContext());
		return container.removeSession(sessionId);
	}

	/**
	 * Builds a new manager per call from the class picked in init and binds it to the shared
	 * connection handler; checked failures are rethrown as RuntimeException, which doPost turns
	 * into an error response with code 42.
	 */
	private DatabaseManager getDatabaseManager() {
		try {
			DatabaseManager dbm = (DatabaseManager) databaseManager.newInstance();
			dbm.initialize(connHandler);
			return dbm;
		} catch (InstantiationException e) {
			log.error("Hiba a database manager létrehozása közben.", e);
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			log.error("Jogosultsági hiba a database manager létrehozása közben.", e);
			throw new RuntimeException(e);
		} catch (IOException e) {
			log.error("IO hiba a database manager létrehozása közben.", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Signals an absent or invalidated login by throwing ServletException, so the command never
	 * runs and doPost reports the error; otherwise returns true. outRoot is not written.
	 */
	private static boolean checkLogin(BwuSession session, Element outRoot)
			throws ServletException {
		User u = (User) session.getAttribute(COMMAND_LOGIN);
		if (u == null || !u.isValid()) {
			log.warn("Not logged in. Session=" + session.getId() + ", user=" + u);
			
			throw new ServletException("Not logged in.");
		}
		
		return true;
	}

	/**
	 * Compares the request user exactly and the password case-insensitively with the configured
	 * passwordHash text, so the client must send that value as stored. On success a valid User
	 * goes into the session and the session id is returned with result 1; on failure any stored
	 * user is removed, the session is dropped from the container and result 0 is returned.
	 */
	private void cmdLogin(Element root, BwuSession session, Element outRoot) {
		log.debug("cmdLogin() CALLED");
		
		String user = root.elementText(DME_REQUEST_ELEMENT_USER);
		String password = root.elementText(DME_REQUEST_ELEMENT_PASSWORD);

		Element managerElement = cfg.element(CONFIG_ELEMENT_MANAGER);
		String cfgUser = managerElement.elementText(CONFIG_ELEMENT_USER);
		String cfgPassword = managerElement.elementText(CONFIG_ELEMENT_PASSWORD_HASH);

		// An empty configured user name rejects every login, even one with an empty user.
		if ("".equals(cfgUser) || !cfgUser.equals(user)
				|| !cfgPassword.equalsIgnoreCase(password)) {
			// Synchronizing on the session object serializes attribute changes from concurrent
			// requests that share the same session id.
			synchronized (session) {
				session.removeAttribute(COMMAND_LOGIN);
			}
			
			removeBwuSession(session.getId());
			Utils.addElementWithText(outRoot, DME_RESPONSE_RESULT, 0);
			
			return;
		}

		{
			User u = new User();
			u.setLogin(user);
			u.setValid(true);

			synchronized (session) {
				session.addAttribute(COMMAND_LOGIN, u);
			}
		}

		// The client must echo this id in a sessionID element on every later request.
		Utils.addElementWithText(outRoot, DME_REQUEST_SESSION_ID, session.getId());
		Utils.addElementWithText(outRoot, DME_RESPONSE_RESULT, 1);
	}

	private void cmdKeepAlive(Element root, BwuSession session, Element outRoot) {
		log.debug("cmdKeepAlive() CALLED");

		if (session == null) {
			log.debug("Session is null, cannot keep alive.");
			
			Utils.addElementWithText(outRoot, DME_RESPONSE_RESULT, 0);
			
			return;
		}
		
		if (log.isDebugEnabled())
			log.debug("Session '" + session.getId() + "' expiration time is "
					+ new Date(session.getExpirationTime()) + " ("
					+ session.getExpirationTime() + ")");

		long currentTime = System.currentTimeMillis();
		// Expiry is extended from now, not from the old expiry: with a timeout of 1800000 ms, a
		// call at time T sets expiration to T + 1800000 whatever the previous value was.
		long newTimeout = currentTime + session.getTimeout();
		session.setExpirationTime(newTimeout);

		if (log.isDebugEnabled())
			log.debug("Keeping session '" + session.getId()
					+ "' will alive until " + new Date(newTimeout) + " ("
					+ session.getExpirationTime() + ")");

		Utils.addElementWithText(outRoot, DME_RESPONSE_RESULT, 1);
		
		log.debug("cmdKeepAlive() FINISHED");
	}

	/**
	 * After clearing the user, the session is also removed from the container, so the old id no
	 * longer carries a login.
	 */
	private void cmdLogout(Element root, BwuSession session, Element outRoot)
			throws ServletException {
		log.debug("cmdLogout() CALLED");

		User u = (User) session.getAttribute(COMMAND_LOGIN);
		
		if (u == null || !u.isValid()) {
			log.debug("User is null or invalid.");
			
			throw new ServletException("Not logged in");
		}

		log.debug("Logging out user: " + u.getLogin());
		
		log.debug("Try to remove user '" + u.getLogin() + "' from session '" + session.getId() + "'...");
		synchronized (session) {
			session.removeAttribute(COMMAND_LOGIN);
		}
		log.debug("User removed from session");
		
		log.debug("Removing session from session container...");
		removeBwuSession(session.getId());
		log.debug("Session removed from session container.");
		
		log.debug("Creating response...");
		Utils.addElementWithText(outRoot, DME_RESPONSE_RESULT, 1);
		log.debug("Response created.");
		
		log.debug("cmdLogout() FINISHED");
	}

	/**
	 * Emits one schema description per configured format, combining its type, schema location and
	 * namespace with data the database manager reads for it; output follows HashMap order, so it
	 * is not fixed.
	 */
	private void cmdListSchemas(Element root, BwuSession session, Element outRoot) {
		log.debug("cmdListSchemas() CALLED");

		DatabaseManager dbm = getDatabaseManager();

		Iterator formatIter = formatMapRoot.values().iterator();
		while (formatIter.hasNext()) {
			Element formatElement = (Element) formatIter.next();

			ManSchemaData msd = new ManSchemaData();
			msd.setType(formatElement.attribute(CONFIG_ELEMENT_NAME).getStringValue());
			msd.setSchemaLocation(formatElement
					.elementText(CONFIG_ELEMENT_SCHEMA));
			msd.setNamespaceURI(formatElement
					.elementText(CONFIG_ELEMENT_NAMESPACE));

			dbm.readManSchemaData(msd);

			msd.createXML(outRoot);
		}

		// TODO: talán nem kell errorCode
		outRoot.addAttribute(DME_RESPONSE_ERRORCODE, "0");
		
		log.debug("cmdListSchemas() FINISHED");
	}

	private void cmdGetRecords(Element root, BwuSession session,
			Element outRoot) throws ServletException {
		log.debug("cmdGetRecords() CALLED");

		DatabaseManager.ManRecordFilter filter = new DatabaseManager.ManRecordFilter();

		// The filter element is required; without it the next call throws and doPost returns an
		// error response.
		Element fe = root.element(DME_REQUEST_ELEMENT_FILTER);

		Vector excludes = new Vector();
		Iterator iExcl = fe.elementIterator(DME_REQUEST_ELEMENT_EXCLUDETYPE);
		while (iExcl.hasNext()) {
			String nsp = ((Element) iExcl.next()).getText();
			// Exclusions arrive as format names and are translated to root element names, e.g. a
			// name whose format has rootElementName "record" excludes "record"; unknown names are
			// logged and ignored.
			Element format = (Element) formatMapNS.get(nsp);
			if (format != null)
				excludes.add(format.elementText(CONFIG_ELEMENT_ROOT_ELEMENT_NAME));
			else {
				log.warn("Invalid exclude type a getRecords-ban: " + nsp);
			}
		}
		filter.excludeTypes = (String[]) excludes
				.toArray(new String[0]);

		Element e = fe.element(DME_REQUEST_ELEMENT_IDENTIFIER);
		if (e != null) {
			filter.identifierStart = e.attributeValue(DME_REQUEST_ELEMENT_START);
			filter.identifierEnd = e.attributeValue(DME_REQUEST_ELEMENT_END);
		}

		e = fe.element(DME_REQUEST_ELEMENT_CREATION);
		if (e != null) {
			filter.creationStart = Utils.parseDate(e
					.attributeValue(DME_REQUEST_ELEMENT_START), null);
			filter.creationEnd = Utils.parseDate(e
					.attributeValue(DME_REQUEST_ELEMENT_END), null);
		}

		e = fe.element(DME_REQUEST_ELEMENT_MODIFICATION);
		if (e != null) {
			filter.modificationStart = Utils.parseDate(e
					.attributeValue(DME_REQUEST_ELEMENT_START), null);
			filter.modificationEnd = Utils.parseDate(e
					.attributeValue(DME_REQUEST_ELEMENT_END), null);
		}

		e = fe.element(DME_REQUEST_ELEMENT_DELETION);
		if (e != null) {
			filter.deletionStart = Utils.parseDate(e
					.attributeValue(DME_REQUEST_ELEMENT_START), null);
			filter.deletionEnd = Utils.parseDate(e
					.attributeValue(DME_REQUEST_ELEMENT_END), null);
		}

		DatabaseManager dbm = getDatabaseManager();

		// The count is taken before the rows range is set, so recordCount reports every match of
		// the filter while the rows element only limits which records are returned below.
		int rowCount = dbm.countManRecords(filter);
		outRoot.addAttribute(DME_REQUEST_ELEMENT_RECORD_COUNT, String
				.valueOf(rowCount));

		e = fe.element(DME_REQUEST_ELEMENT_ROWS);
		if (e != null) {
			// -1 is passed as the fallback for an absent or unparsable start or end attribute.
			filter.rowsStart = Utils.parseInt(e
					.attributeValue(DME_REQUEST_ELEMENT_START), -1);
			filter.rowsEnd = Utils.parseInt(e
					.attributeValue(DME_REQUEST_ELEMENT_END), -1);
		}

		try {
			List rows = dbm.readManRecords(filter);

			Iterator iRows = rows.iterator();
			while (iRows.hasNext()) {
				ManRecord mr = (ManRecord) iRows.next();

				// Each record appends its own XML element under the response root.
				mr.createXML(outRoot);
			}
		} catch (DocumentException e1) {
			log.error("Hiba az adatok beolvasása közben.", e1);
			throw new ServletException(e1);
		}
		// Reached only after all records were written; a DocumentException instead propagates and
		// doPost sets code 42.
		outRoot.addAttribute(DME_RESPONSE_ERRORCODE, "0");
		
		log.debug("cmdGetRecords() FINISHED");
	}

	/*
	    <content>
	      <marc:record>
	    </content>
	 */
	private void cmdCommitChanges(Element root, BwuSession session,
			Element outRoot) {
		// Applies modify, delete and create children in document order with one database manager,
		// ignoring other children such as sessionID; schemas collects format names touched by
		// creates and modifies. An exception from any step ends the loop, so later children are
		// not processed.
		log.debug("cmdCommitChanges() CALLED");

		HashSet schemas = new HashSet();
		
		DatabaseManager dbm = getDatabaseManager();

		Iterator ei = root.elementIterator();
		while (ei.hasNext()) {
			Element e = (Element) ei.next();
			
			String name = e.getName();
			if (name.equals(DME_REQUEST_ELEMENT_MODIFY)) {
				ccModify(e, dbm, schemas);
			} else if (name.equals(DME_REQUEST_ELEMENT_DELETE)) {
				ccDelete(e, dbm, schemas);
			} else if (name.equals(DME_REQUEST_ELEMENT_CREATE)) {
				ccCreate(e, dbm, schemas);
			}
		}
		
		// Notification happens only when a URL is configured and only after all changes; a failed
		// request is logged as a warning and does not change the response.
		if (reportSite.getUrl() != null) {
			try {
				Properties prop = new Properties();
				
				Element idElement = cfg.element(CONFIG_ELEMENT_IDENTIFICATION);
				// Sends an empty identifier when the configuration has no identification element,
				// otherwise the repositoryId text passed through Utils.nil.
				prop.put(reportSite.getIdentifierParamName(), idElement == null ? "" : Utils.nil(idElement.elementText("repositoryId")));
				
				StringBuffer s = new StringBuffer();
				Iterator i = schemas.iterator();
				while (i.hasNext()) {
					s.append(i.next());
					s.append(',');
				}
				// Drops the trailing comma: schemas {"a","b"} build "a,b," and become "a,b"; an
				// empty set sends an empty string. Order follows HashSet iteration.
				if (s.length() > 0)
					s.setLength(s.length() - 1);
				prop.put(reportSite.getSchemaListParamName(), s.toString());
				
				HttpMessage msg = new HttpMessage(reportSite.getUrl());
				// The configured mode chooses POST; any other mode sends the properties as a GET
				// query.
				if (reportSite.getMode() == ReportSite.POST)
					msg.sendPostMessage(prop);
				else
					msg.sendGetMessage(prop);
				log.debug("Report site-on jelezve a változás: " + reportSite.getUrl());
			} catch (IOException e) {
				log.warn("Nem sikerült a reportSite-on jelezni a változásokat: " + e.getMessage());
			}
		}

		// TODO: talán nem kell errorCode
		outRoot.addAttribute(DME_RESPONSE_ERRORCODE, "0");
		
		log.debug("cmdCommitChanges() FINISHED");
	}

	private void ccCreate(Element e, DatabaseManager dbm, HashSet schemas) {
		// Each child of content with a known root element name becomes a new record, reusing this
		// one ManRecord, with creation and modification set to the call time; unknown children are
		// logged and skipped. Each record is inserted and then updated with true as the flag.
		ManRecord mr = new ManRecord();

		mr.setCreationDate(new Date());
		mr.setModificationDate(new Date());
		mr.setDeletionDate(null);

		Element contElement = e.element(ELEMENT_CONTENT);
		Iterator ri = contElement.elementIterator();
		while (ri.hasNext()) {
			Element recElement = (Element) ri.next();

			Element format = (Element) formatMapRoot.get(recElement.getName());
			if (format != null) {
				System.out.println("format" + format);
				// The reported schema name is the name attribute of the format's element child,
				// not of the format itself.
				schemas.add(format.element(ELEMENT_ELEMENT).attributeValue(CONFIG_ELEMENT_NAME));
			} else {
				String errorMessage = "Hiba: " + recElement;
				log.error(errorMessage);
				continue;
			}

			Document recDoc = DocumentFactory.getInstance().createDocument();
			// The copy detaches the record from the request tree so it can become the root of its
			// own document; its namespace prefix is then cleared while the URI is stored
			// separately.
			Element recElement2 = recElement.createCopy();
			Utils.setNSPrefix(recElement2, "");
			recDoc.setRootElement(recElement2);

			mr.setRootName(recElement.getName());
			mr.setRootNamespace(recElement.getNamespaceURI());
			mr.setContent(recDoc);

			dbm.insertManRecord(mr);
			dbm.updateManRecord(mr, true);
		}
	}

	private void ccDelete(Element e, DatabaseManager dbm, HashSet schemas) {
		// Only the identifier is read; a non-numeric value throws NumberFormatException and ends
		// the whole commit. The deletion date is set before the configured mode chooses permanent
		// or virtual deletion.
		ManRecord mr = new ManRecord();
		mr.setIdentifier(Integer.parseInt(e
				.elementText(DME_REQUEST_ELEMENT_IDENTIFIER)));
		mr.setDeletionDate(new Date());
		if (permanensDelete)
			dbm.deleteManRecord(mr);
		else
			dbm.virtualDeleteManRecord(mr);
	}

	private void ccModify(Element e, DatabaseManager dbm, HashSet schemas) {
		// Sets only identifier, modification date and new content before updating with false as
		// the flag; a content element with no known record leaves the stored record unchanged.
		ManRecord mr = new ManRecord();
		mr.setIdentifier(Integer.parseInt(e.elementText(DME_REQUEST_ELEMENT_IDENTIFIER)));
		mr.setModificationDate(new Date());

		Element contElement = e.element(ELEMENT_CONTENT);
		Iterator ri = contElement.elementIterator();
		// only the first record with a known format is used
		while (ri.hasNext()) {
			Element recElement = (Element) ri.next();

			Element format = (Element) formatMapRoot.get(recElement.getName());
			if (format != null) {
				log.debug("format" + format);
				schemas.add(format.element(ELEMENT_ELEMENT).attributeValue(CONFIG_ELEMENT_NAME));
			} else {
				log.error("Hiba: " + recElement);
				continue;
			}

			Document recDoc = DocumentFactory.getInstance().createDocument();
			Element recElement2 = recElement.createCopy();
			Utils.setNSPrefix(recElement2, "");
			recDoc.setRootElement(recElement2);

			mr.setRootName(recElement.getName());
			mr.setRootNamespace(recElement.getNamespaceURI());
			mr.setContent(recDoc);

			dbm.updateManRecord(mr, false);
			
			break;
		}
	}
	
	/**
	 * Loads the ruleset from the web application's resources on each call, taking the rulesetFile
	 * init parameter or Ruleset.xml when it is absent, and appends its root element to the
	 * response.
	 */
	private void cmdGetRuleset(Element root, BwuSession session, Element outRoot) throws IOException, DocumentException {
		SAXReader reader = new SAXReader();
		String rsf = getInitParameter(RULESET_FILE_KEY);
		Document doc = reader.read(getServletContext().getResource(rsf == null ? DEFAULT_RULESET_FILENAME : rsf));
		outRoot.add(doc.getRootElement());
	}

	// reader for client requests and uploads: external entities resolve to empty content
	static SAXReader createRequestReader() {
		// A new reader is built for each call, so no parser instance is shared between concurrent
		// requests.
		SAXReader reader = new SAXReader();
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader;
	}

	// outRoot is the response's 'local' root element
	private void doIt(HttpServletRequest request, Element outRoot)
			throws DocumentException, IOException, ServletException {
		String ctype = request.getContentType();
		if (ctype != null)
			ctype = ctype.toLowerCase();
		Document requDoc;
		if (ctype == null || ctype.startsWith(HTTP_REQUEST_CONTENTTYPE_XML))
			requDoc = createRequestReader().read(request.getInputStream());
		else if (ctype.startsWith(HTTP_REQUEST_CONTENTTYPE_X_WWW_FORM)) {
			// A form post without the xml parameter makes the StringReader constructor throw a
			// NullPointerException, which doPost reports as an error.
			requDoc = createRequestReader().read(new StringReader(request.getParameter(HTTP_REQUEST_PARAMETER_XML)));
		} else {
			String err = "Unknown content type: " + ctype;
			log.warn(err);
			throw new ServletException(err);
		}

		Element root = requDoc.getRootElement();
		String cmd = root.getName();
		outRoot.setName(cmd);

		Element sidElement = root.element(DME_REQUEST_SESSION_ID);
		String sid = (sidElement == null ? null : sidElement.getText());
		// The session is resolved before dispatch even for login, so a login can reuse an id the
		// client already holds.
		BwuSession session = getBwuSession(sid);

		// login is the only command dispatched without checkLogin.
		if (cmd.equals(COMMAND_LOGIN)) {
			cmdLogin(root, session, outRoot);
		} else if (cmd.equals(COMMAND_KEEPALIVE)) {
			if (!checkLogin(session, outRoot))
				return;
			cmdKeepAlive(root, session, outRoot);
		} else if (cmd.equals(COMMAND_LOGOUT)) {
			if (!checkLogin(session, outRoot))
				return;
			cmdLogout(root, session, outRoot);
		} else if (cmd.equals(COMMAND_LIST_SCHEMAS)) {
			if (!checkLogin(session, outRoot))
				return;
			cmdListSchemas(root, session, outRoot);
		} else if (cmd.equals(COMMAND_GET_RECORDS)) {
			if (!checkLogin(session, outRoot))
				return;
			cmdGetRecords(root, session, outRoot);
		} else if (cmd.equals(COMMAND_COMMIT_CHANGES)) {
			if (!checkLogin(session, outRoot))
				return;
			cmdCommitChanges(root, session, outRoot);
		} else if (cmd.equals(COMMAND_GET_RULESET)) {
			if (!checkLogin(session, outRoot))
				return;
			cmdGetRuleset(root, session, outRoot);
		} else {
			String err = "Unknown command: " + cmd;
			log.warn(err);
			throw new ServletException(err);
		}
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// The address check runs before any parsing, and is skipped entirely when no
		// allowManagerConnect element was configured.
		if (allowedIPs != null && !allowedIPs.contains(request.getRemoteAddr())) {
			log.warn("Invalid connection from: " + request.getRemoteAddr() + ". The IP address is BANNED.");
			
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			
			return;
		}

		DocumentFactory factory = DocumentFactory.getInstance();
		Document result = factory.createDocument();

		// Starts as common; doIt renames it to the command name once the request root is parsed.
		Element outRoot = factory.createElement(DME_RESPONSE_COMMON);
		result.setRootElement(outRoot);

		try {
			doIt(request, outRoot);
			
		} catch (Exception e) {
			log.error("Internal error: ", e);
			
			outRoot.addAttribute(DME_RESPONSE_ERRORCODE, DME_RESPONSE_GENERAL_ERRORCODE);
			outRoot.addAttribute(DME_RESPONSE_ERRORMESSAGE, e.getMessage());
			
			StringWriter err = new StringWriter();
			PrintWriter pw = new PrintWriter(err);
			e.printStackTrace(pw);
			pw.close();
			Utils.addElementWithText(outRoot, DME_RESPONSE_ANNOTATION, err.getBuffer().toString());
		}
		
		// The UTF-8 content type is set before getWriter is called, so the writer encodes the
		// document with that charset.
		response.setContentType(HTTP_RESPONSE_CONTENT_TYPE);
		result.write(response.getWriter());
	}
}

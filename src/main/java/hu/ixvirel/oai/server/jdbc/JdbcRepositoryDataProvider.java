/*
 * Reads an OAI repository from the main_data, set_specs and sets tables over the inherited shared
 * connection. Record and set listings each run on a daemon thread. Each thread counts matching
 * rows to set the ResumeObject's list size, then pushes items into it until rows run out or it
 * refuses more, ending with noMoreData. getRecord and getQName look up one id synchronously and
 * report a missing or unreadable id as ID_DOES_NOT_EXIST. createRecord is the shared step that
 * turns the current row, plus a second query for its set specs, into a MyXmlRecord.
 */
package hu.ixvirel.oai.server.jdbc;

import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.api.Record;
import hu.ixvirel.oai.server.base.ConverterMetadataFormat;
import hu.ixvirel.oai.server.base.MyXmlRecord;
import hu.ixvirel.oai.server.base.MyXmlRecordUtilities;
import hu.ixvirel.oai.server.base.ResumeObject;
import hu.ixvirel.oai.server.impl.SetImpl;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public class JdbcRepositoryDataProvider extends BaseJdbcRepositoryDataProvider {
	
	private static final Logger log = Logger.getLogger(JdbcRepositoryDataProvider.class);
	/**
	 * One reader serves every thread, so createRecord parses only while holding its lock.
	 */
	private static final SAXReader SAX_READER = new SAXReader();
	
	public JdbcRepositoryDataProvider(Element databaseConfig, Map params) {
		super(databaseConfig, params);
	}
	
	/**
	 * Create a MyXmlRecord from the actual record in the given ResultSet.
	 * If needXml is false, then rec.getXml() will be null.
	 * 
	 * @param rs
	 * @param needXml
	 * @return
	 * @throws SQLException
	 */
	protected MyXmlRecord createRecord(ResultSet rs, boolean needXml) throws SQLException {
		// The result set must hold id, modified and deleted columns, plus xml when needXml is
		// true; the caller's cursor stays on its current row.
		String id = rs.getString("id");
		Date lastModified = rs.getTimestamp("modified");
		
		// Runs its own query on the same connection, once per record, while the caller's result
		// set is still open.
		List sets = collectSets(id);
		
		
		Date deleted = rs.getTimestamp("deleted");
		// A deleted timestamp counts only once it has passed: a null or future value leaves the
		// record live.
		boolean isDeleted = (deleted!=null && deleted.before(new Date()));
		
		Element e = null;
		if (needXml) {
			synchronized (SAX_READER) {
				// Get xml
				InputStream in = rs.getBinaryStream("xml");
				try {
					e = SAX_READER.read(in).getRootElement();
				} catch (DocumentException e1) {
					
					// Unparsable xml becomes an unchecked exception. The listing threads catch
					// only SQLException, so it ends the thread, though noMoreData still runs in
					// its finally block.
					throw new RuntimeException(e1);
				}
			}
		}
		
		return new MyXmlRecord(id, lastModified, sets, e, isDeleted);
	}
	
	/**
	 * Collect all records. If needXml equals false, "xml" will be set to null.
	 * 
	 * @param from
	 * @param to
	 * @param metadataFormat
	 * @param set
	 * @param resObj
	 * @param needXml
	 */
	@Override
	protected void collectRecords(Date from, Date to, ConverterMetadataFormat metadataFormat, String set, ResumeObject resObj, boolean needXml) {
		// The caller returns at once; results arrive through resObj from the daemon thread.
		Thread thread = new CollectRecords(from, to, metadataFormat, set, needXml, resObj);
		thread.setDaemon(true);
		thread.start();
	}
	
	private class CollectRecords extends Thread {
		private Date from;
		private Date to;
		private ConverterMetadataFormat metadataFormat;
		private String set;
		private boolean needXml;
		private ResumeObject resObj;
		
		public CollectRecords(Date from, Date to, ConverterMetadataFormat metadataFormat, String set, boolean needXml, ResumeObject resObj) {
			this.from = from;
			this.to = to;
			this.metadataFormat = metadataFormat;
			this.set = set;
			this.needXml = needXml;
			this.resObj = resObj;
		}

		@Override
		public void run() {
			try {
				List wheres = new ArrayList();
				StringBuffer availBuf = new StringBuffer();
				Iterator i = metadataFormat.getAvailableElements().iterator();

				if (!i.hasNext()) return;
				
				availBuf.append("(");
				while (i.hasNext()) {
					QName name = (QName)i.next();
					// Rows marked N in harvestble are excluded in SQL, so headers-only listings
					// never see them either.
					availBuf.append("(root_name='"+name.getName()+"' AND " +
							"root_namespace='"+name.getNamespaceURI()+"' AND harvestble<>'N')");
					if (i.hasNext()) availBuf.append(" OR ");
				}
				availBuf.append(")");
				wheres.add(availBuf.toString());
				
				if (from!=null) wheres.add("main_data.modified>='"+DATE_FORMATTER.format(from)+"'");
				if (to!=null) wheres.add("main_data.modified<='"+DATE_FORMATTER.format(to)+"'");
				
				String tables = "main_data";
				// Joining set_specs gives one row per matching spec: for set a, a record filed
				// under both a and a:b appears twice.
				if (set!=null) {
					tables+=",set_specs";
					wheres.add("set_specs.id=main_data.id");
					// Set and all its children should be in the result
					wheres.add("(set_specs.set_spec LIKE '"+quoteSql(set)+":%' OR " +
							"set_specs.set_spec='"+quoteSql(set)+"')");
				}
				
				String columns = "main_data.id,modified,deleted";
				if (needXml) columns+=",xml";
				
				String wheresStr = getWheresString(wheres);
				String query = "SELECT count(*) FROM " + tables + wheresStr;
				
				log.debug("Query: "+query);
				
				ResultSet rsCount = executeQuery(query);
				try {
					rsCount.next();
					int size = rsCount.getInt(1);
					resObj.setListSize(size);
					if (size==0) return;
				} finally {
					closeResultSet(rsCount);
				}
				
				query = "SELECT " + columns + " FROM " + tables + getWheresString(wheres) + " ORDER BY main_data.id";
				
				log.debug("Query: "+query);
				
				// Rows arrive ordered by id, which the duplicate check below relies on.
				ResultSet rs = executeQuery(query);
				try {
					String lastId = "";
					while (rs.next()) {
						String id = rs.getString("id");
						// Duplicate ids from the set join are adjacent, so comparing with the
						// previous id keeps only the first row of each id.
						if (id.equals(lastId)) continue;
						lastId = id;
						
						MyXmlRecord xml = createRecord(rs, needXml);
						// Records without a non-empty source element are skipped; without xml the
						// harvestble column has done that
						if (needXml) {
							Element s = xml.getXml().element("source");
							// getXml is non-null here because needXml made createRecord parse the
							// xml column.
							if (s==null || s.getTextTrim().equals("")) continue;
						}
						
						if (!needXml) {
							if (!resObj.addData(MyXmlRecordUtilities.toHeader(xml, metadataFormat))) {
								// A false result from addData means the consumer wants no more
								// items, so the listing ends here.
								break;
							}
						} else {
							try {
								if (!resObj.addData(MyXmlRecordUtilities.toRecord(xml, metadataFormat, metadataFormat))) {
									break;
								}
							} catch (OaiServerException e) {
								
							}
						}
					}
				} finally {
					closeResultSet(rs);
				}
			} catch (SQLException e) {
				log.error(e);
				e.printStackTrace();
			} finally {
				resObj.noMoreData();
				log.debug("CollectRecords finished.");
			}
		}
	}
	
	/**
	 * Counts the sets table to fix the list size, then hands each row to resObj as a set with an
	 * empty description list. This continues until the rows end or addData returns false.
	 */
	private class CollectSets extends Thread {
		private ResumeObject resObj;
		
		public CollectSets(ResumeObject resObj) {
			this.resObj = resObj;
		}

		@Override
		public void run() {
			try {
				ResultSet rsCount = executeQuery("SELECT COUNT(*) FROM sets");
				try {
					rsCount.next();
					int size = rsCount.getInt(1);
					resObj.setListSize(size);
					if (size==0) return;
				} finally {
					closeResultSet(rsCount);
				}
				
				ResultSet rs = executeQuery("SELECT name,set_spec FROM sets");
				try {
					while (rs.next() && resObj.addData(new SetImpl(rs.getString("set_spec"), rs.getString("name"), Collections.EMPTY_LIST))) {
						
					}
				} finally {
					closeResultSet(rs);
				}
			} catch (SQLException e) {
	
			} finally {
				resObj.noMoreData();
			}
		}
	}
	
	/**
	 * Returns the set specs of one record in database order; the list is empty when the record
	 * belongs to no set.
	 */
	private List collectSets(String id) throws SQLException {
		List ret = new ArrayList();
		ResultSet rs = executeQuery("SELECT set_spec FROM set_specs WHERE id='"+quoteSql(id)+"'");
		try {
			while (rs.next()) {
				ret.add(rs.getString("set_spec"));
			}
		} finally {
			closeResultSet(rs);
		}
		
		return ret;
	}
	
	/**
	 * Collect all sets.
	 * 
	 * @param resObj
	 */
	@Override
	protected void collectSets(ResumeObject resObj) throws OaiServerException {
		Thread thread = new CollectSets(resObj);
		thread.setDaemon(true);
		thread.start();
	}
	
	@Override
	public Record getRecord(String identifier, ConverterMetadataFormat metadataFormat) throws OaiServerException {
		try {
			ResultSet rs = executeQuery("SELECT * FROM main_data WHERE id='"+quoteSql(identifier)+"'");
			try {
				if (!rs.next()) throw new OaiServerException(OaiServerException.ID_DOES_NOT_EXIST, "Cannot find record with this ID.");
	
				Record ret = MyXmlRecordUtilities.toRecord(createRecord(rs, true), metadataFormat, metadataFormat);
	
				if (rs.next()) throw new IllegalStateException("More than 1 record with same ID?");
	
				return ret;
			} finally {
				closeResultSet(rs);
			}
		} catch (SQLException e) {
			// The id could not be looked up, e.g. it is not a number where the column is one
			throw new OaiServerException(OaiServerException.ID_DOES_NOT_EXIST, "Cannot find record with this ID.");
		}
	}

	@Override
	public QName getQName(String identifier) throws OaiServerException {
		try {
			ResultSet rs = executeQuery("SELECT * FROM main_data WHERE id='"+quoteSql(identifier)+"'");
			try {
				if (!rs.next()) throw new OaiServerException(OaiServerException.ID_DOES_NOT_EXIST, "Cannot find record with this ID.");
				
				String root = rs.getString("root_name");
				String namespace = rs.getString("root_namespace");
				
				return new QName(root, new Namespace("", namespace));
			} finally {
				closeResultSet(rs);
			}
		} catch (SQLException e) {
			// The id could not be looked up, e.g. it is not a number where the column is one
			throw new OaiServerException(OaiServerException.ID_DOES_NOT_EXIST, "Cannot find record with this ID.");
		}
	}
}

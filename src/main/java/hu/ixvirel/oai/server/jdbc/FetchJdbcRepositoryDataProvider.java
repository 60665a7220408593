/*
 * Lists records for a harvest request on a daemon thread, streaming matching rows through a named
 * SQL cursor in pages of 2000 rather than through one result set. The thread first counts matches
 * to set the ResumeObject's list size. It then declares the cursor over the same conditions,
 * ordered by id, and fetches pages until one comes back empty or the ResumeObject refuses more
 * data. Each new id becomes a header or a full record via createRecord. The cursor runs on the
 * connection the count query opened, inside the transaction executeQuery left open, and noMoreData
 * is called on every exit.
 */
package hu.ixvirel.oai.server.jdbc;

import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.base.ConverterMetadataFormat;
import hu.ixvirel.oai.server.base.MyXmlRecord;
import hu.ixvirel.oai.server.base.MyXmlRecordUtilities;
import hu.ixvirel.oai.server.base.ResumeObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.QName;

public class FetchJdbcRepositoryDataProvider extends JdbcRepositoryDataProvider {
	private static final Logger log = Logger.getLogger(FetchJdbcRepositoryDataProvider.class);


	
	public FetchJdbcRepositoryDataProvider(Element databaseConfig, Map params) {
		super(databaseConfig, params);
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
		// As a daemon, the listing thread does not keep the JVM alive; the caller returns at once
		// and reads results from resObj.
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
			log.debug("Collect records: "+metadataFormat);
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

				// With no available root elements, the thread returns before setting a list size;
				// only noMoreData runs.
				if (!i.hasNext()) return;
				
				availBuf.append("(");
				while (i.hasNext()) {
					QName name = (QName)i.next();
					// One clause per root element, joined by OR: two elements give ((root_name=...
					// AND root_namespace=...) OR (...)).
					availBuf.append("(root_name='"+name.getName()+"' AND " +
							"root_namespace='"+name.getNamespaceURI()+"')");
					if (i.hasNext()) availBuf.append(" OR ");
				}
				availBuf.append(")");
				wheres.add(availBuf.toString());
				
				if (from!=null) wheres.add("main_data.modified>='"+DATE_FORMATTER.format(from)+"'");
				if (to!=null) wheres.add("main_data.modified<='"+DATE_FORMATTER.format(to)+"'");
				
				String tables = "main_data";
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
				String query = "SELECT COUNT(*) FROM " + tables + wheresStr;
				
				ResultSet rsCount = executeQuery(query);
				try {
					rsCount.next();
					int size = rsCount.getInt(1);
					resObj.setListSize(size);
					// An empty count returns before any cursor is declared; the finally blocks
					// still close the count result and signal noMoreData.
					if (size==0) return;
				} finally {
					closeResultSet(rsCount);
				}
				
				query = "SELECT " + columns + " FROM " + tables + getWheresString(wheres) + " ORDER BY main_data.id;";
				// getConnection is non-null here because the count query above opened it. Its
				// auto-commit is already off, which the cursor needs to stay open between fetches.
				Statement st = getConnection().createStatement();
				ResultSet rs = null;
				boolean declared = false;
				try {
					st.executeUpdate("declare curSelect cursor for "+query);
					declared = true;
					String lastId = "";
					boolean hasMoreData = true;
					while (hasMoreData) {
						rs = st.executeQuery("fetch forward 2000 from curSelect");
						hasMoreData = false;
						while (rs.next()) {
							hasMoreData = true;
							String id = rs.getString("id");
							// With a set filter, the join yields one row per matching set spec,
							// and ordering by id makes those rows adjacent, so only the first is
							// used. lastId carries over between pages, so duplicates split across
							// two fetches are still skipped.
							if (id.equals(lastId)) continue;
							lastId = id;
							
							MyXmlRecord xml = createRecord(rs, needXml);
							
							if (!needXml) {
								if (!resObj.addData(MyXmlRecordUtilities.toHeader(xml, metadataFormat))) {
									// Clearing hasMoreData as well as breaking stops the outer
									// fetch loop once the ResumeObject wants no more items.
									hasMoreData = false;
									break;
								}
							} else {
								try {
									if (!resObj.addData(MyXmlRecordUtilities.toRecord(xml, metadataFormat, metadataFormat))) {
										hasMoreData = false;
										break;
									}
								} catch (OaiServerException e) {
									
								}
							}
						}
						rs.close();
					}
				} finally {
					// A cursor that could not be declared is not closed, so its error is the one thrown
					if (declared) st.executeUpdate("close curSelect");
	
					// rs is closed in the loop already; its statement is st
					st.close();
				}	
			} catch (SQLException e) {
				log.error("SQL Error: "+e.getLocalizedMessage(), e);
			} finally {
				resObj.noMoreData();
			}
		}
	}
}

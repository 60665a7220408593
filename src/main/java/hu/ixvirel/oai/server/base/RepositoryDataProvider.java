package hu.ixvirel.oai.server.base;

import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.api.Record;

import java.util.Date;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Provides access to data of the repository. Extended by implementations.
 * 
 */
public abstract class RepositoryDataProvider{

	/**
	 * Subclasses receive the database config and params; the base constructor keeps none of them.
	 */
	public RepositoryDataProvider(Element databaseConfig, Map params) {
	}

	/**
	 * Collects the matching records into the resume object.
	 * 
	 * @param from   The oldest datestamp in the range of selective harvesting. 
	 * Returned record should be younger than this value if not null.
	 *               
	 * @param until  The newest datestamp in the range of selective harvesting. 
	 * Returned record should be older than this value if not null.
	 * 
	 * @param metadataFormat  The metadata format in which the data of records should be delivered.
	 * 
	 * @param setSpec  The name of a set in which returned data should be included, 
	 * or null if the data do not belong to any set.
	 * 
	 * @param resumeObject  Control structure to collect retrieved items from the database.
	 * 
	 * @param collectSuspended  If true, include suspended items with the returned records. 
	 */
	protected abstract void collectRecords(
			Date from, 
			Date until, 
			ConverterMetadataFormat metadataFormat, 
			String setSpec, 
			ResumeObject resumeObject, 
			boolean collectSuspended) throws OaiServerException;
	
	/**
	 * Collects the sets of the repository into the resume object.
	 */
	protected abstract void collectSets(ResumeObject resumeObject) throws OaiServerException;
	
	/**
	 * Returns record for a given identifier. If metadataFormat is something other than
	 * the native then the record returned is converted to the given format.
	 * 
	 * @param nativeId  The identifier of the record.
	 * 
	 * @param metadataFormat  The metadata format.
	 * 
	 * @return the matching record.
	 */
	public abstract Record getRecord(String nativeId, ConverterMetadataFormat metadataFormat) throws OaiServerException;

	/**
	 * Returns whether sets are supported by this provider. Default is yes.
	 */
	public boolean isSetsSupported() {
		return true;
	}
	
	/**
	 * Suspends the access to the database layer of the provider.
	 */
	public abstract void close();

	/**
	 * Resolves a record identifier to the qualified name of its root element.
	 */
	public abstract QName getQName(String identifier) throws OaiServerException;
}

/*
 * Answers a ListRecords request the same way headers are listed, but fetches full records. It
 * either continues by resumption token or queries by date range, set and metadata prefix. Each
 * record is written with its header and, unless deleted, its metadata and about parts, followed by
 * the resumption token when one is present.
 */
package hu.ixvirel.oai.server.servlets;

import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.api.Record;
import hu.ixvirel.oai.server.api.RecordList;
import hu.ixvirel.oai.server.api.Repository;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

public class ListRecordsQueryItem extends QueryItem{

	public final static String FROM = "from";
	public final static String SET = "set";
	public final static String UNTIL = "until";
	public final static String METADATA_PREFIX = "metadataPrefix";
	public final static String RESUMPTION_TOKEN = "resumptionToken";

	public final static String[] REQUIRED_PARAMETERS = {
		METADATA_PREFIX,
	};

	public final static String[] OPTIONAL_PARAMETERS = {
		FROM,
		SET,
		UNTIL,
	};

	public final static String[] EXCLUSIVE_PARAMETERS = {
		RESUMPTION_TOKEN
	};

	@Override
	public String[] getRequiredParameters() {
		return REQUIRED_PARAMETERS;
	}

	@Override
	public String[] getOptionalParameters() {
		return OPTIONAL_PARAMETERS;
	}

	@Override
	public String[] getExclusiveParameters() {
		return EXCLUSIVE_PARAMETERS;
	}

	public ListRecordsQueryItem(Repository rep) {
		super(rep);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void addElements(Map params, Element parent) throws OaiServerException {
		RecordList records;
		String resumptionToken = (String)params.get(RESUMPTION_TOKEN);
		// With a token the other parameters are ignored; doQuery has already rejected their
		// presence.
		if(resumptionToken!=null){
			records = getRepository().listRecords(resumptionToken);
		}else
			try{
				Date from = parseDatestamp((String) params.get(FROM));
				Date until = parseDatestamp((String) params.get(UNTIL));
				// A range with from after until is refused before the repository is asked.
				if(from!=null && until!=null && from.compareTo(until)>0)
					throw new OaiServerException(
						OaiServerException.BAD_ARGUMENT,
						"'from' argument MUST be less than the 'until'."
					);
				String set = (String) params.get(SET);
				String metadataPrefix = (String) params.get(METADATA_PREFIX);
				records =
					getRepository().listRecords(from, until, metadataPrefix, set
				);
			}catch(ParseException e){
				// The parser's own message is passed on here, such as the missing "Z" text from
				// the date-time handler.
				throw new OaiServerException(
					OaiServerException.BAD_ARGUMENT,
					e.getMessage());
			}
		Iterator i = records.iterator();
		while(i.hasNext()){
			Record record = (Record)i.next();
			addElement(record, parent);
		}
		// A null token adds nothing.
		addElement(records.getResumptionToken(), parent);
	}

}

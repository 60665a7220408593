/*
 * Answers a ListIdentifiers request by fetching record headers from the repository. It either
 * resumes an earlier list by its resumption token or filters by date range, set and metadata
 * prefix. Each header is written as a header element, followed by the list's resumption token when
 * it has one.
 */
package hu.ixvirel.oai.server.servlets;

import hu.ixvirel.oai.server.api.IdentifierList;
import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.api.RecordHeader;
import hu.ixvirel.oai.server.api.Repository;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ListIdentifiersQueryItem extends QueryItem{

	private static final Logger log = Logger.getLogger(ListIdentifiersQueryItem.class);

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

	/**
	 * resumptionToken must arrive alone. doQuery rejects it alongside any other parameter and then
	 * excuses the missing metadataPrefix.
	 */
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

	public ListIdentifiersQueryItem(Repository rep) {
		super(rep);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void addElements(Map params, Element parent) throws OaiServerException {
		log.debug("addElements()");
		IdentifierList headers;
		String resumptionToken = (String)params.get(RESUMPTION_TOKEN);
		// A token alone selects the continuation, and no date parsing happens on this path.
		if(resumptionToken!=null){
			headers = getRepository().listIdentifiers(resumptionToken);
			log.debug("Headers collected.");
		}else
			try{
				// An absent date parameter becomes null and is passed to the repository as null.
				Date from = parseDatestamp((String) params.get(FROM));
				Date until = parseDatestamp((String) params.get(UNTIL));
				// Equal dates pass; only a from later than until is rejected, for example from
				// 2020-02-01 with until 2020-01-01.
				if(from!=null && until!=null && from.compareTo(until)>0)
					throw new OaiServerException(
						OaiServerException.BAD_ARGUMENT,
						"'from' argument MUST be less than the 'until'."
					);
				String set = (String) params.get(SET);
				String metadataPrefix = (String) params.get(METADATA_PREFIX);
				headers =
					getRepository().listIdentifiers(from, until, metadataPrefix, set
				);
				log.debug("Headers collected.");
			}catch(ParseException e){
				throw new OaiServerException(
					OaiServerException.BAD_ARGUMENT,
					"Error parsing the date type argument(s).");
			}
		Iterator i = headers.iterator();
		while(i.hasNext()){
			RecordHeader header = (RecordHeader)i.next();
			addElement(header, parent);
		}
		// Writes nothing when the token is null.
		addElement(headers.getResumptionToken(), parent);
	}

}

/*
 * Answers a GetRecord request, where identifier and metadataPrefix are both required. The OAI
 * identifier is decoded to a backend id, and the fetched record is written under the parent
 * element.
 */
package hu.ixvirel.oai.server.servlets;

import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.api.Record;
import hu.ixvirel.oai.server.api.Repository;

import java.util.Map;

import org.dom4j.Element;

public class GetRecordQueryItem extends QueryItem{

	public final static String IDENTIFIER = "identifier";
	public final static String METADATA_PREFIX = "metadataPrefix";

	public final static String[] REQUIRED_PARAMETERS = {
		IDENTIFIER,
		METADATA_PREFIX
	};

	@Override
	public String[] getRequiredParameters() {
		return REQUIRED_PARAMETERS;
	}

	/**
	 * Null means no optional or exclusive parameters, so doQuery flags any extra key.
	 */
	@Override
	public String[] getOptionalParameters() {
		return null;
	}

	@Override
	public String[] getExclusiveParameters() {
		return null;
	}

	public GetRecordQueryItem(Repository rep) {
		super(rep);
	}


	@Override
	public void addElements(Map params, Element parent) throws OaiServerException{
		Repository rep = getRepository();
		// doQuery has already checked that both parameters are present before this runs.
		Record rec = rep.getRecord(
				getRepository().getIdentifierConverter().decode((String)params.get(IDENTIFIER)),
				(String)params.get(METADATA_PREFIX));
		addElement(rec, parent);
	}


}

/*
 * Answers a ListMetadataFormats request. The optional identifier is decoded to a backend id and
 * the repository's formats are fetched for it. Each format becomes a metadataFormat element
 * holding its prefix, schema location and namespace.
 */
package hu.ixvirel.oai.server.servlets;

import hu.ixvirel.oai.server.api.MetadataFormat;
import hu.ixvirel.oai.server.api.MetadataFormatList;
import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.api.Repository;

import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

public class ListMetadataFormatsQueryItem extends QueryItem {

	public final static String IDENTIFIER = "identifier";

	public final static String[] OPTIONAL_PARAMETERS = {
		IDENTIFIER,
	};

	/**
	 * No required or exclusive parameters, so identifier is the only key doQuery accepts.
	 */
	@Override
	public String[] getRequiredParameters() {
		return null;
	}

	@Override
	public String[] getOptionalParameters() {
		return OPTIONAL_PARAMETERS;
	}

	@Override
	public String[] getExclusiveParameters() {
		return null;
	}

	public ListMetadataFormatsQueryItem(Repository rep) {
		super(rep);
	}

	@Override
	protected void addElements(Map params, Element parent) throws OaiServerException {
		// decode returns null when the parameter is absent, so the repository then receives null.
		// A foreign prefix raises ID_DOES_NOT_EXIST.
		String identifier =
			getRepository().getIdentifierConverter().decode(
					(String)params.get(IDENTIFIER));
		MetadataFormatList formats = getRepository().listMetadataFormats(identifier);
		Iterator i = formats.iterator();
		while(i.hasNext()){
			MetadataFormat format = (MetadataFormat)i.next();
			Element formatNode = parent.addElement("metadataFormat");
			formatNode.addElement("metadataPrefix").setText(
					format.getMetadataPrefix());
			formatNode.addElement("schema").setText(format.getSchemaLocation());
			formatNode.addElement("metadataNamespace").setText(
					format.getMetadataNamespace());
		}
	}

}

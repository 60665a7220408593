/*
 * Answers an Identify request, which takes no parameters. It reads the repository's identification
 * and writes its fields as child elements in a fixed order.
 */
package hu.ixvirel.oai.server.servlets;

import hu.ixvirel.oai.server.api.Identification;
import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.api.Repository;

import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

public class IdentifyQueryItem extends QueryItem {

	public IdentifyQueryItem(Repository rep) {
		super(rep);
	}

	/**
	 * All three lists are null, so doQuery rejects any request parameter.
	 */
	@Override
	public String[] getRequiredParameters() {
		return null;
	}

	@Override
	public String[] getOptionalParameters() {
		return null;
	}

	@Override
	public String[] getExclusiveParameters() {
		return null;
	}

	@Override
	protected void addElements(Map params, Element parent)
	throws OaiServerException {
		Identification identification = getRepository().identify();
		parent.addElement("repositoryName").setText(
				identification.getRepositoryName());
		parent.addElement("baseURL").setText(
				identification.getBaseUrl());
		parent.addElement("protocolVersion").setText(
				identification.getProtocolVersion());
		// One adminEmail element per address, in the order the list yields them.
		Iterator i = identification.getAdminEmails().iterator();
		while(i.hasNext())
			parent.addElement("adminEmail").setText(
					(String)i.next());
		// Formatted with the datestamp handler chosen from the repository's granularity when this
		// item was built.
		parent.addElement("earliestDatestamp").setText(
				formatDatestamp(identification.getEarliestDatestamp()));
		parent.addElement("deletedRecord").setText(
				identification.getDeletedRecord());
		parent.addElement("granularity").setText(
				identification.getGranularity());
		parent.addElement("compression").setText(
				identification.getCompression());
		i = identification.getDescriptions().iterator();
		while(i.hasNext()){
			// Each description is a detached copy, so the repository's element is left untouched,
			// and each copy gets its own description wrapper.
			Element e = (Element)((Element)i.next()).clone();
			parent.addElement("description").add(e);
		}
	}

}

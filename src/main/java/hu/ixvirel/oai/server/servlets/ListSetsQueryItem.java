/*
 * Answers a ListSets request, whose only accepted parameter is a resumption token that selects a
 * continuation; otherwise the full set list is requested. Each set becomes a set element with its
 * spec, name and description copies, followed by the list's resumption token.
 */
package hu.ixvirel.oai.server.servlets;

import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.api.Repository;
import hu.ixvirel.oai.server.api.Set;
import hu.ixvirel.oai.server.api.SetList;

import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

public class ListSetsQueryItem extends QueryItem{

	public final static String RESUMPTION_TOKEN = "resumptionToken";

	public final static String[] EXCLUSIVE_PARAMETERS = {
		RESUMPTION_TOKEN
	};

	/**
	 * Nothing is required, so a bare request is valid; doQuery rejects a token sent with any other
	 * parameter.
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
		return EXCLUSIVE_PARAMETERS;
	}

	public ListSetsQueryItem(Repository rep) {
		super(rep);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void addElements(Map params, Element parent) throws OaiServerException {
		SetList sets;
		String resumptionToken = (String)params.get(RESUMPTION_TOKEN);
		if(resumptionToken!=null)
			sets = getRepository().listSets(resumptionToken);
		else
			sets = getRepository().listSets();
		Iterator i = sets.iterator();
		while(i.hasNext()){
			Set set = (Set)i.next();
			// Child order is setSpec, then setName, then any setDescription wrappers.
			Element setNode = parent.addElement("set");
			setNode.addElement("setSpec").setText(set.getSetSpec());
			setNode.addElement("setName").setText(set.getSetName());
			// Each description element becomes the child of its own setDescription wrapper; cloned
			// because a dom4j element can have only one parent.
			Iterator j = set.getDescription().iterator();
			while(j.hasNext())
				setNode.addElement("setDescription").add((Element)((Element)j.next()).clone());
		}
		// Omitted when the list has no token.
		addElement(sets.getResumptionToken(), parent);
	}

}

/*
 * Base class for the verb handlers. The constructor checks the repository and picks a datestamp
 * handler from its granularity. doQuery validates the request parameters against the subclass's
 * required, optional and exclusive lists, and only a request with no problems reaches addElements.
 * Problems are gathered and thrown together as one OaiServerException.
 */
package hu.ixvirel.oai.server.servlets;

import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.api.Record;
import hu.ixvirel.oai.server.api.RecordAbout;
import hu.ixvirel.oai.server.api.RecordHeader;
import hu.ixvirel.oai.server.api.RecordMetadata;
import hu.ixvirel.oai.server.api.Repository;
import hu.ixvirel.oai.server.api.ResumptionToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public abstract class QueryItem {

	private static final Logger log = Logger.getLogger(QueryItem.class);

	/**
	 * Chosen once per item from the repository's granularity and used both to parse and to format
	 * datestamps.
	 */
	private DateHandler datestampFormat;

	private Repository repository;

	/**
	 * Subclasses call getIdentifierConverter() without a null check, so both values are verified
	 * here.
	 */
	protected QueryItem(Repository repository){
		if(repository==null)
			throw new IllegalArgumentException("Repository MUST NOT be null.");
		if(repository.getIdentifierConverter()==null)
			throw new IllegalArgumentException(
					"Repository's IdentifierConverter MUST NOT be null.");
		this.repository = repository;
		datestampFormat =
			ResponseTools.getDatestampFormat(
					repository.identify().getGranularity());
	}

	protected Repository getRepository(){
		return repository;
	}

	public void doQuery(Map params, Element parent)	throws OaiServerException {
		log.debug("doQuery()");
		if(params==null) throw new IllegalArgumentException();
		List exceptions = new ArrayList();
		// A copy of the keys, so the caller's map is left unchanged while accepted keys are
		// removed; whatever remains is unknown.
		Set paramsSet = new HashSet(params.keySet());
		String[] required = getRequiredParameters();
		String[] others = getOptionalParameters();
		boolean wasExclusive = false;
		String[] exclusives = getExclusiveParameters();
		if(exclusives!=null
				&& exclusives.length>0 && paramsSet.size()>0){
			for(int i=0; i<exclusives.length; i++){
				// With resumptionToken=abc and metadataPrefix=oai_dc the map has two keys, so an
				// error entry is added for the token.
				if(params.get(exclusives[i])!=null && paramsSet.size()>1)
					exceptions.add(new OaiServerException.ErrorEntry(
						OaiServerException.BAD_ARGUMENT,
						"Request has an exclusive parameter with company: "
						+exclusives[i]));
				// Records whether the key was present, which excuses missing required parameters
				// below.
				wasExclusive = paramsSet.remove(exclusives[i]);
			}
		}
		if(required!=null && required.length>0){
			for(int i=0; i<required.length; i++){
				// containsKey counts a key even when its value is null.
				if(!params.containsKey(required[i]) && !wasExclusive)
					exceptions.add(new OaiServerException.ErrorEntry(
						OaiServerException.BAD_ARGUMENT,
						"Missing required parameter: "+required[i]
					));
				paramsSet.remove(required[i]);
			}
		}
		if(others!=null && others.length>0){
			for(int i=0; i<others.length; i++)
				paramsSet.remove(others[i]);
		}
		// Any key still left, for example foo=1, yields an "Invalid or not used parameter" entry.
		if(paramsSet.size()!=0){
			Iterator i = paramsSet.iterator();
			while(i.hasNext()){
				String p = (String)i.next();
				exceptions.add(new OaiServerException.ErrorEntry(
						OaiServerException.BAD_ARGUMENT,
						"Invalid or not used parameter: "+p
					));
			}
		}
		if(exceptions.size()>0){
			Iterator i = exceptions.iterator();
			// The first entry seeds the exception and the rest are appended, so every problem is
			// reported at once.
			OaiServerException ex =
				new OaiServerException(
						(OaiServerException.ErrorEntry)i.next());
			while(i.hasNext())
				ex.addErrorEntry(
					(OaiServerException.ErrorEntry)i.next());
			throw ex;
		}
		addElements(params, parent);
	}

	protected abstract void addElements(Map params, Element parent)
	throws OaiServerException;

	public abstract String[] getRequiredParameters();

	public abstract String[] getOptionalParameters();

	public abstract String[] getExclusiveParameters();

	protected String formatDatestamp(Date date){
		return datestampFormat.format(date);
	}

	/**
	 * An absent value yields null rather than an error.
	 */
	protected Date parseDatestamp(String date) throws ParseException{
		return (date!=null?datestampFormat.parse(date):null);
	}

	/**
	 * The backend id is encoded into OAI form. The status attribute appears only when set, and one
	 * setSpec element is written per entry.
	 */
	protected void addElement(RecordHeader header, Element parent)  throws OaiServerException{
		Element root = parent.addElement("header");
		root.addElement("identifier").setText(
				repository.
					getIdentifierConverter().encode(
							header.getItemIdentifier()));
		root.addElement("datestamp").setText(
				formatDatestamp(header.getDatestamp()));
		String status = header.getStatus();
		if (status!=null) root.addAttribute("status",status);
		List setSpecs = header.getSetSpecs();
		Iterator i = setSpecs.iterator();
		while(i.hasNext()){
			String setSpec = (String)i.next();
			root.addElement("setSpec").setText(setSpec);
		}
	}

	protected void addElement(Record record, Element parent) throws OaiServerException{
		Element root = parent.addElement("record");
		addElement(record.getHeader(), root);
		RecordMetadata metadata = record.getMetadata();
		// Deleted records get only their header; metadata and about parts are written for all
		// others.
		if (!RecordHeader.STATUS_DELETED.equals(record.getHeader().getStatus())) {
			root.addElement("metadata").add(metadata.getMetadata());
			Iterator i = record.getAboutList().iterator();
			while(i.hasNext()){
				RecordAbout about = (RecordAbout)i.next();
				root.
					addElement("about").
						add((Element)about.getAbout().clone());
			}
		}
	}



	protected void addElement(ResumptionToken resToken, Element parent) {
		// A null token adds no element.
		if(resToken==null) return;
		Element resTokenElement = parent.addElement("resumptionToken");
		resTokenElement.addAttribute("completeListSize",
				Integer.toString(resToken.getCompleteListSize()));
		resTokenElement.addAttribute("cursor",
				Integer.toString(resToken.getCursor()));
		// expirationDate is written only when set, and the token text only when the id is
		// non-null, which can leave an element with attributes only.
		Date expiration = resToken.getExpirationDate();
		if(expiration!=null)
			resTokenElement.addAttribute("expirationDate",
					ResponseTools.formatResponseDate(expiration));
		String id = resToken.getIdentifier();
		if(id!=null)
			resTokenElement.setText(id);
	}

}

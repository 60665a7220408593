/*
 * Holds one harvestable record: its identifier, last-modified date, set list, XML payload,
 * optional about elements and a deleted flag. The shorter constructors all chain to the
 * six-argument one, with abouts defaulting to null and the deleted flag to false. The lists and
 * the element are stored as passed, not copied.
 */
package hu.ixvirel.oai.server.base;

import java.util.Date;
import java.util.List;

import org.dom4j.Element;

public class MyXmlRecord {
	private String id;
	private Date lastModified;
	private List sets;
	private Element xml;
	private List abouts;
	private boolean isDeleted;
	
	public MyXmlRecord(String id, Date lastModified, List sets, Element xml, List abouts, boolean isDeleted) {
			this.id = id;
			this.lastModified = lastModified;
			this.sets = sets;
			this.xml = xml;
			this.abouts = abouts;
			this.isDeleted = isDeleted;
	}

	public MyXmlRecord(String id, Date lastModified, List sets, Element xml, List abouts) {
		this(id, lastModified, sets, xml, abouts, false); 
	}
	
	public MyXmlRecord(String id, Date lastModified, List sets, Element xml, boolean deleted) {
		this(id, lastModified, sets, xml, null, deleted);
	}
	
	public MyXmlRecord(String id, Date lastModified, List sets, Element xml) {
		this(id, lastModified, sets, xml, false); 
	}
	
	public String getId() {
		return id;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public List getSets() {
		return sets;
	}

	public Element getXml() {
		return xml;
	}

	public List getAbouts() {
		return abouts;
	}

	public boolean isDeleted() {
		return isDeleted;
	}
	
}

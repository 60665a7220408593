/*
 * Holds per-schema statistics for the management view: record counts, type, namespace URI, schema
 * location, and the start and end dates of the creation, modification and deletion ranges. Setters
 * fill it, and createXML writes it as a schema element under a dom4j parent.
 */
package hu.brarilor.oai.view;

import hu.brarilor.oai.Utils;

import java.util.Date;

import org.dom4j.Element;

public class ManSchemaData {

    /**
     * Total count including deleted records; createXML subtracts deletedRecordCount before writing
     * it.
     */
    private int recordCount;
    private int deletedRecordCount;
    private String type;
    private String namespaceURI;
    private String schemaLocation;
    /**
     * Each range is bounded by a start and end date, and any of these may be null.
     */
    private Date creationStart;
    private Date creationEnd;
    private Date modificationStart;
    private Date modificationEnd;
    private Date deletionStart;
    private Date deletionEnd;

    public Date getDeletionEnd() {
        return deletionEnd;
    }

    public void setDeletionEnd(Date deletionEnd) {
        this.deletionEnd = deletionEnd;
    }

    public Date getDeletionStart() {
        return deletionStart;
    }

    public void setDeletionStart(Date deletionStart) {
        this.deletionStart = deletionStart;
    }

    public Date getModificationEnd() {
        return modificationEnd;
    }

    public void setModificationEnd(Date modificationEnd) {
        this.modificationEnd = modificationEnd;
    }

    public Date getModificationStart() {
        return modificationStart;
    }

    public void setModificationStart(Date modificationStart) {
        this.modificationStart = modificationStart;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public void setNamespaceURI(String namespaceURI) {
        this.namespaceURI = namespaceURI;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public String getSchemaLocation() {
        return schemaLocation;
    }

    public void setSchemaLocation(String schemaLocation) {
        this.schemaLocation = schemaLocation;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getCreationEnd() {
        return creationEnd;
    }

    public void setCreationEnd(Date creationEnd) {
        this.creationEnd = creationEnd;
    }

    public Date getCreationStart() {
        return creationStart;
    }

    public void setCreationStart(Date creationStart) {
        this.creationStart = creationStart;
    }

    public int getDeletedRecordCount() {
        return deletedRecordCount;
    }

    public void setDeletedRecordCount(int deletedRecordCount) {
        this.deletedRecordCount = deletedRecordCount;
    }

    public void createXML(Element parent) {
        Element e = parent.addElement("schema");
        // The written count excludes deleted records: recordCount 10 with deletedRecordCount 3
        // writes 7.
        Utils.addElementWithText(e, "recordCount", recordCount - deletedRecordCount);
        Utils.addElementWithText(e, "deletedRecordCount", deletedRecordCount);

        // Type, namespace URI and schema location are passed to Utils.addElementWithText as
        // stored, including when null.
        Utils.addElementWithText(e, "type", type);
        Utils.addElementWithText(e, "namespaceURI", namespaceURI);
        Utils.addElementWithText(e, "schemaLocation", schemaLocation);

        // All three interval elements are always written. Each start or end attribute appears only
        // when its date is set, so a schema with no deletions gets an empty deletionInterval.
        Element e1 = e.addElement("creationInterval");
        if (creationStart != null) e1.addAttribute("start", Utils.xmlDateFormat.format(creationStart));
        if (creationEnd != null) e1.addAttribute("end", Utils.xmlDateFormat.format(creationEnd));
        e1 = e.addElement("modificationInterval");
        if (modificationStart != null) e1.addAttribute("start", Utils.xmlDateFormat.format(modificationStart));
        if (modificationEnd != null) e1.addAttribute("end", Utils.xmlDateFormat.format(modificationEnd));
        e1 = e.addElement("deletionInterval");
        if (deletionStart != null) e1.addAttribute("start", Utils.xmlDateFormat.format(deletionStart));
        if (deletionEnd != null) e1.addAttribute("end", Utils.xmlDateFormat.format(deletionEnd));
    }

}

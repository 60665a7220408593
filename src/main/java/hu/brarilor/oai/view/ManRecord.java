/*
 * Holds one stored record for the management view: identifier, creation, modification and deletion
 * dates, the content document, root name and namespace, an external value and a harvestable flag.
 * createXML writes it as a record element under a given dom4j parent.
 */
package hu.brarilor.oai.view;

import hu.brarilor.oai.Utils;

import java.util.Date;

import org.dom4j.Document;
import org.dom4j.Element;

public class ManRecord {

    private int identifier;
    private Date creationDate;
    private Date modificationDate;
    private Date deletionDate;
    private Document content;
    private String rootName;
    private String rootNamespace;
    private String external;
    /**
     * Starts true; only setContent and setHarvestable change it.
     */
    private boolean harvestable = true;

    public Document getContent() {
        return content;
    }

    /**
     * Marks the record not harvestable when the content's root has no source child or that child's
     * text is blank. It never sets the flag back to true, so a later setHarvestable call overrides
     * it.
     */
    public void setContent(Document content) {
        this.content = content;
        Element e = content.getRootElement().element("source");
        if (e == null || e.getTextTrim().equals("")) {
            harvestable = false;
        }
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getDeletionDate() {
        return deletionDate;
    }

    public void setDeletionDate(Date deletionDate) {
        this.deletionDate = deletionDate;
    }

    public int getIdentifier() {
        return identifier;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    public String getRootName() {
        return rootName;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }

    public String getRootNamespace() {
        return rootNamespace;
    }

    public void setRootNamespace(String rootNamespace) {
        this.rootNamespace = rootNamespace;
    }

    public String getExternal() {
        return external;
    }

    public void setExternal(String external) {
        this.external = external;
    }

    public boolean isHarvestable() {
        return harvestable;
    }

    public void setHarvestable(boolean harvestable) {
        this.harvestable = harvestable;
    }

    /**
     * deletionDate is written only when set, so a live record has no deletionDate element. The
     * content root goes under content; without content, an empty error element is written in its
     * place. Root name, namespace, external value and harvestable flag are not written.
     */
    public void createXML(Element parent) {
        Element e = parent.addElement("record");
        Utils.addElementWithText(e, "identifier", identifier);
        Utils.addElementWithText(e, "creationDate", creationDate);
        Utils.addElementWithText(e, "modificationDate", modificationDate);
        if (deletionDate != null)
            Utils.addElementWithText(e, "deletionDate", deletionDate);
        Element e1 = e.addElement("content");
        if (content != null) {
            Element root = content.getRootElement();
            e1.add(root);
        } else {
            e1.addElement("error");
        }
    }

}

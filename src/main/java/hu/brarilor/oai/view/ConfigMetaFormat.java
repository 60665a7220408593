/*
 * Describes one metadata format of the repository configuration: its name, namespace, schema, root
 * element name, a list of default converter names and a list of element descriptors.
 * Config.parseXML builds an instance through parseXML from each format element. Config.generateXML
 * first fills in missing converters and elements and then calls generateXML, so this class's
 * output sits inside the metadataFormats section. Both lists start empty and grow only through the
 * add methods.
 */
package hu.brarilor.oai.view;

import hu.brarilor.oai.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Element;

public class ConfigMetaFormat {
    private String name;
    private String namespace;
    private String rootElementName;
    private String schema;
    /**
     * Converter names in insertion order. countDefaultConverters reports zero until one is added,
     * and Config uses that to decide whether to add defaults.
     */
    private List defaultConverter = new Vector();
    /**
     * Element descriptors in insertion order; Config checks countElements for zero before adding
     * defaults.
     */
    private List elements = new Vector();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getRootElementName() {
        return rootElementName;
    }

    public void setRootElementName(String rootElementName) {
        this.rootElementName = rootElementName;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void addDefaultConverter(String converterName) {
        defaultConverter.add(converterName);
    }

    public String getDefaultConverter(int index) {
        return (String)(defaultConverter.get(index));
    }

    public int countDefaultConverters() {
        return defaultConverter.size();
    }

    public Iterator getDefaultConverterIterator() {
        return defaultConverter.iterator();
    }

    public void addElement(ConfigMFElement element) {
        elements.add(element);
    }

    public ConfigMFElement getElement(int index) {
        return (ConfigMFElement)(elements.get(index));
    }

    public int countElements() {
        return elements.size();
    }

    public Iterator getElementIterator() {
        return elements.iterator();
    }

    /**
     * Reads the name attribute and the namespace, schema and rootElementName child texts;
     * elementText gives null for an absent child, so such a field stays null. Each
     * defaultConverter child adds its trimmed text, and each element child adds a descriptor built
     * from its name and namespace attributes, all in document order.
     */
    protected static ConfigMetaFormat parseXML(Element e) {
        ConfigMetaFormat cmf = new ConfigMetaFormat();
        cmf.setName(e.attributeValue("name"));
        cmf.setNamespace(e.elementText("namespace"));
        cmf.setSchema(e.elementText("schema"));
        cmf.setRootElementName(e.elementText("rootElementName"));

        Iterator idc = e.elementIterator("defaultConverter");
        while (idc.hasNext()) {
            cmf.addDefaultConverter(((Element)(idc.next())).getTextTrim());
        }

        Iterator ie = e.elementIterator("element");
        while (ie.hasNext()) {
            Element ee = (Element)(ie.next());
            ConfigMFElement mfe = new ConfigMFElement();
            mfe.setName(ee.attributeValue("name"));
            mfe.setNamespace(ee.attributeValue("namespace"));
            cmf.addElement(mfe);
        }

        return cmf;
    }

    /**
     * Writes one format element. Fields and converters are XML escaped; missing fields and
     * converter entries that are not strings are written empty.
     */
    protected String generateXML() {
        // Indentation of two tabs for format and three for its children matches Config, which
        // writes metadataFormats at one tab.
        StringBuffer out = new StringBuffer();

        String escapedName = StringEscapeUtils.escapeXml(getName());
        out.append("\t\t<format name=\"").append(escapedName).append("\">").append(Config.lineSeparator);

        String escapedSchema = StringEscapeUtils.escapeXml(Utils.nil(getSchema()));
        out.append("\t\t\t<schema>").append(escapedSchema).append("</schema>").append(Config.lineSeparator);

        String escapedNamespace = StringEscapeUtils.escapeXml(Utils.nil(getNamespace()));
        out.append("\t\t\t<namespace>").append(escapedNamespace).append("</namespace>").append(Config.lineSeparator);

        String escapedRootElementName = StringEscapeUtils.escapeXml(Utils.nil(getRootElementName()));
        out.append("\t\t\t<rootElementName>").append(escapedRootElementName).append("</rootElementName>").append(Config.lineSeparator);

        Iterator idc = getDefaultConverterIterator();
        while (idc.hasNext()) {
            Object nextDefaultConverter = idc.next();
            String escapedDefaultConverter = StringEscapeUtils.escapeXml(nextDefaultConverter instanceof String ? (String) nextDefaultConverter : "");

            out.append("\t\t\t<defaultConverter>").append(escapedDefaultConverter).append("</defaultConverter>").append(Config.lineSeparator);
        }

        // Each element is written as an empty tag with its name and namespace as attributes, the
        // same form parseXML reads back.
        Iterator ie = getElementIterator();
        while (ie.hasNext()) {
            ConfigMFElement mfe = (ConfigMFElement)(ie.next());

            String escapedConfigElementName = StringEscapeUtils.escapeXml(Utils.nil(mfe.getName()));
            String escapedConfigElementNamespace = StringEscapeUtils.escapeXml(Utils.nil(mfe.getNamespace()));
            out.append("\t\t\t<element name=\"").append(escapedConfigElementName)
                .append("\" namespace=\"").append(escapedConfigElementNamespace)
                .append("\"/>")
                .append(Config.lineSeparator);
        }
        out.append("\t\t</format>").append(Config.lineSeparator);

        return out.toString();
    }
}

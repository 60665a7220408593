/*
 * Holds repository settings as a flat map of dotted keys, the allowed harvester and manager
 * address lists, and a list of metadata formats, and converts between this model and the
 * repository's XML configuration. parseXML reads a dom4j element and stores each child's text
 * under the key whose #key# placeholder appears in the cfgXmlStart template. generateXML fills
 * those placeholders back from the map, then appends the address lists, the formats and the
 * closing tag. Keys never set render as empty elements. generateXML also adds default converters
 * and elements to formats that have none, so it changes the format objects it writes.
 */
package hu.brarilor.oai.view;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Element;

public class Config {

    /**
     * Used for every line break in the generated XML, here and in ConfigMetaFormat, so the output
     * uses the platform's line ending.
     */
    public static final String lineSeparator = 
        System.getProperty("line.separator");

    /**
     * Opening part of the configuration document. In generateXML each #key# token is replaced by
     * the XML-escaped value of that param. The repository element is left open because generateXML
     * appends the address lists, metadataFormats and the closing tag after it.
     */
    private static final String cfgXmlStart =
    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + lineSeparator +
    "<repository xmlns=\"http://www.ixvirel.hu/oai/repository/config/codexml\">" + lineSeparator +
    "\t<database type=\"#db.type#\">" + lineSeparator +
    "\t\t<class>#db.class#</class>" + lineSeparator +
    "\t\t<url>#db.url#</url>" + lineSeparator +
    "\t\t<username>#db.username#</username>" + lineSeparator +
    "\t\t<password>#db.password#</password>" + lineSeparator +
    "\t</database>" + lineSeparator +
    lineSeparator +
    "\t<settings>" + lineSeparator +
    "\t\t<supportSets>true</supportSets>" + lineSeparator +
    "\t\t<resumptionSize>#sett.res.size#</resumptionSize>" + lineSeparator +
    "\t\t<resumptionExpirationHours>#sett.res.exp#</resumptionExpirationHours>" + lineSeparator +
    "\t\t<cachePath>#sett.cache#</cachePath>" + lineSeparator +
    "\t</settings>" + lineSeparator +
    lineSeparator +
    "\t<identification>" + lineSeparator +
    "\t\t<repositoryName>#id.repositoryName#</repositoryName>" + lineSeparator +
    "\t\t<repositoryId>#id.repositoryId#</repositoryId>" + lineSeparator +
    "\t\t<baseURL>#id.baseURL#</baseURL>" + lineSeparator +
    "\t\t<protocolVersion>#id.protocolVersion#</protocolVersion>" + lineSeparator +
    "\t\t<deletedRecord>#id.deletedRecord#</deletedRecord>" + lineSeparator +
    "\t\t<adminEmail>#id.email#</adminEmail>" + lineSeparator +
    "\t</identification>" + lineSeparator +
    lineSeparator +
    "\t<manager>" + lineSeparator +
    "\t\t<user>#man.user#</user>" + lineSeparator +
    "\t\t<passwordHash>#man.passwordHash#</passwordHash>" + lineSeparator + 
    "\t</manager>" + lineSeparator +
    lineSeparator +
    "\t<modificationReport>" + lineSeparator +
    "\t\t<url>#mod.url#</url>" + lineSeparator +
    "\t\t<identifierParamName>#mod.idParParam#</identifierParamName>" + lineSeparator +
    "\t\t<schemaListParamName>#mod.schemaParName#</schemaListParamName>" + lineSeparator +
    "\t</modificationReport>" + lineSeparator;

    /**
     * Matches a placeholder such as #db.url# and captures db.url; keys may contain only letters,
     * digits and dots.
     */
    private Pattern paramRe = Pattern.compile("#([a-zA-Z0-9\\.]+)#");
    /**
     * Maps param keys to string values; null values are never stored here (see addParam).
     */
    private Map params = new HashMap();
    private List formats = new Vector();
    private List errors = new Vector();
    /**
     * Null means the section was absent or had no ip entries; generateXML skips a null list
     * entirely, while the getters turn it into an empty list.
     */
    private List allowHarvester = null;
    private List allowManager = null;

    /**
     * A missing key yields an empty string, so generateXML writes an empty element instead of
     * failing.
     */
    public String getParam(String key) {
        String rv = (String)(params.get(key));
        return (rv == null ? "" : rv);
    }

    /**
     * Read-only view of the live map, so later addParam calls show through it.
     */
    public Map getParams() {
        return Collections.unmodifiableMap(params);
    }

    /**
     * A null value is ignored and does not remove an existing entry. parseXML relies on this when
     * a child element is missing and elementText returns null.
     */
    public void addParam(String key, String value) {
        if (value != null) params.put(key, value);
    }

    /**
     * Copies each entry through addParam, so null values are skipped; every key and value must be
     * a String for the casts to succeed.
     */
    public void addAllParam(Map params) {
        Iterator i = params.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry)(i.next());
            addParam((String)(e.getKey()), (String)(e.getValue()));
        }
    }

    public void removeParam(String key) {
        params.remove(key);
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this config.
     */
    public void setFormats(List formats) {
        this.formats = new Vector(formats);
    }

    public List getFormats() {
        return Collections.unmodifiableList(formats);
    }

    public ConfigMetaFormat getFormat(int index) {
        return (ConfigMetaFormat)(formats.get(index));
    }

    public void addFormat(ConfigMetaFormat format) {
        formats.add(format);
    }

    /**
     * Iterator over the stored list itself, not a copy; generateXML walks it twice, nested, when
     * building oai_dc elements.
     */
    public Iterator getFormatIterator() {
        return formats.iterator();
    }

    /**
     * Errors are only collected here; within this class they are read back only through
     * getErrorIterator.
     */
    public void addError(String error) {
        errors.add(error);
    }

    public Iterator getErrorIterator() {
        return errors.iterator();
    }

    /**
     * Never returns null: a missing list becomes the immutable empty list.
     */
    public List getAllowHarvester() {
        return allowHarvester == null ? Collections.EMPTY_LIST : allowHarvester;
    }

    /**
     * Stores the caller's list as given, without copying it.
     */
    public void setAllowHarvester(List allowHarvester) {
        this.allowHarvester = allowHarvester;
    }

    public List getAllowManager() {
        return allowManager == null ? Collections.EMPTY_LIST : allowManager;
    }

    /**
     * Splits the string into addresses by the StringList separator rules.
     */
    public void setAllowManagerStr(String allowManagerStr) {
        this.allowManager = new StringList(allowManagerStr);
    }

    public String getAllowHarvesterStr() {
        return allowHarvester == null ? "" : 
            (new StringList(allowHarvester)).join(",");
    }

    public void setAllowHarvesterStr(String allowHarvesterStr) {
        this.allowHarvester = new StringList(allowHarvesterStr);
    }

    public String getAllowManagerStr() {
        return allowManager == null ? "" : (new StringList(allowManager)).join(",");
    }

    public void setAllowManager(List allowManager) {
        this.allowManager = allowManager;
    }

    /**
     * Collects the trimmed text of each ip child. It returns null instead of an empty list, so an
     * empty section is treated like an absent one and generateXML does not write it back.
     */
    private static List parseIpListXML(Element e) {
        List ips = new Vector();
        Iterator i = e.elementIterator("ip");
        while (i.hasNext()) {
            Element e1 = (Element)(i.next());
            ips.add(e1.getTextTrim());
        }

        return ips.size() > 0 ? ips : null;
    }

    /**
     * Each addParam key below must match a placeholder in cfgXmlStart, or the value is read but
     * never written back. A missing section leaves all its keys unset, and so does a missing child
     * element, because addParam ignores null.
     */
    public static Config parseXML(Element e) {
        Config cfg = new Config();

        Element eDatabase = e.element("database");
        if (eDatabase != null) {
            cfg.addParam("db.type", eDatabase.attributeValue("type"));
            cfg.addParam("db.class", eDatabase.elementText("class"));
            cfg.addParam("db.url", eDatabase.elementText("url"));
            cfg.addParam("db.username", 
                eDatabase.elementText("username"));
            cfg.addParam("db.password",
                eDatabase.elementText("password"));
        }

        Element eSettings = e.element("settings");
        if (eSettings != null) {
            cfg.addParam("sett.res.size", eSettings.elementText("resumptionSize"));
            cfg.addParam("sett.res.exp", 
                eSettings.elementText("resumptionExpirationHours"));
            cfg.addParam("sett.cache", eSettings.elementText("cachePath"));
        }

        Element eIdentification = e.element("identification");
        if (eIdentification != null) {
            cfg.addParam("id.repositoryName", eIdentification.elementText("repositoryName"));
            cfg.addParam("id.repositoryId", eIdentification.elementText("repositoryId"));
            cfg.addParam("id.baseURL", eIdentification.elementText("baseURL"));
            cfg.addParam("id.protocolVersion", eIdentification.elementText("protocolVersion"));
            cfg.addParam("id.deletedRecord", eIdentification.elementText("deletedRecord"));
            cfg.addParam("id.email", eIdentification.elementText("adminEmail"));
        }

        Element eManager = e.element("manager");
        if (eManager != null) {
            cfg.addParam("man.user", eManager.elementText("user"));
            cfg.addParam("man.passwordHash", eManager.elementText("passwordHash"));
        } 

        Element eModify = e.element("modificationReport");
        if (eModify != null) {
            cfg.addParam("mod.url", eModify.elementText("url"));
            cfg.addParam("mod.idParParam", eModify.elementText("identifierParamName"));
            cfg.addParam("mod.schemaParName", eModify.elementText("schemaListParamName"));
        }

        // Formats keep document order, and generateXML writes them in that order.
        Element eMetadataFormats = e.element("metadataFormats");
        if (eMetadataFormats != null) {
            Iterator i = eMetadataFormats.elementIterator("format");
            while (i.hasNext()) {
                cfg.addFormat(ConfigMetaFormat.parseXML((Element)(i.next())));
            }
        }

        Element eAllowHarvester = e.element("allowHarvesterConnect");
        if (eAllowHarvester != null) {
            cfg.allowHarvester = parseIpListXML(eAllowHarvester);
        }

        Element eAllowManager = e.element("allowManagerConnect");
        if (eAllowManager != null) {
            cfg.allowManager = parseIpListXML(eAllowManager);
        }

        return cfg;
    }

    /**
     * For an empty list nothing is written, not even the wrapper tags. Each address is
     * XML-escaped.
     */
    private static void generateIpList(StringBuffer out, String tagName, List ips) {
        if (ips.size() > 0) {
            out.append("\t<").append(tagName).append('>').append(lineSeparator);
            Iterator i = ips.iterator();
            while (i.hasNext()) {
                String ip = (String)(i.next());
                String escapedIp = 
                    StringEscapeUtils.escapeXml(ip);
                out.append("\t\t<ip>").append(escapedIp).append("</ip>")
                    .append(lineSeparator);
            }
            out.append("\t</").append(tagName).append('>').append(lineSeparator);
        }
    }

    /**
     * Writes the filled template, then the address sections, then metadataFormats and the closing
     * repository tag. Formats lacking converters or elements get defaults added in place, so a
     * second call sees those defaults as configured values.
     */
    public String generateXML() {
        StringBuffer out = new StringBuffer();

        // appendReplacement copies the text before each match plus the escaped value.
        // quoteReplacement keeps any $ or \ in a value from being read as a group reference. For
        // #db.url# with db.url set to a&b, the output gets a&amp;b.
        Matcher m = paramRe.matcher(cfgXmlStart);
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(
                StringEscapeUtils.escapeXml(getParam(m.group(1)))));
        }
        // Copies the template text after the last placeholder.
        m.appendTail(out);
        out.append(lineSeparator);

        if (allowHarvester != null) {
            generateIpList(out, "allowHarvesterConnect", allowHarvester);
            out.append(lineSeparator);
        }

        if (allowManager != null) {
            generateIpList(out, "allowManagerConnect", allowManager);
            out.append(lineSeparator);
        }

        out.append("\t<metadataFormats>").append(lineSeparator);
        Iterator i = getFormatIterator();
        while (i.hasNext()) {
            ConfigMetaFormat cmf = (ConfigMetaFormat)(i.next());

            // For the oai_dc format, two converter names are added if it has none. If it has no
            // elements, one element is added for each other format, named after that format's root
            // element and namespace, so with formats A and B besides oai_dc it gets two elements.
            if ("http://www.openarchives.org/OAI/2.0/oai_dc/".equals(
                    cmf.getNamespace())) {
                if (cmf.countDefaultConverters() == 0) {
                    cmf.addDefaultConverter(
                        "hu.ixvirel.oai.server.base.BaseDCConverter");
                    cmf.addDefaultConverter(
                        "hu.ixvirel.oai.server.base.QDC2DCConverter");
                }

                if (cmf.countElements() == 0) {
                    Iterator i2 = getFormatIterator();
                    while (i2.hasNext()) {
                        ConfigMetaFormat cmf2 = 
                            (ConfigMetaFormat)(i2.next());
                        if (! "http://www.openarchives.org/OAI/2.0/oai_dc/".equals(
                                cmf2.getNamespace())) {
                            ConfigMFElement cmfe = new ConfigMFElement();
                            cmfe.setName(cmf2.getRootElementName());
                            cmfe.setNamespace(cmf2.getNamespace());
                            cmf.addElement(cmfe);
                        }
                    }
                }
            } else {
                // Any other format gets one default converter if it has none and, if it has no
                // elements, a single element for its own root element and namespace.
                if (cmf.countDefaultConverters() == 0)
                    cmf.addDefaultConverter(
                        "hu.ixvirel.oai.server.base.BaseDCConverter");
                if (cmf.countElements() == 0) {
                    ConfigMFElement cmfe = new ConfigMFElement();
                    cmfe.setName(cmf.getRootElementName());
                    cmfe.setNamespace(cmf.getNamespace());
                    cmf.addElement(cmfe);
                }
            }

            // Each format is written only after its defaults are filled in.
            out.append(cmf.generateXML()).append(lineSeparator);
        }
        out.append("\t</metadataFormats>").append(lineSeparator);

        out.append("</repository>").append(lineSeparator);

        return out.toString();
    }

    /**
     * Fixed-size, read-only list of trimmed strings, built from a collection or by splitting a
     * string, with join for the reverse direction.
     */
    private static class StringList extends AbstractList {
        private String[] items;
        /**
         * Any run of commas, semicolons, pipes or whitespace separates items, so "a, b;c" splits
         * into a, b and c.
         */
        private static final Pattern splitRe = 
            Pattern.compile("[,;|\\s]+");

        /**
         * Stores each element's trimmed toString, in iteration order.
         */
        public StringList(Collection c) {
            items = new String[c.size()];
            int i = 0;
            Iterator it = c.iterator();
            while (it.hasNext()) {
                items[i++] = it.next().toString().trim();
            }
        }

        /**
         * Null or blank input gives an empty list. Pattern.split drops trailing empty strings, so
         * a trailing separator adds no item.
         */
        public StringList(String itemList) {
            if (itemList == null || itemList.trim().equals("")) {
                items = new String[0];
            } else {
                items = splitRe.split(itemList);
                for (int i = 0; i < items.length; ++i) {
                    items[i] = items[i].trim();
                }
            }
        }
        
        public Object get(int idx) {
            return items[idx];
        }

        public int size() {
            return items.length;
        }

        /**
         * Returns the items separated by sep, with no separator at either end; an empty list gives
         * an empty string.
         */
        public String join(String sep) {
            StringBuffer out = new StringBuffer();
            int max = items.length;
            if (max > 0) {
                out.append(items[0]);
                for (int i = 1; i < max; ++i) {
                    out.append(sep).append(items[i]);
                }
            }

            return out.toString();
        }
    }
}

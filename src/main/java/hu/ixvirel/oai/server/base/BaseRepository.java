/*
 * Implements the repository behind the OAI request handling. The constructor reads an XML
 * configuration into identification data, metadata formats keyed by prefix, paging settings and an
 * optional IP allow list, then builds the configured data provider by reflection. For each list
 * request, a new ResumeObject is created, the provider fills it, and its first page is returned.
 * When a resumption token comes back, the object is stored in a shared synchronized map so later
 * requests carrying that token get the following pages. A daemon timer task scans the map every
 * minute, drops expired tokens and releases them on their objects.
 */
package hu.ixvirel.oai.server.base;

import hu.ixvirel.oai.server.api.Identification;
import hu.ixvirel.oai.server.api.IdentifierList;
import hu.ixvirel.oai.server.api.MetadataFormat;
import hu.ixvirel.oai.server.api.MetadataFormatList;
import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.api.Record;
import hu.ixvirel.oai.server.api.RecordHeader;
import hu.ixvirel.oai.server.api.RecordList;
import hu.ixvirel.oai.server.api.Repository;
import hu.ixvirel.oai.server.api.ResumptionToken;
import hu.ixvirel.oai.server.api.SetList;
import hu.ixvirel.oai.server.impl.IdentificationImpl;
import hu.ixvirel.oai.server.impl.IdentifierListImpl;
import hu.ixvirel.oai.server.impl.MetadataFormatListImpl;
import hu.ixvirel.oai.server.impl.RecordListImpl;
import hu.ixvirel.oai.server.impl.SetListImpl;
import hu.ixvirel.oai.server.servlets.DefaultIdentifierConverter;
import hu.ixvirel.oai.server.servlets.IdentifierConverter;
import hu.ixvirel.oai.server.servlets.ResponseTools;

import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The {@link Repository} implementation built on {@link RepositoryDataProvider}.
 *
 */
public class BaseRepository implements Repository {

    private static final Logger log = Logger.getLogger(BaseRepository.class);
    /**
     * Environment property key for servlet context.
     */
    public static final String ENVIRONMENT_SERVLET_CONTEXT = "servletContext";

    /**
     * Page size handed to each ResumeObject; 0, the default, makes every request that carries a
     * resumption token fail with badResumptionToken.
     */
    private int resumptionSize;

    /**
     * Lifetime of a token in hours, default 2, passed to each ResumeObject, which decides when a
     * token counts as expired.
     */
    private double resumptionExpirationHours;

    /**
     * Maps a token identifier to the ResumeObject that can serve it; several identifiers may point
     * to the same object. A synchronized map, on which the expiry task locks while it scans it.
     */
    private Map resumptionMap;

    /**
     * Runs the expiry task until shutdown.
     */
    private Timer timer;

    /**
     * Directory handed to each ResumeObject, default the current directory.
     */
    private String cachePath;

    private IdentificationImpl identification;

    /**
     * Configured formats keyed by metadata prefix; a repeated prefix in the config replaces the
     * earlier format.
     */
    private HashMap metadataFormats;

    private MetadataFormatListImpl metadataFormatList;

    private RepositoryDataProvider dataProvider;

    /**
     * Passed unchanged to the data provider's constructor, so it must be set before loadParameters
     * runs.
     */
    private Map environment;

    /**
     * Null means any address may connect; otherwise it holds trimmed addresses compared by exact
     * string match.
     */
    private Set allowedIPs;

    private IdentifierConverter identifierConverter;

    /**
     * Create a constructor with configuration parameters and the environment properties.
     *
     * @param config config element
     * @param environment environment properties
     */
    public BaseRepository(Element config, Map environment) {
        this.environment = environment;
        // Runs before the map and timer exist; any configuration or provider failure ends
        // construction here with an IllegalStateException.
        loadParameters(config);
        this.resumptionMap = Collections.synchronizedMap(new HashMap());
        timer = new Timer(true);
        // Starts with no delay and repeats every 60000 ms; the timer thread is a daemon, so it
        // does not keep the JVM running on its own.
        timer.schedule(new ExpireCheckClass(resumptionMap), 0, 60000);
    }

    private void loadIdentificationConfig(Element e) throws OaiServerException {
        String repositoryName = BaseUtilities.getElementText(e, "repositoryName", null);
        String repositoryId = BaseUtilities.getElementText(e, "repositoryId", null);
        String baseURL = BaseUtilities.getElementText(e, "baseURL", null);
        String protocolVersion = BaseUtilities.getElementText(e, "protocolVersion", null);
        // Every value except deletedRecord is required: a missing element throws
        // IllegalStateException with its path, and at least one adminEmail is needed.
        String deletedRecord = BaseUtilities.getElementText(e, "deletedRecord", "transient");
        List emails = BaseUtilities.getElementList(e, "adminEmail", 1);
        List<String> adminEmails = new LinkedList<String>();
        for (Iterator i = emails.iterator(); i.hasNext();) {
            Element email = (Element) i.next();
            adminEmails.add(email.getText());
        }
        List descriptionElements = BaseUtilities.getElementList(e, "description", 0);
        List descriptions = new LinkedList();
        for (Iterator i = descriptionElements.iterator(); i.hasNext();) {
            Element desc = (Element) i.next();
            List elements = desc.elements();
            // A description wrapper must hold exactly one child element, and that child, not the
            // wrapper, becomes the description.
            if (elements.size() != 1) {
                throw new IllegalStateException("Must be one element under description element.");
            }
            descriptions.add(elements.get(0));
        }

        // The converter is built from repositoryId here, so the generated description below always
        // uses this converter, even if setIdentifierConverter later replaces it.
        this.identifierConverter = new DefaultIdentifierConverter(repositoryId);
        // Builds the oai-identifier description from the converter's scheme, repository id and
        // delimiter, and appends it after any configured descriptions.
        Element oaiIdentify = DocumentFactory.getInstance().createElement(new QName("oai-identifier", new Namespace("", "http://www.openarchives.org/OAI/2.0/oai-identifier")));
        oaiIdentify.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        Namespace xsiNamespace = oaiIdentify.getNamespaceForPrefix("xsi");
        oaiIdentify.addAttribute(new QName("schemaLocation", xsiNamespace), "http://www.openarchives.org/OAI/2.0/oai-identifier http://www.openarchives.org/OAI/2.0/oai-identifier.xsd");
        oaiIdentify.addElement("scheme").setText(getIdentifierConverter().getScheme());
        oaiIdentify.addElement("repositoryIdentifier").setText(getIdentifierConverter().getRepositoryId());
        oaiIdentify.addElement("delimiter").setText(getIdentifierConverter().getDelimiter());
        // The sample shows how local identifier "1" is encoded into a full identifier.
        oaiIdentify.addElement("sampleIdentifier").setText(getIdentifierConverter().encode("1"));
        descriptions.add(oaiIdentify);

        this.identification = new IdentificationImpl(repositoryName, repositoryId, deletedRecord, baseURL, protocolVersion, adminEmails, descriptions);
    }

    private List createConverterClass(List converterElements) {
        // Returning null rather than an empty list lets ConverterMetadataFormat fall back to its
        // default converters.
        if (converterElements == null || converterElements.isEmpty()) {
            return null;
        } else {
            try {
                List ret = new LinkedList();
                for (Iterator i = converterElements.iterator(); i.hasNext();) {
                    Element e = (Element) i.next();
                    // Each element's text is a class name whose class needs a public no-argument
                    // constructor.
                    Class clazz = Class.forName(e.getText());
                    Constructor constructor = clazz.getConstructor(new Class[]{});
                    ret.add(constructor.newInstance(new Object[]{}));
                }
                return ret;
            } catch (Exception ex) {
                // Any loading, lookup or constructor failure ends up here, and the original
                // exception is not kept as cause.
                throw new IllegalArgumentException("Cannot instantiate Dublin Core converter object for metadata format.");
            }
        }
    }

    private void loadMetadataFormatConfig(Element e) {
        List formatElements = BaseUtilities.getElementList(e, "format", 1);
        this.metadataFormats = new HashMap();
        for (Iterator i = formatElements.iterator(); i.hasNext();) {
            Element format = (Element) i.next();
            String prefix = BaseUtilities.getAttributeText(format, "name", null);
            String schema = BaseUtilities.getElementText(format, "schema", null);
            String namespace = BaseUtilities.getElementText(format, "namespace", null);
            // An empty or missing rootElementName is stored as null.
            String rootElementName = BaseUtilities.getElementText(format, "rootElementName", "");
            if (rootElementName.length() == 0) {
                rootElementName = null;
            }
            Date lastModified;
            try {
                // Without a lastModified element, the identification's earliest datestamp is
                // formatted and parsed back, which needs loadIdentificationConfig to have run
                // first.
                lastModified = ResponseTools.parseResponseDate(BaseUtilities.getElementText(format, "lastModified", ResponseTools.formatResponseDate(this.identification.getEarliestDatestamp())));
            } catch (ParseException ex) {
                throw new IllegalStateException("Invalid date format in MetadataFormats");
            }
            // No defaultConverter elements give null, so the format uses a pass-through converter
            // that returns the element unchanged.
            List defaultInstances = createConverterClass(BaseUtilities.getElementList(format, "defaultConverter", 0));
            ConverterMetadataFormat metadataFormat =
                    new ConverterMetadataFormat(prefix, schema, namespace, rootElementName, defaultInstances, lastModified);
            // Each format needs at least one element entry; an entry with no converter elements
            // receives the format's default converters through addConverter.
            List elements = BaseUtilities.getElementList(format, "element", 1);
            for (Iterator j = elements.iterator(); j.hasNext();) {
                Element element = (Element) j.next();
                String elName = BaseUtilities.getAttributeText(element, "name", null);
                String elNamespace = BaseUtilities.getAttributeText(element, "namespace", null);
                List converters = createConverterClass(BaseUtilities.getElementList(element, "converter", 0));
                metadataFormat.addConverter(elName, elNamespace, converters);
            }
            metadataFormats.put(prefix, metadataFormat);
        }
        try {
            // Any exception from building the list is rethrown as IllegalStateException.
            this.metadataFormatList = new MetadataFormatListImpl(this.metadataFormats.values());
        } catch (Exception ex) {
            throw new IllegalStateException("No metadata formats specified in config xml.");
        }

    }

    private void loadSettingsConfig(Element mainElement) {
        // A non-numeric value throws NumberFormatException, which loadParameters wraps.
        this.resumptionSize = Integer.parseInt(BaseUtilities.getElementText(mainElement, "resumptionSize", "0"));
        this.resumptionExpirationHours = Double.parseDouble(BaseUtilities.getElementText(mainElement, "resumptionExpirationHours", "2"));
        this.cachePath = BaseUtilities.getElementText(mainElement, "cachePath", ".");
    }

    private void loadAllowedIPs(Element element) {
        // No allowHarvesterConnect element leaves allowedIPs null, which admits every address.
        if (element == null) {
            return;
        }

        // Reading allowed IPs
        Set ips = new HashSet<String>();
        for (Iterator i = element.elementIterator("ip"); i.hasNext();) {
            Element e = (Element) i.next();
            ips.add(e.getTextTrim());
        }
        // An element with no ip children also yields null, so an empty list admits everyone
        // instead of no one.
        if (ips.size() > 0) {
            this.allowedIPs = ips;
        } else {
            this.allowedIPs = null;
        }
    }

    private void loadParameters(Element config) {
        try {
            // Order matters: formats read the identification's earliest datestamp, and the
            // provider is created last. Every failure in this block, not only the provider's, is
            // rethrown with the provider message and the original exception as cause.
            loadIdentificationConfig(BaseUtilities.getMainElement(config, "identification"));
            loadMetadataFormatConfig(BaseUtilities.getMainElement(config, "metadataFormats"));
            loadSettingsConfig(BaseUtilities.getMainElement(config, "settings"));
            loadAllowedIPs(config.element("allowHarvesterConnect"));
            // Opens the data provider.
            Element db = BaseUtilities.getMainElement(config, "database");
            String providerClassName = BaseUtilities.getAttributeText(db, "type", null);
            Class providerClass = Class.forName(providerClassName);
            // The provider class, named by the type attribute, needs a public constructor taking
            // the database element and the environment map.
            Constructor c = providerClass.getConstructor(new Class[]{Element.class, Map.class});
            dataProvider = (RepositoryDataProvider) c.newInstance(new Object[]{db, environment});
        } catch (Exception e) {
            throw new IllegalStateException("Could not create data provider; " + e.getClass().getName() + ": " + e.getMessage(), e);
        }
    }

    public boolean isAllowedIp(String ip) {
        return allowedIPs == null || allowedIPs.contains(ip);
    }

    public Identification identify() {
        return this.identification;
    }

    protected void checkSupportSets() throws OaiServerException {
        // Every set operation, and any list request with a set filter, goes through this check.
        if (!this.dataProvider.isSetsSupported()) {
            throw new OaiServerException(OaiServerException.NO_SET_HIERARCHY, "Sets are not supported.");
        }
    }

    public SetList listSets(String resumptionToken) throws OaiServerException {
        checkSupportSets();
        // Only a token whose stored object holds set elements is accepted here.
        ResumptionSubList resList = doResumption(resumptionToken, hu.ixvirel.oai.server.api.Set.class);
        return new SetListImpl(resList.list, resList.token);
    }

    public SetList listSets() throws OaiServerException {
        checkSupportSets();
        ResumeObject resObj = createResumeObject();
        // The provider puts every set into the ResumeObject; paging is then done by doResumption.
        this.dataProvider.collectSets(resObj);
        ResumptionSubList resList = doResumption(resObj);
        return new SetListImpl(resList.list, resList.token);
    }

    public MetadataFormatList getMetadataFormatList() {
        return metadataFormatList;
    }

    /**
     * Selects the formats able to disseminate a record whose root element has this name, for
     * example a record rooted at "dc" in namespace N matches a format that registered "dc" with N.
     * Null parts are compared as empty strings.
     */
    protected MetadataFormatList getMetadataFormatList(QName name) throws OaiServerException {
        String root = name.getName();
        String namespace = name.getNamespaceURI();
        if (root == null) {
            root = "";
        }
        if (namespace == null) {
            namespace = "";
        }

        List ret = new ArrayList();
        MetadataFormatList list = getMetadataFormatList();
        for (Iterator i = list.iterator(); i.hasNext();) {
            MetadataFormat format = (MetadataFormat) i.next();
            // Only converter formats know their accepted root elements; any other format is never
            // listed.
            if (!(format instanceof ConverterMetadataFormat)) {
                continue;
            }
            for (Iterator j = ((ConverterMetadataFormat) format).getAvailableElements().iterator(); j.hasNext();) {
                QName element = (QName) j.next();
                if (root.equals(element.getName()) && namespace.equals(element.getNamespaceURI())) {
                    ret.add(format);
                    // Stops at the first matching element so each format is added at most once.
                    break;
                }
            }
        }

        return new MetadataFormatListImpl(ret);
    }

    /**
     * Carries one page of results and the token for the next page, null when none follows.
     */
    private class ResumptionSubList {

        List list = null;
        ResumptionToken token = null;
    }

    /**
     * A fresh object per list request, so pages of different harvests never mix.
     */
    private ResumeObject createResumeObject() throws OaiServerException {
        return new ResumeObject(resumptionSize, resumptionExpirationHours, cachePath);
    }

    private ResumptionSubList doResumption(ResumeObject resObj) throws OaiServerException {
        ResumptionSubList ret = new ResumptionSubList();
        List list = resObj.getFirstList();
        ResumptionToken token = resObj.getNextToken();
        // A null token means the whole result fit in the first response, so nothing is stored and
        // the object can be discarded.
        if (token != null) {
            resumptionMap.put(token.getIdentifier(), resObj);
        }
        ret.token = token;
        ret.list = list;
        return ret;
    }

    /**
     * Returns null for unknown or expired tokens, and also when the stored elements are not of the
     * requested type, so a token issued by one list verb cannot be replayed on a different one
     * unless the element classes are compatible.
     */
    private ResumeObject getResumeObject(String token, Class elementClass) {
        ResumeObject ret = (ResumeObject) resumptionMap.get(token);
        if (ret != null) {
            if (elementClass.isAssignableFrom(ret.getElementClass())) {
                return ret;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    private ResumptionSubList doResumption(String token, Class requestedClass) throws OaiServerException {
        // Checked first, so with paging disabled every token is rejected without a map lookup.
        if (resumptionSize == 0) {
            throw new OaiServerException(OaiServerException.BAD_RESUMPTION_TOKEN, "Repository does not support resumption tokens.");
        }

        ResumptionSubList ret = new ResumptionSubList();
        ResumeObject resObj = getResumeObject(token, requestedClass);
        if (resObj == null) {
            throw new OaiServerException(OaiServerException.BAD_RESUMPTION_TOKEN, "Invalid resumption token.");
        }
        // The page is fetched before asking for the next token, since the next token depends on
        // the position just reached.
        ret.list = resObj.getList(token);
        ret.token = resObj.getNextToken();

        // After each page the object may report a token to register and one to retire; registering
        // lets the new identifier find the same object.
        ResumptionToken addToken = resObj.getAddToken();
        if (addToken != null && addToken.getIdentifier() != null) {
            resumptionMap.put(addToken.getIdentifier(), resObj);
        }

        ResumptionToken deleteToken = resObj.getDeleteToken();
        if (deleteToken != null) {
            String tokenIdentifier = deleteToken.getIdentifier();
            // The retired identifier is removed from the map and released, so a later request with
            // it fails as an invalid token.
            resumptionMap.remove(tokenIdentifier);
            resObj.releaseToken(tokenIdentifier);
        }
        return ret;
    }

    public RecordList listRecords(Date from, Date to, String metadataPrefix, String set) throws OaiServerException {
        // Validates the set filter before any provider work; an unknown prefix also fails inside
        // getMetadataFormat before the provider is called.
        checkSetSpec(set);
        ResumeObject resObj = createResumeObject();
        // The final true asks the provider for full records, while listIdentifiers passes false
        // for the same query.
        this.dataProvider.collectRecords(from, to, getMetadataFormat(metadataPrefix), set, resObj, true);
        ResumptionSubList resList = doResumption(resObj);
        return new RecordListImpl(resList.list, resList.token);
    }

    public RecordList listRecords(String resumptionToken) throws OaiServerException {
        ResumptionSubList resList = doResumption(resumptionToken, Record.class);
        return new RecordListImpl(resList.list, resList.token);
    }

    public IdentifierList listIdentifiers(Date from, Date to, String metadataPrefix, String set) throws OaiServerException {
        log.debug("listIdentifiers() dataProvider: " + dataProvider);
        checkSetSpec(set);
        ResumeObject resObj = createResumeObject();
        this.dataProvider.collectRecords(from, to, getMetadataFormat(metadataPrefix), set, resObj, false);
        ResumptionSubList resList = doResumption(resObj);
        return new IdentifierListImpl(resList.list, resList.token);
    }
    
    public IdentifierList listIdentifiers(String resumptionToken) throws OaiServerException {
        ResumptionSubList resList = doResumption(resumptionToken, RecordHeader.class);
        return new IdentifierListImpl(resList.list, resList.token);
    }

    private void checkSetSpec(String setSpec) throws OaiServerException {
        if (setSpec == null) {
            return;
        }
        checkSupportSets();
        // Space and tab are the only characters rejected here.
        if (setSpec.indexOf(" ") >= 0 || setSpec.indexOf("\t") >= 0) {
            throw new OaiServerException(OaiServerException.BAD_ARGUMENT, "Setspec contains invalid character.");
        }
        if (setSpec.startsWith(":")) {
            throw new OaiServerException(OaiServerException.BAD_ARGUMENT, "Invalid setSpec argument (empty set name).");
        }
        // Checks that no colon-separated segment is empty. For "a::b" the first colon is at 1 and
        // the next at 2, a gap of 1, so it throws; for "a:" the next colon is missing, pos2
        // becomes length 2, the gap is again 1, so a trailing colon throws too; "a:b" gives gap 2
        // and passes.
        int pos1 = -1;
        int pos2 = setSpec.indexOf(":");
        while (pos2 >= 0 && pos2 < setSpec.length()) {
            pos1 = pos2;
            pos2 = setSpec.indexOf(":", pos2 + 1);
            // indexOf searches from pos2 + 1, so it cannot return 0 here; this branch handles -1,
            // the last segment, by measuring up to the string end, which also ends the loop.
            if (pos2 <= 0) {
                pos2 = setSpec.length();
            }

            if (pos2 - pos1 < 2) {
                throw new OaiServerException(OaiServerException.BAD_ARGUMENT, "Invalid setSpec argument (empty set name).");
            }
        }
    }

    public MetadataFormatList listMetadataFormats(String identifier) throws OaiServerException {
        if (identifier != null) {
            // The provider maps the identifier to the QName of the record's root element, and only
            // formats accepting that root are returned.
            return getMetadataFormatList(this.dataProvider.getQName(identifier));
        } else {
            return getMetadataFormatList();
        }
    }

    public ConverterMetadataFormat getMetadataFormat(String prefix) throws OaiServerException {
        ConverterMetadataFormat ret = (ConverterMetadataFormat) metadataFormats.get(prefix);
        // An unknown prefix gives cannotDisseminateFormat, which is what listRecords,
        // listIdentifiers and getRecord report for it.
        if (ret == null) {
            throw new OaiServerException(OaiServerException.CANNOT_DISSEMINATE_FORMAT, "Illegal metadata prefix \"" + prefix + "\".");
        }
        return ret;
    }

    /**
     * The provider reference is cleared, so any later call that uses it throws
     * NullPointerException. The expiry timer stops.
     */
    public void shutdown() {
        timer.cancel();
        // Close is called before the reference is cleared, so calling shutdown a second time
        // throws NullPointerException here.
        this.dataProvider.close();
        this.dataProvider = null;
    }

    /**
     * Expiry scan run by the timer; it works on the same synchronized map as request threads.
     */
    private static class ExpireCheckClass extends TimerTask {

        private Map checkMap;
        private List expiredTokens;

        private ExpireCheckClass(Map checkMap) {
            this.checkMap = checkMap;
            this.expiredTokens = new ArrayList();
        }

        public void run() {
            // Holding the map's own lock makes puts and removes from request threads wait until
            // the scan ends, and it guards the iteration over the values view.
            synchronized (checkMap) {
                expiredTokens.clear();
                // Identifiers are collected first and removed afterwards, because removing entries
                // while iterating the values view would break the iterator. Each object reports at
                // most one expired token per call, and an object stored under several keys is
                // asked once per key.
                for (Iterator iter = checkMap.values().iterator(); iter.hasNext();) {
                    ResumeObject resumeObject = (ResumeObject) iter.next();
                    ResumptionToken token = resumeObject.getExpiredToken();
                    if (token != null) {
                        expiredTokens.add(token.getIdentifier());
                    }
                }

                for (Iterator iter = expiredTokens.iterator(); iter.hasNext();) {
                    String token = (String) iter.next();
                    ResumeObject resumeObject = (ResumeObject) checkMap.remove(token);
                    // Null means the identifier was already removed, for example when several keys
                    // point to the same object and report the same token, so each token is
                    // released only once.
                    if (resumeObject == null) {
                        continue;
                    }
                    resumeObject.releaseToken(token);
                }
            }
        }
    }

    public Record getRecord(String identifier, String metadataPrefix) throws OaiServerException {
        // The prefix is resolved first, so an unknown one fails before the provider is asked for
        // the record.
        return this.dataProvider.getRecord(identifier, getMetadataFormat(metadataPrefix));
    }

    public IdentifierConverter getIdentifierConverter() {
        return identifierConverter;
    }

    /**
     * Only later users of getIdentifierConverter see the new converter; the oai-identifier
     * description in the identification keeps the values built in the constructor.
     */
    public void setIdentifierConverter(IdentifierConverter identifierConverter) {
        this.identifierConverter = identifierConverter;
    }

}

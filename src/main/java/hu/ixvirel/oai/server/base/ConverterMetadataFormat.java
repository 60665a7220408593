package hu.ixvirel.oai.server.base;

import hu.ixvirel.oai.server.api.MetadataFormat;
import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.impl.MetadataFormatImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Metadata format that converts records with {@link DublinCoreConverter} objects.
 *
 */
public class ConverterMetadataFormat extends MetadataFormatImpl implements DublinCoreConverter {

    private List defaultConverters;
    /**
     * Converter chains, keyed by the root element QName they accept.
     */
    private Map acceptMetadatas = new HashMap();
    private Date lastModified;

    /**
     * Identity converter, used when a format names no default converters.
     */
    private static class EmptyConverter implements DublinCoreConverter {

        public Element convert(Element element, MetadataFormat format) throws OaiServerException {
            return element;
        }
    }

    /**
     * Creates the metadata format with the specified default converters.
     * @param prefix metadata prefix
     * @param schema XML schema URL
     * @param namespace default namespace
     * @param rootElementName name of the root element
     * @param defaultConverters list of default converter classes
     * @param lastModified date of last modification
     */
    public ConverterMetadataFormat(String prefix, String schema, String namespace, String rootElementName, List defaultConverters, Date lastModified) {
        super(prefix, schema, namespace, rootElementName);
        this.defaultConverters = defaultConverters;
        this.lastModified = lastModified;
        if (this.defaultConverters == null) {
            this.defaultConverters = Collections.singletonList(new EmptyConverter());
        }
    }

    /**
     * Calls all converter objects to for the element to be converted.
     * @param element XML element to be converted
     * @param format used metadata format
     * @return
     * @throws OaiServerException
     */
    public Element convert(Element element, MetadataFormat format) throws OaiServerException {
        // An element whose QName this format does not accept gives cannotDisseminateFormat. Each
        // converter receives the previous one's output.
        List converters = (List) acceptMetadatas.get(element.getQName());
        if (converters == null) {
            throw new OaiServerException(OaiServerException.CANNOT_DISSEMINATE_FORMAT, "This record has no format with this prefix: " + getMetadataPrefix());
        } else {
            for (Iterator i = converters.iterator(); i.hasNext();) {
                DublinCoreConverter conv = (DublinCoreConverter) i.next();
                element = conv.convert(element, format);
            }
        }
        return element;
    }

    /**
     * Return possible QNames to which this metadata format applies.
     * @return possible QNames to which this metadata format applies
     */
    public Collection getAvailableElements() {
        // Live view of the map keys, so later addConverter calls show up in it.
        return acceptMetadatas.keySet();
    }

    /**
     * Add a converter class to the metadataformat.
     *
     * @param name the name of the supported root element
     * @param namespace the namespace of the supported root element
     * @param converters if it's null that the default converters are use
     */
    public void addConverter(String name, String namespace, List converters) {
        if (converters == null) {
            converters = defaultConverters;
        }
        // The key uses an empty prefix. dom4j QName equality compares name and namespace URI, so
        // lookups match whatever prefix the record uses.
        QName key = new QName(name, new Namespace("", namespace));
        List convs = (List) acceptMetadatas.get(key);
        if (convs == null) {
            convs = new LinkedList();
            acceptMetadatas.put(key, convs);
        }
        // Repeated calls for the same QName append to its chain rather than replace it. The
        // elements are copied into the chain's own list, so the default list itself is never
        // modified.
        convs.addAll(converters);
    }

    public Date getLastModified() {
        return lastModified;
    }
}

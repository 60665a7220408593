/*
 * Turns qualified Dublin Core into simple Dublin Core in place. The root keeps its namespace but
 * is renamed dc and declares the dc namespace. Each direct child moves into that namespace and
 * loses all its attributes.
 */
package hu.ixvirel.oai.server.base;

import hu.ixvirel.oai.server.api.MetadataFormat;
import hu.ixvirel.oai.server.api.OaiServerException;

import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class QDC2DCConverter implements DublinCoreConverter {
	private Namespace nsDc = new Namespace("dc", "http://purl.org/dc/elements/1.1/");

	public Element convert(Element element, MetadataFormat format) throws OaiServerException {
		// set root element
		element.setQName(new QName("dc", element.getNamespace()));
		// add namespace
		element.add(nsDc);
		// change tags
		Iterator i = element.elementIterator();
		// Only direct children change; deeper elements keep their names and attributes.
		while(i.hasNext()) {
			Element e = (Element)i.next();
			e.setQName(new QName(e.getName(), nsDc));
			e.attributes().clear();
		}
		return element;
	}
}

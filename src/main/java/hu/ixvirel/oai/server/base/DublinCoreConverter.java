/*
 * Turns a Dublin Core element into the form a metadata format needs; both converters here change
 * the passed element and return it.
 */
package hu.ixvirel.oai.server.base;

import hu.ixvirel.oai.server.api.MetadataFormat;
import hu.ixvirel.oai.server.api.OaiServerException;

import org.dom4j.Element;

public interface DublinCoreConverter {
	Element convert(Element dc, MetadataFormat mf) throws OaiServerException;
}

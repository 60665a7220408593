/*
 * Rewrites a metadata element in place to fit a MetadataFormat. It strips existing namespace
 * declarations and attributes, moves the root and its direct children into the format's namespace,
 * and adds an xsi:schemaLocation attribute pairing the namespace URI with the schema location.
 */
package hu.ixvirel.oai.server.base;

import hu.ixvirel.oai.server.api.MetadataFormat;
import hu.ixvirel.oai.server.api.OaiServerException;

import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 Base implementation of dc metadata converter.
 */
public class
BaseDCConverter
implements DublinCoreConverter
{
  /**
   Namespace (xsi)
   */
  private Namespace nsXsi = new Namespace(
    "xsi", "http://www.w3.org/2001/XMLSchema-instance");


  public Element
  convert(Element element, MetadataFormat format) throws OaiServerException
  {
    // Clearing first keeps old declarations and attributes from surviving beside the new ones.
    element.declaredNamespaces().clear();
    element.attributes().clear();
    Namespace ns = new Namespace(
      format.getMetadataPrefix(), format.getMetadataNamespace());
    String name = format.getRootElementName();
    // A null or empty root name keeps the element's current local name.
    if (name == null || name.length() == 0) name = element.getName();
    element.setQName(new QName(name, ns));
    element.add(ns);
    element.add(this.nsXsi);
    // The value is the namespace URI, one space, then the schema location.
    element.addAttribute(
      new QName("schemaLocation", this.nsXsi),
      format.getMetadataNamespace() + " " +
      format.getSchemaLocation()
    );
    // Only direct children move into the namespace; deeper descendants keep their QNames.
    Iterator i = element.elementIterator();
    while (i.hasNext())
    {
      Element e = (Element)i.next();
      e.setQName(new QName(e.getName(), ns));
    }
    return element;
  }
}

/*
 * Supplies one about element of a record as a dom4j Element.
 */
package hu.ixvirel.oai.server.api;

import org.dom4j.Element;

public interface
RecordAbout
{
  Element getAbout();
}

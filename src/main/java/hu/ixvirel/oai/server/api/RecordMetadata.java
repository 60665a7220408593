/*
 * Supplies a record's metadata payload as one dom4j Element.
 */
package hu.ixvirel.oai.server.api;

import org.dom4j.Element;

public interface
RecordMetadata
{
  Element getMetadata();
}

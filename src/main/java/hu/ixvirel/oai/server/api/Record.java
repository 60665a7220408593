/*
 * Bundles a record's header, metadata and list of about elements.
 */
package hu.ixvirel.oai.server.api;

import java.util.List;

public interface
Record
{
  RecordHeader      getHeader();
  RecordMetadata    getMetadata();
  List              getAboutList(); // about elements
}

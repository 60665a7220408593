/*
 * Declares the repository-wide facts that Repository.identify() returns: name, id, base URL,
 * protocol version, earliest datestamp, deleted-record policy, granularity, admin emails,
 * descriptions and compression.
 */
package hu.ixvirel.oai.server.api;

import java.util.Date;
import java.util.List;

public interface
Identification
{
  String                getRepositoryName();
  String                getRepositoryId();
  String                getBaseUrl();
  String                getProtocolVersion();
  Date                  getEarliestDatestamp();
  String                getDeletedRecord();
  String                getGranularity();
  List                  getAdminEmails(); // strings
  List                  getDescriptions(); // strings
  String                getCompression();

  /**
   * As an interface field this constant is implicitly public, static and final.
   */
  static String
  DEFAULT_COMPRESSION = "deflate";
}

/*
 * Exposes a record's identifier, datestamp, set specs and status string.
 */
package hu.ixvirel.oai.server.api;

import java.util.Date;
import java.util.List;

public interface
RecordHeader
{
  String    getItemIdentifier();
  Date      getDatestamp();
  List      getSetSpecs(); // strings
  String    getStatus();

  /**
   * Status value marking a deleted record.
   */
  static String
  STATUS_DELETED = "deleted";
}

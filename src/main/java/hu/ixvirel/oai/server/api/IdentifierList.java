/*
 * Indexed, iterable page of record headers that may carry a resumption token.
 */
package hu.ixvirel.oai.server.api;

import java.util.Iterator;

public interface
IdentifierList extends ResumableList
{
  RecordHeader  getAt(int at);
  int           size();
  Iterator      iterator();
}

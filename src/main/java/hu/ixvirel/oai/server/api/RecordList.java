/*
 * Indexed, iterable page of records that may carry a resumption token.
 */
package hu.ixvirel.oai.server.api;

import java.util.Iterator;

public interface
RecordList extends ResumableList
{
  Record    getAt(int index);
  int       size();
  Iterator  iterator();
}

/*
 * Indexed, iterable page of sets that may carry a resumption token.
 */
package hu.ixvirel.oai.server.api;

import java.util.Iterator;

public interface SetList extends ResumableList
{
  Set       getAt(int index);
  int       size();
  Iterator  iterator();
}

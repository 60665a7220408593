/*
 * Indexed, iterable collection of MetadataFormat entries, with no resumption token.
 */
package hu.ixvirel.oai.server.api;

import java.util.Iterator;

public interface
MetadataFormatList
{
  MetadataFormat    getAt(int at);
  int               size();
  Iterator          iterator();
}

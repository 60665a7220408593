/*
 * Describes one set by spec, name and a list of description elements.
 */
package hu.ixvirel.oai.server.api;

import java.util.List;

public interface Set
{
  String  getSetSpec();
  String  getSetName();
  List    getDescription(); // list of Element
}

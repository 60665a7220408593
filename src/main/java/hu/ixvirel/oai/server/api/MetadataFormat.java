/*
 * Describes one metadata format by prefix, schema location, namespace and root element name.
 */
package hu.ixvirel.oai.server.api;

public interface
MetadataFormat
{
  String getMetadataPrefix();
  String getSchemaLocation();
  String getMetadataNamespace();
  String getRootElementName();
}

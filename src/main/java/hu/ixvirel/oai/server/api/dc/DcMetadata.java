/*
 * Builds an oai_dc metadata element once, at construction, from a DcInfoProvider, and hands back
 * that same element from getMetadata. The root is named dc in the oai_dc namespace and also
 * declares the dc prefix. createElement then asks the provider for each of fifteen string lists in
 * a fixed order, title through rights, and addChildren turns each string into one dc-namespaced
 * child, so the output order follows createElement, not the provider.
 */
package hu.ixvirel.oai.server.api.dc;

import hu.ixvirel.oai.server.api.RecordMetadata;

import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class
DcMetadata implements RecordMetadata
{
  // OAI-PMH compatible dublin core metadata

  private static final String
  NAME_DC = "dc";

  private static final String
  NAME_TITLE = "title";

  private static final String
  NAME_CREATOR = "creator";

  private static final String
  NAME_SUBJECT = "subject";

  private static final String
  NAME_DESCRIPTION = "description";

  private static final String
  NAME_PUBLISHER = "publisher";

  private static final String
  NAME_CONTRIBUTOR = "contributor";

  private static final String
  NAME_DATE = "date";

  private static final String
  NAME_TYPE = "type";

  private static final String
  NAME_FORMAT = "format";

  private static final String
  NAME_IDENTIFIER = "identifier";

  private static final String
  NAME_SOURCE = "source";

  private static final String
  NAME_LANGUAGE = "language";

  private static final String
  NAME_RELATION = "relation";

  private static final String
  NAME_COVERAGE = "coverage";

  private static final String
  NAME_RIGHTS = "rights";

  /**
   * Declared on the root so every child can be written with the dc prefix, such as dc:title.
   */
  private static final Namespace
  NAMESPACE_DC = new Namespace(NAME_DC, "http://purl.org/dc/elements/1.1/");

  private static final Namespace
  NAMESPACE_OAIDC = new Namespace("oai_dc", "http://www.openarchives.org/OAI/2.0/oai_dc/");

  /**
   Constructor.
   @param  dcProvider  Cannot be null.
   */
  public
  DcMetadata(DcInfoProvider dcProvider)
  {
    // createElement has already assigned metadataElement itself; this stores the same element
    // again.
    this.metadataElement = createElement(dcProvider);
  }

  private Element
  createElement(DcInfoProvider dcProvider)
  {
    final DocumentFactory docFactory = DocumentFactory.getInstance();
    // The field must be set before the first addChildren call, because addChildren appends to
    // this.metadataElement rather than to an element passed in.
    this.metadataElement = docFactory.createElement(new QName(NAME_DC, NAMESPACE_OAIDC));
    this.metadataElement.addNamespace(NAMESPACE_DC.getPrefix()
                                     ,NAMESPACE_DC.getURI()
                                     );
    addChildren(NAME_TITLE, dcProvider.getTitles());
    addChildren(NAME_CREATOR, dcProvider.getCreators());
    addChildren(NAME_SUBJECT, dcProvider.getSubjects());
    addChildren(NAME_DESCRIPTION, dcProvider.getDescriptions());
    addChildren(NAME_PUBLISHER, dcProvider.getPublishers());
    addChildren(NAME_CONTRIBUTOR, dcProvider.getContributors());
    addChildren(NAME_DATE, dcProvider.getDates());
    addChildren(NAME_TYPE, dcProvider.getTypes());
    addChildren(NAME_FORMAT, dcProvider.getFormats());
    addChildren(NAME_IDENTIFIER, dcProvider.getIdentifiers());
    addChildren(NAME_SOURCE, dcProvider.getSources());
    addChildren(NAME_LANGUAGE, dcProvider.getLanguages());
    addChildren(NAME_RELATION, dcProvider.getRelations());
    addChildren(NAME_COVERAGE, dcProvider.getCoverages());
    addChildren(NAME_RIGHTS, dcProvider.getRights());
    return this.metadataElement;
  }

  private void
  addChildren(String name, List values)
  {
    // A null or empty list adds nothing, so that field is simply absent from the output.
    if (values != null && !values.isEmpty())
    {
      // One QName serves every value of this field; for example titles ["A", "B"] yield two
      // dc:title children with texts A then B, in list order.
      final QName e = new QName(name, NAMESPACE_DC);
      final Iterator iter = values.iterator();
      while (iter.hasNext())
      {
        // Each value is cast to String, so a list holding any other type throws ClassCastException
        // partway through building.
        final String value = (String) iter.next();
        final Element child = this.metadataElement.addElement(e);
        child.setText(value);
      }
    }
  }

  /**
   * Returns the element built in the constructor, not a copy, so a caller that edits it in place
   * changes this metadata.
   */
  public Element getMetadata()
  {
    return this.metadataElement;
  }

  private Element
  metadataElement;
}

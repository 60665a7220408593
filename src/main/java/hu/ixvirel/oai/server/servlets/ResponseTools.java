/*
 * Builds the shared parts of OAI-PMH responses: the root element in the OAI 2.0 namespace with its
 * schemaLocation, responseDate and request children, plus one error element per entry of an
 * OaiServerException. It also turns a granularity string into a date handler, and formats and
 * parses response dates through one shared DateTimeHandler.
 */
package hu.ixvirel.oai.server.servlets;

import hu.ixvirel.oai.server.api.OaiServerException;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class ResponseTools {
  /**
   * Granularity strings compared literally, not SimpleDateFormat patterns.
   */
  private static final String DATEFORMAT_DATE = "YYYY-MM-DD";
  private static final String DATEFORMAT_DATETIME = "YYYY-MM-DDThh:mm:ssZ";
  
  private static DateHandler responseDateFormat = new DateTimeHandler();
  
  /**
   * Returns a new handler on each call; any other string, null included, raises
   * IllegalArgumentException.
   */
  public static DateHandler getDatestampFormat(String formatStr) {
    if (DATEFORMAT_DATE.equals(formatStr)) {
      return new SimpleDateHandler();
    } else if (DATEFORMAT_DATETIME.equals(formatStr)) {
      return new DateTimeHandler();
    } else {
      throw new IllegalArgumentException();
    }
  }
  
  public static String formatResponseDate(Date date) {
    return responseDateFormat.format(date);
  }
  
  public static Date parseResponseDate(String date) throws ParseException {
    // A null input yields null instead of a ParseException.
    if (date == null) return null;
    return responseDateFormat.parse(date);
  }
  
  public static Element getResponseRoot(HttpServletRequest req) {
    Element ret = DocumentFactory.getInstance().createElement(new QName("OAI-PMH", new Namespace("", "http://www.openarchives.org/OAI/2.0/")));
    ret.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    Namespace xsiNs = ret.getNamespaceForPrefix("xsi");
    // The value pairs the namespace URI with its schema URL, separated by whitespace.
    ret.addAttribute(new QName("schemaLocation", xsiNs), 
    "http://www.openarchives.org/OAI/2.0/\nhttp://www.openarchives.org/OAI/2.0/OAI-PMH.xsd");
    Element responseDate = ret.addElement("responseDate");
    responseDate.setText(formatResponseDate(new Date()));
    Element request = ret.addElement("request");
    // The text is the request URL; doGet later adds the query parameters as attributes.
    request.setText(req.getRequestURL().toString());
    return ret;
  }
  
  public static void addErrorElements(Element root, OaiServerException ex) {
    // Entries are appended after the existing children, so one exception can yield several error
    // elements.
    for (Iterator i = ex.getErrorEntries().iterator(); i.hasNext();) {
      OaiServerException.ErrorEntry entry = (OaiServerException.ErrorEntry) i.next();
      Element errorElement = root.addElement("error");
      errorElement.addAttribute("code", entry.getErrorCode().toString());
      errorElement.setText(entry.getMessage());
    }
  }
  
}

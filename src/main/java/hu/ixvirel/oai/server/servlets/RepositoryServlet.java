/*
 * Serves OAI-PMH requests over HTTP GET from one repository built at startup. init merges the
 * child elements of every XML file named in the "repositoryConfig" init parameter into one config
 * element, builds a BaseRepository from it and maps each verb name to its query item. doGet
 * filters by remote address, handles the shutdown command, copies request parameters onto the
 * response's request element, checks the verb and repeated parameters, then lets the matching
 * query item fill an element named after the verb. Any OaiServerException becomes error elements,
 * and either way the whole tree is written out as UTF-8 XML.
 */
package hu.ixvirel.oai.server.servlets;

import hu.ixvirel.model2.util.HttpRequestWrapper;
import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.api.Repository;
import hu.ixvirel.oai.server.base.BaseRepository;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RepositoryServlet extends HttpServlet {
  private static final long serialVersionUID = -8010138768762088886L;
  
  private static final Logger log = Logger.getLogger(RepositoryServlet.class);
	
  /**
   * Maps verb names to query items; filled once in init and afterwards only read by doGet.
   */
  private Map queryItems = new HashMap();
  
  private Repository repository;
  
  /**
   * Set only by the shutdown command and never cleared here; once true, every request other than
   * that command gets 503.
   */
  private boolean serverKilled = false;

  /**
   * StringTokenizer skips empty tokens, so "a.xml,,b.xml" yields two entries; a blank token such
   * as " " is kept as an empty string after trim.
   */
  private static String[] split(String st, String delimiter) {
		List retList = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(st, delimiter);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken().trim();
			retList.add(token);
		}
		String[] ret = new String[retList.size()];
		retList.toArray(ret);
		return ret;
	}

  private URL[] configFiles;  

  public RepositoryServlet() {
	  this.serverKilled = false;
  }
  
  public void init() throws ServletException {
    // Paths go to ServletContext.getResource, which requires a leading "/"; otherwise a
    // MalformedURLException ends init as a ServletException.
    String repParamsNamesString = getInitParameter("repositoryConfig");
    String[] repParamsNames = split(repParamsNamesString,",");
    
    Element repConfig;
    
    try {

      repConfig = DocumentFactory.getInstance().createElement("config");
      this.configFiles = new URL[repParamsNames.length];
      for (int i = 0; i < repParamsNames.length; ++i) {
        this.configFiles[i] = this.getServletContext().getResource(repParamsNames[i]);
      	Document doc = new SAXReader().read(this.configFiles[i]);
      	
      	// move the children of each config file's root into the merged config element
      	Element e = doc.getRootElement();
      	List elements = e.elements();
      	// The copy holds the nodes while clearing the live child list detaches them from their old
      	// root, because dom4j will not add a node that still has a parent.
      	List elements2 = new ArrayList(elements);
      	elements.clear();
      	// Children are appended in the order of the files in the init parameter, so earlier files'
      	// entries come first.
      	repConfig.elements().addAll(elements2);
      }
      
    } catch (DocumentException e) {
      throw new ServletException("Repository initialization file cannot be loaded: " + e);
    } catch (MalformedURLException e) {
      throw new ServletException("Repository initialization file cannot be loaded: " + e);
    }
    
    Map environment = Collections.singletonMap(BaseRepository.ENVIRONMENT_SERVLET_CONTEXT, getServletContext());
    
    repository = new BaseRepository(repConfig, environment);
    
    // Keys are matched exactly and case-sensitively against the "verb" parameter.
    queryItems.put("Identify", new IdentifyQueryItem(repository));
    queryItems.put("GetRecord", new GetRecordQueryItem(repository));
    queryItems.put("ListRecords", new ListRecordsQueryItem(repository));
    queryItems.put("ListSets", new ListSetsQueryItem(repository));
    queryItems.put("ListIdentifiers", new ListIdentifiersQueryItem(repository));
    queryItems.put("ListMetadataFormats", new ListMetadataFormatsQueryItem(repository));
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {	
    log.debug("doGet");	    
    
    // Checked before anything else, so a refused address cannot send the shutdown command either.
    if (!repository.isAllowedIp(req.getRemoteAddr())) {
    	log.warn("Invalid connection from: " + req.getRemoteAddr());
    	res.sendError(HttpServletResponse.SC_FORBIDDEN);
    	return;
    }
	
    HttpRequestWrapper wrapper = new HttpRequestWrapper(req);
    
    // Built outside the try so the catch can still add error elements to the same tree.
    Element root = ResponseTools.getResponseRoot(req);
    
    Element responseRoot = null;
    
    try {
	    
	    // Runs before the serverKilled check, so the command can be repeated and reports that the
	    // server is already shut down.
	    if (this.executeIxvirelCommand(wrapper, res)) return;

	    if (this.serverKilled) {
	    	res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
	    	return;	    	
	    }
	    
	    Element requestElement = root.element("request");
	    
	    HashMap params = new HashMap();
	
	    Enumeration e = req.getParameterNames();
	    while (e.hasMoreElements()) {
	      String paramName = (String)e.nextElement();
	      // A name whose wrapper value is null gets no attribute but still goes into params with a
	      // null value; only "verb" is left out of params.
	      String param = wrapper.getString(paramName);
	      if (param != null) {
	    	  requestElement.addAttribute(paramName, param);
	      }
	      if (!paramName.equals("verb")) {
		      params.put(paramName, param);
	      }
	    }	   
	    
	    // Runs after the attributes are copied, so a duplicate-parameter error response still
	    // echoes the request arguments.
	    checkForDuplicates(req);
	    
	    String verb = wrapper.getString("verb");
	    if (verb == null) {
	      throw new OaiServerException(OaiServerException.BAD_VERB, "OAI verb is missing.");
	    }
	    
	    QueryItem queryItem = (QueryItem)queryItems.get(verb);
	    
	    if (queryItem == null) {
	      throw new OaiServerException(OaiServerException.BAD_VERB, "Illegal OAI verb.");
	    }
	
	    // Added before doQuery so the query item writes into it; on failure it is detached so
	    // partial results never sit beside error elements.
	    responseRoot = root.addElement(verb);
	    queryItem.doQuery(params, responseRoot);
    } catch (OaiServerException e) {
      if (responseRoot != null) {
        responseRoot.detach();
      }
      ResponseTools.addErrorElements(root, e);
    }
    
    res.setContentType("text/xml; charset=utf-8");
    
    OutputStream writer = res.getOutputStream();
    // asXML serialises only the element, so the XML declaration is prepended by hand and matches
    // the UTF-8 bytes and content type.
    String out = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + root.asXML();
    writer.write(out.getBytes("UTF-8"));
    	
  }
  
  /**
   * getParameterMap keeps every value per name, so "?set=a&set=b" has a two-element array and
   * raises BAD_ARGUMENT; a repeated verb is caught here too.
   */
  private void checkForDuplicates(HttpServletRequest req) throws OaiServerException {
	  Map map = req.getParameterMap();
	  Iterator i = map.entrySet().iterator();
	  while (i.hasNext()) {
		  Map.Entry entry = (Map.Entry) i.next();
		  String[] values = (String[]) entry.getValue();
		  if (values.length > 1) {
			  throw new OaiServerException(OaiServerException.BAD_ARGUMENT, "Duplicated parameter: " + entry.getKey());
		  }
	  }
  }
  
  // Handles the "sc" service command, whose shutdown value is the "shutdownCommand" init
  // parameter; returns true if the response has already been written.
  private boolean executeIxvirelCommand(HttpRequestWrapper wrapper, HttpServletResponse res) throws IOException {
	  String command = wrapper.getString("sc");
	  if (command == null) return false;
	  // When the init parameter is absent, equals(null) is false, so no command value ever
	  // matches.
	  if (command.equals(getInitParameter("shutdownCommand"))) {
		    res.setContentType("text/html");
		    Writer w = res.getWriter();
		    w.write("<html><body>");
		    if (this.serverKilled) {
		    	w.write("Server is already shut down.<br>");
		    } else {
		    	this.serverKilled = true;
			    w.write("Server is shut down now!<br>");		    	
		    }
		    w.write("</body></html>");
		    return true;	    
	  }
	  return false;
  }
  
  public void destroy() {
    repository.shutdown();	
  }
  
}

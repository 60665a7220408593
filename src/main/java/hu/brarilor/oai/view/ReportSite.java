/*
 * Holds where and how modification reports are sent: a target URL, the parameter names for the
 * identifier and the schema list, and a GET or POST mode. parseXML builds it from a dom4j element.
 */
package hu.brarilor.oai.view;

import java.net.MalformedURLException;
import java.net.URL;

import org.dom4j.Element;

public class ReportSite {
    private URL url = null;
    private String identifierParamName;
    private String schemaListParamName;
    /**
     * POST unless set otherwise.
     */
    private byte mode = POST;

    public static final byte POST = 0;
    public static final byte GET = 1;
    
    public String getIdentifierParamName() {
        return identifierParamName;
    }
    
    public void setIdentifierParamName(String identifierParamName) {
        this.identifierParamName = identifierParamName;
    }
    
    public String getSchemaListParamName() {
        return schemaListParamName;
    }
    
    public void setSchemaListParamName(String schemaListParamName) {
        this.schemaListParamName = schemaListParamName;
    }
    
    public URL getUrl() {
        return url;
    }
    
    public void setUrl(URL url) {
        this.url = url;
    }
    
    /**
     * An absent or empty url leaves url null, while a malformed one throws MalformedURLException.
     * Absent mode text means POST.
     */
    public static ReportSite parseXML(Element e) throws MalformedURLException {
        ReportSite rs = new ReportSite();
    
        String urlStr = e.elementText("url");
        if (urlStr != null && ! urlStr.equals(""))
            rs.setUrl(new URL(urlStr));
        rs.setIdentifierParamName(e.elementText("identifierParamName"));
        rs.setSchemaListParamName(e.elementText("schemaListParamName"));
        rs.setModeString(e.elementText("mode"));
    
        return rs;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }
    /**
     * The comparison ignores case, so "get" or "GET" selects GET; any other value, including null,
     * selects POST.
     */
    public void setModeString(String mode) {
        this.mode = "GET".equalsIgnoreCase(mode) ? GET : POST;
    }
}

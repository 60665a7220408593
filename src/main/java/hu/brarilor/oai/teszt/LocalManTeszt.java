/*
 * Drives a session against an XML-over-HTTP service, POSTing each XML request to the same URL and
 * parsing the reply. login sends fixed credentials. printResult stores any sessionID found in a
 * reply into sid, and later requests splice sid between two fixed text halves. main runs login
 * first and goes on to the ruleset, schema list, record list and commit requests only if a session
 * ID came back. commitChanges reads its body from a classpath resource and rewrites its sessionID
 * instead.
 */
package hu.brarilor.oai.teszt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class LocalManTeszt {
    
    /**
     * Setting the system property oai.man.url targets another server; without it,
     * localhost:8080/man is used.
     */
    private static final String server
        = System.getProperty("oai.man.url", "http://localhost:8080/man");
    private static final String xmlLogin =
        "<?xml version = '1.0' encoding = 'iso-8859-1'?>\n"
        +"<login>\n"
        +"	<user>testuser</user>\n"
        +"	<password>PASSWORD_HASH</password>\n"
        +"</login>";
    /**
     * Each request is kept as two halves with the session ID concatenated between them, e.g. sid
     * abc gives <listSchemas><sessionID>abc</sessionID></listSchemas>.
     */
    private static final String xmlListSchemas1 =
        "<?xml version = '1.0' encoding = 'iso-8859-1'?>\n"
        +"<listSchemas>\n"
        +"	<sessionID>";
    private static final String xmlListSchemas2 =
        "</sessionID>\n"
        +"</listSchemas>\n";
    private static final String xmlGetRuleset1 =
        "<?xml version = '1.0' encoding = 'iso-8859-1'?>\n"
        +"<getRuleset>\n"
        +"   <sessionID>";
    private static final String xmlGetRuleset2 =
        "</sessionID>\n"
        +"</getRuleset>\n";
    private String xmlGetRecords1 =
        "<?xml version = '1.0' encoding = 'iso-8859-1'?>\n"
        +"<getRecords>\n"
        +"	<sessionID>";
    /**
     * The filter values are fixed: rows from 0 to 10 and an excludeType of oai_dc.
     */
    private String xmlGetRecords2 =
        "</sessionID>"
        +"	<filter> <!-- mindegyik sz\u0171r\u00e9s opcion\u00e1lis -->\n"
        +"		<excludeType>oai_dc</excludeType>\n"
        +"		<rows start=\"0\" end=\"10\" />\n"
        +"	</filter>\n"
        +"</getRecords>";
    
    /**
     * Null until a reply carrying a sessionID is parsed; each later reply that has one replaces
     * it, and every request after that sends the new value.
     */
    private String sid = null;
    
    /**
     * Reads the reply to a request whose body is already written. On success the body is parsed as
     * XML, sid is updated, and the XML is printed in 100-character slices. When reading throws
     * IOException, the HTTP error body is printed line by line without parsing.
     */
    private void printResult(final String command, final URLConnection conn)
        throws DocumentException, IOException
    {
        InputStream in;
        try {
            in = conn.getInputStream();
            Document doc = new SAXReader().read(in);
            in.close();
            // elementText gives null when the root has no sessionID child, so such replies leave
            // the current sid in place.
            String s = doc.getRootElement().elementText("sessionID");
            if (s != null) {
                sid = s;
            }
            System.out.println(command + ": ");
            String str = doc.asXML();
            // For a 250-character text, i=0 prints 0–100 and i=100 prints 100–200. At i=200,
            // 200+100>=250, so the tail 200–250 is printed.
            for (int i=0; i<str.length(); i+=100) {
                if (i+100>=str.length()) System.out.println(str.substring(i));
                else System.out.println(str.substring(i, i+100));
            }
        } catch (IOException e) {
            in = ((HttpURLConnection)conn).getErrorStream();
            // An error answer without a body has no error stream; its exception tells the error
            if (in == null) throw e;
            System.out.println(command + " err: ");
            BufferedReader rd = new BufferedReader(
                new InputStreamReader(in));
            String line;
            while ((line = rd.readLine()) != null) {
               System.out.println(line);
            }
            rd.close();
        }
    }
    
    private void login() throws IOException, DocumentException {
        URL url = new URL(server);
        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-type", "text/xml");
        OutputStream out = conn.getOutputStream();
        out.write(xmlLogin.getBytes());
        // The body is written and closed before printResult asks for the input stream;
        // URLConnection sends the request and reads its reply at that point.
        out.close();
        printResult("Login", conn);
    }
    
    /**
     * Same request steps as login, with the body built around the current sid.
     */
    private void listSchemas() throws IOException, DocumentException {
        URL url = new URL(server);
        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-type", "text/xml");
        OutputStream out = conn.getOutputStream();
        out.write(
            (xmlListSchemas1 + sid + xmlListSchemas2).getBytes());
        out.close();
        printResult("ListSchemas", conn);
    }
    
   
    private void getRuleset() throws IOException, DocumentException {
        URL url = new URL(server);
        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-type", "text/xml");
        OutputStream out = conn.getOutputStream();
        out.write(
            (xmlGetRuleset1 + sid + xmlGetRuleset2).getBytes());
        out.close();
        printResult("GetRuleset", conn);
    }

    private void getRecords() throws IOException, DocumentException {
        URL url = new URL(server);
        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-type", "text/xml");
        OutputStream out = conn.getOutputStream();
        out.write(
            (xmlGetRecords1 + sid + xmlGetRecords2).getBytes());
        out.close();
        printResult("GetRecords", conn);
    }
    
    /**
     * Prints the current value of one SAX feature. An unknown feature throws
     * SAXNotRecognizedException, and one that can't be read now throws SAXNotSupportedException;
     * each is printed instead of propagated.
     */
    private void readerDump(final XMLReader xr, final String id) {
        try {
            System.out.println(id + " -> " + xr.getFeature(id));
        } catch (SAXNotRecognizedException e) {
            System.out.println("Can't tell: " + id);
        } catch (SAXNotSupportedException e) {
            System.out.println("Wrong time to ask: " + id);
        }
    }
    
    /**
     * Loads commit-teszt.xml from the classpath, puts the current sid into its sessionID element
     * and POSTs it as UTF-8. The resource's root must have a sessionID child, otherwise
     * element(...) returns null and setText fails.
     */
    private void commitChanges()
        throws IOException, DocumentException
    {
        URL url = new URL(server);
        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-type", "text/xml; charset=utf-8");
        InputStream in = getClass().getResourceAsStream(
            "/hu/brarilor/oai/teszt/commit-teszt.xml");
        
        SAXReader reader = new SAXReader();
        try {
            // Namespace processing is switched off before the resource is read; the dumps that
            // follow only print settings and change nothing.
            reader.getXMLReader().setFeature("http://xml.org/sax/features/namespaces", false);
            
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/external-general-entities");
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/external-parameter-entities");
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/is-standalone");
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/lexical-handler/parameter-entities");
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/namespaces");
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/namespace-prefixes");
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/resolve-dtd-uris");
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/string-interning");
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/unicode-normalization-checking");
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/use-attributes2");
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/use-locator2");
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/use-entity-resolver2");
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/validation");
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/xmlns-uris");
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/xml-1.1");
            
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/declaration-handler");
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/document-xml-version");
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/dom-node");
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/lexical-handler");
            readerDump(reader.getXMLReader(), "http://xml.org/sax/features/xml-string");
        } catch (SAXException e) {
            // If setFeature fails, the trace is printed and the read below still goes ahead with
            // the reader's current settings.
            e.printStackTrace();
        }
        // The resource is decoded as UTF-8 here and re-encoded as UTF-8 below, matching the
        // charset in the Content-type header.
        Document inDoc = reader.read(new InputStreamReader(in, "utf-8"));
        inDoc.getRootElement().element("sessionID").setText(sid);
        
        OutputStream out = conn.getOutputStream();
        OutputStreamWriter outw = new OutputStreamWriter(out, "utf-8");
        outw.write(inDoc.asXML());
        outw.close();

        printResult("commitChanges", conn);
    }
    
    public static void main(String[] args)
        throws IOException, DocumentException
    {
        // Lists all JVM system properties, which among others shows whether oai.man.url was set.
        System.getProperties().list(System.out);
    
        LocalManTeszt lmt = new LocalManTeszt();
        lmt.login();
        System.out.println("SID: " + lmt.sid);
        // Without a session ID the other requests are skipped; each one run may refresh sid from
        // its reply before the next.
        if (lmt.sid!= null) {
            lmt.getRuleset();
            lmt.listSchemas();
            lmt.getRecords();
            lmt.commitChanges();
        }
    }
    
}

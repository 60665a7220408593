/*
 * Handles the admin pages for the repository XML configuration and for uploading a ruleset file.
 * For GET, and for POST with cmd absent or "cfg", engineConf reads the config file from the webapp
 * into a request-scoped Config. It merges in a stub Config kept in the session from an uploaded
 * XML, then applies form fields named d[key]. On url-encoded posts it writes the result back to
 * the file, and the request is then forwarded to configJsp. POST with cmd "up" runs engineUp,
 * which copies the uploaded rules file over rulesetFile, then forwards to rulesOkJsp.
 */
package hu.brarilor.oai.servlet;

import com.oreilly.servlet.MultipartRequest;

import hu.brarilor.oai.Utils;
import hu.brarilor.oai.view.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * Ez a servlet felelős azokért az admin funkciókért
 * amelyek a konfigurációval kapcsolatosak.
 * <ul>
 *   <li>Konfiguráció szerkesztés és mentés</li>
 *   <li>Szabálykészlet (ruleset) feltöltése</li>
 * </ul>
 *
 */

public class ConfigEditorServlet extends HttpServlet {

    private static final long serialVersionUID = -4665055528592484101L;
    private static final Logger log = Logger.getLogger(ConfigEditorServlet.class);

    private static final String CONFIG_FILE_KEY = "repositoryConfig";
    private static final String CONFIG_JSP_KEY = "configJsp";
    private static final String CONFIG_KEY = "oaiConfig";
    private static final String CONFIG_STUB_KEY = "oaiConfigStub";
    private static final String TMP_DIR_KEY = "tmpDir";
    private static final String RULESET_FILE_KEY = "rulesetFile";
    private static final String RULESET_JSP_KEY = "rulesetJsp";

    /**
     * Accepts parameter names such as d[man.user] and captures "man.user"; names that do not match
     * are ignored.
     */
    private static final Pattern paramRe = Pattern.compile("^d\\[([a-zA-Z0-9\\.]+)\\]$");

    private String configJsp;
    private String configFile;
    private String tmpDir;
    private String rulesetFile;

    private String rulesOkJsp;

    @Override
    public void init() throws ServletException {
        // Each init parameter falls back to a built-in default when it is not configured.
        this.configJsp = getInitParameter(CONFIG_JSP_KEY);
        if (this.configJsp == null) {
            this.configJsp = "/config.jsp";
        }

        this.configFile = getInitParameter(CONFIG_FILE_KEY);
        if (this.configFile == null) {
            this.configFile = "Repsitory.xml";
        }

        this.tmpDir = getInitParameter(TMP_DIR_KEY);
        if (this.tmpDir == null) {
            this.tmpDir = "tmp";
        }

        this.rulesetFile = getInitParameter(RULESET_FILE_KEY);
        if (this.rulesetFile == null) {
            this.rulesetFile = "Ruleset.xml";
        }

        this.rulesOkJsp = getInitParameter(RULESET_JSP_KEY);
        if (this.rulesOkJsp == null) {
            this.rulesOkJsp = "/rulez.jsp";
        }

        log.debug("Tmp dir: " + this.tmpDir);
    }

    /**
     * Returns the request's Config, creating and storing an empty one if none is set yet.
     */
    protected Config getConfigBean(HttpServletRequest request) {
        Config cb;
        synchronized (request) {
            if ((cb = (Config) request.getAttribute(CONFIG_KEY)) == null) {
                cb = new Config();
                request.setAttribute(CONFIG_KEY, cb);
            }
        }
        return cb;
    }

    protected void setConfigBean(HttpServletRequest request, Config cb) {
        synchronized (request) {
            request.setAttribute(CONFIG_KEY, cb);
        }
    }

    /**
     * With create false this returns null when the session has no stub, which engineConf relies on
     * to skip the merge.
     */
    protected Config getConfigStubBean(HttpSession session, boolean create) {
        Config cb = null;
        synchronized (session) {
            if ((cb = (Config) session.getAttribute(CONFIG_STUB_KEY)) == null && create) {

                cb = new Config();
                session.setAttribute(CONFIG_STUB_KEY, cb);
            }
        }
        return cb;
    }

    protected void setConfigStubBean(HttpSession session, Config cb) {
        synchronized (session) {
            session.setAttribute(CONFIG_STUB_KEY, cb);
        }
    }

    /**
     * Konfigurációs feladatokat végző GET és POST metódus.
     */
    private void engineConf(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, DocumentException {

        SAXReader reader = new SAXReader();
        boolean saveable = false;
        ServletContext app = getServletContext();
        // The config file is resolved as a resource of the web application, relative to its root.
        URL configURL = app.getResource(this.configFile);
        Document domConfig = reader.read(configURL);
        Config cb = Config.parseXML(domConfig.getRootElement());
        setConfigBean(request, cb);

        HashMap<String, String> postVars = null;
        String ctype = request.getContentType();
        if (ctype != null) {
            ctype = ctype.toLowerCase();

            if (ctype.startsWith("multipart/form-data")) {
                // Parses the multipart body, storing uploaded files in tmpDir with a post size
                // limit of 65536 bytes.
                MultipartRequest mpr = new MultipartRequest(request, tmpDir, 65536, request.getCharacterEncoding());
                File f = mpr.getFile("xml_stub");
                if (f != null) {
                    // The temporary file is deleted once parsed; the stub lives on in the session
                    // so later requests keep merging it.
                    Document domStubConfig = LocalManagerServlet.createRequestReader().read(f);
                    f.delete();
                    Config stubConfig = Config.parseXML(domStubConfig.getRootElement());
                    setConfigStubBean(request.getSession(), stubConfig);
                }

            } else if (ctype.startsWith("application/x-www-form-urlencoded")) {
                // Only url-encoded form posts mark the config for saving; GETs and multipart
                // uploads just display the merged result.
                saveable = true;
                postVars = new HashMap<String, String>();
                Enumeration e = request.getParameterNames();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    Matcher p = paramRe.matcher(key);
                    if (p.matches()) {
                        postVars.put(p.group(1), request.getParameter(key));
                    }
                }
            }
        }

        // Runs on every request, GET included, so stub params, formats and the harvester flag
        // override the file's values for as long as the session lasts.
        Config stubConfig = getConfigStubBean(request.getSession(), false);
        if (stubConfig != null) {
            cb.addAllParam(stubConfig.getParams());
            cb.setFormats(stubConfig.getFormats());

            cb.setAllowHarvester(stubConfig.getAllowHarvester());
        }

        // Form values are applied after the stub, so they win over both the file and the stub.
        if (postVars != null) {
            cb.addAllParam(postVars);
            String passwd1 = postVars.get("man.passwd");
            String passwd2 = postVars.get("man.passwd2");
            // A blank password field leaves the stored hash unchanged; both entries are trimmed
            // before comparing.
            if (passwd1 != null && !passwd1.trim().equals("")) {
                if (passwd2 == null || !passwd1.trim().equals(passwd2.trim())) {
                    // addError carries user-facing messages, and success notes also go through it.
                    cb.addError("<span class=\"error\">A két jelszó különbözik!</span>");
                } else {
                    try {
                        cb.addParam("man.passwordHash", Utils.sha1(passwd1));
                        cb.addError("A jelszó megváltozott.");
                    } catch (NoSuchAlgorithmException e) {
                        log.fatal("Nem létezik az SHA1-es hash algoritmus.", e);
                        throw new RuntimeException(e);
                    }
                }
            }
            // These keys come from postVars, so the form fields must be named d[allowManager] and
            // d[allowHarvester].
            String allowManagerStr = postVars.get("allowManager");
            if (allowManagerStr != null) {
                cb.setAllowManagerStr(allowManagerStr);
            }
            String allowHarvesterStr = postVars.get("allowHarvester");
            if (allowHarvesterStr != null) {
                cb.setAllowHarvesterStr(allowHarvesterStr);
            }
        }

        if (saveable) {
            // getRealPath maps the config resource to a file in the deployed webapp, and that file
            // is overwritten as UTF-8.
            String path = app.getRealPath(this.configFile);
            OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(path), "utf-8");
            w.write(cb.generateXML());
            w.close();
            cb.addError("A konfiguráció sikeresen elmentve. (A változások érvénybe lépéséhez újra kell indítani az alkalmazást!)");
        }

    }

    /**
     * Upload-al kapcsolatos műveleteket végző GET és POST metódus
     */
    private void engineUp(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Uses the same 65536-byte limit and temporary directory as the configuration upload.
        MultipartRequest mpr = new MultipartRequest(request, tmpDir, 65536, request.getCharacterEncoding());
        File f = mpr.getFile("xml_rules");

        if (f != null) {
            // Ruleset mentése
            byte[] buf = new byte[4096];
            FileInputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(f);
                String outDir = getServletContext().getRealPath(this.rulesetFile);
                log.debug("Ruleset: " + outDir);
                // The ruleset file in the webapp is overwritten in full by the upload.
                out = new FileOutputStream(new File(outDir));
                int rd;
                // Copies in 4096-byte chunks until read returns -1 at end of file.
                while ((rd = in.read(buf)) > 0) {
                    out.write(buf, 0, rd);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                // The temporary upload is removed even when the copy throws.
                f.delete();
            }

        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        try {
            engineConf(request, response);
        } catch (DocumentException e) {
            throw new ServletException(e);
        }
        // The page is forwarded to after engineConf, so the JSP sees the Config request attribute
        // it set.
        request.getRequestDispatcher(configJsp).forward(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String cmd = request.getParameter("cmd");
        try {
            // A missing cmd is treated as "cfg"; any other unknown value sends no forward at all.
            if (cmd == null || cmd.equals("cfg")) {
                engineConf(request, response);
                request.getRequestDispatcher(this.configJsp).forward(request, response);

            } else if (cmd.equals("up")) {
                engineUp(request, response);
                request.getRequestDispatcher(this.rulesOkJsp).forward(request, response);
            }
        } catch (DocumentException e) {
            throw new ServletException(e);
        }
    }
}

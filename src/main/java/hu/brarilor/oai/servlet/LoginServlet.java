/*
 * Checks login credentials against the man.user and man.passwordHash params of the repository
 * config, which it re-reads and re-parses on every request. It keeps a User in the session under
 * "login", the attribute LoginFilter checks. If that User is not valid, the request is forwarded
 * to the login form page. If it is valid, the client is redirected to priv_url when that is a
 * local path, or to the successDir page otherwise.
 */
package hu.brarilor.oai.servlet;

import hu.brarilor.oai.Utils;
import hu.brarilor.oai.view.Config;
import hu.brarilor.oai.view.User;

import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class LoginServlet extends HttpServlet {

	private static final long serialVersionUID = 4552907424512361879L;

	private static final String LOGIN_DIR_KEY = "loginDir";
	private static final String SUCCESS_DIR_KEY = "successDir";
	private static final String CONFIG_FILE_KEY = "repositoryConfig";
	
	public static final String POST_LOGIN = "login";
	public static final String POST_PASSWORD = "password";
	public static final String POST_PRIV_URL = "priv_url";
	
	private void engine(HttpServletRequest request, HttpServletResponse response) throws DocumentException, ServletException, IOException, NoSuchAlgorithmException {
		SAXReader reader = new SAXReader();
		ServletContext app = getServletContext();
		System.out.println(getInitParameter(CONFIG_FILE_KEY));
		URL configURL = app.getResource(getInitParameter(CONFIG_FILE_KEY));
		Document doc = reader.read(configURL);
		Config config = Config.parseXML(doc.getRootElement());
		HttpSession session = request.getSession();
		User u;
		
		synchronized (session) {		
			u = (User)session.getAttribute("login");
			// The User is created on the first visit so that the login name and errors can be kept
			// across requests.
			if (u == null) {
				u = new User();
				session.setAttribute("login", u);
			}
		}
		
		String login = request.getParameter(POST_LOGIN);
		String passwd = request.getParameter(POST_PASSWORD);
		String privUrl = request.getParameter(POST_PRIV_URL);
		String cfgLogin = config.getParam("man.user");
		// The submitted name is recorded even when it fails, and errors from the previous attempt
		// are cleared.
		u.setLogin(login);
		u.clearErrors();
		// When no man.user is configured, every request is marked valid without any credentials.
		if (cfgLogin == null || cfgLogin.equals("")) {
			u.setValid(true);
		} else {
		    // With neither field sent, as on a first GET, the user is invalid but no error message
		    // is added.
		    if (login == null && passwd == null) {
		    	u.setValid(false);		    	
		    } else if (login != null && login.equals(cfgLogin) && passwd != null
		    			&& Utils.sha1(passwd).equalsIgnoreCase(config.getParam("man.passwordHash"))){
		    	// The SHA-1 of the password is compared to the stored hash ignoring letter case.
		    	u.setValid(true);		    	
		    } else {
		    	u.addError("Hibás felhasználónév, vagy jelszó.");
		    	u.setValid(false);
		    }
		}
		
		if (!u.isValid()) {
			// Login form:
			app.getRequestDispatcher(getInitParameter(LOGIN_DIR_KEY)).forward(request, response);			
		} else {
			// Only a path of this site is followed, not another host ("//host" or "/\host")
			if (privUrl == null || privUrl.equals("") || !privUrl.startsWith("/")
					|| privUrl.startsWith("//") || privUrl.startsWith("/\\")) {
				// This fallback applies when priv_url is empty or missing, when it does not start
				// with "/", or when it starts with "//" or "/\".
				privUrl = getInitParameter(SUCCESS_DIR_KEY);
			} 
			// The redirect ends the request, so nothing is forwarded after it.
			response.sendRedirect(privUrl);					
		}
		
	}
	
	@Override
	protected void doPost(HttpServletRequest request,
				HttpServletResponse response) throws ServletException, IOException {
		
		try {
			engine(request, response);
		} catch (DocumentException e) {
			// Parse and hash-algorithm failures are wrapped so that the servlet contract's
			// exception types are kept.
			throw new ServletException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new ServletException(e);
		}	
		
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
				
		try {
			engine(request, response);
		} catch (DocumentException e) {
			throw new ServletException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new ServletException(e);
		}
	}
	
}

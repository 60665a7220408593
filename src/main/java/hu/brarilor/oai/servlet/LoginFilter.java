/*
 * Lets a request through only when the session holds a valid User under "login", the attribute
 * LoginServlet maintains. Otherwise it redirects to the configured login URL. The original URI and
 * query go along in the priv_url parameter, which LoginServlet redirects back to after a
 * successful login.
 */
package hu.brarilor.oai.servlet;

import hu.brarilor.oai.view.User;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Felhasználói adat szűrő.
 * Azt vizsgálja, hogy a felhasználó be van-e jelentkezve,
 * ha nem, akkor a megadott oldalra irányítja.
 */
public class LoginFilter implements Filter {
	
	public static final  String LOGIN_URL_KEY = "loginUrl";

	private String loginUrl;
	
	public void init(FilterConfig config) throws ServletException {
		this.loginUrl = config.getInitParameter(LOGIN_URL_KEY);
	}

	public void doFilter(ServletRequest requ, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) requ;
		HttpServletResponse response = (HttpServletResponse) resp;
		// getSession creates a session if there is none, so the lookup below never faces a null
		// session.
		HttpSession session = request.getSession();
		User u;
		
		synchronized (session) {		
			u = (User)session.getAttribute("login");
		}
		
		if (u == null || !u.isValid()) {
			// Nem vagyunk bejelentkezve		
			StringBuffer page = new StringBuffer(request.getRequestURI());
			String query = request.getQueryString();
			if (query != null && !query.equals("")) {
				// For example, /oai/config?x=1 becomes loginUrl?priv_url=%2Foai%2Fconfig%3Fx%3D1
				// after encoding.
				page.append('?').append(query);
			}
			String enc = request.getCharacterEncoding();
			if (enc == null) {
				// When the request declares no encoding, the platform default is used for
				// URL-encoding the return address.
				enc = System.getProperty("file.encoding");
			}
			
			response.sendRedirect(new StringBuilder()
					.append(this.loginUrl)
					.append('?')
					.append(LoginServlet.POST_PRIV_URL)
					.append('=')
					.append(URLEncoder.encode(page.toString(), enc))
					.toString());
			
		} else {
			// Be vagyunk jelentkezve:
			chain.doFilter(requ, resp);
		}

	}

	public void destroy() {
	}
}

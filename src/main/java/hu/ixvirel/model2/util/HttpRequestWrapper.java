package hu.ixvirel.model2.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Typed access to the parameters of a request.
 */
public class HttpRequestWrapper {
	private HttpServletRequest request;

	public HttpRequestWrapper(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * The parameter's value, or null where the request has none.
	 */
	public String getString(String name) {
		// No typing or trimming happens here; for a repeated parameter only the first value comes
		// back.
		return request.getParameter(name);
	}
}

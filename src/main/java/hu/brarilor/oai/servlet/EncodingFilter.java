/*
 * Sets UTF-8 as the character encoding of every request and response that passes through, then
 * hands them on down the chain, logging before and after.
 */
package hu.brarilor.oai.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;

public class EncodingFilter implements Filter {
	
	private static final String ENCODING_UTF8 = "UTF-8";
	
	private static Logger log = Logger.getLogger(EncodingFilter.class);
	
	public void init(FilterConfig filterConfig) throws ServletException {
		log.info("EncodingFilter initialized.");
		
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		log.debug("EncodingFilter CALLED");		
		// This has to happen before any parameter is read; once the container has decoded the
		// parameters, setting the encoding has no effect.
		servletRequest.setCharacterEncoding(ENCODING_UTF8);
		servletResponse.setCharacterEncoding(ENCODING_UTF8);
		filterChain.doFilter(servletRequest, servletResponse);
		log.debug("EncodingFilter FINISHED");		
	}
	
	
	public void destroy() {
		log.info("EncodingFilter destroyed.");
	}

	
}

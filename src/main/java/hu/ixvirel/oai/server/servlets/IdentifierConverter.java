package hu.ixvirel.oai.server.servlets;

import hu.ixvirel.oai.server.api.OaiServerException;

/**
 * Defines identifier converter interface.
 * Governs transforming internal OAI identifiers to the
 * implementation specific backend identifiers and vica versa.
 */
public interface IdentifierConverter {

	/**
	 * Defaults for DefaultIdentifierConverter; together they give external ids of the form
	 * "oai:<repositoryId>:<id>".
	 */
	public static final String DEFAULT_SCHEME = "oai";
	public static final String DEFAULT_DELIMITER = ":";

	public String decode(String id) throws OaiServerException;
	public String encode(String id) throws OaiServerException;
	public String getRepositoryId();
	public void setRepositoryId(String repositoryId);
	public String getScheme();
	public void setScheme(String scheme);
	public String getDelimiter();
	public void setDelimiter(String delimiter);

}

/*
 * Maps backend ids to OAI identifiers by adding a cached prefix of scheme, delimiter, repository
 * id and delimiter, and strips that prefix again on decode. With repository id "repo" and the
 * defaults "oai" and ":", "42" encodes to "oai:repo:42".
 */
package hu.ixvirel.oai.server.servlets;

import hu.ixvirel.oai.server.api.OaiServerException;

public class DefaultIdentifierConverter implements IdentifierConverter{

	private String repositoryId;
	private String scheme;
	private String delimiter;
	private String prefix;

	public DefaultIdentifierConverter(String repositoryId){
		this.repositoryId = repositoryId;
		scheme = DEFAULT_SCHEME;
		delimiter = DEFAULT_DELIMITER;
		init();
	}

	/**
	 * Every setter calls this, so the cached prefix always matches the current three parts.
	 */
	private void init(){
		prefix = scheme+delimiter+repositoryId+delimiter;
	}

	@Override
	public String decode(String id) throws OaiServerException {
		// Without a repository id, the prefix would contain the text "null".
		if(repositoryId==null)
			throw new IllegalStateException("Repository id not set");
		if(id==null) return null;
		// An identifier with any other prefix is reported as not existing.
		if(!id.startsWith(prefix))
			throw new OaiServerException(
					OaiServerException.ID_DOES_NOT_EXIST,
					"Illegal identifier format.");
		return id.substring(prefix.length());
	}

	@Override
	public String encode(String id) throws OaiServerException {
		if(repositoryId==null)
			throw new IllegalStateException("Repository id not set");
		if(id==null) return null;
		return prefix+id;
	}

	@Override
	public String getRepositoryId() {
		return repositoryId;
	}

	@Override
	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
		init();
	}

	@Override
	public String getScheme() {
		return scheme;
	}

	@Override
	public void setScheme(String scheme) {
		this.scheme = scheme;
		init();
	}

	@Override
	public String getDelimiter() {
		return delimiter;
	}

	@Override
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
		init();
	}

}

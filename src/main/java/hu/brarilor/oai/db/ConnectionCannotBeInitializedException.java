/*
 * Checked exception for a database connection pool that cannot be built from its configuration,
 * optionally carrying a message and the underlying cause.
 */
package hu.brarilor.oai.db;

public class ConnectionCannotBeInitializedException extends Exception {
	private static final long serialVersionUID = 7145457929273935483L;

	public ConnectionCannotBeInitializedException() {
		super();
	}

	public ConnectionCannotBeInitializedException(String message) {
		super(message);
	}

	public ConnectionCannotBeInitializedException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConnectionCannotBeInitializedException(Throwable cause) {
		super(cause);
	}
}

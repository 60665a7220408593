package hu.brarilor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A session of the record manager service: attributes under an id, alive until its expiration
 * time.
 */
public class BwuSession {
	private String id;
	private Map attributes = new HashMap();
	private long timeout;
	private long expirationTime;

	/**
	 * The session expires timeout milliseconds after it is made; with 30 minutes, that is
	 * 1,800,000 ms.
	 */
	public BwuSession(String id, long timeout) {
		this.id = id;
		this.timeout = timeout;
		this.expirationTime = System.currentTimeMillis() + timeout;
	}

	public String getId() {
		return id;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void addAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	/** Length of life in milliseconds. */
	public long getTimeout() {
		return timeout;
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	/**
	 * Nothing here renews the expiry from timeout; keeping a session alive means the caller sets
	 * it anew.
	 */
	public void setExpirationTime(long expirationTime) {
		this.expirationTime = expirationTime;
	}

	/**
	 * Strictly later: a session is still alive at the exact millisecond of expirationTime.
	 */
	public boolean isExpired() {
		return System.currentTimeMillis() > expirationTime;
	}
}

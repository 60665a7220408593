package hu.brarilor.util;

import hu.ixvirel.misc.Guid;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * The record manager sessions of one web application.
 */
public class BwuSessionContainer {
	private static final String CONTEXT_KEY = BwuSessionContainer.class.getName();
	/** A session lives this long (30 minutes) unless kept alive. */
	public static final long DEFAULT_TIMEOUT = 30 * 60 * 1000;

	private Map sessions = new HashMap();

	/**
	 * The container of the given application, made on first use.
	 */
	public static BwuSessionContainer getContainer(ServletContext context) {
		// Locking on the context makes two first callers share one container rather than each
		// storing its own.
		synchronized (context) {
			BwuSessionContainer c = (BwuSessionContainer) context.getAttribute(CONTEXT_KEY);
			if (c == null) {
				c = new BwuSessionContainer();
				context.setAttribute(CONTEXT_KEY, c);
			}
			return c;
		}
	}

	/**
	 * The live session of the given id; else, when create is set, a new session with a new id,
	 * or null. Expired sessions are dropped first.
	 */
	public synchronized BwuSession getSession(String id, boolean create) {
		// Expired sessions are swept on every lookup, so a session returned here is live at that
		// moment.
		Iterator i = sessions.values().iterator();
		while (i.hasNext()) {
			if (((BwuSession) i.next()).isExpired())
				i.remove();
		}
		// A null id never finds a session; it yields a new one or null.
		BwuSession session = (id == null ? null : (BwuSession) sessions.get(id));
		if (session == null && create) {
			// The new id is a random UUID, never the id asked for.
			session = new BwuSession(Guid.create().toString(), DEFAULT_TIMEOUT);
			sessions.put(session.getId(), session);
		}
		return session;
	}

	public synchronized BwuSession removeSession(String id) {
		return (BwuSession) sessions.remove(id);
	}
}

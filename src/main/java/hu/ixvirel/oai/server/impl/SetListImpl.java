package hu.ixvirel.oai.server.impl;

import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.api.ResumptionToken;
import hu.ixvirel.oai.server.api.Set;
import hu.ixvirel.oai.server.api.SetList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An immutable implementation of {@link SetList}.
 */
public class SetListImpl implements SetList, Serializable {

	private List sets;

	private ResumptionToken token;

	/**
	 * Create a list without resumption token.
	 * @throws OaiServerException if the argument list is <code>null</code> or
	 *             empty
	 */
	public SetListImpl(Collection sets) throws OaiServerException {
		this(sets, null);
	}

	/**
	 * Create a list with resumption token.
	 * @throws OaiServerException if the argument list is <code>null</code> or
	 *             empty
	 */
	public SetListImpl(Collection sets, ResumptionToken token)
			throws OaiServerException {
		// No sets is reported as NO_SET_HIERARCHY rather than as an empty list.
		if (sets == null || sets.isEmpty()) {
			throw new OaiServerException(OaiServerException.NO_SET_HIERARCHY,
					"There are no sets in this repository.");
		}
		// The collection is copied in its iteration order, so later changes to the argument do not
		// show through.
		this.sets = Collections.unmodifiableList(new ArrayList(sets));
		// May be null, which means no resumption token.
		this.token = token;
	}

	public Set getAt(int pos) {
		return (Set) this.sets.get(pos);
	}

	public int size() {
		return this.sets.size();
	}

	public Iterator iterator() {
		return this.sets.iterator();
	}

	public ResumptionToken getResumptionToken() {
		return this.token;
	}

}

package hu.ixvirel.misc;

/**
 * Splits a string at any of the delimiter characters. Unlike java.util.StringTokenizer, an empty
 * field between two delimiters comes back as an empty token unless mergeDelims is set.
 */
public class StringTokenizer {
	private String str;
	private String delims;
	private boolean returnDelims;
	private boolean mergeDelims;
	/** Start of the next token; past the end when no token is left. */
	private int pos = 0;

	public StringTokenizer(String str, String delims, boolean returnDelims, boolean mergeDelims) {
		this.str = str;
		this.delims = delims;
		this.returnDelims = returnDelims;
		this.mergeDelims = mergeDelims;
		// With merging, leading delimiters are skipped, so no empty first token comes back.
		skipMerged();
	}

	private boolean isDelim(int i) {
		return delims.indexOf(str.charAt(i)) >= 0;
	}

	private void skipMerged() {
		while (mergeDelims && !returnDelims && pos < str.length() && isDelim(pos))
			pos++;
	}

	public boolean hasMoreTokens() {
		// pos equal to the length still leaves one empty token unless merging; "a," gives "a" and
		// then "".
		return pos <= str.length() && !(mergeDelims && pos == str.length());
	}

	public String nextToken() {
		if (!hasMoreTokens())
			throw new java.util.NoSuchElementException();
		// Each returned delimiter comes back alone as a one-character token.
		if (returnDelims && pos < str.length() && isDelim(pos))
			return str.substring(pos, ++pos);
		int end = pos;
		while (end < str.length() && !isDelim(end))
			end++;
		String token = str.substring(pos, end);
		// The delimiter after the token is consumed here, unless it is returned as a token;
		// a string ending in a delimiter thus yields a last, empty token.
		pos = (returnDelims && end < str.length()) ? end : end + 1;
		skipMerged();
		return token;
	}
}

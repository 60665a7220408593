package hu.brarilor.oai;

import java.io.IOException;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Static helpers shared by the OAI code for building dom4j elements, lenient parsing and
 * digesting.
 */
public class Utils {
	/**
	 * The 'Z' is a literal, so the format works in UTC. One shared instance is used by every
	 * caller, so its format and parse are synchronized.
	 */
	public static final SimpleDateFormat xmlDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'") {
		{
			setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}

		public synchronized Date parse(String text, ParsePosition pos) {
			return super.parse(text, pos);
		}
	};

	/**
	 * Creates a new element and appends it to the parent element. If 
	 * the text parameter is not null, then sets the text of the new
	 * element to that.
	 * 
	 * @param parent Parent element.
	 * @param elementName Name of the new element. 
	 *        Must take care of the prefixing by itself.
	 * @param text Text of the new element. If null, then the text
	 *        is not set explicitly.
	 */
	public static void addElementWithText(Element parent, String elementName, String text) {
		Element e = parent.addElement(elementName);
		if (text != null)
			e.setText(text);
	}

	/**
	 * Creates a new element and appends it to the parent element.
	 * Sets the text of the new element to the given integer as 
	 * a decimal integer string.
	 * 
	 * @param parent Parent element.
	 * @param elementName Name of the new element. 
	 *        Must take care of the prefixing by itself.
	 * @param text Text of the new element as the string representation of
	 * the given integer.
	 */
	public static void addElementWithText(Element parent, String elementName, int text) {
		Element e = parent.addElement(elementName);
		e.setText(String.valueOf(text));
	}
	/**
	 * Creates a new element and appends it to the parent element.
	 * Sets the text of the new element to the given date as
	 * a string formated in ISO xs:dateTime.
	 * 
	 * @param parent Parent element.
	 * @param elementName Name of the new element. 
	 *        Must take care of the prefixing by itself.
	 * @param text Text of the new element as an ISO formated date.
	 */
	public static void addElementWithText(Element parent, String elementName, Date text) {
		Element e = parent.addElement(elementName);
		// Example output shape: 2020-01-31T13:05:09Z, always second precision with no fraction.
		e.setText(xmlDateFormat.format(text));
	}

	/**
	 * Parse the given string as an ISO formated date and return
	 * the date, or the given default if unsuccessful.
	 */
	public static Date parseDate(String dateStr, Date def) {
		try {
			// A missing (null) or unparsable string falls back to the default.
			return dateStr == null ? def : xmlDateFormat.parse(dateStr);
		} catch (ParseException e) {
			return def;
		}
	}
	
	/**
	 * Parse the given string as a decimal integer and return
	 * the integer value, or the given default if unsuccessful.
	 */
	public static int parseInt(String intStr, int def) {
		try {
			// Null, empty, blank or out-of-int-range input all throw NumberFormatException, so
			// each yields the default.
			return Integer.parseInt(intStr);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Reads a reader to its end into a string and closes it.
	 *  
	 * @param inr The reader to convert.
	 * @return Return the content read from the reader 
	 * @throws IOException
	 */
	public static String stringFromInput(Reader inr) throws IOException {
		char[] buf = new char[256];
		StringBuffer out = new StringBuffer();
		// The loop stops on any read returning zero or less, not only on -1.
		try {
			for (int len; (len = inr.read(buf)) > 0;) {
				out.append(buf, 0, len);
			}
		} finally {
			inr.close();
		}
		return out.toString();
	}

	/**
	 * Sets the namespace prefix of the element and of its direct children,
	 * all in the namespace of the given element.
	 * 
	 * @param root a dom4j element
	 * @param prefix the new namespace prefix for the element
	 */
	public static void setNSPrefix(Element root, String prefix) {
		// Only the element and its direct children get the new prefix; grandchildren keep their
		// own QName.
		DocumentFactory fact = DocumentFactory.getInstance();
		String nsURI = root.getNamespaceURI();
		// The namespace URI is taken from root once, so children end up in root's namespace
		// whatever they had before.
		root.setQName(fact.createQName(root.getName(), prefix, nsURI));
		Iterator i = root.elementIterator();
		while (i.hasNext()) {
			Element e = (Element) i.next();
			e.setQName(fact.createQName(e.getName(), prefix, nsURI));
		}
	}

	/**
	 * SHA1 encode the input string.
	 * 
	 * @return the SHA1 digest in lowercase hex 
	 */
	public static String sha1(String in)
			throws NoSuchAlgorithmException {
		MessageDigest dig = MessageDigest.getInstance("SHA1");
		// getBytes() uses the platform default charset, so non-ASCII input may digest differently
		// on different hosts.
		dig.update(in.getBytes());
		StringBuffer out = new StringBuffer();
		byte[] digest = dig.digest();
		for (int i = 0; i < digest.length; i++) {
			int chx = digest[i] & 0xff;
			String ch = Integer.toHexString(chx);
			// Pads single-digit bytes so every byte becomes two hex chars, e.g. 0x0a gives "0a",
			// and the result is always 40 chars.
			if (chx < 16) {
				out.append('0').append(ch);
			} else {
				out.append(ch);
			}
		}
		return out.toString();
	}

	/**
	 * If the given string is null, return an empty string, else
	 * return the given string.
	 */
	public static String nil(String s) {
		return s == null ? "" : s;
	}

}

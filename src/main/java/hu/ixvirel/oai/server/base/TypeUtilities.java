/*
 * Finds which scheme a text value follows. Language codes are matched against word lists that are
 * read from classpath resources once, when the class loads. A date string is tried against parsers
 * until one accepts it. Both lookups return the scheme's map key, or null when the input is null
 * or nothing matches.
 */
package hu.ixvirel.oai.server.base;

import hu.ixvirel.oai.server.servlets.DateHandler;
import hu.ixvirel.oai.server.servlets.DateTimeHandler;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TypeUtilities {
	private static Map languagesMap = new HashMap();
	private static Map datesMap = new HashMap();

	static {
		// A read error inside loadSet throws IllegalStateException, which makes loading this class
		// fail.
		languagesMap.put("ISO639-2", 
				loadSet("iso-639-2_accept.txt"));
		languagesMap.put("RFC3066", 
			loadSet("iso-639-1_accept.txt"));
		
		datesMap.put("W3CDTF", new DateTimeHandler());
	}
	
	public static String getLanguageType(String text) {
		if(text == null) {
			return null;
		}
		Iterator i = languagesMap.keySet().iterator();
		while(i.hasNext()) {
			String type = (String) i.next();
			Set set = (Set) languagesMap.get(type);
			// The match is exact and case-sensitive. If a code is in both lists, HashMap order
			// decides which scheme is returned.
			if(set.contains(text)) return type;
		}
		return null;
	}
	
	private static Set loadSet(String name) {
		final Set ret = new HashSet();
		try {
			BaseUtilities.processStream(
					TypeUtilities.class.getResourceAsStream(name), 
					new AbstractLineProcessor() {
						public void processLine(String line) {
							ret.add(line);
						}
					}
			);
			return ret;		
		} catch(IOException e) {
			throw new IllegalStateException("Error reading language txt.");
		}	
	}
	
	public static String getDateType(String date) {
		if(date == null) {
			return null;
		}
		Iterator i = datesMap.keySet().iterator();
		while(i.hasNext()) {
			String type = (String) i.next();
			DateHandler format = (DateHandler) datesMap.get(type);
			try {
				// A ParseException moves on to the next handler; the first handler that parses the
				// string decides the result.
				format.parse(date);
				return type;
			} catch(ParseException e) {
				// not this format, try the next one
			}
		}
		return null;		
	}
}

/*
 * Each test calls a base-package utility directly with inline input and checks the result, with no
 * web application or database involved. text turns a table string into the byte stream the
 * converter readers take, and ThreeToTwoLetters is the converter class that the type table in the
 * QdcQdcConverter test names by class name. The tests share no state.
 */
package hu.ixvirel.oai.server.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import hu.ixvirel.oai.server.api.dc.DcInfoProvider;
import hu.ixvirel.oai.server.api.dc.DcMetadata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * The public calls that the web application does not use, with the inputs their callers hand in.
 */
public class LibraryCallsTest {

	static InputStream text(String s) {
		// The tables here are plain ASCII, so the charset only matters for non-ASCII text.
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A type converter as a QdcQdcConverter type rule names it. */
	public static class ThreeToTwoLetters implements TypeConverter {
		public String convert(String text) {
			// Maps "hun" to "hu" and "eng" to "en" and returns any other text unchanged; being
			// public and static, it can be named by the binary name getName returns.
			return text.equals("hun") ? "hu" : text.equals("eng") ? "en" : text;
		}
	}

	@Test
	public void typeUtilitiesTellLanguageAndDateTypes() {
		assertEquals("ISO639-2", TypeUtilities.getLanguageType("hun"));
		assertEquals("ISO639-2", TypeUtilities.getLanguageType("ger"));
		assertEquals("RFC3066", TypeUtilities.getLanguageType("hu"));
		// A three-letter string that is not a known code gets no type at all.
		assertNull(TypeUtilities.getLanguageType("qq9"));
		assertEquals("W3CDTF", TypeUtilities.getDateType("2004-01-02T03:04:05Z"));
		assertEquals("W3CDTF", TypeUtilities.getDateType("2004-01-02"));
		// A well-formed date naming a day its month does not have is refused, so the check is on
		// the calendar and not only on the shape.
		assertNull(TypeUtilities.getDateType("2004-02-30"));
		assertNull(TypeUtilities.getDateType("yesterday"));
	}

	@Test
	public void qdcQdcConverterFollowsElementAndTypeRules() throws Exception {
		// Tab-separated rows; as the assertions show, the title row adds the qualifier "main", the
		// language row changes the type while "*" keeps the existing qualifier ("text"), and the
		// rights row with empty targets removes the element.
		String elements = "title\t\t\ttitle\tmain\t\n"
				+ "language\t?\tISO639-2\tlanguage\t*\tRFC3066\n"
				+ "rights\t?\t?\t\t\t\n";
		// Source type, target type and the class that converts the element text between them.
		String types = "ISO639-2\tRFC3066\t" + ThreeToTwoLetters.class.getName() + "\n";
		QdcQdcConverter conv = new QdcQdcConverter(text(elements), text(types));
		Element root = DocumentHelper.parseText("<qdc><title>T</title><language qualifier=\"text\" type=\"ISO639-2\">hun</language>"
				+ "<rights>r</rights><subject>unconvertable</subject></qdc>").getRootElement();
		conv.convert(root, null);
		assertEquals("main", root.element("title").attributeValue("qualifier"));
		Element lang = root.element("language");
		assertEquals("hu", lang.getText());
		assertEquals("RFC3066", lang.attributeValue("type"));
		assertEquals("text", lang.attributeValue("qualifier"));
		assertNull(root.element("rights"));
		// subject has no row, so the converter leaves it as it was.
		assertEquals("unconvertable", root.elementText("subject"));
	}

	@Test
	public void dcMetadataFromAnInfoProvider() {
		// The proxy answers getTitles and getRights with lists and every other method with null,
		// so only three elements are expected: two titles, then one rights element.
		DcInfoProvider p = (DcInfoProvider) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {DcInfoProvider.class}, (proxy, method, args) -> method.getName().equals("getTitles")
						? Arrays.asList("One", "Two") : method.getName().equals("getRights") ? Arrays.asList("Free") : null);
		Element dc = new DcMetadata(p).getMetadata();
		assertEquals("http://www.openarchives.org/OAI/2.0/oai_dc/", dc.getNamespaceURI());
		List titles = dc.elements("title");
		assertEquals(2, titles.size());
		assertEquals("http://purl.org/dc/elements/1.1/", ((Element) titles.get(1)).getNamespaceURI());
		// Index 2 holds the rights, so titles come before rights in the output.
		assertEquals("Free", ((Element) dc.elements().get(2)).getText());
		assertEquals(3, dc.elements().size());
	}

	@Test
	public void propertiesLineProcessorThroughProcessStream() throws Exception {
		Properties props = new Properties();
		// Traced: the comment line and blank line are skipped, "a=b=c" splits at the first '=',
		// "key = valé " is trimmed on both sides, "novalue" and "empty=" add nothing, and "w==x"
		// gives "=x", which leaves three properties.
		String lines = "# comment=no\na=b=c\n\n  key = val\u00e9 \nnovalue\nempty=\nw==x\n";
		// In ISO-8859-2 the accented letter is a single byte.
		BaseUtilities.processStream(new ByteArrayInputStream(lines.getBytes(Charset.forName("ISO-8859-2"))),
				new PropertiesLineProcessor(props));
		assertEquals("b=c", props.getProperty("a"));
		assertEquals("val\u00e9", props.getProperty("key"));
		assertEquals("=x", props.getProperty("w"));
		assertEquals(3, props.size());
	}

	@Test
	public void splitKeepsEmptyAndExtraFields() {
		// An empty field between separators becomes null, not an empty string.
		assertArrayEquals(new String[] {"a", null, "c"}, BaseUtilities.split("a,,c", ",", 3));
		// The space before "b" is trimmed, and the missing third field is null.
		assertArrayEquals(new String[] {"a", "b", null}, BaseUtilities.split("a, b", ",", 3));
		// With a limit of two, the rest of the text stays unsplit in the last field, spaces
		// included.
		assertArrayEquals(new String[] {"a", "b,c, d"}, BaseUtilities.split("a,b,c, d", ",", 2));
		assertArrayEquals(new String[] {"a", null}, BaseUtilities.split("a,", ",", 2));
		try {
			// With the extra true argument, too few fields throw instead of being padded with
			// null.
			BaseUtilities.split("a,b", ",", 3, true);
			fail();
		} catch (IllegalStateException e) {
			// fewer columns than asked for
		}
	}

	@Test
	public void accentNormalizeConverterComposesAccentsAndEntities() throws Exception {
		Element root = DocumentHelper.createElement("r");
		// Each letter is a base letter followed by a combining mark, which the converter must
		// compose into one character.
		root.addElement("t").setText("a\u0301rvi\u0301zt\u0171ro\u030B tu\u0308ko\u0308rfu\u0301ro\u0301ge\u0301p \u00d6O\u0308U\u030B");
		// Entity names are resolved as well; "x" with a combining acute has no precomposed form
		// and stays as two characters.
		root.addElement("e").setText("caf&eacute; &amp; x\u0301");
		new AccentNormalizeConverter().convert(root, null);
		assertEquals("\u00e1rv\u00edzt\u0171r\u0151 t\u00fck\u00f6rf\u00far\u00f3g\u00e9p \u00d6\u00d6\u0170", root.elementText("t"));
		assertEquals("caf\u00e9 & x\u0301", root.elementText("e"));
	}
}

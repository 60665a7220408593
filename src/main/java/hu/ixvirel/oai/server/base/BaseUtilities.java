package hu.ixvirel.oai.server.base;

import hu.ixvirel.misc.StringTokenizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.dom4j.Element;

/**
 * Utility functions
 *
 */
public class BaseUtilities {

    /**
     * Processes a stream line by line utilizing the
     * {@link LineProcessor} interface.
     *
     * @param in
     * @param proc
     */
    public static void processStream(InputStream in, LineProcessor proc) throws IOException {
        processStream(in, proc, true);
    }

    /**
     * Processes a stream line by line utilizing the
     * {@link LineProcessor} interface.
     *
     * @param in
     * @param proc
     */
    public static void processStream(InputStream in, LineProcessor proc, boolean trimLines) throws IOException {
        // Lines are decoded as ISO-8859-2. Blank lines and lines starting with "#" are skipped but
        // still counted, so lineNum is the 1-based position in the stream. The "#" test uses the
        // untrimmed line, so an indented "#" line is processed.
        proc.init();
        int lineNum = 0;
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "ISO-8859-2"));
        String lineTrim;
        String line = r.readLine();
        while (line != null) {
            lineNum++;
            lineTrim = line.trim();
            if (lineTrim.length() != 0 && !(line.startsWith("#"))) {
                proc.processLine((trimLines ? lineTrim : line), lineNum);
            }
            line = r.readLine();
        }
        proc.done();
    }

    /**
     * Splits a string into an array of strings.
     *
     * @param st
     * @param delimiter
     * @param size
     * @return
     */
    public static String[] split(String st, String delimiter, int size) {
        return split(st, delimiter, size, false);
    }

    /**
     * Splits a string into an array of strings.
     *
     * @param st
     * @param delimiter
     * @param size
     * @return
     */
    public static String[] split(String st, String delimiter, int size, boolean checkColumnSize) {
        // Fills at most size slots, and empty tokens are stored as null. With checkColumnSize,
        // fewer or more than size tokens throw. Without it, missing columns stay null and extra
        // tokens are appended to the last slot, each after its delimiter.
        String[] ret = new String[size];
        StringTokenizer tokenizer = new StringTokenizer(st, delimiter, false, false);
        int i;
        for (i = 0; i < size && tokenizer.hasMoreTokens(); i++) {
            ret[i] = tokenizer.nextToken().trim();
            if (isEmpty(ret[i])) {
                ret[i] = null;
            }
        }
        if (checkColumnSize && (i < size || tokenizer.hasMoreTokens())) {
            throw new IllegalStateException("Not enough columns.");
        }
        if (tokenizer.hasMoreTokens()) {
            if (ret[size - 1] == null) {
                ret[size - 1] = "";
            }
            while (tokenizer.hasMoreTokens()) {
                // Extra tokens are appended without trimming.
                ret[size - 1] += delimiter + tokenizer.nextToken();
            }
            if (isEmpty(ret[size - 1])) {
                ret[size - 1] = null;
            }
        }

        return ret;
    }

    /**
     * Checks a string for emptyness.
     *
     * @param st
     * @return
     */
    public static boolean isEmpty(String st) {
        return st == null || st.length() == 0;
    }

    /**
     * Builds the path from the root down. For example, parent "identification" under "config" with
     * a missing "baseURL" gives "/config/identification/baseURL".
     */
    private static void throwMissingElementException(Element parent, String missingName) {
        String elementPath = "";
        while (parent != null) {
            elementPath = parent.getName() + "/" + elementPath;
            parent = parent.getParent();
        }
        elementPath = "/" + elementPath + missingName;
        throw new IllegalStateException("Missing required, or too few element: " + elementPath);
    }

    private static void throwMissingAttributeException(Element parent, String missingName) {
        String elementPath = "";
        while (parent != null) {
            elementPath = parent.getName() + "/" + elementPath;
            parent = parent.getParent();
        }
        elementPath = "/" + elementPath + "@" + missingName;
        throw new IllegalStateException("Missing required attribute: " + elementPath);
    }

    /**
     * Gets text of an XML attribute.
     * @param e parent element
     * @param attrName name of the attribute
     * @param defaultValue default value
     * @return value of the attribute or the default value
     */
    public static String getAttributeText(Element e, String attrName, String defaultValue) {
        // A null default makes the attribute required; if it is missing, IllegalStateException is
        // thrown with its path.
        String ret = e.attributeValue(attrName);
        if (ret == null) {
            ret = defaultValue;
        }
        if (ret == null) {
            throwMissingAttributeException(e, attrName);
        }
        return ret;
    }

    /**
     * Gets text of an XML element.
     *
     * @param e parent element
     * @param elementName name of the XML tag
     * @param defaultValue default value
     * @return value of the element or the default value
     */
    public static String getElementText(Element e, String elementName, String defaultValue) {
        // An existing but empty element yields "", not the default. A null default makes the
        // element required.
        String ret = e.elementText(elementName);
        if (ret == null) {
            ret = defaultValue;
        }
        if (ret == null) {
            throwMissingElementException(e, elementName);
        }
        return ret;
    }

    /**
     * Gets the single XML element by tag and parent element. Throws an exception if no element
     * found.
     *
     * @param parent parent element
     * @param elementName name of the XML tag
     * @return single element under parent by tag
     */
    public static Element getMainElement(Element parent, String elementName) {
        Element ret = parent.element(elementName);
        if (ret == null) {
            throwMissingElementException(parent, elementName);
        }
        return ret;
    }

    /**
     * Gets sub elements of a parent element by tag.
     *
     * @param parent parent element
     * @param elementName name of the XML tag
     * @param min minimum number of required sub-elements
     * @return List of elements if either the parent has min number of sub-elements
     */
    public static List getElementList(Element parent, String elementName, int min) {
        // Throws when fewer than min matching children exist, so min 0 never throws.
        List ret = parent.elements(elementName);
        if (ret.size() < min) {
            throwMissingElementException(parent, elementName);
        }
        return ret;
    }
}

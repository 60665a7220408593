package hu.ixvirel.oai.server.base;

import hu.ixvirel.oai.server.api.MetadataFormat;
import hu.ixvirel.oai.server.api.OaiServerException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

/**
 Converts decomposed accent characters to single characters.
 */
public class
AccentNormalizeConverter
implements DublinCoreConverter
{
  /**
   Maps a base letter to its composed forms, indexed by accent; '?' marks a missing form.
   */
  private static final Map ACCENT_MAP = new HashMap();
  /**
   * Character positions in each value match the indexes chosen in normalize(String).
   */
  static
  {
    // lowercase
    ACCENT_MAP.put("a", "\u00e1\u00e4?");
    ACCENT_MAP.put("e", "\u00e9\u00eb?");
    ACCENT_MAP.put("o", "\u00f3\u00f6\u0151");
    ACCENT_MAP.put("u", "\u00fa\u00fc\u0171");
    ACCENT_MAP.put("i", "\u00ed\u00ef?");
    // uppercase
    ACCENT_MAP.put("A", "\u00c1\u00c4?");
    ACCENT_MAP.put("E", "\u00c9\u00cb?");
    ACCENT_MAP.put("O", "\u00d3\u00d6\u0150");
    ACCENT_MAP.put("U", "\u00da\u00dc\u0170");
    ACCENT_MAP.put("I", "\u00cd\u00cf?");
  }


  /**
   Normalizes all the subelements of the given element, recursively.
   */
  private void
  normalize(Element e)
  {
    final Iterator i = e.elementIterator();
    while (i.hasNext())
    {
      final Element sub = (Element) i.next();
      // Trimmed text replaces the original, so leading and trailing whitespace is lost.
      String text = sub.getTextTrim();
      text = normalize(text);
      text = MyXmlRecordUtilities.convertFromHtml(text);
      sub.setText(text);
      // Recurses after rewriting the element, so nested elements are normalized too.
      normalize(sub);
    }
  }


  /**
   Normalize decomposed accents in the given text.
   @param  text  to normalize, not null
   @return normalized text, not null
   */
  private String
  normalize(String text)
  {
    // A combining mark needs a preceding base letter, so the first character is always kept
    // unchanged.
    if (text.length() < 2) return text;
    final StringBuffer sb = new StringBuffer(text.length());
    sb.append(text.charAt(0));
    for(int i = 1; i < text.length(); i++)
    {
      final char ch = text.charAt(i);
      int index = -1;
      // The accent mark selects the position in the map value: 0, 1 or 2.
      switch (ch)
      {
        case '\u0301': index = 0; break;
        case '\u0308': index = 1; break;
        case '\u030B': index = 2; break;
      }
      if (index >= 0)
      {
        // The base letter is read from the input, not the buffer. A mark after an already-replaced
        // letter does not match and is kept.
        final char before = text.charAt(i-1);
        final String chars = (String) ACCENT_MAP.get(Character.toString(before));
        if (chars != null && chars.charAt(index) != '?')
        {
          // Overwrites the base letter already appended, so a letter and its mark become one
          // character.
          sb.setCharAt(sb.length()-1, chars.charAt(index));
        }
        else
        {
          // Base letters not in the map, and '?' positions, keep the mark as is.
          sb.append(ch);
        }
      }
      else
      {
        sb.append(ch);
      }
    }
    return sb.toString();
  }


  public Element
  convert(Element element, MetadataFormat format) throws OaiServerException
  {
    normalize(element);
    return element;
  }
}

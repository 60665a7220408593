/*
 * Rewrites qualified Dublin Core children using two tab-separated tables that the constructor
 * loads. A child's name, qualifier attribute and type attribute form a key that selects a rule
 * giving new values for all three. The type table maps a from->to type change to a TypeConverter,
 * which rewrites the element text. convert tries the exact key first and then wildcard keys,
 * applies the first rule it finds, and changes the tree in place.
 */
package hu.ixvirel.oai.server.base;

import hu.ixvirel.oai.server.api.MetadataFormat;
import hu.ixvirel.oai.server.api.OaiServerException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;

public class QdcQdcConverter implements DublinCoreConverter {
	/**
	 * Maps a type-change key such as a->b to the TypeConverter that rewrites the element text.
	 */
	private Map typeMap = new HashMap();
	/**
	 * Maps a key of the form name#qualifier#type to its ElementConverter rule; a ? stored in a key
	 * matches any value at lookup.
	 */
	private Map elementMap = new HashMap();
	private static final int TRIES = 4;
	
	public QdcQdcConverter(InputStream elementConvIn,
			    InputStream typeConvIn) throws OaiServerException {
		try {
			// A read failure in either table becomes an IllegalStateException rather than an
			// OaiServerException.
			BaseUtilities.processStream(typeConvIn, new TypeProcessor());
			BaseUtilities.processStream(elementConvIn, new ElementProcessor());
		} catch(IOException e) {
				throw new IllegalStateException("Cannot load the config txts.");
		}
	}
	
	public Element convert(Element parent, MetadataFormat format) throws OaiServerException {
		// Iterates over a copy, because a rule may detach the child from the parent during the
		// loop.
		List elements = new ArrayList(parent.elements());
		Iterator i = elements.iterator();
		while(i.hasNext()) {
			Element e = (Element)i.next();
			String name = e.getName();
			String q = e.attributeValue("qualifier");
			String type = e.attributeValue("type");
			boolean converted = false;
			// Keys go from most to least specific. For example, title with qualifier alternative
			// and no type tries title#alternative#, title#alternative#?, title#?# and then
			// title#?#?.
			for(int j = 0; j < TRIES; j++) {
				String key = getElementKey(j, name, q, type);
				ElementConverter conv = (ElementConverter) elementMap.get(key);
				if(conv != null) {
					conv.processElement(e);
					converted = true;
					break;
				}
			}
			// unconvertable item
			if(!converted) {
				// An unmatched child stays unchanged and is only reported, under its exact key.
				String keyOrig = getElementKey(name, q, type);
				System.err.println("Unconvertable to NDA: " + keyOrig);
			}
		}		
		return parent;
	}
	
	private static boolean isEmpty(String st) {
		return BaseUtilities.isEmpty(st);
	}
	
	/**
	 * A target of * keeps the current value. Otherwise a change is needed when exactly one side is
	 * null or the two differ, so null to null counts as no change.
	 */
	private static boolean needChange(String origName, String newName) {
		if(newName != null && newName.equals("*"))
			return false;
		return (origName == null && newName != null) 
			|| (origName != null && newName == null) 
			|| (origName != null && !origName.equals(newName));
	}
	
	/**
	 * One table rule holding a target name, qualifier and type; a null target name removes the
	 * element.
	 */
	private class ElementConverter {
		private String name;
		private String q;
		private String type;

		ElementConverter(String name, String q, String type) {
			this.name = name;
			this.q = q;
			this.type = type;
		}

		public void processElement(Element e) {
			if(name == null) {
				e.detach();
				return;
			}
			if(needChange(e.getName(), name)) {
				e.setQName(new QName(name, e.getQName().getNamespace()));
			}
			Attribute qAttr = e.attribute("qualifier");
			// When a change is needed, the old qualifier is removed. It is put back with the new
			// value unless the target is empty according to BaseUtilities.isEmpty.
			if(needChange(qAttr != null ? qAttr.getText() : null, q)) {
				if(qAttr != null) qAttr.detach();
				if(!isEmpty(q)) {
					if(qAttr != null) {
						qAttr.setText(q);
						e.add(qAttr);
					} else {
						e.addAttribute("qualifier", q);
					}
				}
			}
			Attribute tAttr = e.attribute("type");
			if(needChange(tAttr != null ? tAttr.getText() : null, type)) {
				boolean unconvertable = false;
				String typeFrom = null;
				if(tAttr != null) {
					tAttr.detach();
					typeFrom = tAttr.getText();
				}
				if(!isEmpty(type)) {
					if(tAttr != null) {
						tAttr.setText(type);
						e.add(tAttr);
					} else {
						e.addAttribute("type", type);
					}
					// Text is converted only when an old type existed. A change from no type just
					// adds the attribute. If no converter exists for the from->to pair, the text
					// is left as it is and the item is reported.
					if(typeFrom != null) {
						TypeConverter c = (TypeConverter)
							typeMap.get(getTypeKey(typeFrom, type));
						if(c != null) {
							e.setText(c.convert(e.getText()));
						} else {
							unconvertable = true;
						}
					}
				}
				if(unconvertable) {
					System.err.println("Unconvertable item");
				}
			}		
		}
	}


	private static String getTypeKey(String type1, String type2) {
		return type1 + "->" + type2;
	}

	private static String getElementKey(String name,
			String qualifier, String type) {
		if(qualifier == null) qualifier = "";
		if(type == null) type = "";
		return name + '#' + qualifier + '#' + type;
	}
	
	/**
	 * Index 0 gives the exact key, 1 a wildcard type, 2 a wildcard qualifier and 3 both wildcards;
	 * any other index gives null.
	 */
	private static String getElementKey(int trying, String name,
			String qualifier, String type) {
		switch(trying) {
			case 0:
				return getElementKey(name, qualifier, type);
			case 1:
				return getElementKey(name, qualifier, "?");
			case 2:
				return getElementKey(name, "?", type);
			case 3:
				return getElementKey(name, "?", "?");
			default:
				return null;
		}		
	}

	/**
	 * The class needs a public no-argument constructor; any reflective failure is printed and
	 * turned into an IllegalStateException.
	 */
	private static TypeConverter createInstance(String className) {
		try {
			Class cl = Class.forName (className);
			Constructor c = cl.getConstructor();
			return (TypeConverter) c.newInstance();
		} catch(Exception e) {
			e.printStackTrace();
			throw new IllegalStateException();
		}
	}
	
	private class TypeProcessor extends AbstractLineProcessor {
		private Map classes = new HashMap();

		public void init() {
			typeMap.clear();
		}

		public void processLine(String line) {
			// Each line holds the from type, the to type and a converter class name, separated by
			// tabs.
			String[] st = BaseUtilities.split(line, "\t", 3);
			String key = getTypeKey(st[0], st[1]);
			// One instance per class name is shared by every type pair that names it.
			TypeConverter typeConv = (TypeConverter) classes.get(st[2]);
			if(typeConv == null) {
				typeConv = createInstance(st[2]);
				classes.put(st[2], typeConv);
			}
			typeMap.put(key, typeConv);
		}
	}

	private class ElementProcessor extends AbstractLineProcessor {
		public void init() {
			elementMap.clear();
		}

		public void processLine(String line) {
			// Each line holds name, qualifier and type, then the target name, qualifier and type,
			// separated by tabs. A later line with the same key replaces an earlier one.
			String[] st = BaseUtilities.split(line, "\t", 6);
			String key = getElementKey(st[0], st[1], st[2]);
			elementMap.put(key, new ElementConverter(st[3], st[4], st[5]));
		}
	}
	
}

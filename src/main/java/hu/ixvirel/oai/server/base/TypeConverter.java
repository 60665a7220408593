/*
 * Rewrites element text when a type attribute changes from one value to another.
 */
package hu.ixvirel.oai.server.base;

public interface TypeConverter {
	String convert(String text);
}

/*
 * Converts datestamp text to a Date and back; unparsable text raises ParseException.
 */
package hu.ixvirel.oai.server.servlets;

import java.text.ParseException;
import java.util.Date;

public interface DateHandler {

	public Date parse(String date) throws ParseException;

	public String format(Date date);

}

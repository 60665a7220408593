/*
 * Parses and formats UTC datestamps such as 2020-01-02T03:04:05Z. Text without a "T" goes to the
 * superclass parser.
 */
package hu.ixvirel.oai.server.servlets;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeHandler extends SimpleDateHandler{

	/**
	 * Only the length of this text, 20, is used, to check the input length.
	 */
	private static String formatString = "YYYY-MM-DDThh:mm:ssZ";

	private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	{
		// The 'Z' written and read means UTC
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public Date parse(String date) throws ParseException {
		int pos = date.indexOf("T");
		if(pos<0) return super.parse(date);
		int pos2 = date.indexOf("Z", pos);
		if(pos2<0)
			throw new ParseException("Missing \"Z\" character closing the date and time specification.", 0);
		if(date.length()!=formatString.length() || pos2!=date.length()-1)
			throw new ParseException("Invalid date format.", formatString.length());
		// Turns "2020-01-02T03:04:05Z" into "2020-01-02 03:04:05" for the formatter.
		date = date.substring(0, pos)+" "+date.substring(pos+1, pos2);
		Date ret = formatter.parse(date);
		// The formatter is lenient, so "2020-02-30 00:00:00" parses as March 1; reformatting then
		// gives different text, and the input is rejected.
		if(!date.equals(formatter.format(ret)))
			throw new ParseException("Wrong date.", formatString.length());
		return ret;
	}

	@Override
	public String format(Date date) {
		String ret = formatter.format(date);
		int pos = ret.indexOf(" ");
		if(pos<0) throw new IllegalStateException();
		ret = ret.substring(0, pos)+"T"+ret.substring(pos+1)+"Z";
		return ret;
	}

}

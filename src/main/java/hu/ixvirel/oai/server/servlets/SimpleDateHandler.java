/*
 * Formats and parses day-granularity dates as yyyy-MM-dd in UTC, accepting only input that has
 * exactly ten characters and formats back to the same string.
 */
package hu.ixvirel.oai.server.servlets;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SimpleDateHandler implements DateHandler {
    private static String formatString = "yyyy-MM-dd";
    
    private DateFormat formatter = new SimpleDateFormat(formatString);

    {
      // OAI-PMH days are UTC days
      formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    public Date parse(String date) throws ParseException {
      // Ten characters are required, so a missing leading zero or a trailing time part fails
      // before parsing.
      if (date.length() == formatString.length()) {      
          Date ret = this.formatter.parse(date);
          // reject lenient parses such as out-of-range days
          if (!date.equals(this.formatter.format(ret))) {
            // A lenient parse of day 31 in a 30-day month rolls into the next month, formats
            // differently and ends up here.
            throw new ParseException("Wrong date.", formatString.length());
          } else {
            return ret;
          }
      } else {
        throw new ParseException("Invalid date format.", formatString.length());
      }
    }
    
    public String format(Date date) {
      return formatter.format(date);
    }
  }

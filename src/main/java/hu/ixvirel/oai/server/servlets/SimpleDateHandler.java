package hu.ixvirel.oai.server.servlets;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SimpleDateHandler implements DateHandler {
    private static String formatString = "yyyy-MM-dd";
    
    private DateFormat formatter = new SimpleDateFormat(formatString);
    
    public Date parse(String date) throws ParseException {
      if (date.length() == formatString.length()) {      
          Date ret = this.formatter.parse(date);
          // reject lenient parses such as out-of-range days
          if (!date.equals(this.formatter.format(ret))) {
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

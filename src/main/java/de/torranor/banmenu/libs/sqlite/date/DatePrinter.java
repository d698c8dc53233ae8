/*
 * Declares the formatting counterpart of the parser: a millisecond value, Date or Calendar becomes
 * text, either as a new String or appended to a caller's StringBuffer, with the pattern, time zone
 * and locale exposed for inspection.
 */
package de.torranor.banmenu.libs.sqlite.date;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface DatePrinter {
  String format(long millis);

  String format(Date date);

  String format(Calendar calendar);

  StringBuffer format(long millis, StringBuffer buf);

  StringBuffer format(Date date, StringBuffer buf);

  StringBuffer format(Calendar calendar, StringBuffer buf);

  String getPattern();

  TimeZone getTimeZone();

  Locale getLocale();

  StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos);
}

/*
 * Declares how a date parser is used: text becomes a Date, either from the whole string or from a
 * ParsePosition, and the parser reports the pattern, time zone and locale it applies.
 */
package de.torranor.banmenu.libs.sqlite.date;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface DateParser {
  Date parse(String source) throws ParseException;

  Date parse(String source, ParsePosition pos);

  String getPattern();

  TimeZone getTimeZone();

  Locale getLocale();

  Object parseObject(String source) throws ParseException;

  Object parseObject(String source, ParsePosition pos);
}

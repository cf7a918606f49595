/*
 * Converts ISO-8601 instants to epoch milliseconds and back. parse matches the text against
 * INSTANT and builds the whole-second UTC time with a strict calendar. It then adds the fraction
 * and removes the offset. iso formats milliseconds as UTC with three fraction digits.
 */
package com.dalbetor.workers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** ISO-8601 instants (issuedAt, expiresAt, capturedAt) to and from epoch milliseconds. */
final class WorkerLocationTime {
  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
  private static final Pattern INSTANT = Pattern.compile(
      "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?(Z|([+-])(\\d{2}):(\\d{2}))");

  private WorkerLocationTime() {
  }

  /** Malformed text, or a field out of range, throws IllegalArgumentException. */
  static long parse(String text) {
    Matcher m = INSTANT.matcher(text);
    if (!m.matches())
      throw new IllegalArgumentException("LOCATION_TIME_INVALID");
    Calendar calendar = new GregorianCalendar(UTC);
    // Non-lenient, so month 13 or day 31 of a 30-day month throws IllegalArgumentException at
    // getTimeInMillis instead of rolling over.
    calendar.setLenient(false);
    calendar.clear();
    calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
        Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
    long millis = calendar.getTimeInMillis();
    if (m.group(7) != null)
      millis += Long.parseLong((m.group(7) + "00").substring(0, 3));
    // 11:30+02:00 subtracts 120 minutes to give 09:30Z; a "-" sign flips the factor, so the offset
    // is added.
    if (m.group(9) != null)
      millis -= ("-".equals(m.group(9)) ? -1 : 1)
          * (Integer.parseInt(m.group(10)) * 60L + Integer.parseInt(m.group(11))) * 60_000L;
    return millis;
  }

  /** UTC with milliseconds, for example 2026-08-01T09:30:00.000Z. */
  static String iso(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(UTC);
    return format.format(new Date(millis));
  }
}

// Adds an ad's calendar event through the calendar app's insert screen (no calendar permission needed).
package ad.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import app.model.CalendarEvent;
import logging.Logger;

public final class CalendarEvents {

    /** Accepted forms of the start and end date-times, tried in order. */
    public static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd"};

    private CalendarEvents() {
    }

    /**
     * Opens the calendar insert screen for the event. Its frequency (daily, weekly, monthly,
     * yearly) and frequency count make the repeat rule, and its start and end date-times are read
     * in its time zone. An unparsable time is left for the calendar app to choose. Throws when no
     * calendar app handles the intent.
     */
    public static void addCalendarEvent(Context context, CalendarEvent event) {
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, event.getTitle());
        intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation());

        // A null zone falls back to the device default zone, both in the extra and for parsing.
        TimeZone timeZone = event.getTimeZone() != null ? event.getTimeZone() : TimeZone.getDefault();
        intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
        long start = parseTime(event.getStartTime(), timeZone);
        long end = parseTime(event.getEndTime(), timeZone);
        // Only positive times are passed, so an unparsed time (0) and any time at or before the
        // epoch are both left out.
        if (start > 0) intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
        if (end > 0) intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);

        String rule = buildRecurrenceRule(event.getFrequency(), event.getFrequencyCount());
        if (rule != null) intent.putExtra(CalendarContract.Events.RRULE, rule);

        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
        // without it startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Epoch milliseconds of the date-time in the zone, or 0 when it matches no accepted form. */
    public static long parseTime(String dateTime, TimeZone timeZone) {
        if (!AdUtils.isValidString(dateTime)) {
            return 0;
        }
        // Order matters because parse need not consume the whole string. If "yyyy-MM-dd" were
        // tried first it would accept a date-time and drop its time, and the form without Z would
        // ignore an offset.
        for (String format : DATE_FORMATS) {
            try {
                // A new formatter is made for each attempt because SimpleDateFormat holds its zone
                // and is not thread-safe.
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                sdf.setTimeZone(timeZone);
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over.
                sdf.setLenient(false);
                return sdf.parse(dateTime.trim()).getTime();
            } catch (Throwable th) {
                // try the next form
            }
        }
        Logger.debug("Unparsable calendar time " + dateTime);
        return 0;
    }

    /** RFC 5545 rule such as "FREQ=WEEKLY;COUNT=4", or null when the frequency is not one of daily/weekly/monthly/yearly. */
    public static String buildRecurrenceRule(String frequency, String count) {
        if (!AdUtils.isValidString(frequency)) {
            return null;
        }
        // Upper-casing with Locale.US keeps the match independent of the device locale, for
        // example the Turkish dotless i in "daily".
        String freq = frequency.trim().toUpperCase(Locale.US);
        if (!freq.equals("DAILY") && !freq.equals("WEEKLY") && !freq.equals("MONTHLY") && !freq.equals("YEARLY")) {
            return null;
        }
        String rule = "FREQ=" + freq;
        try {
            // A null count throws and is caught. A count of "0" or below adds no COUNT, so the
            // event repeats without end; "4" with weekly gives "FREQ=WEEKLY;COUNT=4".
            int n = Integer.parseInt(count.trim());
            if (n > 0) rule += ";COUNT=" + n;
        } catch (Throwable th) {
            // no count: the event repeats without end
        }
        return rule;
    }
}

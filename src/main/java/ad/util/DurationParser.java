/*
 * Converts an "HH:mm:ss" duration string into a count of seconds, returning 0 for an invalid or
 * unparseable value and logging the failure.
 */
package ad.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import logging.Logger;

/**
 * Simple utility class for parsing the duration of a video
 */
public class DurationParser {

    public static long parseDuration(String duration) {
        long durationSec = 0;

        try {
            if (AdUtils.isValidString(duration)) {

                // "HH" with Calendar.HOUR_OF_DAY reads hours 0 to 23. Example: "01:02:03"
                // gives 3600 + 120 + 3 = 3723.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
                // The parser is lenient, so "25:00:00" rolls into the next day and yields 3600.
                // Text after the seconds is ignored, so "00:00:30.500" yields 30.
                Date date = simpleDateFormat.parse(duration);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                durationSec = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
                        + calendar.get(Calendar.MINUTE) * 60
                        + calendar.get(Calendar.SECOND);
            }
        } catch (Exception e) {
            Logger.error("Could not format duration", e);
        }

        return durationSec;
    }
}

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

                // "hh" is the 1 to 12 clock hour and Calendar.HOUR is 0 to 11. "12:00:30" gives 30
                // seconds, and an hour over 12 rolls into the next half-day. Example: "01:02:03"
                // gives 3600 + 120 + 3 = 3723.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss", Locale.US);
                Date date = simpleDateFormat.parse(duration);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                durationSec = calendar.get(Calendar.HOUR) * 60 * 60
                        + calendar.get(Calendar.MINUTE) * 60
                        + calendar.get(Calendar.SECOND);
            }
        } catch (Exception e) {
            Logger.error("Could not format duration", e);
        }

        // Invalid or unparseable input returns 0 instead of throwing.
        return durationSec;
    }
}

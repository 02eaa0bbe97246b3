// An immutable length of time parsed from VAST ("HH:MM:SS[.mmm]" or plain seconds).
package ad.tracking;

import java.io.Serializable;

/**
 * Built as Duration.hours(h).minutes(m).seconds(s); each step returns a new Duration.
 */
public final class Duration implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Duration ZERO = new Duration(0L);

    private final long millis;

    private Duration(long millis) {
        this.millis = millis;
    }

    public static Duration ofSeconds(long seconds) {
        return new Duration(seconds * 1000L);
    }

    /**
     * A chain starts here, e.g. hours(1).minutes(2).seconds(3) holds 3,723,000 ms.
     */
    public static Duration hours(long hours) {
        return new Duration(hours * 3600000L);
    }

    public Duration minutes(long minutes) {
        return new Duration(millis + minutes * 60000L);
    }

    public Duration seconds(long seconds) {
        return new Duration(millis + seconds * 1000L);
    }

    /**
     * The total length in seconds, with its fraction.
     */
    public double getTotalSeconds() {
        return millis / 1000.0d;
    }

    /**
     * The total length in milliseconds.
     */
    public long toMillis() {
        return millis;
    }

    /**
     * The total length in whole seconds.
     */
    public long getValue() {
        // Truncates toward zero: 1,500 ms gives 1, so toString shows "1s".
        return millis / 1000L;
    }

    @Override
    public String toString() {
        return getValue() + "s";
    }
}

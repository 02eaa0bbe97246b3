// One tracking URL, with an optional progress offset and a flag that it has been fired.
package ad.tracking;

import java.io.Serializable;

public class Tracker implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;

    /**
     * Progress offset in milliseconds; null (or -1000.0) when the tracker has none.
     */
    private Double offset;

    /**
     * Starts false and changes only through setFired.
     */
    private boolean fired;

    /**
     * Only the URL is set: offset stays null and fired stays false until set.
     */
    public Tracker(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Double getOffset() {
        return offset;
    }

    public void setOffset(Double offset) {
        this.offset = offset;
    }

    public boolean isFired() {
        return fired;
    }

    public void setFired(boolean fired) {
        this.fired = fired;
    }

    @Override
    public String toString() {
        return "Tracker{url='" + url + "', offset=" + offset + ", fired=" + fired + "}";
    }
}
